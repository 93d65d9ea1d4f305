/*
 * Extends Ecu with the engine's live-data catalogue and engine-specific jobs. The command for a
 * value is looked up in three places in order: the subclass's own map, registered adaptation
 * reads, then user-defined parameters. Reads go out singly through request or grouped by
 * getLiveDataBlock. A group read uses the LiveDataBlockAdapter methods to define a record on the
 * ECU, cache its definition in definedBlock and read it back; readBlock, defineAndRead and
 * clearLiveDataBlock share that cache. DPF and NOx jobs fail with EcuException unless a subclass
 * overrides them.
 */
package pl.pw.edek.interf.ecu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.car.FuelType;
import pl.pw.edek.ecu.common.ComponentActivationEnum;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.LiveDataJobResult;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataBlockAdapter;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * The engine ECU. Live data is read one value at a time or, where the ECU's LiveDataBlockAdapter
 * supports it, as a block: the selected values are defined as one record ("define" request), which
 * is then read in one exchange.
 */
public abstract class MotorEcu extends Ecu implements LiveDataBlockAdapter {

    /**
     * Keys are the bare constant names, and display names come from displayName; for example,
     * "OilPressureActual" shows as "Oil pressure actual". The Cylinder constants carry their
     * cylinder number and are hidden.
     */
    public enum LiveDataRequest implements EcuDataParameter {
        AccelerationPedalPos("%"), AirAmbientTemperature("°C"), AirChargedTemperature("°C"),
        AirInletFlapActivationPct("%"), AirIntakeTemperature("°C"), AirMassActual("mg/stk"),
        AirMassExpected("mg/stk"), AirMassKgh("kg/h"), AirTemperature("°C"), AtmosphericPressure("hPa"),
        BatteryCapacity("Ah"), BatteryCapacityRemaining("Ah"), BatteryCurrent("A"), BatteryStateOfCharge("%"),
        BatteryStateOfHealth("%"), BatteryVoltage("V"), BoostPressureActual("hPa"), BoostPressureExpected("hPa"),
        CamshaftAdaptationExhaust("°"), CamshaftAdaptationIntake("°"), CamshaftPositionExhaust("°"),
        CamshaftPositionExhaustExpected("°"), CamshaftPositionIntake("°"), CamshaftPositionIntakeExpected("°"),
        CatalystStatus(LiveDataType.STRING), CoolantTempBeforeEgrCooler("°C"), CoolantTemperature("°C"),
        CorrectionInjectionTimeBank1("%"), CorrectionInjectionTimeBank2("%"),
        Cylinder1Adj(1, "ms"), Cylinder2Adj(2, "ms"), Cylinder3Adj(3, "ms"), Cylinder4Adj(4, "ms"),
        Cylinder5Adj(5, "ms"), Cylinder6Adj(6, "ms"),
        Cylinder1AdjAmtMgStk(1, "mg/stk"), Cylinder2AdjAmtMgStk(2, "mg/stk"), Cylinder3AdjAmtMgStk(3, "mg/stk"),
        Cylinder4AdjAmtMgStk(4, "mg/stk"), Cylinder5AdjAmtMgStk(5, "mg/stk"), Cylinder6AdjAmtMgStk(6, "mg/stk"),
        DesulphurizationStatus(LiveDataType.STRING), DisaActuator("%"), DpfAshMass("g"), DpfAvgDistBetweenReg("km"),
        DpfDiffPressure("hPa"), DpfDiffPressureCorrected("hPa"), DpfDiffPressureMeasured("hPa"),
        DpfDiffPressureOffset("hPa"), DpfDistSinceSuccessfulReg("km"), DpfNumberOfSuccessfulRegenerations(""),
        DpfRegenerationActive(LiveDataType.BOOLEAN), DpfRegenerationInterrupted(LiveDataType.BOOLEAN),
        DpfRegenerationLocked(LiveDataType.BOOLEAN), DpfRegenerationRequested(LiveDataType.BOOLEAN),
        DpfSootMass("g"), DpfTotalRemainingDistance("km"), EgrActuator("%"), EgrActuatorPosition("%"),
        ElectricFanPwm("%"), ExhaustGasTempAfterEgrCooler("°C"), ExhaustGasTempCat1("°C"),
        ExhaustGasTempCat2("°C"), ExhaustGasTempDpf("°C"), ExhaustPressureBeforeDpf("hPa"),
        ExhaustPressureBeforeTurbo("hPa"), FuelLevel("l"), FuelPressureLowStage("hPa"), FuelPumpPwm("%"),
        FuelQuantityControlValve("%"), FuelTemperature("°C"), GeneratorCurrent("A"),
        GlowPlugRelayActivationStatus(LiveDataType.BOOLEAN), GlowPlugsPowerConsumption("A"), IgnitionAngleCyl1("°"),
        InjectionMainDuration("ms"), InjectionMainStartAngle("°"), InjectionPreDuration("ms"),
        InjectionQuantity("mg/stk"), InjectionQuantityExpected("mg/stk"), InjectionQuantityLh("l/h"),
        IntakeAbsolutePressure("hPa"), IntakeAbsolutePressure2("hPa"), Lambda1(""), Lambda2(""),
        LambdaAdaptionMultiplicationBank1("%"), LambdaAdaptionMultiplicationBank2("%"),
        LambdaAdaptionOffsetBank1("%"), LambdaAdaptionOffsetBank2("%"), LambdaIntegrator1("%"),
        LambdaIntegrator2("%"), LambdaResistanceAfterCat1("Ω"), LambdaResistanceAfterCat2("Ω"),
        LambdaResistanceBeforeCat1("Ω"), LambdaResistanceBeforeCat2("Ω"), LambdaVoltage1("mV"), LambdaVoltage2("mV"),
        LambdaVoltageAfterCat1("mV"), LambdaVoltageAfterCat2("mV"), Mileage("km"),
        MisfiresOverLifetimeCyl1(""), MisfiresOverLifetimeCyl2(""), MisfiresOverLifetimeCyl3(""),
        MisfiresOverLifetimeCyl4(""), MisfiresOverLifetimeCyl5(""), MisfiresOverLifetimeCyl6(""),
        MixtureMultiplicativeAdaptionBank1("%"), MixtureMultiplicativeAdaptionBank2("%"), NOxAgingFactor(""),
        NOxConcentration1("ppm"), NOxConcentration2("ppm"), NOxDistanceSinceDesulphurization("km"),
        NOxRegenerationRequested(LiveDataType.BOOLEAN), NOxSulphurMass("mg"), NOxSulphurMassHiRes("mg"),
        OilLevel("%"), OilLevelLongTerm("%"), OilLevelShortTerm("%"), OilPressureActual("hPa"),
        OilPressureExpected("hPa"), OilTemperature("°C"), OilTemperature2("°C"), OperatingHoursCounter("h"),
        OperatingMode(LiveDataType.STRING), PreSupplyFuelPumpRateActual("l/h"), RailPressureActual("bar"),
        RailPressureExpected("bar"), RailPressureHpa1("hPa"), RailPressureValveControl("%"),
        Rpm("rpm"), SwirlFlapsActuator("%"), ThermostatPwm("%"), ThrottleBodyPosition("%"),
        ThrottleBodyPositionExpected("%"), TorqueActual("Nm"), TorqueExpected("Nm"), TorqueInternalActual("Nm"),
        TorqueInternalExpected("Nm"), TransmissionActualGear(""), TransmissionOilTemp("°C"),
        TurbochargerActuator("%"), TurbochargerActuatorPosition("%"), TurbochargerHighPressureActuator("%"),
        TurbochargerLowPressureActuator("%"), VehicleSpeed("km/h"), WaterPumpRotationSpeed("%");

