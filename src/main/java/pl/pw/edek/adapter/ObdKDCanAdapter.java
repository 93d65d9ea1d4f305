/*
 * Represents a CAN cable in OBD mode that needs no setup step and can slow down outgoing data to
 * match the protocol's byte separation time.
 */
package pl.pw.edek.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.DiagnosticProtocol;

/**
 * Represents CAN adapter in OBD mode.
 */
public class ObdKDCanAdapter extends CarAdapter {

    public ObdKDCanAdapter(InputStream is, OutputStream os, DiagnosticProtocol protocol, AdapterProperties config) {
        super(is, os, protocol, config);
    }

    @Override
    public AdapterType getAdapterType() {
        return AdapterType.OBD_KDCAN;
    }

    @Override
    public boolean adapterInit(AdapterProperties config) throws IOException {
        commLogger.log("INIT " + this.getClass().getSimpleName());
        // Nothing is configured here; after logging, initialisation always reports success.
        return true;
    }

    @Override
    public void closeProtocol() {
        commLogger.log("CLOSE " + this.getClass().getSimpleName());
    }

    @Override
    protected void send(byte[] msg) throws IOException {
        // With a separation time, each byte is written and flushed alone and followed by a pause,
        // so a 3-byte message at 5 sends three single bytes with a 5-unit pause after each one, 15
        // units in all.
        if (protocol.byteSeparationTime() > 0) {
            for (final byte b : msg) {
                os.write(b);
                os.flush();
                sleep(protocol.byteSeparationTime());
            }
        } else {
            super.send(msg);
        }
    }

    /**
     * An interrupt ends the pause early and is swallowed, so sending carries on with the next
     * byte.
     */
    private void sleep(int duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
        }
    }
}
