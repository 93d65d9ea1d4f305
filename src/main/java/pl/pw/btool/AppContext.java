/*
 * Holds the process-wide car connection state as one eager singleton: the adapter, the engine ECU,
 * connection flags, the selected module and its ECU, and trip start data. Fields are volatile, so
 * values set by one thread are seen by the others, but checking several of them is not atomic.
 * ConnectionMonitor turns repeated I/O errors into a reconnect Intent for the registered screen.
 */
package pl.pw.btool;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import pl.pw.btool.config.ActivityConnection;
import pl.pw.btool.config.ActivityConnection.ConnectMode;
import pl.pw.btool.config.ConnectTask;
import pl.pw.btool.utils.ConnectionErrorChecker;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.MotorEcu;

/**
 * Process-wide state of the car connection, shared by the screens and their worker threads. The
 * connect task (config/ConnectTask) sets the adapter, the engine ECU and the connected flags.
 */
public class AppContext {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final AppContext INSTANCE = new AppContext();

    /**
     * One monitor for the whole process; screens register on it rather than creating their own.
     */
    private final ConnectionMonitor connectionMonitor = new ConnectionMonitor();
    private volatile CarAdapter adapter;
    private volatile MotorEcu motor;
    private volatile boolean adapterConnected;
    private volatile boolean carConnected;
    private volatile boolean moduleConnected;
    private volatile EcuType selectedModule;
    private volatile Ecu selectedModuleEcu;
    private volatile Long connectedTime;
    private volatile Long connectedMillage;

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public static boolean isBtool(Context ctx) {
        // True when the package name starts with "pl.pw.btool".
        return ctx.getPackageName().startsWith("pl.pw.btool");
    }

    public static boolean isLiteVersion(Context ctx) {
        // Decided by the build flavor alone.
        return "lite".equals(BuildConfig.FLAVOR);
    }

    /**
     * The full-version features need a valid licence.
     */
    public static boolean isFullVersion(Context ctx) {
        return LicenceChecker.isValid(ctx);
    }

    public CarAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(CarAdapter adapter) {
        this.adapter = adapter;
    }

    public MotorEcu getMotor() {
        return motor;
    }

    public void setMotor(MotorEcu motor) {
        this.motor = motor;
    }

    /** The adapter link is up (the car may not answer yet). */
    public boolean isAdapterConnected() {
        return adapterConnected;
    }

    public void setAdapterConnected(boolean adapterConnected) {
        this.adapterConnected = adapterConnected;
    }

    public boolean isCarConnected() {
        return carConnected;
    }

    public void setCarConnected(boolean carConnected) {
        this.carConnected = carConnected;
    }

    /** A module other than the engine is connected. */
    public boolean isModuleConnected() {
        return moduleConnected;
    }

    public void setModuleConnected(boolean moduleConnected) {
        this.moduleConnected = moduleConnected;
    }

    public EcuType getSelectedModule() {
        return selectedModule;
    }

    public void setSelectedModule(EcuType selectedModule) {
        this.selectedModule = selectedModule;
    }

    public Ecu getSelectedModuleEcu() {
        return selectedModuleEcu;
    }

    public void setSelectedModuleEcu(Ecu selectedModuleEcu) {
        this.selectedModuleEcu = selectedModuleEcu;
    }

    /** Epoch ms of the connection, null when not connected. */
    public Long getConnectedTime() {
        return connectedTime;
    }

    public void setConnectedTime(Long connectedTime) {
        this.connectedTime = connectedTime;
    }

    /** Mileage when the trip started; null or negative when not known. */
    public Long getConnectedMillage() {
        return connectedMillage;
    }

    public void setConnectedMillage(Long connectedMillage) {
        this.connectedMillage = connectedMillage;
    }

    public ConnectionMonitor getConnectionMonitor() {
        return connectionMonitor;
    }

    public interface ReconnectHandler {
        void onReconnectNeeded(Intent reconnectIntent);
    }

    /**
     * Watches the open screen's exchanges with the car. When they keep failing for more than five
     * seconds after the last good exchange or connect attempt (ConnectionErrorChecker), the
     * screen's handler gets an Intent opening the connection screen: a fast reconnect after a
     * broken pipe, a full reconnect after any other I/O error.
     */
    public static class ConnectionMonitor {
        /**
         * Every checker access goes through the synchronized methods below, since UI and worker
         * threads report here.
         */
        private final ConnectionErrorChecker checker = new ConnectionErrorChecker();
        private Context ctx;
        private ReconnectHandler handler;

        public synchronized void reset() {
            checker.reset();
        }

        /**
         * Holds one handler; a screen that registers replaces the previous one along with its
         * context.
         */
        public synchronized void setReconnectHandler(Context ctx, ReconnectHandler handler) {
            this.ctx = ctx;
            this.handler = handler;
        }

        public synchronized void onSuccess() {
            // A good exchange restarts the error window.
            checker.reset();
        }

        public synchronized void onException(IOException e) {
            checker.onException(e);
            // Full reconnect is checked first, so it wins when both apply; null means keep
            // waiting.
            ConnectMode mode = checker.isFullReconnectNeeded() ? ConnectMode.FULL_RECONNECT
                    : checker.isFastReconnectNeeded() ? ConnectMode.FAST_RECONNECT : null;
            // With no handler registered, the error is only counted.
            if (mode != null && handler != null) {
                handler.onReconnectNeeded(new Intent(ctx, ActivityConnection.class)
                        .putExtra(ActivityConnection.PARAM_CONNECT_MODE, mode.name()));
            }
        }

        /**
         * Told the outcome of every connect attempt: each one starts a new link, so the error
         * window starts again whatever the outcome.
         */
        public synchronized void postConnect(ConnectTask.ConnectStatus connectStatus) {
            checker.reset();
        }
    }
}
