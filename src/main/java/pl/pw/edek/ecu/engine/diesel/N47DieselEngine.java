package pl.pw.edek.ecu.engine.diesel;

/** Marks an ECU of the N47 diesel engine. */
public interface N47DieselEngine {
}
