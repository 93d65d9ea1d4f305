/*
 * Builds an immutable job description through a self-typed builder. BaseBuilder collects the
 * commands, the minimum reply length, the related data and the clean-up settings, and the
 * JobRequest constructor copies the lists into unmodifiable ones. Builder adds commands and build.
 * The short public constructor is a shortcut for a Builder with one command. The getters only read
 * state, except getInfo, which turns the clean-up delay into a note.
 */
package pl.pw.edek.interf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;

/**
 * A service job: fixed commands sent in order, the values to show while it runs and an optional
 * command that ends it.
 */
public class JobRequest {

    private final Ecu.JobRequestType requestType;
    private final List<byte[]> cmds;
    private final int minResponseLength;
    private final List<EcuDataParameter> relatedDataRequests;
    private final byte[] cleanUpCmd;
    private final long cleanUpAfterMs;
    private final boolean cleanOmissionAllowed;

    /**
     * Works like new Builder(requestType, minResponseLength, cmd).build(), so the clean-up
     * settings keep their defaults of null, 0 and false.
     */
    public JobRequest(Ecu.JobRequestType requestType, int minResponseLength, byte[] cmd) {
        this(new Builder(requestType, minResponseLength, cmd));
    }

    protected JobRequest(BaseBuilder<?> b) {
        this.requestType = b.requestType;
        // Copying here means later changes to the builder never reach a built request. The byte
        // arrays inside the list and cleanUpCmd are shared rather than copied.
        this.cmds = Collections.unmodifiableList(new ArrayList<>(b.cmds));
        this.minResponseLength = b.minResponseLength;
        this.relatedDataRequests = Collections.unmodifiableList(new ArrayList<>(b.relatedDataRequests));
        this.cleanUpCmd = b.cleanUpCmd;
        this.cleanUpAfterMs = b.cleanUpAfterMs;
        this.cleanOmissionAllowed = b.cleanOmissionAllowed;
    }

    public Ecu.JobRequestType getRequestType() {
        return requestType;
    }

    public String getName() {
        return requestType.getName();
    }

    /** Extra note for the user: set when the job ends by itself after a time. */
    public String getInfo() {
        // Integer division rounds down: 30500 ms shows as 30 s, and any delay under 1000 ms shows
        // as 0 s.
        return cleanUpAfterMs > 0 ? String.format("The function ends automatically after %d s.", cleanUpAfterMs / 1000) : null;
    }

    /** The first command. */
    public byte[] getCmd() {
        // Throws IndexOutOfBoundsException when the request was built with no command, for example
        // from Builder(requestType) with no addCmd call.
        return cmds.get(0);
    }

    /** The commands to send; a plain job takes no values. */
    public byte[][] getCommands(double... params) {
        // Returns a new array on each call, but its entries are the stored command arrays
        // themselves.
        return cmds.toArray(new byte[0][]);
    }

    /** A shorter reply means the job failed. */
    public int getMinResponseLength() {
        return minResponseLength;
    }

    public List<EcuDataParameter> getRelatedDataRequests() {
        return relatedDataRequests;
    }

    public byte[] getCleanUpCmd() {
        return cleanUpCmd;
    }

    /** Time after which the job is ended with its clean-up command; 0 means only when left. */
    public long getCleanUpAfterMs() {
        return cleanUpAfterMs;
    }

    /** Whether the user may leave the job running (skip the clean-up). */
    public boolean isCleanOmissionAllowed() {
        return cleanOmissionAllowed;
    }

    /**
     * The parameter B lets the shared setters return the concrete builder. A chain such as new
     * Builder(t, cmd).minResponseLength(5).addCmd(c2) therefore still has Builder's methods after
     * each call.
     */
    protected abstract static class BaseBuilder<B extends BaseBuilder<B>> {
        private final Ecu.JobRequestType requestType;
        protected final List<byte[]> cmds = new ArrayList<>();
        private int minResponseLength;
        private final List<EcuDataParameter> relatedDataRequests = new ArrayList<>();
        protected byte[] cleanUpCmd;
        protected long cleanUpAfterMs;
        protected boolean cleanOmissionAllowed;

        protected BaseBuilder(Ecu.JobRequestType requestType) {
            this.requestType = requestType;
        }

        /**
         * The unchecked cast holds as long as each subclass passes itself as B, as Builder does.
         */
        @SuppressWarnings("unchecked")
        protected B self() {
            return (B) this;
        }

        public B addRelatedDataRequests(EcuDataParameter param) {
            relatedDataRequests.add(param);
            return self();
        }

        /**
         * If this is never called the value stays 0, and then no reply is shorter than the
         * minimum.
         */
        public B minResponseLength(int minResponseLength) {
            this.minResponseLength = minResponseLength;
            return self();
        }
    }

    public static class Builder extends BaseBuilder<Builder> {

        public Builder(Ecu.JobRequestType requestType) {
            super(requestType);
        }

        public Builder(Ecu.JobRequestType requestType, byte[] cmd) {
            this(requestType);
            cmds.add(cmd);
        }

        /**
         * Chains to the constructor that takes cmd, so the command is added before the minimum
         * length is set.
         */
        public Builder(Ecu.JobRequestType requestType, int minResponseLength, byte[] cmd) {
            this(requestType, cmd);
            minResponseLength(minResponseLength);
        }

        public Builder addCmd(byte[] cmd) {
            cmds.add(cmd);
            return this;
        }

        public JobRequest build() {
            return new JobRequest(this);
        }
    }
}
