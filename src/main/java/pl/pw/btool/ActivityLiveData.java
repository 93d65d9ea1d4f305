/*
 * Shows live engine-controller readings in four swipeable tabs, each holding its own parameter
 * selection loaded from its own config key. A LiveDataReadingThread polls the active tab's
 * parameters into the shared map liveDataDataResults, which every tab displays and the DataLogger
 * writes to CSV. The reader reports each outcome through ErrorListener into outputText, and a 300
 * ms Handler loop on the UI thread shows that text and acts on reconnect intents. Switching tabs
 * hands the new selection to both the reader and the logger and ends any running log. Menu actions
 * toggle logging, save or copy a padded text snapshot, and persist view and block-mode switches.
 */
package pl.pw.btool;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.comm.LiveDataReadingThread;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.CarConnectionProfileManager;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.config.livedata.UserLiveDataSupport;
import pl.pw.btool.data.CarDataFileWriter;
import pl.pw.btool.data.CarDataStringWriter;
import pl.pw.btool.data.CarDataWriter;
import pl.pw.btool.data.DataLogger;
import pl.pw.btool.data.LoggerException;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.Dialogs;
import pl.pw.btool.ui.MenuIconHighlighter;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.btool.utils.AppVersion;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public class ActivityLiveData extends AppCompatActivity implements UserLiveDataSupport {
    private static final Logger log = Log4jHelper.getLogger(ActivityLiveData.class);
    /**
     * English defaults; setupUI replaces both labels with the localized strings.
     */
    public String lblActive = "Active";
    public String lblInactive = "Inactive";
    /**
     * Fixed name of the snapshot file that saveToFile writes in the app home directory.
     */
    private final String filename = "live-data.txt";
    public String loggingErrorMsg;
    /**
     * Once true, the display loop returns without rescheduling, so it stops for good; onResume and
     * setupUI reset it.
     */
    private volatile boolean closing;
    /**
     * Unlike closing, this only skips the display work; the loop keeps rescheduling, so output
     * resumes after onResume clears it.
     */
    private volatile boolean paused;
    /**
     * Written by the reader's ErrorListener callbacks and by showInfo; the display loop copies it
     * to the screen.
     */
    private String outputText;
    private LiveDataReadingThread readThr;
    private DataLogger dataLogger;
    /**
     * The active tab's selection; the same list instance is handed to both readThr and dataLogger
     * whenever the tab changes.
     */
    private List<LiveDataRequest> selectedLiveData = new LinkedList<>();
    // data structure for keeping read values
    private final Map<EcuDataParameter, LiveDataResponse> liveDataDataResults = new HashMap<>();
    /**
     * A one-element array, so the lambda in onResume can store an intent that the display loop
     * later consumes and clears.
     */
    private final Intent[] reconnectIntent = new Intent[]{null};
    private MenuIconHighlighter iconHighlighter;

    private String msgReadOk, msgError;

    public ActivityLiveData() {
        log.info("ActivityLiveData started");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so resources resolve in the app's chosen language.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setupUI calls setContentView.
        ThemeSwitch.applySelectedTheme(this);

        // Runs before setupUI, so the user-defined parameters are set on the ECU before the tab
        // selections are filtered through ecu().isSupported.
        setupUserLiveDataParams();
        setupUI();
    }

    /**
     * Index of the visible tab; it picks the config key passed to the selection screen.
     */
    int tabNo = 0;

    private void setupUserLiveDataParams() {
        // With no motor ECU connected, there is nothing to configure.
        if (ecu() == null) {
            return;
        }

        AppConfig appCfg = AppConfig.getInstance(getContext());
        ecu().setUserDefinedEcuLiveDataParams(readUserDefinedLiveDataParams(appCfg));
    }

    private void setupUI() {
        setContentView(R.layout.activity_live_data_main);
        // Keeps the display on while readings stream in.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AppConfig appCfg = AppConfig.getInstance(getContext());

        lblActive = getString(R.string.lbl_param_val_active);
        lblInactive = getString(R.string.lbl_param_val_inactive);
        loggingErrorMsg = getString(R.string.msg_logging_error);

        msgReadOk = getString(R.string.msg_comm_ok);
        msgError = getString(R.string.msg_error);

        setupDisplayThread();
        setupDataLogger();
        checkCarConnected();

        closing = false;
        iconHighlighter = new MenuIconHighlighter(getContext());

        ViewPager viewPager = findViewById(R.id.live_data_pager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Tab i is filled from AppConfig.LIVE_DATA_SELECTED_PARAMS[i], so that array needs at
        // least four entries.
        ActivityLiveDataTab[] tabs = {new ActivityLiveDataTab(), new ActivityLiveDataTab(),
                new ActivityLiveDataTab(), new ActivityLiveDataTab()};

        for (int i = 0; i < tabs.length; i++) {
            ActivityLiveDataTab tab = tabs[i];
            tab.setSelectedLiveData(getSelectedParams(i));
            // All tabs share one results map, which readThr fills for whichever tab is active.
            tab.setLiveDataDataResults(liveDataDataResults);
            adapter.addFragment(tab, "_ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _");
        }

        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.live_data_tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                log.info("Tab selected " + tab.getPosition());
                tabNo = tab.getPosition();
                selectedLiveData = tabs[tabNo].getSelectedLiveData();
                readThr.setParams(selectedLiveData);
                dataLogger.setParams(selectedLiveData);
                Toaster.toast(ActivityLiveData.this, getString(R.string.lbl_live_data_block) + " " + (tabNo + 1));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                log.info("Tab unselected " + tab.getPosition());
                stopDataLogging();
            }

            // Stops logging and reapplies the same tab's selection to the reader and logger.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                log.info("Tab reselected " + tab.getPosition());
                stopDataLogging();
                tabNo = tab.getPosition();
                selectedLiveData = tabs[tabNo].getSelectedLiveData();
                readThr.setParams(selectedLiveData);
                dataLogger.setParams(selectedLiveData);
            }
        });

        // Tab 0 is the initial selection; tabNo starts at 0 to match.
        selectedLiveData = tabs[0].getSelectedLiveData();
        dataLogger.setParams(selectedLiveData);
        readThr = new LiveDataReadingThread(AppContext.getInstance(), selectedLiveData, liveDataDataResults);
        // I/O failures and successes also reach the connection monitor, whose reconnect handler
        // (set in onResume) can queue an intent. Other exceptions only change the status text.
        readThr.setErrorListener(new ErrorListener() {
            @Override
            public void onException(Exception e) {
                outputText = msgError + " " + e.getLocalizedMessage();
            }

            @Override
            public void onIOException(IOException e) {
                AppContext.getInstance().getConnectionMonitor().onException(e);
                outputText = msgError + " " + e.getLocalizedMessage();
            }

            @Override
            public void onSuccess() {
                AppContext.getInstance().getConnectionMonitor().onSuccess();
                outputText = msgReadOk;
            }
        });
        // The adapter block mode comes from the saved preference; the menu can change it later at
        // runtime.
        readThr.setBlockMode(appCfg.getBoolean(AppConfig.ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE));
        readThr.start();
    }

    /**
     * Builds one tab's selection from the string set stored under that tab's key. Names that
     * LiveDataRequest.ofNullable cannot map are dropped, and the list is made unmodifiable before
     * it is shared with reader and logger.
     */
    private List<LiveDataRequest> getSelectedParams(int tabNo) {
        LinkedList<LiveDataRequest> result = new LinkedList<>();

        AppConfig appCfg = AppConfig.getInstance(getContext());
        Set<String> paramNames = appCfg.getStringSet(AppConfig.LIVE_DATA_SELECTED_PARAMS[tabNo]);

        log.info("Selected params: " + paramNames);

        for (String s : paramNames) {
            LiveDataRequest idxName = LiveDataRequest.ofNullable(s);
            if (idxName != null)
                addToSelectionIfSupported(result, idxName);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Adds non-hidden parameters that are supported by this motor controller.
     */
    private void addToSelectionIfSupported(List<LiveDataRequest> sel, LiveDataRequest... params) {
        for (LiveDataRequest param : params) {
            // With no ECU connected, every non-hidden parameter is kept; hidden ones are always
            // skipped.
            if ((ecu() == null || ecu().isSupported(param)) && !param.isHidden()) {
                sel.add(param);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The monitor's reconnect intent is only stored here; the display loop starts it on its
        // next tick.
        AppContext.getInstance().getConnectionMonitor().setReconnectHandler(getContext(), intent -> reconnectIntent[0] = intent);

        closing = false;
        paused = false;
        checkCarConnected();
    }

    /**
     * Reading deliberately continues while paused, unless the activity is finishing, in which case
     * everything is shut down at once.
     */
    @Override
    public void onPause() {
        paused = true;

        if (isFinishing()) {
            finishActivity();
        }
        // here: don't stop reading and keep threads attached/running

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        finishActivity();
        super.onDestroy();
    }

    /**
     * Setting closing ends the display loop at its next tick; the reader is told to finish and any
     * log run is closed.
     */
    private void finishActivity() {
        closing = true;
        if (readThr != null) {
            readThr.finish();
        }
        stopDataLogging();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_live_data, menu);
        iconHighlighter.setMenu(menu);
        // The two checkable items mirror their saved booleans each time the menu is built.
        MenuItem tcv = menu.findItem(R.id.menu_two_column_view);
        if (tcv != null) {
            AppConfig appCfg = AppConfig.getInstance(getContext());
            tcv.setVisible(true);
            tcv.setChecked(appCfg.getBoolean(AppConfig.ConfigKey.LIVE_DATA_TWO_COLUMN_VIEW));
        }

        MenuItem bm = menu.findItem(R.id.menu_block_mode);
        if (bm != null) {
            AppConfig appCfg = AppConfig.getInstance(getContext());
            bm.setVisible(true);
            bm.setChecked(appCfg.getBoolean(AppConfig.ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId(); // action items
        if (id == R.id.action_back) {
            Intent intent = new Intent(getBaseContext(), ActivityDashboard.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return true;

        } else if (id == R.id.menu_item_live_data_config || id == R.id.action_live_data_config) {
            // This instance finishes before the selection screen opens. That screen receives the
            // current tab's config key and this class so it knows where to store the choice and
            // whom to return to.
            finish();

            Intent intent = new Intent(getBaseContext(), ActivityLiveDataSelection.class);
            intent.putExtra("LD_SELECTION_CONFIG_KEY", AppConfig.LIVE_DATA_SELECTED_PARAMS[tabNo]);
            intent.putExtra("CALLING_ACTIVITY_KEY", getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return true;

        } else if (id == R.id.menu_item_toggle_logging || id == R.id.action_toggle_logging) {
            // Logging is only available in the full version; otherwise a dialog explains this and
            // the action ends.
            if (!AppContext.isFullVersion(this)) {
                onlyInFullVersionDialog();
                return true;
            }

            // A running log is stopped at once. Otherwise the dialog starts the log later on
            // confirm, so the menu refresh below may run before logging has begun.
            if (isDataLoggerRunning()) {
                stopDataLogging();
            } else {
                dataLoggingDialog();
            }
            // Triggers onPrepareOptionsMenu, which syncs the logging item's check mark.
            invalidateOptionsMenu();
            return true;

        } else if (id == R.id.menu_save_to_file) {
            saveToFile();
            invalidateOptionsMenu();
            return true;

        } else if (id == R.id.menu_item_copy) {
            copyToClipboard();
            invalidateOptionsMenu();
            return true;

        } else if (id == R.id.menu_two_column_view) {
            // Flips and saves the preference and updates the check mark; nothing else in this
            // class reacts to it.
            AppConfig appCfg = AppConfig.getInstance(getContext());
            boolean setting = appCfg.getBoolean(AppConfig.ConfigKey.LIVE_DATA_TWO_COLUMN_VIEW);
            setting = !setting;
            appCfg.setValue(AppConfig.ConfigKey.LIVE_DATA_TWO_COLUMN_VIEW, setting);
            appCfg.saveConfig();
            item.setChecked(setting);
            return true;

        } else if (id == R.id.menu_block_mode) {
            // Saved for the next start and also pushed into the running reader, so it applies
            // immediately.
            AppConfig appCfg = AppConfig.getInstance(getContext());
            boolean setting = appCfg.getBoolean(AppConfig.ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE);
            setting = !setting;
            appCfg.setValue(AppConfig.ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE, setting);
            appCfg.saveConfig();
            item.setChecked(setting);
            if (readThr != null) {
                readThr.setBlockMode(setting);
            }
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    private void onlyInFullVersionDialog() {
        Dialogs.onlyInFullVersionDialog(this).show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only in the full version is the logging item's checked state kept in sync with the
        // logger.
        if (AppContext.isFullVersion(this)) {
            MenuItem log = menu.findItem(R.id.menu_item_toggle_logging);
            boolean running = isDataLoggerRunning();
            log.setChecked(running);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs on the UI thread every 300 ms. The loop reschedules itself before the paused check, so
     * pausing skips work without ending it, while closing, checked first, ends it.
     */
    private void setupDisplayThread() {
        final TextView outputTv = findViewById(R.id.output_text);
        final Handler textUpdater = new Handler();
        textUpdater.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (closing) return;
                textUpdater.postDelayed(this, 300);

                if (paused) return;

                if (outputText != null) {
                    outputTv.setText(outputText);
                }
                // check intent holder, if there is an intent set --> redirect to another activity
                if (reconnectIntent[0] != null) {
                    Intent redirect = reconnectIntent[0];
                    reconnectIntent[0] = null;
                    goToActivity(redirect);
                }

                // update icons highlight
                iconHighlighter.updateState(R.id.action_toggle_logging, isDataLoggerRunning());
            }
        }, 300);
    }

    /**
     * Serves the fixed tab fragments with their titles; setPrimaryItem records whichever fragment
     * the pager currently shows.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        private Fragment currentFragment;

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                currentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    private void checkCarConnected() {
        // Only warns; reading and display are set up regardless.
        if (!AppContext.getInstance().isCarConnected()) {
            Toaster.toast(getActivity(), R.string.msg_connect_car);
        }
    }

    /**
     * Text set here replaces the status line at the next display tick and is overwritten by the
     * reader's next callback.
     */
    public void showInfo(String text) {
        outputText = text;
    }

    private MotorEcu ecu() {
        return AppContext.getInstance().getMotor();
    }

    /**
     * The extra is attached only when extraName is not blank; the activity is brought to the front
     * if it already exists.
     */
    private void goToActivity(@SuppressWarnings("rawtypes") Class activityClass, String extraName, String extraValue) {
        Intent intent = new Intent(getActivity().getBaseContext(), activityClass);
        if (StringUtils.isNotBlank(extraName)) {
            intent.putExtra(extraName, extraValue);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        goToActivity(intent);
    }

    private void goToActivity(final Intent intent) {
        final Handler delaying = new Handler();
        // The start is posted 200 ms later rather than made immediately.
        delaying.postDelayed(() -> startActivity(intent), 200);
    }

    private void startDataLogging() {
        try {
            // start returns the path of the file it created, which is toasted. The interval chosen
            // in the dialog is saved only when it differs from the stored one.
            String filePath = dataLogger.start();
            Toaster.toast(getActivity(), getString(R.string.msg_file_created) + ": " + filePath);

            AppConfig appCfg = AppConfig.getInstance(getContext());
            if (appCfg.getInt(AppConfig.ConfigKey.LOG_INTERVAL_MS) != dataLogger.getInterval()) {
                appCfg.setValue(AppConfig.ConfigKey.LOG_INTERVAL_MS, dataLogger.getInterval());
                appCfg.saveConfig();
            }
        } catch (LoggerException e) {
            log.warn("Cannot start data logger", e);
            Toaster.toast(getActivity(), loggingErrorMsg + ": " + e.getLocalizedMessage());
        }

    }

    private void stopDataLogging() {
        // The "logging ended" toast appears only when a run was active, but close is called either
        // way.
        if (dataLogger != null && dataLogger.isRunning()) {
            Toaster.toast(getActivity(), R.string.lbl_logging_ended);
        }

        dataLogger.close();
    }

    /**
     * Settings are read from AppConfig each time. If build throws, the error is logged and
     * toasted, and dataLogger stays null.
     */
    private void setupDataLogger() {
        AppConfig appCfg = AppConfig.getInstance(getContext());
        String logDir = appCfg.getString(AppConfig.ConfigKey.APP_HOME_DIR);
        String logColSep = appCfg.getString(AppConfig.ConfigKey.LOG_COL_SEP);
        String logDecSep = appCfg.getString(AppConfig.ConfigKey.LOG_DEC_SEP);
        int logDecPl = appCfg.getInt(AppConfig.ConfigKey.LOG_DEC_PLACES);
        int logInterval = appCfg.getInt(AppConfig.ConfigKey.LOG_INTERVAL_MS);

        try {
            // The logger gets the shared results map and the initial selectedLiveData list;
            // setParams replaces the list on tab changes.
            dataLogger = DataLogger.builder()
                    .directory(logDir)
                    .filename("live-data.csv")
                    .columnSeparator(logColSep)
                    .decimalSeparator(logDecSep)
                    .decimalPlaces(logDecPl)
                    .data(liveDataDataResults)
                    .params(selectedLiveData)
                    .interval(logInterval)
                    .build();
        } catch (Exception ex) {
            // cannot initialize logger
            log.error("Data logger setup failed", ex);
            Toaster.toast(getActivity(), loggingErrorMsg + ": " + ex.getMessage());
        }
    }

    private void dataLoggingDialog() {
        // The dialog's interval and directory listeners write straight into dataLogger. Confirm
        // starts a run and cancel stops any run.
        DialogLiveDataLogger dlg =
                new DialogLiveDataLogger.Builder()
                        .setContext(getActivity())
                        .setDataLoggingDir(dataLogger.getDirectory())
                        .setDataLoggingInterval(dataLogger.getInterval())
                        .setIntervalListener(interval -> dataLogger.setInterval(interval))
                        .setLoggingDirListener(logDir -> dataLogger.setDirectory(logDir))
                        .setOnConfirmListener(v -> startDataLogging())
                        .setOnCancelListener(v -> stopDataLogging())
                        .build();

        dlg.show();
    }

    private void copyToClipboard() {
        AppConfig appCfg = AppConfig.getInstance(this);

        // Uses the current car profile, whereas saveToFile uses the first profile parsed from the
        // stored JSON.
        CarDataStringWriter writer = CarDataStringWriter.builder()
                .setCarProfile(appCfg.getCurrentCarProfile())
                .setEcuName(ecu() == null ? "" : ecu().getName())
                .setAppVersion("bimmer-tool " + AppVersion.get(this))
                .build();
        writeCurrentData(writer);

        // Copies the same padded text that saveToFile writes, labelled "Live data".
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Live data", writer.getText());
        clipboard.setPrimaryClip(clip);

        Toaster.toast(this, getText(R.string.msg_copied_to_clipboard).toString());
    }

    private void saveToFile() {
        AppConfig appCfg = AppConfig.getInstance(getContext());
        CarConnectionProfileManager pm = new CarConnectionProfileManager();
        // Rebuilds the profile list from its JSON form so pm.getFirst() can supply the header
        // profile.
        pm.fromJson(appCfg.getString(AppConfig.ConfigKey.CAR_CONN_PROFILES));

        CarDataFileWriter writer = CarDataFileWriter.builder()
                .setDir(appCfg.getString(AppConfig.ConfigKey.APP_HOME_DIR))
                .setFilename(filename)
                .setCarProfile(pm.getFirst())
                .setEcuName(ecu() == null ? "" : ecu().getName())
                .setAppVersion("bimmer-tool " + AppVersion.get(this))
                .build();
        // On failure writeCurrentData has already shown its own toast, so only success is reported
        // here.
        if (writeCurrentData(writer)) {
            Toaster.toast(getActivity(), getText(R.string.msg_file_created).toString() + " " + writer.getFilePath());
        }
    }

    /**
     * Parameters without a read value are left out. "0.0#" gives one or two decimals, e.g. 7 ->
     * "7.0" and 2.456 -> "2.46". Names and units are right-padded and values left-padded to the
     * widest entry in each column. For example, values "7.0" and "12.46" are padded to width 5,
     * giving "  7.0" and "12.46". False when the data could not be written; that is toasted here.
     */
    private boolean writeCurrentData(CarDataWriter writer) {
        final DecimalFormat df = new DecimalFormat("0.0#");
        List<String[]> lines = new ArrayList<>();
        // Widest entry per column: index 0 is name, 1 is the formatted value, 2 is the unit.
        int[] maxLen = {0, 0, 0};

        // Goes through the active tab's selection in order; a parameter not yet read is not in the
        // map and is skipped.
        for (LiveDataRequest param : selectedLiveData) {
            if (!liveDataDataResults.containsKey(param)) {
                continue;
            }
            LiveDataResponse liveData = liveDataDataResults.get(param);
            String formatted = df.format(liveData.getValue());
            String[] line = {
                    param.getName(),
                    formatted,
                    liveData.getUnit(),
            };
            lines.add(line);
            for (int i = 0; i < 3; i++) {
                if (maxLen[i] < line[i].length()) {
                    maxLen[i] = line[i].length();
                }
            }
        }
        // Only LoggerException is caught. close runs in the finally block whether writing
        // succeeded or not, and a close failure is only logged.
        try {
            writer.open();
            for (String[] line : lines) {
                writer.writeLine(
                        StringUtils.rightPad(line[0], maxLen[0]), " ",
                        StringUtils.leftPad(line[1], maxLen[1]), " ",
                        StringUtils.rightPad(line[2], maxLen[2]));
            }
            return true;
        } catch (LoggerException le) {
            Toaster.toast(getActivity(), R.string.msg_cannot_create_file);
            return false;
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                log.error("Cannot close", e);
            }
        }
    }

    /**
     * Both the menu and the 300 ms highlight update query this.
     */
    public boolean isDataLoggerRunning() {
        return dataLogger.isRunning();
    }

    /**
     * The activity serves as its own Activity and Context; these helpers just return this.
     */
    private Activity getActivity() {
        return this;
    }

    private Context getContext() {
        return this;
    }

    /**
     * List of callback methods used to inform
     * about the results of communication with the ECU.
     *
     * @see LiveDataReadingThread
     */
    public interface ErrorListener {
        /**
         * Exception other than IO exception.
         */
        void onException(Exception e);

        /**
         * IO exception.
         */
        void onIOException(IOException e);

        /**
         * When message sent/received successfully.
         */
        void onSuccess();
    }

    /**
     * NOP implementation of ErrorListener.
     */
    public static class NopErrorListener implements ErrorListener {
        @Override
        public void onException(Exception e) { /* NOP */ }

        @Override
        public void onIOException(IOException e) { /* NOP */ }

        @Override
        public void onSuccess() { /* NOP */ }
    }
}
