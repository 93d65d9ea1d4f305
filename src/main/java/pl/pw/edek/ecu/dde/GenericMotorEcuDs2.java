/*
 * Generic engine ECU for DS2, reading fault memory through Ds2ErrorMemoryHandler.
 */
package pl.pw.edek.ecu.dde;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;

/**
 * Engine ECU that answered the DS2 identification with no known model.
 */
public class GenericMotorEcuDs2 extends GenericMotorEcu {

    public GenericMotorEcuDs2(CarAdapter adapter) {
        super(adapter, new Ds2ErrorMemoryHandler());
    }
}
