/*
 * Assembles KWP-style messages one byte at a time. Callers feed bytes through addByte or addBytes,
 * poll isMessageComplete, and then take getMessage or getRawMessage. Fields hold state across
 * calls, so reset must be called before a new message is parsed. Subclasses override addByte and
 * the completion check to handle other layouts, while sharing the fields and buffers.
 */
package pl.pw.edek.adapter.protocol.parser;

import java.io.ByteArrayOutputStream;

import pl.pw.edek.ChecksumCalc;
import pl.pw.edek.adapter.exceptoins.MalformedDataException;
import pl.pw.edek.adapter.protocol.ObdMessage;

public abstract class ObdMessageParser {

    protected byte header = -1;
    protected byte src = -1;
    protected byte dest = -1;
    protected ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
    protected ByteArrayOutputStream msgBuffer = new ByteArrayOutputStream();
    /**
     * A value of -1 marks a length not yet known; telLen stays -1 until a header or length byte
     * sets it.
     */
    protected int dataLen = -1;
    protected int telLen = -1;
    protected int count = 0;
    protected byte myCrc = 0;
    protected byte crc;
    protected boolean hasLenByte;
    protected ChecksumCalc crcCalc;

    public ObdMessageParser(ChecksumCalc checksumCalc) {
        this.crcCalc = checksumCalc;
    }

    public void reset() {
        dataBuffer.reset();
        msgBuffer.reset();
        header = -1;
        src = -1;
        dest = -1;
        crc = -1;
        dataLen = -1;
        telLen = -1;
        count = 0;
        hasLenByte = false;
        myCrc = 0;
    }

    public ChecksumCalc getCrcCalc() {
        return crcCalc;
    }

    public void addBytes(byte[] in) {
        for (byte b : in) {
            addByte(b);
        }
    }

    public void addByte(byte b) {
        count++;
        msgBuffer.write(b);
        switch (count) {
            case 1:
                header = b;
                dataLen = b & 0x3F;
                // For example, header 0x82 with a checksum gives 2 data bytes and a 6-byte
                // message.
                telLen = dataLen + 3 + (crcCalc.hasCheckSum() ? 1 : 0);
                // A zero length in the header (or the 0xB8 header) means the length follows in byte 4
                if (dataLen == 0 || header == (byte) 0xB8) {
                    hasLenByte = true;
                    dataLen = -1;
                    telLen = -1;
                }
                break;
            case 2:
                dest = b;
                break;
            case 3:
                src = b;
                break;
            // Without a length byte, byte 4 is already data, so this case deliberately falls
            // through to the default.
            case 4:
                if (hasLenByte) {
                    dataLen = b & 0xFF;
                    // For example, a length byte of 2 with a checksum gives a 7-byte message.
                    telLen = dataLen + 4 + (crcCalc.hasCheckSum() ? 1 : 0);
                    break;
                }
            default:
                if (dataBuffer.size() < dataLen) {
                    dataBuffer.write(b);
                } else if (count == telLen) {
                    crc = b;
                }
                break;
        }
        // The final byte of a known-length message is the received checksum, so it is kept out of
        // the running value.
        if (telLen == -1 || count < telLen) {
            myCrc = crcCalc.crc(myCrc, b);
        }
    }

    public boolean isMessageComplete() {
        // The message counts as complete only when the count exactly equals telLen and all data is
        // buffered. The checksum must match unless the calculator reports that there is none.
        return header != 0 && count == telLen && (myCrc == crc || !crcCalc.hasCheckSum()) && dataBuffer.toByteArray().length == dataLen;
    }

    public byte[] getRawMessage() {
        return msgBuffer.toByteArray();
    }

    public ObdMessage getMessage() throws MalformedDataException {
        if (isMessageComplete()) {
            return new ObdMessage(header, src, dest, dataBuffer.toByteArray(), myCrc);
        }
        throw new MalformedDataException();
    }
}
