/*
 * Builds a job whose bytes are made at run time. The Builder collects one or more
 * CommandTemplates, the job's address and the parameters in order, and build freezes them.
 * getCommands then turns the caller's values into fields, and every template is formatted with
 * those fields. The parameters' specifications both describe what the caller must supply
 * (getRequiredParams) and encode the values.
 */
package pl.pw.edek.interf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.CommandTemplate;

/**
 * A job whose commands are templates: {A..} is the job's address, {B..}, {C..} the values of the
 * parameters in the order they were added.
 */
public class ParametrizedJobRequest extends JobRequest {

    private final List<CommandTemplate> templates;
    private final int address;
    private final List<JobParameter> requiredParams;

    private ParametrizedJobRequest(Builder b) {
        super(b);
        // Copied into unmodifiable lists, so templates or parameters added to the Builder after
        // build() do not reach this request.
        this.templates = Collections.unmodifiableList(new ArrayList<>(b.templates));
        this.address = b.address;
        this.requiredParams = Collections.unmodifiableList(new ArrayList<>(b.params));
    }

    public List<JobParameter> getRequiredParams() {
        return requiredParams;
    }

    /** Fills every template; one value is needed per parameter. */
    @Override
    public byte[][] getCommands(double... params) {
        // Slot 0 always holds the address, and slot i + 1 holds value i encoded by parameter i's
        // specification; for example, two values give three slots. Passing more values than there
        // are parameters throws IndexOutOfBoundsException from requiredParams.get.
        byte[][] fields = new byte[params.length + 1][];
        fields[0] = HexString.toByteArray(address);
        for (int i = 0; i < params.length; i++) {
            fields[i + 1] = requiredParams.get(i).getSpecification().format(params[i]);
        }
        byte[][] cmds = new byte[templates.size()][];
        for (int i = 0; i < cmds.length; i++) {
            // Every template gets the same full set of fields, so N templates yield N commands in
            // template order.
            cmds[i] = templates.get(i).format(fields);
        }
        return cmds;
    }

    public static class Builder extends JobRequest.BaseBuilder<Builder> {
        private final List<CommandTemplate> templates = new ArrayList<>();
        private final int address;
        private final List<JobParameter> params = new ArrayList<>();

        /**
         * The constructor's template is always the first command; addTemplate appends after it.
         */
        public Builder(Ecu.JobRequestType requestType, CommandTemplate template, int address) {
            super(requestType);
            this.templates.add(template);
            this.address = address;
        }

        public Builder addTemplate(CommandTemplate template) {
            templates.add(template);
            return this;
        }

        public Builder addParam(JobParameter param) {
            params.add(param);
            return this;
        }

        public Builder cleanUpCmd(byte[] cmd) {
            cleanUpCmd = cmd;
            return this;
        }

        public Builder setCleanUpAfterMs(long ms) {
            cleanUpAfterMs = ms;
            return this;
        }

        public Builder cleanOmissionAllowed(boolean allowed) {
            cleanOmissionAllowed = allowed;
            return this;
        }

        public ParametrizedJobRequest build() {
            return new ParametrizedJobRequest(this);
        }
    }
}
