/*
 * Fuel types, used by CarEngine.
 */
package pl.pw.edek.car;

public enum FuelType {
    Diesel, Petrol;

    /**
     * The description is the constant's own name, for example "Diesel".
     */
    public String getDescription() {
        return name();
    }
}
