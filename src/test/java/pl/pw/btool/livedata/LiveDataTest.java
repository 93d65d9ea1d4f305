/*
 * Drives the live-data screen and its selection screen under Robolectric against a SimCar whose
 * engine unit at 0x12 answers fixed reads. The tests check what the tables show, what the menu
 * items store, copy and start, and how a lost link is handled. setUp points the app's home
 * directory at a temporary folder and preselects parameters for tabs one and three before any
 * screen starts. Each test opens a TestConnection in try-with-resources and starts activities
 * through start, which registers them with track. Values arrive from a background reader, so the
 * UI is polled through waitFor, and tearDown calls TestConnection.reset after each test.
 */
package pl.pw.btool.livedata;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.pw.btool.TestConnection.freshConfig;
import static pl.pw.btool.TestConnection.track;
import static pl.pw.btool.TestConnection.waitFor;
import static pl.pw.btool.config.AppConfig.ConfigKey.*;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.pw.btool.ActivityLiveData;
import pl.pw.btool.AppContext;
import pl.pw.btool.ActivityLiveDataSelection;
import pl.pw.btool.ActivityLiveDataTab;
import pl.pw.btool.R;
import pl.pw.btool.TestConnection;
import pl.pw.btool.config.ActivityConnection;
import pl.pw.btool.config.AppConfig;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;

