/*
 * Shows the injector adjustment values that the motor ECU reports while it runs an injector test
 * routine, next to any extra live data parameters the user picked for this screen. A background
 * CommunicationThread starts the test routine once conditions allow, polls the ECU about every 10
 * ms and puts responses into the shared liveDataResults map. A 300 ms main-thread display loop
 * copies that map into a table and shows queued status messages. The same map feeds the optional
 * data logger, the file export and the clipboard export. Cleanup tells the thread to finish, and
 * the thread stops the test routine itself before it exits.
 */
package pl.pw.btool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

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
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.MenuIconHighlighter;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.btool.utils.AppVersion;
import pl.pw.edek.car.FuelType;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public class ActivityInjectorsAdjustments extends AppCompatActivity implements UserLiveDataSupport {

    private static final Logger log = Log4jHelper.getLogger(ActivityInjectorsAdjustments.class.getSimpleName());
    /**
     * Static, so every instance shares these two; each onCreate assigns them again from the
     * current locale's resources.
     */
    private static String MSG_ERROR;
    private static String MSG_READ_OK;

    private String MSG_TEST_MODE_STARTING;
    private String MSG_TEST_MODE_FINISHING;
    private String MSG_TEST_MODE_FINISHED;
    private String MSG_TEST_MODE_START_FAILED;
    private String MSG_START_ENGINE;
    private String MSG_LOGGING_ERROR;

    private MenuIconHighlighter iconHighlighter;
    /**
     * A LinkedHashMap, so iteration keeps insertion order: config-selected extras first, then the
     * injector parameters. Table rows, view ids, logger columns and export lines all depend on
     * that order.
     */
    private final HashMap<EcuDataParameter, String> selectedLiveData = new LinkedHashMap<>();
    /**
     * Holds only the extra, non-injector parameters; it is passed to every injector read so they
     * are fetched in the same request cycle.
     */
    private final List<EcuDataParameter> liveDataExtra = new LinkedList<>();
    /**
     * Written by the communication thread and read on the main thread by the display loop and
     * exports, and by the data logger; the synchronized wrapper makes each single access atomic.
     */
    private final Map<EcuDataParameter, LiveDataResponse> liveDataResults = Collections.synchronizedMap(new HashMap<>());
    /**
     * Display names for user-defined parameters, used only for row labels.
     */
    private final Map<EcuDataParameter, String> userParamsNames = new HashMap<>(10);

    /**
     * Set from the communication thread through showInfo; the display loop copies it into the
     * output TextView when it is not null.
     */
    private String outputText;
    /**
     * Last engine speed read before the test mode started; it stays 0 until the first successful
     * read, so the start check fails until then.
     */
    private int rpm = 0;
    /**
     * Set by the start dialog's OK button, or at once for petrol engines; the thread does not try
     * to start the test mode until it is true.
     */
    private boolean confirmed;
    private DataLogger dataLogger;
    private CommunicationThread commThread;
    /**
     * Starts from config and is switched off by the thread after the first EcuException, for the
     * rest of this activity's life.
     */
    private boolean blockMode;

    /**
     * Fixed name, so each save to file goes to the same name in the app home directory.
     */
    private final String filename = "injectors.txt";
    /**
     * One-element array so the reconnect lambda in onResume can store an intent; the display loop
     * takes it, clears the slot and starts it on the main thread.
     */
    private final Intent[] reconnectIntent = new Intent[]{null};
    /**
     * Lock-free queue because the communication thread adds messages while the main thread polls
     * them, one per display tick.
     */
    private final Queue<String> messageQueue = new ConcurrentLinkedQueue<>();
    /**
     * Runs the display loop; onDestroy drops it.
     */
    private final Handler displayHandler = new Handler();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_injectors_adjustments);
        iconHighlighter = new MenuIconHighlighter(this);
        // Orientation is locked, and the configuration-change override only calls super, so no
        // orientation-driven recreation is handled here.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MSG_ERROR = getString(R.string.msg_error);
        MSG_READ_OK = getString(R.string.msg_comm_ok);
        MSG_TEST_MODE_STARTING = getString(R.string.msg_test_mode_starting);
        MSG_TEST_MODE_FINISHING = getString(R.string.msg_test_mode_finishing);
        MSG_TEST_MODE_FINISHED = getString(R.string.msg_test_mode_finished);
        MSG_TEST_MODE_START_FAILED = getString(R.string.msg_cannot_start_test_mode);
        MSG_START_ENGINE = getString(R.string.msg_start_engine);
        MSG_LOGGING_ERROR = getString(R.string.msg_logging_error);
        confirmed = false;

        AppConfig config = AppConfig.getInstance(this);
        blockMode = config.getBoolean(AppConfig.ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE);
        setupUserLiveDataParams(config);

        // Saved names that do not map to a known request are skipped; the rest are added only if
        // the ECU supports them and they are not hidden.
        for (String s : config.getStringSet(AppConfig.ConfigKey.INJECTORS_SELECTED_PAR)) {
            MotorEcu.LiveDataRequest liveDataRequest = MotorEcu.LiveDataRequest.ofNullable(s);
            if (liveDataRequest != null) {
                addToSelectedLiveDataIfSupported(liveDataRequest);
            }
        }
        // Injector rows are labelled by their 1-based position, so the third request reads as the
        // label text followed by 3.
        if (ecu() != null) {
            int idx = 0;
            for (EcuDataParameter param : ecu().getInjectorsAdjustmentsRequests())
                selectedLiveData.put(param, String.format("%s %d", getText(R.string.lbl_param_injector).toString(), ++idx));
        }

        // The table must exist before the display loop looks up its cells. The logger needs the
        // final parameter set, so the order of these calls matters.
        setupDataTable();
        setupDisplayThread();
        setupDataLogger();
        setupInterface();

        // The listener is set before start, so the thread never reports a status without a
        // receiver.
        commThread = new CommunicationThread();
        commThread.setTestRoutineStatusListener(this::handleTestRoutineStatus);
        commThread.start();
        showStartDialog();
    }

    /**
     * Runs on the communication thread, so it only queues strings or sets a field; the display
     * loop shows them later on the main thread.
     */
    private void handleTestRoutineStatus(TestRoutineStatus status, String message) {
        switch (status) {
            case START_ENGINE:
                messageQueue.add(MSG_START_ENGINE);
                break;
            case TEST_ROUTINE_STARTING:
                messageQueue.add(MSG_TEST_MODE_STARTING);
                break;
            case TEST_ROUTINE_START_FAILED:
                messageQueue.add(MSG_TEST_MODE_START_FAILED);
                break;
            case TEST_ROUTINE_FINISHING:
                messageQueue.add(MSG_TEST_MODE_FINISHING);
                break;
            case TEST_ROUTINE_FINISHED:
                messageQueue.add(MSG_TEST_MODE_FINISHED);
                break;
            // Reported after every successful read, so this updates the text field instead of
            // queuing a toast about every 10 ms.
            case TEST_ROUTINE_PENDING:
                showInfo(MSG_READ_OK);
                break;
            case TEST_ROUTINE_ERROR:
            default:
                messageQueue.add(MSG_ERROR + ' ' + message);
        }
    }

    /**
     * With no ECU connected, every non-hidden request is accepted because support cannot be
     * checked.
     */
    private void addToSelectedLiveDataIfSupported(MotorEcu.LiveDataRequest... liveDataRequests) {
        for (MotorEcu.LiveDataRequest liveDataRequest : liveDataRequests) {
            if ((ecu() == null || ecu().isSupported(liveDataRequest)) && !liveDataRequest.isHidden()) {
                selectedLiveData.put(liveDataRequest, liveDataRequest.getName());
                liveDataExtra.add(liveDataRequest);
            }
        }
    }

    /**
     * User names are loaded even without an ECU; the user-defined parameter definitions are handed
     * to the ECU only when one is present.
     */
    private void setupUserLiveDataParams(AppConfig config) {
        userParamsNames.putAll(readUserLiveDataParamsNames(config));
        if (ecu() != null)
            ecu().setUserDefinedEcuLiveDataParams(readUserDefinedLiveDataParams(config));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Petrol engines skip confirmation. Otherwise Cancel finishes the activity, and onPause then
     * runs the cleanup because isFinishing is true.
     */
    private void showStartDialog() {
        if (ecu() != null && ecu().getFuelType() == FuelType.Petrol) {
            confirmed = true;
        } else {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(getString(R.string.msg_confirmation))
                    .setMessage(getString(R.string.msg_injectors_test_info))
                    .setPositiveButton(getString(R.string.btn_ok),
                            (dialog, which) -> confirmed = true)
                    .setNegativeButton(getString(R.string.btn_cancel),
                            (dialog, which) -> finish())
                    .show();
        }
    }

    /**
     * Each row gets three cells: label, value and unit. Their ids are 10000, 11000, 12000 and
     * 13000 plus the row index, so the third parameter's value cell is 12002 and its unit cell
     * 13002. These ranges stay apart only while there are fewer than 1000 rows.
     */
    private void setupDataTable() {
        int rowEvenColor = AppResources.getThemeColor(this, R.attr.rowEvenColor);
        int rowOddColor = AppResources.getThemeColor(this, R.attr.rowOddColor);
        TableLayout tlDataTable = findViewById(R.id.tbl_live_data);
        int idx = -1;
        for (EcuDataParameter liveDataParameter : selectedLiveData.keySet()) {
            idx++;
            String label;
            // A user-defined parameter with a stored name, say Boost, on a parameter named P1 gets
            // the label "*Boost (P1)"; any other row uses the name stored in selectedLiveData.
            if (liveDataParameter.getKey().startsWith("user.defined") && userParamsNames.containsKey(liveDataParameter)) {
                label = "*" + userParamsNames.get(liveDataParameter) + " (" + liveDataParameter.getName() + ")";
            } else {
                label = selectedLiveData.get(liveDataParameter);
            }

            TableRow row = new TableRow(this);
            row.setId(10000 + idx);
            row.setBackgroundColor(idx % 2 == 0 ? rowEvenColor : rowOddColor);
            tlDataTable.addView(row);

            TextView cell = new TextView(this);
            cell.setId(11000 + idx);
            cell.setText(label);
            cell.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
            row.addView(cell);

            cell = new TextView(this);
            cell.setId(12000 + idx);
            cell.setText("");
            cell.setTextSize(AppResources.getFontSize(this, R.attr.font_xlarge));
            cell.setGravity(6);
            row.addView(cell);

            cell = new TextView(this);
            cell.setId(13000 + idx);
            cell.setText("");
            cell.setTextSize(AppResources.getFontSize(this, R.attr.font_small));
            row.addView(cell);
        }
    }

    private void setupDisplayThread() {
        final TextView outputTv = findViewById(R.id.output_text);

        final Handler handler = displayHandler;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reposting first keeps the 300 ms cycle going, until onDestroy, even if a later
                // step throws.
                handler.postDelayed(this, 300);
                if (outputText != null) {
                    outputTv.setText(outputText);
                }
                populateDataTable();
                String message = messageQueue.poll();
                if (message != null) {
                    Toaster.toast(ActivityInjectorsAdjustments.this, message);
                }
                // The slot is cleared before navigating, so one reconnect request opens one
                // activity.
                if (reconnectIntent[0] != null) {
                    Intent intent = reconnectIntent[0];
                    reconnectIntent[0] = null;
                    goToActivity(intent);
                }
                // Keeps the logging action icon in step with the logger, which can stop from the
                // dialog or from cleanup.
                iconHighlighter.updateState(R.id.action_toggle_logging, dataLogger.isRunning());
            }
        }, 300);
    }

    /**
     * Walks the same ordered key set as setupDataTable, so index idx finds the cells created for
     * that parameter.
     */
    private void populateDataTable() {
        int idx = -1;
        for (EcuDataParameter liveDataParameter : selectedLiveData.keySet()) {
            idx++;
            LiveDataResponse ecuResponse = liveDataResults.get(liveDataParameter);
            // A parameter with no response yet shows -1.0 in its own format with "-" as the unit.
            Double result = ecuResponse == null ? -1.0 : ecuResponse.getValue();
            String unit = ecuResponse == null ? "-" : ecuResponse.getUnit();

            TextView cell = findViewById(12000 + idx);
            cell.setText(String.format(liveDataParameter.getFormat(), result));
            cell = findViewById(13000 + idx);
            cell.setText(String.format(" %s", unit));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on each resume; the handler only stores the intent, since it may be
        // called off the main thread.
        AppContext.getInstance().getConnectionMonitor().setReconnectHandler(getContext(), intent -> this.reconnectIntent[0] = intent);
        setupInterface();
        // A running logger is kept: a new one would leave it writing with no way to stop it.
        if (dataLogger == null || !dataLogger.isRunning()) {
            setupDataLogger();
        }
    }

    /**
     * Only warns; the communication thread itself skips all reads while the car is disconnected.
     */
    private void setupInterface() {
        if (!AppContext.getInstance().isCarConnected()) {
            Toaster.toast(this, R.string.msg_connect_car);
        }
    }

    /**
     * Stores the message only; the display loop shows it within one 300 ms tick.
     */
    public void showInfo(String message) {
        outputText = message;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onPause() {
        // Cleans up early when the activity is finishing, so the thread is told to stop the test
        // mode before destruction.
        if (isFinishing()) {
            performCleanUpActions();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Removing the display callbacks first stops the loop from touching views or the logger
        // during teardown.
        displayHandler.removeCallbacksAndMessages(null);
        performCleanUpActions();
        super.onDestroy();
    }

    /**
     * Only signals the thread; it does not wait. The thread stops the test mode and clears the
     * results on its next pass.
     */
    private void performCleanUpActions() {
        if (commThread != null) {
            commThread.signalFinish();
        }
        stopDataLogging();
    }

    @Override
    public void onBackPressed() {
        // The first press signals finish. While the thread still reports the test mode as running,
        // the screen stays and shows the finishing message; a later press leaves once
        // stopInjectorsTestMode has cleared the flag.
        performCleanUpActions();
        if (commThread == null || commThread.isTestModeFinished()) {
            super.onBackPressed();
        } else {
            performCleanUpActions();
            messageQueue.add(MSG_TEST_MODE_FINISHING);
        }
    }

    /**
     * Looked up on each call, so a reconnect that replaces the motor ECU is seen at once.
     */
    private MotorEcu ecu() {
        return AppContext.getInstance().getMotor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without the full version no menu is inflated, so none of the item handlers below can be
        // reached.
        if (AppContext.isFullVersion(this)) {
            getMenuInflater().inflate(R.menu.menu_injectors, menu);
            this.iconHighlighter.setMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Reorders the dashboard to the front instead of finishing this activity, so the thread
        // and logger keep running.
        if (id == R.id.action_back) {
            Intent intent = new Intent(getBaseContext(), ActivityDashboard.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return true;
        } else if (id == R.id.menu_item_toggle_logging || id == R.id.action_toggle_logging) {
            if (dataLogger.isRunning()) {
                stopDataLogging();
            } else {
                dataLoggingDialog();
            }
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
        } else if (id == R.id.menu_item_live_data_config || id == R.id.action_live_data_config) {
            // This activity finishes first. The selection screen gets the config key to edit and
            // this class to return to, and onCreate then rebuilds the parameter list from the
            // saved selection.
            finish();
            Intent intent = new Intent(getBaseContext(), ActivityLiveDataSelection.class);
            intent.putExtra("LD_SELECTION_CONFIG_KEY", AppConfig.ConfigKey.INJECTORS_SELECTED_PAR);
            intent.putExtra("CALLING_ACTIVITY_KEY", this.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (AppContext.isFullVersion(this)) {
            // Guarded by the same full-version check, because the item exists only in the inflated
            // menu.
            menu.findItem(R.id.menu_item_toggle_logging).setChecked(dataLogger.isRunning());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void setupDataLogger() {
        AppConfig config = AppConfig.getInstance(this);
        String loggingDir = config.getString(AppConfig.ConfigKey.APP_HOME_DIR);
        String logColSep = config.getString(AppConfig.ConfigKey.LOG_COL_SEP);
        String logDecSep = config.getString(AppConfig.ConfigKey.LOG_DEC_SEP);
        int logDecPlaces = config.getInt(AppConfig.ConfigKey.LOG_DEC_PLACES);
        int loggingInterval = config.getInt(AppConfig.ConfigKey.LOG_INTERVAL_MS);
        try {
            // The logger reads liveDataResults directly, so it logs whatever the thread last
            // stored, with columns in table order. If building fails, the error is logged and
            // toasted, and dataLogger keeps its previous value.
            dataLogger = DataLogger.builder()
                .directory(loggingDir)
                .filename(getText(R.string.log_file_injectors).toString())
                .columnSeparator(logColSep)
                .decimalSeparator(logDecSep)
                .decimalPlaces(logDecPlaces)
                .data(liveDataResults)
                .interval(loggingInterval)
                .params(toList(selectedLiveData.keySet())).build();
        } catch (Exception e) {
            log.error("Data logger setup failed", e);
            Toaster.toast(this, MSG_LOGGING_ERROR + ": " + e.getMessage());
        }
    }

    /**
     * Copies the keys in iteration order, which for selectedLiveData is the table row order.
     */
    private List<? extends EcuDataParameter> toList(Set<EcuDataParameter> params) {
        List<EcuDataParameter> list = new ArrayList<>(params.size());
        list.addAll(params);
        return list;
    }

    /**
     * Directory and interval changes go straight to the current logger; Confirm starts logging and
     * Cancel runs the same stop path as the menu toggle.
     */
    private void dataLoggingDialog() {
        new DialogLiveDataLogger.Builder()
                .setContext(this)
                .setDataLoggingDir(dataLogger.getDirectory())
                .setDataLoggingInterval(dataLogger.getInterval())
                .setIntervalListener(v -> dataLogger.setInterval(v))
                .setLoggingDirListener(v -> dataLogger.setDirectory(v))
                .setOnConfirmListener(v -> startDataLogging())
                .setOnCancelListener(v -> stopDataLogging())
                .build().show();
    }

    /**
     * The interval chosen in the dialog is saved to config only when it differs and the start
     * succeeded; the directory is not saved.
     */
    private void startDataLogging() {
        try {
            String targetPath = dataLogger.start();
            Toaster.toast(this, getString(R.string.msg_file_created) + ": " + targetPath);
            AppConfig config = AppConfig.getInstance(getContext());
            if (config.getInt(AppConfig.ConfigKey.LOG_INTERVAL_MS) != dataLogger.getInterval()) {
                config.setValue(AppConfig.ConfigKey.LOG_INTERVAL_MS, dataLogger.getInterval());
                config.saveConfig();
            }
        } catch (LoggerException e) {
            log.warn("Cannot start data logger", e);
            Toaster.toast(this, MSG_LOGGING_ERROR + ": " + e.getLocalizedMessage());
        }
    }

    /**
     * The toast appears only if logging was running, but close is always called, so cleanup can
     * call this at any time.
     */
    private void stopDataLogging() {
        if (dataLogger.isRunning()) {
            Toaster.toast(this, R.string.lbl_logging_ended);
        }
        dataLogger.close();
    }

    /**
     * The car profile is the first one parsed from the stored profile list, and the ECU name is
     * empty when no ECU is connected.
     */
    private void saveToFile() {
        AppConfig config = AppConfig.getInstance(getContext());
        CarConnectionProfileManager manager = new CarConnectionProfileManager();
        manager.fromJson(config.getString(AppConfig.ConfigKey.CAR_CONN_PROFILES));
        CarDataFileWriter csvWriter = CarDataFileWriter.builder()
                .setDir(config.getString(AppConfig.ConfigKey.APP_HOME_DIR))
                .setFilename(filename)
                .setCarProfile(manager.getFirst())
                .setEcuName(ecu() == null ? "" : ecu().getName())
                .setAppVersion("bimmer-tool " + AppVersion.get(this))
                .build();

        if (writeCurrentData(csvWriter)) {
            Toaster.toast(this, getText(R.string.msg_file_created).toString() + ' ' + csvWriter.getFilePath());
        }
    }

    private void copyToClipboard() {
        AppConfig config = AppConfig.getInstance(this);
        CarDataStringWriter stringWriter = CarDataStringWriter.builder()
                .setCarProfile(config.getCurrentCarProfile())
                .setEcuName(ecu() == null ? "" : ecu().getName())
                .setAppVersion("bimmer-tool " + AppVersion.get(this))
                .build();

        // The result is ignored, so the clipboard gets whatever text the writer holds, even after
        // a write failure.
        writeCurrentData(stringWriter);

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Dpf Monitor", stringWriter.getText());
        clipboard.setPrimaryClip(clip);
        Toaster.toast(this, getText(R.string.msg_copied_to_clipboard).toString());
    }

    /**
     * False when the data could not be written; that is toasted here.
     */
    private boolean writeCurrentData(CarDataWriter dataWriter) {
        // Gives one to two decimals: 3 becomes "3.0" and 1.234 becomes "1.23".
        DecimalFormat decimalFormat = new DecimalFormat("0.0#");
        List<String[]> dataToWrite = new ArrayList<>();
        // Column widths for name, value and unit, each the longest string seen; parameters without
        // a response are skipped and do not widen them.
        int[] width = {0, 0, 0};

        for (EcuDataParameter liveDataParameter : selectedLiveData.keySet()) {
            if (!liveDataResults.containsKey(liveDataParameter)) {
                continue;
            }
            LiveDataResponse ecuResponse = liveDataResults.get(liveDataParameter);
            String valueFormatted = decimalFormat.format(ecuResponse.getValue());
            String[] dataToWriteLn = {liveDataParameter.getName(), valueFormatted, ecuResponse.getUnit()};
            dataToWrite.add(dataToWriteLn);
            for (int i = 0; i < 3; i++) {
                if (width[i] < dataToWriteLn[i].length()) {
                    width[i] = dataToWriteLn[i].length();
                }
            }
        }

        try {
            dataWriter.open();
            for (String[] dataToWriteLn : dataToWrite) {
                // Names and units are padded on the right and values on the left, so values line
                // up on the right. With values "5.0" and "-12.25", width is 6 and "5.0" becomes "
                // 5.0".
                dataWriter.writeLine(
                        StringUtils.rightPad(dataToWriteLn[0], width[0]),
                        " ",
                        StringUtils.leftPad(dataToWriteLn[1], width[1]),
                        " ",
                        StringUtils.rightPad(dataToWriteLn[2], width[2]));
            }
            return true;
        } catch (LoggerException e) {
            Toaster.toast(getActivity(), R.string.msg_cannot_create_file);
            return false;
        } finally {
            // Close runs on both success and failure; a close error is only logged and does not
            // change the returned value.
            try {
                dataWriter.close();
            } catch (IOException e) {
                log.error("Cannot close", e);
            }
        }
    }

    /**
     * The extra is added only when the key is not blank, and the intent reorders an existing
     * instance to the front.
     */
    private void goToActivity(final Class activity, final String key, final String value) {
        final Intent intent = new Intent(getBaseContext(), activity);
        if (StringUtils.isNotBlank(key)) {
            intent.putExtra(key, value);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        goToActivity(intent);
    }

    /**
     * Starts the activity 200 ms later on the looper of the calling thread, which is the main
     * thread when called from the display loop.
     */
    private void goToActivity(Intent intent) {
        final Handler handler = new Handler();
        handler.postDelayed(() -> startActivity(intent), 200);
    }

    private Activity getActivity() {
        return this;
    }

    private Context getContext() {
        return this;
    }

    /**
     * Runs one ECU cycle whenever 10 ms have passed or finish is set, and sleeps 5 ms between
     * checks. Each cycle starts or restarts the test mode when needed and then reads injector
     * values plus the extras. It exits through the finish flag or after a failed start, and
     * reports each state change to the listener.
     */
    private class CommunicationThread extends Thread {

        /**
         * Minimum gap in milliseconds between the start times of two ECU cycles.
         */
        private long READ_INTERVAL = 10;
        private long lastReadTime = System.currentTimeMillis();
        /**
         * Volatile because signalFinish runs on the main thread while this loop reads the flag.
         */
        private volatile boolean finish;
        /**
         * True while the thread treats the test routine as active. Petrol engines set it without
         * sending a start request.
         */
        private boolean testModeStarted;
        private TestModeFinishListener testModeFinishListener;

        @Override
        public void run() {
            while (true) {
                // Setting finish skips the wait, so the exit is handled on the next pass instead
                // of after the interval.
                if (System.currentTimeMillis() >= lastReadTime + READ_INTERVAL || finish) {
                    lastReadTime = System.currentTimeMillis();
                    if (AppContext.getInstance().isCarConnected()) {
                        // The exit check is inside the connected branch. When disconnected,
                        // control falls to the check at the end of the loop, which also breaks
                        // once finish is set.
                        if (finish) {
                            break;
                        }
                        if (!testModeStarted) {
                            // Only non-petrol engines read RPM here. Without an ECU the call
                            // throws, which is caught and logged like a failed read.
                            if (!(ecu() != null && ecu().getFuelType() == FuelType.Petrol)) {
                                try {
                                    rpm = (int) ecu().getLiveDataBlock(MotorEcu.LiveDataRequest.Rpm).getValue();
                                } catch (Exception e) {
                                    log.warn("Cannot read RPM");
                                }
                            } else {
                                testModeStarted = true;
                            }
                        }
                        // Starts once after confirmation, or again while running if
                        // isTestModeRestartNeeded reports that all injector values read as zero.
                        if ((confirmed && !testModeStarted) || (testModeStarted && isTestModeRestartNeeded())) {
                            // Requires idle-range engine speed: 750 passes, while 0 or 1800 queue
                            // START_ENGINE instead, once per cycle while out of range. The second
                            // clause is true only for a present petrol ECU.
                            if ((rpm >= 500 && rpm < 1800) || ! (ecu() == null || ecu().getFuelType() != FuelType.Petrol)) {
                                notifyStatusListener(TestRoutineStatus.TEST_ROUTINE_STARTING);
                                try {
                                    // The second start request is sent only if the first fails.
                                    // Either way testModeStarted becomes true, so reads go on
                                    // after a reported failure.
                                    if (!ecu().startInjectorsAdjustmentsTestMode().isSuccess() && !ecu().startInjectorsAdjustmentsTestMode().isSuccess()) {
                                        notifyStatusListener(TestRoutineStatus.TEST_ROUTINE_START_FAILED);
                                    }
                                    testModeStarted = true;
                                } catch (Exception e) {
                                    // A start exception reports the error, runs
                                    // stopInjectorsTestMode and ends the thread for good. The
                                    // results map is not cleared on this path.
                                    log.error("Error while starting test mode", e);
                                    notifyStatusListener(TestRoutineStatus.TEST_ROUTINE_ERROR, e.getMessage());
                                    stopInjectorsTestMode();
                                    return;
                                }
                            } else {
                                notifyStatusListener(TestRoutineStatus.START_ENGINE);
                            }
                        }
                        try {
                            // The connection monitor is told of success after every connected
                            // cycle, even before the test mode has started and nothing was read.
                            if (testModeStarted) {
                                liveDataResults.putAll(
                                    ecu().readInjectorsAdjustments(false, blockMode, liveDataExtra).getLiveData());
                                notifyStatusListener(TestRoutineStatus.TEST_ROUTINE_PENDING);
                            }
                            AppContext.getInstance().getConnectionMonitor().onSuccess();
                        } catch (IOException e) {
                            log.error("IO error", e);
                            notifyStatusListener(TestRoutineStatus.TEST_ROUTINE_ERROR, e.getMessage());
                            AppContext.getInstance().getConnectionMonitor().onException(e);
                        } catch (EcuException e) {
                            log.error("EcuException", e);
                            // Block reads are given up after the first ECU error, so later cycles
                            // use the non-block read.
                            if (blockMode) {
                                blockMode = false;
                            }
                        } catch (Exception e) {
                            log.error("Communication error", e);
                            notifyStatusListener(TestRoutineStatus.TEST_ROUTINE_ERROR, e.getMessage());
                        }
                    }
                    // Normal cycles loop again; only a set finish flag reaches the break below.
                    if (!finish) {
                        continue;
                    }
                } else {
                    trySleep(5);
                    continue;
                }
                break;
            }

            // Runs after the loop ends, so the test mode is stopped and the old values dropped
            // before the thread ends.
            stopInjectorsTestMode();
            liveDataResults.clear();
        }

        /**
         * Does nothing if the routine was never marked as started. Otherwise it clears the flag
         * and reports FINISHED even when the stop request throws, which lets onBackPressed leave
         * on the next press.
         */
        private void stopInjectorsTestMode() {
            if (! testModeStarted) {
                return; // NOSONAR
            }
            try {
                ecu().stopInjectorsAdjustmentsTestMode();
            } catch (Exception e) {
                log.error("Cannot stop test mode", e);
            } finally {
                log.info("Test mode stopped: " + !testModeStarted);
                testModeStarted = false;
                notifyStatusListener(TestRoutineStatus.TEST_ROUTINE_FINISHED);
            }
        }

        /**
         * Petrol engines never restart. Otherwise it returns true only when every injector
         * parameter has a response and every value equals exactly 0, so one missing or non-zero
         * value stops a restart.
         */
        private boolean isTestModeRestartNeeded() {
            if (ecu() != null && ecu().getFuelType() == FuelType.Petrol) {
                return false;
            }
            for (EcuDataParameter param : ecu().getInjectorsAdjustmentsRequests()) {
                if (!liveDataResults.containsKey(param) || liveDataResults.get(param).getValue() != 0) {
                    return false;
                }
            }
            return true;
        }

        private void trySleep(int value) {
            try {
                Thread.sleep(value);
            } catch (InterruptedException e) {
                // blank
            }
        }

        /**
         * Read by onBackPressed on the main thread to decide whether leaving is allowed.
         */
        public boolean isTestModeFinished() {
            return ! testModeStarted;
        }

        private void notifyStatusListener(TestRoutineStatus runnerStatus) {
            notifyStatusListener(runnerStatus, null);
        }

        /**
         * Without a listener, statuses are silently dropped.
         */
        private void notifyStatusListener(TestRoutineStatus runnerStatus, String message) {
            if (testModeFinishListener != null) {
                testModeFinishListener.onTestModeFinished(runnerStatus, message);
            }
        }

        public void setTestRoutineStatusListener(TestModeFinishListener listener) {
            this.testModeFinishListener = listener;
        }

        public void signalFinish() {
            finish = true;
        }
    }

    /**
     * Status values the communication thread reports; handleTestRoutineStatus maps each to a
     * message, and PENDING updates the output text instead of showing a toast.
     */
    public enum TestRoutineStatus {

        START_ENGINE,
        TEST_ROUTINE_STARTING,
        TEST_ROUTINE_START_FAILED,
        TEST_ROUTINE_FINISHING,
        TEST_ROUTINE_FINISHED,
        TEST_ROUTINE_PENDING,
        TEST_ROUTINE_ERROR;

    }

    /**
     * Called for every status the thread reports, not only the finished states, and always on the
     * communication thread.
     */
    public interface TestModeFinishListener {

        void onTestModeFinished(TestRoutineStatus runnerStatus, String message);

    }

}
