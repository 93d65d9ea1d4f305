/*
 * Describes one diesel engine control unit. A static table maps each live-data request to a read
 * command built from LIVE_READ_TMPL and an analog decoding spec, and getEcuLiveDataCommands hands
 * that table to the base class. Service jobs are built as instance fields from the command
 * templates. The constructor registers them together with the adaptation specs they read back.
 * Adaptation jobs write a value and then send a program command for the same address, while
 * component-control jobs carry a clean-up command sent after a fixed delay.
 */
package pl.pw.edek.ecu.dde.diesel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dde.n47.ESeriesDDELiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.diesel.M47DieselEngine;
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

public class D50M47A extends MotorEcuDiesel implements M47DieselEngine, ESeriesDDELiveDataBlockAdapter {
	/**
	 * Each template is a space-separated byte string whose {..} slots are filled by format; this
	 * one takes the address over {A1} {A0}, and the static block passes it each spec's getAddr().
	 */
	private static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("84 12 F1 2C 10 {A1} {A0}");
	private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 30 {A0} 01");
	/**
	 * Takes an address for {A0} and a value for {B1} {B0}; its text is identical to
	 * COMP_CTRL_TMPL, so adaptation writes and component control differ only in which job uses the
	 * template.
	 */
	private static final CommandTemplate ADAPT_SET_VAL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
	/**
	 * Sent after a value write to the same address; the MAF, EGR and idle-speed jobs all keep this
	 * write-then-program order.
	 */
	private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("83 12 F1 30 {A0} 08");
	private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
	/**
	 * Single-address command used as the delayed clean-up step of every component-control job
	 * below.
	 */
	private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");

