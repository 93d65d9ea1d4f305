package pl.pw.edek.ecu.engine.diesel;

/** Marks an ECU of the N57 diesel engine. */
public interface N57DieselEngine {
}
