/*
 * Describes one diesel engine control unit to the diagnostic framework: which live values it can
 * read, which adaptations it exposes and which service jobs it can run, all expressed as
 * byte-command templates plus value specifications. A static initializer fills one shared map that
 * links each live-data request to a ready read command built from a single template, and
 * getEcuLiveDataCommands hands out that map. Each instance builds its job requests as fields, and
 * its constructor then registers them together with the adaptation specs, so declaration and
 * construction order matter. Adaptation reads go through formatAdaptationCommand, which picks a
 * template by address width. The three DPF methods send fixed byte sequences straight through the
 * adapter and wrap the raw exchange in a job result.
 */
package pl.pw.edek.ecu.dde.d7x;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.common.ComponentActivationEnum;
import pl.pw.edek.ecu.dde.n47.ESeriesDDELiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.diesel.N47DieselEngine;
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
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * Sterownik DDE silnika N47 (D71N47A0).
 */
public class D71N47A0 extends MotorEcuDiesel implements N47DieselEngine, ESeriesDDELiveDataBlockAdapter, ESeriesCbsHandler, ESeriesPmHandler {

	/**
	 * Szablon odczytu danych live
	 */
	protected static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("84 12 F1 2C 10 {A1} {A0}");
	
	/**
	 * Szablon odczytu adaptacji
	 */
	private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 30 {A0} 01");
	/**
	 * Used in place of ADAPT_READ_TMPL for addresses wider than one byte, because it has two
	 * address placeholders where ADAPT_READ_TMPL has only {A0}; formatAdaptationCommand makes the
	 * choice.
	 */
	private static final CommandTemplate ADAPT_READ_2BYTE_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
	
	/**
	 * Write template for one-byte adaptation addresses with a two-byte value, used by the MAF
	 * reset and the EGR and idle-speed jobs; it differs from COMP_CTRL_TMPL only in the byte after
	 * the address (08 here, 07 there).
	 */
	protected static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("85 12 F1 30 {A0} 08 {B1} {B0}");
	/**
	 * Write template with a two-byte address and two two-byte value fields; only
	 * SF_DPF_PRS_SENS_ADAPT_SET uses it, with its two sensor parameters.
	 */
	private static final CommandTemplate ADAPT_PROG_2FLD_TMPL = new CommandTemplate("87 12 F1 2E {A1} {A0} {B1} {B0} {C1} {C0}");
	
	/**
	 * Component-control template shared by all actuator jobs below; each of those jobs also sets a
	 * COMP_CTRL_END_TMPL clean-up command formatted with the same address, so the end command
	 * targets the component that was driven.
	 */
	protected static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
	/**
	 * Shares its header with ADAPT_READ_TMPL and differs only in the last byte (00 instead of 01).
	 */
	protected static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");
	
	
	/** Komendy odczytu danych live */
	private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

	/**
	 * These SINT_16 specs carry an address, the integer argument 6 and a scale; each is used both
	 * by a job that writes that address and by the adaptation read registered in the constructor,
	 * so the written and read values use one definition.
	 */
	private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(0xA4, NumberType.SINT_16, 6, 0.00012207, 0.0);
	private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(0xA3, NumberType.SINT_16, 6, 0.5, 0.0);
	
