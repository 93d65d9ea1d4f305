/*
 * Module class for EcuType.D_EDC; the adapter and all behaviour pass to BasicEcu.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class D_EDC extends BasicEcu {

    public D_EDC(CarAdapter adapter) {
        super(adapter, EcuType.D_EDC);
    }
}
