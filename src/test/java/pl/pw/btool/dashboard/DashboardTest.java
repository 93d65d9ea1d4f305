/*
 * Robolectric tests drive the dashboard and the screens it opens, using a simulated car through
 * TestConnection where a connection is needed. Each test starts from freshConfig and ends with
 * TestConnection.reset, so neither config nor connection state carries into the next test. The
 * helper next advances the main looper past the dashboard's 100 ms start delay and returns the
 * intent that was started. The helper back pauses and resumes the dashboard so that a posted
 * recreate runs. Checks read widget text, compound drawables, dialogs and saved config values.
 */
package pl.pw.btool.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.pw.btool.TestConnection.freshConfig;
import static pl.pw.btool.TestConnection.start;
import static pl.pw.btool.TestConnection.text;
import static pl.pw.btool.TestConnection.track;
import static pl.pw.btool.TestConnection.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuffColorFilter;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import carsim.SimCar;
import licence.LicenceServerStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.pw.btool.*;
import pl.pw.btool.config.ActivityAppConfiguration;
import pl.pw.btool.config.ActivityConnection;
import pl.pw.btool.config.ActivityConnectionSettings;
import pl.pw.btool.config.ActivityLangSelection;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.product.Customizations;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.UiFontStyle;
import pl.pw.btool.ui.UiTheme;

