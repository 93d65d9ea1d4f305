/*
 * Converts requests and replies between a KWP-style layout and ENET frames. In the KWP layout the
 * length sits in the low 6 bits of byte 0, or in byte 3 when those bits are zero. formatRequest
 * builds the outgoing frame and parseResponse turns a received frame back into a KWP-style reply
 * addressed to 0xF1. ENET frames carry no checksum, so addCrc and trimCrc return their input
 * unchanged and init always reports success. Incoming bytes are assembled into frames by the
 * ObdEnetMessageParser handed to the superclass.
 */
package pl.pw.edek.adapter.protocol;

import java.io.IOException;
import java.util.List;

import pl.pw.edek.adapter.protocol.parser.ObdEnetMessageParser;

public class ObdDCanEnetProtocol extends ObdProtocol {

    private static final byte TESTER_ADDR_F1 = (byte) 0xF1;
    private static final byte TESTER_ADDR_F4 = (byte) 0xF4;

    public final static DiagnosticProtocol.PortConfig PORT_CONFIG = new DiagnosticProtocol.PortConfig(0, DiagnosticProtocol.DataParity.NO_PARITY);

    public ObdDCanEnetProtocol() {
        super(ProtocolType.DCAN, PORT_CONFIG, new ObdEnetMessageParser());
    }

    // Wraps a KWP-style request into an ENET frame: 4-byte length, 2-byte control word, tester and target address
    public byte[] formatRequest(byte[] in) {
        if (in == null || in.length < 3) {
            throw new IllegalArgumentException("Empty request");
        }
        int dataStart = 3;
        // The low 6 bits give the data length. For example, {0x82, 0x12, 0xF1, 0x1A, 0x80} has
        // length 2 and data from index 3, which gives {0,0,0,4, 0,1, 0xF4,0x12, 0x1A,0x80}.
        int dataLength = in[0] & 0x3F;
        // A zero length means the length is in byte 3 and the data starts at byte 4; this form
        // must be at least 8 bytes long.
        if (dataLength == 0) {
            if (in.length < 8) {
                throw new RuntimeException(String.format("Malformed request :%s", in));
            }
            dataStart = 4;
            dataLength = in[3] & 0xFF;
        }
        byte dest = in[1];
        byte[] newData = new byte[dataLength + 8];
        newData[0] = 0;
        newData[1] = 0;
        newData[2] = 0;
        // The length field counts the two address bytes plus the data. Only its lowest byte is
        // written, so bytes 0 to 2 stay zero.
        newData[3] = (byte) (dataLength + 2);
        newData[4] = 0;
        newData[5] = 1;
        newData[6] = TESTER_ADDR_F4;
        newData[7] = dest;
        System.arraycopy(in, dataStart, newData, 8, dataLength);
        return newData;
    }

    public byte[] parseResponse(byte[] in) {
        if (in == null || in.length == 0) {
            return in;
        }
        // A frame needs 6 bytes before the address pair plus the in[3] bytes that byte 3 counts.
        // For example, in[3]=4 needs at least 10 bytes and gives size 2.
        if (in.length < 4 || in.length < (in[3] & 0xFF) + 6) {
            throw new RuntimeException(String.format("Malformed ECU response :%s", in));
        }
        int size = (in[3] & 0xFF) - 2;
        byte[] newData;
        // Sizes above 63 cannot fit in 6 header bits, so the reply uses header 0x80 and a separate
        // length byte. In both branches the ECU address from byte 6 goes into the source position.
        if (size > 63) {
            newData = new byte[size + 4];
            newData[0] = (byte) 0x80;
            newData[1] = TESTER_ADDR_F1;
            newData[2] = in[6];
            newData[3] = (byte) size;
            System.arraycopy(in, 8, newData, 4, size);
        } else {
            newData = new byte[size + 3];
            newData[0] = (byte) (size | 0x80);
            newData[1] = TESTER_ADDR_F1;
            newData[2] = in[6];
            System.arraycopy(in, 8, newData, 3, size);
        }
        return newData;
    }

    public byte[] addCrc(byte[] b) {
        return b;
    }

    public byte[] trimCrc(byte[] b) {
        return b;
    }

    public boolean init(AdapterProperties properties) throws IOException {
        return true;
    }

    public boolean isThisEchoMessage(byte[] request, byte[] response) {
        if (request == response) {
            return true;
        }
        if (request == null || response == null) {
            return false;
        }
        // Bytes 6 and 7 hold the address pair, so a reply whose address pair equals the request's
        // is treated as the echo.
        if (request.length > 7 && response.length > 7 && response[6] == request[6] && response[7] == request[7]) {
            return true;
        }
        // Otherwise the common prefix is compared, ignoring byte 5 (the low byte of the control
        // word).
        for (int i = 0; i < request.length && i < response.length; i++) {
            if (i != 5 && request[i] != response[i]) {
                return false;
            }
        }
        return true;
    }

    public List<byte[]> splitMessages(byte[] data) {
        return super.splitMessages(data);
    }
}
