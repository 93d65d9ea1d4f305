/*
 * An input filter for numeric fields that checks each keystroke or paste by rebuilding the text
 * the field would hold.
 */
package pl.pw.btool.ui;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects an edit when the field's resulting text is not a number within [min, max]. An empty
 * field is allowed.
 */
public class RangeFilter implements InputFilter {

    private final double min;
    private final double max;

    public RangeFilter(double min, double max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Joins what comes before the replaced span, the new characters and what follows. For
        // example, dest "12" with the caret at the end and "5" typed gives "125".
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            double value = Double.parseDouble(result);
            // Returning null keeps the edit, and "" discards it. With a range of [0, 100], the
            // "125" above is refused and the field stays "12".
            return value >= min && value <= max ? null : "";
        } catch (NumberFormatException e) {
            // A partial entry such as "-" or "." does not parse, so it is refused as well.
            return "";
        }
    }
}
