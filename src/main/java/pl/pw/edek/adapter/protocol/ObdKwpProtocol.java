/*
 * Handles KWP2000 on a 9600-baud, even-parity port. formatRequest rewrites any request into the
 * 0xB8 form, which has an explicit length byte at index 3. parseResponse turns a reply back into
 * the compact form when its length fits in 6 bits. splitMessages cuts a byte stream into frames
 * using that length byte. The protected constructor lets subclasses supply their own protocol
 * type, port setting and parser.
 */
package pl.pw.edek.adapter.protocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.pw.edek.XorChecksumCalc;
import pl.pw.edek.adapter.protocol.parser.ObdKwpMessageParser;
import pl.pw.edek.adapter.protocol.parser.ObdMessageParser;

public class ObdKwpProtocol extends ObdProtocol {

    public final static DiagnosticProtocol.PortConfig PORT_CONFIG = new DiagnosticProtocol.PortConfig(9600, DiagnosticProtocol.DataParity.EVEN_PARITY);

    public ObdKwpProtocol() {
        super(ProtocolType.KWP2000S, PORT_CONFIG, new ObdKwpMessageParser(new XorChecksumCalc()));
    }

    protected ObdKwpProtocol(ProtocolType protocolType, DiagnosticProtocol.PortConfig portConfig, ObdMessageParser messageParser) {
        super(protocolType, portConfig, messageParser);
    }

    public byte[] formatRequest(byte[] in) {
        if (in == null || in.length < 3) {
            throw new IllegalArgumentException("Empty request");
        }
        int dataStart = 3;
        int dataLength = in[0] & 0x3F;
        // A request that already has the 0xB8 header is passed through. This must come before the
        // length is used, because 0xB8 & 0x3F is nonzero and would be read as a length.
        if (in[0] == (byte) 0xB8) {
            return in;
        }
        if (dataLength == 0) {
            if (in.length < 4) {
                throw new RuntimeException(String.format("Malformed request :%s", in));
            }
            dataStart = 4;
            dataLength = in[3] & 0xFF;
        }
        // For example, {0x82, 0x12, 0xF1, 0x1A, 0x80} becomes {0xB8, 0x12, 0xF1, 0x02, 0x1A,
        // 0x80}. The address bytes are copied in their original order.
        byte[] newData = new byte[dataLength + 4];
        newData[0] = (byte) 0xB8;
        newData[1] = in[1];
        newData[2] = in[2];
        newData[3] = (byte) dataLength;
        System.arraycopy(in, dataStart, newData, 4, dataLength);
        return newData;
    }

    public byte[] parseResponse(byte[] in) {
        if (in == null || in.length == 0) {
            return in;
        }
        if (in.length < 4) {
            throw new RuntimeException(String.format("Malformed ECU response :%s", in));
        }
        byte[] newData;
        // A length above 63 keeps the explicit length byte and only replaces the header with 0x80.
        if ((in[3] & 0xFF) > 63) {
            newData = new byte[in.length];
            System.arraycopy(in, 0, newData, 0, in.length);
            newData[0] = (byte) 0x80;
        } else {
            // Otherwise the length byte is dropped and folded into the header. For example, {0xB8,
            // 0xF1, 0x12, 0x02, 0x5A, 0x80, cs} becomes {0x82, 0xF1, 0x12, 0x5A, 0x80, cs}, and
            // any trailing checksum is copied along with the data.
            newData = new byte[in.length - 1];
            newData[0] = (byte) (in[3] | 0x80);
            newData[1] = in[1];
            newData[2] = in[2];
            System.arraycopy(in, 4, newData, 3, in.length - 4);
        }
        return newData;
    }

    public boolean init(AdapterProperties properties) throws IOException {
        return true;
    }

    public List<byte[]> splitMessages(byte[] data) {
        List<byte[]> result = new ArrayList<>();
        int i = 0;
        while (i + 3 < data.length) {
            // A frame is 4 header bytes plus the data plus 1 checksum byte. For example, a length
            // byte of 2 gives a 7-byte frame. When fewer than 4 bytes remain, they are not
            // returned.
            int len = ((data[i + 3] & 0xFF) + 3) + 2;
            byte[] msg = new byte[len];
            System.arraycopy(data, i, msg, 0, len);
            result.add(msg);
            i += len;
        }
        return result;
    }
}
