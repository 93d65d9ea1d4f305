/*
 * Lists the unit sets; ofNullable looks up a name without valueOf's exceptions, so null or an
 * unknown name just gives null.
 */
package pl.pw.edek.interf.livedata.units;

/**
 * Units values are shown in.
 */
public enum UnitsSet {
    EUR;

    /** The constant with exactly this name, or null. */
    public static UnitsSet ofNullable(String name) {
        for (UnitsSet u : values()) {
            if (u.name().equals(name)) return u;
        }
        return null;
    }
}
