package pl.pw.edek.ecu.engine.petrol;

/** Marks an ECU of the N53 petrol engine. */
public interface N53PetrolEngine {
}