        private final String unit;
        private final LiveDataType type;
        /** Cylinder of an injector correction (shown on its own screen, so hidden elsewhere), else 0. */
        private final int injectorCylinder;

        LiveDataRequest(String unit) {
            this(0, unit, LiveDataType.NUMERIC);
        }

        LiveDataRequest(LiveDataType type) {
            this(0, "", type);
        }

        LiveDataRequest(int injectorCylinder, String unit) {
            this(injectorCylinder, unit, LiveDataType.NUMERIC);
        }

        /**
         * An injectorCylinder above 0 makes the constant hidden and counted as an injector
         * correction; the ms and mg/stk sets both use 1 to 6.
         */
        LiveDataRequest(int injectorCylinder, String unit, LiveDataType type) {
            this.injectorCylinder = injectorCylinder;
            this.unit = unit;
            this.type = type;
        }

        /** The constant with exactly this name, or null. */
        public static LiveDataRequest ofNullable(String name) {
            for (LiveDataRequest r : values()) {
                if (r.name().equals(name)) return r;
            }
            return null;
        }

        public boolean isHidden() {
            return injectorCylinder > 0;
        }

        @Override
        public String getKey() {
            return name();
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

    /** Engine adaptations that the reset jobs select by bit mask. */
    public enum EngineAdaptation {
        ADAPT_IDLE_SPEED, ADAPT_KNOCKING_COMBUSTION, ADAPT_LAMBDA_SENSORS, ADAPT_TANK_VENTING,
        ADAPT_INTAKE_MANIFOLD_MODEL, ADAPT_THROTTLE, ADAPT_LAMBDA_CONTROL, ADAPT_EGR, ADAPT_LOAD_CONTROL,
        ADAPT_NOX_SENSOR, ADAPT_SECONDARY_AIR, ADAPT_VOLUME_CONTROL_VALVE, ADAPT_OCTANE_NUMBER,
        ADAPT_LEARNED_VARIANTS, ADAPT_VANOS, ADAPT_SEGMENT_TIME, ADAPT_COMBUSTION_CONTROL,
        ADAPT_CYLINDER_EQUALIZATION, ADAPT_SMOOTH_RUNNING, ADAPT_PHASE_SHIFT_BANK_1, ADAPT_PHASE_SHIFT_BANK_2,
        ADAPT_ENERGY_BALANCE, ADAPT_NOX_CAT, ADAPT_NEUTRAL_GEAR_SENSOR, ADAPT_LONG_TERM_INJECTOR_AGING_BANK_1,
        ADAPT_LONG_TERM_INJECTOR_AGING_BANK_2, ADAPT_ELECTRIC_FUEL_PUMP, ADAPT_THROTTLE_JITTER_FUNCTION,
        ADAPT_CYL_INDIVIDUAL_LAMBDA_CONTROL_AT_INJECTOR_EXCHANGE_BANK_1,
        ADAPT_CYL_INDIVIDUAL_LAMBDA_CONTROL_AT_INJECTOR_EXCHANGE_BANK_2, ADAPT_MINIMUM_QUANTITY, ADAPT_NOX_DEW_POINT;

        /** "ADAPT_PHASE_SHIFT_BANK_1" gives "Phase shift bank 1". */
        public String getDescription() {
            // Strips the prefix, lower-cases the rest and capitalises the first letter; for
            // example, "ADAPT_EGR" gives "Egr".
            String s = name().substring("ADAPT_".length()).replace('_', ' ').toLowerCase();
            return Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }
    }

    /**
     * Off/on choice for component activation jobs; 4 bytes wide, so it fills both {B1} {B0} of the
     * control templates.
     */
    protected final LiveDataSpecification ACTIVATION_STATUS_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1.0, 0.0,
            new ChoiceDataFormatter.Builder()
                    .add(ComponentActivationEnum.DEACTIVATION.getVal(), ComponentActivationEnum.DEACTIVATION.getDescription())
                    .add(ComponentActivationEnum.ACTIVATION.getVal(), ComponentActivationEnum.ACTIVATION.getDescription())
                    .build());

