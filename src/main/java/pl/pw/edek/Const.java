/*
 * Shared timing and retry limits for the adapter link.
 */
package pl.pw.edek;

public class Const {

    /**
     * Reply timeouts of the adapter in ms: the usual one and the longer ones tried for slow modules.
     * MAX is also the wait after a "response pending" reply.
     */
    public static final int ADAPTER_TIMEOUT_STANDARD = 1000;
    public static final int ADAPTER_TIMEOUT_HIGH = 2000;
    public static final int ADAPTER_TIMEOUT_MAX = 5000;

    /**
     * How many times a request is sent again after no reply or a busy reply.
     */
    public static final int ADAPTER_REPEAT_COUNT_STANDARD = 2;
}
