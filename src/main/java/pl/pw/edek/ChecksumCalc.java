/*
 * Lets protocols handle frames with or without a checksum through the same calls, with
 * hasCheckSum() telling which case applies.
 */
package pl.pw.edek;

import pl.pw.edek.interf.ecu.CrcException;

/**
 * Checksum of a frame: computed over all bytes, or byte by byte with an accumulator.
 */
public interface ChecksumCalc {

    byte crc(byte[] data);

    byte crc(byte acc, byte b);

    boolean hasCheckSum();

    /**
     * Returns the frame without its trailing checksum.
     */
    byte[] trimCrc(byte[] data) throws CrcException;
}
