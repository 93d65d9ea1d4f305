/*
 * Drives an ELM327 adapter by passing initialisation, closing and reading to the diagnostic
 * protocol, while outgoing requests go through a RequestSender chosen in the constructor. Closing
 * the adapter runs the base close first and then tells the sender to finish, which ends the
 * wake-up thread when one is running.
 */
package pl.pw.edek.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.pw.edek.adapter.exceptoins.AdapterInitializationException;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.DiagnosticProtocol;
import pl.pw.edek.adapter.protocol.ProtocolType;

/**
 * Reprezentuje adapter Elm327
 */
public class ElmAdapter extends CarAdapter {
    /**
     * Set once in the constructor and used by every send; the protocol itself is passed to it as
     * the byte channel.
     */
    private RequestSender requestSender;

    public ElmAdapter(InputStream is, OutputStream os, DiagnosticProtocol protocol, AdapterProperties config) {
        super(is, os, protocol, config);
        boolean customWakeup = config.isKwpCustomWakeup();
        // Only KWP2000S with the custom wakeup set gets a sender that wakes the ECU in the
        // background; every other protocol sends requests straight through. The sender thread
        // starts here, before adapterInit, and runs until close().
        if (protocol.getType() != ProtocolType.KWP2000S || !customWakeup) {
            requestSender = new PassThroughRequestSender(protocol);
        } else {
            requestSender = new WakeUpRequestSender(protocol);
        }
        requestSender.start();
    }

    @Override
    public AdapterType getAdapterType() {
        return AdapterType.ELM327;
    }

    @Override
    public boolean adapterInit(AdapterProperties config) throws IOException, AdapterInitializationException {
        commLogger.log("INIT " + this.getClass().getSimpleName());
        // The adapter needs no setup of its own, so the result of protocol.init is returned as the
        // result of adapter initialisation.
        return protocol.init(config);
    }

    @Override
    public void closeProtocol() throws IOException {
        commLogger.log("Closing " + this.getClass().getSimpleName());
        // Errors from closing the protocol are printed and not rethrown.
        try {
            protocol.close();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void send(byte[] msg) throws IOException {
        requestSender.send(msg);
    }

    @Override
    public byte[] receive(byte[] request) throws IOException {
        // The request argument is not used; the reply is read straight from the protocol.
        return protocol.receive();
    }

    @Override
    public void close() throws IOException {
        // For the wake-up sender, finish only sets a flag, so its thread stops after its current
        // loop pass rather than at once.
        super.close();
        if (requestSender != null) {
            requestSender.finish();
        }
    }
}
