/*
 * Defines how one engine control unit is spoken to: fixed byte commands, command templates, and
 * value specifications that turn raw response bytes into readings. A static block fills one shared
 * map of live-data specifications, which getEcuLiveDataCommands hands back. The constructor builds
 * each service-function job from the templates and specification constants, then registers the
 * jobs and the adaptation reads with the inherited machinery. Overridden methods give the parent
 * class the data offset, the adaptation read template and the injector routine commands, while the
 * DPF methods and the MAF reset path send their commands through the adapter directly.
 */
package pl.pw.edek.ecu.dde.diesel2;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dde.f.d7x.FSeriesLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.diesel.N47DieselEngine;
import pl.pw.edek.interf.DpfStatusJobResult;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcuDiesel;
import pl.pw.edek.interf.ecu.cbs.FSeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.FSeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.BooleanValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D72N47A0 extends MotorEcuDiesel implements N47DieselEngine, FSeriesLiveDataBlockAdapter, FSeriesCbsHandler,
        FSeriesPmHandler {

    /**
     * Position in a response where value bytes begin. Every specification built here counts its
     * byte offset from it, and getEcuLiveDataOffset reports it to callers, so changing it shifts
     * every reading at once.
     */
    protected static final int DATA_OFFSET = 6;
    /**
     * CommandTemplate.format fills the placeholders in braces from the address and values it is
     * given; the fixed bytes around them are sent exactly as written.
     */
    private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate(
            "83 12 F1 22 {A1} {A0}");
    /**
     * Differs from ADAPT_SET_TMPL below only in the fixed byte after the address placeholders (04
     * here, 03 there). The EGR and idle-speed jobs take this one as their main template and add
     * the other with addTemplate.
     */
    private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate(
            "86 12 F1 2E {A1} {A0} 04 {B1} {B0}");
    /**
     * Carries three placeholder groups instead of two, so one command writes two values. Only the
     * DPF pressure sensor job uses it, with one JobParameter per value group.
     */
    private static final CommandTemplate ADAPT_PROG_2FLD_TMPL = new CommandTemplate(
            "87 12 F1 2E {A1} {A0} {B1} {B0} {C1} {C0}");
    private static final CommandTemplate ADAPT_SET_TMPL = new CommandTemplate(
            "86 12 F1 2E {A1} {A0} 03 {B1} {B0}");
    /**
     * Shared by every component-control job in the constructor. Each of those jobs pairs it with
     * COMP_CTRL_END_TMPL formatted for the same address as its clean-up command.
     */
    private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate(
            "86 12 F1 2F {A1} {A0} 03 {B1} {B0}");
    private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate(
            "84 12 F1 2F {A1} {A0} 00");

    /**
     * The super call must run first, so every final job field is assigned afterwards and only then
     * registered. Calling registerServiceFunction before its field is built would pass null.
     */
    public D72N47A0(CarAdapter carAdapter) {
        super(carAdapter, new FSeriesErrorMemoryHandler());

        // Takes no parameters and sends the whole fixed byte string as one command. Its leading
        // bytes match those of the command in dpfRegenRequest, which differs only in the bytes
        // that follow.
        SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(JobRequestType.SF_DPF_ADAPTATIONS_RESET)
                .addCmd(HexString.toBytes("80 12 F1 64 2E 5F B4 04 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"))
                .build();

        // The 4 sits in the same position as the 6 in the MAF reset builder below, and that 6
        // equals the response length sfMafAdjustmentsReset passes to sendReceive.
        SF_BATTERY_REGISTRATION = new JobRequest(JobRequestType.SF_BATTERY_REGISTRATION, 4,
                HexString.toBytes("87 12 F1 31 01 F0 30 00 10 00"));

        // This stored command is not sent as it stands. execute routes this job type to
        // sfMafAdjustmentsReset, which sends a copy with byte index 8 replaced by a value just
        // read from the unit.
        SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(JobRequestType.SF_MAF_ADAPTATIONS_RESET, 6,
                HexString.toBytes("8A 12 F1 2E 5F C5 03 01 00 00 00 00 00"))
                .addRelatedDataRequests(AdaptationRequest.MafAdaptationIdle)
                .addRelatedDataRequests(AdaptationRequest.MafAdaptationLoad)
                .build();

        // Writes one value to the address of ADAPTATION_EGR_SPEC. The same spec also decodes the
        // EGR adaptation read registered at the end of the constructor, so the written and read
        // values share one scale.
        SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(JobRequestType.SF_EGR_ADAPTATIONS_SET,
                ADAPT_PROG_TMPL, ADAPTATION_EGR_SPEC.getAddr())
                .addTemplate(ADAPT_SET_TMPL)
                .addRelatedDataRequests(AdaptationRequest.EgrAdaptation)
                .addParam(new JobParameter(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -1.0, 1.5, 0.0))
                .minResponseLength(6).build();

        // Lists Rpm alongside the adaptation value among its related data requests, so the result
        // can be seen next to the measured speed. Its minimum response length is 4, not the 6 used
        // by the other adaptation writes.
        SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(JobRequestType.SF_IDLE_SPEED_ADJUST,
                ADAPT_PROG_TMPL, IDLE_SPEED_ADJUSTMENT_SPEC.getAddr())
                .addTemplate(ADAPT_SET_TMPL)
                .addRelatedDataRequests(LiveDataRequest.Rpm)
                .addRelatedDataRequests(AdaptationRequest.IdleSpeedAdjustment)
                .addParam(new JobParameter(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC,
                        -10.0, 100.0, 0.0))
                .minResponseLength(4).build();

        // Uses a literal address rather than a spec address, so the address passed to the builder
        // and the one passed to COMP_CTRL_END_TMPL.format must be edited together; otherwise
        // clean-up would target a different address than the control command.
        SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_GLOW_PLUG_RELAY_CTRL,
                COMP_CTRL_TMPL, 0x60AF)
                .addParam(new JobParameter(AdaptationRequest.GlowPlugRelayActivation, ACTIVATION_STATUS_SPEC, 0.0, 1.0, 0.0))
                .addRelatedDataRequests(LiveDataRequest.GlowPlugsPowerConsumption)
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60AF))
                .setCleanUpAfterMs(15000)
                .build();

        // Both the control command and the clean-up use PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr().
        // The requested rate is also listed as related data next to the actual rate, so both
        // appear together.
        SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL,
                COMP_CTRL_TMPL, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr())
                .addParam(new JobParameter(
                        AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC, 0.0, 250.0, 240.0))
                .addRelatedDataRequests(AdaptationRequest.PreSupplyFuelPumpRateRequested)
                .addRelatedDataRequests(LiveDataRequest.PreSupplyFuelPumpRateActual)
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()))
                .setCleanUpAfterMs(60000)
                .build();

        // Unlike the glow plug, pump, turbo, mount, fan and throttle jobs, this job and the
        // swirl-flap job call no setCleanUpAfterMs, so the builder's default applies.
        SF_EGR_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_EGR_ACTUATOR_CTRL,
                COMP_CTRL_TMPL, EGR_ACTUATOR_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(
                        AdaptationRequest.EgrActuatorRequested, EGR_ACTUATOR_CTRL_SPEC, 5, 95, 5))
                .addRelatedDataRequests(LiveDataRequest.EgrActuator)
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC.getAddr()))
                .build();

        SF_SWIRL_FLAPS_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_SWIRL_FLAPS_ACTUATOR_CONTROL,
                COMP_CTRL_TMPL, SWIRL_FLAPS_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(
                        AdaptationRequest.SwirlFlapActuatorRequested, SWIRL_FLAPS_CTRL_SPEC, 5, 95, 5))
                .addRelatedDataRequests(LiveDataRequest.SwirlFlapsActuator)
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(SWIRL_FLAPS_CTRL_SPEC.getAddr()))
                .build();

        SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL,
                COMP_CTRL_TMPL, TURBO_ACTUATOR_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(
                        AdaptationRequest.TurbochargerActuatorRequested, TURBO_ACTUATOR_CTRL_SPEC, 5, 95, 5))
                .addRelatedDataRequests(LiveDataRequest.TurbochargerActuator)
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
                .setCleanUpAfterMs(20000)
                .build();

        // Follows the same literal-address rule as the glow plug job. It is one of three jobs
        // marked cleanOmissionAllowed(true), with the fan and throttle jobs, and it lists no
        // related data requests.
        SF_AIR_INLET_FLAP_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_AIR_INLET_FLAP_CTRL,
                COMP_CTRL_TMPL, 0x60C3)
                .addParam(new JobParameter(AdaptationRequest.AirInletFlapActivationRequested,
                        ACTIVATION_STATUS_SPEC, 0, 1, 0))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60C3))
                .cleanOmissionAllowed(true)
                .build();

        SF_ENGINE_MOUNT_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_MOUNT_CONTROL,
                COMP_CTRL_TMPL, ENGINE_MOUNT_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(
                        AdaptationRequest.ControlValueRequestedPct, ENGINE_MOUNT_CTRL_SPEC, 5, 95, 5))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC.getAddr()))
                .setCleanUpAfterMs(60000)
                .build();

        SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_FAN_CONTROL,
                COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(
                        AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
                .addRelatedDataRequests(LiveDataRequest.ElectricFanPwm)
                .setCleanUpAfterMs(20000)
                .cleanOmissionAllowed(true)
                .build();

        SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_THROTTLE_BODY_CONTROL,
                COMP_CTRL_TMPL, THROTTLE_BODY_CONTROL_SPEC.getAddr())
                .addParam(new JobParameter(
                        AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CONTROL_SPEC, 5, 95, 10))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
                .addRelatedDataRequests(LiveDataRequest.ThrottleBodyPosition)
                .setCleanUpAfterMs(20000)
                .cleanOmissionAllowed(true)
                .build();


        // Built for the job type SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET. The template address
        // comes from the first sensor spec, and both sensor specs read that same address at
        // different byte offsets, so one command covers both values.
        SF_DPF_PRS_SENS_ADAPT_SET = new ParametrizedJobRequest.Builder(JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET,
                ADAPT_PROG_2FLD_TMPL, ADAPTATION_DPF_PRS_SENS1_SPEC.getAddr())
                .addRelatedDataRequests(LiveDataRequest.DpfDiffPressureMeasured)
                .addRelatedDataRequests(LiveDataRequest.DpfDiffPressure)
                .addRelatedDataRequests(AdaptationRequest.DpfPressureSensor1Adaptation)
                .addRelatedDataRequests(AdaptationRequest.DpfPressureSensor2Adaptation)
                .addParam(new JobParameter(AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC,
                        -50, 50, 0))
                .addParam(new JobParameter(AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC,
                        -50, 50, 0))
                .minResponseLength(6).build();

        // Each job built above is registered here once; a job added above without a matching line
        // here stays unregistered.
        registerServiceFunction(SF_DPF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_DPF_PRS_SENS_ADAPT_SET);
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
        registerServiceFunction(SF_IDLE_SPEED_ADJUST);
        registerServiceFunction(SF_EGR_ACTUATOR_CTRL);
        registerServiceFunction(SF_SWIRL_FLAPS_CTRL);
        registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
        registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
        registerServiceFunction(SF_AIR_INLET_FLAP_CTRL);
        registerServiceFunction(SF_TURBO_ACTUATOR_CTRL);
        registerServiceFunction(SF_ENGINE_MOUNT_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(SF_THROTTLE_BODY_CTRL);

        // Both MAF adaptations are decoded from the same read command and differ only in byte
        // position: 8 for idle and 10 for load, two signed 16-bit values side by side.
        registerAdaptationRequest(AdaptationRequest.MafAdaptationIdle,
                "83 12 F1 22 5F C5",
                new AnalogValueSpec(NumberType.SINT_16, 8, 1 / 8192., 0.0));
        registerAdaptationRequest(AdaptationRequest.MafAdaptationLoad,
                "83 12 F1 22 5F C5",
                new AnalogValueSpec(NumberType.SINT_16, 10, 1 / 8192., 0.0));
        // These reuse the specification constants the jobs write through, so reads and writes of
        // one adaptation stay on one address and scale.
        registerAdaptationRequest(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC);
        registerAdaptationRequest(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC);
        registerAdaptationRequest(AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC);
        registerAdaptationRequest(AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC);
        registerAdaptationRequest(AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC);
    }

    /**
     * Static initializers run in textual order, so this map must be declared above the static
     * block that fills it. Moved below, the block would meet a null map and class initialization
     * would fail.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
    /**
     * The command bytes are left empty; each entry carries only its key and specification. A
     * second call with the same key replaces the earlier entry, since HashMap.put overwrites.
     */
    private static final void putLiveDataCommand(MotorEcu.LiveDataRequest key,
                                                 LiveDataSpecification specification) {
        CD_CMDS.put(key, new LiveDataCommand(key, new byte[0], specification));
    }
    /**
     * Builds an analog spec at DATA_OFFSET, so every reading added through this helper starts at
     * response byte 6 and differs only in address, number type, scale and offset.
     */
    private static AnalogValueSpec analog(int addr, NumberType num, double scale, double offset) {
        return new AnalogValueSpec(addr, num, DATA_OFFSET, scale, offset);
    }

    static {
        // The static block runs once, when the class is initialized and before any constructor, so
        // every instance shares this one filled map.
        putLiveDataCommand(LiveDataRequest.BatteryVoltage, analog(0x4200, NumberType.UINT_16, 0.000389105, 0.0));
        putLiveDataCommand(LiveDataRequest.Rpm, analog(0x5955, NumberType.UINT_16, 0.5, 0.0));
        putLiveDataCommand(LiveDataRequest.Mileage, analog(0x46B1, NumberType.UINT_32, 1, 0.0));
        putLiveDataCommand(LiveDataRequest.CoolantTemperature, analog(0x5205, NumberType.UINT_8, 1.0, -40.0));
        putLiveDataCommand(LiveDataRequest.AirMassActual, analog(0x47DD, NumberType.UINT_16, 0.024414, 0.0));
        putLiveDataCommand(LiveDataRequest.AirMassKgh, analog(0x47DC, NumberType.UINT_16, 0.1, 0.0));
        putLiveDataCommand(LiveDataRequest.AirMassExpected, analog(0x4873, NumberType.UINT_8, 6.27451, 0.0));
        putLiveDataCommand(LiveDataRequest.BoostPressureActual, analog(0x4841, NumberType.UINT_16, 0.091554, 0.0));
        putLiveDataCommand(LiveDataRequest.BoostPressureExpected, analog(0x42C8, NumberType.UINT_16, 0.091554, 0.0));
        putLiveDataCommand(LiveDataRequest.RailPressureActual, analog(0x4746, NumberType.UINT_16, 0.045777, 0.0));
        putLiveDataCommand(LiveDataRequest.RailPressureExpected, analog(0x4715, NumberType.UINT_16, 0.045777, 0.0));
        putLiveDataCommand(LiveDataRequest.ExhaustGasTempCat1, analog(0x44F2, NumberType.UINT_16, 0.031281, -50.0));
        putLiveDataCommand(LiveDataRequest.DpfAshMass, analog(0x44BD, NumberType.UINT_16, 0.015259, 0.0));
        putLiveDataCommand(LiveDataRequest.DpfSootMass, analog(0x44BE, NumberType.UINT_16, 0.015259, 0.0));

        // The four DPF flags use different BooleanValueSpec matchers: a list of accepted values, a
        // bit mask, a range from 1 to 255, and a byte comparison, each applied to the raw value at
        // DATA_OFFSET.
        putLiveDataCommand(LiveDataRequest.DpfRegenerationRequested, new BooleanValueSpec(0x44BB, NumberType.UINT_8,
                DATA_OFFSET, BooleanValueSpec.multipleMatch(0x04, 0x05, 0x06)));
        putLiveDataCommand(LiveDataRequest.DpfRegenerationActive, new BooleanValueSpec(0x467E, NumberType.UINT_32,
                DATA_OFFSET, BooleanValueSpec.maskMatch(0x2, 0x8, 0x10)));
        putLiveDataCommand(LiveDataRequest.DpfRegenerationLocked, new BooleanValueSpec(0x44C2, NumberType.UINT_8,
                DATA_OFFSET, BooleanValueSpec.rangeMatch(1, 255)));
        putLiveDataCommand(LiveDataRequest.DpfRegenerationInterrupted, new BooleanValueSpec(0x44C0, NumberType.UINT_16,
                DATA_OFFSET, BooleanValueSpec.byteMatch(6, 0)));

        putLiveDataCommand(LiveDataRequest.DpfDiffPressureCorrected, analog(0x44F8, NumberType.UINT_16, 0.045777, -1000));
        putLiveDataCommand(LiveDataRequest.DpfDiffPressure, analog(0x44FA, NumberType.UINT_16, 0.045777, -1000));
        putLiveDataCommand(LiveDataRequest.DpfDiffPressureMeasured, analog(0x44EC, NumberType.UINT_16, 0.045777, -1000));
        putLiveDataCommand(LiveDataRequest.DpfDiffPressureOffset, analog(0x44FC, NumberType.UINT_16, 0.030518, -1000));
        putLiveDataCommand(LiveDataRequest.ExhaustPressureBeforeDpf, analog(0x4506, NumberType.UINT_16, 0.1, 0.0));
        putLiveDataCommand(LiveDataRequest.DpfDistSinceSuccessfulReg, analog(0x44BF, NumberType.UINT_32, 1e-3, 0.0));
        putLiveDataCommand(LiveDataRequest.DpfAvgDistBetweenReg, analog(0x44C7, NumberType.UINT_16, 1, 0.0));
        putLiveDataCommand(LiveDataRequest.DpfTotalRemainingDistance, analog(0x4C78, NumberType.UINT_16, 10, 0.0));
        putLiveDataCommand(LiveDataRequest.OilTemperature, analog(0x4517, NumberType.UINT_16, 0.01, -100.0));
        putLiveDataCommand(LiveDataRequest.OilTemperature2, analog(0x428E, NumberType.UINT_16, 0.005417, -100.0));
        putLiveDataCommand(LiveDataRequest.Lambda1, analog(0x4AF4, NumberType.UINT_16, 0.001, 0.0));
        putLiveDataCommand(LiveDataRequest.Lambda2, analog(0x4AF5, NumberType.UINT_16, 0.001, 0.0));

        putLiveDataCommand(LiveDataRequest.AirTemperature, analog(0x4845, NumberType.UINT_16, 0.01, -50.0));
        // AirTemperature above and AirAmbientTemperature here read the same address with the same
        // number type, scale and offset, so they yield the same value. The same holds for the
        // intake and charged temperatures below, both at 0x4843.
        putLiveDataCommand(LiveDataRequest.AirAmbientTemperature, analog(0x4845, NumberType.UINT_16, 0.01, -50.0));
        putLiveDataCommand(LiveDataRequest.AirIntakeTemperature, analog(0x4843, NumberType.UINT_16, 0.01, -100.0));
        putLiveDataCommand(LiveDataRequest.AirChargedTemperature, analog(0x4843, NumberType.UINT_16, 0.01, -100.0));
        putLiveDataCommand(LiveDataRequest.VehicleSpeed, analog(0x4C14, NumberType.UINT_16, 0.004578, 0.0));
        putLiveDataCommand(LiveDataRequest.TurbochargerActuator, analog(0x4CBF, NumberType.UINT_16, 0.001526, 0.0));
        putLiveDataCommand(LiveDataRequest.EgrActuator, analog(0x4C8D, NumberType.UINT_16, 0.001526, 0.0));
        putLiveDataCommand(LiveDataRequest.SwirlFlapsActuator, analog(0x48D6, NumberType.UINT_16, 0.001526, 0.0));
        putLiveDataCommand(LiveDataRequest.InjectionQuantity, analog(0x45D4, NumberType.UINT_16, 0.003052, -100.0));
        putLiveDataCommand(LiveDataRequest.InjectionQuantityExpected, analog(0x45D6, NumberType.UINT_16, 0.003052, -100.0));
        putLiveDataCommand(LiveDataRequest.FuelTemperature, analog(0x4459, NumberType.UINT_16, 0.01, -50.0));
        putLiveDataCommand(LiveDataRequest.DpfNumberOfSuccessfulRegenerations, analog(0x44B8, NumberType.UINT_16, 1.0, 0.0));
        putLiveDataCommand(LiveDataRequest.GlowPlugsPowerConsumption, analog(0x56DD, NumberType.UINT_16, 0.1, 0.0));
        putLiveDataCommand(LiveDataRequest.BatteryStateOfCharge, analog(0x4285, NumberType.UINT_16, 0.003052, 0.0));
        putLiveDataCommand(LiveDataRequest.TransmissionOilTemp, analog(0x4F7B, NumberType.UINT_8, 1.0, -40.0));
        putLiveDataCommand(LiveDataRequest.AccelerationPedalPos, analog(0x4236, NumberType.UINT_16, 0.012207, 0.0));
        putLiveDataCommand(LiveDataRequest.InjectionMainDuration, analog(0x4585, NumberType.UINT_16, 0.038148, 0.0));
        putLiveDataCommand(LiveDataRequest.InjectionPreDuration, analog(0x4586, NumberType.UINT_16, 0.038148, 0.0));
        putLiveDataCommand(LiveDataRequest.InjectionMainStartAngle, analog(0x45A2, NumberType.UINT_16, 0.003052, -100.0));

        putLiveDataCommand(LiveDataRequest.LambdaVoltage1, analog(0x5225, NumberType.UINT_16, 0.122, 0.0));
        putLiveDataCommand(LiveDataRequest.LambdaVoltage2, analog(0x5227, NumberType.UINT_16, 0.122, 0.0));
        putLiveDataCommand(LiveDataRequest.FuelLevel, analog(0x4458, NumberType.UINT_16, 0.001907, 0.0));
        putLiveDataCommand(LiveDataRequest.AtmosphericPressure, analog(0x4CF0, NumberType.UINT_16, 0.030518, 0.0));
        putLiveDataCommand(LiveDataRequest.FuelPressureLowStage, analog(0x43B0, NumberType.UINT_16, 1, 0.0));
        putLiveDataCommand(LiveDataRequest.PreSupplyFuelPumpRateActual, analog(0x43E4, NumberType.UINT_16, 0.003891, 0.0));
        // The only entry in the table with a negative scale, paired with an offset of 200.0.
        putLiveDataCommand(LiveDataRequest.BatteryCurrent, analog(0x4286, NumberType.UINT_16, -0.08, 200.0));
        putLiveDataCommand(LiveDataRequest.GeneratorCurrent, analog(0x4290, NumberType.UINT_8, 1.0, 0.0));
        putLiveDataCommand(LiveDataRequest.TorqueActual, analog(0x48A5, NumberType.UINT_16, 0.114443, -2500));
        putLiveDataCommand(LiveDataRequest.TorqueInternalActual, analog(0x47A1, NumberType.UINT_16, 0.114443, -2500));
        putLiveDataCommand(LiveDataRequest.TorqueInternalExpected, analog(0x48A4, NumberType.UINT_16, 0.114443, -2500));
        putLiveDataCommand(LiveDataRequest.OperatingHoursCounter, analog(0x4BC4, NumberType.UINT_32, 1/3600.0, 0));
        putLiveDataCommand(LiveDataRequest.ExhaustGasTempAfterEgrCooler, analog(0x484D, NumberType.UINT_16, 0.016022, -50.0));

        putLiveDataCommand(LiveDataRequest.ThrottleBodyPosition, analog(0x5245, NumberType.UINT_8, 0.392157, 0.0));
        putLiveDataCommand(LiveDataRequest.ThrottleBodyPositionExpected, analog(0x524C, NumberType.UINT_8, 0.392157, 0.0));

        putLiveDataCommand(LiveDataRequest.OilLevelShortTerm, analog(0x4523, NumberType.UINT_8, 0.292969, 0.0));
        putLiveDataCommand(LiveDataRequest.OilLevelLongTerm, analog(0x4521, NumberType.UINT_8, 0.292969, 0.0));
        putLiveDataCommand(LiveDataRequest.TransmissionActualGear, analog(0x4F7A, NumberType.UINT_8, 1.0, 0.0));
        putLiveDataCommand(LiveDataRequest.ElectricFanPwm, analog(0x4A98, NumberType.UINT_16, 0.001526, 0.0));

        putLiveDataCommand(LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0x5570, NumberType.UINT_16, 0.003052, -100.0));
        putLiveDataCommand(LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0x5571, NumberType.UINT_16, 0.003052, -100.0));
        putLiveDataCommand(LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0x5572, NumberType.UINT_16, 0.003052, -100.0));
        putLiveDataCommand(LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0x5573, NumberType.UINT_16, 0.003052, -100.0));
    }

    /**
     * Both DPF sensor adaptation specs share address 0x5FAE. The second reads at DATA_OFFSET + 2,
     * byte 8, right after the first signed 16-bit value at byte 6.
     */
    protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS1_SPEC = new AnalogValueSpec(0x5FAE, NumberType.SINT_16, DATA_OFFSET, 1, 0);
    protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS2_SPEC = new AnalogValueSpec(0x5FAE, NumberType.SINT_16, DATA_OFFSET + 2, 1, 0);


    /**
     * These constants are declared after the static block but read only in the constructor, which
     * runs after all static initialization, so they are set by then. Reading one inside the static
     * block would see null.
     */
    private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(0x5FC2, NumberType.SINT_16, DATA_OFFSET, 1 / 8192., 0.0);
    private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(0x5FF0, NumberType.SINT_16, DATA_OFFSET, 0.5, 0.0);
    private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_REQ_SPEC = new AnalogValueSpec(0x60D8, NumberType.SINT_16, DATA_OFFSET, 0.01, 0.0);
    private static final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0x60BE, NumberType.SINT_16, DATA_OFFSET, 0.0122, 0);
    /**
     * 100 / 8192. is about 0.012207, close to the 0.0122 written for EGR_ACTUATOR_CTRL_SPEC above.
     * The swirl-flap and engine-mount specs use the exact fraction.
     */
    private static final LiveDataSpecification SWIRL_FLAPS_CTRL_SPEC = new AnalogValueSpec(0x60BC, NumberType.SINT_16, DATA_OFFSET, 100 / 8192., 0.0);
    private static final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0x60B6, NumberType.SINT_16, DATA_OFFSET, 0.01, 0.0);
    private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC = new AnalogValueSpec(0x60B2, NumberType.SINT_16, DATA_OFFSET, 100 / 8192., 0.0);
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0x60DA, NumberType.SINT_16, DATA_OFFSET, 0.01, 0.0);
    private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(0x602A, NumberType.SINT_16, DATA_OFFSET, 0.01, 0.0);



    /**
     * Each is assigned once in the constructor. All except SF_IDLE_SPEED_ADJUST are visible within
     * the package.
     */
    final JobRequest SF_DPF_ADAPTATIONS_RESET;
    final JobRequest SF_BATTERY_REGISTRATION;
    final JobRequest SF_MAF_ADAPTATIONS_RESET;
    final JobRequest SF_EGR_ADAPTATIONS_SET;
    private final JobRequest SF_IDLE_SPEED_ADJUST;
    final JobRequest SF_GLOW_PLUG_RELAY_CTRL;
    final JobRequest SF_PRE_SUPPLY_PUMP_CTRL;
    final JobRequest SF_EGR_ACTUATOR_CTRL;
    final JobRequest SF_SWIRL_FLAPS_CTRL;
    final JobRequest SF_TURBO_ACTUATOR_CTRL;
    final JobRequest SF_AIR_INLET_FLAP_CTRL;
    final JobRequest SF_ENGINE_MOUNT_CTRL;
    final JobRequest SF_ENGINE_FAN_CTRL;
    final JobRequest SF_THROTTLE_BODY_CTRL;
    final JobRequest SF_DPF_PRS_SENS_ADAPT_SET;
    /**
     * Builds a new array on each call, so a caller can change the returned bytes without affecting
     * later calls.
     */
    @Override
    protected byte[] getInjAdjPrcStartCommand() {
        return HexString.toBytes("85 12 F1 31 01 F0 55 00");
    }

    @Override
    protected byte[] getInjAdjPrcEndCommand() {
        return HexString.toBytes("84 12 F1 31 02 F0 55");
    }

    /**
     * Reads the DPF status block but decodes only one value from it, the mileage at the last
     * successful regeneration. The raw command and response go into the result as they are.
     */
    @Override
    public DpfStatusJobResult dpfStatus() throws IOException, EcuException {
        // Has the same fixed bytes as ADAPT_READ_TMPL, with 5F B4 where that template's
        // placeholders stand.
        byte[] cmd = HexString.toBytes("83 12 F1 22 5F B4");
        // Asks for 2*29 = 58 response bytes.
        byte[] resp = adapter.sendReceive(cmd, 2*29);
        // Built without an address. It reads an unsigned 32-bit value at byte 9 + DATA_OFFSET = 15
        // with scale 1e-3, and the value is labelled in km below.
        AnalogValueSpec mileageSpec = new AnalogValueSpec(NumberType.UINT_32,
                9 + DATA_OFFSET, 1e-3, 0);
        double mil = mileageSpec.parse(resp).getValue();
        LiveDataResponse lastSuccessfulRegMileage = new LiveDataResponse("Mileage on last successful regeneration",
                mil, "km");
        // The statuses are fixed values here. The raw bytes stay in the result next to the decoded
        // mileage set on the following line.
        DpfStatusJobResult result = new DpfStatusJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, cmd, resp);
        result.setLastRegMileage(lastSuccessfulRegMileage);
        return result;
    }

    /**
     * Sends one fixed command and wraps the 4-byte reply without decoding it; no parameters shape
     * the command.
     */
    @Override
    public JobResult dpfRegenRequest() throws IOException, EcuException {
        byte[] cmd = HexString.toBytes("80 12 F1 64 2E 5F B4 04 06 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 4E 20 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
        byte[] resp = adapter.sendReceive(cmd, 4);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, cmd, resp);
    }

    /**
     * Throws the unchecked UnsupportedOperationException rather than an EcuException, so callers
     * that catch only the declared exceptions will not catch it.
     */
    @Override
    public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
        throw new UnsupportedOperationException();
    }

    /**
     * Same constant the specifications use, so callers see the offset the decoding assumes.
     */
    @Override
    public int getEcuLiveDataOffset() {
        return DATA_OFFSET;
    }


    /**
     * Only SF_MAF_ADAPTATIONS_RESET takes the local path. Every other type goes to the parent
     * together with its parameters.
     */
    @Override
    public JobResult execute(JobRequestType type, double... params) throws
            IOException, EcuException {

        if (JobRequestType.SF_MAF_ADAPTATIONS_RESET == type) {
            return sfMafAdjustmentsReset(getServiceFunction(type));
        } else {
            return super.execute(type, params);
        }
    }

    /**
     * Reads the current MAF adaptation block, expecting 12 bytes. It then copies the stored reset
     * command, puts one byte from that response into the copy, sends the copy and expects 6 bytes
     * back.
     */
    private JobResult sfMafAdjustmentsReset(JobRequest rq) throws IOException, EcuException {
        byte[] cmd = HexString.toBytes("83 12 F1 22 5F C5");
        byte[] resp = adapter.sendReceive(cmd, 12);
        // Writes go to this copy, not to the array getCmd returns, so each reset starts from the
        // bytes stored in the job.
        byte[] sfMafCmd = Arrays.copyOf(SF_MAF_ADAPTATIONS_RESET.getCmd(), SF_MAF_ADAPTATIONS_RESET.getCmd().length);
        // carry over the byte currently stored in the ECU
        sfMafCmd[8] = resp[7];
        // The reply length of 6 matches the number given to this job's builder in the constructor.
        byte[] sfResp = adapter.sendReceive(sfMafCmd, 6);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK,
                "", sfMafCmd, sfResp);
    }

    /**
     * The parent fills this template with an adaptation address when it reads adaptation values.
     */
    @Override
    protected CommandTemplate getAdaptationReadTemplate() {
        return ADAPT_READ_TMPL;
    }

    /**
     * Returns the shared static map itself, so the table filled once serves every instance and
     * every caller.
     */
    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

}
