package pl.pw.edek.ecu.engine.diesel;

/** Marks an ECU of the B57 diesel engine. */
public interface B57DieselEngine {
}
