/*
 * Builds an F-series module on BasicEcu with a new F-series error memory handler and a null
 * EcuType instead of a fixed type.
 */
package pl.pw.edek.ecu.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

/**
 * F-series module known only from the generic tables; its type is set from the identification.
 */
public class G_GenericEcu extends BasicEcu {

    public G_GenericEcu(CarAdapter adapter) {
        super(adapter, null, new FSeriesErrorMemoryHandler());
    }
}
