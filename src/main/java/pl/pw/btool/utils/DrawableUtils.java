/*
 * Resource helpers for activities that rescale a bitmap drawable and look up colors and drawables.
 * They use the theme-aware Resources overloads on API levels that have them.
 */
package pl.pw.btool.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class DrawableUtils {

	public static Drawable scaleImage(Activity activity, Drawable image, float scaleFactor) {
		// Vector and other non-bitmap drawables come back unchanged and unscaled.
		if (image == null || !(image instanceof BitmapDrawable)) {
			return image;
		}

		Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
		// The size comes from the intrinsic size, rounded: a 100x40 image at 0.5 becomes 50x20.
		int newWidth   = Math.round(image.getIntrinsicWidth() * scaleFactor);
		int newHeight  = Math.round(image.getIntrinsicHeight() * scaleFactor);

		// filter=false uses nearest-neighbour sampling. A size that rounds to 0 makes
		// createScaledBitmap throw.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
		return new BitmapDrawable(activity.getResources(), scaledBitmap);
	}

	public static int getColorById(Activity ctx, int resId) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return ctx.getResources().getColor(resId, ctx.getTheme());
		} else {
			return ctx.getResources().getColor(resId);
		}
	}

	public static Drawable getImageById(Activity ctx, int resId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return ctx.getResources().getDrawable(resId, ctx.getTheme());
		} else {
			return ctx.getResources().getDrawable(resId);
		}
	}

}
