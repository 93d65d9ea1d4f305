/*
 * Formats only the scaled value and ignores the raw one; Locale.ROOT keeps a dot as the decimal
 * separator whatever the default locale.
 */
package pl.pw.edek.interf.livedata;

import java.util.Locale;

/**
 * The scaled value with two decimals, e.g. 12.8 gives "12.80".
 */
public class AnalogDataFormatter implements LiveDataFormatter {

    @Override
    public String format(int rawValue, double realValue) {
        return String.format(Locale.ROOT, "%.2f", realValue);
    }
}
