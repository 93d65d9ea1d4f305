/*
 * Maps each selectable colour theme to the style to apply and the string resource for its label;
 * ofNullable looks a stored name back up.
 */
package pl.pw.btool.ui;

import pl.pw.btool.R;

/**
 * Colour themes to choose from. A negative style id keeps the app's own theme.
 */
public enum UiTheme {
    Standard(-1, R.string.ui_theme_standard),
    Dark(R.style.UiTheme_Dark, R.string.ui_theme_dark);

    private final int resId;
    private final int stringId;

    UiTheme(int resId, int stringId) {
        this.resId = resId;
        this.stringId = stringId;
    }

    /**
     * Unlike valueOf, this returns null for null or an unknown name instead of throwing. Matching
     * against name() is exact and case-sensitive, so "dark" finds nothing.
     */
    public static UiTheme ofNullable(String name) {
        for (UiTheme theme : values()) {
            if (theme.name().equals(name)) {
                return theme;
            }
        }
        return null;
    }

    public int getResId() {
        return resId;
    }

    public int getStringId() {
        return stringId;
    }
}
