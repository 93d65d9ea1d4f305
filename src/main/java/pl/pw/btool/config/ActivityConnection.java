/*
 * Runs a connection attempt to a car's diagnostic adapter behind a status screen, then routes to
 * the next screen. onResume reads adapter, protocol and car settings from AppConfig into static
 * fields, builds a queue of candidate ProtocolConfig entries, and either starts a ConnectTask with
 * the configured settings or pops the queue through tryNextProtocol. postConnectTaskExecute routes
 * each attempt by its status: it tries the next queued protocol after a connection failure, or
 * hands over to postConnect, the settings screen, car selection or the Bluetooth enable dialog.
 * Status text goes through publishStatus into a three-line journal that a Handler loop repaints.
 * statusTime makes the slow exits wait, so the last message stays visible briefly.
 */
package pl.pw.btool.config;

import static pl.pw.edek.adapter.AdapterType.AUTODETECT;
import static pl.pw.edek.adapter.AdapterType.ELM327;
import static pl.pw.edek.adapter.AdapterType.ENET;
import static pl.pw.edek.adapter.AdapterType.OBD_KDCAN;
import static pl.pw.edek.adapter.protocol.ProtocolType.DCAN;
import static pl.pw.edek.adapter.protocol.ProtocolType.DS2;
import static pl.pw.edek.adapter.protocol.ProtocolType.DS2_KWP;
import static pl.pw.edek.adapter.protocol.ProtocolType.KWP2000S;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.ActivityAppActivationMain;
import pl.pw.btool.ActivityCar;
import pl.pw.btool.ActivityDashboard;
import pl.pw.btool.AppContext;
import pl.pw.btool.LicenceChecker;
import pl.pw.btool.R;
import pl.pw.btool.config.AppConfig.ConfigKey;
import pl.pw.btool.config.product.Customizations;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.notifications.NotificationChannelId;
import pl.pw.btool.notifications.NotificationPublisher;
import pl.pw.btool.ui.Toaster;
import pl.pw.btool.utils.AppPermissionsHelper;
import pl.pw.btool.utils.AppVersion;
import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.CarAdapterFactory;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.AdapterProperties.Builder;
import pl.pw.edek.adapter.protocol.AdapterProperties.ElmDcanMode;
import pl.pw.edek.adapter.protocol.DS2ProtocolSupport;
import pl.pw.edek.adapter.protocol.DiagnosticProtocol.PortConfig;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.car.CarModel;
import pl.pw.edek.interf.ecu.EcuType;

public class ActivityConnection extends Activity {

  private static final Logger log = Log4jHelper.getLogger(ActivityConnection.class.getSimpleName());

  /**
   * Minimum milliseconds the latest status stays on screen; finishSlowly and goToActivitySlowly
   * wait out whatever remains of this since statusTime.
   */
  private static final long STATUS_DISP_TIME = 200;

  /**
   * Intent extra holding a ConnectMode name; several methods read it again, and an absent or
   * unknown value makes ConnectMode.ofNullable return null.
   */
  public static String PARAM_CONNECT_MODE = "CONNECT_MODE";
  
  /**
   * Optional intent extra; when present it renames the saved profile in saveConnectedCarProfile.
   */
  public static String PARAM_CAR_PROFILE = "CAR_PROFILE";

  /**
   * Intent extra with a fully qualified activity class name that returnToView opens by reflection
   * after a car connects.
   */
  public static String PARAM_RETURN_TO_VIEW = "RETURN_TO_VIEW";

  /**
   * Optional ProtocolType name that overrides the protocol stored in AppConfig.
   */
  public static String PARAM_SELECTED_PROTOCOL = "SELECTED_PROTOCOL";

  public static String PARAM_ALTERNATIVE_PROTOCOL = "ALTERNATIVE_PROTOCOL";

  /**
   * Extra passed to the settings screen carrying the ConnectStatus name of a failed attempt.
   */
  public static String PARAM_CONNECTION_STATUS = "CONNECTION_STATUS";

  /**
   * Static, so these settings outlive one activity instance; readConnectionSettings overwrites
   * them on each resume, and they become null when config values are missing or unknown.
   */
  private static ConnectionType connType = ConnectionType.USB;

  private static AdapterType adapterType = AdapterType.OBD_KDCAN;

  private static ProtocolType protocolType = ProtocolType.DCAN;

  private static AdapterProperties adapterProps;

