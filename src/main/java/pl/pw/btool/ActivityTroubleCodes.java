/*
 * Lets the user pick modules and scan or clear their fault memories. The module list is fixed in
 * onCreate. Each module gets a check box, a clear button and a result line, found again later by
 * id base plus ordinal. start() launches one EMThread at a time, and showProgress polls it on the
 * UI thread every 250 ms. When the thread ends, showProgress restores the adapter timeout, merges
 * the results and shows them, and it may save a report. A shared closing flag tells the thread
 * when the screen is finishing or destroyed.
 */
package pl.pw.btool;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.data.CarDataFileWriter;
import pl.pw.btool.faultmemory.EMThread;
import pl.pw.btool.faultmemory.EMThread.FaultMemoryAction;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.btool.utils.AppVersion;
import pl.pw.btool.utils.MutableBoolean;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.protocol.DS2ProtocolSupport;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.car.CarModel;
import pl.pw.edek.interf.FaultCode;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.ecu.EcuType;

/**
 * Fault memory of the engine and the car's other modules: the checked modules are scanned or
 * cleared by an EMThread; each module shows its fault codes under its check box.
 */
public class ActivityTroubleCodes extends AppCompatActivity {

    private static final Logger log = Log4jHelper.getLogger("ActivityTroubleCodes");

    // View ids per module: id base + EcuType ordinal.
    private static final int CB_ID = 1000;
    private static final int CLEAR_ID = 2000;
    private static final int RESULT_ID = 3000;

