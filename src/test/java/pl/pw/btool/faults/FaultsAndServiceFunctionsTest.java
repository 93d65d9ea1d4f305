/*
 * Robolectric tests run fault scanning, fault clearing and service functions through
 * TestConnection against a SimCar. setUp plants one fault in the engine at 0x12 and two in CAS,
 * and points APP_HOME_DIR to a temporary folder so that reports are written there. The helper
 * selectModule walks module selection through ActivityConnection in CONNECT_ECU mode; scan ticks
 * the given modules and waits until the scan button is enabled again; result reads a module's
 * result text. Views are found by ids built from ordinals: 1000 + module for checkboxes and module
 * buttons, 2000 + module for clear buttons, 3000 + module for results.
 */
package pl.pw.btool.faults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.pw.btool.TestConnection.freshConfig;
import static pl.pw.btool.TestConnection.start;
import static pl.pw.btool.TestConnection.text;
import static pl.pw.btool.TestConnection.track;
import static pl.pw.btool.TestConnection.waitFor;
import static pl.pw.btool.config.AppConfig.ConfigKey.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import carsim.CarSimulator;
import carsim.SimCar;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.pw.btool.ActivityModuleSelection;
import pl.pw.btool.ActivityTroubleCodes;
import pl.pw.btool.AppContext;
import pl.pw.btool.R;
import pl.pw.btool.TestConnection;
import pl.pw.btool.config.ActivityConnection;
import pl.pw.btool.config.AppConfig;
import pl.pw.edek.interf.ecu.Ecu.JobRequestType;
import pl.pw.edek.interf.ecu.EcuType;

/**
 * Fault codes and service functions against the car stand-in; the engine is D71N47A0
 * (SimCar.basic's identification), the body module CAS at 0x40.
 */
