package pl.pw.btool.utils;

import java.io.IOException;

public class ConnectionErrorChecker {
    private int brokenPipeCount;
    private int socketClosedCount;
    /**
     * Zero until reset(), so errors before then pass the 5 second check immediately.
     */
    private long lastReconnectTime;


    public void reset() {
        this.brokenPipeCount = 0;
        this.socketClosedCount = 0;
        this.lastReconnectTime = System.currentTimeMillis();
    }

    public void onException(IOException e) {
        // Messages containing "pipe" count as broken pipe; any other message, or none, counts as
        // socket closed.
        if (e.getMessage() != null && e.getMessage().contains("pipe"))
            brokenPipeCount++;
        else
            socketClosedCount++;
    }

    public boolean isFullReconnectNeeded() {
        // check if 'socket closed' error happened and at this point more than 5 seconds passed from last reset
        if (socketClosedCount > 0 && System.currentTimeMillis() - lastReconnectTime > 5000) {
            // Reset clears both counters and restarts the 5 second window, so one reconnect fires
            // per window.
            reset();
            return true;
        } else
            return false;
    }

    public boolean isFastReconnectNeeded() {
        if (brokenPipeCount > 0 && System.currentTimeMillis() - lastReconnectTime > 5000) {
            reset();
            return true;
        } else
            return false;
    }
}
