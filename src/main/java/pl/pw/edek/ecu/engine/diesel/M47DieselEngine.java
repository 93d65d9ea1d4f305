package pl.pw.edek.ecu.engine.diesel;

/** Marks an ECU of the M47 diesel engine. */
public interface M47DieselEngine {
}
