/*
 * Generic engine ECU built with the one-argument constructor, so it keeps MotorEcu's default
 * fault-memory handler.
 */
package pl.pw.edek.ecu.dde;

import pl.pw.edek.adapter.CarAdapter;

/**
 * Engine ECU that answered the old KWP identification (A2) with no known model.
 */
public class GenericMotorEcuDs2Kwp extends GenericMotorEcu {

    public GenericMotorEcuDs2Kwp(CarAdapter adapter) {
        super(adapter);
    }
}
