package pl.pw.edek.interf.ecu.pm;

/** Marks an E-series ECU holding power management (battery) data. */
public interface ESeriesPmHandler {
}