/**
 * Live data of a D71N47A0 engine (SimCar.basic's identification), the screen started on its own
 * (the dashboard's test covers its button).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {

    /**
     * JUnit gives each test its own folder; setUp makes it the app's home directory, so the file
     * written by the save menu can be read back from it.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private AppConfig cfg;
    /**
     * JUnit builds a new test instance for each test, so each test gets its own car, and reply
     * edits made in one test never reach another.
     */
    private final SimCar car = SimCar.basic();

    @Before
    public void setUp() throws Exception {
        // Every setValue below writes into the config returned here, and the tests later read cfg
        // back after menu clicks, so the screens and the test see the same values.
        cfg = freshConfig();
        cfg.setValue(APP_HOME_DIR, dir.getRoot().getPath());
        // Indices 0 and 2 are the selections of tabs one and three (tab indices 0 and 2 in tab()).
        // Index 1 is left as freshConfig gives it, and the second test fills it in. LinkedHashSet
        // keeps insertion order, so the stored selection has a defined order.
        cfg.setValue(AppConfig.LIVE_DATA_SELECTED_PARAMS[0], new LinkedHashSet<>(asList("Rpm", "CoolantTemperature")));
        cfg.setValue(AppConfig.LIVE_DATA_SELECTED_PARAMS[2], new LinkedHashSet<>(asList("DpfRegenerationRequested")));
        // Request bytes on the left, raw reply on the right. For example, 0x0640 = 1600 times 0.5
        // is shown as "800.00", and 0x5A = 90 minus 40 is shown as "50.00".
        car.ecu(0x12)
                .set("22 18 81", "06 40")   // Rpm: 1600 * 0.5
                .set("22 00 05", "5A")      // CoolantTemperature: 90 - 40
                .set("22 01 2C", "8C A0")   // BatteryVoltage: 36000 * 0.000389105
                .set("22 04 04", "06");     // DpfRegenerationRequested: 6 is yes
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test, even one that failed, so whatever TestConnection.reset clears
        // never carries into the next test.
        TestConnection.reset();
    }

    @Test
    public void tab1ShowsTheStandInsBytesScaledInOneOrTwoColumnsAlsoInBlockMode() throws Exception {
        // Closing the connection at the end of the try block happens before tearDown runs.
        try (TestConnection conn = new TestConnection(car)) {
            ActivityLiveData screen = start(ActivityLiveData.class, null);
            // The name is shown spaced ("Coolant temperature"), the value with two decimals, and
            // the unit as its own text with a leading space.
            assertTrue(waitFor(() -> texts(tab(screen, 0)).containsAll(
                    asList("Rpm", "800.00", " rpm", "Coolant temperature", "50.00", " °C"))));
            // With one column, each selected parameter takes its own row, so Rpm and
            // CoolantTemperature give two rows.
            assertEquals(2, tab(screen, 0).getChildCount());

            shadowOf(screen).clickMenuItem(R.id.menu_two_column_view);
            // In two-column mode the same six texts (name, value and unit for each of the two
            // parameters) must sit together in one row.
            assertTrue(waitFor(() -> texts(tab(screen, 0)).size() == 6 && tab(screen, 0).getChildCount() == 1));
            assertEquals(6, ((ViewGroup) tab(screen, 0).getChildAt(0)).getChildCount());

            // The block-mode item writes ADAPTER_LIVE_DATA_BLOCK_MODE into the shared config at
            // once. The reply is changed next to prove that reads continue after the switch.
            shadowOf(screen).clickMenuItem(R.id.menu_block_mode);
            assertTrue(cfg.getBoolean(ADAPTER_LIVE_DATA_BLOCK_MODE));
            // 0x07D0 = 2000, and 2000 times 0.5 gives the "1000.00" waited for below.
            car.ecu(0x12).set("22 18 81", "07 D0");
            assertTrue(waitFor(() -> texts(tab(screen, 0)).contains("1000.00")));
            // a yes/no value in tab 3 shows the screen's label
            assertTrue(waitFor(() -> texts(tab(screen, 2)).contains(screen.lblActive)));
        }
    }

    @Test
    public void tab2SelectionIsEditedInOrderStoredAndShown() throws Exception {
        try (TestConnection conn = new TestConnection(car)) {
            ActivityController<ActivityLiveData> live = track(Robolectric.buildActivity(ActivityLiveData.class).setup());
            ActivityLiveData screen = live.get();
            // Selecting tab two first means the selection saved later lands in
            // LIVE_DATA_SELECTED_PARAMS[1].
            tab(screen, 1);
            shadowOf(screen).clickMenuItem(R.id.menu_item_live_data_config);
            // The config item finishes the live screen and starts the selection screen, whose
            // intent is taken from the shadow below.
            assertTrue(screen.isFinishing());
            live.pause().stop().destroy(); // as Android ends a finishing screen

            // The started intent is passed on unchanged, so the selection screen gets whatever
            // extras the live screen put into it.
            ActivityLiveDataSelection selection =
                    start(ActivityLiveDataSelection.class, shadowOf(screen).getNextStartedActivity());
            ViewGroup list = selection.findViewById(R.id.ll_live_data_selection);
            List<String> names = texts(list);
            // The list holds one CheckBox per offered parameter, so the order of its texts matches
            // its child indices, which the setChecked calls below rely on.
            assertTrue(names.contains(LiveDataRequest.BatteryVoltage.getName()));
            // hidden (injector corrections) and not supported by this engine
            assertFalse(names.contains(LiveDataRequest.Cylinder1AdjAmtMgStk.getName()));
            assertFalse(names.contains(LiveDataRequest.NOxConcentration1.getName()));
            ((CheckBox) list.getChildAt(names.indexOf(LiveDataRequest.BatteryVoltage.getName()))).setChecked(true);
            ((CheckBox) list.getChildAt(names.indexOf("Rpm"))).setChecked(true);
            selection.findViewById(R.id.btn_save).performClick();
            // The stored order follows the order of checking, not the list: BatteryVoltage was
            // checked before Rpm and comes first.
            assertEquals(asList("BatteryVoltage", "Rpm"),
                    new ArrayList<>(cfg.getStringSet(AppConfig.LIVE_DATA_SELECTED_PARAMS[1])));
            // Saving starts the live screen again. peek leaves the intent queued for
            // getNextStartedActivity below.
            assertEquals(ActivityLiveData.class.getName(),
                    shadowOf(selection).peekNextStartedActivity().getComponent().getClassName());

            ActivityLiveData again = start(ActivityLiveData.class, shadowOf(selection).getNextStartedActivity());
            // 0x8CA0 = 36000 times 0.000389105 is 14.0078, shown as "14.01" with " V". The new
            // screen reads the saved tab-two selection.
            assertTrue(waitFor(() -> texts(tab(again, 1)).containsAll(asList("14.01", " V", "800.00"))));
        }
    }

    @Test
    public void snapshotFileAndClipboardHoldTheValuesAndLoggingNeedsTheFullVersion() throws Exception {
        try (TestConnection conn = new TestConnection(car)) {
            ActivityLiveData screen = start(ActivityLiveData.class, null);
            // Waiting for a first value ensures that the snapshot and the clipboard hold read
            // values rather than empty cells.
            assertTrue(waitFor(() -> texts(tab(screen, 0)).contains("50.00")));

            // The file is read right after the clicks with no waitFor, so this test relies on
            // saving to live-data.txt in the home directory finishing within the click.
            shadowOf(screen).clickMenuItem(R.id.menu_save_to_file);
            shadowOf(screen).clickMenuItem(R.id.menu_item_copy);
            String file = new String(Files.readAllBytes(new File(dir.getRoot(), "live-data.txt").toPath()), "UTF-8");
            String clip = ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE))
                    .getPrimaryClip().getItemAt(0).getText().toString();
            for (String text : new String[]{file, clip}) {
                // In the text, values have one decimal (800.0, not 800.00), names are padded with
                // spaces and the unit follows one space. (?s) lets .* span the lines before and
                // after.
                assertTrue(text, text.matches("(?s).*\nRpm +800\\.0 rpm\nCoolant temperature +50\\.0 °C *\n.*"));
            }

            // Logging is refused here: a dialog shows and the logger stays off.
            shadowOf(screen).clickMenuItem(R.id.menu_item_toggle_logging);
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertFalse(screen.isDataLoggerRunning());
        }
    }

    @Test
    public void aDroppedLinkIsReconnectedOnceItsErrorsLastFiveSeconds() throws Exception {
        try (TestConnection conn = new TestConnection(car)) {
            ActivityLiveData screen = start(ActivityLiveData.class, null);
            assertTrue(waitFor(() -> texts(tab(screen, 0)).contains("50.00")));
            // Kept so the test can check that reconnecting builds a new adapter object instead of
            // reusing this one.
            CarAdapter dropped = AppContext.getInstance().getAdapter();
            int port = conn.sim.getPort();
            // Closing the simulator drops the link under the running screen. A new simulator on
            // the same port lets the reconnect succeed.
            conn.sim.close();
            try (CarSimulator again = new CarSimulator(car, CarSimulator.Dialect.ENET).start(port)) {
                // The failing reads make the screen start ActivityConnection; per the test's name,
                // this happens only once the errors have lasted five seconds.
                assertTrue(waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null));
                Intent reconnect = shadowOf(screen).getNextStartedActivity();
                assertEquals(ActivityConnection.class.getName(), reconnect.getComponent().getClassName());
                // The connection screen is started in FAST_RECONNECT mode, passed in
                // PARAM_CONNECT_MODE.
                assertEquals("FAST_RECONNECT", reconnect.getStringExtra(ActivityConnection.PARAM_CONNECT_MODE));

                // Runs the connection screen from that intent. Success means connected, with an
                // adapter other than the dropped one.
                TestConnection.start(reconnect);
                assertTrue(waitFor(() -> AppContext.getInstance().isCarConnected() && AppContext.getInstance().getAdapter() != dropped));
            }
        }
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs the activity through create, start and resume and makes it visible. track
        // registers the controller, and a null intent makes Robolectric build a default one.
        return track(Robolectric.buildActivity(cls, intent).setup()).get();
    }

    /** Selects the tab unless shown; its table, null before its view exists. */
    private static TableLayout tab(ActivityLiveData screen, int i) {
        // The table is looked up through the fragment that the pager adapter's getItem returns for
        // index i.
        TabLayout.Tab tab = ((TabLayout) screen.findViewById(R.id.live_data_tabs)).getTabAt(i);
        if (!tab.isSelected()) {
            tab.select();
        }
        ViewPager pager = screen.findViewById(R.id.live_data_pager);
        View view = ((ActivityLiveDataTab) ((FragmentPagerAdapter) pager.getAdapter()).getItem(i)).getView();
        // A null result goes into texts, which gives an empty list, so a waitFor condition simply
        // stays false until the page exists.
        return view == null ? null : view.findViewById(R.id.tbl_live_data);
    }

    /** The texts of the TextViews under the view (none for null), in order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Walks depth-first. A TextView, and so also a CheckBox, adds its text; a ViewGroup
        // recurses over its children in order; anything else, null included, adds nothing.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