    /**
     * Filled by registerAdaptationRequest and consulted only when the ECU's own map has no
     * command.
     */
    private final Map<EcuDataParameter, LiveDataCommand> adaptationCommands = new HashMap<>();

    /**
     * Replaced whole by the setter and stored as given; the empty default means there are no
     * user-defined parameters until the setter is called.
     */
    private Map<EcuDataParameter, LiveDataCommand> userDefinedCommands = Collections.emptyMap();

    /** The block definition last sent, so an unchanged selection is only read again. */
    private byte[] definedBlock;

    protected MotorEcu(CarAdapter adapter) {
        super(adapter);
    }

    protected MotorEcu(CarAdapter adapter, ErrorMemoryHandler errorMemoryHandler) {
        super(adapter, errorMemoryHandler);
    }

    @Override
    public EcuType getEcuType() {
        return EcuType.MOTOR;
    }

    /**
     * Defaults a subclass may override: petrol fuel and a non-generic ECU.
     */
    public FuelType getFuelType() {
        return FuelType.Petrol;
    }

    public boolean isGeneric() {
        return false;
    }

    /** Identification text shown for a generic engine ECU. */
    public String getEcuId() {
        return getName();
    }

    /**
     * Checks only the ECU's own map, so adaptation and user-defined parameters count as
     * unsupported here.
     */
    public boolean isSupported(LiveDataRequest request) {
        return getEcuLiveDataCommands().containsKey(request);
    }

