/*
 * Reads values from the context's current theme by resolving an attribute into a TypedValue, then
 * hands back its data word either as a colour or decoded as a complex dimension.
 */
package pl.pw.btool.ui;

import android.content.Context;
import android.util.TypedValue;

/**
 * Values of the current theme's attributes.
 */
public class AppResources {

    public static int getThemeColor(Context ctx, int attrResId) {
        return resolve(ctx, attrResId).data;
    }

    /**
     * The font_* attributes hold dimensions in sp; the number is returned for setTextSize.
     */
    public static float getFontSize(Context ctx, int attrResId) {
        return TypedValue.complexToFloat(resolve(ctx, attrResId).data);
    }

    private static TypedValue resolve(Context ctx, int attrResId) {
        TypedValue value = new TypedValue();
        // Passing true follows an attribute that points to a resource, so data holds the final
        // value and not a reference id.
        ctx.getTheme().resolveAttribute(attrResId, value, true);
        return value;
    }
}
