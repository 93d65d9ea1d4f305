/*
 * Parser for KWP frames; it adds nothing to ObdMessageParser beyond passing the checksum calc.
 */
package pl.pw.edek.adapter.protocol.parser;

import pl.pw.edek.ChecksumCalc;

/**
 * KWP frames 8n tt ss data, 80 tt ss len data or B8 tt ss len data, followed by the checksum.
 */
public class ObdKwpMessageParser extends ObdMessageParser {

    public ObdKwpMessageParser(ChecksumCalc checksumCalc) {
        super(checksumCalc);
    }
}
