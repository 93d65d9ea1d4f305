/*
 * Draws a short label as a Drawable: the paint fixes the colour, a 12 sp size and centre alignment
 * once, and the size measured with that paint serves as both the starting bounds and the size
 * reported to layouts.
 */
package pl.pw.btool.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * One line of small grey text, centred in its bounds. The bounds start at the intrinsic size, so
 * it can be set with setCompoundDrawables as it is.
 */
public class TextDrawable extends Drawable {

    private final String text;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextDrawable(String text) {
        this.text = text;
        paint.setColor(Color.GRAY);
        // Converts 12 sp to pixels with the system's scaled density, so the size follows the
        // user's font scale and not the app theme.
        paint.setTextSize(12 * Resources.getSystem().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        // This must come after the paint is set up, because the intrinsic size is measured with
        // that paint.
        setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // With centre alignment, x is the middle. y is the baseline, shifted so that the
        // ascent-to-descent box is centred. Ascent is negative, so ascent -11 and descent 3 put
        // the baseline 4 px below the centre.
        canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) Math.ceil(paint.measureText(text));
    }

    @Override
    public int getIntrinsicHeight() {
        // Uses the font spacing (line height) rather than the glyph box, so the bounds leave room
        // for both ascent and descent.
        return (int) Math.ceil(paint.getFontSpacing());
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reports translucent because only the text pixels are painted and the rest stays
        // see-through.
        return PixelFormat.TRANSLUCENT;
    }
}
