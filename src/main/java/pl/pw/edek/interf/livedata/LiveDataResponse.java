/*
 * Immutable holder of a shown number and its unit, both set once in the constructor and read back
 * through the two getters.
 */
package pl.pw.edek.interf.livedata;

/**
 * A value as shown: the number and its unit (the label is not kept).
 */
public class LiveDataResponse {

    private final double value;
    private final String unit;

    public LiveDataResponse(String label, double value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    public double getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }
}
