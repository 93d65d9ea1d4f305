/*
 * A BasicEcu bound to EcuType.D_FZD on the given adapter; it adds no code.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class D_FZD extends BasicEcu {

    public D_FZD(CarAdapter adapter) {
        super(adapter, EcuType.D_FZD);
    }
}
