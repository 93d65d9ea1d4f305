/*
 * Describes one diesel engine control unit to the shared motor ECU framework: the command byte
 * templates, the live data signals, the adaptation values and the service jobs it supports. A
 * static block fills one class-wide map from live data request to a ready-built read command, and
 * getEcuLiveDataCommands hands that map to the inherited code. The constructor builds each service
 * job from a template, a target address, its parameters and the related readings, then registers
 * it along with the adaptation values. The DPF status and regeneration methods send fixed byte
 * commands directly through the adapter and wrap the reply in a job result.
 */
package pl.pw.edek.ecu.dde.d7x;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dde.n47.ESeriesDDELiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.diesel.N57DieselEngine;
import pl.pw.edek.interf.DpfStatusJobResult;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcuDiesel;
import pl.pw.edek.interf.ecu.cbs.ESeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.ESeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.BooleanValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * Instances share the static live data map but each builds its own job requests, since those are
 * instance fields set in the constructor.
 */
public class D73N57B0 extends MotorEcuDiesel implements N57DieselEngine, ESeriesDDELiveDataBlockAdapter, ESeriesCbsHandler, ESeriesPmHandler {

    /**
     * Has two address placeholders, {A1} and {A0}, so live data addresses wider than one byte such
     * as 0x1881 or 0x4BF6 fit; ld formats every live data spec through it.
     */
    private static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("84 12 F1 2C 10 {A1} {A0}");
    /**
     * The two-placeholder read form, chosen by formatAdaptationCommand for adaptation addresses
     * above 0xFF.
     */
    private static final CommandTemplate ADAPT_READ_2BYTE_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
    /**
     * Only one address placeholder, {A0}, so it cannot carry an address such as 0x107; the
     * dpfStatus request has this same shape with 50 in the address position.
     */
    private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 30 {A0} 01");
    /**
     * Same shape as COMP_CTRL_TMPL except the byte after the address (08 here, 07 there); the {B…}
     * placeholders carry the value written by a parametrized job.
     */
    private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("85 12 F1 30 {A0} 08 {B1} {B0}");
    /**
     * Used by SF_DPF_PRS_SENS_ADAPT_SET, the only job given two parameters, one per {B…} and {C…}
     * pair.
     */
    private static final CommandTemplate ADAPT_PROG_2FLD_TMPL = new CommandTemplate("87 12 F1 2E {A1} {A0} {B1} {B0} {C1} {C0}");
    /**
     * Start command for component control jobs; each job pairs it with COMP_CTRL_END_TMPL
     * formatted with the same address so the cleanup step ends control of that same component.
     */
    protected static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
    protected static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");
    
    /**
     * These three specs serve both as registered adaptation reads and as the parameter specs of
     * their service jobs, so changing an address or scaling changes both.
     */
    private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(0xA4, NumberType.SINT_16, 6, 0.00012207, 0);
    private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(0xA3, NumberType.SINT_16, 6, 0.5, 0);
    private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_REQ_SPEC = new AnalogValueSpec(0xCA, NumberType.SINT_16, 6, 0.01, 0.0);
    