    /**
     * Set once in onCreate; it fixes the order of the views, of the checked set and of the
     * progress targets.
     */
    private List<EcuType> carEcus;
    /**
     * Insertion-ordered, so the report follows the order the results were added in. A scan empties
     * it, while a clear only overwrites the modules it touched.
     */
    private final Map<EcuType, FaultMemory> results = new LinkedHashMap<>();
    /**
     * Shared with EMThread, which reads it to learn the screen is going away.
     */
    private final MutableBoolean closing = new MutableBoolean(false);
    private final Handler handler = new Handler();
    /**
     * Non-null while a thread runs; start() refuses to run another and onResume keeps the buttons
     * disabled.
     */
    private EMThread emThread;
    /**
     * The action of the running or last thread, checked when it finishes to decide on auto-save.
     */
    private FaultMemoryAction action;
    /**
     * The adapter timeout from before the run, restored when the thread ends.
     */
    private int adapterTimeout;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_trouble_codes);

        CarAdapter adapter = AppContext.getInstance().getAdapter();
        // True only when the adapter speaks DS2. Without an adapter this is false, so only non-DS2
        // modules and the engine are listed.
        carEcus = getCarModules(this, adapter != null && adapter.getProtocol().getType() == ProtocolType.DS2);

        LinearLayout modules = findViewById(R.id.ll_modules);
        for (EcuType type : carEcus) {
            LinearLayout row = new LinearLayout(this);
            CheckBox cb = new CheckBox(this);
            cb.setId(CB_ID + type.ordinal());
            cb.setText(type.getShortName() + " - " + type.getDescription());
            cb.setChecked(true);
            // Zero width with weight 1 gives the check box the free space and pushes the clear
            // button to the row's end.
            cb.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(cb);
            Button clear = new Button(this);
            clear.setId(CLEAR_ID + type.ordinal());
            clear.setText(R.string.btn_clear);
            // The clear button and the result line stay hidden until that module has a result.
            clear.setVisibility(View.GONE);
            clear.setOnClickListener(v -> confirmClear(type.getShortName(), Collections.singleton(type)));
            row.addView(clear);
            modules.addView(row);
            TextView result = new TextView(this);
            result.setId(RESULT_ID + type.ordinal());
            result.setPadding(40, 0, 0, 10);
            result.setVisibility(View.GONE);
            modules.addView(result);
        }

        ((CheckBox) findViewById(R.id.cb_all_modules)).setOnCheckedChangeListener((b, checked) -> {
            // The master box copies its state to every module box.
            for (EcuType type : carEcus) {
                ((CheckBox) findViewById(CB_ID + type.ordinal())).setChecked(checked);
            }
        });
        findViewById(R.id.btn_scan).setOnClickListener(v -> start(FaultMemoryAction.SCAN, getCheckedModules()));
        findViewById(R.id.btn_clear_all).setOnClickListener(v ->
                confirmClear(getString(R.string.lbl_all_modules), getCheckedModules()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Buttons are enabled only when connected and no thread is running.
        boolean connected = isConnected();
        if (!connected) {
            ((TextView) findViewById(R.id.tv_tc_status)).setText(R.string.msg_connect_car);
        }
        setButtonsEnabled(connected && emThread == null);
    }

    @Override
    protected void onPause() {
        // Closing is set only when the activity is finishing; a pause for another screen lets the
        // scan go on.
        if (isFinishing()) {
            closing.set(true);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set again here for every destroy. Removing the callbacks stops showProgress polling a
        // dead activity.
        closing.set(true);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The car's modules, the engine first: E- or F-series modules by the chosen car model (both
     * when none is chosen), DS2 modules for E-series cars of the DS2 years. With ds2Link set, only
     * the modules that link reaches (a DS2 link reaches DS2 modules only) besides the engine.
     */
    static List<EcuType> getCarModules(Context ctx, Boolean ds2Link) {
        AppConfig cfg = AppConfig.getInstance(ctx);
        CarModel model = CarModel.ofNullable(cfg.getString(AppConfig.ConfigKey.CAR_MODEL));
        boolean fCar = model != null && model.name().startsWith("F");
        List<EcuType> modules = new ArrayList<>();
        for (EcuType type : EcuType.values()) {
            // A module counts as DS2 when its ECU class implements DS2ProtocolSupport.
            boolean ds2 = DS2ProtocolSupport.class.isAssignableFrom(type.getEcuClass());
            boolean fModule = type.getEcuClass().getPackage().getName().endsWith(".f");
            // DS2 modules need a non-F car whose year is at most the DS2 end year. Other modules
            // pass for MOTOR_2, when no model is set, or when the package series matches the car.
            // For example, with an F model, only ".f" modules and MOTOR_2 pass.
            boolean ofCar = ds2 ? !fCar && cfg.getInt(AppConfig.ConfigKey.CAR_YEAR) <= ProtocolType.DS2.getToModelYear()
                    : type == EcuType.MOTOR_2 || model == null || fModule == fCar;
            // && binds first, so MOTOR is always listed. Other modules also need ofCar and a
            // matching link type unless ds2Link is null.
            if (type == EcuType.MOTOR || ofCar && (ds2Link == null || ds2Link == ds2)) {
                modules.add(type);
            }
        }
        Collections.sort(modules, new EcuType.EcuNameComparatorButMotorFirst());
        return modules;
    }

    private boolean isConnected() {
        AppContext appCtx = AppContext.getInstance();
        // All three are required because start() uses both the adapter and the engine ECU.
        return appCtx.isCarConnected() && appCtx.getMotor() != null && appCtx.getAdapter() != null;
    }

    private Set<EcuType> getCheckedModules() {
        // Insertion order follows carEcus, so modules are handled in list order.
        Set<EcuType> checked = new LinkedHashSet<>();
        for (EcuType type : carEcus) {
            if (((CheckBox) findViewById(CB_ID + type.ordinal())).isChecked()) {
                checked.add(type);
            }
        }
        return checked;
    }

    private void confirmClear(String what, Set<EcuType> modules) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.msg_confirmation))
                .setMessage(getString(R.string.msg_clear_fault_codes, what))
                .setPositiveButton(getString(R.string.msg_yes), (dialog, which) -> start(FaultMemoryAction.CLEAR, modules))
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .show();
    }

    /**
     * Clearing goes module by module (CLEAR): the functional clear-all is not supported by every
     * fault memory handler.
     */
    private void start(FaultMemoryAction action, Set<EcuType> modules) {
        // Ignored when not connected, when nothing is checked, or while a thread runs, so a double
        // tap does not start a second thread.
        if (!isConnected() || modules.isEmpty() || emThread != null) {
            return;
        }
        AppContext appCtx = AppContext.getInstance();
        this.action = action;
        // Saved before the thread changes the adapter timeout.
        adapterTimeout = appCtx.getAdapter().getTimeout();
        if (action == FaultMemoryAction.SCAN) {
            // A clear keeps the other modules' results; putAll later overwrites only the cleared
            // ones.
            results.clear();
        }
        emThread = new EMThread()
                .action(action)
                .selectedEcuTypes(modules)
                .adapter(appCtx.getAdapter())
                .currentEcu(appCtx.getMotor())
                .carEcus(carEcus)
                .increasedTimeout(AppConfig.getInstance(this).getBoolean(AppConfig.ConfigKey.INCREASED_FAULTS_SCAN_TIMEOUT))
                .setClosing(closing);
        emThread.start();
        setButtonsEnabled(false);
        handler.post(this::showProgress);
    }

    private void showProgress() {
        // Read into a local because emThread is set to null below.
        EMThread thread = emThread;
        ((TextView) findViewById(R.id.tv_tc_status)).setText(getString(R.string.lbl_scan_progress,
                thread.getNumberOfCompletedEcus(), thread.getNumberOfSelectedEcus()));
        // Polls every 250 ms until the thread dies; only then are results read.
        if (thread.isAlive()) {
            handler.postDelayed(this::showProgress, 250);
            return;
        }
        // EMThread leaves the adapter on its last, longest timeout.
        AppContext.getInstance().getAdapter().setTimeout(adapterTimeout);
        emThread = null;
        results.putAll(thread.getResult());
        showResults();
        setButtonsEnabled(true);
        // Auto-save happens only after a scan the thread reports as completed.
        if (action == FaultMemoryAction.SCAN && thread.isCompleted()
                && AppConfig.getInstance(this).getBoolean(AppConfig.ConfigKey.FAULTS_REPORT_AUTO_SAVE)) {
            saveReport();
        }
    }

    private void showResults() {
        for (EcuType type : carEcus) {
            FaultMemory fm = results.get(type);
            TextView tv = findViewById(RESULT_ID + type.ordinal());
            // A module without a result keeps its line and clear button hidden.
            tv.setVisibility(fm == null ? View.GONE : View.VISIBLE);
            findViewById(CLEAR_ID + type.ordinal()).setVisibility(fm == null ? View.GONE : View.VISIBLE);
            if (fm != null) {
                tv.setText(describe(fm));
            }
        }
    }

    private String describe(FaultMemory fm) {
        if (!fm.isSuccess()) {
            // On failure, the failure result is shown instead of codes.
            return getString(R.string.msg_error) + ": " + fm.getResult();
        }
        if (fm.getFaults().isEmpty()) {
            return getString(R.string.lbl_no_fault_codes);
        }
        StringBuilder sb = new StringBuilder();
        for (FaultCode fc : fm.getFaults()) {
            // One line per fault, hex code and description separated by two spaces, with no
            // trailing newline.
            sb.append(sb.length() > 0 ? "\n" : "").append(fc.getHexCode()).append("  ").append(fc.getDescription());
        }
        return sb.toString();
    }

    private void setButtonsEnabled(boolean enabled) {
        findViewById(R.id.btn_scan).setEnabled(enabled);
        findViewById(R.id.btn_clear_all).setEnabled(enabled);
        for (EcuType type : carEcus) {
            // Hidden clear buttons are toggled too, so they have the right state when they appear.
            findViewById(CLEAR_ID + type.ordinal()).setEnabled(enabled);
        }
    }

    private void saveReport() {
        AppConfig cfg = AppConfig.getInstance(this);
        CarDataFileWriter writer = CarDataFileWriter.builder()
                .setDir(cfg.getString(AppConfig.ConfigKey.APP_HOME_DIR))
                .setFilename("faults-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".txt")
                .setCarProfile(cfg.getCurrentCarProfile())
                .setEcuName(AppContext.getInstance().getMotor().getName())
                .setAppVersion(getString(R.string.app_label) + " " + AppVersion.get(this))
                .build();
        // try-with-resources closes the writer even when a write fails.
        try (CarDataFileWriter w = writer) {
            w.open();
            for (Map.Entry<EcuType, FaultMemory> e : results.entrySet()) {
                w.writeLine(e.getKey().getShortName(), " - ", e.getKey().getDescription());
                // The extra "\n" leaves a blank line between modules.
                w.writeLine(describe(e.getValue()), "\n");
            }
        } catch (Exception e) {
            log.error("Cannot save the faults report", e);
            Toaster.toast(this, getString(R.string.msg_cannot_create_file));
            return;
        }
        Toaster.toast(this, getString(R.string.msg_file_created) + " " + writer.getFilePath());
    }
}
