/*
 * Builds this module on BasicEcu with EcuType.G_RK_HR and a new F-series error memory handler for
 * each instance.
 */
package pl.pw.edek.ecu.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_RK_HR extends BasicEcu {

    public G_RK_HR(CarAdapter adapter) {
        super(adapter, EcuType.G_RK_HR, new FSeriesErrorMemoryHandler());
    }
}
