/*
 * Decodes a yes/no live value. parse reads the raw number, passes it to the Matcher with the reply
 * and the offset's shift, and gives 1.0 or 0.0 with the text "true" or "false". The static
 * factories build the common matchers.
 */
package pl.pw.edek.interf.livedata;

/**
 * A yes/no value: the raw number is tested by a matcher; yes reads as 1.0, no as 0.0.
 */
public class BooleanValueSpec extends LiveDataSpecification {

    public interface Matcher {
        /**
         * @param shift how far the value starts from the spec's own data offset in this reply (0
         *              when the value was read alone)
         */
        boolean matches(int raw, byte[] rawData, int shift);
    }

    private final Matcher matcher;

    public BooleanValueSpec(int addr, NumberType rawDataType, int dataOffset, Matcher matcher) {
        super(addr, rawDataType, dataOffset);
        this.matcher = matcher;
    }

    public static Matcher exactMatch(int value) {
        return (raw, data, shift) -> raw == value;
    }

    /** Yes when any of the mask bits is set. */
    public static Matcher maskMatch(int... masks) {
        // With no masks this never matches. E.g. raw 0x06 with masks 0x01 and 0x04 matches, since
        // 0x06 & 0x04 is 4.
        return (raw, data, shift) -> {
            for (int mask : masks) {
                if ((raw & mask) != 0) return true;
            }
            return false;
        };
    }

    /** Yes for lo..hi, both included. */
    public static Matcher rangeMatch(int lo, int hi) {
        // When lo is above hi, nothing matches.
        return (raw, data, shift) -> raw >= lo && raw <= hi;
    }

    public static Matcher multipleMatch(int... values) {
        return (raw, data, shift) -> {
            for (int value : values) {
                if (raw == value) return true;
            }
            return false;
        };
    }

    /**
     * Yes when one reply byte equals value; index counts from the start of the reply as it is when
     * the value is read alone.
     */
    public static Matcher byteMatch(int index, int value) {
        // value is cast to byte, so 0xFF matches a stored -1; an index past the reply throws
        // ArrayIndexOutOfBoundsException.
        return (raw, data, shift) -> data[index + shift] == (byte) value;
    }

    @Override
    public LiveDataValue parse(byte[] rawData, int dataOffset) {
        int raw = getRawValue(rawData, dataOffset);
        // E.g. spec offset 3 and a value found at 10 in a block reply give shift 7, so
        // byteMatch(4, 1) reads data[11].
        boolean yes = matcher.matches(raw, rawData, dataOffset - getDataOffset());
        return new LiveDataValue(raw, yes ? 1.0 : 0.0, String.valueOf(yes));
    }

    @Override
    public LiveDataValue parse(byte[] rawData) {
        return parse(rawData, getDataOffset());
    }

    @Override
    public byte[] format(double realValue) {
        // Any positive real becomes 1, and zero or negative becomes 0, before toRawValue encodes
        // it.
        return toRawValue(realValue > 0 ? 1 : 0);
    }
}
