/*
 * Runs the home screen of the app. It sends button and menu taps to other screens, shows the
 * connection state, the car and the ECU, and counts connected time and trip distance. onCreate
 * wires the buttons and registers a USB attach/detach receiver. Each onResume starts two
 * one-second loops on loopHandler and a LiveDataReadingThread that reads mileage into a shared
 * map. onPause and onDestroy call finishActivity to stop them. App screens open through
 * goToActivity, which adds string extras and starts the intent 100 ms later. Connecting,
 * disconnecting and quitting are passed to ActivityConnection as a connect mode extra, and shared
 * state is kept in AppContext and AppConfig.
 */
package pl.pw.btool;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.comm.LiveDataReadingThread;
import pl.pw.btool.config.ActivityAppConfiguration;
import pl.pw.btool.config.ActivityConnection;
import pl.pw.btool.config.ActivityConnectionSettings;
import pl.pw.btool.config.ActivityLangSelection;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.ConnectionType;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.config.product.Customizations;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.TextDrawable;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.btool.utils.AppPermissionsHelper;
import pl.pw.btool.utils.AppVersion;
import pl.pw.btool.utils.CarInfo;
import pl.pw.btool.utils.CarInfoHelper;
import pl.pw.btool.utils.DrawableUtils;
import pl.pw.btool.utils.ProblemReporter;
import pl.pw.edek.Const;
import pl.pw.edek.car.CarEngine;
import pl.pw.edek.car.FuelType;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public class ActivityDashboard extends AppCompatActivity {

    /**
     * Request code sent with the Bluetooth permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int BT_PERM_REQ_ID = 1;

    private static final String COPYRIGHT_INFO = "©";

    /**
     * Static, so it survives recreate(). Once set, later onCreate calls in the same process skip
     * the activation redirect.
     */
    private static boolean licenceInfoShown = false;

    private static final Logger log = Log4jHelper.getLogger(ActivityDashboard.class);

    /**
     * Maps a button view id to the activity it opens. setupActionButtons puts a plain click
     * listener on every key. setupUI later replaces the listeners of the DPF, NOx,
     * actual/expected, injectors, battery and connect buttons, and some of those still look their
     * target up here.
     */
    private static final Map<Integer, Class> activityButtons = new HashMap<>();

    static {
        activityButtons.put(R.id.btn_car_selection, ActivityCar.class);
        activityButtons.put(R.id.btn_connect_car, ActivityConnectionSettings.class);
        activityButtons.put(R.id.goto_tc_btn, ActivityTroubleCodes.class);
        activityButtons.put(R.id.goto_dpf_btn, ActivityDpfMonitor.class);
        activityButtons.put(R.id.goto_nox_btn, ActivityNoxMonitor.class);
        activityButtons.put(R.id.go_to_livedata_btn, ActivityLiveData.class);
        activityButtons.put(R.id.goto_injectors, ActivityInjectorsAdjustments.class);
        activityButtons.put(R.id.goto_actual_expected, ActivityActualExpected.class);
        activityButtons.put(R.id.goto_service_functions, ActivityModuleSelection.class);
        activityButtons.put(R.id.goto_acceleration_test, ActivityAcceleration.class);
        activityButtons.put(R.id.goto_battery, ActivityBattery.class);
    }

    private BroadcastReceiver usbReceiver;
    /**
     * The only value the background thread is asked for is mileage, which feeds the trip counter
     * and the connected-mileage baseline.
     */
    private List<MotorEcu.LiveDataRequest> selectedLiveData = Collections.singletonList(MotorEcu.LiveDataRequest.Mileage);
    /**
     * Filled by LiveDataReadingThread and read by getMillage under the Mileage request key.
     */
    private Map<EcuDataParameter, LiveDataResponse> liveDataDataResults = new HashMap<>();
    private LiveDataReadingThread liveDataThread;
    /**
     * Config version seen when the activity was created. onResume compares it with the current one
     * to notice changed settings.
     */
    private int configVersion;
    /**
     * Fallback connection indicators built in setupUI. showConnectionStatus uses them below API M
     * or when the button has no left drawable, and they stay null if building them failed.
     */
    private Drawable lowApiConnIndicatorRed;
    private Drawable lowApiConnIndicatorOrange;
    private Drawable lowApiConnIndicatorGreen;
    /**
     * Set true by finishActivity and false on create and resume. The display loop checks it first
     * and returns without rescheduling once it is set.
     */
    private volatile boolean closing;
    /**
     * Runs the status and display loops. finishActivity drops their pending runs, so each resume
     * starts one of each.
     */
    private final Handler loopHandler = new Handler();
    /**
     * Text drawn on the right side of the connect button. It stays empty until onResume finds a
     * known connection type.
     */
    private String connInfo = "";
    /**
     * Set only by appQuit when no car is connected. onDestroy then ends the process.
     */
    private boolean quitApp;

    /**
     * Each new dashboard instance, including one made by recreate(), resets the shared connection
     * monitor.
     */
    public ActivityDashboard() {
        getAppCtx().getConnectionMonitor().reset();
    }

    private AppContext getAppCtx() {
        return AppContext.getInstance();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale chosen through LocaleHelper, so resources load in
        // the selected language.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_label);

        AppConfig config = AppConfig.getInstance(this);
        configVersion = config.getVersion();
        // The theme has to be applied before setContentView so the inflated views use it.
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_dashboard);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // setupActionButtons must run before setupUI, because setupUI overrides some of the
        // listeners it sets.
        setupActionButtons();
        setupUI();

        // Unregistered in onDestroy. registerUsbHook returns early if a receiver already exists.
        registerUsbHook();
        closing = false;

        try {
            // permitAll lifts the StrictMode thread policy, so blocking work on the main thread is
            // not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        } catch (Exception e) {
            log.error("Cannot set permitAll policy", e);
        }

        // When a licence is required, the first onCreate in the process opens the activation
        // screen and returns. That skips the permission check and autoconnect for that call.
        if (Customizations.getFeatures().isLicenceRequired() && !licenceInfoShown) {
            licenceInfoShown = true; // show activation screen only once
            goToActivity(ActivityAppActivationMain.class);
            return;
        }
        checkBtConnectPermissions();

        // The flag is cleared before the delayed connect is posted, so a later onCreate does not
        // connect again. autoConnect still checks AUTOCONNECT and the connection state when it
        // runs 1 s later.
        if (config.getBoolean(AppConfig.ConfigKey.PERFORM_AUTOCONNECT)) {
            config.setValue(AppConfig.ConfigKey.PERFORM_AUTOCONNECT, false);
            new Handler().postDelayed(this::autoConnect, 1000); // delayed connect
        }
    }

    /**
     * A new thread is built on every onResume. The previous one was finished in finishActivity
     * during the last pause. It reads in non-block mode with a 1000 ms interval.
     */
    private void setupLiveDataThread() {
        liveDataThread = new LiveDataReadingThread(AppContext.getInstance(), selectedLiveData, liveDataDataResults);
        liveDataThread.setErrorListener(new ActivityLiveData.ErrorListener() {
            @Override
            public void onException(Exception ex) {
                log.info("Exception while reading live data:" + ex.getLocalizedMessage());
            }

            @Override
            public void onIOException(IOException e) {
                log.info("IO Exception while reading live data:" + e.getLocalizedMessage());
            }

            @Override
            public void onSuccess() {
                // After a successful read, the first valid mileage becomes the connected baseline
                // if none is stored or the stored one is negative. The trip display subtracts this
                // baseline.
                if ((getAppCtx().getConnectedMillage() == null || getAppCtx().getConnectedMillage() < 0 ) && getMillage() != null) {
                    getAppCtx().setConnectedMillage(getMillage());
                }
            }
        });
        liveDataThread.setBlockMode(false);
        liveDataThread.setReadInterval(1000L);
        liveDataThread.start();
    }

    /**
     * Returns the mileage response value cast to long. It returns null when no response has
     * arrived yet or the value is negative.
     */
    private Long getMillage() {
        LiveDataResponse liveDataResponse = liveDataDataResults.get(MotorEcu.LiveDataRequest.Mileage);
        if (liveDataResponse != null && !(liveDataResponse.getValue() < 0)) {
            return (long) liveDataResponse.getValue();
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        closing = false;
        AppConfig config = AppConfig.getInstance(this);
        // The adapter may not exist yet. When it does, its timeout and repeat count go back to the
        // configured and standard values each time the dashboard resumes.
        if(getAppCtx().getAdapter() != null) {
            getAppCtx().getAdapter().setTimeout(config.getInt(AppConfig.ConfigKey.ADAPTER_TIMEOUT));
            getAppCtx().getAdapter().setMaxRepeatCount(Const.ADAPTER_REPEAT_COUNT_STANDARD);
        }

        // BT and BLE show the type name and the adapter name, as in "BT / " followed by the name.
        // Other types show their description. An unknown id leaves connInfo unchanged.
        ConnectionType conType = ConnectionType.ofNullable(config.getString(AppConfig.ConfigKey.CONNECTION_TYPE_ID));
        if (conType != null) {
            if (conType == ConnectionType.BT || conType == ConnectionType.BLE) {
                connInfo = conType.name() + " / " + config.getString(AppConfig.ConfigKey.BT_ADAPTER_NAME);
            } else {
                connInfo = conType.description;
            }
        }
        int newConfVersion = config.getVersion();
        // A changed config version reapplies the theme and recreates the activity. recreate() does
        // not return early, so the rest of this method still runs, and the pause that follows
        // stops the loops and thread it starts.
        if (configVersion != newConfVersion) {
            ThemeSwitch.applySelectedTheme(this);
            configVersion = newConfVersion;
            this.recreate();
        }

        // Status loop: it first runs after 500 ms and then posts itself again every second before
        // doing its work. It has no closing check and stops only when finishActivity clears
        // loopHandler.
        final Handler handler = loopHandler;
        // refresh connection status and pending toasts every 1s
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, 1000); //1000ms = 1s
                showConnectionStatus();
                Toaster.showToasts(ActivityDashboard.this);
            }
        }, 500);

        showCarInfo();
        showEcuInfo();
        // isPetrol is false while disconnected. In that case the DPF button is visible and the NOx
        // button is hidden, and the same holds for a connected diesel.
        findViewById(R.id.goto_dpf_btn).setVisibility(isPetrol() ? View.GONE : View.VISIBLE);
        findViewById(R.id.goto_nox_btn).setVisibility(isPetrol() ? View.VISIBLE : View.GONE);
        setupDisplayThread();
        setupLiveDataThread();
        // When a non-motor module is left selected from another screen, the selection is cleared
        // and the car is reconnected through ActivityConnection.
        if (getAppCtx().isCarConnected() && getAppCtx().getSelectedModule() != null && getAppCtx().getSelectedModule() != EcuType.MOTOR) { // non-motor module still selected
            getAppCtx().setSelectedModule(null);
            getAppCtx().setSelectedModuleEcu(null);
            performConnect(ActivityConnection.ConnectMode.RECONNECT_CAR);
        }

        // Runs after setupUI has disabled the gated buttons, so only a full version turns them
        // back on.
        toggleFeatures();
        checkEcuSupported();
    }

    /**
     * Only BT and BLE connection types need the connect permission. The grant or denial comes back
     * in onRequestPermissionsResult under BT_PERM_REQ_ID.
     */
    private void checkBtConnectPermissions() {
        AppConfig config = AppConfig.getInstance(this);
        ConnectionType connectionType = ConnectionType.ofNullable(config.getString(AppConfig.ConfigKey.CONNECTION_TYPE_ID));
        if (connectionType == ConnectionType.BT || connectionType == ConnectionType.BLE) {
            boolean bluetoothConnectGranted = AppPermissionsHelper.isBluetoothConnectGranted(this);
            if (!bluetoothConnectGranted) {
                AppPermissionsHelper.requestBluetoothPermissions(this, BT_PERM_REQ_ID);
            }
        }
    }

    private void toggleFeatures() {
        boolean fullVersion = isFullVersion();
        // These five buttons are enabled only in the full version. Otherwise the upgrade panel is
        // shown instead.
        for (Integer id : Arrays.asList(R.id.goto_nox_btn, R.id.goto_dpf_btn, R.id.goto_injectors, R.id.goto_actual_expected, R.id.goto_battery)) {
            findViewById(id).setEnabled(fullVersion);
        }

        findViewById(R.id.upgrade_panel).setVisibility(fullVersion ? View.GONE : View.VISIBLE);
    }

    private void checkEcuSupported() {
        // Shown on each resume while connected to a generic motor ECU. The negative button opens a
        // mail chooser whose subject includes the ECU id.
        if (AppContext.getInstance().isCarConnected() && AppContext.getInstance().getMotor().isGeneric()) {
            String ecuId = AppContext.getInstance().getMotor().getEcuId();
            String subject = getText(R.string.msg_engine_not_supported) + ": " + ecuId;
            new AlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(getString(R.string.msg_info))
                    .setMessage(getText(R.string.msg_engine_generic)+ "\n " + getText(R.string.msg_engine_support_request) + "\n " + ecuId)
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .setNegativeButton(getString(R.string.lbl_report_problem), (dialog, which) -> {
                        startActivity(Intent.createChooser(ProblemReporter.prepareMail(ActivityDashboard.this, subject), getText(R.string.lbl_send_email)));
                    }).show();
        }
    }

    /**
     * Both views are looked up once and captured by the runnable, which updates them every second
     * after a 1 s delay.
     */
    private void setupDisplayThread() {
        TextView timeTv = findViewById(R.id.tv_app_time_val);
        TextView tripTv = findViewById(R.id.tv_app_trip_val);

        final Handler handler = loopHandler;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (closing) {
                    return;
                }
                //Handler runs on UI thread.
                handler.postDelayed(this, 1000); // repeat after 1s

                if(timeTv != null && getAppCtx().getConnectedTime() != null) {
                    // Elapsed time is shown as h:mm:ss and hours do not wrap. For example,
                    // 3,725,000 ms gives 3725 s, which is 1 h, 2 min and 5 s, shown as "1:02:05".
                    // 90,000 s is shown as "25:00:00".
                    long millis = System.currentTimeMillis() - getAppCtx().getConnectedTime();
                    Long seconds = millis/1000;
                    Long hours = seconds/3600;
                    Long m60 = seconds % 3600 / 60;
                    Long s60 = seconds % 60;
                    String time = String.format("%d:%02d:%02d", hours, m60, s60);
                    timeTv.setText(time);
                }
                Long millage = getMillage();
                if(tripTv != null && getAppCtx().getConnectedMillage() != null && millage != null) {
                    // Trip is the current mileage minus the baseline. For example, 120450 minus
                    // 120400 is shown as "50". Nothing is shown until both values are known.
                    Long trip = millage - getAppCtx().getConnectedMillage();
                    tripTv.setText(String.valueOf(trip));
                }
            }
        }, 1000);
    }

    /**
     * Does nothing when autoconnect is off or a car is already connected. For BT or BLE without
     * the connect permission, it only shows a toast.
     */
    private void autoConnect() {
        AppConfig config = AppConfig.getInstance(this);
        if (config.getBoolean(AppConfig.ConfigKey.AUTOCONNECT) && !getAppCtx().isCarConnected()) {
            ConnectionType connectionType = ConnectionType.ofNullable(config.getString(AppConfig.ConfigKey.CONNECTION_TYPE_ID));
            if (connectionType == ConnectionType.BT || connectionType == ConnectionType.BLE) {
                boolean bluetoothConnectGranted = AppPermissionsHelper.isBluetoothConnectGranted(this);
                if (!bluetoothConnectGranted) {
                    Toaster.toast(ActivityDashboard.this, getText(R.string.msg_bo_bluetooth_permission));
                    return; // cannot connect
                }
            }
            // A configured start view class name is passed along as the screen to return to after
            // connecting.
            String viewOnSuccess = config.getString(AppConfig.ConfigKey.AUTOCONNECT_START_VIEW_CLASS);
            if (viewOnSuccess != null) {
                performConnect(ActivityConnection.ConnectMode.CONNECT_CAR, viewOnSuccess);
            } else {
                performConnect(ActivityConnection.ConnectMode.CONNECT_CAR);
            }
        }
    }

    @Override
    public void onPause() {
        // Stops both loops and the live data thread. onResume starts fresh ones.
        finishActivity();
        Toaster.cancel();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Repeats the pause cleanup before the USB receiver is removed.
        finishActivity();
        cleanUsbHook();
        super.onDestroy();
        // The process is ended only after super.onDestroy, and only when appQuit chose to quit
        // without a connected car.
        if (quitApp) {
            System.exit(0);
        }
    }

    private void finishActivity() {
        closing = true;
        loopHandler.removeCallbacksAndMessages(null);
        if (liveDataThread != null) {
            liveDataThread.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Lite btool builds show the activation item and hide the subscription item. Other builds
        // keep the visibility set in the menu XML.
        if (AppContext.isBtool(this)) {
            if (AppContext.isLiteVersion(this)) {
                menu.findItem(R.id.action_app_activation).setVisible(true);
                menu.findItem(R.id.action_app_subscription).setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_connection) {
            goToActivity(ActivityConnectionSettings.class);
            return true;
        } else if (id == R.id.action_car_selection) {
            goToActivity(ActivityCar.class);
            return true;
        } else if (id == R.id.action_app_config) {
            goToActivity(ActivityAppConfiguration.class);
            return true;
        } else if (id == R.id.action_app_lang) {
            goToActivity(ActivityLangSelection.class);
            return true;
        } else if (id == R.id.action_app_version) {
            showWhatsNew();
        } else if (id == R.id.action_exit) {
            appQuit();
            return true;
        } else if (id == R.id.action_connection_settings) {
            goToConnectionSettings();
        } else if (id == R.id.action_report_problem) {
            startActivity(Intent.createChooser(ProblemReporter.prepareMail(this, ""), getText(R.string.lbl_send_email)));
            return true;
        } else if (id == R.id.action_app_activation) {
            goToActivity(ActivityAppActivationMain.class);
            return true;
        } else if (id == R.id.action_app_subscription) {
            goToActivity(ActivityAppActivationMain.class);
            return true;
        } else if (id == R.id.action_files_export) {
            goToActivity(ActivityFilesExport.class);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With a car connected, it hands over to ActivityConnection in QUIT mode and finishes this
     * screen. That start is delayed 100 ms, so finish() runs first. Without a car, it marks
     * quitApp so onDestroy exits, and on API 21 or later it also removes the task.
     */
    private void appQuit() {
        if (getAppCtx().isCarConnected()) {
            performConnect(ActivityConnection.ConnectMode.QUIT);
            finish();
        } else {
            quitApp = true;
            if (Build.VERSION.SDK_INT >= 21) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        }
    }

    private void showWhatsNew() {
        new DialogWhatsNew(this).show();
    }

    private void performConnect(ActivityConnection.ConnectMode mode, String returnToView) {
        goToActivity(ActivityConnection.class,
                new Pair<>(ActivityConnection.PARAM_CONNECT_MODE, ActivityConnection.ConnectMode.CONNECT_CAR.name()),
                new Pair<>(ActivityConnection.PARAM_RETURN_TO_VIEW, returnToView)
        );
    }

    /**
     * The mode is sent as its enum name under PARAM_CONNECT_MODE.
     */
    private void performConnect(ActivityConnection.ConnectMode mode) {
        goToActivity(ActivityConnection.class, ActivityConnection.PARAM_CONNECT_MODE, mode.name());
    }

    private void goToActivity(Class activity, String paramName, String paramValue) {
        goToActivity(activity, new Pair<>(paramName, paramValue));
    }

    /**
     * Extras with a blank name are skipped, and null values are allowed. REORDER_TO_FRONT brings
     * an existing instance of the target forward instead of stacking a new one. The start is
     * posted 100 ms later on a new Handler.
     */
    @SafeVarargs
    private final void goToActivity(Class activity, Pair<String, String>... params) {
        Intent intent = new Intent(getBaseContext(), activity);
        if (params != null) {
            for (Pair<String, String> param : params) {
                if (StringUtils.isNotBlank(param.first)) {
                    intent.putExtra(param.first, param.second);
                }
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        new Handler().postDelayed(() -> startActivity(intent), 100);
    }

    private void goToActivity(Class activity) {
        // The explicit null array cast picks the varargs overload with no extras, and the params
        // null check covers it.
        goToActivity(activity, (Pair<String, String>[]) null);
    }

    public boolean isFullVersion() {
        return AppContext.isFullVersion(this);
    }

    private MotorEcu ecu() {
        return getAppCtx().getMotor();
    }

    @Override
    public void onBackPressed() {
        appQuit();
    }

    /**
     * Colour choice: a connected car gives green, an adapter alone gives orange, and anything else
     * gives red. From API M, when the button has a left drawable, that drawable is tinted with
     * MULTIPLY. Otherwise a fallback indicator is used, which may be null. The right side shows
     * connInfo.
     */
    public void showConnectionStatus() {
        int iconColorId = android.R.color.holo_green_light;
        Drawable connectIcon = lowApiConnIndicatorRed;
        if (getAppCtx().isCarConnected()) {
            connectIcon = lowApiConnIndicatorGreen;
            iconColorId = android.R.color.holo_green_light;
        } else if (getAppCtx().isAdapterConnected()) {
            connectIcon = lowApiConnIndicatorOrange;
            iconColorId = android.R.color.holo_orange_light;
        } else {
            iconColorId = android.R.color.holo_red_light;
        }

        Button btn = this.findViewById(R.id.btn_connect_car);
        // use newest icon api if available
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && btn.getCompoundDrawables() != null &&  btn.getCompoundDrawables()[0] != null) {
            // The same drawable object is tinted again every second as the state changes.
            connectIcon = btn.getCompoundDrawables()[0]; //with index 0 as that's for drawable-left
            connectIcon.setColorFilter(DrawableUtils.getColorById(this, iconColorId), PorterDuff.Mode.MULTIPLY);
        }
        btn.setCompoundDrawablesWithIntrinsicBounds(connectIcon, null, null, new TextDrawable(connInfo));
    }

    /**
     * The car selection button shows the formatted car info on its right, or the choose prompt
     * when no car is stored. Its left drawable is kept.
     */
    private void showCarInfo() {
        String text = getText(R.string.btn_car_choose).toString();
        CarInfo carInfo = CarInfoHelper.getCarInfo(this);
        if (carInfo != null) {
            text = CarInfoHelper.formatCarInfo(carInfo);
        }

        Button connectBtn = this.findViewById(R.id.btn_car_selection);
        connectBtn.setCompoundDrawables(connectBtn.getCompoundDrawables()[0], null, null, new TextDrawable(text));
    }

    private void showEcuInfo() {
        String moduleInfo = "--";
        // Shows "--" unless a car is connected and a motor ECU is known.
        if (ecu() != null && getAppCtx().isCarConnected()) {
            moduleInfo = ecu().getName();
        }
        TextView tvEcu = this.findViewById(R.id.tv_ecu_name);
        tvEcu.setText(moduleInfo);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the Bluetooth request is handled. A denial or a cancelled request also shows the
        // permission toast.
        switch (requestCode) {
            case BT_PERM_REQ_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    log.info("Permission has been granted");
                } else {
                    log.warn("No bluetooth permission");
                    Toaster.toast(ActivityDashboard.this, getText(R.string.msg_bo_bluetooth_permission));
                }
            }
        }
    }

    private void registerUsbHook() {
        if (usbReceiver != null) {
            return;
        }
        // Events are ignored unless USB is the configured connection type. Detach asks
        // ActivityConnection to DISCONNECT. Attach shows a toast and connects only when
        // autoconnect is enabled.
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppConfig config = AppConfig.getInstance(context);
                if (ConnectionType.USB != ConnectionType.ofNullable(config.getString(AppConfig.ConfigKey.CONNECTION_TYPE_ID))) {
                    return;
                }
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    log.info("COM DETACHED");
                    Toaster.toast(ActivityDashboard.this, R.string.msg_serial_port_disconnected);
                    performConnect(ActivityConnection.ConnectMode.DISCONNECT);
                }
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    log.info("COM ATTACHED");
                    Toaster.toast(ActivityDashboard.this, R.string.msg_serial_port_connected);
                    if (config.getBoolean(AppConfig.ConfigKey.AUTOCONNECT)) {
                        performConnect(ActivityConnection.ConnectMode.CONNECT_CAR);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.setPriority(500);
        registerReceiver(usbReceiver, filter);
    }

    /**
     * The reference is cleared only after a successful unregister. A failure is logged and the
     * reference is kept.
     */
    private void cleanUsbHook() {
        if (usbReceiver != null) {
            try {
                unregisterReceiver(usbReceiver);
                usbReceiver = null;
            } catch (Exception e) {
                log.error("Cannot unregister USB receiver", e);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only logs a USB attach action delivered to this instance. No connection is started here.
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            log.info("COM ATTACHED");
        }
    }

    private void setupUI() {
        Button dpfBtn = this.findViewById(R.id.goto_dpf_btn);

        // Starts disabled until toggleFeatures runs. While connected, an engine without DPF gets
        // an info dialog instead of the screen. While disconnected, the screen opens directly.
        dpfBtn.setEnabled(false);
        dpfBtn.setOnClickListener(view -> {
            if (getAppCtx().isCarConnected() && ecu() != null && !ecu().hasDpf()) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(getString(R.string.msg_function_not_available))
                        .setMessage(R.string.msg_function_not_available_for_selected_engine)
                        .setPositiveButton(getString(R.string.btn_ok), null)
                        .show();
            } else {
                goToActivity(activityButtons.get(R.id.goto_dpf_btn));
            }

        });

        Button noxBtn = this.findViewById(R.id.goto_nox_btn);

        noxBtn.setEnabled(false);
        noxBtn.setOnClickListener(view -> {
            if (getAppCtx().isCarConnected() && ecu() != null && !ecu().hasNox()) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(getString(R.string.msg_function_not_available))
                        .setMessage(R.string.msg_function_not_available_for_selected_engine)
                        .setPositiveButton(getString(R.string.btn_ok), null)
                        .show();
            } else {
                goToActivity(activityButtons.get(R.id.goto_nox_btn));
            }
        });

        // One builder is shared by the actual/expected and injectors buttons, and each show()
        // makes a new dialog from it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.msg_function_not_available))
                .setMessage(R.string.msg_function_not_available_for_selected_engine)
                .setPositiveButton(getString(R.string.btn_ok), null);

        Button btnActualExpected = this.findViewById(R.id.goto_actual_expected);

        btnActualExpected.setEnabled(false);
        btnActualExpected.setOnClickListener(view -> {
            if (getAppCtx().isCarConnected() && ecu() != null && !ecu().supportsActualExpected()) {
                alertDialogBuilder.show();
            } else {
                goToActivity(activityButtons.get(R.id.goto_actual_expected));
            }
        });

        Button btnInjectors = this.findViewById(R.id.goto_injectors);
        btnInjectors.setEnabled(false);
        btnInjectors.setOnClickListener(view -> {
            if (getAppCtx().isCarConnected() && ecu() != null && !ecu().supportsInjectorsCorrections()) {
                alertDialogBuilder.show();
            } else {
                goToActivity(activityButtons.get(R.id.goto_injectors));
            }
        });

        Button btnBattery = this.findViewById(R.id.goto_battery);
        btnBattery.setEnabled(false);
        // Replaces the generic listener with the same target, so the battery screen opens without
        // any engine check.
        btnBattery.setOnClickListener(view -> goToActivity(activityButtons.get(R.id.goto_battery)));

        Button enableEcuBtn = this.findViewById(R.id.goto_service_functions);
        // Stays enabled in every version and keeps the listener from setupActionButtons.
        enableEcuBtn.setEnabled(true);

        // Connect / disconnect
        Button connectBtn = this.findViewById(R.id.btn_connect_car);
        // Overrides the generic listener that would open ActivityConnectionSettings for this
        // button id.
        connectBtn.setOnClickListener(view -> connectDisconnectCar());

        findViewById(R.id.tv_subscribe_link).setOnClickListener(view -> goToActivity(ActivityAppActivationMain.class));

        try {
            // Each indicator is the platform on/off image scaled to half size and tinted with
            // MULTIPLY.
            lowApiConnIndicatorRed = DrawableUtils.scaleImage(this, DrawableUtils.getImageById(this, android.R.drawable.button_onoff_indicator_off), 0.5f);
            lowApiConnIndicatorRed.setColorFilter(DrawableUtils.getColorById(this, android.R.color.holo_red_light), PorterDuff.Mode.MULTIPLY);

            lowApiConnIndicatorOrange = DrawableUtils.scaleImage(this, DrawableUtils.getImageById(this, android.R.drawable.button_onoff_indicator_off), 0.5f);
            lowApiConnIndicatorOrange.setColorFilter(DrawableUtils.getColorById(this, android.R.color.holo_orange_light), PorterDuff.Mode.MULTIPLY);

            lowApiConnIndicatorGreen = DrawableUtils.scaleImage(this, DrawableUtils.getImageById(this, android.R.drawable.button_onoff_indicator_on), 0.5f);
            lowApiConnIndicatorGreen.setColorFilter(DrawableUtils.getColorById(this, android.R.color.holo_green_light), PorterDuff.Mode.MULTIPLY);
        } catch (Exception e) {
            // fallback indicators stay unset
            log.info("Cannot prepare fallback connection indicators");
        }

        TextView versionTv = this.findViewById(R.id.tv_app_version);
        // Tapping the version text opens the same what's-new dialog as the menu item.
        versionTv.setText(COPYRIGHT_INFO + " " + getText(R.string.app_label) + " " + AppVersion.get(this));
        versionTv.setOnClickListener(view -> showWhatsNew());
    }

    private boolean isPetrol() {
        // True for any fuel type other than diesel, but only while connected with a known motor
        // ECU.
        return getAppCtx().isCarConnected() && ecu() != null && ecu().getFuelType() != FuelType.Diesel;
    }

    /**
     * With no engine stored, car selection opens first, because connection settings depend on a
     * chosen engine.
     */
    private void goToConnectionSettings() {
        AppConfig config = AppConfig.getInstance(this);
        CarEngine carEngine = CarEngine.ofNullable(config.getString(AppConfig.ConfigKey.CAR_ENGINE));
        if (carEngine != null) {
            goToActivity(ActivityConnectionSettings.class);
        } else {
            goToActivity(ActivityCar.class);
        }
    }

    /**
     * Toggles the connection through ActivityConnection based on the current state. With no engine
     * stored, it opens car selection instead.
     */
    private void connectDisconnectCar() {
        AppConfig config = AppConfig.getInstance(this);
        CarEngine carEngine = CarEngine.ofNullable(config.getString(AppConfig.ConfigKey.CAR_ENGINE));
        if (carEngine != null) {
            if (getAppCtx().isCarConnected()) {
                performConnect(ActivityConnection.ConnectMode.DISCONNECT);
            } else {
                performConnect(ActivityConnection.ConnectMode.CONNECT_CAR);
            }
        } else {
            goToActivity(ActivityCar.class);
        }
    }

    /**
     * Each lambda captures its own button id and looks up the target class when clicked.
     */
    private void setupActionButtons() {
        for (Integer btnId : activityButtons.keySet()) {
            ((Button) findViewById(btnId)).setOnClickListener(view -> goToActivity(activityButtons.get(btnId)));
        }
    }

    /**
     * Used as the dialog context in checkEcuSupported.
     */
    private Context getContext() {
        return this;
    }
}
