/*
 * Maps each bundle to its base name and reads strings from it; ResourceBundle caches loaded
 * bundles, and a missing key throws MissingResourceException.
 */
package pl.pw.edek.resources;

import java.util.ResourceBundle;

/**
 * The library's text bundles (properties files next to this class, English base).
 */
public enum ResourceBundles {
    COMMON("pl.pw.edek.resources.common"),
    MODULES("pl.pw.edek.resources.modules");

    private final String baseName;

    ResourceBundles(String baseName) {
        this.baseName = baseName;
    }

    /**
     * Looked up on each call, so a change of the default locale shows at once.
     */
    public String getString(String key) {
        return ResourceBundle.getBundle(baseName).getString(key);
    }
}
