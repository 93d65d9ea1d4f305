package pl.pw.btool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static pl.pw.btool.config.AppConfig.ConfigKey.*;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.pw.btool.config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Drops the process-wide instance, so the next getInstance reads the preferences file. */
    @Before
    @After
    public void dropInstance() throws Exception {
        Field instance = AppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void savedValuesOfEachTypeAreReadBackWithTheNextVersion() throws Exception {
        AppConfig cfg = AppConfig.getInstance(ctx);
        int version = cfg.getVersion();
        cfg.setValue(WIFI_ADAPTER_IP, "127.0.0.1");
        cfg.setValue(WIFI_ADAPTER_PORT, 35001);
        cfg.setValue(LIVE_DATA_TWO_COLUMN_VIEW, true);
        cfg.setValue(AppConfig.LIVE_DATA_SELECTED_PARAMS[1], new LinkedHashSet<>(Arrays.asList("Rpm", "BatteryVoltage")));
        cfg.saveConfig();

        dropInstance();
        AppConfig read = AppConfig.getInstance(ctx);
        assertEquals("127.0.0.1", read.getString(WIFI_ADAPTER_IP));
        assertEquals(35001, read.getInt(WIFI_ADAPTER_PORT));
        assertEquals(true, read.getBoolean(LIVE_DATA_TWO_COLUMN_VIEW));
        assertEquals(Arrays.asList("Rpm", "BatteryVoltage"),
                new ArrayList<>(read.getStringSet(AppConfig.LIVE_DATA_SELECTED_PARAMS[1])));
        assertEquals(version + 1, read.getVersion());
    }

    @Test
    public void versionWrapsToOneAndTypesAreChecked() {
        AppConfig cfg = AppConfig.getInstance(ctx);
        // every tab and the injector screen iterate their selection without a null check
        for (AppConfig.ConfigKey key : AppConfig.LIVE_DATA_SELECTED_PARAMS) {
            assertNotNull(key.name(), cfg.getStringSet(key));
        }
        assertNotNull(cfg.getStringSet(INJECTORS_SELECTED_PAR));
        assertThrows(IllegalArgumentException.class, () -> cfg.getString(WIFI_ADAPTER_PORT));

        cfg.setValue(CONFIG_VERSION, Integer.MAX_VALUE);
        cfg.saveConfig();
        assertEquals(1, cfg.getVersion());
    }
}
