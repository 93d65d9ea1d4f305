/*
 * A single-byte XOR checksum, where the whole-frame form is the byte-by-byte fold starting from 0.
 */
package pl.pw.edek;

import java.util.Arrays;

/**
 * XOR of all bytes, e.g. 12 04 00 gives 16. The checksum is the last byte of a frame.
 */
public class XorChecksumCalc implements ChecksumCalc {

    @Override
    public byte crc(byte[] data) {
        // Starting at 0 means an empty array gives 0, and the XOR of a frame with its correct
        // checksum appended is 0.
        byte acc = 0;
        for (byte b : data) {
            acc = crc(acc, b);
        }
        return acc;
    }

    @Override
    public byte crc(byte acc, byte b) {
        return (byte) (acc ^ b);
    }

    @Override
    public boolean hasCheckSum() {
        return true;
    }

    @Override
    public byte[] trimCrc(byte[] data) {
        // Removes the last byte. An empty array gives a length of -1, so copyOf throws
        // NegativeArraySizeException.
        return Arrays.copyOf(data, data.length - 1);
    }
}