@RunWith(RobolectricTestRunner.class)
public class FaultsAndServiceFunctionsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SimCar car = SimCar.basic();
    private AppConfig cfg;

    @Before
    public void setUp() throws Exception {
        cfg = freshConfig();
        // Reports and other files go to the temporary folder, so the test can list them.
        cfg.setValue(APP_HOME_DIR, dir.getRoot().getPath());
        car.ecu(0x12).fault("4A 74 20");
        // Two faults in CAS, listed on two lines in its result.
        car.ecu(EcuType.D_CAS.getEcuAddress()).fault("A1 B2 08").fault("C3 D4 20");
    }

    @After
    public void tearDown() throws Exception {
        TestConnection.reset();
    }

    @Test
    public void scanListsAndReportsTheCodesAndClearingOneModuleEmptiesOnlyItsCodes() throws Exception {
        // With auto-save on, each scan writes one report file named "faults-…".
        cfg.setValue(FAULTS_REPORT_AUTO_SAVE, true);
        try (TestConnection conn = new TestConnection(car)) {
            ActivityTroubleCodes screen = scan(start(new Intent(app, ActivityTroubleCodes.class)), EcuType.MOTOR, EcuType.D_CAS);
            assertTrue(result(screen, EcuType.MOTOR).startsWith("4A74 "));
            assertTrue(result(screen, EcuType.D_CAS).matches("A1B2 .*\nC3D4 .*"));
            File[] reports = dir.getRoot().listFiles((d, name) -> name.startsWith("faults-"));
            assertEquals(1, reports.length);
            String report = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
            // The report groups codes under their module headers: MOTOR first, then CAS.
            assertTrue(report, report.matches("(?s).*MOTOR - .*\n4A74 .*CAS - .*\nA1B2 .*\nC3D4 .*"));

            // The CAS clear button, confirmed in the dialog that follows.
            screen.findViewById(2000 + EcuType.D_CAS.ordinal()).performClick();
            confirm();
            // Clearing runs in the background; the result changes to the no-faults label when it
            // ends.
            assertTrue(waitFor(() -> result(screen, EcuType.D_CAS).equals(screen.getString(R.string.lbl_no_fault_codes))));

            scan(screen, EcuType.MOTOR, EcuType.D_CAS);
            assertTrue(result(screen, EcuType.MOTOR).startsWith("4A74 "));
            assertEquals(screen.getString(R.string.lbl_no_fault_codes), result(screen, EcuType.D_CAS));
            // The only entry recorded by CAS is the clear request; the scans left none, and the
            // engine has nothing, so clearing touched only CAS.
            assertEquals(List.of("14 FF FF"), car.ecu(EcuType.D_CAS.getEcuAddress()).getRecorded());
            assertEquals(List.of(), car.ecu(0x12).getRecorded());
        }
    }

    @Test
    public void engineFunctionRunsWithItsParameterShowsRelatedDataAndCleansUp() throws Exception {
        // 0x8000 = 32768, and 32768 × 0.001526 = 50.004, shown later as " 50.00".
        car.ecu(0x12).set("22 0B B9", "80 00"); // EgrActuator: 32768 * 0.001526
        try (TestConnection conn = new TestConnection(car)) {
            Activity functions = selectModule(EcuType.MOTOR);
            // Service function buttons have ids 1000 + the job's ordinal.
            functions.findViewById(1000 + JobRequestType.SF_EGR_ACTUATOR_CTRL.ordinal()).performClick();
            Activity run = start(shadowOf(functions).getNextStartedActivity());
            ((EditText) run.findViewById(22000)).setText("50");
            run.findViewById(R.id.btn_execute).performClick();
            confirm();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // a display tick while the job is pending
            // The execute button stays disabled while the job is pending.
            assertFalse(run.findViewById(R.id.btn_execute).isEnabled());
            assertTrue(waitFor(() -> car.ecu(0x12).getRecorded().contains("30 C2 07 10 00")));
            // 12000 is the related-data value for this function.
            assertTrue(waitFor(() -> text(run, 12000).equals(" 50.00")));

            run.findViewById(R.id.btn_back).performClick();
            assertTrue(waitFor(run::isFinishing));
            // Leaving the screen sends a further request to the engine before it finishes.
            assertTrue(car.ecu(0x12).getRecorded().contains("30 C2 00"));
        }
    }

    @Test
    public void ds2ModuleIsReachedOverKdcanDs2() throws Exception {
        // The DS2 module answers identification and holds one fault.
        car.ecu(EcuType.EWS_DS2.getEcuAddress()).set("00", "37 38 30 30 31 32 33 45 57 00").fault("2A 00");
        // A simulator speaking DS2 on a free port; the config below points the app at it over the
        // network.
        try (CarSimulator sim = new CarSimulator(car, CarSimulator.Dialect.DS2).start(0)) {
            for (Object[] kv : new Object[][]{{CONNECTION_TYPE_ID, "NET"}, {ADAPTER_TYPE_ID, "OBD_KDCAN"},
                    {PROTOCOL_TYPE_ID, "DS2"}, {WIFI_ADAPTER_IP, "127.0.0.1"}, {CAR_MODEL, "E83"}, {CAR_ENGINE, "N47"}}) {
                cfg.setValue((AppConfig.ConfigKey) kv[0], (String) kv[1]);
            }
            cfg.setValue(WIFI_ADAPTER_PORT, sim.getPort());
            // Together with model E83 and engine N47, this selects a car that uses DS2.
            cfg.setValue(CAR_YEAR, 2004);
            Activity functions = selectModule(EcuType.EWS_DS2);
            // The functions screen shows the module path and a note that it has no service
            // functions.
            assertEquals("EWS > EWS_DS2\n" + app.getString(R.string.msg_no_service_functions), text(functions, R.id.tv_path));

            ActivityTroubleCodes screen = scan(start(new Intent(app, ActivityTroubleCodes.class)), EcuType.EWS_DS2);
            assertTrue(result(screen, EcuType.EWS_DS2).startsWith("2A "));
        } finally {
            // Disconnects and clears the selected module even on failure, so no adapter tied to
            // the closed simulator is left behind.
            start(new Intent(app, ActivityConnection.class).putExtra("CONNECT_MODE", "DISCONNECT"));
            assertTrue(waitFor(() -> AppContext.getInstance().getAdapter() == null));
            AppContext.getInstance().setSelectedModule(null);
        }
    }

    /** From the module list through ActivityConnection (CONNECT_ECU) to the module's functions. */
    private Activity selectModule(EcuType module) throws Exception {
        // Tracked so the selection can be paused while the connection runs and resumed afterwards.
        ActivityController<ActivityModuleSelection> selection = track(Robolectric.buildActivity(ActivityModuleSelection.class).setup());
        selection.get().findViewById(1000 + module.ordinal()).performClick();
        Intent connect = shadowOf(selection.get()).getNextStartedActivity();
        assertEquals("CONNECT_ECU", connect.getStringExtra("CONNECT_MODE"));
        // Paused here and resumed once an ECU is selected, so the resume starts the functions
        // screen.
        selection.pause();
        Activity connection = start(connect);
        // Both conditions are needed: the connection screen finishes, and the module's ECU is set.
        assertTrue(waitFor(() -> connection.isFinishing() && AppContext.getInstance().getSelectedModuleEcu() != null));
        selection.resume();
        return start(shadowOf(selection.get()).getNextStartedActivity());
    }

    private static ActivityTroubleCodes scan(ActivityTroubleCodes screen, EcuType... modules) {
        ((CheckBox) screen.findViewById(R.id.cb_all_modules)).setChecked(false);
        for (EcuType module : modules) {
            ((CheckBox) screen.findViewById(1000 + module.ordinal())).setChecked(true);
        }
        screen.findViewById(R.id.btn_scan).performClick();
        // The scan button is enabled again only after the scan ends.
        assertTrue(waitFor(() -> screen.findViewById(R.id.btn_scan).isEnabled()));
        return screen;
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The module's result text view, id 3000 + ordinal.
     */
    private static String result(Activity screen, EcuType module) {
        return text(screen, 3000 + module.ordinal());
    }
}
