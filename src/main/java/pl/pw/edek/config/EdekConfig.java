/*
 * Holds the library-wide units and locale in one shared instance reached through getInstance().
 */
package pl.pw.edek.config;

import java.util.Locale;

import pl.pw.edek.interf.livedata.units.UnitsSet;

/**
 * Settings of the library, set once by the app at start.
 */
public class EdekConfig {

    private static final EdekConfig INSTANCE = new EdekConfig();

    /**
     * Volatile so that a value set on one thread is seen by threads that read it later; EUR until
     * changed.
     */
    private volatile UnitsSet units = UnitsSet.EUR;

    /**
     * Taken from the JVM default locale when the class loads.
     */
    private volatile Locale locale = Locale.getDefault();

    private EdekConfig() {
    }

    public static EdekConfig getInstance() {
        return INSTANCE;
    }

    public void setUnits(UnitsSet units) {
        this.units = units;
    }

    /** Language of fault texts and other library strings. */
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
