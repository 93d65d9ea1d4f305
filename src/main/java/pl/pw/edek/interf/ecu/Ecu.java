/*
 * Subclasses describe one ECU: its EcuType, its map of live-data commands and the service jobs
 * they register. execute runs a job by sending its commands one after another through the shared
 * CarAdapter. Fault memory is delegated to the ErrorMemoryHandler together with the type's
 * addresses. Live data is looked up by parameter, requested with a length computed from its
 * specification and decoded into a LiveDataResponse; getLiveDataCommand, request and
 * processLiveData are overridable steps of that path.
 */
package pl.pw.edek.interf.ecu;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataSpecification;

/**
 * A control unit of the car: its service functions, its fault memory (through its
 * ErrorMemoryHandler) and the values it can be asked for.
 */
public abstract class Ecu {

    /** Address of this tester in every telegram ("8x 12 F1 ..."). */
    protected static final int TESTER_ADDRESS = 0xF1;

    public enum JobSeverity {
        SAFE, MEDIUM, UNSAFE, READ_OLNY
    }

    /**
     * Each constant pairs the text shown to the user with a severity. The text is held in a field
     * called name, which getName returns, while Enum.name() still gives the constant, such as
     * "SF_DISA1_CONTROL".
     */
    public enum JobRequestType {
        SF_AIR_INLET_FLAP_ANALOG_CTRL("Air inlet flap control (analog)", JobSeverity.MEDIUM),
        SF_AIR_INLET_FLAP_CTRL("Air inlet flap control", JobSeverity.MEDIUM),
        SF_BATTERY_REGISTRATION("Battery registration", JobSeverity.SAFE),
        SF_DISA1_CONTROL("DISA 1 control", JobSeverity.MEDIUM),
        SF_DISA2_CONTROL("DISA 2 control", JobSeverity.MEDIUM),
        SF_DPF_ADAPTATIONS_RESET("DPF adaptations reset", JobSeverity.UNSAFE),
        SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET("DPF pressure sensor adaptations", JobSeverity.UNSAFE),
        SF_EGR_ACTUATOR_CTRL("EGR actuator control", JobSeverity.MEDIUM),
        SF_EGR_ADAPTATIONS_SET("EGR adaptation", JobSeverity.UNSAFE),
        SF_ENGINE_ADAPT_ALL_RESET("Engine adaptations reset (all)", JobSeverity.UNSAFE),
        SF_ENGINE_ADAPT_RESET_1("Engine adaptation reset (group 1)", JobSeverity.UNSAFE),
        SF_ENGINE_ADAPT_RESET_2("Engine adaptation reset (group 2)", JobSeverity.UNSAFE),
        SF_ENGINE_FAN_CONTROL("Engine fan control", JobSeverity.MEDIUM),
        SF_ENGINE_MOUNT_CONTROL("Engine mount control", JobSeverity.MEDIUM),
        SF_GLOW_PLUG_RELAY_CTRL("Glow plug relay control", JobSeverity.MEDIUM),
        SF_IDLE_SPEED_ADJUST("Idle speed adjustment", JobSeverity.UNSAFE),
        SF_MAF_ADAPTATIONS_RESET("Air mass meter adaptations reset", JobSeverity.UNSAFE),
        SF_PRE_SUPPLY_PUMP_CTRL("Pre-supply fuel pump control", JobSeverity.MEDIUM),
        SF_PRE_SUPPLY_PUMP_FPC_CTRL("Pre-supply fuel pump control (FPC)", JobSeverity.MEDIUM),
        SF_SWIRL_FLAPS_ACTUATOR_CONTROL("Swirl flaps actuator control", JobSeverity.MEDIUM),
        SF_THROTTLE_BODY_CONTROL("Throttle body control", JobSeverity.MEDIUM),
        SF_TURBOCHARGER_ACTUATOR_CTRL("Turbocharger actuator control", JobSeverity.MEDIUM);

        private final String name;
        private final JobSeverity severity;

        JobRequestType(String name, JobSeverity severity) {
            this.name = name;
            this.severity = severity;
        }

        public String getName() {
            return name;
        }

        public JobSeverity getSeverity() {
            return severity;
        }

        /** The constant with exactly this name, or null. */
        public static JobRequestType ofNullable(String name) {
            // Matches the constant, not the display text: "SF_DISA1_CONTROL" finds it, while "DISA
            // 1 control" or null gives null.
            for (JobRequestType t : values()) {
                if (t.name().equals(name)) return t;
            }
            return null;
        }
    }

