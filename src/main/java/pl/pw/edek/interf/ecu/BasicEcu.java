/*
 * Ecu implementation whose type is supplied at construction and can be replaced later through
 * setEcuType. It maps no live-data parameters to commands, and it can optionally be given an
 * ErrorMemoryHandler.
 */
package pl.pw.edek.interf.ecu;

import java.util.Collections;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.livedata.LiveDataCommand;

public class BasicEcu extends Ecu {

    private EcuType ecuType;

    protected BasicEcu(CarAdapter adapter, EcuType ecuType) {

        super(adapter);
        this.ecuType = ecuType;
    }

    protected BasicEcu(CarAdapter adapter, EcuType ecuType, ErrorMemoryHandler errorMemoryHandler) {

        super(adapter, errorMemoryHandler);
        this.ecuType = ecuType;
    }

    @Override
    public EcuType getEcuType() {

        return ecuType;
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        // The map is empty, so this ECU offers no live-data command mappings.
        return Collections.emptyMap();
    }

    public void setEcuType(EcuType ecuType) {
        this.ecuType = ecuType;
    }
}
