/*
 * Stores an optional language code in a private preferences file and applies it: onAttach builds a
 * context whose configuration carries that locale, getLocale reports it, and persistLang and
 * removePersistedLang change it. A change reaches only contexts wrapped after it, because onAttach
 * reads the stored code each time it runs.
 */
package pl.pw.btool.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The UI language the user chose (a language code such as "pl"), kept in its own preferences
 * file. No stored code means the device's language.
 */
public class LocaleHelper {

    private static final String PREFS = "BTOOL_LOCALE";
    private static final String SELECTED_LANGUAGE = "SELECTED_LANGUAGE";

    /**
     * Wraps an activity's base context so its resources use the chosen language.
     */
    public static Context onAttach(Context ctx) {
        String lang = getPersistedLang(ctx, null);
        // An empty string also counts as no choice, so both null and "" return the context
        // unchanged.
        if (lang == null || lang.isEmpty()) {
            return ctx;
        }
        Locale locale = new Locale(lang);
        // Copies the current configuration so that only the locale differs; the configuration of
        // the context passed in is not modified.
        Configuration config = new Configuration(ctx.getResources().getConfiguration());
        config.setLocale(locale);
        return ctx.createConfigurationContext(config);
    }

    public static Locale getLocale(Context ctx) {
        String lang = getPersistedLang(ctx, null);
        // Same rule as onAttach: null or "" falls back to the JVM's default locale.
        return lang == null || lang.isEmpty() ? Locale.getDefault() : new Locale(lang);
    }

    public static String getPersistedLang(Context ctx, String defaultLang) {
        return prefs(ctx).getString(SELECTED_LANGUAGE, defaultLang);
    }

    public static void persistLang(Context ctx, String lang) {
        prefs(ctx).edit().putString(SELECTED_LANGUAGE, lang).apply();
    }

    public static void removePersistedLang(Context ctx) {
        prefs(ctx).edit().remove(SELECTED_LANGUAGE).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