    /** Stored values an ECU adapts or is set to; read like live data, written by service jobs. */
    public enum AdaptationRequest implements EcuDataParameter {
        /**
         * One-argument constants are NUMERIC; an empty unit means the value has none.
         */
        AirInletFlapActivationRequested("%"),
        ControlValueRequestedPct("%"),
        DpfPressureSensor1Adaptation("hPa"),
        DpfPressureSensor2Adaptation("hPa"),
        EgrActuatorRequested("%"),
        EgrAdaptation(""),
        EngineAdaptation("", LiveDataType.STRING),
        GlowPlugRelayActivation("", LiveDataType.STRING),
        IdleSpeedAdjustment("rpm"),
        MafAdaptationIdle(""),
        MafAdaptationLoad(""),
        PreSupplyFuelPumpRateRequested("l/h"),
        PreSupplyPumpRelayActivation("", LiveDataType.STRING),
        SwirlFlapActuatorRequested("%"),
        TurbochargerActuatorRequested("%");

        private final String unit;
        private final LiveDataType type;

        AdaptationRequest(String unit) {
            this(unit, LiveDataType.NUMERIC);
        }

        AdaptationRequest(String unit, LiveDataType type) {
            this.unit = unit;
            this.type = type;
        }

        @Override
        public String getKey() {
            // The prefix keeps the key from ever equalling a LiveDataRequest key, which is the
            // bare constant name.
            return "adaptation." + name();
        }

        @Override
        public String getName() {
            return displayName(name());
        }

        @Override
        public String getUnit() {
            return unit;
        }

        @Override
        public LiveDataType getType() {
            return type;
        }
    }

    protected final CarAdapter adapter;

    private final ErrorMemoryHandler errorMemoryHandler;

    /**
     * One job per request type; the EnumMap keeps them in the enum's declaration order.
     */
    private final Map<JobRequestType, JobRequest> serviceFunctions = new EnumMap<>(JobRequestType.class);

    /**
     * Uses the E-series (KWP2000 on D-CAN) fault memory handler.
     */
    protected Ecu(CarAdapter adapter) {
        this(adapter, new ESeriesErrorMemoryHandler());
    }

    protected Ecu(CarAdapter adapter, ErrorMemoryHandler errorMemoryHandler) {
        this.adapter = adapter;
        this.errorMemoryHandler = errorMemoryHandler;
    }

    public abstract EcuType getEcuType();

    /**
     * Must not be called from a constructor: subclasses may return a map they fill only in their
     * own constructor.
     */
    protected abstract Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands();

    public String getName() {
        return getClass().getSimpleName();
    }

    /** Registers a job under its request type, replacing one of the same type. */
    protected void registerServiceFunction(JobRequest job) {
        serviceFunctions.put(job.getRequestType(), job);
    }

    protected void unregisterServiceFunction(JobRequestType type) {
        serviceFunctions.remove(type);
    }

    /** The job of this type, or null when this ECU does not offer it. */
    public JobRequest getServiceFunction(JobRequestType type) {
        return serviceFunctions.get(type);
    }

    /**
     * Sends the job's commands in order (a parametrized job formats them with the given values)
     * and returns the last reply; a reply shorter than the job's minimum ends it with ERROR.
     */
    public JobResult execute(JobRequestType type, double... params) throws IOException, EcuException {
        // The type must be registered on this ECU, since getServiceFunction gives null otherwise
        // and the job is dereferenced. The values go to getCommands unchanged, so their number
        // must fit the job's parameters.
        JobRequest job = getServiceFunction(type);
        return sendAll(job.getCommands(params), job.getMinResponseLength());
    }

