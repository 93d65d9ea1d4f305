/*
 * Base for protocols whose cable or socket passes frames through unchanged; it holds the type,
 * port settings and parser for DiagnosticProtocol.
 */
package pl.pw.edek.adapter.protocol;

import java.io.IOException;

import pl.pw.edek.adapter.protocol.parser.ObdMessageParser;

/**
 * A protocol spoken through a transparent cable or socket: the frames go on the wire as they are
 * formatted, so there is nothing to close.
 */
public abstract class ObdProtocol extends DiagnosticProtocol {

    public ObdProtocol(ProtocolType type, PortConfig portConfig, ObdMessageParser parser) {
        super(type, portConfig, parser);
    }

    /**
     * Nothing is opened here, so closing does nothing.
     */
    @Override
    public void close() throws IOException {
    }
}
