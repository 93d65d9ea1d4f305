/*
 * Describes one diesel engine control unit as data: hex command templates, scaling specs and job
 * definitions, which the inherited engine-control base consumes. A static block fills one
 * live-data map, shared by all instances, in which each request is paired with a read command
 * built from LIVE_READ_TMPL and its spec's address. Service-function jobs are built as instance
 * fields; the constructor then registers them, together with adaptation read specs. The overrides
 * at the end return that map, the adaptation read template and fixed capability values.
 */
package pl.pw.edek.ecu.dde.diesel;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dde.n47.ESeriesDDELiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.diesel.M57DieselEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcuDiesel;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D50M57A1 extends MotorEcuDiesel implements M57DieselEngine, ESeriesDDELiveDataBlockAdapter {

	/**
	 * The A placeholders are filled from the first format argument and the B placeholders from the
	 * second, as the calls in this class pass them.
	 */
	protected static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("84 12 F1 2C 10 {A1} {A0}");
	private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
	private static final CommandTemplate ADAPT_PROG_VAL_TMPL = new CommandTemplate("85 12 F1 2E {A1} {A0} {B1} {B0}");
	/**
	 * Value-setting step of the adaptation jobs below; ADAPT_PROG_TMPL is added after it as a
	 * second template.
	 */
	private static final CommandTemplate ADAPT_SET_VAL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
	private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("83 12 F1 30 {A0} 08");
	/**
	 * Same text as ADAPT_SET_VAL_TMPL, but kept separate so that component-control jobs can change
	 * without touching adaptations.
	 */
	private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
	/**
	 * Ends a component control for one address; each component job below uses it as its timed
	 * clean-up command.
	 */
	private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");

	private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(0xa4, NumberType.SINT_16, 6, 0.1, 0);
	private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(0xa3, NumberType.SINT_16, 6, 1, 0);
	private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC = new AnalogValueSpec(0xc8, NumberType.SINT_16, 6, 1, 0);
	private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0xc7, NumberType.SINT_16, 6, 0.01, 0);

	/**
	 * Static and filled once in the static block, so every instance sees the same entries; a
	 * second ld call for the same request replaces the first.
	 */
	private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

	static {
		// Each entry pairs a request with an analog spec; the read command comes from the spec's
		// address via the two-argument ld overload.
		ld(MotorEcu.LiveDataRequest.BatteryVoltage, analog(0x2F, NumberType.UINT_16, 0.002456, 0));
		ld(MotorEcu.LiveDataRequest.Rpm, analog(0x2D, NumberType.UINT_16, 0.125002, 0));
		ld(MotorEcu.LiveDataRequest.Mileage, analog(0x9a, NumberType.UINT_16, 10, 0));
		ld(MotorEcu.LiveDataRequest.CoolantTemperature, analog(0x05, NumberType.UINT_16, 1.000244, -41.084307));
		ld(MotorEcu.LiveDataRequest.AirMassActual, analog(0x50, NumberType.UINT_16, 0.048829, -1599.971484));
		ld(MotorEcu.LiveDataRequest.AirMassExpected, analog(0x88, NumberType.UINT_16, 0.048829, -1599.971484));
		ld(MotorEcu.LiveDataRequest.AirMassKgh, analog(0x52, NumberType.UINT_16, 0.048829, -1599.971484));
		ld(MotorEcu.LiveDataRequest.BoostPressureActual, analog(0x3a, NumberType.UINT_16, 0.125002, 0));
		ld(MotorEcu.LiveDataRequest.BoostPressureExpected, analog(0x8a, NumberType.UINT_16, 0.125002, 0));
		ld(MotorEcu.LiveDataRequest.RailPressureActual, analog(0xc2, NumberType.UINT_16, 0.030518, 0));
		ld(MotorEcu.LiveDataRequest.RailPressureExpected, analog(0xc3, NumberType.UINT_16, 0.030518, 0));

		ld(MotorEcu.LiveDataRequest.ExhaustGasTempCat1, analog(0x9b, NumberType.UINT_16, 0.016787, -50.13844));
		ld(MotorEcu.LiveDataRequest.AirTemperature, analog(0x7d, NumberType.UINT_16, 0.016787, -50.13844));
		ld(MotorEcu.LiveDataRequest.AirAmbientTemperature, analog(0xe3, NumberType.UINT_16, 0.016787, -50.268573));
		ld(MotorEcu.LiveDataRequest.AirIntakeTemperature, analog(0x38, NumberType.UINT_16, 0.016787, -50.13844));
		ld(MotorEcu.LiveDataRequest.AirChargedTemperature, analog(0x36, NumberType.UINT_16, 0.016787, -50.13844));

		ld(MotorEcu.LiveDataRequest.VehicleSpeed, analog(0x32, NumberType.UINT_16, 0.003815, 0));
		ld(MotorEcu.LiveDataRequest.TurbochargerActuator, analog(0x7b, NumberType.UINT_16, 0.01, 0));
		ld(MotorEcu.LiveDataRequest.EgrActuator, analog(0x7a, NumberType.UINT_16, 0.01, 0));
		ld(MotorEcu.LiveDataRequest.InjectionQuantity, analog(0x55, NumberType.UINT_16, 0.003052, -100.0));
		ld(MotorEcu.LiveDataRequest.InjectionQuantityExpected, analog(0x34, NumberType.UINT_16, 0.003052, -100.0));

		ld(MotorEcu.LiveDataRequest.FuelTemperature, analog(0x5b, NumberType.UINT_16, 0.016787, -50.13844));
		ld(MotorEcu.LiveDataRequest.GlowPlugRelayActivationStatus, analog(0x7c, NumberType.UINT_16, 1, 0));
		ld(MotorEcu.LiveDataRequest.AccelerationPedalPos, analog(0x66, NumberType.UINT_16, 0.003052, 0));
		ld(MotorEcu.LiveDataRequest.InjectionMainDuration, analog(0xbc, NumberType.UINT_16, 0.152594, 0));
		ld(MotorEcu.LiveDataRequest.InjectionPreDuration, analog(0xb4, NumberType.UINT_16, 0.152594, 0));
		ld(MotorEcu.LiveDataRequest.InjectionMainStartAngle, analog(0xbf, NumberType.UINT_16, 0.00293, -90.35));
		ld(MotorEcu.LiveDataRequest.AtmosphericPressure, analog(0x6e, NumberType.UINT_16, 0.125002, 0));

		ld(MotorEcu.LiveDataRequest.TorqueInternalActual, analog(0x96, NumberType.UINT_16, 0.114443, -2500));

		ld(MotorEcu.LiveDataRequest.OperatingHoursCounter, analog(0x9f, NumberType.UINT_16, 0.02775, 0));
		ld(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0xea, NumberType.UINT_16, 0.01, 0));
		ld(MotorEcu.LiveDataRequest.ElectricFanPwm, analog(0xe8, NumberType.UINT_16, 0.01, 0));

		ld(MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0xA7, NumberType.UINT_16, 0.003052, -100.00));
		ld(MotorEcu.LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0xA8, NumberType.UINT_16, 0.003052, -100.00));
		ld(MotorEcu.LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0xA9, NumberType.UINT_16, 0.003052, -100.00));
		ld(MotorEcu.LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0xAA, NumberType.UINT_16, 0.003052, -100.00));
		ld(MotorEcu.LiveDataRequest.Cylinder5AdjAmtMgStk, analog(0xAB, NumberType.UINT_16, 0.003052, -100.00));
		ld(MotorEcu.LiveDataRequest.Cylinder6AdjAmtMgStk, analog(0xAC, NumberType.UINT_16, 0.003052, -100.00));
	}

	/**
	 * Writes 0x0000 to address 0x1AE, then to 0x1AF. These are the same addresses that the
	 * constructor registers for MafAdaptationIdle and MafAdaptationLoad, so the related reads show
	 * the values just reset.
	 */
	final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(JobRequestType.SF_MAF_ADAPTATIONS_RESET, 6,
			ADAPT_PROG_VAL_TMPL.format(0x1AE, 0x0000))
			.addCmd(ADAPT_PROG_VAL_TMPL.format(0x1AF, 0x0000))
			.addRelatedDataRequests(AdaptationRequest.MafAdaptationIdle)
			.addRelatedDataRequests(AdaptationRequest.MafAdaptationLoad)
			.build();

	/**
	 * 0xA4 is also the address of ADAPTATION_EGR_SPEC, so this job sets and programs the same
	 * value that the EgrAdaptation request reads.
	 */
	final JobRequest SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(JobRequestType.SF_EGR_ADAPTATIONS_SET, ADAPT_SET_VAL_TMPL, 0xA4)
			.addTemplate(ADAPT_PROG_TMPL)
			.addRelatedDataRequests(AdaptationRequest.EgrAdaptation)
			.addParam(new JobParameter(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -40, 87, 0))
			.build();

	/**
	 * Uses the spec's own address (0xa3) rather than a literal, so the set command and the
	 * adaptation read stay in step; Rpm is listed as related data next to the adjustment.
	 */
	private final JobRequest SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(JobRequestType.SF_IDLE_SPEED_ADJUST, ADAPT_SET_VAL_TMPL, IDLE_SPEED_ADJUSTMENT_SPEC.getAddr())
			.addTemplate(ADAPT_PROG_TMPL)
			.addRelatedDataRequests(LiveDataRequest.Rpm)
			.addRelatedDataRequests(AdaptationRequest.IdleSpeedAdjustment)
			.addParam(new JobParameter(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC, -10, 100, 0))
			.minResponseLength(4)
			.build();
	/**
	 * ACTIVATION_STATUS_SPEC is inherited. The end command for 0xC4 is scheduled 15 * 1000 = 15000
	 * ms after activation.
	 */
	final JobRequest SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0xC4)
			.addParam(new JobParameter(AdaptationRequest.GlowPlugRelayActivation, ACTIVATION_STATUS_SPEC, 0, 1, 0))
			.addRelatedDataRequests(LiveDataRequest.GlowPlugRelayActivationStatus)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC4))
			.setCleanUpAfterMs(15 * 1000)
			.build();
	/**
	 * Same shape as the glow plug job, on address 0xC3, with its end command after 60000 ms and
	 * with no related live data.
	 */
	final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL, 0xC3)
			.addParam(new JobParameter(AdaptationRequest.PreSupplyPumpRelayActivation, ACTIVATION_STATUS_SPEC, 0, 1, 0))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC3))
			.setCleanUpAfterMs(60 * 1000)
			.build();
	/**
	 * The control address and the end-command address both come from ENGINE_MOUNT_CTRL_SPEC
	 * (0xc8), so they cannot drift apart.
	 */
	final JobRequest SF_ENGINE_MOUNT_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_MOUNT_CONTROL, COMP_CTRL_TMPL, ENGINE_MOUNT_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_MOUNT_CTRL_SPEC, 0, 1, 0))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC.getAddr()))
			.setCleanUpAfterMs(60 * 1000)
			.build();
	/**
	 * Targets 0xc7 from ENGINE_FAN_CTRL_SPEC, with clean-up after 20000 ms;
	 * cleanOmissionAllowed(true) is set only on this job.
	 */
	final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
			.addRelatedDataRequests(LiveDataRequest.ElectricFanPwm)
			.setCleanUpAfterMs(20 * 1000).cleanOmissionAllowed(true)
			.build();


	/**
	 * Instance field initializers run after super(adapter) returns and before the registrations
	 * below, so every job field is already built when it is registered.
	 */
	public D50M57A1(CarAdapter adapter) {
		super(adapter);

		registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
		registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
		registerServiceFunction(SF_IDLE_SPEED_ADJUST);
		registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
		registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
		registerServiceFunction(SF_ENGINE_MOUNT_CTRL);
		registerServiceFunction(SF_ENGINE_FAN_CTRL);

		// 5000d/4096 = 1.220703125; the d forces floating-point division, which integer division
		// (giving 1) would lose.
		registerAdaptationRequest(AdaptationRequest.MafAdaptationLoad, new AnalogValueSpec(0x1AF , NumberType.UINT_16, 6, 5000d/4096, 0));
		registerAdaptationRequest(AdaptationRequest.MafAdaptationIdle, new AnalogValueSpec(0x1AE, NumberType.UINT_16, 6, 5000d/4096, 0));
		// The read command is given explicitly; its A4 byte matches the address 0xa4 of
		// ADAPTATION_EGR_SPEC, and the next line does the same with A3 and 0xa3.
		registerAdaptationRequest(AdaptationRequest.EgrAdaptation, "83 12 F1 30 A4 01", ADAPTATION_EGR_SPEC);
		registerAdaptationRequest(AdaptationRequest.IdleSpeedAdjustment, "83 12 F1 30 A3 01", IDLE_SPEED_ADJUSTMENT_SPEC);
	}

	/**
	 * Stores the command string as given, without using LIVE_READ_TMPL.
	 */
	private static final void ld(LiveDataRequest request, String command, LiveDataSpecification specification) {
		CD_CMDS.put(request, new LiveDataCommand(request, command, specification));
	}

	/**
	 * Derives the command from the spec's address; for example, BatteryVoltage at 0x2F gives
	 * LIVE_READ_TMPL formatted with 0x2F.
	 */
	private static final void ld(LiveDataRequest request, LiveDataSpecification specification) {
		CD_CMDS.put(request, new LiveDataCommand(request, LIVE_READ_TMPL.format(specification.getAddr()), specification));
	}

	/**
	 * Uses the four-argument AnalogValueSpec constructor, unlike the five-argument specs declared
	 * as fields above.
	 */
	private static AnalogValueSpec analog(int addr, NumberType type, double mul, double offset) {
		return new AnalogValueSpec(addr, type, mul, offset);
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	@Override
	protected CommandTemplate getAdaptationReadTemplate() {
		return ADAPT_READ_TMPL;
	}

	@Override
	public int getLiveDataBlockSizeLimit() {
		return 10;
	}

	@Override
	public boolean hasDpf() {
		return false;
	}
}
