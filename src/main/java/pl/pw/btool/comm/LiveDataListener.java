/*
 * A callback pair for per-parameter live data results, with a shared instance that does nothing.
 */
package pl.pw.btool.comm;

import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.LiveDataResponse;

/**
 * Receives each parameter read by LiveDataBlockReader.
 */
public interface LiveDataListener {

    /**
     * Ignores both callbacks, for callers that need a listener but not the results.
     */
    LiveDataListener NOP_LISTENER = new LiveDataListener() {
        @Override
        public void onSuccess(EcuDataParameter param, LiveDataResponse response) {
        }

        @Override
        public void onFailure(EcuDataParameter param, String message) {
        }
    };

    void onSuccess(EcuDataParameter param, LiveDataResponse response);

    void onFailure(EcuDataParameter param, String message);
}
