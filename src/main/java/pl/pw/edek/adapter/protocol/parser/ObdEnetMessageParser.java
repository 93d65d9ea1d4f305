/*
 * Assembles ENET frames byte by byte. Bytes 1 to 3 and 5 to 6 are only kept in the raw buffer, and
 * byte 4 holds the length of the address pair plus the data. Bytes 7 and 8 are the source and
 * target addresses, and everything after them is data. No checksum is computed or checked.
 */
package pl.pw.edek.adapter.protocol.parser;

import pl.pw.edek.NopChecksumCalc;
import pl.pw.edek.adapter.exceptoins.MalformedDataException;
import pl.pw.edek.adapter.protocol.ObdMessage;

public class ObdEnetMessageParser extends ObdMessageParser {

    public ObdEnetMessageParser() {
        super(new NopChecksumCalc());
    }

    @Override
    public void addByte(byte b) {
        count++;
        msgBuffer.write(b);
        switch (count) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
                return;
            case 4:
                header = b;
                dataLen = (b & 0xFF) - 2;
                // For example, a length byte of 4 gives 2 data bytes and a 10-byte frame.
                telLen = (b & 0xFF) + 6;
                return;
            case 7:
                src = b;
                return;
            case 8:
                dest = b;
                return;
            default:
                dataBuffer.write(b);
                return;
        }
    }

    @Override
    public boolean isMessageComplete() {
        // Byte 4 is stored as the header, so a zero length byte never counts as a complete frame.
        // Any byte beyond telLen also stops the frame from being complete.
        return header != 0 && count == telLen && dataBuffer.toByteArray().length == dataLen;
    }

    @Override
    public ObdMessage getMessage() throws MalformedDataException {
        if (isMessageComplete()) {
            // myCrc is never updated by this parser, so the message carries whatever value
            // construction or reset left in it.
            return new ObdMessage(header, src, dest, dataBuffer.toByteArray(), myCrc);
        }
        throw new MalformedDataException();
    }
}
