/*
 * A synchronous RequestSender: send() writes on the caller's thread through the protocol, so
 * start() and finish() have nothing to manage.
 */
package pl.pw.edek.adapter;

import java.io.IOException;

import pl.pw.edek.adapter.protocol.SendReceiveBytes;

/**
 * Hands each request straight to the protocol; has no thread.
 */
public class PassThroughRequestSender implements RequestSender {
    private final SendReceiveBytes senderReceiver;

    public PassThroughRequestSender(SendReceiveBytes senderReceiver) {
        this.senderReceiver = senderReceiver;
    }

    @Override
    public void send(byte[] msg) throws IOException {
        // Any I/O error from the write reaches the caller directly.
        senderReceiver.send(msg);
    }

    @Override
    public void start() {
    }

    @Override
    public void finish() {
    }
}
