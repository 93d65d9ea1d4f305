/*
 * Mix-in whose default methods give screens one way to ask for user-defined parameters;
 * implementers get empty, unmodifiable maps without overriding anything.
 */
package pl.pw.btool.config.livedata;

import java.util.Collections;
import java.util.Map;

import pl.pw.btool.config.AppConfig;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.LiveDataCommand;

/**
 * Live-data parameters the user defined (keys starting with "user.defined") for screens that read
 * live data. This app has no setting and no screen that defines such parameters, so the
 * configuration holds none and both reads give an empty map.
 */
public interface UserLiveDataSupport {

    /**
     * The config argument is not read, and the returned map rejects any attempt to modify it.
     */
    default Map<EcuDataParameter, LiveDataCommand> readUserDefinedLiveDataParams(AppConfig config) {
        return Collections.emptyMap();
    }

    /**
     * Parameter-to-name map, empty for the same reason, so every name lookup gives null.
     */
    default Map<EcuDataParameter, String> readUserLiveDataParamsNames(AppConfig config) {
        return Collections.emptyMap();
    }
}
