/*
 * Maps each selectable font size to the style resource applied for it; ofNullable turns a stored
 * name back into its constant.
 */
package pl.pw.btool.ui;

import pl.pw.btool.R;

/**
 * Font sizes to choose from; the name is the label shown.
 */
public enum UiFontStyle {
    S(R.style.UiFontStyle_S),
    M(R.style.UiFontStyle_M),
    L(R.style.UiFontStyle_L),
    XL(R.style.UiFontStyle_XL);

    private final int resId;

    UiFontStyle(int resId) {
        this.resId = resId;
    }

    /**
     * Unlike valueOf, this returns null for null or an unknown name instead of throwing. The match
     * is case-sensitive, so "m" does not find M.
     */
    public static UiFontStyle ofNullable(String name) {
        for (UiFontStyle style : values()) {
            if (style.name().equals(name)) {
                return style;
            }
        }
        return null;
    }

    public int getResId() {
        return resId;
    }
}
