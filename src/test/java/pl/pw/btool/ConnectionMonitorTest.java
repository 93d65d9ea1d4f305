/*
 * Drives AppContext.ConnectionMonitor directly, with a reconnect handler that collects the intents
 * the monitor hands out instead of starting screens. Each monitor() is new and never reset, so its
 * first error falls outside the five-second window and triggers a reconnect. A reconnect or a
 * successful exchange restarts the window, and an error inside the window hands nothing.
 */
package pl.pw.btool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.pw.btool.config.ActivityConnection;

@RunWith(RobolectricTestRunner.class)
public class ConnectionMonitorTest {

    /**
     * Every intent the monitor hands to the reconnect handler, in order. handedMode reads them by
     * index, and the list is shared across the monitors of one test.
     */
    private final List<Intent> handed = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        TestConnection.reset();
    }

    /** A monitor never reset: its five-second window has long passed. */
    private AppContext.ConnectionMonitor monitor() {
        AppContext.ConnectionMonitor monitor = new AppContext.ConnectionMonitor();
        monitor.setReconnectHandler(RuntimeEnvironment.getApplication(), handed::add);
        return monitor;
    }

    /**
     * Also asserts that the intent targets ActivityConnection, then returns its connect-mode
     * extra.
     */
    private String handedMode(int i) {
        Intent intent = handed.get(i);
        assertEquals(ActivityConnection.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra(ActivityConnection.PARAM_CONNECT_MODE);
    }

    @Test
    public void brokenPipeAsksForFastAndOtherErrorsForFullReconnect() {
        AppContext.ConnectionMonitor monitor = monitor();
        monitor.onException(new IOException("Broken pipe"));
        assertEquals("FAST_RECONNECT", handedMode(0));
        // the reconnect restarted the window: errors right after it hand nothing
        monitor.onException(new IOException("Socket closed"));
        assertEquals(1, handed.size());

        // A fresh monitor each time, so each error lies outside its window. Their intents land at
        // indices 1 and 2 of the shared list.
        monitor().onException(new IOException("Socket closed"));
        assertEquals("FULL_RECONNECT", handedMode(1));
        monitor().onException(new IOException()); // no message: not a broken pipe
        assertEquals("FULL_RECONNECT", handedMode(2));
    }

    @Test
    public void aGoodExchangeRestartsTheWindow() {
        AppContext.ConnectionMonitor monitor = monitor();
        // onSuccess restarts the window, so the error right after it falls inside the window and
        // the handler receives nothing.
        monitor.onSuccess();
        monitor.onException(new IOException("Socket closed"));
        assertTrue(handed.isEmpty());
    }
}
