/*
 * Runs one live-data screen. onCreate has the subclass declare rows, then builds the table, the
 * data logger and a 300 ms display loop, and finally starts a LiveDataReadingThread that fills the
 * shared results map. The reading and job threads only write results and volatile text fields, and
 * the display loop on the UI thread copies them into views. Jobs and restarts of reading all run
 * on one executor, so reading and jobs never use the adapter at once. Clean-up sets closing, which
 * stops the display loop and any further start of reading.
 */
package pl.pw.btool;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.comm.LiveDataReadingThread;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.CarConnectionProfileManager;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.data.CarDataFileWriter;
import pl.pw.btool.data.CarDataStringWriter;
import pl.pw.btool.data.CarDataWriter;
import pl.pw.btool.data.DataLogger;
import pl.pw.btool.data.LoggerException;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.Dialogs;
import pl.pw.btool.ui.MenuIconHighlighter;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.btool.utils.AppVersion;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.LiveDataType;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;
import pl.pw.edek.interf.livedata.LiveDataResponse;

/**
 * What the DPF, NOx, actual/expected, battery and acceleration screens share: a table of live
 * values read by LiveDataReadingThread, a status line, up to two action buttons and the menu of
 * the injector screen (logging, parameter selection, save, copy). ECU jobs of the buttons run
 * between live-data reads, while the reading thread is stopped.
 */
public abstract class ActivityLiveDataMonitor extends AppCompatActivity {

    private static final Logger log = Log4jHelper.getLogger(ActivityLiveDataMonitor.class);

    /** Table rows: a value, or an actual value and its expected counterpart. */
    private final List<LiveDataRequest[]> rows = new ArrayList<>();
    /**
     * Every value read and logged, flattened from rows in row order: each value, followed by its
     * expected counterpart when it has one.
     */
    private final List<LiveDataRequest> params = new ArrayList<>();
    /**
     * Parallel to rows by index: the value cell, the expected cell or null, and the unit cell.
     */
    private final List<TextView[]> cells = new ArrayList<>();
    /**
     * Filled by the reading thread and read by the display loop, the data logger, the snapshot
     * writers and subclasses, hence a concurrent map.
     */
    protected final Map<EcuDataParameter, LiveDataResponse> results = new ConcurrentHashMap<>();
    /**
     * A one-element array, so the reconnect lambda can store an intent. The display loop takes it
     * out and starts it.
     */
    private final Intent[] reconnectIntent = new Intent[]{null};
    /**
     * A single thread, so startReading and every job run one after another and never overlap.
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    private volatile LiveDataReadingThread readThr;
    private volatile boolean closing;
    /**
     * The last read outcome or error, written by the reading thread and shown by the display loop.
     */
    private volatile String outputText;
    /**
     * Written by any thread through setStatus. It is shown by the display loop and appended to
     * snapshots.
     */
    private volatile String statusText;
    private DataLogger dataLogger;
    private MenuIconHighlighter iconHighlighter;
    /**
     * Looked up in onCreate; the reading thread's listener uses these strings.
     */
    private String msgReadOk, msgError;

    /** A job on the engine ECU; the text it returns is toasted. */
    protected interface EcuJob {
        /**
         * A null return gives no toast. A thrown exception is logged and toasted after the error
         * text.
         */
        String run(MotorEcu ecu) throws Exception;
    }

    /** Adds the table rows and sets up the buttons; by default one row per selected value. */
    protected void setupMonitor() {
        for (LiveDataRequest request : selection()) {
            addRow(request, null);
        }
    }

    /** Base name of the log (.csv) and snapshot (.txt) files. */
    protected abstract String getFileName();

    /** The stored selection edited through ActivityLiveDataSelection; null when fixed. */
    protected AppConfig.ConfigKey getSelectionKey() {
        return null;
    }

    /** Column titles over the table, or null. */
    protected String[] getColumnTitles() {
        return null;
    }

    /** Called on the reading thread after each successful read. */
    protected void onReadSuccess() {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_monitor);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        iconHighlighter = new MenuIconHighlighter(this);
        msgReadOk = getString(R.string.msg_comm_ok);
        msgError = getString(R.string.msg_error);

