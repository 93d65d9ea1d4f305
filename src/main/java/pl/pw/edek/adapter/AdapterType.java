/*
 * The adapter kinds, where AUTODETECT means the kind is not yet fixed, and CarAdapterFactory gives
 * no port settings for it.
 */
package pl.pw.edek.adapter;

public enum AdapterType {
    AUTODETECT,
    ELM327,
    OBD_KDCAN,
    ENET;

    /**
     * Null for null or an unknown name.
     */
    public static AdapterType ofNullable(String name) {
        // Exact, case-sensitive match on name().
        for (AdapterType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
