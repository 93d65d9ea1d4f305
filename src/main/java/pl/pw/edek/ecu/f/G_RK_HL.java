/*
 * Builds this module on BasicEcu with EcuType.G_RK_HL and a new F-series error memory handler for
 * each instance.
 */
package pl.pw.edek.ecu.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_RK_HL extends BasicEcu {

    public G_RK_HL(CarAdapter adapter) {
        super(adapter, EcuType.G_RK_HL, new FSeriesErrorMemoryHandler());
    }
}
