/*
 * Wraps a map of read values in a result whose status is always OK with RESPONSE_OK. The map is
 * kept as passed, not copied, so the caller decides its order and any later changes show through.
 */
package pl.pw.edek.interf;

import java.util.Map;

import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.LiveDataResponse;

/** Values read together by one job, in the order they were asked for. */
public class LiveDataJobResult extends JobResult {

    private final Map<EcuDataParameter, LiveDataResponse> liveData;

    public LiveDataJobResult(Map<EcuDataParameter, LiveDataResponse> liveData) {
        super(JobStatus.OK, ResponseStatus.RESPONSE_OK);
        this.liveData = liveData;
    }

    public Map<EcuDataParameter, LiveDataResponse> getLiveData() {
        return liveData;
    }
}
