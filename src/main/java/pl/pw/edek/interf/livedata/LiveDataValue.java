package pl.pw.edek.interf.livedata;

/**
 * A decoded value: the real value and its text (the raw number is not kept).
 */
public class LiveDataValue {

    private final double value;
    private final String formatted;

    public LiveDataValue(int raw, Double value, String formatted) {
        this.value = value;
        this.formatted = formatted;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return formatted;
    }
}
