/*
 * Static holder of one shared Features instance, which answers flavour questions with fixed values
 * and builds the licence-check URL template.
 */
package pl.pw.btool.config.product;

/**
 * What the product flavour offers. This build is the lite flavour: connecting needs no licence,
 * and the full-version features open with a valid licence (LicenceChecker), which the
 * activation screens obtain from the licence-check server.
 */
public class Customizations {

    /**
     * Port of the licence-check server on 127.0.0.1. The project has no real server: the
     * stand-in in stubs/licence answers there (and refuses every licence).
     */
    public static final String LICENCE_PORT_PROPERTY = "btool.licence.port";
    /**
     * Used when the system property is unset or not an integer, since Integer.getInteger falls
     * back to the default in both cases.
     */
    private static final int DEFAULT_LICENCE_PORT = 8490;

    private static final Features FEATURES = new Features();

    public static Features getFeatures() {
        return FEATURES;
    }

    public static class Features {

        /**
         * Both answers are fixed: no licence is needed and none counts as present, whatever has
         * been stored.
         */
        public boolean isLicenceRequired() {
            return false;
        }

        public boolean isAlreadyLicenced() {
            return false;
        }

        /**
         * A String.format pattern: licence (or its hash), then the device (or its hash).
         */
        public String getLicenceCheckUrl() {
            return "http://127.0.0.1:" + Integer.getInteger(LICENCE_PORT_PROPERTY, DEFAULT_LICENCE_PORT)
                    + "/licence/check?licence=%s&device=%s";
        }
    }
}
