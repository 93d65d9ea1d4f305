/*
 * Lists the protocols with the model-year range of each. ofNullable looks a protocol up by name
 * without throwing.
 */
package pl.pw.edek.adapter.protocol;

/**
 * Diagnostic protocols, with the model years of the cars that use them.
 */
public enum ProtocolType {
    /**
     * Spans every year, 0 to Integer.MAX_VALUE, so any model year falls inside it.
     */
    AUTODETECT(0, Integer.MAX_VALUE),
    DS2(1987, 2007),
    DS2_KWP(1998, 2007),
    KWP2000S(2000, 2007),
    /**
     * No upper bound: Integer.MAX_VALUE keeps the range open.
     */
    DCAN(2007, Integer.MAX_VALUE);

    private final int fromModelYear;
    private final int toModelYear;

    ProtocolType(int fromModelYear, int toModelYear) {
        this.fromModelYear = fromModelYear;
        this.toModelYear = toModelYear;
    }

    public int getFromModelYear() {
        return fromModelYear;
    }

    public int getToModelYear() {
        return toModelYear;
    }

    /**
     * Null for null or an unknown name.
     */
    public static ProtocolType ofNullable(String name) {
        // The match is exact and case-sensitive; "dcan" or null finds nothing, and null is
        // returned instead of valueOf's exception.
        for (ProtocolType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
