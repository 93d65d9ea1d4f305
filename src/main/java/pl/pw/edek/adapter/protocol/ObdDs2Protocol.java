/*
 * Handles the DS2 protocol on a 9600-baud, even-parity port. Requests and replies pass through
 * unchanged, and received bytes are framed by a DS2 parser using an XOR checksum. The outcome of a
 * reply is read from its third byte, which is the first byte after the address and the total
 * length. A busy ECU maps to a repeat-request status, and getWaitTimeForBusyEcu supplies the pause
 * used before repeating.
 */
package pl.pw.edek.adapter.protocol;

import java.io.IOException;

import pl.pw.edek.XorChecksumCalc;
import pl.pw.edek.adapter.protocol.parser.ObdDs2MessageParser;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.EcuIncorrectResponseException;

public class ObdDs2Protocol extends ObdProtocol {

    private static final byte DS2_RESP_STATUS_OK = (byte) 0xA0; // OK
    private static final byte DS2_RESP_STATUS_REPEAT_REQ = (byte) 0xA1; // Module Busy. Repeat later
    private static final byte DS2_RESP_STATUS_REJECTED = (byte) 0xA2; // Rejected
    private static final byte DS2_RESP_STATUS_INCORRECT_PARAM = (byte) 0xB0; // Incorrect Parameter
    private static final long WAIT_TIME_FOR_BUSY_ECU = 500;

    public final static DiagnosticProtocol.PortConfig PORT_CONFIG = new DiagnosticProtocol.PortConfig(9600, DiagnosticProtocol.DataParity.EVEN_PARITY);

    public ObdDs2Protocol() {
        super(ProtocolType.DS2, PORT_CONFIG, new ObdDs2MessageParser(new XorChecksumCalc()));
    }

    public boolean isResponsePending(byte[] sent, byte[] last) {
        return false;
    }

    public byte[] formatRequest(byte[] in) {
        return in;
    }

    public byte[] parseResponse(byte[] in) {
        return in;
    }

    public ResponseStatus getResponseStatus(byte[] sent, byte[] last) throws EcuIncorrectResponseException {
        // A null or too-short reply yields 0, which falls to the default unknown status, as does
        // any other byte not listed.
        switch (getResId(last)) {
            case DS2_RESP_STATUS_OK:
                return ResponseStatus.RESPONSE_OK;
            case DS2_RESP_STATUS_REPEAT_REQ:
                return ResponseStatus.ERROR_ECU_BUSY_REPEAT_REQUEST;
            case DS2_RESP_STATUS_REJECTED:
                return ResponseStatus.ERROR_ECU_GENERAL_REJECT;
            default:
                return ResponseStatus.ERROR_UNKNOWN_RESPONSE_ID;
        }
    }

    public boolean checkSenderAddress(byte[] sent, byte[] last) {
        return true;
    }

    @Override
    public int byteSeparationTime() {
        return 5;
    }

    @Override
    public long getWaitTimeForBusyEcu() {
        return WAIT_TIME_FOR_BUSY_ECU;
    }

    public boolean init(AdapterProperties properties) throws IOException {
        return true;
    }

    private byte getResId(byte[] buff) {
        // Index 2 is the first byte after the address and the telegram length, where DS2 replies
        // carry their status.
        return buff == null || buff.length <= 2 ? 0 : buff[2];
    }
}