  private static int modelYear;

  private static CarModel carModel;

  private static PortConfig portConfig;

  /**
   * ELM D-CAN mode presets: AUTODETECT matches any entry in isProtocolApplicable, MODE1 and MODE2
   * each select one mode, and KWP_200MS adds a 200 ms adapter timeout.
   */
  static AdapterProperties DCAN_MODE_AUTO = new Builder().
      elmDcanMode(ElmDcanMode.AUTODETECT).build();

  static AdapterProperties DCAN_MODE1 = new Builder().
      elmDcanMode(ElmDcanMode.MODE1).build();

  static AdapterProperties DCAN_MODE2 = new Builder().
      elmDcanMode(ElmDcanMode.MODE2).build();

  static AdapterProperties KWP_200MS = new Builder().
      elmDcanMode(ElmDcanMode.MODE1).adapterTimeout(200).build();

  /**
   * Ordered catalogue of candidate settings grouped by connection type; setupProtocolsToTry
   * filters it in this order, so earlier entries are tried first. All entries use the default
   * network address and port except the network OBD_KDCAN entry, which has its own.
   */
  private static final List<ProtocolConfig> ALL_PROTOCOLS_TO_TRY = new ArrayList<>();
  static {
    ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.USB, OBD_KDCAN, DCAN, DCAN_MODE1, "192.168.0.10", 35000));
    ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.USB, OBD_KDCAN, KWP2000S, DCAN_MODE1, "192.168.0.10", 35000));
    ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.USB, OBD_KDCAN, DS2_KWP, DCAN_MODE1, "192.168.0.10", 35000));
    ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.USB, OBD_KDCAN, DS2, DCAN_MODE1, "192.168.0.10", 35000));

    ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.BT, ELM327, DCAN, DCAN_MODE2, "192.168.0.10", 35000));
    ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.BT, ELM327, DCAN, DCAN_MODE1, "192.168.0.10", 35000));
    ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.BT, ELM327, KWP2000S, DCAN_MODE1, "192.168.0.10", 35000));
    ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.BT, ELM327, KWP2000S, KWP_200MS, "192.168.0.10", 35000));

    ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.BLE, ELM327, DCAN, DCAN_MODE2, "192.168.0.10", 35000));
    ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.BLE, ELM327, KWP2000S, DCAN_MODE1, "192.168.0.10", 35000));
    ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.BLE, ELM327, KWP2000S, KWP_200MS, "192.168.0.10", 35000));

    ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.NET, ELM327, DCAN, DCAN_MODE1, "192.168.0.10", 35000));
    ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.NET, ELM327, DCAN, DCAN_MODE2, "192.168.0.10", 35000));
    ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.NET, ELM327, KWP2000S, DCAN_MODE1, "192.168.0.10", 35000));
    ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.NET, OBD_KDCAN, DCAN, DCAN_MODE1, "192.168.4.1", 23));
    ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.NET, ENET, DCAN, DCAN_MODE1, "192.168.0.10", 35000));
  }

  /**
   * Task of the current attempt; replaced on each try and flagged when the user cancels.
   */
  private ConnectTask connectTask;

  /**
   * Network adapter endpoint, replaced from AppConfig on each resume.
   */
  private String netAdapterIp = "192.168.0.10";

  private int netAdapterPort = 35000;

  private TextView[] statusTvs;

  /**
   * Set through showProgress; while true, the progress loop grows the indicator.
   */
  private boolean showProgress;

  /**
   * Set by publishStatus and cleared by displayStatus, so the 100 ms loop repaints only after new
   * text arrives.
   */
  private boolean showStatus;

  /**
   * Time of the last status repaint or resume; the slow exit helpers measure the elapsed display
   * time from it.
   */
  private long statusTime;

  /**
   * Set by the Cancel button or by a declined Bluetooth dialog; it stops tryNextProtocol and ends
   * the next resume.
   */
  private boolean userCancelled;

  /**
   * Tells onDestroy to end the process after quitApp.
   */
  private boolean quitApp;

  /**
   * Deduplicated status lines in publish order; displayStatus trims it to the newest three.
   */
  private final List<String> statusJournal = new LinkedList<>();
  /**
   * Runs the status and progress loops; onDestroy drops them.
   */
  private final Handler loopHandler = new Handler();

  /**
   * Queue of attempts still to run; getNextProtocolToTry removes from the front.
   */
  private List<ProtocolConfig> remainingProtocols = new ArrayList<>();

  @Override
  protected void attachBaseContext(Context newBase) {
    // Passes the base context through LocaleHelper, so resource lookups use the returned context.
    super.attachBaseContext(LocaleHelper.onAttach(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The screen can't be dismissed by an outside touch, and its orientation is locked so a
    // rotation does not recreate the activity mid-attempt; the display also stays on.
    setFinishOnTouchOutside(false);
    setContentView(R.layout.activity_connection);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    log.info("AppVersion " + getPackageName() + " " + AppVersion.get(this));

    remainingProtocols = new ArrayList<>();

    // Three status lines, matching the three journal entries displayStatus keeps.
    statusTvs = new TextView[] {
        findViewById(R.id.tv_conn_status_line_1), 
        findViewById(R.id.tv_conn_status_line_2), 
        findViewById(R.id.tv_conn_status_line_3)};

    setupUI();
  }

  @Override
  public void onResume() {
    super.onResume();
    ((TextView)findViewById(R.id.tv_conn_info)).setText("");

    AppConfig appConfig = AppConfig.getInstance(this);
    AppContext appContext = AppContext.getInstance();

    // A missing or unknown mode aborts with an error status that stays visible until the slow
    // finish.
    ConnectMode connectMode = ConnectMode.ofNullable(getIntent().getStringExtra(PARAM_CONNECT_MODE));
    ProtocolType selectedProtocol = ProtocolType.ofNullable(getIntent().getStringExtra(PARAM_SELECTED_PROTOCOL));

    if (connectMode == null) {
      publishStatus("Error. Connection mode not specified.");
      finishSlowly();
      return;
    }

    // When a licence is required and not valid, only QUIT and DISCONNECT go on; every other mode
    // opens activation.
    if (Customizations.getFeatures().isLicenceRequired() && !LicenceChecker.isValid(this) && 
        ConnectMode.QUIT != connectMode && ConnectMode.DISCONNECT != connectMode) {

      goToActivity(ActivityAppActivationMain.class);
      return;
    }

    // Fills the shared static settings from the intent's protocol override and from AppConfig.
    readConnectionSettings(appConfig, selectedProtocol);
    // Incomplete settings open the settings screen instead of a connection attempt.
    if (connType == null || adapterType == null || protocolType == null) {
      finishSlowly();
      return;
    }
    // Bluetooth left off in its dialog (onActivityResult) ends the attempt instead of asking again.
    if (userCancelled) {
      finishSlowly();
      return;
    }
    // The queue is built before the first attempt, so a failure reported to postConnectTaskExecute
    // can move on to alternatives.
    setupProtocolsToTry(connectMode, appContext.getSelectedModule());
    enableBtIfNeeded(connectMode, appConfig);

    // With a concrete adapter and protocol, the configured settings are tried directly; any
    // AUTODETECT setting starts from the queue instead.
    if (!(adapterType == AUTODETECT || protocolType == ProtocolType.AUTODETECT)) {
      connectTask = new ConnectTask(this, connType, adapterType, protocolType, portConfig, adapterProps, netAdapterIp, netAdapterPort);
      // An ECU connect while a car or module is already connected runs as SWITCH_ECU; only the
      // task gets the changed mode, and the intent extra stays CONNECT_ECU for later routing.
      if ((appContext.isCarConnected() || appContext.isModuleConnected()) && ConnectMode.CONNECT_ECU == connectMode) {
        connectMode = ConnectMode.SWITCH_ECU;
      }
      connectTask.execute(connectMode);

    } else {
      tryNextProtocol();
    }
    // Starts the display clock, so an early exit still shows its status for STATUS_DISP_TIME.
    statusTime = System.currentTimeMillis();
  }

  private void setupProtocolsToTry(ConnectMode connectMode, EcuType selectedEcu) {
    // Each resume (e.g. back from the Bluetooth dialog) builds the queue anew.
    remainingProtocols.clear();

    // For a selected ECU whose class implements DS2ProtocolSupport, the queue holds only one USB
    // OBD_KDCAN DS2 entry with auto D-CAN mode.
    if (connectMode == ConnectMode.CONNECT_ECU && selectedEcu != null && Arrays.asList(selectedEcu.getEcuClass().getInterfaces()).contains(DS2ProtocolSupport.class)) {
      remainingProtocols.add(new ProtocolConfig(ConnectionType.USB, OBD_KDCAN, DS2, DCAN_MODE_AUTO, "192.168.0.10", 35000));
      return;
    }
    // Concrete settings are queued twice at the head, so after the direct attempt in onResume
    // fails they are retried before any alternative.
    if (!(adapterType == AUTODETECT || protocolType == ProtocolType.AUTODETECT)) {
      remainingProtocols.add(new ProtocolConfig(connType, adapterType, protocolType, adapterProps, netAdapterIp, netAdapterPort));
      remainingProtocols.add(new ProtocolConfig(connType, adapterType, protocolType, adapterProps, netAdapterIp, netAdapterPort));
    }
    // Next come catalogue entries matching the configured connection, adapter, protocol, D-CAN
    // mode and car year; entries already queued are skipped using ProtocolConfig equality.
    for (ProtocolConfig protocolConfig : ALL_PROTOCOLS_TO_TRY) {
      if (isProtocolApplicable(protocolConfig, connType, adapterType, protocolType, adapterProps, modelYear)) {
        if (!remainingProtocols.contains(protocolConfig)) {
          remainingProtocols.add(protocolConfig);
        }
      }
    }
    // Then any entry for the same connection type, with adapter, protocol and D-CAN mode as
    // wildcards but the year filter kept.
    for (ProtocolConfig protocolConfig : ALL_PROTOCOLS_TO_TRY) {
      if (isProtocolApplicable(protocolConfig, connType, AUTODETECT, ProtocolType.AUTODETECT, DCAN_MODE_AUTO, modelYear)) {
        if (!remainingProtocols.contains(protocolConfig)) {
          remainingProtocols.add(protocolConfig);
        }
      }
    }
    // An E83 newer than 2007 also gets entries valid for 2007; for example, with year 2009 a
    // protocol whose range is 2005 to 2008 fails the filters above but passes this one.
    if (carModel == CarModel.E83 && modelYear > 2007) {
      for (ProtocolConfig protocolConfig : ALL_PROTOCOLS_TO_TRY) {
        if (isProtocolApplicable(protocolConfig, connType, AUTODETECT, ProtocolType.AUTODETECT, DCAN_MODE_AUTO, 2007)) {
          if (!remainingProtocols.contains(protocolConfig)) {
            remainingProtocols.add(protocolConfig);
          }
        }
      }
    }
    log.info("Protocols to try: " + remainingProtocols.size());
  }

  /**
   * Informs the connection monitor, then routes by status; the Bluetooth dialog uses request code
   * 1, which onActivityResult checks.
   */
  public void postConnectTaskExecute(ConnectTask.ConnectStatus connStatus) {
    AppContext appContext = AppContext.getInstance();
    appContext.getConnectionMonitor().postConnect(connStatus);

    ConnectMode connectMode = ConnectMode.ofNullable(getIntent().getStringExtra(PARAM_CONNECT_MODE));

    switch (connStatus) {
      case CAR_NOT_SELECTED:
        goToActivitySlowly(ActivityCar.class, true);
        break;
      case BT_REQUEST_ENABLE:
        Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(btIntent, 1);
        break;
      // Adapter-level failures move on to the next queued protocol. Once the queue is empty,
      // reconnect and ECU modes reach postConnect's default branch and just finish, while other
      // modes open settings with CONNECTION_FAILURE.
      case CONNECTION_FAILURE:
      case CONNECTION_FAILURE_ECU_DETECTION_ERROR:
        if (hasMoreProtocolsToTry()) {
          tryNextProtocol();

        } else if (ConnectMode.FAST_RECONNECT == connectMode || 
            ConnectMode.CONNECT_ECU == connectMode || 
            ConnectMode.FULL_RECONNECT == connectMode) {

          postConnect();
        } else {
          goToActivitySlowly(ActivityConnectionSettings.class, true,
              Pair.create(PARAM_CONNECTION_STATUS, ConnectTask.ConnectStatus.CONNECTION_FAILURE.name()));
        }
        break;
      // These failures skip the other protocols: ECU connects finish through postConnect, and
      // other modes show settings with the exact status.
      case BT_NO_DEVICE:
      case BT_SOCKET_CONNECTION_FAILURE:
      case CONNECTION_FAILURE_ECU_ERROR:
        if (ConnectMode.CONNECT_ECU == connectMode) {
          postConnect();
        } else {
          goToActivitySlowly(ActivityConnectionSettings.class, true,
              Pair.create(PARAM_CONNECTION_STATUS, connStatus.name()));
        }
        break;
      case BT_NO_PERM:
        Toaster.toast(this, getText(R.string.msg_bo_bluetooth_permission));
        finishSlowly();
        break;
      // Any other status goes to postConnect.
      default:
        postConnect();
        break;
    }
  }

  /**
   * Picks the final step from the intent's ConnectMode. Disconnect clears the notification and
   * opens the dashboard; car connects notify, store the profile and return to the caller; quit
   * also restores Bluetooth and ends the app; other modes just finish.
   */
  public void postConnect() {
    ConnectMode connectMode = ConnectMode.ofNullable(getIntent().getStringExtra(PARAM_CONNECT_MODE));
    switch (connectMode) {
      case DISCONNECT:
        cancelConnectionNotification();
        goToActivitySlowly(ActivityDashboard.class);
        break;
      case CONNECT_CAR:
      case RECONNECT_CAR:
        notifyCarConnected();
        saveConnectedCarProfile();
        returnToView();
        break;
      case QUIT:
        cancelConnectionNotification();
        cleanupBT();
        quitSlowly();
        break;
      default:
        finishSlowly();
        break;
    }
  }

  private void notifyCarConnected() {
    new NotificationPublisher(this).sendNotification(
        NotificationChannelId.APPLICATION, getText(R.string.msg_conn_connected));
  }

  private void cancelConnectionNotification() {
    new NotificationPublisher(this).cancelNotification(NotificationChannelId.APPLICATION);
  }

  /**
   * With no class name the activity just finishes; a name that cannot be loaded or opened is only
   * logged.
   */
  private void returnToView() {
    String returnToView = getIntent().getStringExtra(PARAM_RETURN_TO_VIEW);
    if (StringUtils.isNotBlank(returnToView)) {
      try {
        goToActivity(Class.forName(returnToView));
      } catch (Exception e) {
        log.error("Cannot return to selected view", e);
      }
    } else {
      finish();
    }
  }

  /**
   * Method reads connection type; device type, protocol type.
   * 
   * @param appConfig a config to evaluate
   * @param selectedProtocol the selected protocol or null to get the protocol from the cfg 
   */
  private void readConnectionSettings(AppConfig appConfig, ProtocolType selectedProtocol) {

    if (selectedProtocol != null) {
      protocolType = selectedProtocol;
    } else {
      protocolType = ProtocolType.ofNullable(
          appConfig.getString(ConfigKey.PROTOCOL_TYPE_ID));
    }
    connType = ConnectionType.ofNullable(
        appConfig.getString(ConfigKey.CONNECTION_TYPE_ID));
    adapterType = AdapterType.ofNullable(
        appConfig.getString(ConfigKey.ADAPTER_TYPE_ID));

    netAdapterIp = appConfig.getString(ConfigKey.WIFI_ADAPTER_IP);
    netAdapterPort = appConfig.getInt(ConfigKey.WIFI_ADAPTER_PORT);

    adapterProps = appConfig.getAdapterProps();
    modelYear = appConfig.getInt(ConfigKey.CAR_YEAR);
    carModel = CarModel.ofNullable(appConfig.getString(ConfigKey.CAR_MODEL));

    log.info("Connection settings: connType: " + connType + 
        ", adapterType: " + adapterType + ", protocolType: " + protocolType + 
        ", netAdapterIp: " + netAdapterIp + ", netAdapterPort: " + netAdapterPort);
    log.info("adapterProps: " + adapterProps);

    // Missing core settings skip the port lookup and schedule the settings screen slowly.
    if (connType == null || adapterType == null || protocolType == null) {
      goToActivitySlowly(ActivityConnectionSettings.class);

    } else {
      // An unreadable port config leaves portConfig null and puts a message in the status journal,
      // and onResume still goes on.
      try {
        portConfig = readPortConfig(adapterType, protocolType);
      } catch (Exception e) {
        portConfig = null;
        toast(this, R.string.msg_cannot_open_adapter_file);
      }
    }
  }

  /**
   * Logs any factory failure and rethrows it as IllegalStateException; tryNextProtocol catches
   * this to skip that candidate.
   */
  private PortConfig readPortConfig(AdapterType adapterType, ProtocolType protocolType) {
    PortConfig portConfig = null;
    try {
      portConfig = CarAdapterFactory.getPortConfig(adapterType, protocolType);
    } catch (Exception e) {
      log.error("Cannot get port config for: " + adapterType + " and: " + protocolType, e);
      throw new IllegalStateException("Cannot get port config for: " + adapterType + " and: " + protocolType);
    }
    return portConfig;
  }

  public enum ConnectMode {
    CONNECT_CAR, DISCONNECT, RECONNECT_CAR, FULL_RECONNECT, FAST_RECONNECT, CONNECT_ECU, SWITCH_ECU, CHANGE_PROTOCOL, QUIT;

    /**
     * Matches the exact constant name; null or unknown text gives null.
     */
    public static ConnectMode ofNullable(String mode) {
      for (ConnectMode m : ConnectMode.values()) {
        if (m.name().equals(mode)) {
          return m;
        }
      }
      return null;
    }
  }

  private void setupUI() {
    Button btnCancel = findViewById(R.id.btn_cancel);
    // Cancel marks the attempt cancelled and disables itself, so it cannot be pressed twice.
    btnCancel.setOnClickListener((v) -> {
      userCancelled();
      v.setEnabled(false);
    });
    ConnectMode connectMode = ConnectMode.ofNullable(getIntent().getStringExtra(PARAM_CONNECT_MODE));
    // The button is made visible only for CONNECT_CAR; otherwise its layout visibility stays.
    if (ConnectMode.CONNECT_CAR == connectMode) {
      btnCancel.setVisibility(View.VISIBLE);
    }

    final Handler handler = loopHandler;
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // The task reposts itself before doing its work, so the 100 ms refresh keeps running
        // until onDestroy.
        handler.postDelayed(this, 100);
        displayStatus();
      }
    }, 100);
    setupProgressBar();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 1 is the Bluetooth enable dialog; declining sets the flag checked at the next
    // onResume.
    if (requestCode == 1 && resultCode != RESULT_OK) {
      userCancelled = true;
    }
  }

  private void userCancelled() {
    this.userCancelled = true;
    // The running task is flagged too; queued protocols are stopped by the flag in
    // tryNextProtocol.
    if (connectTask != null) {
      connectTask.setCancelled(true);
    }
  }

  private void displayStatus() {
    // Runs only after new text arrives. For example, with five journal entries the two oldest are
    // dropped, and the remaining three fill the lines in order.
    if (showStatus && statusTvs != null && !statusJournal.isEmpty()) {
      while (statusJournal.size() > 3) {
        statusJournal.remove(0);
      }
      for (int i = 0; i < statusJournal.size(); i++) {
        if (statusTvs[i].getVisibility() != View.VISIBLE) {
          statusTvs[i].setVisibility(View.VISIBLE);
        }
        statusTvs[i].setText(statusJournal.get(i));
      }
      showStatus = false;
      statusTime = System.currentTimeMillis();
    }
  }

  /**
   * Every 500 ms while showProgress is set, one more character is appended, so the indicator grows
   * with the waiting time; the text resets only when the activity is created.
   */
  private void setupProgressBar() {
    final TextView tvProgress = findViewById(R.id.tv_conn_progress);
    tvProgress.setText("");
    final Handler handler = loopHandler;
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        handler.postDelayed(this, 500);
        if (showProgress) {
          tvProgress.setText(tvProgress.getText() + "\u25A0");
        }
      }
    }, 500);
  }

  /**
   * A message already in the journal is not added again, but the repaint flag is set in either
   * case.
   */
  public void publishStatus(String message) {
    if (!statusJournal.contains(message)) {
      statusJournal.add(message);
    }
    showStatus = true;
  }

  /**
   * Formats the string resource with the given parameters before publishing.
   */
  public void publishStatus(int resourceId, String[] messageParams) {
    publishStatus(getString(resourceId, (Object[])messageParams));
  }

  @Override
  protected void onDestroy() {
    // Drops both repaint loops before teardown; after quitApp the process then ends through
    // System.exit.
    loopHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
    if (quitApp) {
      System.exit(0);
    }
  }

  // Back navigation is blocked while connecting.
  @Override
  public void onBackPressed() {
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Puts each extra whose key is not blank on the intent, then starts it at once or after the
   * delay in milliseconds on a new Handler.
   */
  public void goToActivitySlowly(final Class activity, long delay, final boolean finish, Pair<String, String>... extraParam) {
    final Intent intent = new Intent(this.getBaseContext(), activity);
    if (extraParam != null) {
      for (Pair<String, String> p : extraParam) {
        if (StringUtils.isNotBlank(p.first)) {
          intent.putExtra(p.first, p.second);
        }
      }
    }
    if (delay > 0) {
      final Handler handler = new Handler();
      handler.postDelayed(() -> {
        startActivity(intent, finish);
      }, delay);
    } else {
      startActivity(intent, finish);
    }
  }

  public void goToActivity(final Class activity) {
    startActivity(new Intent(this.getBaseContext(), activity), true);
  }
  
  /**
   * setFlags replaces any flags on the intent with CLEAR_TOP; finishing here closes this screen
   * behind the new one.
   */
  public void startActivity(Intent intent, boolean finish) {
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    if (finish) {
      finish();
    }
  }

  /**
   * Delays the switch until the last status has shown for STATUS_DISP_TIME; for example, 120 ms
   * after statusTime it waits 80 ms, and after 250 ms it starts at once.
   */
  public void goToActivitySlowly(Class activity, boolean finish, Pair<String, String>... extraParam) {
    final long currentDisplayTime = System.currentTimeMillis() - statusTime;
    if (currentDisplayTime < STATUS_DISP_TIME) {
      goToActivitySlowly(activity, STATUS_DISP_TIME - currentDisplayTime, finish, extraParam);
    } else {
      goToActivitySlowly(activity, 0, finish, extraParam);
    }
  }

  public void goToActivitySlowly(Class activity) {
    goToActivitySlowly(activity, false);
  }

  private void finishSlowly() {
    finishSlowly(false);
  }

  private void quitSlowly() {
    finishSlowly(true);
  }

  /**
   * A quit checks against half the threshold but waits the same remainder: at 60 ms elapsed a quit
   * waits 140 ms, while at 150 ms it quits at once but a plain finish still waits 50 ms.
   */
  private void finishSlowly(final boolean quit) {
    final long currentDisplayTime = System.currentTimeMillis() - statusTime;
    if (currentDisplayTime < (quit ? STATUS_DISP_TIME / 2 : STATUS_DISP_TIME)) {
      final Handler handler = new Handler();
      handler.postDelayed(() -> {
        if (quit) {
          quitApp();
        } else {
          finish();
        }
      }, STATUS_DISP_TIME - currentDisplayTime);

    } else {
      if (quit) {
        quitApp();
      } else {
        finish();
      }
    }
  }

  /**
   * Removes the task from recents on API 21 and later; the flag makes onDestroy exit the process.
   */
  private void quitApp() {
    quitApp = true;
    if (Build.VERSION.SDK_INT >= 21) {
      finishAndRemoveTask();
    } else {
      finish();
    }
  }

  /**
   * The toast variants publish into the status journal instead; the text variants ignore the
   * context, and the third ignores the duration.
   */
  public void toast(Context context, int strResourceId) {
    publishStatus(context.getString(strResourceId));
  }

  public void toast(Context context, String text) {
    publishStatus(text);
  }

  public void toast(Context context, String text, int duration) {
    publishStatus(text);
  }

  public void showProgress(boolean display) {
    showProgress = display;
  }

  private void saveConnectedCarProfile() {
    // The stored profile is renamed from the PARAM_CAR_PROFILE extra when one is given, then
    // saved and applied as the current settings.
    CarConnectionProfile profile = ActivityConnectionSettings.getCurrentCarProfile(this);
    if (getIntent().getStringExtra(PARAM_CAR_PROFILE) != null) {
      profile.setName(getIntent().getStringExtra(PARAM_CAR_PROFILE));
    }
    ActivityConnectionSettings.saveCarConnectionProfile(this, profile);    
    ActivityConnectionSettings.updateConnectionSettings(this, profile);
  }

  /**
   * Reads the connection type from config, not from the static field. Only for BT with permission,
   * a car connect or reconnect, and the adapter off does it post an enable, recording
   * DISABLE_BT_ON_QUIT so cleanupBT can undo it.
   */
  private void enableBtIfNeeded(ConnectMode connectMode, AppConfig appConfig) {
    ConnectionType connectionType = ConnectionType.ofNullable(appConfig.getString(ConfigKey.CONNECTION_TYPE_ID));
    if (ConnectionType.BT != connectionType) {
      return;
    }
    if (!AppPermissionsHelper.isBluetoothConnectGranted(this)) {
      return;
    }
    if ((ConnectMode.CONNECT_CAR == connectMode || ConnectMode.RECONNECT_CAR == connectMode) &&
        !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
      final Handler handler = new Handler();
      handler.post(() -> {
        BluetoothAdapter.getDefaultAdapter().enable();
      });
      appConfig.setValue(ConfigKey.DISABLE_BT_ON_QUIT, true);
      appConfig.saveConfig();
    }
  }

  /**
   * Turns Bluetooth off on quit only when the flag was set, and clears the flag so this happens
   * once; without permission the flag stays set.
   */
  private void cleanupBT() {
    AppConfig appConfig = AppConfig.getInstance(this);
    if (appConfig.getBoolean(ConfigKey.DISABLE_BT_ON_QUIT)) {
      if (!AppPermissionsHelper.isBluetoothConnectGranted(this)) {
        return;
      }
      BluetoothAdapter.getDefaultAdapter().disable();
      appConfig.setValue(ConfigKey.DISABLE_BT_ON_QUIT, false);
      appConfig.saveConfig();
    }
  }

  /**
   * Pops candidates until one starts a ConnectTask, skipping any without a port config. If none
   * starts, the loop has ended on an empty queue or a cancellation, and the screen finishes
   * slowly.
   */
  private void tryNextProtocol() {

    ConnectMode connectMode = ConnectMode.ofNullable(getIntent().getStringExtra(PARAM_CONNECT_MODE));

    while (hasMoreProtocolsToTry() && !userCancelled) {
      ProtocolConfig protocolConfig = getNextProtocolToTry();
      String protocols = protocolConfig.getAdapterType() + "/" + 
          protocolConfig.getProtocolType();
      
      ((TextView)findViewById(R.id.tv_conn_info)).setText(getText(R.string.lbl_checking_protocol).toString() + ": " + protocols);
      log.info("Trying protocol: " + protocolConfig);
      try {
        PortConfig portConfig = readPortConfig(protocolConfig.getAdapterType(), 
            protocolConfig.getProtocolType());
        connectTask = new ConnectTask(
            this, 
            protocolConfig.getConnType(), 
            protocolConfig.getAdapterType(), 
            protocolConfig.getProtocolType(), 
            portConfig, 
            protocolConfig.getAdapterProps(),
            protocolConfig.getNetAdapterIp(),
            protocolConfig.getNetAdapterPort());

        connectTask.execute(connectMode);
        return;

      } catch (Exception e) {
        log.info("Protocol failed: " + protocolConfig);
      }
    }
    if (remainingProtocols.isEmpty() || userCancelled) {
      finishSlowly();
    }
  }

  /**
   * Matches a catalogue entry against the wanted settings; an AUTODETECT adapter or protocol acts
   * as a wildcard.
   */
  private boolean isProtocolApplicable(ProtocolConfig pc, ConnectionType ct,
      AdapterType at, ProtocolType pt, AdapterProperties ap, int modelYear) {

    if (ct != pc.getConnType()) {
      return false;
    }
    if (!(at == AUTODETECT || at == pc.getAdapterType())) {
      return false;
    }
    if (!(pt == ProtocolType.AUTODETECT || pt == pc.getProtocolType())) {
      return false;
    }
    // A positive year must lie within the protocol's year range; zero or a negative year skips
    // this check.
    if (modelYear > 0 && (modelYear < pc.getProtocolType().getFromModelYear() || 
        modelYear > pc.getProtocolType().getToModelYear())) {
      return false;
    }
    // From 2007 on, the D-CAN mode must match unless the wanted mode is AUTODETECT. For example,
    // year 2010 with MODE1 rejects DCAN_MODE2 entries, while year 2005 ignores the mode.
    if (modelYear >= 2007 && !(ap.getElmDcanMode() == ElmDcanMode.AUTODETECT || 
        ap.getElmDcanMode() == pc.getAdapterProps().getElmDcanMode())) {
      return false;
    }
    return true;
  }

  private boolean hasMoreProtocolsToTry() {
    return !remainingProtocols.isEmpty();
  }
  /**
   * Removes from the front, so queue order is attempt order.
   */
  private ProtocolConfig getNextProtocolToTry() {
    return remainingProtocols.remove(0);
  }
}
