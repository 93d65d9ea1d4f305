/*
 * Starts a CarSimulator on a free local port and writes NET connection settings that point at it
 * into the process-wide AppConfig. It then connects by running ActivityConnection in CONNECT_CAR
 * mode until AppContext reports the car connected; close() reverses this. The static helpers are
 * shared by the Robolectric tests: tracked screens, a fresh AppConfig load, text lookup, and
 * waitFor, which advances the main looper while background threads run. Tests must call reset()
 * after each test, because both the tracked screens and AppConfig's instance are static and would
 * otherwise carry over.
 */
package pl.pw.btool;

import static org.robolectric.Shadows.shadowOf;
import static pl.pw.btool.config.AppConfig.ConfigKey.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import carsim.CarSimulator;
import carsim.SimCar;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.pw.btool.config.ActivityConnection;
import pl.pw.btool.config.AppConfig;

/**
 * Test helper: the car stand-in on 127.0.0.1 with the given car, connected as a user connects:
 * settings NET with the adapter and protocol at its port, then ActivityConnection in CONNECT_CAR
 * mode. close() disconnects the same way and stops the stand-in. Also the screens a test starts
 * and the process-wide settings, both ended by reset() after each test.
 */
public class TestConnection implements Closeable {

    static {
        // a fall-back to the fixed adapter addresses of the connection table is refused (127.0.0.1:9)
        System.setProperty("socksProxyHost", "127.0.0.1");
        // Set in the static initializer, so these properties are in place before any constructor
        // of this class opens a connection.
        System.setProperty("socksProxyPort", "9");
        System.setProperty("socksNonProxyHosts", "127.0.0.1");
    }

    /**
     * Controllers registered through track() and start(). reset() ends those still alive and
     * clears the list.
     */
    private static final List<ActivityController<?>> SCREENS = new ArrayList<>();
    /**
     * Started on port 0, so it binds a free port; getPort() supplies the real one to the settings.
     */
    public final CarSimulator sim;

    public TestConnection(SimCar car) throws IOException {
        this(car, CarSimulator.Dialect.ENET, "ENET", "DCAN");
    }

    public TestConnection(SimCar car, CarSimulator.Dialect dialect, String adapterType, String protocol) throws IOException {
        sim = new CarSimulator(car, dialect).start(0);
        AppConfig cfg = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        cfg.getVersion(); // loads the settings now: a later first load would replace what is set here
        cfg.setValue(CONNECTION_TYPE_ID, "NET");
        cfg.setValue(ADAPTER_TYPE_ID, adapterType);
        cfg.setValue(PROTOCOL_TYPE_ID, protocol);
        cfg.setValue(WIFI_ADAPTER_IP, "127.0.0.1");
        // The simulator's actual port, so the app connects to this simulator and no other.
        cfg.setValue(WIFI_ADAPTER_PORT, sim.getPort());
        cfg.setValue(CAR_MODEL, "E90");
        cfg.setValue(CAR_YEAR, 2008);
        cfg.setValue(CAR_ENGINE, "N47");
        // Blocks until AppContext reports the car connected, or throws once waitFor gives up after
        // about 10 s.
        connection("CONNECT_CAR", true);
    }

    @Override
    public void close() throws IOException {
        try {
            // The finally block stops the simulator even when DISCONNECT does not end disconnected
            // and connection throws.
            connection("DISCONNECT", false);
        } finally {
            sim.close();
        }
    }

    /**
     * Builds and sets up the connection screen with the mode extra and waits for the connected
     * flag to match. This screen is not added to SCREENS, so reset() does not end it.
     */
    private static void connection(String mode, boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(ActivityConnection.class,
                new Intent(app, ActivityConnection.class).putExtra("CONNECT_MODE", mode)).setup();
        if (!waitFor(() -> AppContext.getInstance().isCarConnected() == connected)) {
            throw new IllegalStateException(mode + " did not end with connected=" + connected);
        }
    }

    /** The stored settings, read anew (AppConfig is process-wide). */
    public static AppConfig freshConfig() throws ReflectiveOperationException {
        // Drops the cached instance first so that getInstance builds a new one, and getVersion
        // forces the load from storage at once.
        dropConfig();
        AppConfig cfg = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        cfg.getVersion();
        return cfg;
    }

    /**
     * After each Robolectric test: ends the screens it started and drops AppConfig's instance
     * unread, so that no setting of it reaches another test (the next app would save them as its own).
     */
    public static void reset() throws ReflectiveOperationException {
        for (ActivityController<?> screen : SCREENS) {
            // Only screens not yet destroyed are taken through pause, stop and destroy, in that
            // lifecycle order.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        SCREENS.clear();
        dropConfig();
    }

    private static void dropConfig() throws ReflectiveOperationException {
        // The static field is found by the name "instance". Renaming it in AppConfig makes this
        // throw NoSuchFieldException, and every reset() and freshConfig() would then fail.
        Field instance = AppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The screen, which reset() ends. */
    public static <T extends Activity> ActivityController<T> track(ActivityController<T> screen) {
        SCREENS.add(screen);
        return screen;
    }

    /** The screen the intent names, created and resumed; reset() ends it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component name. The cast is unchecked, so a caller
        // expecting the wrong activity type fails only where the result is used.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return track(Robolectric.buildActivity(cls, intent).setup()).get();
    }

    /** The text of the screen's TextView, "" where there is none. */
    public static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /**
     * Sleeps and runs the main looper in 20 ms steps (its clock advancing as much), at most 10 s,
     * until the condition holds; whether it does.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        // 500 steps of 20 ms give the 10 s limit. The condition is checked before each step, so a
        // condition that already holds costs no sleep.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                // The real sleep lets background threads make progress; idleFor then runs the
                // main-looper tasks due within the next 20 ms of Robolectric's clock.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set. Each later sleep then throws at once, so the
                // remaining steps only advance the looper.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checked once more after the last step, so a condition met during that step still counts.
        return condition.getAsBoolean();
    }
}
