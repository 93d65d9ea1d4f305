/*
 * Ties this module class to EcuType.D_SBSL2; everything else is inherited from BasicEcu.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class D_SBSL2 extends BasicEcu {

    public D_SBSL2(CarAdapter adapter) {
        super(adapter, EcuType.D_SBSL2);
    }
}
