/*
 * Base class for a diagnostic protocol that frames requests, checks checksums and reads the
 * service id, status and addresses at fixed header positions in request and response bytes. The
 * checksum calculator comes from the message parser given at construction, and the adapter is
 * attached later through setAdapter. The protocol does no raw I/O itself: its send and receive
 * throw, and bytes move through the adapter instead. Subclasses supply request formatting,
 * response parsing, init and close, and may override the address, echo and timing hooks.
 */
package pl.pw.edek.adapter.protocol;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import pl.pw.edek.ChecksumCalc;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.exceptoins.AdapterInitializationException;
import pl.pw.edek.adapter.protocol.parser.ObdMessageParser;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.CrcException;
import pl.pw.edek.interf.ecu.EcuIncorrectResponseException;

/**
 * Provides diagnostic protocol implementation.
 * Does not store the streams; they are held by the adapter.
 */
public abstract class DiagnosticProtocol implements Closeable, SendReceiveBytes {
    /**
     * Returned by getWaitTimeForBusyEcu unless a subclass overrides it.
     */
    private static final long WAIT_TIME_FOR_BUSY_ECU = 250;
    private ProtocolType type;
    private PortConfig portConfig;
    private ObdMessageParser parser;
    private CarAdapter adapter;
    private ChecksumCalc checksumCalc;

    public DiagnosticProtocol(ProtocolType type, PortConfig portConfig, ObdMessageParser parser) {
        this.type = type;
        this.portConfig = portConfig;
        this.parser = parser;
        checksumCalc = parser.getCrcCalc();
    }

    public ProtocolType getType() {
        return type;
    }

    public PortConfig getPortConfig() {
        return portConfig;
    }

    public CarAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(CarAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void send(byte[] msg) throws IOException {
        // Both byte-level calls fail on purpose, so any traffic must go through the adapter that
        // holds the streams.
        throw new UnsupportedOperationException("Use adapter.send");
    }

    @Override
    public byte[] receive() throws IOException {
        throw new UnsupportedOperationException("Use adapter.receive");
    }

    /**
     * The result is one byte longer than the input, with the checksum of the whole input appended;
     * for example, two data bytes give three, the last being crc(msg).
     */
    public byte[] addCrc(byte[] msg) {
        byte[] result = new byte[msg.length + 1];
        System.arraycopy(msg, 0, result, 0, msg.length);
        result[msg.length] = crc(msg);
        return result;
    }

    public byte[] trimCrc(byte[] response) throws CrcException {
        return checksumCalc.trimCrc(response);
    }

    public byte crc(byte[] data) {
        return checksumCalc.crc(data);
    }

    public abstract byte[] formatRequest(byte[] request);

    public abstract byte[] parseResponse(byte[] response);

    /**
     * Splits a response into separate messages; by default the response is returned as a single message.
     */
    public List<byte[]> splitMessages(byte[] response) {
        // Arrays.asList gives a fixed-size, one-element list holding the response array itself.
        return Arrays.asList(response);
    }

    /**
     * A positive reply carries the request id plus 0x40, so request service 0x1A expects 0x5A. A
     * reply id of 0x7F maps its status byte to a ResponseStatus, and any other id is reported as
     * unknown.
     */
    public ResponseStatus getResponseStatus(byte[] request, byte[] response) throws EcuIncorrectResponseException {
        byte reqId = getReqId(request);
        byte resId = getResId(response);

        if (resId == reqId + 0x40) {
            return ResponseStatus.RESPONSE_OK;
        } else if (resId == (byte) 0x7F) { // negative response
            return ResponseStatus.forCode(getRespStatus(response));
        } else {
            return ResponseStatus.ERROR_UNKNOWN_RESPONSE_ID;
        }
    }

    /**
     * Only a negative reply whose status is the response-pending code counts as pending; null or
     * short replies give 0 and so return false.
     */
    public boolean isResponsePending(byte[] request, byte[] response) {
        if (getResId(response) == (byte) 0x7F) {
            if (getRespStatus(response) == ResponseStatus.ERROR_ECU_REQUEST_CORRECTLY_RECEIVED__RESPONSE_PENDING.getCode()) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the low six bits of the first byte are zero, the header is one byte longer, so the id
     * sits at index 4 instead of 3; a first byte of 0x82 gives 2, so index 3 is used.
     */
    private byte getReqId(byte[] request) {
        if ((request[0] & 0x3F) == 0) {
            return request[4];
        } else {
            return request[3];
        }
    }

    /**
     * A null or empty response gives 0, which matches neither a positive id nor 0x7F.
     */
    private byte getResId(byte[] response) {
        if (response != null && response.length > 0) {
            if ((response[0] & 0x3F) == 0) {
                return response[4];
            } else {
                return response[3];
            }
        } else {
            return 0;
        }
    }

    /**
     * The status byte follows the id, at index 5 or 6, using the same header rule; responses of 5
     * bytes or fewer give 0.
     */
    private byte getRespStatus(byte[] response) {
        if (response != null && response.length > 5) {
            if ((response[0] & 0x3F) == 0) {
                return response[6];
            } else {
                return response[5];
            }
        } else {
            return 0;
        }
    }

    public ObdMessageParser getMessageParser() {
        return parser;
    }

    /**
     * Checks if addresses defined in request and response match.
     */
    public boolean checkSenderAddress(byte[] request, byte[] response) {
        // Compares byte 1 of the request with byte 2 of the response; arrays too short for these
        // give 0 on that side.
        return getRequestReceiverAddress(request) == getResponseSenderAddress(response);
    }

    /**
     * Retrieves ECU id targeted in request.
     */
    protected byte getRequestReceiverAddress(byte[] request) {
        return request.length > 1 ? request[1] : 0;
    }

    /**
     * Retrieves sender ECU id from the response.
     */
    protected byte getResponseSenderAddress(byte[] response) {
        return response.length > 2 ? response[2] : 0;
    }

    /**
     * A received message counts as an echo only when it is byte-for-byte equal to the request.
     */
    public boolean isThisEchoMessage(byte[] request, byte[] receivedMsg) {
        return Arrays.equals(request, receivedMsg);
    }

    /**
     * A value of 0 lets ObdKDCanAdapter write the whole message at once; subclasses return a
     * positive value to pace the bytes.
     */
    public int byteSeparationTime() {
        return 0;
    }

    public long getWaitTimeForBusyEcu() {
        return WAIT_TIME_FOR_BUSY_ECU;
    }

    public abstract boolean init(AdapterProperties config) throws IOException, AdapterInitializationException;

    @Override
    public abstract void close() throws IOException;

    public static enum DataParity {
        NO_PARITY,
        DD_PARITY,
        EVEN_PARITY,
        MARK_PARITY,
        SPACE_PARITY
    }

    /**
     * Immutable pair of baud rate and parity for the serial port the protocol runs on.
     */
    public static class PortConfig{
        private final int baudrate;
        private final DataParity parity;

        public PortConfig(int baudrate, DataParity parity) {
            this.baudrate = baudrate;
            this.parity = parity;
        }

        public int getBaudrate() {
            return baudrate;
        }

        public DataParity getParity() {
            return parity;
        }
    }
}
