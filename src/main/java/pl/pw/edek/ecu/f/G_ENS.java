/*
 * Builds this module on BasicEcu with EcuType.G_ENS and a new F-series error memory handler for
 * each instance.
 */
package pl.pw.edek.ecu.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_ENS extends BasicEcu {

    public G_ENS(CarAdapter adapter) {
        super(adapter, EcuType.G_ENS, new FSeriesErrorMemoryHandler());
    }
}
