/*
 * Two-way conversion for one live value: the two parse methods decode reply bytes, and format
 * encodes a real value as ECU bytes.
 */
package pl.pw.edek.interf.livedata;

/**
 * Turns reply bytes into a value and a value into the bytes an ECU expects.
 */
public interface LiveDataValueExtractor {

    /** Reads the value at the spec's own data offset. */
    LiveDataValue parse(byte[] rawData);

    /** Reads the value starting at dataOffset, e.g. its place in a block reply. */
    LiveDataValue parse(byte[] rawData, int dataOffset);

    byte[] format(double realValue);
}
