/*
 * Chassis codes the user can choose; ofNullable turns a stored name back into a constant.
 */
package pl.pw.edek.car;

/**
 * Car model (chassis code).
 */
public enum CarModel {
    E60, E61, E63, E64, E65, E70, E71, E81, E82, E83, E84, E87, E88, E89, E90, E91, E92, E93,
    F01, F07, F10, F11, F20, F21, F22, F25, F26, F30, F31, F32, F34, F36, F48;

    /** The constant with exactly this name, or null. */
    public static CarModel ofNullable(String name) {
        // The match is exact and case-sensitive, so "e90" or null returns null.
        for (CarModel m : values()) {
            if (m.name().equals(name)) return m;
        }
        return null;
    }
}
