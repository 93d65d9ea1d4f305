/*
 * Builds this module on BasicEcu with EcuType.G_LHM_L and a new F-series error memory handler for
 * each instance.
 */
package pl.pw.edek.ecu.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_LHM_L extends BasicEcu {

    public G_LHM_L(CarAdapter adapter) {
        super(adapter, EcuType.G_LHM_L, new FSeriesErrorMemoryHandler());
    }
}
