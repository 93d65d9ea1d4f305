/*
 * Checks the settings stored by the process-wide AppConfig. freshConfig() drops the cached
 * instance and loads the settings anew, so a value that was set and saved on one instance shows up
 * only after a fresh load. tearDown drops the instance again, so no test's settings reach the next
 * one.
 */
package pl.pw.btool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static pl.pw.btool.TestConnection.freshConfig;
import static pl.pw.btool.config.AppConfig.ConfigKey.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.pw.btool.config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @After
    public void tearDown() throws Exception {
        TestConnection.reset();
    }

    @Test
    public void savedValuesOfEachTypeAreReadBackWithTheNextVersion() throws Exception {
        AppConfig cfg = freshConfig();
        // Read before saving, because the test expects saveConfig to raise the stored version by
        // exactly one.
        int version = cfg.getVersion();
        cfg.setValue(WIFI_ADAPTER_IP, "127.0.0.1");
        cfg.setValue(WIFI_ADAPTER_PORT, 35001);
        cfg.setValue(LIVE_DATA_TWO_COLUMN_VIEW, true);
        // Index 1 of LIVE_DATA_SELECTED_PARAMS is used. The order Rpm, BatteryVoltage is asserted
        // after reading back, so the stored set must keep insertion order.
        cfg.setValue(AppConfig.LIVE_DATA_SELECTED_PARAMS[1], new LinkedHashSet<>(Arrays.asList("Rpm", "BatteryVoltage")));
        cfg.saveConfig();

        AppConfig read = freshConfig();
        assertEquals("127.0.0.1", read.getString(WIFI_ADAPTER_IP));
        assertEquals(35001, read.getInt(WIFI_ADAPTER_PORT));
        assertEquals(true, read.getBoolean(LIVE_DATA_TWO_COLUMN_VIEW));
        assertEquals(Arrays.asList("Rpm", "BatteryVoltage"),
                new ArrayList<>(read.getStringSet(AppConfig.LIVE_DATA_SELECTED_PARAMS[1])));
        assertEquals(version + 1, read.getVersion());
    }

    @Test
    public void versionWrapsToOneAndTypesAreChecked() throws Exception {
        AppConfig cfg = freshConfig();
        // An int-valued key read as a string throws IllegalArgumentException instead of being
        // converted.
        assertThrows(IllegalArgumentException.class, () -> cfg.getString(WIFI_ADAPTER_PORT));
        // Adding one to Integer.MAX_VALUE would overflow, so saveConfig is expected to wrap the
        // version to 1.
        cfg.setValue(CONFIG_VERSION, Integer.MAX_VALUE);
        cfg.saveConfig();
        assertEquals(1, cfg.getVersion());
    }
}