    /** True when the ECU gives at least one expected value to compare with the actual one. */
    public boolean supportsActualExpected() {
        // Any key ending in "Expected" counts, such as RailPressureExpected, including
        // user-defined keys.
        for (EcuDataParameter p : getEcuLiveDataCommands().keySet()) {
            if (p.getKey().endsWith("Expected")) return true;
        }
        return false;
    }

    public boolean supportsInjectorsCorrections() {
        // Builds the whole list only to see whether it has an element.
        return getInjectorsAdjustmentsRequests().iterator().hasNext();
    }

    /** The number of injector corrections this ECU gives. */
    public int getNoOfCylinders() {
        // Counts every supported hidden request, so an ECU giving both ms and mg/stk corrections
        // for 6 cylinders gives 12.
        int n = 0;
        for (LiveDataRequest r : LiveDataRequest.values()) {
            if (r.isHidden() && isSupported(r)) n++;
        }
        return n;
    }

    /** Injector corrections, in cylinder order. */
    public Iterable<EcuDataParameter> getInjectorsAdjustmentsRequests() {
        // Uses declaration order, so all ms corrections come before the mg/stk ones; a new list is
        // built on each call.
        List<EcuDataParameter> result = new ArrayList<>();
        for (LiveDataRequest r : LiveDataRequest.values()) {
            if (r.isHidden() && isSupported(r)) result.add(r);
        }
        return result;
    }

    /**
     * When the subclass gives no start or end command, nothing is sent and the result is still OK.
     */
    public JobResult startInjectorsAdjustmentsTestMode() throws IOException, EcuException {
        return sendOptional(getInjAdjPrcStartCommand());
    }

    public JobResult stopInjectorsAdjustmentsTestMode() throws IOException, EcuException {
        return sendOptional(getInjAdjPrcEndCommand());
    }

    /**
     * Reads the injector corrections and the extra values, as a block when blockMode is set and
     * supported.
     */
    public LiveDataJobResult readInjectorsAdjustments(boolean adjustmentsOnly, boolean blockMode,
            List<EcuDataParameter> extra) throws IOException, EcuException {
        // Injector corrections go first, then the extras; the single-value path keeps this order
        // in the map.
        List<EcuDataParameter> params = new ArrayList<>();
        for (EcuDataParameter p : getInjectorsAdjustmentsRequests()) params.add(p);
        params.addAll(extra);
        Map<EcuDataParameter, LiveDataResponse> values;
        // Block mode skips unsupported parameters, while the single-value path throws EcuException
        // at the first one.
        if (blockMode) {
            values = getLiveDataBlock(params);
        } else {
            values = new LinkedHashMap<>();
            for (EcuDataParameter p : params) values.put(p, getLiveData(p));
        }
        return new LiveDataJobResult(values);
    }

    /** Routine started before injector corrections are read; null when none is needed. */
    protected byte[] getInjAdjPrcStartCommand() {
        return null;
    }

    protected byte[] getInjAdjPrcEndCommand() {
        return null;
    }

    /**
     * A null command sends nothing and returns OK with null request and reply. Otherwise the reply
     * is requested with length argument 4 and kept.
     */
    private JobResult sendOptional(byte[] cmd) throws IOException, EcuException {
        byte[] resp = cmd == null ? null : adapter.sendReceive(cmd, 4);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, cmd, resp);
    }

    public boolean hasDpf() {
        return false;
    }

    public boolean hasNox() {
        return false;
    }

