/*
 * Immutable result of a parse; the boxed value is unboxed in the constructor, so passing null
 * throws NullPointerException.
 */
package pl.pw.edek.interf.livedata;

/**
 * A decoded value: the real value (the raw number and the text are not kept).
 */
public class LiveDataValue {

    private final double value;

    public LiveDataValue(int raw, Double value, String formatted) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
