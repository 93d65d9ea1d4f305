/*
 * Ties this module class to EcuType.D_PDC; everything else is inherited from BasicEcu.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class D_PDC extends BasicEcu {

    public D_PDC(CarAdapter adapter) {
        super(adapter, EcuType.D_PDC);
    }
}
