package pl.pw.btool;

import static org.robolectric.Shadows.shadowOf;
import static pl.pw.btool.config.AppConfig.ConfigKey.*;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import carsim.CarSimulator;
import carsim.SimCar;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.pw.btool.config.ActivityConnection;
import pl.pw.btool.config.AppConfig;

/**
 * Test helper: the car stand-in (ENET) on 127.0.0.1 with the given car, connected as a user
 * connects: settings NET/ENET/DCAN at its port, then ActivityConnection in CONNECT_CAR mode.
 * close() disconnects the same way and stops the stand-in.
 */
public class TestConnection implements Closeable {

    public final CarSimulator sim;

    public TestConnection(SimCar car) throws IOException {
        // a fall-back to the fixed adapter addresses of the connection table is refused (127.0.0.1:9)
        System.setProperty("socksProxyHost", "127.0.0.1");
        System.setProperty("socksProxyPort", "9");
        System.setProperty("socksNonProxyHosts", "127.0.0.1");
        sim = new CarSimulator(car, CarSimulator.Dialect.ENET).start(0);
        AppConfig cfg = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        cfg.getVersion(); // loads the settings now: a later first load would replace what is set here
        cfg.setValue(CONNECTION_TYPE_ID, "NET");
        cfg.setValue(ADAPTER_TYPE_ID, "ENET");
        cfg.setValue(PROTOCOL_TYPE_ID, "DCAN");
        cfg.setValue(WIFI_ADAPTER_IP, "127.0.0.1");
        cfg.setValue(WIFI_ADAPTER_PORT, sim.getPort());
        cfg.setValue(CAR_MODEL, "E90");
        cfg.setValue(CAR_YEAR, 2008);
        cfg.setValue(CAR_ENGINE, "N47");
        connection("CONNECT_CAR", true);
    }

    @Override
    public void close() throws IOException {
        try {
            connection("DISCONNECT", false);
        } finally {
            sim.close();
        }
    }

    private static void connection(String mode, boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(ActivityConnection.class,
                new Intent(app, ActivityConnection.class).putExtra("CONNECT_MODE", mode)).setup();
        if (!waitFor(() -> AppContext.getInstance().isCarConnected() == connected)) {
            throw new IllegalStateException(mode + " did not end with connected=" + connected);
        }
    }

    /**
     * The stored settings, read anew (AppConfig is process-wide): call before and after a test
     * so that what it sets reaches no other test.
     */
    public static AppConfig freshConfig() throws ReflectiveOperationException {
        Field instance = AppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppConfig cfg = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        cfg.getVersion();
        return cfg;
    }

    /**
     * Sleeps and runs the main looper in 20 ms steps (its clock advancing as much), at most 10 s,
     * until the condition holds; whether it does.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return condition.getAsBoolean();
    }
}
