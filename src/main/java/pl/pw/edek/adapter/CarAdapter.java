/*
 * Runs one request–reply exchange with an ECU over a raw stream pair. sendReceive wraps the
 * request through the protocol and writes it; readResponse then feeds the arriving bytes into the
 * protocol's parser until a whole message is assembled and passes the echo, sender and pending
 * filters. The constructor links the protocol back to this adapter, so the protocol can call
 * write(), read() and getTimeout(). Subclasses supply the adapter type, the adapter's own set-up
 * and shutdown, and may replace send() and receive(); exchanges share the read buffer and the
 * parser without locking, so they must run one at a time.
 */
package pl.pw.edek.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import pl.pw.edek.Const;
import pl.pw.edek.HexString;
import pl.pw.edek.adapter.exceptoins.AdapterInitializationException;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.DiagnosticProtocol;
import pl.pw.edek.adapter.protocol.parser.ObdMessageParser;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.EcuIncorrectResponseException;
import pl.pw.edek.interf.ecu.EcuNoResponseException;

/**
 * An adapter on a pair of streams, speaking one diagnostic protocol. Requests and replies are
 * KWP-style frames [format, target, source, (length), data] without checksum; the protocol turns
 * them into the wire form and back.
 */
public abstract class CarAdapter {
    /**
     * Wait for each receive() poll, kept short so that the overall deadline in readResponse is
     * checked often.
     */
    private static final long POLL_MS = 10;

    protected final InputStream is;
    protected final OutputStream os;
    protected final DiagnosticProtocol protocol;
    protected final CommLogger commLogger = new CommLogger();
    /**
     * Reused by every read(), which copies out only the n bytes actually read, so callers never
     * see stale bytes and get at most 256 bytes per call.
     */
    private final byte[] readBuffer = new byte[256];
    /**
     * volatile, so a close() on another thread is seen by a thread that polls isConnected().
     */
    private volatile boolean connected = true;
    /**
     * Reply window in ms for one attempt; a "response pending" reply extends it.
     */
    private int timeout;
    private int maxRepeatCount = Const.ADAPTER_REPEAT_COUNT_STANDARD;

    public CarAdapter(InputStream is, OutputStream os, DiagnosticProtocol protocol, AdapterProperties config) {
        this.is = is;
        this.os = os;
        this.protocol = protocol;
        // A configured timeout of zero or less falls back to ADAPTER_TIMEOUT_STANDARD, which is
        // 1000 ms.
        timeout = config.getAdapterTimeout() > 0 ? config.getAdapterTimeout() : Const.ADAPTER_TIMEOUT_STANDARD;
        // Done last so the protocol receives a fully set-up adapter; ElmDCanProtocol reaches
        // write(), read() and getTimeout() through this link.
        protocol.setAdapter(this);
    }

    public abstract AdapterType getAdapterType();

    public abstract boolean adapterInit(AdapterProperties config) throws IOException, AdapterInitializationException;

    public abstract void closeProtocol() throws IOException;

    /**
     * Sends the request and returns the ECU's positive reply. The echo of the request, replies of
     * other senders and "response pending" replies are skipped. No reply within the timeout, or a
     * busy reply, sends the request again, up to the repeat count. expectedLength is a hint of the
     * caller only: the reply's own length decides.
     */
    public byte[] sendReceive(byte[] request, int expectedLength) throws IOException, EcuException {
        // The protocol formats the frame and then appends its checksum. This wire form is built
        // once and resent unchanged on every attempt.
        byte[] frame = protocol.addCrc(protocol.formatRequest(request));
        for (int attempt = 0; ; attempt++) {
            // Logged on every attempt, so repeats show up in the log.
            commLogger.log("REQ " + HexString.asString(frame));
            send(frame);
            byte[] response = readResponse(request, frame);
            // A null status means no usable reply arrived within the window.
            ResponseStatus status = response == null ? null : protocol.getResponseStatus(request, response);
            if (status == ResponseStatus.RESPONSE_OK) {
                return response;
            }
            // Only silence or a busy reply is retried, and any other negative status is thrown at
            // once. With a maxRepeatCount of 2, attempts 0, 1 and 2 are sent, and the third
            // failure throws.
            boolean repeat = status == null || status == ResponseStatus.ERROR_ECU_BUSY_REPEAT_REQUEST;
            if (!repeat || attempt >= maxRepeatCount) {
                if (status == null) {
                    throw new EcuNoResponseException("No response to " + HexString.asString(request));
                }
                throw new EcuIncorrectResponseException(status, response);
            }
            // After silence the request goes out again at once, since the timeout has already
            // passed; a busy reply first waits the protocol's busy delay.
            if (status != null) {
                sleep(protocol.getWaitTimeForBusyEcu());
            }
        }
    }

