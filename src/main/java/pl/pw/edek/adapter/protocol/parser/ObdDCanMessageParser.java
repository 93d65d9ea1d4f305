/*
 * Parser for D-CAN frames; all the parsing lives in ObdMessageParser, set up here with the
 * checksum calc it is given.
 */
package pl.pw.edek.adapter.protocol.parser;

import pl.pw.edek.ChecksumCalc;

/**
 * D-CAN frames 8n tt ss data or 80 tt ss len data, each followed by a checksum if the calc has one.
 */
public class ObdDCanMessageParser extends ObdMessageParser {

    public ObdDCanMessageParser(ChecksumCalc checksumCalc) {
        super(checksumCalc);
    }
}
