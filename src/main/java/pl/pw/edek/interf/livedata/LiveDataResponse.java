package pl.pw.edek.interf.livedata;

/**
 * A value as shown: a label, the number and its unit.
 */
public class LiveDataResponse {

    private final String label;
    private final double value;
    private final String unit;

    public LiveDataResponse(String label, double value, String unit) {
        this.label = label;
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
