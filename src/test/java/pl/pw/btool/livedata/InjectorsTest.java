/*
 * Robolectric tests of ActivityInjectorsAdjustments against a SimCar that setUp fills with an
 * identification, Rpm, coolant temperature and four injector corrections. The helper start builds
 * the screen, confirms the test-mode dialog and waits for the last correction to show. The first
 * test checks the rows and the recorded start and stop requests; the second toggles CSV logging
 * through the menu and dialog. setUp sets the log interval to 100 ms and the separators to ";" and
 * ".", which fixes the CSV lines that are checked.
 */
package pl.pw.btool.livedata;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.pw.btool.TestConnection.freshConfig;
import static pl.pw.btool.TestConnection.text;
import static pl.pw.btool.TestConnection.track;
import static pl.pw.btool.TestConnection.waitFor;
import static pl.pw.btool.config.AppConfig.ConfigKey.*;

import android.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import carsim.SimCar;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.pw.btool.ActivityInjectorsAdjustments;
import pl.pw.btool.R;
import pl.pw.btool.TestConnection;
import pl.pw.btool.config.AppConfig;

/**
 * The injector corrections of a D72N47A0 (UDS identification 0F 17 40), a full-version screen
 * started directly: rows Rpm and Coolant temperature (the default extras), then injectors 1-4.
 */
@RunWith(RobolectricTestRunner.class)
public class InjectorsTest {

    /**
     * Expected corrections per cylinder: for example, 0x80E8 = 33000, and 33000 × 0.003052 − 100 =
     * 0.716, shown as "0.72"; 0x7C00 = 31744 gives 96.883 − 100, shown as "-3.12".
     */
    private static final String[] CORRECTIONS = {"0.72", "-0.70", "2.55", "-3.12"};
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final SimCar car = new SimCar();
    /**
     * Kept so the logging test can pause and resume the same screen.
     */
    private ActivityController<ActivityInjectorsAdjustments> controller;

    @Before
    public void setUp() throws Exception {
        AppConfig cfg = freshConfig();
        cfg.setValue(APP_HOME_DIR, dir.getRoot().getPath());
        // A short interval, so three CSV lines appear quickly.
        cfg.setValue(LOG_INTERVAL_MS, 100);
        cfg.setValue(LOG_COL_SEP, ";");
        cfg.setValue(LOG_DEC_SEP, ".");
        car.ecu(0x12).set("22 F1 50", "0F 17 40")
                .set("22 59 55", "06 40")  // Rpm 800, in the window where the test mode may start
                .set("22 52 05", "5A")     // 50 °C
                // n * 0.003052 - 100 mg/stk
                .set("22 55 70", "80 E8").set("22 55 71", "7F 18").set("22 55 72", "83 40").set("22 55 73", "7C 00");
    }

    @After
    public void tearDown() throws Exception {
        TestConnection.reset();
    }

    @Test
    public void eachCylindersCorrectionIsShownBetweenTestModeStartAndStop() throws Exception {
        try (TestConnection conn = new TestConnection(car)) {
            ActivityInjectorsAdjustments screen = start();
            for (int i = 0; i < 4; i++) {
                // Injector rows start at index 2, after Rpm and coolant; labels have ids 11000 +
                // row, values 12000 + row, units 13000 + row.
                assertEquals("Injector " + (i + 1), text(screen, 11002 + i));
                assertEquals(CORRECTIONS[i], text(screen, 12002 + i));
                assertEquals(" mg/stk", text(screen, 13002 + i));
            }
            // After start, the only request recorded is the one that starts the test mode.
            assertEquals(asList("31 01 F0 55 00"), car.ecu(0x12).getRecorded());

            screen.onBackPressed();
            // Back ends the test mode; the stop request is sent asynchronously, so the test waits
            // for it.
            assertTrue(waitFor(() -> car.ecu(0x12).getRecorded().contains("31 02 F0 55")));
        }
    }

    @Test
    public void csvLoggingWritesRowsThroughTheLoggingDialog() throws Exception {
        try (TestConnection conn = new TestConnection(car)) {
            ActivityInjectorsAdjustments screen = start();
            shadowOf(screen).clickMenuItem(R.id.menu_item_toggle_logging);
            // OK in the logging dialog starts the CSV logger.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
            // The file name comes from a string resource and is placed in APP_HOME_DIR.
            File csv = new File(dir.getRoot(), screen.getString(R.string.log_file_injectors));
            assertTrue(waitFor(() -> lines(csv).size() >= 3));
            controller.pause().resume(); // the running logger is kept, so the menu still stops it
            shadowOf(screen).clickMenuItem(R.id.menu_item_toggle_logging);
            // Taken right after the second toggle; 300 ms, three intervals, later the count must
            // be unchanged, so logging has stopped.
            List<String> lines = lines(csv);
            Thread.sleep(300);
            assertEquals(lines.size(), lines(csv).size());
            assertTrue(lines.get(0), lines.get(0).startsWith("Time;Rpm [rpm];Coolant temperature [°C];"));
            // The second data row: Rpm 800.00, coolant 50.00, then the four corrections, with "."
            // as the decimal separator and ";" between cells.
            assertTrue(lines.get(2), lines.get(2).endsWith(";800.00;50.00;" + String.join(";", CORRECTIONS)));
        }
    }

    /** Starts the screen, confirms the test and waits for the last injector's correction. */
    private ActivityInjectorsAdjustments start() {
        controller = track(Robolectric.buildActivity(ActivityInjectorsAdjustments.class).setup());
        // Confirms the test-mode dialog; no values are read before this.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ActivityInjectorsAdjustments screen = controller.get();
        // 12005 = 12002 + 3, the fourth injector's value.
        assertTrue(waitFor(() -> CORRECTIONS[3].equals(text(screen, 12005))));
        return screen;
    }

    private static List<String> lines(File file) {
        try {
            // An empty list while the file does not exist yet, so waitFor can poll before logging
            // creates it.
            return Files.readAllLines(file.toPath());
        } catch (Exception e) {
            return List.of();
        }
    }
}
