/*
 * Engines the user can choose, each tied to its fuel type. ofNullable maps a stored name back to a
 * constant, and returns null where valueOf would throw.
 */
package pl.pw.edek.car;

/**
 * Engine of the car as chosen by the user; AUTODETECT leaves it to the engine ECU's
 * identification.
 */
public enum CarEngine {
    /**
     * No fuel type, because detection happens later from the ECU.
     */
    AUTODETECT(null),
    M47(FuelType.Diesel), M57(FuelType.Diesel), N47(FuelType.Diesel), N57(FuelType.Diesel), B57(FuelType.Diesel),
    N53(FuelType.Petrol);

    private final FuelType engineType;

    CarEngine(FuelType engineType) {
        this.engineType = engineType;
    }

    /** Null for AUTODETECT. */
    public FuelType getEngineType() {
        return engineType;
    }

    /** The constant with exactly this name, or null. */
    public static CarEngine ofNullable(String name) {
        // The match is exact and case-sensitive: "m57" or null gives null.
        for (CarEngine e : values()) {
            if (e.name().equals(name)) return e;
        }
        return null;
    }
}
