/*
 * Talks to an ELM327 in text mode: every command or data frame is written as an ASCII line ending
 * in CR, and the reply is read back line by line until the '>' prompt. Incoming characters collect
 * in input and readLine cuts lines out of it, while promptPending marks a sent line whose prompt
 * has not yet been seen. sendLine uses that flag to drain leftovers before writing, and receive()
 * uses it to decide whether the subclass's runCanReceiver should run. Subclasses supply the init
 * command list and the receiver that rebuilds a reply frame into responseQueue, from which
 * receive() hands bytes to the adapter's parser.
 */
package pl.pw.edek.adapter.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import pl.pw.edek.HexString;
import pl.pw.edek.XorChecksumCalc;
import pl.pw.edek.adapter.exceptoins.AdapterException;
import pl.pw.edek.adapter.exceptoins.AdapterInitializationException;
import pl.pw.edek.adapter.exceptoins.BusInitException;
import pl.pw.edek.adapter.exceptoins.NoDataException;
import pl.pw.edek.adapter.protocol.parser.ObdDCanMessageParser;
import pl.pw.edek.adapter.protocol.parser.ObdMessageParser;

/**
 * ELM327 text dialogue: commands and hex data go out as lines ending in CR; the adapter answers
 * with lines and then its '>' prompt. Requests are KWP-style frames taken apart by send();
 * runCanReceiver() reads the reply lines and queues the rebuilt frame, with an XOR checksum, for
 * receive().
 */
public abstract class ElmDCanProtocol extends DiagnosticProtocol {

    public final static DiagnosticProtocol.PortConfig PORT_CONFIG = new DiagnosticProtocol.PortConfig(38400, DiagnosticProtocol.DataParity.NO_PARITY);
    /**
     * Wait in ms for each line of an AT answer, and for each leftover line drained before a send.
     */
    private static final long AT_TIMEOUT = 2000;
    /**
     * Pause used when receive() has nothing, so the adapter's read loop does not spin.
     */
    private static final long POLL_MS = 10;

    /**
     * Bytes of rebuilt reply frames waiting for the next receive(); putToResponseQueue fills it,
     * and receive() empties it in one go.
     */
    private final ByteArrayOutputStream responseQueue = new ByteArrayOutputStream();
    /**
     * Characters read from the adapter but not yet cut into lines. It is kept between calls, so a
     * line split across two reads is joined.
     */
    private final StringBuilder input = new StringBuilder();
    /**
     * One line of look-ahead, filled by isDataAvailable and consumed by takeHexLine; null when
     * none is held.
     */
    private String nextLine;
    /**
     * True from the writing of a line until its '>' prompt is read.
     */
    private boolean promptPending;

    public ElmDCanProtocol() {
        // Defaults to the D-CAN type with a D-CAN parser that checks an XOR checksum over each
        // queued frame.
        this(ProtocolType.DCAN, new ObdDCanMessageParser(new XorChecksumCalc()));
    }

    protected ElmDCanProtocol(ProtocolType type, ObdMessageParser parser) {
        super(type, PORT_CONFIG, parser);
    }

    /**
     * init() sends these in order, and each one must be accepted.
     */
    protected abstract String[] getInitCommands();

    /**
     * Runs inside receive() while the lock is held, and only when the queue is empty and a prompt
     * is still due.
     */
    protected abstract void runCanReceiver() throws IOException, InterruptedException;

    /**
     * The frame stays KWP-style; send() turns it into adapter lines.
     */
    public byte[] formatRequest(byte[] request) {
        return request;
    }

    public byte[] parseResponse(byte[] response) {
        // Replies already arrive as rebuilt frames from the queue, so nothing is unwrapped here.
        return response;
    }

    public boolean init(AdapterProperties config) throws IOException, AdapterInitializationException {
        // The first rejected command stops set-up; config is not read here.
        for (String cmd : getInitCommands()) {
            // With failOnError false, a rejection comes back as false and is reported with the
            // command's name.
            if (!sendATCommandAndCheckResponse(cmd, null, false)) {
                throw new AdapterInitializationException("Adapter rejected " + cmd);
            }
        }
        return true;
    }

    /**
     * The streams belong to the adapter, which closes them.
     */
    public void close() {
    }

