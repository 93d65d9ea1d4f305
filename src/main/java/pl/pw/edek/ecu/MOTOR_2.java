/*
 * Ties this module class to EcuType.MOTOR_2; everything else is inherited from BasicEcu.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class MOTOR_2 extends BasicEcu {

    public MOTOR_2(CarAdapter adapter) {
        super(adapter, EcuType.MOTOR_2);
    }
}
