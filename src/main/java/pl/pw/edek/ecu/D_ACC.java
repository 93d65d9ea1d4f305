/*
 * Ties this module class to EcuType.D_ACC; everything else is inherited from BasicEcu.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class D_ACC extends BasicEcu {

    public D_ACC(CarAdapter adapter) {
        super(adapter, EcuType.D_ACC);
    }
}
