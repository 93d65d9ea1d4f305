/*
 * Generic engine ECU for UDS, using FSeriesErrorMemoryHandler for fault memory.
 */
package pl.pw.edek.ecu.dde;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

/**
 * Engine ECU that answered the UDS identification with no known model.
 */
public class GenericMotorEcuUds extends GenericMotorEcu {

    public GenericMotorEcuUds(CarAdapter adapter) {
        super(adapter, new FSeriesErrorMemoryHandler());
    }
}