/**
 * The dashboard and the app-level jobs. The first test is also the README's start command: it
 * prints what the dashboard shows.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * The Robolectric application; the first test checks that it is a BtoolApplication.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in every test; tests write keys into it before starting a screen, because screens
     * read the config when they start.
     */
    private AppConfig cfg;

    @Before
    public void setUp() throws Exception {
        // A fresh config per test, so settings written by one test never reach another.
        cfg = freshConfig();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even after a failed test, so a broken connection or app state is not left for the
        // next one.
        TestConnection.reset();
    }

    @Test
    public void appStartsOnTheDashboardAndShowsTheConnectedCar() throws Exception {
        assertTrue(app instanceof BtoolApplication);
        // The launcher intent resolved from the package, so the screen is reached the way the home
        // launcher reaches it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SimCar car = SimCar.basic();
        car.ecu(0x12).set("22 05 DD", "00 01 E2 40"); // mileage 123456 km
        try (TestConnection conn = new TestConnection(car)) {
            ActivityDashboard dash = start(launcher);
            // Waits for the first mileage reading before changing it; otherwise the trip baseline
            // could already be the new value and the trip would read 0.
            assertTrue(waitFor(() -> AppContext.getInstance().getConnectedMillage() != null));
            // The new reading is 0x1E252 = 123474, which is 18 more than 0x1E240 = 123456, so the
            // trip field must show "18".
            car.ecu(0x12).set("22 05 DD", "00 01 E2 52");
            TextView trip = dash.findViewById(R.id.tv_app_trip_val);
            assertTrue(waitFor(() -> "18".equals(trip.getText().toString())));
            String ecu = text(dash, R.id.tv_ecu_name);
            assertEquals(AppContext.getInstance().getMotor().getName(), ecu);
            // Only the prefix is compared; the rest of the drawn car text is not checked.
            assertTrue(drawnText(dash, R.id.btn_car_selection).startsWith("E90 / 2008 / "));
            // The connection indicator is the left compound drawable's colour filter, and holo
            // green light means a car is connected.
            PorterDuffColorFilter indicator = (PorterDuffColorFilter) ((Button) dash.findViewById(R.id.btn_connect_car)).getCompoundDrawables()[0].getColorFilter();
            assertEquals(app.getColor(android.R.color.holo_green_light), indicator.getColor());

            // Printed only after every assertion above has passed, so the summary always describes
            // a verified dashboard.
            System.out.println("Dashboard of " + app.getString(R.string.app_label) + " " + BuildConfig.VERSION_NAME
                    + "\n  status: car connected (green), " + drawnText(dash, R.id.btn_connect_car)
                    + "\n  car:    " + drawnText(dash, R.id.btn_car_selection)
                    + "\n  ECU:    " + ecu
                    + "\n  time:   " + text(dash, R.id.tv_app_time_val) + ", trip: " + trip.getText() + " km");
        }
    }

    @Test
    public void eachButtonAndMenuItemOpensItsScreen() throws Exception {
        ActivityDashboard dash = start(new Intent(app, ActivityDashboard.class));
        // Each row pairs a view id with the activity it must start; the connect button goes to car
        // selection while CAR_ENGINE is unset.
        Object[][] buttons = {{R.id.btn_car_selection, ActivityCar.class}, {R.id.goto_tc_btn, ActivityTroubleCodes.class},
                {R.id.goto_dpf_btn, ActivityDpfMonitor.class}, {R.id.goto_nox_btn, ActivityNoxMonitor.class},
                {R.id.go_to_livedata_btn, ActivityLiveData.class}, {R.id.goto_injectors, ActivityInjectorsAdjustments.class},
                {R.id.goto_actual_expected, ActivityActualExpected.class}, {R.id.goto_service_functions, ActivityModuleSelection.class},
                {R.id.goto_acceleration_test, ActivityAcceleration.class}, {R.id.goto_battery, ActivityBattery.class},
                {R.id.btn_connect_car, ActivityCar.class}}; // no car chosen yet
        // Menu item ids paired with the screens they start, in this mapping: the connection item
        // opens the connection settings, and the connection-settings item opens car selection.
        Object[][] menu = {{R.id.action_connection, ActivityConnectionSettings.class}, {R.id.action_car_selection, ActivityCar.class},
                {R.id.action_connection_settings, ActivityCar.class}, {R.id.action_app_config, ActivityAppConfiguration.class},
                {R.id.action_app_lang, ActivityLangSelection.class}, {R.id.action_files_export, ActivityFilesExport.class}};
        for (Object[] b : buttons) {
            dash.findViewById((int) b[0]).performClick();
            // The intent is actually started, so the target screen's onCreate runs as well, and
            // then its class name is compared.
            assertEquals(((Class<?>) b[1]).getName(), start(next(dash)).getClass().getName());
        }
        for (Object[] m : menu) {
            shadowOf(dash).clickMenuItem((int) m[0]);
            assertEquals(((Class<?>) m[1]).getName(), start(next(dash)).getClass().getName());
        }
        // lite: activation offered, subscription not (the activation test opens that screen: the
        // licence-server address is fixed when it is first used)
        Menu options = new RoboMenu(dash);
        // Fills a fresh RoboMenu so item visibility reflects the lite build's choices.
        dash.onCreateOptionsMenu(options);
        assertTrue(options.findItem(R.id.action_app_activation).isVisible());
        assertFalse(options.findItem(R.id.action_app_subscription).isVisible());
        shadowOf(dash).clickMenuItem(R.id.action_app_activation);
        // Only the target class name is read; this screen is not started here.
        assertEquals(ActivityAppActivationMain.class.getName(), next(dash).getComponent().getClassName());
        shadowOf(dash).clickMenuItem(R.id.action_report_problem);
        // Reporting a problem goes through the system chooser, not directly to an activity.
        assertEquals(Intent.ACTION_CHOOSER, next(dash).getAction());
        shadowOf(dash).clickMenuItem(R.id.action_app_version);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogWhatsNew);
        assertEquals(app.getString(R.string.msg_whats_new), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_whats_new)).getText().toString());

        // Once an engine is configured, the connect button starts a connection in CONNECT_CAR mode
        // instead of opening car selection.
        cfg.setValue(AppConfig.ConfigKey.CAR_ENGINE, "N47");
        dash.findViewById(R.id.btn_connect_car).performClick();
        assertEquals("CONNECT_CAR", next(dash).getStringExtra("CONNECT_MODE"));
    }

    @Test
    public void savedThemeAndFontSizeAreAppliedToTheDashboard() throws Exception {
        // The controller is kept so the dashboard can be paused and resumed later, as when the
        // user returns to it.
        ActivityController<ActivityDashboard> dash = track(Robolectric.buildActivity(ActivityDashboard.class).setup());
        shadowOf(dash.get()).clickMenuItem(R.id.action_app_config);
        ActivityAppConfiguration settings = start(next(dash.get()));
        ((RadioGroup) settings.findViewById(R.id.ui_theme_rg)).getChildAt(UiTheme.Dark.ordinal()).performClick();
        ((RadioGroup) settings.findViewById(R.id.ui_font_style_rg)).getChildAt(UiFontStyle.XL.ordinal()).performClick();
        // Saving starts the dashboard again, as the next assertion checks.
        settings.findViewById(R.id.btn_save_config).performClick();
        assertEquals(ActivityDashboard.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The posted recreate runs here; dash.get() is read afterwards, so the checks see the
        // recreated dashboard.
        back(dash);
        ActivityDashboard shown = dash.get();
        // The even-row colour of the Dark theme.
        assertEquals(0xFF303030, AppResources.getThemeColor(shown, R.attr.rowEvenColor));
        // XL's medium font is 24 sp, converted to pixels with scaledDensity; a tolerance of 0.01
        // absorbs float rounding.
        assertEquals(24 * shown.getResources().getDisplayMetrics().scaledDensity, AppResources.getFontSize(shown, R.attr.font_medium), 0.01);
    }

    @Test
    public void settingsWithNoKnownThemeOrFontStyleAreSavedWithTheDefaults() throws Exception {
        // Names that match no UiTheme or UiFontStyle constant.
        cfg.setValue(AppConfig.ConfigKey.UI_THEME, "Gone");
        cfg.setValue(AppConfig.ConfigKey.UI_FONT_STYLE, "Gone");
        ActivityAppConfiguration settings = start(new Intent(app, ActivityAppConfiguration.class));
        settings.findViewById(R.id.btn_save_config).performClick();
        // Saving stores the defaults Standard and M in place of the unknown names.
        assertEquals(UiTheme.Standard.name(), cfg.getString(AppConfig.ConfigKey.UI_THEME));
        assertEquals(UiFontStyle.M.name(), cfg.getString(AppConfig.ConfigKey.UI_FONT_STYLE));
        // A save also closes the settings screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void chosenLanguageShowsPolishUntilTheSystemLanguageIsChosen() throws Exception {
        ActivityController<ActivityDashboard> dash = track(Robolectric.buildActivity(ActivityDashboard.class).setup());
        // Two rounds: Polish first, then the system language, each checked by the live-data
        // button's label.
        for (String expected : new String[]{"Parametry bieżące", "Live data"}) {
            shadowOf(dash.get()).clickMenuItem(R.id.action_app_lang);
            ActivityLangSelection lang = start(next(dash.get()));
            // the first choice is the system language, the second Polish
            RadioGroup languages = lang.findViewById(R.id.rg_languages);
            // "Parametry bieżące" starts with P, so the first round picks index 1 (Polish); "Live
            // data" picks index 0 (system).
            languages.getChildAt(expected.startsWith("P") ? 1 : 0).performClick();
            lang.findViewById(R.id.btn_ok).performClick();
            assertEquals(ActivityDashboard.class.getName(), shadowOf(lang).getNextStartedActivity().getComponent().getClassName());
            back(dash);
            // The label is read after back, so it comes from the dashboard recreated under the new
            // language.
            assertEquals(expected, text(dash.get(), R.id.go_to_livedata_btn));
        }
    }

    @Test
    public void activationIsRefusedByTheLicenceServerAndTheFullVersionStaysLocked() throws Exception {
        // With 0 the server picks its own port, which getPort then reports.
        try (LicenceServerStandIn server = new LicenceServerStandIn(0)) {
            // Set before the dashboard first reaches the activation screen, because the address is
            // fixed on first use; cleared in finally.
            System.setProperty(Customizations.LICENCE_PORT_PROPERTY, String.valueOf(server.getPort()));
            ActivityController<ActivityDashboard> dash = track(Robolectric.buildActivity(ActivityDashboard.class).setup());
            // In the lite build the subscribe link leads to the activation screen.
            dash.get().findViewById(R.id.tv_subscribe_link).performClick();
            ActivityAppActivationMain activation = start(next(dash.get()));
            ((EditText) activation.findViewById(R.id.et_licence_no)).setText("ABC-123");
            activation.findViewById(R.id.btn_licence_verify).performClick();

            // Verification runs off the main thread; the test waits for any text, then compares it
            // with the failure label.
            assertTrue(waitFor(() -> text(activation, R.id.tv_licence_validation_info).length() > 0));
            assertEquals(app.getString(R.string.lbl_licence_failure), text(activation, R.id.tv_licence_validation_info));
            // Proves that the entered licence number actually reached the server.
            assertTrue(server.getLastRequest().contains("ABC-123"));
            // A refusal keeps the activation screen open.
            assertFalse(activation.isFinishing());
            back(dash);
            // Full-version entries stay disabled after the refusal, and the upgrade panel stays
            // visible.
            for (int id : new int[]{R.id.goto_dpf_btn, R.id.goto_nox_btn, R.id.goto_injectors, R.id.goto_actual_expected, R.id.goto_battery}) {
                assertFalse(dash.get().findViewById(id).isEnabled());
            }
            assertTrue(dash.get().findViewById(R.id.upgrade_panel).isShown());
        } finally {
            // Cleared even on failure, so later tests do not dial this port.
            System.clearProperty(Customizations.LICENCE_PORT_PROPERTY);
        }
    }

    @Test
    public void genericEngineWarningReportsTheProblemWithTheAppLogAttached() throws Exception {
        cfg.setValue(AppConfig.ConfigKey.COMM_LOG_ENABLED, true);
        // Saved before onCreate runs again, so the restarted application opens its log file.
        cfg.saveConfig();
        ((BtoolApplication) app).onCreate(); // the app starts again with its log file on
        SimCar car = new SimCar();
        car.ecu(0x12).set("1A 80", "37 38 30 30 31 32 33 34 12 34 5A 5A 00 01"); // names no model
        try (TestConnection conn = new TestConnection(car)) {
            ActivityDashboard dash = start(new Intent(app, ActivityDashboard.class));
            // A connection to an engine that names no model shows this warning on the dashboard.
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            String message = shadowOf(warning).getMessage().toString();
            assertTrue(message.startsWith(app.getString(R.string.msg_engine_generic)));
            assertTrue(message, message.endsWith("ZZ(5A 5A) / 12 34")); // the identification read at connect
            // The negative button reports the problem; next then yields a chooser whose
            // EXTRA_INTENT is the mail.
            warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

            Intent mail = next(dash).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.msg_engine_not_supported)));
            Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
            // The log is attached through the app's own content provider under the lite authority.
            assertEquals("pl.pw.btool.lite.provider", log.getAuthority());
            String logText = new String(app.getContentResolver().openInputStream(log).readAllBytes(), StandardCharsets.UTF_8);
            // The log file holds the connect result, written because logging was switched on
            // before the connection.
            assertTrue(logText, logText.contains("Connect CONNECT_CAR: CONNECTED"));
        }
    }

    @Test
    public void bluetoothPermissionIsAskedForAndUsbPlugConnectsAndDisconnects() throws Exception {
        // With Bluetooth selected, the dashboard asks for BLUETOOTH_CONNECT at start using request
        // code 1.
        cfg.setValue(AppConfig.ConfigKey.CONNECTION_TYPE_ID, "BT");
        ActivityDashboard dash = start(new Intent(app, ActivityDashboard.class));
        assertEquals(1, shadowOf(dash).getLastRequestedPermission().requestCode);
        assertTrue(List.of(shadowOf(dash).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
        // A denial is answered with a toast explaining that the permission is needed.
        dash.onRequestPermissionsResult(1, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.msg_bo_bluetooth_permission), ShadowToast.getTextOfLatestToast());

        // USB with autoconnect on: attaching a device starts a CONNECT_CAR connection, and
        // detaching starts a DISCONNECT.
        cfg.setValue(AppConfig.ConfigKey.CONNECTION_TYPE_ID, "USB");
        cfg.setValue(AppConfig.ConfigKey.AUTOCONNECT, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertEquals("CONNECT_CAR", next(dash).getStringExtra("CONNECT_MODE"));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertEquals("DISCONNECT", next(dash).getStringExtra("CONNECT_MODE"));
    }

    @Test
    public void pausedDashboardLeavesNoStatusOrDisplayLoopBehind() {
        ActivityController<ActivityDashboard> dash = track(Robolectric.buildActivity(ActivityDashboard.class).setup());
        // A second pause after resume must remove whatever the resume scheduled.
        dash.pause().resume().pause();
        shadowOf(Looper.getMainLooper()).idle();
        // Duration.ZERO means no task is left queued on the main looper, so no loop keeps
        // rescheduling itself.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void closedScreensLeaveNoRefreshLoopBehind() {
        for (Class<? extends Activity> screen : List.of(ActivityServiceFunctionRun.class,
                ActivityInjectorsAdjustments.class, ActivityConnection.class)) {
            // Each screen goes through its whole lifecycle up to destroy.
            Robolectric.buildActivity(screen).setup().pause().stop().destroy();
        }
        // Ten seconds of looper time let any delayed refresh run; a loop still alive would queue a
        // new task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** Back on the dashboard: a changed config version recreates it (posted). */
    private static void back(ActivityController<ActivityDashboard> dash) {
        // The resume applies a changed config version; idle runs the recreate that this posts.
        dash.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dashboard opens screens 100 ms after a click. */
    private static Intent next(Activity screen) {
        // Advances past the dashboard's 100 ms delay; getNextStartedActivity takes the oldest
        // started intent off the queue, or null if none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The text the dashboard draws below a button (TextDrawable). */
    private static String drawnText(Activity screen, int id) {
        // Compound drawables are ordered left, top, right, bottom, so index 3 is the text drawn
        // below; its text field is read by reflection.
        return ReflectionHelpers.getField(((Button) screen.findViewById(id)).getCompoundDrawables()[3], "text");
    }
}
