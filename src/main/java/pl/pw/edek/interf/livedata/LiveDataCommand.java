/*
 * Pairs a parameter with the request bytes and the spec that decodes the reply; the hex
 * constructor converts its string with HexString.toBytes and delegates.
 */
package pl.pw.edek.interf.livedata;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ecu.EcuDataParameter;

/**
 * How one value is read: the request telegram and the spec that decodes the reply. An empty
 * request means the value is read by its spec's address through the ECU's block template.
 */
public class LiveDataCommand {

    private final EcuDataParameter parameter;
    /**
     * The array is stored and returned as given, not copied, so changing the array that getCmd
     * returns changes the command.
     */
    private final byte[] cmd;
    private final LiveDataSpecification specification;

    public LiveDataCommand(EcuDataParameter parameter, byte[] cmd, LiveDataSpecification specification) {
        this.parameter = parameter;
        this.cmd = cmd;
        this.specification = specification;
    }

    public LiveDataCommand(EcuDataParameter parameter, String hexCmd, LiveDataSpecification specification) {
        this(parameter, HexString.toBytes(hexCmd), specification);
    }

    public EcuDataParameter getParameter() {
        return parameter;
    }

    public byte[] getCmd() {
        return cmd;
    }

    public LiveDataSpecification getSpecification() {
        return specification;
    }
}
