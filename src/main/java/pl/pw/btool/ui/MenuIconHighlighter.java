/*
 * Tints options-menu icons with the theme accent color to show an "on" state, and clears the tint
 * for "off". setMenu must be called with the current menu first; until then updateState returns
 * without recording anything. A per-item map of the last applied state lets repeated calls with
 * the same value skip the drawable work, and setMenu empties that map.
 */
package pl.pw.btool.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import pl.pw.btool.R;

public class MenuIconHighlighter {

    private Menu menu;

    private int menuAccentColor;

    /**
     * Last state applied per menu item id. A missing entry means nothing has been applied yet, so
     * the first call for an item always paints.
     */
    private Map<Integer, Boolean> previousState = new HashMap<>();

    public MenuIconHighlighter(Context context) {
        menuAccentColor = ContextCompat.getColor(context, R.color.colorAccent);
    }

    public void updateState(int menuItemId, boolean iconEnabled) {
        if (menu == null) return;
        Boolean previous = previousState.get(menuItemId);
        if (previous != null && iconEnabled == previous.booleanValue()) {
            // the state did not change, do nothing
            return;
        }
        MenuItem item = menu.findItem(menuItemId);
        Drawable icon = item != null ? item.getIcon() : null;
        if (icon != null) {
            // mutate gives this icon its own drawable state, so the color filter does not spread
            // to other drawables loaded from the same resource.
            icon.mutate();
            if (iconEnabled) {
                // SRC_ATOP paints the accent only over the icon's opaque pixels, so the icon keeps
                // its shape.
                icon.setColorFilter(new PorterDuffColorFilter(menuAccentColor, PorterDuff.Mode.SRC_ATOP));
            } else {
                icon.clearColorFilter();
            }
        }
        // Recorded even when the item or its icon was not found.
        previousState.put(menuItemId, iconEnabled);
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
        // A new menu's icons have none of the states applied to the old one.
        previousState.clear();
    }
}