	/**
	 * For the control specs below, the address of each is both the target of its control job and
	 * the address of its clean-up command; of these, only the pre-supply pump and air inlet flap
	 * specs are also registered as adaptation reads.
	 */
	private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_REQ_SPEC = new AnalogValueSpec(0xCA, NumberType.SINT_16, 6, 0.01, 0.0);
	private static final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0xC2, NumberType.SINT_16, 6, 0.01220703125, 0.0);
	private static final LiveDataSpecification SWIRL_FLAPS_CTRL_SPEC = new AnalogValueSpec(0xCE, NumberType.SINT_16, 6, 0.01220703125, 0.0);
	/**
	 * Scale is 0.0122 here and for the throttle body, while the EGR, swirl, mount and fan specs
	 * use 0.01220703125.
	 */
	private static final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0xC6, NumberType.SINT_16, 6, 0.0122, 0.0);
	private static final LiveDataSpecification AIR_INLET_FLAP_CTRL_REQ_SPEC = new AnalogValueSpec(0xD5, NumberType.SINT_16, 6, 0.01, 0.0);
	private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC = new AnalogValueSpec(0xC8, NumberType.SINT_16, 6, 0.01220703125, 0.0);
	private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0xC7, NumberType.SINT_16, 6, 0.01220703125, 0.0);
	private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(0xCD, NumberType.SINT_16, 6, 0.0122, 0.0);

	/**
	 * Both DPF sensor specs use address 0x107 and differ only in the integer argument (6 and 8),
	 * so both values come from the reply for the same address; 0x107 is above 0xFF, so reading it
	 * goes through ADAPT_READ_2BYTE_TMPL.
	 */
	protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS1_SPEC = new AnalogValueSpec(0x107, NumberType.SINT_16, 6, 1.0, 0.0);
	protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS2_SPEC = new AnalogValueSpec(0x107, NumberType.SINT_16, 8, 1.0, 0.0);

	
	
	/**
	 * Buduje {@link JobRequest} do obslugi resetu adaptacji filtra.
	 */
	final JobRequest SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_DPF_ADAPTATIONS_RESET)
			.addCmd(HexString.toBytes("80 12 F1 63 30 50 08 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"))
			.addCmd(HexString.toBytes("8F 12 F1 2E 10 01 01 07 64 1F 80 00 0F FF 0F 3F FF FF")).build();

	
	/**
	 * One fixed command and no related data requests, with a minimum response length of 4, which
	 * is also set on the idle-speed job.
	 */
	final JobRequest SF_BATTERY_REGISTRATION = new JobRequest.Builder(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, HexString.toBytes("85 12 F1 31 30 00 10 00"))
			.minResponseLength(4).build();

	/**
	 * Two writes through ADAPT_PROG_TMPL, first to 0xAE and then to 0xAF, each with 0x00 as the
	 * value; the constructor registers these same addresses for MafAdaptationIdle and
	 * MafAdaptationLoad, which are the two related data requests listed here.
	 */
	final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET,
			ADAPT_PROG_TMPL.format(0xAE, 0x00)).addCmd(ADAPT_PROG_TMPL.format(0xAF, 0x00))
			.addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationIdle)
			.addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationLoad)
			.build();

	
	/**
	 * Parametrized write to ADAPTATION_EGR_SPEC's address (0xA4); the JobParameter reuses that
	 * same spec, so the requested value is described by the same type and scale as the adaptation
	 * read.
	 */
	final JobRequest SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EGR_ADAPTATIONS_SET, ADAPT_PROG_TMPL, ADAPTATION_EGR_SPEC.getAddr())
			.addRelatedDataRequests(Ecu.AdaptationRequest.EgrAdaptation)
			.addParam(new JobParameter(Ecu.AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -1.0, 1.0, 0.0))
			.build();
	/**
	 * Private, unlike most jobs here, but still registered in the constructor; it lists live Rpm
	 * next to the IdleSpeedAdjustment adaptation as related data.
	 */
	private final JobRequest SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_IDLE_SPEED_ADJUST, ADAPT_PROG_TMPL, IDLE_SPEED_ADJUSTMENT_SPEC.getAddr())
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.Rpm)
			.addRelatedDataRequests(Ecu.AdaptationRequest.IdleSpeedAdjustment)
			.addParam(new JobParameter(Ecu.AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC, -10.0, 100.0, 0.0))
			.minResponseLength(4)
			.build();
	
	
	/**
	 * Choice spec with no address, offering the two ComponentActivationEnum values; it must stay
	 * declared above SF_GLOW_PLUG_RELAY_CTRL, because instance fields initialize in textual order
	 * and that job reads it while being built.
	 */
	private final LiveDataSpecification ACTIVATION_STATUS_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1.0, 0.0,
			new ChoiceDataFormatter.Builder()
					.add(ComponentActivationEnum.DEACTIVATION.getVal(), ComponentActivationEnum.DEACTIVATION.getDescription())
					.add(ComponentActivationEnum.ACTIVATION.getVal(), ComponentActivationEnum.ACTIVATION.getDescription())
					.build());
	
	/**
	 * The only control job whose address is a literal (0xC4) rather than a spec address; the
	 * clean-up command uses the same literal, with a clean-up delay of 15000 ms, or 15 s.
	 */
	final JobRequest SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0xC4)
			.addParam(new JobParameter(Ecu.AdaptationRequest.GlowPlugRelayActivation, ACTIVATION_STATUS_SPEC, 0.0, 1.0, 0.0))
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC4))
			.setCleanUpAfterMs(15000)
			.build();
	
	/**
	 * The requested rate serves both as the parameter and as a related data request, next to the
	 * actual rate read from the live table; clean-up delay is 60000 ms, or 60 s.
	 */
	final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC, 0, 250, 240))
			.addRelatedDataRequests(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested)
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()))
			.setCleanUpAfterMs(60000)
			.build();

	/**
	 * The EGR, swirl and air inlet jobs set no clean-up delay of their own, unlike the glow plug,
	 * pump, turbo, mount, fan and throttle jobs.
	 */
	final JobRequest SF_EGR_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EGR_ACTUATOR_CTRL, COMP_CTRL_TMPL, EGR_ACTUATOR_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.EgrActuatorRequested, EGR_ACTUATOR_CTRL_SPEC, 5.0, 95.0, 5.0))
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.EgrActuator)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC.getAddr()))
			.build();
	
	final JobRequest SF_SWIRL_FLAPS_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_SWIRL_FLAPS_ACTUATOR_CONTROL, COMP_CTRL_TMPL, SWIRL_FLAPS_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.SwirlFlapActuatorRequested, SWIRL_FLAPS_CTRL_SPEC, 5.0, 95.0, 5.0))
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.SwirlFlapsActuator)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(SWIRL_FLAPS_CTRL_SPEC.getAddr()))
			.build();
	
	/**
	 * Clean-up delay is 20000 ms, or 20 s, the same as the throttle body job.
	 */
	final JobRequest SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, COMP_CTRL_TMPL, TURBO_ACTUATOR_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.TurbochargerActuatorRequested, TURBO_ACTUATOR_CTRL_SPEC, 5.0, 95.0, 5.0))
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.TurbochargerActuator)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
			.setCleanUpAfterMs(20000)
			.build();

	/**
	 * cleanOmissionAllowed(true) is set only on this job, the engine fan job and the throttle body
	 * job.
	 */
	final JobRequest SF_AIR_INLET_FLAP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_AIR_INLET_FLAP_CTRL, COMP_CTRL_TMPL, AIR_INLET_FLAP_CTRL_REQ_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.AirInletFlapActivationRequested, AIR_INLET_FLAP_CTRL_REQ_SPEC, 5.0, 95.0, 5.0))
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.AirInletFlapActivationPct)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(AIR_INLET_FLAP_CTRL_REQ_SPEC.getAddr()))
			.cleanOmissionAllowed(true)
			.build();
	
	/**
	 * The engine mount and fan jobs list no related data requests; both use a 60000 ms clean-up
	 * delay, and the fan job takes 10.0 and 90.0 where the other actuators take 5.0 and 95.0.
	 */
	final JobRequest SF_ENGINE_MOUNT_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_MOUNT_CONTROL, COMP_CTRL_TMPL, ENGINE_MOUNT_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_MOUNT_CTRL_SPEC, 5.0, 95.0, 5.0))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC.getAddr()))
			.setCleanUpAfterMs(60000)
			.build();
	
	final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10.0, 90.0, 10.0))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
			.setCleanUpAfterMs(60000)
			.cleanOmissionAllowed(true)
			.build();
	
	/**
	 * Private like SF_IDLE_SPEED_ADJUST; its related data is ThrottleBodyPosition from the live
	 * table.
	 */
	private final JobRequest SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_TMPL, THROTTLE_BODY_CONTROL_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CONTROL_SPEC, 5.0, 95.0, 10.0))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.ThrottleBodyPosition)
			.setCleanUpAfterMs(20000)
			.cleanOmissionAllowed(true)
			.build();
	
	/**
	 * Built under job type SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET, it formats
	 * ADAPT_PROG_2FLD_TMPL with 0x107 and takes one parameter per sensor spec; its related data
	 * combine the measured and computed differential pressure with both sensor adaptations.
	 */
	final JobRequest SF_DPF_PRS_SENS_ADAPT_SET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET, ADAPT_PROG_2FLD_TMPL, ADAPTATION_DPF_PRS_SENS1_SPEC.getAddr())
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.DpfDiffPressureMeasured)
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.DpfDiffPressure)
			.addRelatedDataRequests(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation)
			.addRelatedDataRequests(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation)
			.addParam(new JobParameter(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC, -50, 50, 0.0))
			.addParam(new JobParameter(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC, -50, 50, 0.0))
			.minResponseLength(6)
			.build();


	static {
		// The static block runs after LIVE_READ_TMPL and CD_CMDS are initialized, because static
		// initializers run in textual order; placed above them, registerLiveData would find them
		// null. Some addresses are given in decimal: 300 here is 0x12C, and 5 below is 0x05.
		registerLiveData(MotorEcu.LiveDataRequest.BatteryVoltage, analog(300, NumberType.UINT_16, 0.000389105, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.Rpm, analog(0x1881, NumberType.UINT_16, 0.5, 0.0));

		registerLiveData(MotorEcu.LiveDataRequest.Mileage, analog(0x5dd, NumberType.UINT_32, 1.0, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.CoolantTemperature, analog(5, NumberType.UINT_8, 1.0, -40.0));
		registerLiveData(MotorEcu.LiveDataRequest.AirMassActual, analog(0x0709, NumberType.UINT_16, 0.024414, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.AirMassKgh, analog(0x0708, NumberType.UINT_16, 0.1, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.AirMassExpected, analog(0x079E, NumberType.UINT_16, 0.030518, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.BoostPressureActual, analog(0x076D, NumberType.UINT_16, 0.091554, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.BoostPressureExpected, analog(0x01f4, NumberType.UINT_16, 0.091554, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.RailPressureActual, analog(0x0672, NumberType.UINT_16, 0.045777, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.RailPressureExpected, analog(0x0641, NumberType.UINT_16, 0.045777, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempCat1, analog(0x041E, NumberType.UINT_16, 0.031281, -50.0));
		registerLiveData(MotorEcu.LiveDataRequest.DpfAshMass, analog(0x03e9, NumberType.UINT_16, 0.015259, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.DpfSootMass, analog(0x03ea, NumberType.UINT_16, 0.015259, 0.0));
		// These four DPF flags use BooleanValueSpec rather than analog, each with its own match
		// rule: exact value 6, mask 0x2, range 1 to 255, and byte 6 equal to 0x00.
		registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationRequested, new BooleanValueSpec(0x404, NumberType.UINT_8, 5, BooleanValueSpec.exactMatch(6)));
		registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationActive, new BooleanValueSpec(0x5aa, NumberType.UINT_32, 5, BooleanValueSpec.maskMatch(0x2)));
		registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationLocked, new BooleanValueSpec(0x3ee, NumberType.UINT_8, 5, BooleanValueSpec.rangeMatch(1, 255)));
		registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationInterrupted, new BooleanValueSpec(0x3ec, NumberType.UINT_16, 5, BooleanValueSpec.byteMatch(6, 0x00)));
		registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureCorrected, analog(0x0424, NumberType.UINT_16, 1.0, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressure, analog(0x0426, NumberType.UINT_16, 0.045777, -1000.0));
		registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureMeasured, analog(0x042a, NumberType.UINT_16, 0.045777, -1000.0));
		registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureOffset, analog(0x0428, NumberType.UINT_16, 0.030518, -1000.0));
		registerLiveData(MotorEcu.LiveDataRequest.ExhaustPressureBeforeDpf, analog(0x0432, NumberType.UINT_16, 0.1, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.DpfDistSinceSuccessfulReg, analog(0x03eb, NumberType.UINT_32, 0.001, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.DpfAvgDistBetweenReg, analog(0x03f3, NumberType.UINT_16, 1, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.DpfTotalRemainingDistance, analog(0xBA4, NumberType.UINT_16, 10, 0));
		registerLiveData(MotorEcu.LiveDataRequest.OilTemperature, analog(0x0458, NumberType.UINT_16, 0.01, -100.0));
		registerLiveData(MotorEcu.LiveDataRequest.AirTemperature, analog(0x0771, NumberType.UINT_16, 0.01, -50.0));
		registerLiveData(MotorEcu.LiveDataRequest.VehicleSpeed, analog(0xB40, NumberType.UINT_16, 0.004578, 0));
		registerLiveData(MotorEcu.LiveDataRequest.TurbochargerActuator, analog(0xBEB, NumberType.UINT_16, 0.001526, 0));
		registerLiveData(MotorEcu.LiveDataRequest.EgrActuator, analog(0xBB9, NumberType.UINT_16, 0.001526, 0));
		registerLiveData(MotorEcu.LiveDataRequest.SwirlFlapsActuator, analog(0x802, NumberType.UINT_16, 0.001526, 0));
		registerLiveData(MotorEcu.LiveDataRequest.InjectionQuantity, analog(0x500, NumberType.UINT_16, 0.003052, -100.0));
		registerLiveData(MotorEcu.LiveDataRequest.InjectionQuantityExpected, analog(0x502, NumberType.UINT_16, 0.003052, -100.0));
		registerLiveData(MotorEcu.LiveDataRequest.FuelTemperature, analog(0x385, NumberType.UINT_16, 0.01, -50.0));
		registerLiveData(MotorEcu.LiveDataRequest.DpfNumberOfSuccessfulRegenerations, analog(0x407, NumberType.UINT_16, 1, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption, analog(0x1609, NumberType.UINT_16, 1, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.BatteryStateOfCharge, analog(0x1b1, NumberType.UINT_16, 0.003052, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.AccelerationPedalPos, analog(0x162, NumberType.UINT_16, 0.012207, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.InjectionMainDuration, analog(0x4b1, NumberType.UINT_16, 0.038148, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.InjectionPreDuration, analog(0x4b2, NumberType.UINT_16, 0.038148, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.InjectionMainStartAngle, analog(0x4ce, NumberType.UINT_16, 0.003052, -100.0));
		registerLiveData(MotorEcu.LiveDataRequest.LambdaVoltage1, analog(0x10e, NumberType.UINT_16, 0.1220, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.FuelLevel, analog(0xD16, NumberType.UINT_16, 0.01, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.AtmosphericPressure, analog(0xC1C, NumberType.UINT_16, 0.030518, 0));
		registerLiveData(MotorEcu.LiveDataRequest.FuelPressureLowStage, analog(0x2dc, NumberType.UINT_16, 1.0, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual, analog(0x321, NumberType.UINT_16, 0.003891, 0.0));
		// The only entry with a negative scale (-0.08), paired with a positive offset of 200.
		registerLiveData(MotorEcu.LiveDataRequest.BatteryCurrent, analog(0x1b2, NumberType.UINT_16, -0.08, 200));
		registerLiveData(MotorEcu.LiveDataRequest.GeneratorCurrent, analog(0x1bc, NumberType.UINT_8, 1.0, 0));
		registerLiveData(MotorEcu.LiveDataRequest.TorqueActual, analog(0x7d1, NumberType.UINT_16, 0.114443, -2500));
		registerLiveData(MotorEcu.LiveDataRequest.TorqueInternalActual, analog(0x6cd, NumberType.UINT_16, 0.114443, -2500));
		registerLiveData(MotorEcu.LiveDataRequest.TorqueInternalExpected, analog(0x7d0, NumberType.UINT_16, 0.114443, -2500));
		// The scale equals 1/3600.
		registerLiveData(MotorEcu.LiveDataRequest.OperatingHoursCounter, analog(0xAF0, NumberType.UINT_32, 0.0002777777777777778, 0));
		registerLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0xb22, NumberType.UINT_16, 0.001526, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPositionExpected, analog(0x4c, NumberType.UINT_8, 0.392157, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.AirInletFlapActivationPct, analog(0xD7B, NumberType.UINT_16, 0.01, 0.0));

		registerLiveData(MotorEcu.LiveDataRequest.OilTemperature2, analog(0x1BA, NumberType.UINT_16, 0.005417, -100));
		registerLiveData(MotorEcu.LiveDataRequest.Lambda1, analog(0xA29, NumberType.UINT_16, 0.001, 0));
		registerLiveData(MotorEcu.LiveDataRequest.AirChargedTemperature, analog(0x76F, NumberType.UINT_16, 0.01, -100.0));
	
		// Identical address, type, scale and offset to AirTemperature above, so both requests map
		// to the same read.
		registerLiveData(MotorEcu.LiveDataRequest.AirAmbientTemperature, analog(0x0771, NumberType.UINT_16, 0.01, -50.0));
		registerLiveData(MotorEcu.LiveDataRequest.AirIntakeTemperature, analog(0x772, NumberType.UINT_16, 0.1, -273.14));
		
		registerLiveData(MotorEcu.LiveDataRequest.OilLevelShortTerm, analog(0x44F, NumberType.UINT_8, 0.292969, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.OilLevelLongTerm, analog(0x44D, NumberType.UINT_8, 0.292969, 0.0));
		
		registerLiveData(MotorEcu.LiveDataRequest.TransmissionActualGear, analog(0xEA6, NumberType.UINT_8, 1, 0.0));
		registerLiveData(MotorEcu.LiveDataRequest.ElectricFanPwm, analog(0x9C4, NumberType.UINT_16, 0.001526, 0.0));
		
		// Four consecutive addresses, 0x149C to 0x149F, one per cylinder entry, all with the same
		// scale and offset.
		registerLiveData(MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0x149C, NumberType.UINT_16, 0.003052, -100.0));
		registerLiveData(MotorEcu.LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0x149D, NumberType.UINT_16, 0.003052, -100.0));
		registerLiveData(MotorEcu.LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0x149E, NumberType.UINT_16, 0.003052, -100.0));
		registerLiveData(MotorEcu.LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0x149F, NumberType.UINT_16, 0.003052, -100.0));
	}
	
	/**
	 * Instance field initializers, which build every job request, run after super(adapter) returns
	 * and before the registrations below, so each registered job already exists. The MAF idle and
	 * load specs are created inline because no job parameter references them; the other adaptation
	 * specs are the same static specs the jobs write with.
	 */
	public D71N47A0(CarAdapter adapter) {
		super(adapter);
		
		registerServiceFunction(SF_BATTERY_REGISTRATION);
		registerServiceFunction(SF_DPF_ADAPTATIONS_RESET);
		registerServiceFunction(SF_DPF_PRS_SENS_ADAPT_SET);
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
		
		registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationLoad, new AnalogValueSpec(0xAF, NumberType.SINT_16, 6, 0.000122, 0.0));
		registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationIdle, new AnalogValueSpec(0xAE, NumberType.SINT_16, 6, 0.000122, 0.0));		
		registerAdaptationRequest(Ecu.AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC);
		registerAdaptationRequest(Ecu.AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC);
		registerAdaptationRequest(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC);
		registerAdaptationRequest(Ecu.AdaptationRequest.AirInletFlapActivationRequested, AIR_INLET_FLAP_CTRL_REQ_SPEC);
		registerAdaptationRequest(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC);
		registerAdaptationRequest(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC);
	}
	
	/**
	 * Sends one fixed read and extracts a single figure: a UINT_32 at integer argument 15 with
	 * scale 0.001, labelled in km and stored as the last-regeneration mileage. The spec has no
	 * address because the request bytes are fixed. Job and response status are set to OK directly,
	 * and the request and raw reply are kept in the result.
	 */
	@Override
	public DpfStatusJobResult dpfStatus() throws IOException, EcuException {
		byte[] requestBytes = HexString.toBytes("83 12 F1 30 50 01");
		byte[] responseBytes = adapter.sendReceive(requestBytes, 58);
		AnalogValueSpec spec = new AnalogValueSpec(NumberType.UINT_32, 15, 0.001, 0.0);
		LiveDataResponse response = new LiveDataResponse("Mileage on last successful regeneration",
				spec.parse(responseBytes).getValue(), "km");
		DpfStatusJobResult result = new DpfStatusJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, requestBytes, responseBytes);
		result.setLastRegMileage(response);

		return result;
	}

	/**
	 * Sends one fixed long command and returns the raw exchange with OK statuses without
	 * inspecting the reply; its bytes match dpfRegenCancelRequest except for the pair 4E 20 where
	 * the cancel command has 00 00, and it passes 4 to sendReceive where the cancel passes 5.
	 */
	@Override
	public JobResult dpfRegenRequest() throws IOException, EcuException {
		byte[] requestBytes = HexString.toBytes("80 12 F1 63 30 50 08 06 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 4E 20 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
		byte[] responseBytes = adapter.sendReceive(requestBytes, 4);
		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, requestBytes, responseBytes);
	}

	/**
	 * Same frame as dpfRegenRequest with that pair zeroed; the result is built the same way.
	 */
	@Override
	public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
		byte[] requestBytes = HexString.toBytes("80 12 F1 63 30 50 08 06 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
		byte[] responseBytes = adapter.sendReceive(requestBytes, 5);
		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, requestBytes, responseBytes);
	}
	
	/**
	 * Builds a spec without the integer argument that the adaptation specs pass (6 there); every
	 * analog entry in the static table uses this form.
	 */
	protected static AnalogValueSpec analog(int addr, NumberType type, double scale, double offset) {
		return new AnalogValueSpec(addr, type, scale, offset);
	}

	/**
	 * Turns a spec into a ready command by formatting LIVE_READ_TMPL with the spec's address,
	 * keyed by the request; since HashMap.put replaces existing keys, a second registration of the
	 * same request would replace the first. Boolean specs pass through here too, despite the
	 * parameter name.
	 */
	private static final void registerLiveData(MotorEcu.LiveDataRequest liveDataReq, LiveDataSpecification analogValueSpec) {
		CD_CMDS.put(liveDataReq, new LiveDataCommand(liveDataReq, LIVE_READ_TMPL.format(analogValueSpec.getAddr()), analogValueSpec));
	}
	
	/**
	 * Returns the shared static map itself, so every instance sees the same commands, and any
	 * change to it would affect all instances.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	/**
	 * Base template for adaptation reads; it has one address placeholder, which is why
	 * formatAdaptationCommand sends wider addresses elsewhere.
	 */
	@Override
	protected CommandTemplate getAdaptationReadTemplate() {
		return ADAPT_READ_TMPL;
	}

	/**
	 * Example: DpfPressureSensor1Adaptation at 0x107 exceeds 0xFF and gets ADAPT_READ_2BYTE_TMPL,
	 * while EgrAdaptation at 0xA4, like any address up to and including 0xFF, goes to the
	 * superclass implementation.
	 */
	@Override
	protected byte[] formatAdaptationCommand(int addr) {
		// adresy powyzej jednego bajtu czytane sa komenda 0x22
		if (addr > 0xFF) {
			return ADAPT_READ_2BYTE_TMPL.format(addr);
		} else {
			return super.formatAdaptationCommand(addr);
		}	
	}

}
