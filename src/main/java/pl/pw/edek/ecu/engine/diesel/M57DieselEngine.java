package pl.pw.edek.ecu.engine.diesel;

/** Marks an ECU of the M57 diesel engine. */
public interface M57DieselEngine {
}