    private byte[] readResponse(byte[] request, byte[] frame) throws IOException, EcuException {
        ObdMessageParser parser = protocol.getMessageParser();
        // Cleared so that bytes left over from an earlier exchange cannot start this reply.
        parser.reset();
        // The deadline is measured from after the send. Because receive() itself can wait up to
        // POLL_MS, the loop may run past the deadline by about that much.
        long deadline = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < deadline) {
            // A null or empty chunk is skipped, and polling continues until the deadline.
            byte[] in = receive(frame);
            for (int i = 0; in != null && i < in.length; i++) {
                parser.addByte(in[i]);
                if (!parser.isMessageComplete()) {
                    continue;
                }
                byte[] raw = parser.getRawMessage();
                // Reset at once, so the bytes after this message in the same chunk start a new
                // message.
                parser.reset();
                commLogger.log("RES " + HexString.asString(raw));
                // The adapter's echo of the frame just sent is compared with the wire form, not
                // the request, and dropped.
                if (protocol.isThisEchoMessage(frame, raw)) {
                    continue;
                }
                // Unwrapped to the KWP-style frame and stripped of its checksum before the address
                // and pending checks, so those checks see the same shape as the request.
                byte[] response = protocol.trimCrc(protocol.parseResponse(raw));
                // A message from another module on the bus is ignored, and reading goes on.
                if (!protocol.checkSenderAddress(request, response)) {
                    continue;
                }
                if (protocol.isResponsePending(request, response)) {
                    // A pending reply gives the ECU a new window of at least ADAPTER_TIMEOUT_MAX
                    // from now (5000 ms when the timeout is 1000) and stays within the same
                    // attempt.
                    deadline = System.currentTimeMillis() + Math.max(timeout, Const.ADAPTER_TIMEOUT_MAX);
                    continue;
                }
                return response;
            }
        }
        // Reached only after the deadline passes with no accepted message, which sendReceive
        // treats as no reply.
        return null;
    }

    /**
     * An overridable hook; the base class writes the frame as it is.
     */
    protected void send(byte[] msg) throws IOException {
        write(msg);
    }

    /**
     * The bytes that have arrived, after a short wait; ElmAdapter takes them from the protocol.
     */
    protected byte[] receive(byte[] request) throws IOException {
        return read(POLL_MS);
    }

    /**
     * Writes to the stream as it is; for protocols that speak to the adapter themselves.
     */
    public void write(byte[] data) throws IOException {
        os.write(data);
        os.flush();
    }

    /**
     * Reads what has arrived on the stream, waiting up to waitMs for it; empty when nothing came.
     * Polls available(), as not every stream blocks or ends its reads.
     */
    public byte[] read(long waitMs) throws IOException {
        long end = System.currentTimeMillis() + waitMs;
        // Sleeps in 2 ms steps while nothing is available, so the wait never goes much past
        // waitMs.
        while (is.available() <= 0) {
            if (System.currentTimeMillis() >= end) {
                return new byte[0];
            }
            sleep(2);
        }
        // Takes at most 256 bytes per call, and anything further stays in the stream for the next
        // call.
        int n = is.read(readBuffer, 0, readBuffer.length);
        // A result of -1 at end of stream also gives an empty array, so a closed stream looks the
        // same as silence.
        return n > 0 ? Arrays.copyOf(readBuffer, n) : new byte[0];
    }

    public DiagnosticProtocol getProtocol() {
        return protocol;
    }

    /** False once closed. An I/O error leaves it true: the callers go on and report each failure. */
    public boolean isConnected() {
        return connected;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Takes effect at the next readResponse. ElmDCanProtocol.isDataAvailable also reads this value
     * for each reply line.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * The number of resends after the first send, so 0 means the request is sent only once.
     */
    public void setMaxRepeatCount(int maxRepeatCount) {
        this.maxRepeatCount = maxRepeatCount;
    }

    public void close() throws IOException {
        // Set first, so isConnected() turns false even if closing the protocol or the streams
        // throws.
        connected = false;
        try {
            closeProtocol();
        } finally {
            is.close();
            os.close();
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it; the sleep itself just ends
            // early.
            Thread.currentThread().interrupt();
        }
    }
}