    /** Ends what the job started; a job without a clean-up command needs nothing sent. */
    public JobResult cleanUp(JobRequest job) throws IOException, EcuException {
        // The OK result made here carries neither request nor reply bytes.
        if (job.getCleanUpCmd() == null) {
            return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK);
        }
        // The minimum length is 0, so any reply to the clean-up command counts as success.
        return sendAll(new byte[][] { job.getCleanUpCmd() }, 0);
    }

    /**
     * Commands go out strictly in order, and the first short reply stops the job. For example,
     * with three commands a short second reply means the third is never sent, and the result holds
     * the second request and reply. An empty array sends nothing and returns OK with null request
     * and reply. EcuExceptions from the adapter propagate.
     */
    private JobResult sendAll(byte[][] cmds, int minLength) throws IOException, EcuException {
        byte[] req = null;
        byte[] resp = null;
        for (byte[] cmd : cmds) {
            req = cmd;
            // minLength goes both to the adapter and to the check below, so the check holds
            // whatever the adapter does with it.
            resp = adapter.sendReceive(cmd, minLength);
            if (resp.length < minLength) {
                return new JobResult(JobStatus.ERROR, null, "Response too short", req, resp);
            }
        }
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, req, resp);
    }

    public FaultMemory readErrorMemory() throws IOException {
        EcuType t = getEcuType();
        // The fault-code file name doubles as the ECU short name the handler uses for
        // descriptions, so overriding getFaultCodesFileName changes which texts are shown.
        return errorMemoryHandler.readErrorMemory(adapter, t.getEcuAddress(), (byte) TESTER_ADDRESS,
                t.getMasterEcuAddress(), getFaultCodesFileName());
    }

    public JobResult clearErrorMemory() throws IOException {
        EcuType t = getEcuType();
        return errorMemoryHandler.clearErrorMemory(adapter, t.getEcuAddress(), (byte) TESTER_ADDRESS,
                t.getMasterEcuAddress());
    }

    /** Clears the fault memory of all ECUs at once, where the handler supports it. */
    public JobResult clearErrorMemoryFunctional() throws IOException {
        // Only the tester address is passed; no per-ECU address is involved, and the outcome
        // depends entirely on the handler's clearErrorMemoryFunctional.
        return errorMemoryHandler.clearErrorMemoryFunctional(adapter, (byte) TESTER_ADDRESS);
    }

    /** Base name of the fault-code text file (fault-codes/NAME.csv). */
    protected String getFaultCodesFileName() {
        return getEcuType().getShortName();
    }

    /**
     * Reads one value: live data or an adaptation this ECU knows.
     */
    public LiveDataResponse getLiveData(EcuDataParameter param) throws IOException, EcuException {
        // The lookup goes through the overridable getLiveDataCommand, so subclasses can add
        // sources. A parameter with no command raises an EcuException naming its key rather than
        // returning a null value.
        LiveDataCommand cmd = getLiveDataCommand(param);
        if (cmd == null) {
            throw new EcuException("Parameter unsupported: " + param.getKey());
        }
        // Fetching and decoding are two steps so that subclasses can change either one, as
        // MotorEcu does with request.
        return processLiveData(cmd, request(cmd));
    }

    protected LiveDataCommand getLiveDataCommand(EcuDataParameter param) {
        return getEcuLiveDataCommands().get(param);
    }

    /** Sends the command and returns the reply that holds the value. */
    protected byte[] request(LiveDataCommand cmd) throws IOException, EcuException {
        LiveDataSpecification spec = cmd.getSpecification();
        // The expected length is the data offset plus the raw type's size; for example, a value at
        // offset 3 with a 2-byte raw type asks for 5 bytes.
        return adapter.sendReceive(cmd.getCmd(), spec.getDataOffset() + spec.getRawDataType().getNoOfBytes());
    }

    /** Decodes the command's value from a reply already received. */
    protected LiveDataResponse processLiveData(LiveDataCommand cmd, byte[] response) {
        // Only the parsed value is kept; the label and unit come from the command's parameter, not
        // from the specification.
        return toResponse(cmd.getParameter(), cmd.getSpecification().parse(response).getValue());
    }

    /** Labels the value with the parameter's name and unit. */
    protected LiveDataResponse toResponse(EcuDataParameter param, double value) {
        return new LiveDataResponse(param.getName(), value, param.getUnit());
    }

    /** "DpfSootMass" gives "Dpf soot mass", "NOxConcentration1" gives "NOx concentration 1". */
    static String displayName(String constantName) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < constantName.length(); i++) {
            char c = constantName.charAt(i);
            char prev = i > 0 ? constantName.charAt(i - 1) : ' ';
            // A word starts at a capital after a lower-case letter, or at a digit after a letter.
            // Capital runs, digit runs and letters after a digit do not start a word.
            boolean wordStart = Character.isUpperCase(c) && Character.isLowerCase(prev)
                    || Character.isDigit(c) && Character.isLetter(prev);
            if (wordStart) {
                sb.append(' ');
                // At a word start the capital is lower-cased unless the next character is also a
                // capital, which keeps a mid-name acronym in capitals. The first character is
                // never a word start, so its case is always kept.
                boolean acronym = i + 1 < constantName.length() && Character.isUpperCase(constantName.charAt(i + 1));
                sb.append(acronym ? c : Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