    @Override
    public synchronized byte[] receive() throws IOException {
        // Reads from the adapter only when nothing is queued and a sent line still awaits its
        // prompt; otherwise the queued bytes go out first.
        if (responseQueue.size() == 0 && promptPending) {
            try {
                runCanReceiver();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and whatever the receiver has queued so far is
                // still returned.
                Thread.currentThread().interrupt();
            }
        }
        // Hands back everything queued and empties the queue, so each byte reaches the parser
        // exactly once.
        byte[] result = responseQueue.toByteArray();
        responseQueue.reset();
        // An empty result sleeps POLL_MS, so CarAdapter, which keeps calling this until its
        // deadline, does not spin.
        if (result.length == 0) {
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return result;
    }

    /**
     * Sends an AT command and reads its answer up to the prompt. It succeeds when the answer has no
     * "?" or ERROR in it; a failure throws if failOnError is set. Every caller passes null as
     * expected.
     */
    protected synchronized boolean sendATCommandAndCheckResponse(String cmd, String expected, boolean failOnError) throws IOException {
        // sendLine first drains any unfinished earlier answer, so the lines read next belong to
        // this command.
        sendLine(cmd);
        StringBuilder answer = new StringBuilder();
        // Stops at the prompt, or after AT_TIMEOUT passes with no new line; the lines are joined
        // with spaces.
        for (String line = readLine(AT_TIMEOUT); line != null && !line.equals(">"); line = readLine(AT_TIMEOUT)) {
            answer.append(line).append(' ');
        }
        String text = answer.toString();
        // If promptPending is still true, the prompt never came, which counts as a failure even
        // when the text is clean. For example, "OK" followed by ">" succeeds, while "?" fails.
        boolean ok = !promptPending && !text.contains("?") && !text.contains("ERROR");
        if (!ok && failOnError) {
            throw new AdapterException(cmd + ": " + text);
        }
        return ok;
    }

    /**
     * Sends the bytes as one hex line; the adapter frames them and prints the replies.
     */
    protected void sendCanTelegram(byte[] data) throws IOException {
        sendLine(HexString.asString(data, true));
    }

    /**
     * Sends the data of a KWP-style request as ISO-TP frames, with auto formatting off: a first
     * frame (1L LL + 5 bytes), then consecutive frames (2n + up to 6 bytes) once the adapter has
     * shown the flow control of the ECU and its prompt.
     */
    protected void sendMultiFrameData(byte[] request) throws IOException {
        // The low six bits of the format byte give the data length. A 0 there means a separate
        // length byte at index 3 follows target and source.
        boolean lenByte = (request[0] & 0x3F) == 0;
        int len = lenByte ? request[3] & 0xFF : request[0] & 0x3F;
        // For example, format 0x80, target, source, length 0x0C and then 12 data bytes give
        // lenByte true, len 12, and data taken from index 4.
        byte[] data = Arrays.copyOfRange(request, lenByte ? 4 : 3, (lenByte ? 4 : 3) + len);
        byte[] frame = new byte[7];
        // The first frame has high nibble 1, then the length split across the low nibble and the
        // next byte. len is at most 255 here, so that nibble is always 0, and len must be at least
        // 5 so that five data bytes fill the frame to 7.
        frame[0] = (byte) (0x10 | (len >> 8));
        frame[1] = (byte) len;
        System.arraycopy(data, 0, frame, 2, 5);
        sendCanTelegram(frame);
        // Continuing the example, len 12 gives frame 21 carrying bytes 5 to 10, then frame 22
        // carrying byte 11; the sequence nibble wraps to 0 after 15.
        for (int pos = 5, seq = 1; pos < len; pos += 6, seq++) {
            frame = new byte[1 + Math.min(6, len - pos)];
            frame[0] = (byte) (0x20 | (seq & 0x0F));
            System.arraycopy(data, pos, frame, 1, frame.length - 1);
            // Each frame goes through sendLine, which first drains up to the previous prompt, so
            // the flow-control lines after the first frame are read and dropped before the next
            // frame goes out.
            sendCanTelegram(frame);
        }
    }

    /**
     * Waits up to the adapter's timeout for the next reply line; false once the prompt has come.
     */
    protected boolean isDataAvailable() throws IOException {
        // Reads only when no line is held and a prompt is still due; after the prompt this returns
        // false without touching the adapter.
        if (nextLine == null && promptPending) {
            // Waits for the adapter's reply timeout rather than AT_TIMEOUT, since this is ECU
            // data.
            String line = readLine(getAdapter().getTimeout());
            // The prompt is not kept, so the next call sees promptPending false and reports no
            // more data. A timeout also gives false but leaves promptPending true.
            nextLine = ">".equals(line) ? null : line;
        }
        return nextLine != null;
    }

    /**
     * The reply line as [source (low byte of the CAN id 6SS), target, PCI, data...]; null for a
     * line that is not a CAN frame.
     */
    protected byte[] recieveCanTelegram() throws AdapterException {
        // With a 0 put before the 3-digit id, the id's low byte is the line's second byte.
        byte[] line = takeHexLine("0");
        // For example, the line "612 F1 02 50 03" becomes the hex string "0612F1025003", which is
        // the bytes 06 12 F1 02 50 03, and is returned as 12 F1 02 50 03.
        return line == null || line.length < 2 ? null : Arrays.copyOfRange(line, 1, line.length);
    }

    /**
     * The line found by isDataAvailable() as bytes, after prefix; null if it is not hex. An error
     * word of the adapter is thrown instead.
     */
    protected byte[] takeHexLine(String prefix) throws AdapterException {
        String line = nextLine;
        // The line is consumed even when it turns out not to be hex, so one bad line cannot block
        // the lines after it.
        nextLine = null;
        if (line == null) {
            return null;
        }
        // Checked from the most specific case down, so a "BUS INIT: ...ERROR" line gives
        // BusInitException rather than the generic AdapterException.
        if (line.contains("NO DATA")) {
            throw new NoDataException(line);
        }
        if (line.contains("INIT") && line.contains("ERROR")) {
            throw new BusInitException(line);
        }
        if (line.contains("ERROR") || line.contains("STOPPED") || line.contains("UNABLE") || line.contains("BUFFER FULL") || line.equals("?")) {
            throw new AdapterException(line);
        }
        // Whitespace is removed so that spaced "41 0C" and packed "410C" parse alike. An odd digit
        // count after the prefix, or any non-hex character, gives null.
        String hex = prefix + line.replaceAll("\\s", "");
        return hex.matches("([0-9A-Fa-f]{2})+") ? HexString.toBytes(hex) : null;
    }

    protected void putToResponseQueue(byte b) {
        // Bytes reach receive() in the order they are written, and the stream grows as needed.
        responseQueue.write(b);
    }

    /**
     * Writes one line once the adapter has shown its prompt for the previous one; what comes
     * before that prompt is dropped.
     */
    private synchronized void sendLine(String line) throws IOException {
        // Drains until the prompt, which makes readLine clear promptPending, or until AT_TIMEOUT
        // passes with nothing. After a timeout, the new line is still sent.
        while (promptPending && readLine(AT_TIMEOUT) != null) {
            // rest of an earlier answer
        }
        // Drops any look-ahead line held from the earlier answer, so isDataAvailable starts fresh
        // on this line's answer.
        nextLine = null;
        getAdapter().write((line + "\r").getBytes(StandardCharsets.US_ASCII));
        // Set after the write, so the following readLine calls belong to this line's answer.
        promptPending = true;
    }

    /**
     * The next non-empty line, or ">" for the prompt; null when nothing came within waitMs.
     */
    private String readLine(long waitMs) throws IOException {
        long end = System.currentTimeMillis() + waitMs;
        while (true) {
            int i = 0;
            // Finds the first CR, LF or '>' in the buffered text.
            while (i < input.length() && "\r\n>".indexOf(input.charAt(i)) < 0) {
                i++;
            }
            if (i < input.length()) {
                boolean prompt = input.charAt(i) == '>';
                String line = input.substring(0, i).trim();
                // A prompt directly after text stays in the buffer, so this call returns the text
                // and the next call returns ">". Both "OK\r>" and "OK>" give "OK" and then ">".
                input.delete(0, prompt && !line.isEmpty() ? i : i + 1);
                if (!line.isEmpty()) {
                    return line;
                }
                if (prompt) {
                    promptPending = false;
                    return ">";
                }
                // Blank pieces, such as the gap between a CR and its LF, are skipped.
                continue;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            // Waits up to the remaining time for more characters. An empty read makes the next
            // pass find no time left and return null.
            input.append(new String(getAdapter().read(left), StandardCharsets.US_ASCII));
        }
    }
}
