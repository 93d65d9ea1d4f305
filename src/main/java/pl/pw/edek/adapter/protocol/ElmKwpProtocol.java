/*
 * Sends KWP requests through an ELM327 adapter and turns its hex reply lines back into byte
 * frames. send() takes a request whose first three bytes are the header and the rest its data. It
 * issues ATSH only when the header changes, then sends just the data bytes. runCanReceiver() reads
 * lines until one is long enough to be a frame, recomputes its last byte with crc() and queues the
 * bytes for the response side.
 */
package pl.pw.edek.adapter.protocol;

import java.io.IOException;
import java.util.Arrays;

import pl.pw.edek.XorChecksumCalc;
import pl.pw.edek.adapter.exceptoins.AdapterException;
import pl.pw.edek.adapter.protocol.parser.ObdKwpMessageParser;

/**
 * ELM327 on the K-line (ISO 14230, fast init). The header 8n tt ss of a request goes to the adapter
 * with ATSH when it changes, the data as a hex line; the adapter takes at most 7 data bytes. With
 * headers on, each reply line is a whole frame, whose checksum is replaced by the XOR one.
 */
public class ElmKwpProtocol extends ElmDCanProtocol {

    /**
     * Run in this order at init; AT SP 5 selects protocol 5, the K-line fast-init setting this
     * class relies on.
     */
    public static final String INIT_COMMANDS[] = {"ATD", "ATE0", "ATS0", "ATL0", "ATAL", "AT H1", "AT SP 5"};

    /**
     * Last ATSH command sent, null until the first send, so the first request always sets the
     * header.
     */
    private String header;

    public ElmKwpProtocol() {
        super(ProtocolType.KWP2000S, new ObdKwpMessageParser(new XorChecksumCalc()));
    }

    @Override
    protected String[] getInitCommands() {
        return INIT_COMMANDS;
    }

    @Override
    public void send(byte[] request) throws IOException {
        // Formats the three header bytes as unsigned hex, for example 82 12 F1 giving
        // "ATSH8212F1".
        String newHeader = String.format("ATSH%02X%02X%02X", request[0], request[1], request[2]);
        // Comparing with the cached command skips a round trip when consecutive requests share a
        // header.
        if (!newHeader.equals(header)) {
            sendATCommandAndCheckResponse(newHeader, null, true);
            header = newHeader;
        }
        // The low six bits of the format byte give the data length, for example 0x82 & 0x3F = 2,
        // so bytes 3 and 4 are sent and the rest are dropped.
        sendCanTelegram(Arrays.copyOfRange(request, 3, 3 + (request[0] & 0x3F)));
    }

    @Override
    protected void runCanReceiver() throws IOException {
        // Keeps reading while input is waiting; if the data runs out before a frame-sized line,
        // nothing is queued.
        while (isDataAvailable()) {
            byte[] frame;
            try {
                // A hex line from the adapter, parsed to bytes.
                frame = takeHexLine("");
            } catch (AdapterException e) {
                // On an adapter error the method stops reading, and nothing from this call is
                // queued.
                System.out.printf("\nAdapterException " + e);
                return;
            }
            // Lines such as "BUS INIT: ...OK" are not frames.
            if (frame != null && frame.length > 3) {
                // The last byte is overwritten with crc() of all bytes before it, so the queued
                // frame ends in a checksum computed here.
                frame[frame.length - 1] = crc(Arrays.copyOf(frame, frame.length - 1));
                for (byte b : frame) {
                    putToResponseQueue(b);
                }
                // Only one frame is queued per call; later lines stay unread until the next call.
                return;
            }
        }
    }
}
