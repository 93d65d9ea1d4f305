/*
 * Builds this module on BasicEcu under EcuType.REM rather than a type of its own name, with a new
 * F-series error memory handler.
 */
package pl.pw.edek.ecu.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_FRM extends BasicEcu {

    public G_FRM(CarAdapter adapter) {
        super(adapter, EcuType.REM, new FSeriesErrorMemoryHandler());
    }
}
