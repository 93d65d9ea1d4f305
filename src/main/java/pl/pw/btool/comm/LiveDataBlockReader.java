/*
 * Results go to the listener parameter by parameter, in list order, on the calling thread. The
 * only state kept between calls is whether block reads are still tried. A block read needs all
 * three of the flag, a MotorEcu and its isLiveDataBlockSupported answer.
 */
package pl.pw.btool.comm;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import pl.pw.btool.logging.Log4jHelper;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataResponse;

/**
 * Reads a list of parameters of any ECU and reports each one to the listener. In block mode, on
 * an engine ECU that supports blocks, they are read together; an EcuException there turns block
 * mode off for later reads. Otherwise they are read one by one. Nothing is thrown.
 */
public class LiveDataBlockReader {
    private static final Logger log = Log4jHelper.getLogger(LiveDataBlockReader.class);

    /**
     * Starts as the constructor sets it and can only be switched off, by a block EcuException;
     * nothing here turns it back on.
     */
    private boolean blockMode;

    public LiveDataBlockReader(boolean blockMode) {
        this.blockMode = blockMode;
    }

    public void readLiveData(Ecu ecu, List<? extends EcuDataParameter> params, LiveDataListener listener) {
        if (blockMode && ecu instanceof MotorEcu && ((MotorEcu) ecu).isLiveDataBlockSupported()) {
            try {
                Map<EcuDataParameter, LiveDataResponse> values = ((MotorEcu) ecu).getLiveDataBlock(params);
                for (EcuDataParameter param : params) {
                    // A parameter missing from the block's map is reported as unsupported rather
                    // than skipped.
                    if (values.containsKey(param)) {
                        listener.onSuccess(param, values.get(param));
                    } else {
                        listener.onFailure(param, "Parameter unsupported: " + param.getName());
                    }
                }
            } catch (EcuException e) {
                // On EcuException no listener call is made for any parameter of this read; only
                // later reads fall back to one by one.
                log.error("Reading live data block failed. disabling block mode", e);
                blockMode = false;
            } catch (Exception e) {
                log.error("Error", e);
                for (EcuDataParameter param : params) {
                    listener.onFailure(param, e.getLocalizedMessage());
                }
            }
            // Returns here even after a block failure, so this call never retries the parameters
            // one at a time.
            return;
        }
        for (EcuDataParameter param : params) {
            try {
                listener.onSuccess(param, ecu.getLiveData(param));
            } catch (Exception e) {
                log.error("Error", e);
                listener.onFailure(param, e.getLocalizedMessage());
            }
        }
    }
}
