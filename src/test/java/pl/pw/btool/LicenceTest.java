/*
 * Checks licence validity through LicenceChecker and AppContext, which read the licence number and
 * the expiration day from the process-wide AppConfig. Also checks the conversion of a parsed local
 * date to an epoch day. The expiration is stored as an int epoch day and compared with
 * EpochDay.now(), so the test arithmetic is done in whole days.
 */
package pl.pw.btool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.pw.btool.TestConnection.freshConfig;
import static pl.pw.btool.config.AppConfig.ConfigKey.LICENCE_EXPIRATION;
import static pl.pw.btool.config.AppConfig.ConfigKey.LICENCE_NO;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.utils.EpochDay;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestConnection.reset();
    }

    @Test
    public void licenceExpiringTodayIsNoLongerValid() throws Exception {
        AppConfig cfg = freshConfig();
        cfg.setValue(LICENCE_NO, "L-1");
        // Expiring on the current day already counts as expired: with both expiration and today at
        // day N, remaining is 0 and isValid is false.
        cfg.setValue(LICENCE_EXPIRATION, (int) EpochDay.now());
        assertFalse(LicenceChecker.isValid(ctx));
        assertEquals(0, LicenceChecker.getRemainingDays(ctx));

        // Three days ahead, the remaining days are the difference, N+3 minus N = 3, and the app
        // counts as the full version.
        cfg.setValue(LICENCE_EXPIRATION, (int) EpochDay.now() + 3);
        assertTrue(AppContext.isFullVersion(ctx));
        assertEquals(3, LicenceChecker.getRemainingDays(ctx));
    }

    @Test
    public void replyDateCountsAsThatLocalDayEastAndWestOfUtc() throws Exception {
        // The default zone is process-wide, so it is restored in the finally block and later tests
        // see the original zone.
        TimeZone zone = TimeZone.getDefault();
        try {
            for (String id : new String[]{"Pacific/Kiritimati", "Pacific/Honolulu"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                // SimpleDateFormat parses to local midnight. At UTC+14 (Kiritimati) that instant
                // is 10:00 UTC on 2031-12-30, one UTC day earlier. At UTC-10 (Honolulu) it is
                // 10:00 UTC on the 31st. toEpochDays must give the local day, 2031-12-31, in both
                // zones.
                long parsed = new SimpleDateFormat("yyyy-MM-dd").parse("2031-12-31").getTime();
                assertEquals(id, LocalDate.of(2031, 12, 31).toEpochDay(), EpochDay.toEpochDays(parsed));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
