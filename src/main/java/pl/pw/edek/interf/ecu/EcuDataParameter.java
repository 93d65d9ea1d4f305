/*
 * One value to read and show: a key for lookup, a display name, a unit and a LiveDataType, which
 * also picks the default format.
 */
package pl.pw.edek.interf.ecu;

/**
 * A value an ECU can be asked for: live data, an adaptation, or a parameter the user defined.
 */
public interface EcuDataParameter {

    /** Unique key; user-defined parameters start with "user.defined". */
    String getKey();

    String getName();

    String getUnit();

    LiveDataType getType();

    /** String.format pattern for the value (a Double). */
    default String getFormat() {
        // For example, NUMERIC 3.14159 shows as "3.14", while a BOOLEAN or STRING 1.0 shows as
        // "1".
        return getType() == LiveDataType.NUMERIC ? "%.2f" : "%.0f";
    }
}
