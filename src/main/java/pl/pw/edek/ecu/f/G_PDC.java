/*
 * Builds this module on BasicEcu with EcuType.G_PDC and a new F-series error memory handler for
 * each instance.
 */
package pl.pw.edek.ecu.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_PDC extends BasicEcu {

    public G_PDC(CarAdapter adapter) {
        super(adapter, EcuType.G_PDC, new FSeriesErrorMemoryHandler());
    }
}
