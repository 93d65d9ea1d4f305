/*
 * Adapts a diesel engine control unit to the base MotorEcuDiesel machinery by supplying its
 * command templates, live-data table, service functions and adaptation reads. A static initializer
 * fills one shared map from live-data requests to read commands, built once per class load from
 * LIVE_READ_TMPL and each spec's address. Each constructor call builds the job requests for the
 * given adapter and registers them, along with the adaptation reads, with the base class. The base
 * class pulls the table and the adaptation read template through the overridden getters. The DPF
 * operations are rejected, matching hasDpf returning false.
 */
package pl.pw.edek.ecu.dde.diesel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dde.n47.ESeriesDDELiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.diesel.M57DieselEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcuDiesel;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D50M57B1 extends MotorEcuDiesel implements M57DieselEngine, ESeriesDDELiveDataBlockAdapter {

    /**
     * Protected, so subclasses and package code can build live reads with the same pattern; format
     * fills the {A1} {A0} placeholders from the address argument, as putAnalogLiveDataCommand does
     * for every table entry.
     */
    protected static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("84 12 F1 2C 10 {A1} {A0}");
    /**
     * Returned by getAdaptationReadTemplate, so the base class chooses how adaptation values are
     * read rather than this class issuing the reads itself.
     */
    private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");

    private static final CommandTemplate ADAPT_PROG_VAL_TMPL = new CommandTemplate("85 12 F1 2E {A1} {A0} {B1} {B0}");
    /**
     * Used as the first template of the EGR and idle-speed parametrized jobs, with ADAPT_PROG_TMPL
     * added after it, so a set step is followed by a program step for the same address.
     */
    private static final CommandTemplate ADAPT_SET_VAL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
    private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("83 12 F1 30 {A0} 08");

    /**
     * Has the same pattern as ADAPT_SET_VAL_TMPL but is kept separate for the component-control
     * jobs, so either can change without affecting the other.
     */
    private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
    /**
     * Each component-control job formats this with its own address as the cleanUpCmd, so the
     * control that was started is the one ended.
     */
    private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");



    /**
     * These specs pass an extra argument of 6 that the analog helper does not. Each spec serves
     * both as the address source for its job and as the scaling for the JobParameter.
     */
    private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(164, NumberType.SINT_16, 6, 0.1, 0.0);
    private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(163, NumberType.SINT_16, 6, 1.0, 0.0);
    private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC = new AnalogValueSpec(200, NumberType.SINT_16, 6, 1.0, 0.0);
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(199, NumberType.SINT_16, 6, 0.01, 0.0);

    /**
     * Static and shared by every instance. It must be declared before the static block, because
     * static initializers run in textual order and the block writes into it. It is not final and
     * is handed out directly by getEcuLiveDataCommands, so any change made through that getter is
     * seen by all instances.
     */
    private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

    final JobRequest SF_MAF_ADAPTATIONS_RESET;
    final JobRequest SF_EGR_ADAPTATIONS_SET;
    private final JobRequest SF_IDLE_SPEED_ADJUST;
    final JobRequest SF_GLOW_PLUG_RELAY_CTRL;
    final JobRequest SF_PRE_SUPPLY_PUMP_CTRL;
    final JobRequest SF_ENGINE_MOUNT_CTRL;
    final JobRequest SF_ENGINE_FAN_CTRL;

    static {
        // Every entry uses putAnalogLiveDataCommand, so its read command is LIVE_READ_TMPL
        // formatted with the spec address. Addresses appear in both hex and decimal, for example
        // 0x0093 is 147 and 136 is 0x0088. Because put replaces earlier values, a repeated request
        // would keep only its last line; each request appears once here.
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.BatteryVoltage, analog(0x0093, NumberType.UINT_16, 0.002456, 0.0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.Rpm, analog(0x0091, NumberType.UINT_16, 0.125002, 0.0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.Mileage, analog(0x1422, NumberType.UINT_16, 10, 0.0d));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.CoolantTemperature, analog(0x0005, NumberType.UINT_16, 1.000244, -41.084307));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.AirMassActual, analog(0x0050, NumberType.UINT_16, 0.048829, -1599.971484));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.AirMassExpected, analog(136, NumberType.UINT_16, 0.048829, -1599.971484));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.AirMassKgh, analog(82, NumberType.UINT_16, 0.048829, -1599.971484));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.BoostPressureActual, analog(0x009E, NumberType.UINT_16, 0.125002, 0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.BoostPressureExpected, analog(0x008A, NumberType.UINT_16, 0.125002, 0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.RailPressureActual, analog(0x00C2, NumberType.UINT_16, 0.030518, 0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.RailPressureExpected, analog(0x00C3, NumberType.UINT_16, 0.030518, 0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.ExhaustGasTempCat1, analog(0x00A0, NumberType.UINT_16, 0.016787, -50.13844));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.Lambda1, analog(0x14C2, NumberType.UINT_16, 0.001, 0.0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.AirTemperature, analog(0x1405, NumberType.UINT_16, 0.016787, -50.13844));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.AirAmbientTemperature, analog(0x146B, NumberType.UINT_16, 0.016787, -50.13844));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.AirIntakeTemperature, analog(56, NumberType.UINT_16, 0.016787, -50.213844));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.AirChargedTemperature, analog(0x009A, NumberType.UINT_16, 0.016787, -50.13844));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.VehicleSpeed, analog(0x0094, NumberType.UINT_16, 0.003815, 0.0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.TurbochargerActuator, analog(0x007B, NumberType.UINT_16, 0.01, 0.0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.EgrActuator, analog(0x007A, NumberType.UINT_16, 0.01, 0.0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.InjectionQuantity, analog(0x0055, NumberType.UINT_16, 0.003052, -100.0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.InjectionQuantityExpected, analog(0x13BC, NumberType.UINT_16, 0.003052, -100.0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.FuelTemperature, analog(0x005B, NumberType.UINT_16, 0.016787, -50.13844));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.GlowPlugRelayActivationStatus, analog(0x007C, NumberType.UINT_16, 1, 0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.AccelerationPedalPos, analog(0x0066, NumberType.UINT_16, 0.003052, 0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.InjectionMainDuration, analog(0x1444, NumberType.UINT_16, 0.152594, 0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.InjectionPreDuration, analog(0x143C, NumberType.UINT_16, 0.152594, 0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.InjectionMainStartAngle, analog(0x1447, NumberType.UINT_16, 0.002930, -90.35));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.LambdaVoltage1, analog(0x14C9, NumberType.UINT_16, 0.610958, 0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.AtmosphericPressure, analog(0x006E, NumberType.UINT_16, 0.125002, 0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.TorqueActual, analog(0x14B6, NumberType.UINT_16, 0.114443, -2500));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.TorqueInternalActual, analog(0x0096, NumberType.UINT_16, 0.114443, -2500));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.TorqueInternalExpected, analog(0x13DF, NumberType.UINT_16, 0.114443, -2500));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.OperatingHoursCounter, analog(0x009F, NumberType.UINT_16, 0.027750, 0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0x00EA, NumberType.UINT_16, 0.01, 0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.TransmissionActualGear, analog(0x1415, NumberType.UINT_16, 1, 0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.ElectricFanPwm, analog(0x00E6, NumberType.UINT_16, 0.01, 0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0x142F, NumberType.UINT_16, 0.003052, -100.0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0x1430, NumberType.UINT_16, 0.003052, -100.0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0x1431, NumberType.UINT_16, 0.003052, -100.0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0x1432, NumberType.UINT_16, 0.003052, -100.0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder5AdjAmtMgStk, analog(0x1433, NumberType.UINT_16, 0.003052, -100.0));
        putAnalogLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder6AdjAmtMgStk, analog(0x1434, NumberType.UINT_16, 0.003052, -100.0));
    }

    /**
     * Field initialisation happens in the constructor because the final job fields are instance
     * fields tied to this adapter's ECU object, while the command table stays static.
     */
    public D50M57B1(final CarAdapter adapter) {
        super(adapter);

        // Resetting writes 0 to two adaptation addresses, 0x01AE and then 0x01AF. These are the
        // same addresses registered below for MafAdaptationIdle and MafAdaptationLoad, so the
        // related reads show the result of the reset.
        SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET, ADAPT_PROG_VAL_TMPL.format(0x01AE, 0))
                .addCmd(ADAPT_PROG_VAL_TMPL.format(0x01AF, 0))
                .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationIdle)
                .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationLoad)
                .build();

        //EGR ADAP
        SF_EGR_ADAPTATIONS_SET =
                new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EGR_ADAPTATIONS_SET, ADAPT_SET_VAL_TMPL, 0x00A4)
                        .addTemplate(ADAPT_PROG_TMPL)
                        .addRelatedDataRequests(Ecu.AdaptationRequest.EgrAdaptation)
                        .addParam(new JobParameter(Ecu.AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -40, 87, 0))
                        .build();
        //IDLE ADAP
        SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_IDLE_SPEED_ADJUST, ADAPT_SET_VAL_TMPL, IDLE_SPEED_ADJUSTMENT_SPEC.getAddr())
                .addTemplate(ADAPT_PROG_TMPL)
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.Rpm)
                .addRelatedDataRequests(Ecu.AdaptationRequest.IdleSpeedAdjustment)
                .addParam(new JobParameter(Ecu.AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC, -10, 100, 0))
                .minResponseLength(4)
                .build();

        // Component activation on address 196 takes its parameter through the inherited
        // ACTIVATION_STATUS_SPEC. The cleanup command ends control of the same address; by the
        // method name the delay is in milliseconds, so 15000 is 15 seconds.
        SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 196)
                .addParam(new JobParameter(Ecu.AdaptationRequest.GlowPlugRelayActivation, ACTIVATION_STATUS_SPEC, 0, 1, 0))
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.GlowPlugRelayActivationStatus)
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(196))
                .setCleanUpAfterMs(15000)
                .build();

        // Built like the glow-plug job but on address 195, with a longer delay of 60000, which is
        // 60 seconds by the same naming, and no related live-data read.
        SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL, 195)
                .addParam(new JobParameter(Ecu.AdaptationRequest.PreSupplyPumpRelayActivation, ACTIVATION_STATUS_SPEC, 0, 1, 0))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(195))
                .setCleanUpAfterMs(60000)
                .build();

        // The address is taken from ENGINE_MOUNT_CTRL_SPEC, 200, for both the start template and
        // the cleanup command, so the two always refer to the same component.
        SF_ENGINE_MOUNT_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_MOUNT_CONTROL, COMP_CTRL_TMPL, ENGINE_MOUNT_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_MOUNT_CTRL_SPEC, 0, 1, 0))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC.getAddr()))
                .setCleanUpAfterMs(60000)
                .build();

        // Unlike the other control jobs, this one sets cleanOmissionAllowed(true) and reads back
        // ElectricFanPwm, whose live entry is 0x00E6. Its spec address 199 and ratio 0.01 differ
        // from the mount spec.
        SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.ElectricFanPwm)
                .setCleanUpAfterMs(20000)
                .cleanOmissionAllowed(true)
                .build();

        // The jobs must be built before registration, since each field is still unassigned until
        // its builder returns. All seven fields are registered, including the private idle-speed
        // job.
        registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
        registerServiceFunction(SF_IDLE_SPEED_ADJUST);
        registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
        registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
        registerServiceFunction(SF_ENGINE_MOUNT_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);


        // MAF adaptations are registered with only a spec, so they are read through
        // getAdaptationReadTemplate formatted with 0x01AF and 0x01AE. The EGR and idle entries
        // below instead pass a literal command string together with their spec.
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationLoad, new AnalogValueSpec(0x01AF, NumberType.UINT_16, 6, 1.220703125, 0.0));
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationIdle, new AnalogValueSpec(0x01AE, NumberType.UINT_16, 6, 1.220703125, 0.0));
        registerAdaptationRequest(Ecu.AdaptationRequest.EgrAdaptation, "83 12 F1 30 A4 01", ADAPTATION_EGR_SPEC);
        registerAdaptationRequest(Ecu.AdaptationRequest.IdleSpeedAdjustment, "83 12 F1 30 A3 01", IDLE_SPEED_ADJUSTMENT_SPEC);
    }




    /**
     * Stores a command with a caller-supplied ask string instead of one built from LIVE_READ_TMPL,
     * for reads that do not fit the common pattern.
     */
    private static final void putLiveDataCommand(final MotorEcu.LiveDataRequest request, final String askString, final LiveDataSpecification specification) {
        CD_CMDS.put(request, new LiveDataCommand(request, askString, specification));
    }

    /**
     * Derives the ask string from the spec's own address, so the address stored in the spec and
     * the one sent always match.
     */
    private static final void putAnalogLiveDataCommand(final MotorEcu.LiveDataRequest request, final LiveDataSpecification specification) {
        CD_CMDS.put(request, new LiveDataCommand(request, LIVE_READ_TMPL.format(specification.getAddr()), specification));
    }


    /**
     * A shorthand for the four-argument AnalogValueSpec constructor, which keeps the static table
     * to one line per entry.
     */
    private static AnalogValueSpec analog(final int addr, NumberType numberType, final double ratio, final double offset) {
        return new AnalogValueSpec(addr, numberType, ratio, offset);
    }



    /**
     * Returns the shared static map itself rather than a copy.
     */
    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    /**
     * Each DPF call throws EcuException instead of returning a result, so callers should check
     * hasDpf first.
     */
    @Override
    public JobResult dpfStatus() throws IOException, EcuException {
        throw new EcuException("Function unsupported");
    }

    @Override
    public JobResult dpfRegenRequest() throws IOException, EcuException {
        throw new EcuException("Function unsupported");
    }

    @Override
    public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
        throw new EcuException("Function unsupported");
    }

    /**
     * The base class formats this template with a registered spec's address for adaptation
     * requests that were registered without an explicit command string.
     */
    @Override
    protected CommandTemplate getAdaptationReadTemplate() {
        return ADAPT_READ_TMPL;
    }

    @Override
    public boolean hasDpf() {
        return false;
    }
}
