/*
 * Describes one engine control unit to the diesel base class. A static table maps each live-data
 * request to a ready-built read command and the spec that decodes its reply. Instance fields build
 * the service-function jobs that write adaptations or drive actuators. The static block fills
 * CD_CMDS once through addLiveData. After the superclass constructor returns, the instance block
 * hands every job and adaptation spec to registerServiceFunction and registerAdaptationRequest.
 * The base class reaches the table and templates through the overrides at the end, while the DPF
 * methods send fixed byte strings straight through the adapter.
 */
package pl.pw.edek.ecu.dde.f.d7x;

import static pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest.*;
import static pl.pw.edek.interf.livedata.BooleanValueSpec.*;
import static pl.pw.edek.interf.livedata.NumberType.*;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.diesel.N57DieselEngine;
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

/**
 * Diesel N57 DDE7 engine + DPF.
 */
public class D73N57A0 extends MotorEcuDiesel implements N57DieselEngine, FSeriesLiveDataBlockAdapter,
        FSeriesCbsHandler, FSeriesPmHandler {

    /**
     * Byte position in each reply where the value starts, for every spec built by analog() and the
     * named specs that pass it. It is also returned by getEcuLiveDataOffset. Changing it moves all
     * of those at once, but not ADAPTATION_DPF_PRS_SENS2_SPEC, which passes 8, or dpfStatus, which
     * parses at 15.
     */
    protected static final int DATA_OFFSET = 6;
    /**
     * addLiveData fills this with each spec's address and the byte count of its raw type, so every
     * CD_CMDS entry carries a request sized to the value it decodes. It is protected, so
     * subclasses can build entries the same way.
     */
    protected static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("88 12 F1 2C 01 F3 03 {A1} {A0} 01 {B0}");

    /**
     * Handed to the base class through getAdaptationReadTemplate; the adaptation specs registered
     * below are read through it.
     */
    private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
    /**
     * Used with a zero value for both MAF reset writes, and as the first template of the EGR and
     * idle-speed jobs, which add ADAPT_SET_TMPL as a second one.
     */
    private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("86 12 F1 2E {A1} {A0} 04 {B1} {B0}");
    /**
     * The only template with three fill fields; only SF_DPF_PRS_SENS_ADAPT_SET uses it, the one
     * job with two parameters.
     */
    private static final CommandTemplate ADAPT_PROG_2FLD_TMPL = new CommandTemplate("87 12 F1 2E {A1} {A0} {B1} {B0} {C1} {C0}");
    private static final CommandTemplate ADAPT_SET_TMPL = new CommandTemplate("86 12 F1 2E {A1} {A0} 03 {B1} {B0}");
    /**
     * Every component-control job pairs this with COMP_CTRL_END_TMPL as its clean-up, formatted at
     * the same address, so the job ends the control it started.
     */
    private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("86 12 F1 2F {A1} {A0} 03 {B1} {B0}");
    private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("84 12 F1 2F {A1} {A0} 00");

    /**
     * Static and shared by every instance and subclass. getEcuLiveDataCommands returns this same
     * map, so a put here or in a subclass changes the table for all of them. Keys are requests, so
     * a second addLiveData for one request replaces the first.
     */
    protected static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    /**
     * The scale 0.0001220703125 equals 1/8192. The spec supplies the address for
     * SF_EGR_ADAPTATIONS_SET, its parameter and the EgrAdaptation registration, so reads and
     * writes stay on one location.
     */
    private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(0x5FC2, SINT_16,
            DATA_OFFSET, 0.0001220703125, 0);
    private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(0x5FF0, SINT_16,
            DATA_OFFSET, 0.5, 0);
    private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_REQ_SPEC = new AnalogValueSpec(0x60D8, SINT_16,
            DATA_OFFSET, 0.01, 0);
    private static final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0x60BE, SINT_16,
            DATA_OFFSET, 0.0122, 0);
    /**
     * The scale 0.01220703125 equals 100/8192; ENGINE_MOUNT_CTRL_SPEC uses the same value.
     */
    private static final LiveDataSpecification SWIRL_FLAPS_CTRL_SPEC = new AnalogValueSpec(0x60BC, SINT_16,
            DATA_OFFSET, 0.01220703125, 0);
    private static final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0x60B6, SINT_16,
            DATA_OFFSET, 0.0122, 0);
    private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC = new AnalogValueSpec(0x60B2, SINT_16,
            DATA_OFFSET, 0.01220703125, 0);
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0x60DA, SINT_16,
            DATA_OFFSET, 0.01, 0);
    private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(0x602A, SINT_16,
            DATA_OFFSET, 0.01, 0);
    /**
     * Both DPF sensor specs use address 0x5FAE. Sensor 2 decodes from byte 8, two past
     * DATA_OFFSET, which is the width of one SINT_16. Both values therefore come from one reply.
     */
    protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS1_SPEC = new AnalogValueSpec(0x5FAE, SINT_16,
            DATA_OFFSET, 1, 0);
    protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS2_SPEC = new AnalogValueSpec(0x5FAE, SINT_16,
            8, 1, 0);

    /**
     * Builds the read command from the spec's own address and width and stores it, with the spec,
     * under the request key. The static block relies on CD_CMDS and LIVE_READ_TMPL being declared
     * above it: static initializers run in text order, so moving the block higher would leave
     * CD_CMDS null at the first put.
     */
    private static final void addLiveData(LiveDataRequest liveDataRequest,
                                          LiveDataSpecification specification) {
        CD_CMDS.put(
                liveDataRequest,
                new LiveDataCommand(
                        liveDataRequest,
                        LIVE_READ_TMPL.format(specification.getAddr(), specification.getRawDataType().getNoOfBytes()),
                        specification));
    }

    /**
     * Fixes the byte position to DATA_OFFSET. Entries that need a boolean decoder build their spec
     * directly instead.
     */
    private static AnalogValueSpec analog(int address, NumberType type, double scale, double offset) {
        return new AnalogValueSpec(address, type, DATA_OFFSET, scale, offset);
    }

    static {
        // Each line pairs one request with an address, raw type, scale and offset. Addresses of
        // 0x5FAE and above, used by the adaptation and control specs, do not appear in this table.
        addLiveData(BatteryVoltage, analog(0x4200, UINT_16, 0.000389105, 0));
        addLiveData(Rpm, analog(0x5955, UINT_16, 0.5, 0));
        addLiveData(Mileage, analog(0x46B1, UINT_32, 1, 0));
        addLiveData(CoolantTemperature, analog(0x5205, UINT_8, 1, -40));
        addLiveData(AirMassActual, analog(0x47DD, UINT_16, 0.024414, 0));
        addLiveData(AirMassKgh, analog(0x47DC, UINT_16, 0.1, 0));
        addLiveData(AirMassExpected, analog(0x4873, UINT_8, 6.27451, 0));
        addLiveData(BoostPressureActual, analog(0x4841, UINT_16, 0.091554, 0));
        addLiveData(BoostPressureExpected, analog(0x42C8, UINT_16, 0.091554, 0));
        addLiveData(RailPressureActual, analog(0x4746, UINT_16, 0.045777, 0));
        addLiveData(RailPressureExpected, analog(0x4715, UINT_16, 0.045777, 0));
        addLiveData(ExhaustGasTempCat1, analog(0x44F2, UINT_16, 0.031281, -50));
        addLiveData(DpfAshMass, analog(0x44BD, UINT_16, 0.015259, 0));
        addLiveData(DpfSootMass, analog(0x44BE, UINT_16, 0.015259, 0));
        // These four decode through BooleanValueSpec matchers rather than a scale; the matcher
        // arguments are passed exactly as written.
        addLiveData(DpfRegenerationRequested, new BooleanValueSpec(0x44BB, UINT_8, DATA_OFFSET, multipleMatch(4, 5, 6)));
        addLiveData(DpfRegenerationActive, new BooleanValueSpec(0x467E, UINT_32, DATA_OFFSET, maskMatch(0x02, 0x08, 0x10)));
        addLiveData(DpfRegenerationLocked, new BooleanValueSpec(0x44C2, UINT_8, DATA_OFFSET, rangeMatch(1, 0xFF)));
        addLiveData(DpfRegenerationInterrupted, new BooleanValueSpec(0x44C0, UINT_16, DATA_OFFSET, byteMatch(6, 0x00)));
        addLiveData(DpfDiffPressureCorrected, analog(0x44F8, UINT_16, 0.045777, -1000));
        addLiveData(DpfDiffPressure, analog(0x44FA, UINT_16, 0.045777, -1000));
        addLiveData(DpfDiffPressureMeasured, analog(0x44EC, UINT_16, 0.045777, -1000));
        addLiveData(DpfDiffPressureOffset, analog(0x44FC, UINT_16, 0.030518, -1000));
        addLiveData(ExhaustPressureBeforeDpf, analog(0x4506, UINT_16, 0.1, 0));
        // A scale of 1E-3 divides the raw count by 1000, the same factor dpfStatus applies to its
        // own mileage field.
        addLiveData(DpfDistSinceSuccessfulReg, analog(0x44BF, UINT_32, 1E-3, 0));
        addLiveData(DpfTotalRemainingDistance, analog(0x4C78, UINT_16, 10, 0));
        addLiveData(OilTemperature, analog(0x4517, UINT_16, 0.01, -100));
        addLiveData(OilTemperature2, analog(0x428E, UINT_16, 5.417e-3, -100));
        addLiveData(Lambda1, analog(0x4AF4, UINT_16, 1E-3, 0));
        addLiveData(Lambda2, analog(0x4AF5, UINT_16, 1E-3, 0));
        // AirTemperature and AirAmbientTemperature have identical specs at 0x4845, so both always
        // report the same value.
        addLiveData(AirTemperature, analog(0x4845, UINT_16, 0.01, -50));
        addLiveData(AirAmbientTemperature, analog(0x4845, UINT_16, 0.01, -50));
        // AirIntakeTemperature and AirChargedTemperature likewise share one identical spec at
        // 0x4843.
        addLiveData(AirIntakeTemperature, analog(0x4843, UINT_16, 0.01, -100));
        addLiveData(AirChargedTemperature, analog(0x4843, UINT_16, 0.01, -100));
        addLiveData(VehicleSpeed, analog(0x4C14, UINT_16, 0.004578, 0));
        addLiveData(TurbochargerActuator, analog(0x4CBF, UINT_16, 0.001526, 0));
        addLiveData(EgrActuator, analog(0x4C8D, UINT_16, 0.001526, 0));
        addLiveData(SwirlFlapsActuator, analog(0x48D6, UINT_16, 0.001526, 0));
        addLiveData(InjectionQuantity, analog(0x45D4, UINT_16, 0.003052, -100));
        addLiveData(InjectionQuantityExpected, analog(0x45D6, UINT_16, 0.003052, -100));
        addLiveData(FuelTemperature, analog(0x4459, UINT_16, 0.01, -50));
        addLiveData(DpfNumberOfSuccessfulRegenerations, analog(0x44B8, UINT_16, 1, 0));
        addLiveData(GlowPlugsPowerConsumption, analog(0x56DD, UINT_16, 0.1, 0));
        addLiveData(BatteryStateOfCharge, analog(0x4285, UINT_16, 0.003052, 0));
        addLiveData(TransmissionOilTemp, analog(0x4F7B, UINT_8, 1, -40));
        addLiveData(AccelerationPedalPos, analog(0x4236, UINT_16, 0.012207, 0));
        addLiveData(InjectionMainDuration, analog(0x4585, UINT_16, 0.038148, 0));
        addLiveData(InjectionPreDuration, analog(0x4586, UINT_16, 0.038148, 0));
        addLiveData(InjectionMainStartAngle, analog(0x45A2, UINT_16, 0.003052, -100));
        addLiveData(LambdaVoltage1, analog(0x5225, UINT_16, 0.122, 0));
        addLiveData(FuelLevel, analog(0x4458, UINT_16, 0.001907, 0));
        addLiveData(AtmosphericPressure, analog(0x4CF0, UINT_16, 0.030518, 0));
        addLiveData(FuelPressureLowStage, analog(0x43B0, UINT_16, 1, 0));
        addLiveData(PreSupplyFuelPumpRateActual, analog(0x43E4, UINT_16, 0.003891, 0));
        // The only entry with a negative scale, paired with a positive offset of 200.
        addLiveData(BatteryCurrent, analog(0x4286, UINT_16, -0.08, 200));
        addLiveData(GeneratorCurrent, analog(0x4290, UINT_8, 1, 0));
        addLiveData(TorqueActual, analog(0x48A5, UINT_16, 0.114443, -2500));
        addLiveData(TorqueInternalActual, analog(0x47A1, UINT_16, 0.114443, -2500));
        addLiveData(TorqueInternalExpected, analog(0x48A4, UINT_16, 0.114443, -2500));
        // The scale 0.0002777777777777778 equals 1/3600.
        addLiveData(OperatingHoursCounter, analog(0x4BC4, UINT_32, 0.0002777777777777778, 0));
        addLiveData(ExhaustGasTempAfterEgrCooler, analog(0x484D, UINT_16, 0.016022, -50));
        addLiveData(ThrottleBodyPosition, analog(0x5245, UINT_8, 0.392157, 0));
        addLiveData(ThrottleBodyPositionExpected, analog(0x524C, UINT_8, 0.392157, 0));
        addLiveData(OilLevelShortTerm, analog(0x4523, UINT_8, 0.292969, 0));
        addLiveData(OilLevelLongTerm, analog(0x4521, UINT_8, 0.292969, 0));
        addLiveData(TransmissionActualGear, analog(0x4F7A, UINT_8, 1, 0));
        addLiveData(ElectricFanPwm, analog(0x4A98, UINT_16, 0.001526, 0));

        // Six entries at consecutive addresses 0x5570 to 0x5575, matching the 6 returned by
        // getNoOfCylinders.
        addLiveData(Cylinder1AdjAmtMgStk, analog(0x5570, UINT_16, 0.003052, -100));
        addLiveData(Cylinder2AdjAmtMgStk, analog(0x5571, UINT_16, 0.003052, -100));
        addLiveData(Cylinder3AdjAmtMgStk, analog(0x5572, UINT_16, 0.003052, -100));
        addLiveData(Cylinder4AdjAmtMgStk, analog(0x5573, UINT_16, 0.003052, -100));
        addLiveData(Cylinder5AdjAmtMgStk, analog(0x5574, UINT_16, 0.003052, -100));
        addLiveData(Cylinder6AdjAmtMgStk, analog(0x5575, UINT_16, 0.003052, -100));
    }

    /**
     * Sent as a fixed byte string with no template. Its leading bytes match the command in
     * dpfRegenRequest; the two differ only further in.
     */
    final JobRequest SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(
            JobRequestType.SF_DPF_ADAPTATIONS_RESET)
            .addCmd(HexString
                    .toBytes("80 12 F1 64 2E 5F B4 04 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"))
            .build();

    /**
     * Built with the plain constructor rather than the builder; 4 is passed as its second
     * argument.
     */
    final JobRequest SF_BATTERY_REGISTRATION = new JobRequest(JobRequestType.SF_BATTERY_REGISTRATION, 4,
            HexString.toBytes("87 12 F1 31 01 F0 30 00 10 00"));

    /**
     * Writes a zero value to 0x5FC5 and then 0x5FC6, the same addresses the instance block
     * registers for MafAdaptationIdle and MafAdaptationLoad, so those readings can be shown next
     * to the job. Change the addresses in both places together.
     */
    final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(JobRequestType.SF_MAF_ADAPTATIONS_RESET,
            ADAPT_PROG_TMPL.format(0x5FC5, 0)).addCmd(
            ADAPT_PROG_TMPL.format(0x5FC6, 0)).addRelatedDataRequests(
            AdaptationRequest.MafAdaptationIdle).addRelatedDataRequests(AdaptationRequest.MafAdaptationLoad).build();

    /**
     * Both templates are formatted at the EGR spec's address; the single parameter is encoded with
     * that same spec. A minimum response length of 6 is required.
     */
    final JobRequest SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(JobRequestType.SF_EGR_ADAPTATIONS_SET,
            ADAPT_PROG_TMPL, ADAPTATION_EGR_SPEC.getAddr()).addTemplate(ADAPT_SET_TMPL)
            .addRelatedDataRequests(AdaptationRequest.EgrAdaptation)
            .addParam(new JobParameter(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -1, 1.5, 0))
            .minResponseLength(6).build();

    /**
     * The only private job field. Its related data mixes a live value, Rpm, with the adaptation
     * value it changes.
     */
    private final JobRequest SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_IDLE_SPEED_ADJUST, ADAPT_PROG_TMPL, IDLE_SPEED_ADJUSTMENT_SPEC.getAddr())
            .addTemplate(ADAPT_SET_TMPL).addRelatedDataRequests(LiveDataRequest.Rpm)
            .addRelatedDataRequests(AdaptationRequest.IdleSpeedAdjustment)
            .addParam(new JobParameter(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC, -10, 100, 0))
            .minResponseLength(4).build();

    /**
     * The control address 0x60AF is a literal in both the command and the clean-up, so changing
     * one needs the other. Clean-up follows after 15000 ms, that is 15 s.
     */
    final JobRequest SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0x60AF)
            .addParam(new JobParameter(AdaptationRequest.GlowPlugRelayActivation, ACTIVATION_STATUS_SPEC, 0, 1, 0))
            .addRelatedDataRequests(GlowPlugsPowerConsumption)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60AF)).setCleanUpAfterMs(15000).build();

    /**
     * Clean-up after 60000 ms, or 60 s, the longest delay here, shared with the engine-mount job.
     * Both the requested and the actual pump rate are listed as related data.
     */
    final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL,
            PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr())
            .addParam(new JobParameter(AdaptationRequest.PreSupplyFuelPumpRateRequested,
                    PRE_SUPPLY_FUEL_PUMP_REQ_SPEC, 0, 250, 240))
            .addRelatedDataRequests(AdaptationRequest.PreSupplyFuelPumpRateRequested)
            .addRelatedDataRequests(PreSupplyFuelPumpRateActual)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()))
            .setCleanUpAfterMs(60000).build();

    /**
     * No clean-up delay is set, as for the swirl-flap job, so the builder uses whatever it applies
     * when none is given.
     */
    final JobRequest SF_EGR_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_EGR_ACTUATOR_CTRL, COMP_CTRL_TMPL,
            EGR_ACTUATOR_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(AdaptationRequest.EgrActuatorRequested,
                    EGR_ACTUATOR_CTRL_SPEC, 5, 95, 5))
            .addRelatedDataRequests(LiveDataRequest.EgrActuator)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC.getAddr())).build();

    final JobRequest SF_SWIRL_FLAPS_CTRL = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_SWIRL_FLAPS_ACTUATOR_CONTROL, COMP_CTRL_TMPL,
            SWIRL_FLAPS_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(AdaptationRequest.SwirlFlapActuatorRequested,
                    SWIRL_FLAPS_CTRL_SPEC, 5, 95, 5))
            .addRelatedDataRequests(LiveDataRequest.SwirlFlapsActuator)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(SWIRL_FLAPS_CTRL_SPEC.getAddr())).build();

    /**
     * Clean-up after 20000 ms, or 20 s, the same delay as the fan and throttle jobs.
     */
    final JobRequest SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, COMP_CTRL_TMPL,
            TURBO_ACTUATOR_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(AdaptationRequest.TurbochargerActuatorRequested,
                    TURBO_ACTUATOR_CTRL_SPEC, 5, 95, 5))
            .addRelatedDataRequests(LiveDataRequest.TurbochargerActuator)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
            .setCleanUpAfterMs(20000).build();

    /**
     * Address 0x60C3 is a literal in both the command and the clean-up. cleanOmissionAllowed(true)
     * is also set on the fan and throttle jobs.
     */
    final JobRequest SF_AIR_INLET_FLAP_CTRL = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_AIR_INLET_FLAP_CTRL, COMP_CTRL_TMPL, 0x60C3)
            .addParam(new JobParameter(AdaptationRequest.AirInletFlapActivationRequested,
                    ACTIVATION_STATUS_SPEC, 0, 1, 0))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60C3)).cleanOmissionAllowed(true).build();

    /**
     * The engine-mount, fan and throttle jobs all use ControlValueRequestedPct as their parameter
     * key. Each job's own spec decides the address and the encoding.
     */
    final JobRequest SF_ENGINE_MOUNT_CTRL = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_ENGINE_MOUNT_CONTROL, COMP_CTRL_TMPL,
            ENGINE_MOUNT_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct,
                    ENGINE_MOUNT_CTRL_SPEC, 5, 95, 5))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC.getAddr()))
            .setCleanUpAfterMs(60000).build();

    final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL,
            ENGINE_FAN_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct,
                    ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
            .addRelatedDataRequests(LiveDataRequest.ElectricFanPwm).setCleanUpAfterMs(20000)
            .cleanOmissionAllowed(true).build();

    /**
     * Unlike the fan job, whose two outer numbers are 10 and 90 with 10 last, this one passes 5
     * and 95 with 10 last.
     */
    final JobRequest SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_TMPL,
            THROTTLE_BODY_CONTROL_SPEC.getAddr())
            .addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct,
                    THROTTLE_BODY_CONTROL_SPEC, 5, 95, 10))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
            .addRelatedDataRequests(LiveDataRequest.ThrottleBodyPosition).setCleanUpAfterMs(20000)
            .cleanOmissionAllowed(true).build();

    /**
     * The type is named as a reset, but the job is built as a parametrized write. It has two
     * parameters, each with its own spec, against the three-field template at the shared sensor
     * address. A minimum response length of 6 is required.
     */
    final JobRequest SF_DPF_PRS_SENS_ADAPT_SET = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET, ADAPT_PROG_2FLD_TMPL,
            ADAPTATION_DPF_PRS_SENS1_SPEC.getAddr())
            .addRelatedDataRequests(LiveDataRequest.DpfDiffPressureMeasured)
            .addRelatedDataRequests(LiveDataRequest.DpfDiffPressure)
            .addRelatedDataRequests(AdaptationRequest.DpfPressureSensor1Adaptation)
            .addRelatedDataRequests(AdaptationRequest.DpfPressureSensor2Adaptation)
            .addParam(
                    new JobParameter(AdaptationRequest.DpfPressureSensor1Adaptation,
                            ADAPTATION_DPF_PRS_SENS1_SPEC, -50, 50, 0))
            .addParam(
                    new JobParameter(AdaptationRequest.DpfPressureSensor2Adaptation,
                            ADAPTATION_DPF_PRS_SENS2_SPEC, -50, 50, 0)).minResponseLength(6).build();

    {
        // Instance initializers run in text order, so the job fields above are already built when
        // this block registers them. Placed above them, it would register nulls.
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

        // Built inline, not held in fields. The addresses must stay equal to those written by
        // SF_MAF_ADAPTATIONS_RESET.
        registerAdaptationRequest(AdaptationRequest.MafAdaptationIdle,
                new AnalogValueSpec(0x5FC5, SINT_16, DATA_OFFSET, 0.0001220703125, 0));
        registerAdaptationRequest(AdaptationRequest.MafAdaptationLoad,
                new AnalogValueSpec(0x5FC6, SINT_16, DATA_OFFSET, 0.0001220703125, 0));
        registerAdaptationRequest(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC);
        registerAdaptationRequest(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC);
        registerAdaptationRequest(AdaptationRequest.PreSupplyFuelPumpRateRequested,
                PRE_SUPPLY_FUEL_PUMP_REQ_SPEC);
        registerAdaptationRequest(AdaptationRequest.DpfPressureSensor1Adaptation,
                ADAPTATION_DPF_PRS_SENS1_SPEC);
        registerAdaptationRequest(AdaptationRequest.DpfPressureSensor2Adaptation,
                ADAPTATION_DPF_PRS_SENS2_SPEC);
    }

    /**
     * Each instance gets its own FSeriesErrorMemoryHandler. The job fields and the registration
     * block run after this super call returns.
     */
    public D73N57A0(CarAdapter adapter) {
        super(adapter, new FSeriesErrorMemoryHandler());
    }

    @Override
    public DpfStatusJobResult dpfStatus() throws IOException, EcuException {
        // A literal with the same layout as ADAPT_READ_TMPL, applied to the address that the DPF
        // reset and regeneration commands also carry.
        byte[] b = HexString.toBytes("83 12 F1 22 5F B4");
        // 58 is passed with the request to sendReceive.
        byte[] rsp = adapter.sendReceive(b, 58);
        // Built without an address because it only parses: a UINT_32 at byte 15 with scale 0.001,
        // not at DATA_OFFSET.
        final double value = new AnalogValueSpec(UINT_32, 15, 0.001, 0).parse(rsp).getValue();
        LiveDataResponse ldr = new LiveDataResponse("Mileage on last successful regeneration", value, "km");

        // Status is set to OK without checking the reply's content. Failures show up only as
        // exceptions from sendReceive or parse.
        DpfStatusJobResult rs = new DpfStatusJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, b, rsp);
        rs.setLastRegMileage(ldr);
        return rs;
    }

    @Override
    public JobResult dpfRegenRequest() throws IOException, EcuException {
        // A fixed command with no template. Apart from the shared leading bytes, it differs from
        // SF_DPF_ADAPTATIONS_RESET in several fields further along.
        byte[] b = HexString
                .toBytes("80 12 F1 64 2E 5F B4 04 06 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 4E 20 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
        // 4 is passed with the command. The result wraps both the sent and the received bytes,
        // again with status OK.
        byte[] rsp = adapter.sendReceive(b, 4);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, b, rsp);
    }

    @Override
    public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
        // This is unchecked, so callers that catch only IOException and EcuException will not
        // catch it.
        throw new UnsupportedOperationException();
    }

    @Override
    protected byte[] getInjAdjPrcStartCommand() {
        // Start and end commands for the base class's injector adjustment procedure, each built
        // from its own literal on every call.
        return HexString.toBytes("85 12 F1 31 01 F0 55 00");
    }

    @Override
    protected byte[] getInjAdjPrcEndCommand() {
        return HexString.toBytes("84 12 F1 31 02 F0 55");
    }

    @Override
    protected CommandTemplate getAdaptationReadTemplate() {
        return ADAPT_READ_TMPL;
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        // Hands out the shared static map itself, not a copy built here.
        return CD_CMDS;
    }

    @Override
    public int getEcuLiveDataOffset() {
        return DATA_OFFSET;
    }

    @Override
    public int getNoOfCylinders() {
        // Agrees with the six cylinder adjustment entries in the static table; change both
        // together.
        return 6;
    }

}