    /**
     * Default for ECUs without DPF or NOx support: the job fails with an EcuException before
     * anything is sent.
     */
    public JobResult dpfStatus() throws IOException, EcuException {
        throw new EcuException("Function unsupported");
    }

    public JobResult dpfRegenRequest() throws IOException, EcuException {
        throw new EcuException("Function unsupported");
    }

    public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
        throw new EcuException("Function unsupported");
    }

    public JobResult noxStatus() throws IOException, EcuException {
        throw new EcuException("Function unsupported");
    }

    public JobResult noxRegenRequest() throws IOException, EcuException {
        throw new EcuException("Function unsupported");
    }

    public JobResult noxRegenEndRequest() throws IOException, EcuException {
        throw new EcuException("Function unsupported");
    }

    /** Parameters the user defined (address and scaling), read like the ECU's own live data. */
    public void setUserDefinedEcuLiveDataParams(Map<EcuDataParameter, LiveDataCommand> commands) {
        // Must not be null, because getLiveDataCommand calls get on it whenever the other sources
        // have no command.
        userDefinedCommands = commands;
    }

    /** Adaptation read with the command formatAdaptationCommand builds from the spec's address. */
    protected void registerAdaptationRequest(AdaptationRequest request, LiveDataSpecification spec) {
        // Requires getAdaptationReadTemplate to return a template, since formatAdaptationCommand
        // formats with it directly. Registering the same request again replaces its command.
        adaptationCommands.put(request, new LiveDataCommand(request, formatAdaptationCommand(spec.getAddr()), spec));
    }

    protected void registerAdaptationRequest(AdaptationRequest request, String cmd, LiveDataSpecification spec) {
        adaptationCommands.put(request, new LiveDataCommand(request, cmd, spec));
    }

    /** Template of the adaptation read request; null where adaptations are not read. */
    protected CommandTemplate getAdaptationReadTemplate() {
        return null;
    }

    protected byte[] formatAdaptationCommand(int addr) {
        return getAdaptationReadTemplate().format(addr);
    }

    @Override
    protected LiveDataCommand getLiveDataCommand(EcuDataParameter param) {
        // Precedence is the ECU's own command, then an adaptation, then a user-defined one. A
        // parameter found in none gives null, which getLiveData turns into an EcuException.
        LiveDataCommand cmd = super.getLiveDataCommand(param);
        if (cmd == null) cmd = adaptationCommands.get(param);
        return cmd != null ? cmd : userDefinedCommands.get(param);
    }

    public LiveDataResponse getLiveDataBlock(LiveDataRequest request) throws IOException, EcuException {
        // Reads one value through getLiveData; no block is defined here beyond what request itself
        // does.
        return getLiveData(request);
    }

    /**
     * Reads the values in as few exchanges as the ECU allows: values read by address go in blocks
     * of at most getLiveDataBlockSizeLimit(); the others (own request) are read one by one.
     * Unsupported parameters are left out.
     */
    public Map<EcuDataParameter, LiveDataResponse> getLiveDataBlock(List<? extends EcuDataParameter> params)
            throws IOException, EcuException {
        // The LinkedHashMap keeps insertion order: values read singly come first in request order,
        // and block values follow in block order.
        Map<EcuDataParameter, LiveDataResponse> result = new LinkedHashMap<>();
        List<LiveDataCommand> block = new ArrayList<>();
        for (EcuDataParameter p : params) {
            LiveDataCommand cmd = getLiveDataCommand(p);
            if (cmd == null) continue;
            // A command joins the block only when block reads are supported and it is either empty
            // or a block definition. The length test comes first, so isBlockDefinition is not
            // reached for empty commands. Other commands are read at once.
            if (isLiveDataBlockSupported() && (cmd.getCmd().length == 0 || isBlockDefinition(cmd.getCmd()))) {
                block.add(cmd);
            } else {
                // Read immediately through request and processLiveData, so these exchanges happen
                // before any block read.
                result.put(p, processLiveData(cmd, request(cmd)));
            }
        }
        // The limit must be positive: 0 would keep from at 0 and loop forever. For example, 7
        // block commands with a limit of 3 take three block reads, covering indexes 0-2, 3-5 and
        // 6.
        int limit = getLiveDataBlockSizeLimit();
        for (int from = 0; from < block.size(); from += limit) {
            List<LiveDataCommand> part = block.subList(from, Math.min(block.size(), from + limit));
            List<LiveDataSpecification> specs = new ArrayList<>();
            for (LiveDataCommand c : part) specs.add(c.getSpecification());
            byte[] resp = readBlock(specs);
            // Values lie back to back after the ECU's offset in spec order; for example, offset 2
            // with raw sizes 2, 1 and 4 parses at 2, 4 and 5. The commands' own data offsets are
            // not used here.
            int offset = getEcuLiveDataOffset();
            for (LiveDataCommand c : part) {
                LiveDataSpecification spec = c.getSpecification();
                // Keyed by c.getParameter(), while values read singly are keyed by the parameter
                // from the list.
                result.put(c.getParameter(), toResponse(c.getParameter(), spec.parse(resp, offset).getValue()));
                offset += spec.getRawDataType().getNoOfBytes();
            }
        }
        return result;
    }

    /** Forgets the block definition, so the next block read defines it again. */
    public void clearLiveDataBlock() {
        // Needed when the ECU may no longer hold the definition that readBlock assumes, because an
        // equal definition is never sent again.
        definedBlock = null;
    }

    /**
     * A command with no bytes is defined as a one-value block; a block definition is followed by
     * the block read.
     */
    @Override
    protected byte[] request(LiveDataCommand cmd) throws IOException, EcuException {
        // Order matters. An empty command is taken as a one-value block and read through
        // readBlock, so it can reuse a cached definition. A command that is itself a definition
        // goes through defineAndRead, with its length taken from the spec's data offset. Only the
        // remaining commands use Ecu's plain request.
        if (cmd.getCmd().length == 0) {
            return readBlock(Collections.singletonList(cmd.getSpecification()));
        }
        // isBlockDefinition is reached for every non-empty command, so
        // getLiveDataDefineBlockTemplate must give a template even on ECUs without block reads.
        if (isBlockDefinition(cmd.getCmd())) {
            return defineAndRead(cmd.getCmd(), cmd.getSpecification().getDataOffset()
                    + cmd.getSpecification().getRawDataType().getNoOfBytes());
        }
        return super.request(cmd);
    }

    private byte[] readBlock(List<LiveDataSpecification> specs) throws IOException, EcuException {
        // The expected reply length is the ECU's live-data offset plus all raw sizes; for example,
        // offset 3 with sizes 2 and 4 gives 9.
        int expected = getEcuLiveDataOffset();
        for (LiveDataSpecification s : specs) expected += s.getRawDataType().getNoOfBytes();
        // The address byte is masked to 0..255, so a byte such as 0x80 reaches the template as
        // 128, not -128.
        int target = getEcuType().getEcuAddress() & 0xFF;
        byte[] define = getLiveDataDefineBlockTemplate().format(target, TESTER_ADDRESS, specs);
        // Arrays.equals is false while definedBlock is null, so the first read always defines. An
        // identical definition skips straight to the read request.
        if (Arrays.equals(define, definedBlock)) {
            return adapter.sendReceive(getReadBlockRequest(target, TESTER_ADDRESS), expected);
        }
        return defineAndRead(define, expected);
    }

    private byte[] defineAndRead(byte[] define, int expected) throws IOException, EcuException {
        int target = getEcuType().getEcuAddress() & 0xFF;
        byte[] clear = getClearBlockRequest(target, TESTER_ADDRESS);
        // Cleared before anything is sent, so if the clear or define request throws, no stale
        // definition is left to be trusted. It is set only after the define request has returned.
        definedBlock = null;
        if (clear != null) {
            // The clear step is optional: a null from getClearBlockRequest sends nothing. The
            // replies to clear and define are not inspected here.
            adapter.sendReceive(clear, 4);
        }
        adapter.sendReceive(define, 4);
        definedBlock = define;
        return adapter.sendReceive(getReadBlockRequest(target, TESTER_ADDRESS), expected);
    }

    private boolean isBlockDefinition(byte[] cmd) {
        // Whether a command counts as a definition is left entirely to the template.
        return getLiveDataDefineBlockTemplate().isDefinition(cmd);
    }
}
