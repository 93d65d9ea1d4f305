/*
 * Starts each monitor screen directly under Robolectric while a TestConnection links the app to a
 * SimCar. Each test then polls the monitor's table and status line until they show values scaled
 * from the replies set on the engine unit at 0x12. setUp gives every test coolant and rpm replies,
 * and each test adds its own reads before opening the connection. Some tests change replies midway
 * to move the screen through its states. rows and status read the screen back as plain strings so
 * whole rows can be compared, and tearDown resets TestConnection after each test.
 */
package pl.pw.btool.monitors;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.pw.btool.TestConnection.text;
import static pl.pw.btool.TestConnection.track;
import static pl.pw.btool.TestConnection.waitFor;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import carsim.SimCar;
import carsim.SimEcu;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.pw.btool.ActivityAcceleration;
import pl.pw.btool.ActivityActualExpected;
import pl.pw.btool.ActivityBattery;
import pl.pw.btool.ActivityDpfMonitor;
import pl.pw.btool.ActivityLiveDataMonitor;
import pl.pw.btool.ActivityNoxMonitor;
import pl.pw.btool.R;
import pl.pw.btool.TestConnection;

/**
 * The monitor screens, each started directly while connected to the stand-in: a D71N47A0 diesel
 * (SimCar.basic's identification), or an MSD80 for the NOx monitor.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorsTest {

    private final SimCar car = SimCar.basic();
    /**
     * Reply edits apply to reads made after them, which the acceleration test uses to change the
     * speed while its screen runs.
     */
    private final SimEcu engine = car.ecu(0x12);

    @Before
    public void setUp() {
        engine.set("22 00 05", "5A")   // CoolantTemperature: 90 - 40
                .set("22 18 81", "06 40"); // Rpm: 1600 * 0.5
    }

    @After
    public void tearDown() throws Exception {
        TestConnection.reset();
    }

    @Test
    public void dpfMonitorShowsValuesAndLastRegenerationAndSendsTheRequest() throws Exception {
        // Soot mass 0x0666 = 1638 times 0.015259 is 24.99 g. The mileage reply of 123456 m is
        // shown as 123.5 km, that is, divided by 1000 with one decimal.
        engine.set("22 04 1E", "27 10")   // ExhaustGasTempCat1: 10000 * 0.031281 - 50
                .set("22 03 E9", "0C CD")     // DpfAshMass: 3277 * 0.015259
                .set("22 03 EA", "06 66")     // DpfSootMass
                .set("22 04 04", "06")        // DpfRegenerationRequested: exactly 6
                .set("22 05 AA", "00 00 00 00") // DpfRegenerationActive: bit 1 clear
                .set("30 50 01", "00 00 00 00 00 00 00 00 00 00 01 E2 40" + " 00".repeat(39)); // 123456 m
        try (TestConnection conn = new TestConnection(car)) {
            ActivityLiveDataMonitor screen = start(ActivityDpfMonitor.class).get();
            // Each row holds a name, a value, an empty third cell and a unit with a leading space.
            // Yes/no values read "active" or "inactive", with a single space as their unit.
            assertTrue(waitFor(() -> rows(screen).equals(asList(
                    asList("Coolant temperature", "50.00", "", " °C"),
                    asList("Exhaust gas temp cat 1", "262.81", "", " °C"),
                    asList("Dpf ash mass", "50.00", "", " g"),
                    asList("Dpf soot mass", "24.99", "", " g"),
                    asList("Dpf regeneration requested", "active", "", " "),
                    asList("Dpf regeneration active", "inactive", "", " ")))));
            assertTrue(waitFor(() -> status(screen).equals("Mileage at the last regeneration: 123.5 km")));

            shadowOf(screen).clickMenuItem(R.id.menu_item_copy);
            String clip = ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE))
                    .getPrimaryClip().getItemAt(0).getText().toString();
            // The copied text holds the table rows followed by the status line.
            assertTrue(clip, clip.matches("(?s).*\nDpf soot mass +24\\.99 g.*\nMileage at the last regeneration: 123\\.5 km\n.*"));

            // Action 1 asks for confirmation. Only the positive button sends the request, which
            // the engine unit records and the check below finds by its prefix and contents.
            screen.findViewById(R.id.btn_monitor_action1).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(waitFor(() -> engine.getRecorded().stream().anyMatch(r -> r.startsWith("30 50 08 06 05") && r.contains("4E 20"))));
        }
    }

    @Test
    public void noxMonitorShowsMsd80ValuesAndStatus() throws Exception {
        // A bare SimCar, unlike SimCar.basic, so the 1A 80 identification reply set below decides
        // which engine this is.
        SimCar msd80 = new SimCar();
        msd80.ecu(0x12).set("1A 80", "37 38 30 30 31 32 33 34 00 00 33 33 00 01") // VMDI 00 00, SONET "33"
                .set("22 43 00", "A0")  // CoolantTemperature: 160 * 0.75 - 48
                .set("22 58 96", "32")  // ExhaustGasTempCat1: 50 * 16
                .set("33 2D", "08 03" + " 00".repeat(20));
        try (TestConnection conn = new TestConnection(msd80)) {
            ActivityLiveDataMonitor screen = start(ActivityNoxMonitor.class).get();
            // Coolant 160 × 0.75 − 48 = 72.00 and exhaust 50 × 16 = 800.00 come from this engine's
            // own addresses and factors, not the diesel's for the same parameters.
            assertTrue(waitFor(() -> rows(screen).size() == 6
                    && rows(screen).get(0).equals(asList("Coolant temperature", "72.00", "", " °C"))
                    && rows(screen).get(1).equals(asList("Exhaust gas temp cat 1", "800.00", "", " °C"))));
            // The status line takes its two figures from the first two bytes of the 33 2D reply,
            // 08 and 03.
            assertTrue(waitFor(() -> status(screen).equals("Desulphurisation status: 8, catalyst status: 3")));
        }
    }

    @Test
    public void actualBesideExpectedAndBatteryValues() throws Exception {
        // Boost actual 10923 × 0.091554 = 1000.04 hPa and expected 11264 × 0.091554 = 1031.26 hPa
        // appear side by side in one row.
        engine.set("22 07 6D", "2A AB")   // BoostPressureActual: 10923 * 0.091554
                .set("22 01 F4", "2C 00")     // BoostPressureExpected: 11264 * 0.091554
                .set("22 01 2C", "8C A0")     // BatteryVoltage: 36000 * 0.000389105
                .set("22 01 B2", "07 D0")     // BatteryCurrent: 2000 * -0.08 + 200
                .set("22 01 BC", "50");       // GeneratorCurrent
        try (TestConnection conn = new TestConnection(car)) {
            ActivityController<ActivityActualExpected> controller = start(ActivityActualExpected.class);
            ActivityLiveDataMonitor screen = controller.get();
            // The first row is a header of three cells. The other rows have four cells, with the
            // expected cell empty where a parameter has no expected value.
            assertTrue(waitFor(() -> rows(screen).size() == 6
                    && rows(screen).get(0).equals(asList("", "Actual", "Expected"))
                    && rows(screen).get(1).equals(asList("Rpm", "800.00", "", " rpm"))
                    && rows(screen).get(4).equals(asList("Boost pressure actual", "1000.04", "1031.26", " hPa"))));

            // Ends the first monitor through its lifecycle before the battery monitor starts on
            // the same connection.
            controller.pause().stop().destroy();
            ActivityLiveDataMonitor battery = start(ActivityBattery.class).get();
            // Battery current 2000 × −0.08 + 200 = 40.00 A. The generator current reply 0x50 = 80
            // is shown as 80.00 A.
            assertTrue(waitFor(() -> rows(battery).size() == 4
                    && rows(battery).get(0).equals(asList("Battery voltage", "14.01", "", " V"))
                    && rows(battery).get(1).equals(asList("Battery current", "40.00", "", " A"))
                    && rows(battery).get(2).equals(asList("Generator current", "80.00", "", " A"))));
        }
    }

    @Test
    public void accelerationIsTimedFromStandstillToTheTargetSpeed() throws Exception {
        // 0x2AAA = 10922 × 0.004578 = 50.00 km/h, and 0x5554 = 21844 gives 100.00 km/h.
        engine.set("22 0B 40", "00 00"); // VehicleSpeed: n * 0.004578 km/h
        try (TestConnection conn = new TestConnection(car)) {
            ActivityLiveDataMonitor screen = start(ActivityAcceleration.class).get();
            assertTrue(waitFor(() -> rows(screen).get(0).equals(asList("Vehicle speed", "0.00", "", " km/h"))));
            engine.set("22 0B 40", "2A AA"); // 50 km/h
            assertTrue(waitFor(() -> rows(screen).get(0).get(1).equals("50.00")));
            // Starting at 50 km/h first asks the driver to stop, so a run always begins from
            // standstill.
            screen.findViewById(R.id.btn_monitor_action1).performClick();
            assertTrue(waitFor(() -> status(screen).equals("Stop the car")));

            engine.set("22 0B 40", "00 00");
            // Once the speed is 0 the screen is ready, and the next rise in speed starts the
            // timing.
            assertTrue(waitFor(() -> status(screen).equals("Ready: accelerate to 100 km/h")));
            engine.set("22 0B 40", "2A AA");
            assertTrue(waitFor(() -> status(screen).startsWith("Measuring")));
            // Advances the main looper's clock by five seconds, so the measured time comes from
            // Robolectric's clock and not wall time. The result must be at least 5 and under 6.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            engine.set("22 0B 40", "55 54"); // 100 km/h
            assertTrue(waitFor(() -> status(screen).startsWith("0–100 km/h: ")));
            // The prefix "0–100 km/h: " is twelve characters long (the dash is one char), so
            // substring(12, 16) takes the four characters of the seconds after it.
            double seconds = Double.parseDouble(status(screen).substring(12, 16));
            assertTrue(status(screen), seconds >= 5.0 && seconds < 6.0);
        }
    }

    private static <T extends ActivityLiveDataMonitor> ActivityController<T> start(Class<T> cls) {
        // Returns the controller rather than the activity, so a test can drive the lifecycle, as
        // the actual/expected test does.
        return track(Robolectric.buildActivity(cls).setup());
    }

    private static String status(ActivityLiveDataMonitor screen) {
        return text(screen, R.id.tv_monitor_status);
    }

    /** Each table row's cell texts. */
    private static List<List<String>> rows(ActivityLiveDataMonitor screen) {
        // Assumes every child of the table is a ViewGroup row holding only TextViews; any other
        // child would throw ClassCastException. Rows may differ in cell count.
        TableLayout table = screen.findViewById(R.id.tbl_live_data);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            List<String> cells = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                cells.add(((TextView) row.getChildAt(j)).getText().toString());
            }
            rows.add(cells);
        }
        return rows;
    }
}
