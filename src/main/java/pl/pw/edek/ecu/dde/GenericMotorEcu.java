/*
 * Engine ECU that has no live-data table, so only the MotorEcu features remain. It can carry an
 * identification text that overrides the inherited ECU id. Subclasses choose the fault-memory
 * handler through the protected constructor.
 */
package pl.pw.edek.ecu.dde;

import java.util.Collections;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataCommand;

/**
 * Engine ECU that answered the KWP identification with no known model: fault memory only.
 */
public class GenericMotorEcu extends MotorEcu {

    /**
     * Null until setEcuId is called; while it is null, getEcuId falls back to MotorEcu.
     */
    private String ecuId;

    public GenericMotorEcu(CarAdapter adapter) {
        super(adapter);
    }

    /**
     * Lets subclasses supply the fault-memory handler for their protocol.
     */
    protected GenericMotorEcu(CarAdapter adapter, ErrorMemoryHandler errorMemoryHandler) {
        super(adapter, errorMemoryHandler);
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        // An empty map: no live-data parameter can be requested from this ECU.
        return Collections.emptyMap();
    }

    @Override
    public boolean isGeneric() {
        return true;
    }

    /**
     * The identification text read at connect (EcuIdentJobResult.getInfo()), shown to the user.
     */
    @Override
    public String getEcuId() {
        // A null id, whether never set or set to null, means the inherited value is returned.
        return ecuId != null ? ecuId : super.getEcuId();
    }

    public void setEcuId(String ecuId) {
        this.ecuId = ecuId;
    }
}