        // The order matters. setupDataTable builds cells from rows, setupDataLogger takes params,
        // and the display loop reads dataLogger, so rows must exist first and the logger before
        // the loop.
        setupMonitor();
        setupDataTable();
        setupDataLogger();
        setupDisplayThread();
        // on the job thread, after any job setupMonitor queued (which starts reading itself)
        jobs.execute(this::startReading);
    }

    protected MotorEcu ecu() {
        return AppContext.getInstance().getMotor();
    }

    /** The stored selection's values that isAvailable, in stored order. */
    protected List<LiveDataRequest> selection() {
        List<LiveDataRequest> result = new ArrayList<>();
        // A subclass that keeps this default setup, or calls selection, must return a key from
        // getSelectionKey. Stored names that match no request, or that this engine lacks, are
        // skipped.
        for (String name : AppConfig.getInstance(this).getStringSet(getSelectionKey())) {
            LiveDataRequest request = LiveDataRequest.ofNullable(name);
            if (request != null && isAvailable(request)) {
                result.add(request);
            }
        }
        return result;
    }

    /** A non-hidden value the engine registers; without an engine any non-hidden one. */
    protected boolean isAvailable(LiveDataRequest request) {
        // Hidden values are left out even when the engine supports them.
        return (ecu() == null || ecu().isSupported(request)) && !request.isHidden();
    }

    protected void addRow(LiveDataRequest value, LiveDataRequest expected) {
        // Only rows added before setupDataTable runs in onCreate get cells and are shown.
        rows.add(new LiveDataRequest[]{value, expected});
        params.add(value);
        if (expected != null) {
            params.add(expected);
        }
    }

    /** Shows the button and runs action on a click. */
    protected void setupButton(int id, int textId, Runnable action) {
        Button button = findViewById(id);
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> action.run());
    }

    protected void setStatus(String text) {
        // The text is only stored, and the display loop shows it within 300 ms, so any thread may
        // call this.
        statusText = text;
    }

    /** Asks before running the job. */
    protected void confirmJob(EcuJob job) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.msg_confirmation)
                .setMessage(R.string.msg_execute_confirmation)
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> runJob(job))
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * Runs the job on the job thread: the reading thread is stopped first (the adapter serves one
     * exchange at a time) and started again afterwards.
     */
    protected void runJob(EcuJob job) {
        // Checked on the calling thread before queuing, so nothing is queued without a connected
        // car.
        if (ecu() == null || !AppContext.getInstance().isCarConnected()) {
            Toaster.toast(this, R.string.msg_connect_car);
            return;
        }
        jobs.execute(() -> {
            // Waits until the reading thread has ended, so the job has the adapter to itself.
            stopReading();
            String text;
            try {
                text = job.run(ecu());
            } catch (Exception e) {
                log.error("Job failed", e);
                text = msgError + " " + e.getLocalizedMessage();
            }
            // Reading restarts after a failure too. Once the screen is closing, startReading skips
            // the restart.
            startReading();
            String toast = text;
            if (toast != null) {
                // Toasts need the UI thread, and this code runs on the job thread.
                runOnUiThread(() -> Toaster.toast(this, toast));
            }
        });
    }

    /** The text a request job reports. */
    protected String resultText(JobResult result) {
        return getString(result.isSuccess() ? R.string.msg_service_function_finished_ok
                : R.string.msg_service_function_finished_nok);
    }

    /** Starts the reading thread unless it runs already or the screen is closing. */
    private void startReading() {
        // Called only on the job thread, so two calls never race. A live thread means reading is
        // already running.
        if (closing || readThr != null && readThr.isAlive()) {
            return;
        }
        // The thread reads the values in params and writes into results, the same map the table
        // and the logger read.
        LiveDataReadingThread thread = new LiveDataReadingThread(AppContext.getInstance(), params, results);
        thread.setErrorListener(new ActivityLiveData.ErrorListener() {
            @Override
            public void onException(Exception e) {
                // The listener runs on the reading thread, so it only sets text that the display
                // loop picks up.
                outputText = msgError + " " + e.getLocalizedMessage();
            }

            @Override
            public void onIOException(IOException e) {
                // I/O errors also go to the connection monitor, which may call the reconnect
                // handler set in onResume.
                AppContext.getInstance().getConnectionMonitor().onException(e);
                outputText = msgError + " " + e.getLocalizedMessage();
            }

            @Override
            public void onSuccess() {
                AppContext.getInstance().getConnectionMonitor().onSuccess();
                outputText = msgReadOk;
                // The subclass hook runs on the reading thread, so it must not touch views.
                onReadSuccess();
            }
        });
        // Block mode is read from the settings at each start, so a change takes effect from the
        // next restart.
        thread.setBlockMode(AppConfig.getInstance(this).getBoolean(AppConfig.ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE));
        readThr = thread;
        thread.start();
    }

    private void stopReading() {
        LiveDataReadingThread thread = readThr;
        if (thread != null) {
            // finish asks the thread to end and join waits for it, so the caller's next exchange
            // cannot overlap a read.
            thread.finish();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // When interrupted, it stops waiting and keeps the interrupt flag; the reading
                // thread may then still be running.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void setupDataTable() {
        int rowEvenColor = AppResources.getThemeColor(this, R.attr.rowEvenColor);
        int rowOddColor = AppResources.getThemeColor(this, R.attr.rowOddColor);
        TableLayout table = findViewById(R.id.tbl_live_data);
        String[] titles = getColumnTitles();
        if (titles != null) {
            TableRow row = new TableRow(this);
            for (String title : titles) {
                row.addView(newCell(title, R.attr.font_small));
            }
            table.addView(row);
        }
        for (LiveDataRequest[] r : rows) {
            TableRow row = new TableRow(this);
            // cells.size() counts the data rows made so far, so the colours alternate from the
            // first data row whether or not there is a title row.
            row.setBackgroundColor(cells.size() % 2 == 0 ? rowEvenColor : rowOddColor);
            row.addView(newCell(r[0].getName(), R.attr.font_medium));
            // The value and unit cells are always made; the expected cell is made only for rows
            // that have one.
            TextView[] rowCells = {newCell("", R.attr.font_xlarge), r[1] == null ? null : newCell("", R.attr.font_xlarge),
                    newCell("", R.attr.font_small)};
            for (TextView cell : rowCells) {
                // An empty placeholder keeps the columns aligned. It is not kept in cells, so
                // populateDataTable never writes to it.
                row.addView(cell != null ? cell : newCell("", R.attr.font_small));
            }
            cells.add(rowCells);
            table.addView(row);
        }
    }

    private TextView newCell(String text, int fontAttr) {
        TextView cell = new TextView(this);
        cell.setText(text);
        cell.setTextSize(AppResources.getFontSize(this, fontAttr));
        // Padding is in pixels, on the left and right only.
        cell.setPadding(8, 0, 8, 0);
        return cell;
    }

    private void setupDisplayThread() {
        final TextView outputTv = findViewById(R.id.output_text);
        final TextView statusTv = findViewById(R.id.tv_monitor_status);
        // Created on the UI thread in onCreate, so the loop runs on the UI thread and may update
        // views.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once closing is set, the loop stops rescheduling itself and so ends.
                if (closing) return;
                handler.postDelayed(this, 300);
                if (outputText != null) {
                    outputTv.setText(outputText);
                }
                if (statusText != null) {
                    statusTv.setText(statusText);
                }
                populateDataTable();
                if (reconnectIntent[0] != null) {
                    // Cleared before starting, so one reconnect intent opens one screen.
                    Intent intent = reconnectIntent[0];
                    reconnectIntent[0] = null;
                    new Handler().postDelayed(() -> startActivity(intent), 200);
                }
                // Refreshed on every tick, so the toolbar logging icon follows the logger's state.
                iconHighlighter.updateState(R.id.action_toggle_logging, dataLogger.isRunning());
            }
        }, 300);
    }

    private void populateDataTable() {
        for (int i = 0; i < rows.size(); i++) {
            LiveDataRequest[] r = rows.get(i);
            TextView[] rowCells = cells.get(i);
            // Row i pairs with cells entry i, since setupDataTable added them together.
            LiveDataResponse response = results.get(r[0]);
            rowCells[0].setText(format(r[0], response));
            if (r[1] != null) {
                rowCells[1].setText(format(r[1], results.get(r[1])));
            }
            // The unit comes from the main value's response. With no response yet, the row shows
            // dashes.
            rowCells[2].setText(response == null ? " -" : " " + response.getUnit());
        }
    }

    private String format(EcuDataParameter param, LiveDataResponse response) {
        if (response == null) {
            return "-";
        }
        if (param.getType() == LiveDataType.BOOLEAN) {
            // Any value above zero counts as active.
            return getString(response.getValue() > 0 ? R.string.lbl_param_val_active : R.string.lbl_param_val_inactive);
        }
        // Other values use the parameter's own format pattern.
        return String.format(param.getFormat(), response.getValue());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on each resume, so the reconnect intent reaches this screen. It is only
        // stored here and started by the display loop.
        AppContext.getInstance().getConnectionMonitor().setReconnectHandler(this, intent -> reconnectIntent[0] = intent);
        if (!AppContext.getInstance().isCarConnected()) {
            Toaster.toast(this, R.string.msg_connect_car);
        }
    }

    @Override
    public void onPause() {
        // When the screen is finishing, clean-up starts at pause, so reading stops as soon as the
        // screen leaves; onDestroy runs it again.
        if (isFinishing()) {
            performCleanUpActions();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        performCleanUpActions();
        super.onDestroy();
    }

    private void performCleanUpActions() {
        closing = true;
        LiveDataReadingThread thread = readThr;
        if (thread != null) {
            thread.finish();
        }
        // Queued jobs still run, but startReading returns once closing is set, so none of them
        // restarts reading.
        jobs.shutdown();
        // stopDataLogging closes the logger only while it runs, so the second clean-up does
        // nothing there.
        stopDataLogging();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_injectors, menu);
        iconHighlighter.setMenu(menu);
        // The selection entries appear only on screens with an editable selection.
        menu.findItem(R.id.action_live_data_config).setVisible(getSelectionKey() != null);
        menu.findItem(R.id.menu_item_live_data_config).setVisible(getSelectionKey() != null);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_item_toggle_logging).setChecked(dataLogger.isRunning());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_back) {
            Intent intent = new Intent(getBaseContext(), ActivityDashboard.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (id == R.id.menu_item_toggle_logging || id == R.id.action_toggle_logging) {
            // Logging is only for the full version; other users get the dialog instead.
            if (!AppContext.isFullVersion(this)) {
                Dialogs.onlyInFullVersionDialog(this).show();
            } else if (dataLogger.isRunning()) {
                stopDataLogging();
            } else {
                dataLoggingDialog();
            }
            // Refreshes the checked state of the logging menu item through onPrepareOptionsMenu.
            invalidateOptionsMenu();
        } else if (id == R.id.menu_save_to_file) {
            saveToFile();
        } else if (id == R.id.menu_item_copy) {
            copyToClipboard();
        } else if (id == R.id.menu_item_live_data_config || id == R.id.action_live_data_config) {
            // This screen finishes, so that on saving the selection screen starts a fresh one
            // whose onCreate reads the new selection.
            finish();
            Intent intent = new Intent(getBaseContext(), ActivityLiveDataSelection.class);
            // These extras use the keys ActivityLiveDataSelection reads: where to store the
            // selection, and which screen to open afterwards.
            intent.putExtra("LD_SELECTION_CONFIG_KEY", getSelectionKey());
            intent.putExtra("CALLING_ACTIVITY_KEY", getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void setupDataLogger() {
        AppConfig config = AppConfig.getInstance(this);
        // The logger gets the same params list and results map, so it writes the values the
        // reading thread reads.
        dataLogger = DataLogger.builder()
                .directory(config.getString(AppConfig.ConfigKey.APP_HOME_DIR))
                .filename(getFileName() + ".csv")
                .columnSeparator(config.getString(AppConfig.ConfigKey.LOG_COL_SEP))
                .decimalSeparator(config.getString(AppConfig.ConfigKey.LOG_DEC_SEP))
                .decimalPlaces(config.getInt(AppConfig.ConfigKey.LOG_DEC_PLACES))
                .data(results)
                .interval(config.getInt(AppConfig.ConfigKey.LOG_INTERVAL_MS))
                .params(params).build();
    }

    private void dataLoggingDialog() {
        // The dialog edits the logger's directory and interval directly. Confirming starts
        // logging, and cancelling stops any logging in progress.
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

    private void startDataLogging() {
        try {
            Toaster.toast(this, getString(R.string.msg_file_created) + ": " + dataLogger.start());
            AppConfig config = AppConfig.getInstance(this);
            // The interval is stored only when the dialog changed it, so the next screen's logger
            // starts with the new value.
            if (config.getInt(AppConfig.ConfigKey.LOG_INTERVAL_MS) != dataLogger.getInterval()) {
                config.setValue(AppConfig.ConfigKey.LOG_INTERVAL_MS, dataLogger.getInterval());
                config.saveConfig();
            }
        } catch (LoggerException e) {
            log.warn("Cannot start data logger", e);
            Toaster.toast(this, getString(R.string.msg_logging_error) + ": " + e.getLocalizedMessage());
        }
    }

    private void stopDataLogging() {
        if (dataLogger != null && dataLogger.isRunning()) {
            Toaster.toast(this, R.string.lbl_logging_ended);
            dataLogger.close();
        }
    }

    private void saveToFile() {
        AppConfig config = AppConfig.getInstance(this);
        CarConnectionProfileManager manager = new CarConnectionProfileManager();
        // The snapshot file is headed with the first stored connection profile, while the
        // clipboard copy uses the current profile.
        manager.fromJson(config.getString(AppConfig.ConfigKey.CAR_CONN_PROFILES));
        CarDataFileWriter writer = CarDataFileWriter.builder()
                .setDir(config.getString(AppConfig.ConfigKey.APP_HOME_DIR))
                .setFilename(getFileName() + ".txt")
                .setCarProfile(manager.getFirst())
                .setEcuName(ecu() == null ? "" : ecu().getName())
                .setAppVersion(getString(R.string.app_label) + " " + AppVersion.get(this))
                .build();
        if (writeCurrentData(writer)) {
            Toaster.toast(this, getString(R.string.msg_file_created) + ' ' + writer.getFilePath());
        }
    }

    private void copyToClipboard() {
        CarDataStringWriter writer = CarDataStringWriter.builder()
                .setCarProfile(AppConfig.getInstance(this).getCurrentCarProfile())
                .setEcuName(ecu() == null ? "" : ecu().getName())
                .setAppVersion(getString(R.string.app_label) + " " + AppVersion.get(this))
                .build();
        // The writer's text, holding what writeCurrentData wrote, goes to the clipboard under the
        // screen title.
        writeCurrentData(writer);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(getTitle(), writer.getText()));
        Toaster.toast(this, getString(R.string.msg_copied_to_clipboard));
    }

    /**
     * The read values, one a line, columns padded as on the live-data screens; then the status.
     * False when they could not be written; that is toasted here.
     */
    private boolean writeCurrentData(CarDataWriter writer) {
        // At least one and at most two decimals: 14 gives "14.0" and 3.14159 gives "3.14".
        DecimalFormat decimalFormat = new DecimalFormat("0.0#");
        List<String[]> lines = new ArrayList<>();
        // The widest name, value and unit over all lines, used for the padding below.
        int[] width = {0, 0, 0};
        for (LiveDataRequest param : params) {
            LiveDataResponse response = results.get(param);
            if (response == null) {
                // Values not read yet are left out of the snapshot.
                continue;
            }
            String[] line = {param.getName(), decimalFormat.format(response.getValue()), response.getUnit()};
            lines.add(line);
            for (int i = 0; i < 3; i++) {
                width[i] = Math.max(width[i], line[i].length());
            }
        }
        try {
            writer.open();
            for (String[] line : lines) {
                // E.g. names of 3 and 14 characters are both padded to 14. Values are
                // right-aligned, and names and units left-aligned.
                writer.writeLine(StringUtils.rightPad(line[0], width[0]), " ",
                        StringUtils.leftPad(line[1], width[1]), " ", StringUtils.rightPad(line[2], width[2]));
            }
            if (statusText != null) {
                writer.writeLine(statusText);
            }
            return true;
        } catch (LoggerException e) {
            Toaster.toast(this, R.string.msg_cannot_create_file);
            return false;
        } finally {
            try {
                // The writer is closed whether writing worked or not; a failure to close is only
                // logged.
                writer.close();
            } catch (IOException e) {
                log.error("Cannot close", e);
            }
        }
    }
}
