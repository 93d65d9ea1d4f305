/*
 * Binds the LCM_DS2 module to a car adapter. BasicEcu gets EcuType.LCM_DS2 and a new DS2 error
 * memory handler, and DS2ProtocolSupport marks the protocol it uses.
 */
package pl.pw.edek.ecu.ds2;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.protocol.DS2ProtocolSupport;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.EcuType;

public class LCM_DS2 extends BasicEcu implements DS2ProtocolSupport {

    public LCM_DS2(CarAdapter adapter) {
        super(adapter, EcuType.LCM_DS2, new Ds2ErrorMemoryHandler());
    }
}
