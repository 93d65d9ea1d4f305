/*
 * A checksum strategy that does nothing, so frames pass through unchanged.
 */
package pl.pw.edek;

/**
 * For frames without a checksum (ENET): nothing is computed or removed.
 */
public class NopChecksumCalc implements ChecksumCalc {

    @Override
    public byte crc(byte[] data) {
        // Returns 0 for any input; callers learn from hasCheckSum() that there is no checksum.
        return 0;
    }

    @Override
    public byte crc(byte acc, byte b) {
        return 0;
    }

    @Override
    public boolean hasCheckSum() {
        return false;
    }

    @Override
    public byte[] trimCrc(byte[] data) {
        return data;
    }
}