    /**
     * Control specs used only as job targets and parameter specs; their addresses are reused for
     * the cleanup command of the matching job.
     */
    private static final LiveDataSpecification AIR_INLET_FLAP_CTRL_REQ_SPEC = new AnalogValueSpec(0xD5, NumberType.SINT_16, 6, 0.01, 0.0);
    private static final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0xC2, NumberType.SINT_16, 6, 0.0122, 0.0);
    private static final LiveDataSpecification SWIRL_FLAPS_CTRL_SPEC = new AnalogValueSpec(0xCE, NumberType.SINT_16, 6, 0.01220703125, 0.0);
    private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC = new AnalogValueSpec(0xC8, NumberType.SINT_16, 6, 0.01220703125, 0.0);
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0xC7, NumberType.SINT_16, 6, 0.01220703125, 0.0);
    private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(0xCD, NumberType.SINT_16, 6, 0.01, 0.0);
    
    /**
     * Both sensor specs read address 0x107 and differ only in their third constructor argument (6
     * versus 8), so one read covers both; 0x107 is above 0xFF, which sends their reads through
     * ADAPT_READ_2BYTE_TMPL.
     */
    protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS1_SPEC = new AnalogValueSpec(0x107, NumberType.SINT_16, 6, 1, 0);
    protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS2_SPEC = new AnalogValueSpec(0x107, NumberType.SINT_16, 8, 1, 0);
    
    /**
     * Static and filled once by the static block, so every instance and any subclass calling ld
     * share this single map; a second ld for the same request replaces the earlier entry.
     */
    private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
    
    /**
     * Built in the constructor rather than statically because ACTIVATION_STATUS_SPEC and the
     * registration calls come from the superclass instance.
     */
    final JobRequest SF_DPF_ADAPTATIONS_RESET;
    final JobRequest SF_BATTERY_REGISTRATION;
    final JobRequest SF_MAF_ADAPTATIONS_RESET;
    final JobRequest SF_EGR_ADAPTATIONS_SET;
    private final JobRequest SF_IDLE_SPEED_ADJUST;
    final JobRequest SF_GLOW_PLUG_RELAY_CTRL;
    final JobRequest SF_AIR_INLET_FLAP_CTRL;
    final JobRequest SF_PRE_SUPPLY_PUMP_CTRL;
    final JobRequest SF_EGR_ACTUATOR_CTRL;
    final JobRequest SF_SWIRL_FLAPS_CTRL;
    final JobRequest SF_ENGINE_MOUNT_CTRL;
    final JobRequest SF_ENGINE_FAN_CTRL;
    private final JobRequest SF_THROTTLE_BODY_CTRL;
    final JobRequest SF_DPF_PRS_SENS_ADAPT_SET;

	/**
	 * The superclass is constructed first with the adapter; every job must be built before its
	 * registerServiceFunction call, and the adaptation specs are registered last.
	 */
	public D73N57B0(CarAdapter carAdapter) {
		super(carAdapter);
		
		// Holds two raw commands added in this order and no parameters; the first starts with the
		// same bytes as the regeneration requests further down.
		SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_DPF_ADAPTATIONS_RESET)
				.addCmd(HexString.toBytes("80 12 F1 63 30 50 08 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"))
				.addCmd(HexString.toBytes("8F 12 F1 2E 10 01 01 07 64 1F 80 00 0F FF 0F 3F FF FF")).build();

		// Single fixed command; the 4 is passed alongside it to the plain JobRequest constructor.
		SF_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4, 
				HexString.toBytes("85 12 F1 31 30 00 10 00"));

		// Both commands have the ADAPT_PROG_TMPL shape with address bytes AE and AF and both value
		// bytes 00, matching the addresses registered below for MafAdaptationIdle and
		// MafAdaptationLoad, which are also listed as related data.
		SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET, 6, HexString.toBytes("85 12 F1 30 AE 08 00 00"))
				.addCmd(HexString.toBytes("85 12 F1 30 AF 08 00 00"))
				.addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationIdle)
				.addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationLoad).build();
		
		// Writes through ADAPT_PROG_TMPL at the EGR adaptation address, with one parameter bounded
		// by the numbers -1, 1 and 0 and the same spec used to read the value back.
		SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EGR_ADAPTATIONS_SET, 
				ADAPT_PROG_TMPL, ADAPTATION_EGR_SPEC.getAddr())
				.addRelatedDataRequests(Ecu.AdaptationRequest.EgrAdaptation)
				.addParam(new JobParameter(Ecu.AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -1, 1, 0)).build();
		
		// Rpm is listed as related data alongside the adjustment itself; minResponseLength(4) is
		// set on the job request.
		SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_IDLE_SPEED_ADJUST, 
				ADAPT_PROG_TMPL, IDLE_SPEED_ADJUSTMENT_SPEC.getAddr())
				.addRelatedDataRequests(MotorEcu.LiveDataRequest.Rpm)
				.addRelatedDataRequests(Ecu.AdaptationRequest.IdleSpeedAdjustment)				
				.addParam(new JobParameter(Ecu.AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC, -10, 100, 0))
				.minResponseLength(4).build();
		
		// Uses the literal address 0xC4 for both the control and the cleanup command, so the two
		// must be kept equal by hand; cleanup is set to 15000 ms, that is 15 s.
		SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, 			
				COMP_CTRL_TMPL, 0xC4)
				.addParam(new JobParameter(Ecu.AdaptationRequest.GlowPlugRelayActivation, 
						ACTIVATION_STATUS_SPEC, 0, 1, 0))
				.addRelatedDataRequests(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption).cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC4))
				.setCleanUpAfterMs(15000).build();

		// cleanOmissionAllowed(true) is set here but no cleanup delay, unlike the fan and throttle
		// jobs, which set both.
		SF_AIR_INLET_FLAP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_AIR_INLET_FLAP_CTRL, COMP_CTRL_TMPL, AIR_INLET_FLAP_CTRL_REQ_SPEC.getAddr())
				.addParam(new JobParameter(Ecu.AdaptationRequest.AirInletFlapActivationRequested, AIR_INLET_FLAP_CTRL_REQ_SPEC, 5, 95, 5))	
				.addRelatedDataRequests(MotorEcu.LiveDataRequest.AirInletFlapActivationPct)
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(AIR_INLET_FLAP_CTRL_REQ_SPEC.getAddr())).cleanOmissionAllowed(true).build();
		
		// The third number given to the parameter is 240 here, against 5 or 10 for the other
		// actuator jobs; cleanup is set to 60000 ms, that is one minute.
		SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, 
				COMP_CTRL_TMPL, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC, 0, 250, 240))
			.addRelatedDataRequests(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested)
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()))
			.setCleanUpAfterMs(60000).build();
		
		// This job and the swirl flaps job set a cleanup command but neither a cleanup delay nor
		// cleanOmissionAllowed.
		SF_EGR_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EGR_ACTUATOR_CTRL, COMP_CTRL_TMPL, EGR_ACTUATOR_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.EgrActuatorRequested, EGR_ACTUATOR_CTRL_SPEC, 5, 95, 5))
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.EgrActuator)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC.getAddr())).build();
		
		SF_SWIRL_FLAPS_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_SWIRL_FLAPS_ACTUATOR_CONTROL, COMP_CTRL_TMPL, SWIRL_FLAPS_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.SwirlFlapActuatorRequested, SWIRL_FLAPS_CTRL_SPEC, 5, 95, 5))
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.SwirlFlapsActuator)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(SWIRL_FLAPS_CTRL_SPEC.getAddr())).build();
		
		// Has no related data requests, so the job carries no reading of the mount beyond its own
		// parameter.
		SF_ENGINE_MOUNT_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_MOUNT_CONTROL, COMP_CTRL_TMPL, ENGINE_MOUNT_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_MOUNT_CTRL_SPEC, 5, 95, 5))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC.getAddr())).setCleanUpAfterMs(60000).build();
		
		// The fan parameter is bounded by 10 and 90 with 10 as its third number, narrower than the
		// 5 to 95 used by the other actuators.
		SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr())).setCleanUpAfterMs(20000).cleanOmissionAllowed(true).build();
		
		// Bounded by 5 and 95 with 10 as its third number; the measured ThrottleBodyPosition is
		// listed as related data.
		SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_TMPL, THROTTLE_BODY_CONTROL_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CONTROL_SPEC, 5, 95, 10))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.ThrottleBodyPosition).setCleanUpAfterMs(20000).cleanOmissionAllowed(true).build();
		
		// Registered under the SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET type; its two parameters
		// are added in this order, first the spec with third argument 6, then the one with 8,
		// filling the template's two value fields.
		SF_DPF_PRS_SENS_ADAPT_SET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET, 
				ADAPT_PROG_2FLD_TMPL, ADAPTATION_DPF_PRS_SENS1_SPEC.getAddr())
				.addRelatedDataRequests(MotorEcu.LiveDataRequest.DpfDiffPressureMeasured)
				.addRelatedDataRequests(MotorEcu.LiveDataRequest.DpfDiffPressure)
				.addRelatedDataRequests(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation)
				.addRelatedDataRequests(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation)				
				.addParam(new JobParameter(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC, -50, 50, 0))
				.addParam(new JobParameter(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC, -50, 50, 0))
				.minResponseLength(6).build();
		
		// Registration makes each job reachable through the inherited framework; a job built but
		// not registered here is not registered anywhere in this class.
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
		registerServiceFunction(SF_ENGINE_MOUNT_CTRL);
		registerServiceFunction(SF_ENGINE_FAN_CTRL);
		registerServiceFunction(SF_THROTTLE_BODY_CTRL);
		
		// The two MAF addresses are below 0x100, so their reads go through the one-byte path of
		// formatAdaptationCommand.
		registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationLoad, new AnalogValueSpec(0xAF, NumberType.SINT_16, 6, 0.000122, 0));
		registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationIdle, new AnalogValueSpec(0xAE, NumberType.SINT_16, 6, 0.000122, 0));
		
		// These reuse the job parameter specs, so a read after a set job decodes with exactly the
		// same layout and scaling.
		registerAdaptationRequest(Ecu.AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC);
		registerAdaptationRequest(Ecu.AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC);	
		registerAdaptationRequest(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC);
		registerAdaptationRequest(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC);
		registerAdaptationRequest(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC);
	}
	
	/**
	 * Shorthand for the four-argument AnalogValueSpec constructor used throughout the static
	 * block; protected so subclasses can build live data specs the same way.
	 */
	protected static AnalogValueSpec analog(int addr, NumberType t, double f, double o) {
		return new AnalogValueSpec(addr, t, f, o);
	}

	static {
		// Runs after the earlier static fields are initialised, because Java runs static
		// initialisers in source order; moving LIVE_READ_TMPL or CD_CMDS below this block would
		// make ld fail on a null reference.
		ld(MotorEcu.LiveDataRequest.BatteryVoltage, new AnalogValueSpec(0x12C, NumberType.UINT_16, 0.000389105, 0.0));
		ld(MotorEcu.LiveDataRequest.Rpm, analog(0x1881, NumberType.UINT_16, 0.5, 0.0));
		ld(MotorEcu.LiveDataRequest.Mileage, analog(0x5DD, NumberType.UINT_32, 1, 0));
		ld(MotorEcu.LiveDataRequest.CoolantTemperature, analog(0x5, NumberType.UINT_8, 1, -40));
		ld(MotorEcu.LiveDataRequest.AirMassActual, analog(0x709, NumberType.UINT_16, 0.024414, 0));
		ld(MotorEcu.LiveDataRequest.AirMassKgh, analog(0x708, NumberType.UINT_16, 0.1, 0));
		ld(MotorEcu.LiveDataRequest.AirMassExpected, analog(0x79E, NumberType.UINT_16, 0.030518, 0));
		ld(MotorEcu.LiveDataRequest.BoostPressureActual, analog(0x76D, NumberType.UINT_16, 0.091554, 0));
		ld(MotorEcu.LiveDataRequest.BoostPressureExpected, analog(0x1F4, NumberType.UINT_16, 0.091554, 0));
		ld(MotorEcu.LiveDataRequest.RailPressureActual, analog(0x672, NumberType.UINT_16, 0.045777, 0));
		ld(MotorEcu.LiveDataRequest.RailPressureExpected, analog(0x641, NumberType.UINT_16, 0.045777, 0));
		ld(MotorEcu.LiveDataRequest.ExhaustGasTempCat1, analog(0x41E, NumberType.UINT_16, 0.031281, -50));
		ld(MotorEcu.LiveDataRequest.DpfAshMass, analog(0x3E9, NumberType.UINT_16, 0.015259, 0));
		ld(MotorEcu.LiveDataRequest.DpfSootMass, analog(0x3EA, NumberType.UINT_16, 0.015259, 0));
		// Boolean signals use four different match rules built by BooleanValueSpec, each chosen
		// per signal and taking its own arguments.
		ld(MotorEcu.LiveDataRequest.DpfRegenerationRequested, new BooleanValueSpec(0x404, NumberType.UINT_8, 5, BooleanValueSpec.exactMatch(6)));
		ld(MotorEcu.LiveDataRequest.DpfRegenerationActive, new BooleanValueSpec(0x5AA, NumberType.UINT_32, 5, BooleanValueSpec.maskMatch(2)));
		ld(MotorEcu.LiveDataRequest.DpfRegenerationLocked, new BooleanValueSpec(0x3EE, NumberType.UINT_8, 5, BooleanValueSpec.rangeMatch(1, 0xFF)));
		ld(MotorEcu.LiveDataRequest.DpfRegenerationInterrupted, new BooleanValueSpec(0x3EC, NumberType.UINT_16, 5, BooleanValueSpec.byteMatch(6, 0)));
		ld(MotorEcu.LiveDataRequest.DpfDiffPressureCorrected, analog(0x424, NumberType.UINT_16, 0.045777, -1000));
		ld(MotorEcu.LiveDataRequest.DpfDiffPressure, analog(0x426, NumberType.UINT_16, 0.045777, -1000));
		ld(MotorEcu.LiveDataRequest.DpfDiffPressureMeasured, analog(0x42A, NumberType.UINT_16, 0.045777, -1000));
		ld(MotorEcu.LiveDataRequest.DpfDiffPressureOffset, analog(0x428, NumberType.UINT_16, 0.030518, -1000));
		ld(MotorEcu.LiveDataRequest.ExhaustPressureBeforeDpf, analog(0x432, NumberType.UINT_16, 0.1, 0));
		ld(MotorEcu.LiveDataRequest.DpfDistSinceSuccessfulReg, analog(0x3EB, NumberType.UINT_32, 0.001, 0));
		ld(MotorEcu.LiveDataRequest.DpfAvgDistBetweenReg, analog(0x3F3, NumberType.UINT_16, 1, 0));
		ld(MotorEcu.LiveDataRequest.DpfTotalRemainingDistance, analog(0xBA4, NumberType.UINT_16, 10, 0));
		ld(MotorEcu.LiveDataRequest.OilTemperature, analog(0x458, NumberType.UINT_16, 0.01, -100));
		ld(MotorEcu.LiveDataRequest.OilTemperature2, analog(0x1BA, NumberType.UINT_16, 0.005417, -100));
		ld(MotorEcu.LiveDataRequest.Lambda1, analog(0xA2C, NumberType.UINT_16, 0.001, 0));
		ld(MotorEcu.LiveDataRequest.Lambda2, analog(0xA2D, NumberType.UINT_16, 0.001, 0));
		ld(MotorEcu.LiveDataRequest.AirTemperature, analog(0x772, NumberType.UINT_16, 0.1, -273.14));
		ld(MotorEcu.LiveDataRequest.AirAmbientTemperature, analog(0xFD2, NumberType.UINT_16, 0.1, -273.14));	
		// AirIntakeTemperature and AirChargedTemperature are two separate map keys built from the
		// same address, type and scaling, so both report the same reading.
		ld(MotorEcu.LiveDataRequest.AirIntakeTemperature, analog(0x76F, NumberType.UINT_16, 0.01, -100));
		ld(MotorEcu.LiveDataRequest.AirChargedTemperature, analog(0x76F, NumberType.UINT_16, 0.01, -100));
		ld(MotorEcu.LiveDataRequest.VehicleSpeed, analog(0xB40, NumberType.UINT_16, 0.004578, 0));
		ld(MotorEcu.LiveDataRequest.EgrActuator, analog(0xBB9, NumberType.UINT_16, 0.001526, 0));
		ld(MotorEcu.LiveDataRequest.SwirlFlapsActuator, analog(0x802, NumberType.UINT_16, 0.001526, 0));
		ld(MotorEcu.LiveDataRequest.TurbochargerActuator, analog(0xBEB, NumberType.UINT_16, 0.001526, 0));		
		ld(MotorEcu.LiveDataRequest.InjectionQuantity, analog(0x500, NumberType.UINT_16, 0.003052, -100));
		ld(MotorEcu.LiveDataRequest.InjectionQuantityExpected, analog(0x502, NumberType.UINT_16, 0.003052, -100));
		ld(MotorEcu.LiveDataRequest.FuelTemperature, analog(0x385, NumberType.UINT_16, 0.01, -50));	
		ld(MotorEcu.LiveDataRequest.DpfNumberOfSuccessfulRegenerations, analog(0x407, NumberType.UINT_16, 1, 0));	
		ld(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption, analog(0x1609, NumberType.UINT_16, 1, 0));	
		ld(MotorEcu.LiveDataRequest.BatteryStateOfCharge, analog(0x1B1, NumberType.UINT_16, 0.003052, 0));	
		ld(MotorEcu.LiveDataRequest.AccelerationPedalPos, analog(0x162, NumberType.UINT_16, 0.012207, 0));	
		ld(MotorEcu.LiveDataRequest.InjectionMainDuration, analog(0x4B1, NumberType.UINT_16, 0.038148, 0));	
		ld(MotorEcu.LiveDataRequest.InjectionPreDuration, analog(0x4B2, NumberType.UINT_16, 0.038148, 0));		
		ld(MotorEcu.LiveDataRequest.InjectionMainStartAngle, analog(0x4CE, NumberType.UINT_16, 0.003052, -100));	
		ld(MotorEcu.LiveDataRequest.LambdaVoltage1, analog(0x10E, NumberType.UINT_16, 0.122, 0));	
		ld(MotorEcu.LiveDataRequest.FuelLevel, analog(0xD16, NumberType.UINT_16, 0.01, 0));	
		ld(MotorEcu.LiveDataRequest.AtmosphericPressure, analog(0xC1C, NumberType.UINT_16, 0.030518, 0));			
		ld(MotorEcu.LiveDataRequest.FuelPressureLowStage, analog(0x2DC, NumberType.UINT_16, 1.0, 0));
		ld(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual, analog(0x321, NumberType.UINT_16, 0.003891, 0));
		// The only entry with a negative factor and a positive offset; other entries use positive
		// factors with zero or negative offsets.
		ld(MotorEcu.LiveDataRequest.BatteryCurrent, analog(0x1B2, NumberType.UINT_16, -0.080, 200));
		ld(MotorEcu.LiveDataRequest.GeneratorCurrent, analog(0x1BC, NumberType.UINT_8, 1, 0));
		ld(MotorEcu.LiveDataRequest.TorqueActual, analog(0x7D1, NumberType.UINT_16, 0.114443, -2500));
		ld(MotorEcu.LiveDataRequest.TorqueInternalActual, analog(0x6CD, NumberType.UINT_16, 0.114443, -2500));
		ld(MotorEcu.LiveDataRequest.TorqueInternalExpected, analog(0x7D0, NumberType.UINT_16, 0.114443, -2500));
		ld(MotorEcu.LiveDataRequest.OperatingHoursCounter, analog(0xAF0, NumberType.UINT_32, 0.0002777777777777778, 0));
		ld(MotorEcu.LiveDataRequest.ExhaustGasTempAfterEgrCooler, analog(0x776, NumberType.UINT_16, 0.016022, -50));
		ld(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0x4BF6, NumberType.UINT_16, 0.001526, 0));
		ld(MotorEcu.LiveDataRequest.ThrottleBodyPositionExpected, analog(0x4C, NumberType.UINT_8, 0.392157, 0));
		ld(MotorEcu.LiveDataRequest.AirInletFlapActivationPct, analog(0xD7B, NumberType.UINT_16, 0.01, 0));
		
		ld(MotorEcu.LiveDataRequest.OilLevelShortTerm, analog(0x44F, NumberType.UINT_8, 0.292969, 0));
		ld(MotorEcu.LiveDataRequest.OilLevelLongTerm, analog(0x44D, NumberType.UINT_8, 0.292969, 0));
		ld(MotorEcu.LiveDataRequest.TransmissionActualGear, analog(0xEA6, NumberType.UINT_8, 1, 0));
		
		ld(MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0x149C, NumberType.UINT_16, 0.003052, -100));
		ld(MotorEcu.LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0x149D, NumberType.UINT_16, 0.003052, -100));
		ld(MotorEcu.LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0x149E, NumberType.UINT_16, 0.003052, -100));
		ld(MotorEcu.LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0x149F, NumberType.UINT_16, 0.003052, -100));
		ld(MotorEcu.LiveDataRequest.Cylinder5AdjAmtMgStk, analog(0x14A0, NumberType.UINT_16, 0.003052, -100));
		ld(MotorEcu.LiveDataRequest.Cylinder6AdjAmtMgStk, analog(0x14A1, NumberType.UINT_16, 0.003052, -100));
	}
	
	/**
	 * Formats the spec's address into LIVE_READ_TMPL once, so each later read reuses a prebuilt
	 * command; being static, calls from a subclass add to the map shared by every instance.
	 */
	protected static final void ld(MotorEcu.LiveDataRequest r, LiveDataSpecification spec) {
		CD_CMDS.put(r, new LiveDataCommand(r, LIVE_READ_TMPL.format(spec.getAddr()), spec));
	}
	
	/**
	 * Returns the shared static map itself rather than a copy, so any change made through the
	 * result affects all instances.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	/**
	 * Reads a single value from the reply: an unsigned 32-bit field with the arguments 15, 0.001
	 * and 0, labelled as kilometres.
	 */
	@Override
	public DpfStatusJobResult dpfStatus() throws IOException, EcuException {
		byte[] req = HexString.toBytes("83 12 F1 30 50 01");
		// 58 is passed to sendReceive with the request; an IOException or EcuException from the
		// adapter propagates out of this method.
		byte[] resp = adapter.sendReceive(req, 58);
		// Built without an address because the reply is parsed directly rather than requested
		// through a template.
		AnalogValueSpec sp = new AnalogValueSpec(NumberType.UINT_32, 15, 0.001, 0);
		LiveDataResponse r = new LiveDataResponse("Mileage on last successful regeneration", sp.parse(resp).getValue(), "km");
		// JobStatus.OK and RESPONSE_OK are set without inspecting the reply; this method reports a
		// failure only by throwing from one of the calls above.
		DpfStatusJobResult res = new DpfStatusJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, req, resp);
		res.setLastRegMileage(r);
		return res;
	}

	/**
	 * Sends a fixed request; the reply is wrapped unchecked with OK status and the request bytes
	 * are kept in the result.
	 */
	@Override
	public JobResult dpfRegenRequest() throws IOException, EcuException {
		// Differs from the cancel request below only in one pair of bytes in the middle, 4E 20
		// here and 00 00 there.
		byte[] request = HexString.toBytes("80 12 F1 63 30 50 08 06 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 4E 20 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
		byte[] resp = adapter.sendReceive(request, 4);
		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, request, resp);
	}

	/**
	 * Built like dpfRegenRequest, but passes 5 instead of 4 to sendReceive.
	 */
	@Override
	public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
		// Same leading bytes as the regeneration request, with zeros where that request carries 4E
		// 20.
		byte[] request = HexString.toBytes("80 12 F1 63 30 50 08 06 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
		byte[] resp = adapter.sendReceive(request, 5);
		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, request, resp);
	}
	
	/**
	 * ADAPT_READ_TMPL has only the one-byte {A0} slot, so it suits only addresses up to 0xFF.
	 */
	@Override
	protected CommandTemplate getAdaptationReadTemplate() {
		return ADAPT_READ_TMPL;
	}

	// addresses above one byte need the two-byte read command
	@Override
	protected byte[] formatAdaptationCommand(int addr) {
		// For example, the DPF sensor address 0x107 takes this branch, while 0xAE for the MAF idle
		// value does not.
		if (addr > 0xFF) {
			return ADAPT_READ_2BYTE_TMPL.format(addr);
		}

		// Addresses of 0xFF and below, such as the EGR adaptation at 0xA4, fall through to the
		// inherited formatting.
		return super.formatAdaptationCommand(addr);
	}
	
}