	/**
	 * Shared by the EGR job parameter and the EGR adaptation registered in the constructor, so
	 * both handle address 0xA4 with the same type and scale.
	 */
	private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(0xA4, NumberType.SINT_16, 6, 0.1, 0);
	private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(0xA3, NumberType.SINT_16, 6, 1, 0);
	private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0xC7, NumberType.SINT_16, 6, 0.01, 0);

	/**
	 * Static and mutable, so one map serves all instances; HashMap.put replaces an existing entry,
	 * so a second ld call for the same request would overwrite the first.
	 */
	private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
	static {
		// This block runs after LIVE_READ_TMPL is set because static initialisers run in text
		// order; placed above the templates, ld would format with a null template.
		ld(LiveDataRequest.BatteryVoltage, analog(0x2F, NumberType.UINT_16, 0.002456,    0.0));
		ld(LiveDataRequest.Rpm, analog(0x2D, NumberType.UINT_16, 0.125002,    0.0));
		ld(LiveDataRequest.Mileage, analog(0x9A, NumberType.UINT_16, 10.0,    0.0));
		ld(LiveDataRequest.CoolantTemperature, analog(0x05, NumberType.UINT_16, 1.000244,  -41.08430700000000));
		ld(LiveDataRequest.AirMassActual, analog(0x50, NumberType.UINT_16, 0.048829, -1599.971484000000));
		ld(LiveDataRequest.AirMassExpected, analog(0x88, NumberType.UINT_16, 0.048829, -1599.971484000000));
		ld(LiveDataRequest.AirMassKgh, analog(0x52, NumberType.UINT_16, 0.048829, -1599.971484000000));
		ld(LiveDataRequest.BoostPressureActual, analog(0x3A, NumberType.UINT_16, 0.125002,    0.0));
		ld(LiveDataRequest.BoostPressureExpected, analog(0x8A, NumberType.UINT_16, 0.125002,    0.0));
		ld(LiveDataRequest.RailPressureActual, analog(0xC2, NumberType.UINT_16, 0.030518,    0.0));
		ld(LiveDataRequest.RailPressureExpected, analog(0xC3, NumberType.UINT_16, 0.030518,    0.0));
		ld(LiveDataRequest.ExhaustGasTempCat1, analog(0x9B, NumberType.UINT_16, 0.016787,  -50.13844000000000));
		ld(LiveDataRequest.AirTemperature, analog(0x7D, NumberType.UINT_16, 0.016787,  -50.268573000000000));
		ld(LiveDataRequest.AirAmbientTemperature, analog(0xE3, NumberType.UINT_16, 0.016787,  -50.268573000000000));
		ld(LiveDataRequest.AirIntakeTemperature, analog(0x0F, NumberType.UINT_16, 1.00024,  -41.08430700000000));
		ld(LiveDataRequest.AirChargedTemperature, analog(0x36, NumberType.UINT_16, 0.016787,  -50.268573000000000));
		// VehicleSpeed is the only entry read as an 8-bit unsigned value; every other entry is
		// UINT_16.
		ld(LiveDataRequest.VehicleSpeed, analog(0x32, NumberType.UINT_8, 0.986972,    0.0));
		ld(LiveDataRequest.TurbochargerActuator, analog(0x7B, NumberType.UINT_16, 0.01,    0.0));
		ld(LiveDataRequest.EgrActuator, analog(0x7A, NumberType.UINT_16, 0.01,    0.0));
		ld(LiveDataRequest.InjectionQuantity, analog(0x55, NumberType.UINT_16, 0.003052,    -100.000000));
		ld(LiveDataRequest.InjectionQuantityExpected, analog(0x34, NumberType.UINT_16, 0.003052,    -100.000000));
		ld(LiveDataRequest.FuelTemperature, analog(0x5B, NumberType.UINT_16, 0.016787,  -50.138440000000000));
		ld(LiveDataRequest.AccelerationPedalPos, analog(0x66, NumberType.UINT_16, 0.003052,    0.0));
		ld(LiveDataRequest.AtmosphericPressure, analog(0x6E, NumberType.UINT_16, 0.125002,    0.0));
		ld(LiveDataRequest.TorqueInternalActual, analog(0x96, NumberType.UINT_16, 0.114443,  -2500.000000000000));
		ld(LiveDataRequest.TorqueInternalExpected, analog(0x57, NumberType.UINT_16, 0.114443,  -2500.000000000000));
		ld(LiveDataRequest.OperatingHoursCounter, analog(0x9F, NumberType.UINT_16, 0.027750,    0.0));
		ld(LiveDataRequest.ThrottleBodyPosition, analog(0xEA, NumberType.UINT_16, 0.01,    0.0));
		ld(LiveDataRequest.ElectricFanPwm, analog(0xE8, NumberType.UINT_16, 0.01,    0.0));
		ld(LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0xA7, NumberType.UINT_16, 0.003052, -100));
		ld(LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0xA8, NumberType.UINT_16, 0.003052, -100));
		ld(LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0xA9, NumberType.UINT_16, 0.003052, -100));
		ld(LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0xAA, NumberType.UINT_16, 0.003052, -100));
	}

	/**
	 * Writes 0 to 0xAE and programs it, then does the same for 0xAF; these are the addresses of
	 * the MafAdaptationIdle and MafAdaptationLoad specs registered in the constructor, which are
	 * also listed as related data.
	 */
	final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET, ADAPT_SET_VAL_TMPL.format(0xAE, 0))
			.addCmd(ADAPT_PROG_TMPL.format(0xAE))
			.addCmd(ADAPT_SET_VAL_TMPL.format(0xAF, 0))
			.addCmd(ADAPT_PROG_TMPL.format(0xAF))
			.addRelatedDataRequests(AdaptationRequest.MafAdaptationIdle)
			.addRelatedDataRequests(AdaptationRequest.MafAdaptationLoad)
			.build();

	/**
	 * The value comes from the caller through the parameter and is written with ADAPT_SET_VAL_TMPL
	 * at 0xA4, then ADAPT_PROG_TMPL follows; the literal 0xA4 equals ADAPTATION_EGR_SPEC's
	 * address.
	 */
	final JobRequest SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EGR_ADAPTATIONS_SET, ADAPT_SET_VAL_TMPL, 0xA4)
			.addTemplate(ADAPT_PROG_TMPL)
			.addRelatedDataRequests(AdaptationRequest.EgrAdaptation)
			.addParam(new JobParameter(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -40, 87, 0))
			.build();

	/**
	 * Takes its address from IDLE_SPEED_ADJUSTMENT_SPEC instead of a literal, so the job follows
	 * any change to the spec; Rpm is listed as related data next to the adjustment itself.
	 */
	private final JobRequest SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_IDLE_SPEED_ADJUST, ADAPT_SET_VAL_TMPL, IDLE_SPEED_ADJUSTMENT_SPEC.getAddr())
			.addTemplate(ADAPT_PROG_TMPL)
			.addRelatedDataRequests(LiveDataRequest.Rpm)
			.addRelatedDataRequests(AdaptationRequest.IdleSpeedAdjustment)
			.addParam(new JobParameter(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC, -10, 100, 0))
			.minResponseLength(4)
			.build();

	/**
	 * Component control at 0xC4: the clean-up command for the same address is scheduled 15*1000 =
	 * 15000 ms after the control command.
	 */
	final JobRequest SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0xC4)
			.addParam(new JobParameter(AdaptationRequest.GlowPlugRelayActivation, ACTIVATION_STATUS_SPEC, 0, 1, 0))
			.addRelatedDataRequests(LiveDataRequest.GlowPlugRelayActivationStatus)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC4))
			.setCleanUpAfterMs(15*1000)
			.build();

	/**
	 * Same pattern at 0xC3 with a 60000 ms clean-up delay; unlike the glow-plug job it lists no
	 * related data.
	 */
	final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL, 0xC3)
			.addParam(new JobParameter(AdaptationRequest.PreSupplyPumpRelayActivation, ACTIVATION_STATUS_SPEC, 0, 1, 0))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC3))
			.setCleanUpAfterMs(60*1000)
			.build();

	/**
	 * Uses ENGINE_FAN_CTRL_SPEC's address for both control and clean-up so they stay in step; the
	 * delay is 20000 ms, and this is the only job built with cleanOmissionAllowed(true).
	 */
	final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
			.addRelatedDataRequests(LiveDataRequest.ElectricFanPwm)
			.setCleanUpAfterMs(20*1000)
			.cleanOmissionAllowed(true)
			.build();

	public D50M47A(CarAdapter adapter) {
		// super(adapter) runs first and the instance-field jobs are initialised right after it, so
		// they already exist when the registrations below use them.
		super(adapter);

		registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
		registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
		registerServiceFunction(SF_IDLE_SPEED_ADJUST);
		registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
		registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
		registerServiceFunction(SF_ENGINE_FAN_CTRL);
		// The MAF load and idle specs are both SINT_16 but scale differently (0.1 versus
		// 1.220703125); 0xAF and 0xAE are the addresses the MAF reset job writes.
		registerAdaptationRequest(AdaptationRequest.MafAdaptationLoad, new AnalogValueSpec(0xAF, NumberType.SINT_16, 6, 0.1, 0));
		registerAdaptationRequest(AdaptationRequest.MafAdaptationIdle, new AnalogValueSpec(0xAE, NumberType.SINT_16, 6, 1.220703125, 0));
		registerAdaptationRequest(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC);
		registerAdaptationRequest(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC);
	}

	/**
	 * Stores the given command string as is, without applying LIVE_READ_TMPL.
	 */
	private static final void ld(LiveDataRequest request, String command, LiveDataSpecification specification) {
		CD_CMDS.put(request, new LiveDataCommand(request, command, specification));
	}

	/**
	 * Builds the read command from the spec's own address, so the command and its decoding spec
	 * always refer to the same address.
	 */
	private static final void ld(LiveDataRequest request, LiveDataSpecification specification) {
		CD_CMDS.put(request, new LiveDataCommand(request, LIVE_READ_TMPL.format(specification.getAddr()), specification));
	}

	/**
	 * Uses the four-argument AnalogValueSpec constructor, unlike the adaptation specs, which pass
	 * an extra 6.
	 */
	private static AnalogValueSpec analog(int addr, NumberType type, double scale, double offset) {
		return new AnalogValueSpec(addr, type, scale, offset);
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		// Returns the shared static map itself, so any change made through it is seen by every
		// instance.
		return CD_CMDS;
	}

	@Override
	public JobResult dpfStatus() throws IOException, EcuException {
		// Always throws, as do the two methods below; hasDpf() returns false, so callers can check
		// it before asking for a particulate-filter operation.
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

	@Override
	protected CommandTemplate getAdaptationReadTemplate() {
		// Returns ADAPT_READ_TMPL, which takes only an {A0} address, unlike the two-slot
		// LIVE_READ_TMPL used for live data.
		return ADAPT_READ_TMPL;
	}

	@Override
	public boolean hasDpf() {
		// Agrees with the three dpf methods above, which throw EcuException instead of returning a
		// result.
		return false;
	}

}
