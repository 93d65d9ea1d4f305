/*
 * Assembles DS2 telegrams byte by byte. Byte 1 is the address, and byte 2 is the total telegram
 * length, which counts the address, the length, the data and the final XOR checksum. For example,
 * a length of 5 means 2 data bytes.
 */
package pl.pw.edek.adapter.protocol.parser;

import pl.pw.edek.XorChecksumCalc;

public class ObdDs2MessageParser extends ObdMessageParser {

    public ObdDs2MessageParser(XorChecksumCalc checksumCalc) {
        super(checksumCalc);
    }

    @Override
    public void addByte(byte b) {
        count++;
        msgBuffer.write(b);
        switch (count) {
            case 1:
                dest = b;
                header = 0;
                break;
            case 2:
                telLen = b & 0xFF;
                dataLen = telLen - 3;
                break;
            default:
                if (dataBuffer.size() < dataLen) {
                    dataBuffer.write(b);
                } else if (count == telLen) {
                    crc = b;
                }
        }
        // Every byte except the final one is folded into the running checksum, so it can be
        // compared with the received checksum.
        if (telLen == -1 || count < telLen) {
            myCrc = crcCalc.crc(myCrc, b);
        }
    }

    @Override
    public boolean isMessageComplete() {
        // The telegram is complete only when exactly telLen bytes have arrived, all data is
        // buffered and the checksums match.
        return telLen > 0 && count == telLen && myCrc == crc && dataBuffer.toByteArray().length == dataLen;
    }

    @Override
    public byte[] getRawMessage() {
        return msgBuffer.toByteArray();
    }
}
