/*
 * Lets an ECU declare block reads of live values. Every default reports no support, so an ECU
 * overrides isLiveDataBlockSupported together with the templates and requests it uses.
 */
package pl.pw.edek.interf.livedata;

/**
 * How an ECU reads several values at once: a define request lists them (prefix plus one item per
 * value), a read request returns their bytes in that order. Without a sub-interface an ECU reads
 * values one by one.
 */
public interface LiveDataBlockAdapter {

    /**
     * Null unless overridden, like the read request below, so it is usable only where block reads
     * are supported.
     */
    default LiveDataBlockCommandTemplate getLiveDataDefineBlockTemplate() {
        return null;
    }

    default byte[] getReadBlockRequest(int targetAddress, int sourceAddress) {
        return null;
    }

    /** Sent before a new definition; null when the ECU needs none. */
    default byte[] getClearBlockRequest(int targetAddress, int sourceAddress) {
        return null;
    }

    default boolean isLiveDataBlockSupported() {
        return false;
    }

    /** True when the define request's reply already holds the values, so no read follows. */
    default boolean blockDefinitionReturnsLiveData() {
        return false;
    }

    /** Most values in one block. */
    default int getLiveDataBlockSizeLimit() {
        // Integer.MAX_VALUE places no limit on the values per block.
        return Integer.MAX_VALUE;
    }

    /** Where the first value starts in a reply. */
    default int getEcuLiveDataOffset() {
        return LiveDataSpecification.DATA_OFFSET_DEFAULT;
    }
}
