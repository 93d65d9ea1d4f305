/*
 * An immutable bundle of connection options. A Builder collects the values starting from defaults,
 * build() copies them into final fields, and adapters and protocols read them through getters. The
 * defaults are ElmDcanMode AUTODETECT, a timeout of 0 and all flags false.
 */
package pl.pw.edek.adapter.protocol;

/**
 * Settings of an adapter connection, built once with Builder.
 */
public class AdapterProperties {
    private final ElmDcanMode elmDcanMode;
    private final int adapterTimeout;
    private final boolean kwpCustomWakeup;
    private final boolean avoidTimeouts;
    private final boolean elmHardwareFlowControl;

    /**
     * Copies every builder field, so later changes to the builder do not affect an object already
     * built.
     */
    private AdapterProperties(Builder builder) {
        elmDcanMode = builder.elmDcanMode;
        adapterTimeout = builder.adapterTimeout;
        kwpCustomWakeup = builder.kwpCustomWakeup;
        avoidTimeouts = builder.avoidTimeouts;
        elmHardwareFlowControl = builder.elmHardwareFlowControl;
    }

    /**
     * AUTODETECT unless the builder was given another value, and the builder also accepts null.
     */
    public ElmDcanMode getElmDcanMode() {
        return elmDcanMode;
    }

    /**
     * Reply timeout in ms; 0 leaves the adapter's default.
     */
    public int getAdapterTimeout() {
        // CarAdapter also falls back to its default for a negative value.
        return adapterTimeout;
    }

    /**
     * Whether a K-line ECU behind an ELM is kept awake by the app's own wake-up requests.
     */
    public boolean isKwpCustomWakeup() {
        return kwpCustomWakeup;
    }

    /**
     * Shows all five settings, so a single line records a whole configuration.
     */
    @Override
    public String toString() {
        return "AdapterProperties{elmDcanMode=" + elmDcanMode + ", adapterTimeout=" + adapterTimeout
                + ", kwpCustomWakeup=" + kwpCustomWakeup + ", avoidTimeouts=" + avoidTimeouts
                + ", elmHardwareFlowControl=" + elmHardwareFlowControl + "}";
    }

    /**
     * How an ELM adapter is to handle D-CAN, where AUTODETECT leaves the choice open.
     */
    public static enum ElmDcanMode {
        AUTODETECT,
        MODE1,
        MODE2
    }

    /**
     * Mutable and without locking. Each setter returns the builder for chaining, and build() can
     * be called again to make further independent objects.
     */
    public static class Builder {
        private ElmDcanMode elmDcanMode = ElmDcanMode.AUTODETECT;
        /**
         * 0 by default, which CarAdapter turns into ADAPTER_TIMEOUT_STANDARD.
         */
        private int adapterTimeout;
        private boolean kwpCustomWakeup;
        private boolean avoidTimeouts;
        private boolean elmHardwareFlowControl;

        public Builder elmDcanMode(ElmDcanMode elmDcanMode) {
            this.elmDcanMode = elmDcanMode;
            return this;
        }

        public Builder adapterTimeout(int adapterTimeout) {
            this.adapterTimeout = adapterTimeout;
            return this;
        }

        public Builder kwpCustomWakeup(boolean kwpCustomWakeup) {
            this.kwpCustomWakeup = kwpCustomWakeup;
            return this;
        }

        public Builder avoidTimeouts(boolean avoidTimeouts) {
            this.avoidTimeouts = avoidTimeouts;
            return this;
        }

        public Builder elmHardwareFlowControl(boolean elmHardwareFlowControl) {
            this.elmHardwareFlowControl = elmHardwareFlowControl;
            return this;
        }

        public AdapterProperties build() {
            return new AdapterProperties(this);
        }
    }
}
