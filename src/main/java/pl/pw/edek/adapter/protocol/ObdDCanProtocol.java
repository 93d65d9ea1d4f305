/*
 * Speaks to a K+DCAN cable that takes frames exactly as built, so formatting and parsing are
 * identity. There is no init handshake. The caller picks the line speed by passing one of the two
 * port settings to the constructor.
 */
package pl.pw.edek.adapter.protocol;

import java.io.IOException;

import pl.pw.edek.XorChecksumCalc;
import pl.pw.edek.adapter.protocol.parser.ObdDCanMessageParser;

/**
 * K+DCAN cable frames sent as they are, 8n tt ss data or 80 tt ss len data, with an XOR checksum:
 * D-CAN, and the older KWP on the K-line (DS2_KWP).
 */
public class ObdDCanProtocol extends ObdProtocol {

    /**
     * Serial settings for D-CAN: 115200 baud, no parity.
     */
    public final static DiagnosticProtocol.PortConfig PORT_CONFIG = new DiagnosticProtocol.PortConfig(115200, DiagnosticProtocol.DataParity.NO_PARITY);
    /**
     * Serial settings for the K-line protocols: 10400 baud, no parity.
     */
    public final static DiagnosticProtocol.PortConfig PORT_CONFIG_KLINE = new DiagnosticProtocol.PortConfig(10400, DiagnosticProtocol.DataParity.NO_PARITY);

    public ObdDCanProtocol(ProtocolType type, DiagnosticProtocol.PortConfig portConfig) {
        super(type, portConfig, new ObdDCanMessageParser(new XorChecksumCalc()));
    }

    /**
     * Returns the same array it was given, unchanged.
     */
    public byte[] formatRequest(byte[] in) {
        return in;
    }

    /**
     * Returns the received bytes as they are, the same array.
     */
    public byte[] parseResponse(byte[] in) {
        return in;
    }

    /**
     * The cable needs no setup commands, so init always reports success and ignores the
     * properties.
     */
    public boolean init(AdapterProperties properties) throws IOException {
        return true;
    }
}
