/*
 * Module class for EcuType.MOTOR; the adapter and all behaviour pass to BasicEcu.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class MOTOR extends BasicEcu {

    public MOTOR(CarAdapter adapter) {
        super(adapter, EcuType.MOTOR);
    }
}
