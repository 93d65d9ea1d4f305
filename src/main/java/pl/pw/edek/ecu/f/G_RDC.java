/*
 * Builds this module on BasicEcu with EcuType.G_RDC and a new F-series error memory handler for
 * each instance.
 */
package pl.pw.edek.ecu.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_RDC extends BasicEcu {

    public G_RDC(CarAdapter adapter) {
        super(adapter, EcuType.G_RDC, new FSeriesErrorMemoryHandler());
    }
}
