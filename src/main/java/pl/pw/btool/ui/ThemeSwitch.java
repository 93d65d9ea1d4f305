/*
 * Reads the chosen UI theme and font style from AppConfig and applies them to a context: first the
 * theme via setTheme, then the font style layered on top of it. An unknown or unset value, or a
 * negative resource id, leaves that part unchanged.
 */
package pl.pw.btool.ui;

import android.content.Context;

import pl.pw.btool.config.AppConfig;

public class ThemeSwitch {

    public static void applySelectedTheme(Context ctx) {
        AppConfig appConfig = AppConfig.getInstance(ctx);
        UiTheme theme = UiTheme.ofNullable(appConfig.getString(AppConfig.ConfigKey.UI_THEME));
        if (theme != null && theme.getResId() >= 0) {
            ctx.setTheme(theme.getResId());
        }
        // The style goes after the theme so that it is applied onto the theme just set.
        applySelectedStyle(ctx);
    }

    private static void applySelectedStyle(Context ctx) {
        AppConfig appConfig = AppConfig.getInstance(ctx);
        UiFontStyle style = UiFontStyle.ofNullable(appConfig.getString(AppConfig.ConfigKey.UI_FONT_STYLE));
        if (style != null && style.getResId() >= 0) {
            // force=true lets the style's attributes override those the theme already defines.
            ctx.getTheme().applyStyle(style.getResId(), true);
        }
    }
}
