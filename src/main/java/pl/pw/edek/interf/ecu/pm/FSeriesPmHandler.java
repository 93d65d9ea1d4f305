/*
 * Every default answers true, so an implementing ECU overrides only the checks for the data it
 * lacks.
 */
package pl.pw.edek.interf.ecu.pm;

/**
 * Marks an F-series ECU holding power management (battery) data; an ECU lacking some of it says
 * so here.
 */
public interface FSeriesPmHandler {

    default boolean isPowerManagementSupported() {
        return true;
    }

    default boolean isPowerManagementField1Supported() {
        return true;
    }

    default boolean isPowerManagementField2Supported() {
        return true;
    }
}
