/*
 * A BasicEcu bound to EcuType.D_ZGM on the given adapter; it adds no code.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class D_ZGM extends BasicEcu {

    public D_ZGM(CarAdapter adapter) {
        super(adapter, EcuType.D_ZGM);
    }
}
