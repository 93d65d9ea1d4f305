/*
 * Drives one diesel engine control unit through a CarAdapter by building byte commands, sending
 * them and wrapping the replies in job results. A static table, filled once at class load, pairs
 * each live-data request with a read command made from LIVE_READ_TMPL and the spec that decodes
 * its reply; getEcuLiveDataCommands hands that shared table to the base class. The constructor
 * builds the service-function jobs, which are adaptation writes and component controls with
 * clean-up commands, and then registers them and the adaptation reads with the base class. DPF
 * status and regeneration send fixed frames directly, and execute sends the MAF reset through its
 * own read-then-write path and every other job to the base class.
 */
package pl.pw.edek.ecu.dde.f.d7x;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.diesel.B57DieselEngine;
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
 * Diesel ECU - B57 engine family.
 */
public class D70BX7A0 extends MotorEcuDiesel implements B57DieselEngine, FSeriesLiveDataBlockAdapter,
		FSeriesCbsHandler, FSeriesPmHandler {
	/**
	 * Byte index in a reply where a value starts for every spec made by analog() and for most
	 * specs below; getEcuLiveDataOffset returns it too. Specs that need a later field pass their
	 * own index instead, such as 8 for the second DPF pressure sensor or 15 in dpfStatus.
	 */
	private static final int DATA_OFFSET = 6;

	/**
	 * registerLiveData formats this with a spec's address and the byte count of its raw type, so a
	 * UINT_16 entry passes 2 and a UINT_32 entry passes 4. It is protected so subclasses can build
	 * further read commands from it.
	 */
	protected static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("88 12 F1 2C 01 F3 03 {A1} {A0} 01 {B0}");
	/**
	 * Returned by getAdaptationReadTemplate. The same byte pattern, with the address bytes written
	 * out, appears literally in sfMafAdjustmentsReset, dpfStatus and the MafAdaptationLoad
	 * registration.
	 */
	private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
	/**
	 * ADAPT_PROG_TMPL and ADAPT_SET_TMPL differ only in the fixed byte before the B pair (04
	 * against 03). The EGR and idle-speed jobs pass PROG to the builder and then add SET with
	 * addTemplate.
	 */
	private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate(
			"86 12 F1 2E {A1} {A0} 04 {B1} {B0}");
	private static final CommandTemplate ADAPT_SET_TMPL = new CommandTemplate(
			"86 12 F1 2E {A1} {A0} 03 {B1} {B0}");
	/**
	 * Used only by the DPF pressure sensor job, which carries two parameters, so this template has
	 * both a B pair and a C pair and no fixed byte after the address.
	 */
	private static final CommandTemplate ADAPT_PROG_2FLD_TMPL = new CommandTemplate(
			"87 12 F1 2E {A1} {A0} {B1} {B0} {C1} {C0}");
	/**
	 * Used by every component-control job except the FPC pump job, which takes COMP_CTRL_FPC_TMPL;
	 * that template is the same pattern with one fixed trailing byte.
	 */
	protected static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("86 12 F1 2F {A1} {A0} 03 {B1} {B0}");
	protected static final CommandTemplate COMP_CTRL_FPC_TMPL = new CommandTemplate(
			"87 12 F1 2F {A1} {A0} 03 {B1} {B0} 1E");
	/**
	 * Each control job formats this with the address it controls to get its clean-up command, so
	 * the clean-up always targets the component that was driven.
	 */
	protected static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("84 12 F1 2F {A1} {A0} 00");
	
	/** Live data specifications. */
    protected static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();
    static {
       	// Runs after the fields above in textual order, so LIVE_READ_TMPL and CD_CMDS already
       	// exist; moving this block above them would make registerLiveData hit null. Entries are
       	// stored with HashMap.put, so registering the same request twice keeps only the later
       	// command.
       	registerLiveData(LiveDataRequest.BatteryVoltage, analog(0x4200, NumberType.UINT_16, 0.000389105,0));
       	registerLiveData(LiveDataRequest.Rpm, analog(0x5955, NumberType.UINT_16, 0.5,0));
       	// UINT_32 makes registerLiveData put 4 into the command's byte-count placeholder, where
       	// the UINT_16 entries put 2.
       	registerLiveData(LiveDataRequest.Mileage, analog(0x46B1, NumberType.UINT_32, 1,0));
       	// A UINT_8 entry reads one byte; its multiplier and offset are kept in the spec for
       	// decoding and never enter the command bytes.
       	registerLiveData(LiveDataRequest.CoolantTemperature, analog(0x5205, NumberType.UINT_8, 1,-40));
       	registerLiveData(LiveDataRequest.CoolantTempBeforeEgrCooler, analog(0x461E, NumberType.UINT_8, 0.784314,-50));
       	registerLiveData(LiveDataRequest.AirMassActual, analog(0x47DD, NumberType.UINT_16, 0.038911,0));
       	registerLiveData(LiveDataRequest.AirMassKgh, analog(0x47DC, NumberType.UINT_16, 0.1,0));
       	registerLiveData(LiveDataRequest.AirMassExpected, analog(0x4873, NumberType.UINT_8, 6.27451,0));
       	registerLiveData(LiveDataRequest.BoostPressureActual, analog(0x4841, NumberType.UINT_16, 0.15259,0));
       	registerLiveData(LiveDataRequest.BoostPressureExpected, analog(0x42C8, NumberType.UINT_16, 0.091554,0));
       	registerLiveData(LiveDataRequest.RailPressureActual, analog(0x4746, NumberType.UINT_16, 0.076295,0));
       	registerLiveData(LiveDataRequest.RailPressureExpected, analog(0x4715, NumberType.UINT_16, 0.045777,0));
       	registerLiveData(LiveDataRequest.ExhaustGasTempCat1, analog(0x44F2, NumberType.UINT_16, 0.031281,-50));
       	registerLiveData(LiveDataRequest.ExhaustGasTempDpf, analog(0x44EF, NumberType.UINT_16, 0.031281,-50));
       	registerLiveData(LiveDataRequest.NOxConcentration1, analog(0x450A, NumberType.UINT_16, 0.032044,-100));
       	registerLiveData(LiveDataRequest.NOxConcentration2, analog(0x4508, NumberType.UINT_16, 0.032044,-100));
       	registerLiveData(LiveDataRequest.DpfAshMass, analog(0x44BD, NumberType.UINT_16, 0.015259,0));
       	registerLiveData(LiveDataRequest.DpfSootMass, analog(0x44BE, NumberType.UINT_16, 0.015259,0));
       	// Boolean entries are built directly rather than through analog(), which only makes
       	// AnalogValueSpec, so DATA_OFFSET is passed by hand. Each uses a different
       	// BooleanValueSpec helper with its own listed values to turn the raw number into true or
       	// false.
       	registerLiveData(LiveDataRequest.DpfRegenerationRequested, new BooleanValueSpec(0x44BB, NumberType.UINT_8, DATA_OFFSET,
           	BooleanValueSpec.multipleMatch(0x04, 0x05, 0x06)));
       	registerLiveData(LiveDataRequest.DpfRegenerationActive, new BooleanValueSpec(0x467E, NumberType.UINT_32, DATA_OFFSET,
           	BooleanValueSpec.maskMatch(0x02, 0x08, 0x10)));
       	registerLiveData(LiveDataRequest.DpfRegenerationLocked, new BooleanValueSpec(0x44C2, NumberType.UINT_8, DATA_OFFSET,
           	BooleanValueSpec.rangeMatch(1, 0xFF)));
       	registerLiveData(LiveDataRequest.DpfRegenerationInterrupted, new BooleanValueSpec(0x44C0, NumberType.UINT_16, DATA_OFFSET,
           	BooleanValueSpec.byteMatch(0x06, 0x00)));
       	registerLiveData(LiveDataRequest.DpfDiffPressureMeasured, analog(0x44EC, NumberType.UINT_16, 0.045777,-1000));
       	registerLiveData(LiveDataRequest.DpfDiffPressureCorrected, analog(0x44F8, NumberType.UINT_16, 0.045777,-1000));
       	registerLiveData(LiveDataRequest.DpfDiffPressure, analog(0x44FA, NumberType.UINT_16, 0.045777,-1000));
       	registerLiveData(LiveDataRequest.DpfDiffPressureOffset, analog(0x44FC, NumberType.UINT_16, 0.030518,-1000));
       	registerLiveData(LiveDataRequest.ExhaustPressureBeforeDpf, analog(0x4506, NumberType.UINT_16, 0.1,0));
       	registerLiveData(LiveDataRequest.ExhaustPressureBeforeTurbo, analog(0x4514, NumberType.UINT_16, 1,0));
       	registerLiveData(LiveDataRequest.DpfDistSinceSuccessfulReg, analog(0x44BF, NumberType.UINT_32, 0.001,0));
       	registerLiveData(LiveDataRequest.DpfAvgDistBetweenReg, analog(0x44C7, NumberType.UINT_16, 1,0));
       	registerLiveData(LiveDataRequest.DpfTotalRemainingDistance, analog(0x4C78, NumberType.UINT_16, 10, 0));
       	registerLiveData(LiveDataRequest.OilTemperature, analog(0x4517, NumberType.UINT_16, 0.01,-100));
       	registerLiveData(LiveDataRequest.OilTemperature2, analog(0x428E, NumberType.UINT_16, 0.005417,-100));
       	registerLiveData(LiveDataRequest.OilPressureActual, analog(0x42BC, NumberType.UINT_16, 1,0));
       	registerLiveData(LiveDataRequest.OilPressureExpected, analog(0x42BA, NumberType.UINT_16, 1,0));
       	registerLiveData(LiveDataRequest.Lambda1, analog(0x4AF4, NumberType.UINT_16, 0.001,0));
       	registerLiveData(LiveDataRequest.Lambda2, analog(0x4AF5, NumberType.UINT_16, 0.001,0));
       	registerLiveData(LiveDataRequest.AirTemperature, analog(0x4845,NumberType.UINT_16,0.01,-50));
       	registerLiveData(LiveDataRequest.AirAmbientTemperature, analog(0x50A6, NumberType.UINT_16, 0.1,-273.14));
       	registerLiveData(LiveDataRequest.AirIntakeTemperature, analog(0x4843,NumberType.UINT_16,0.01,-100));
       	registerLiveData(LiveDataRequest.AirChargedTemperature, analog(0x4843,NumberType.UINT_16,0.01,-100));
       	registerLiveData(LiveDataRequest.VehicleSpeed, analog(0x4C14, NumberType.UINT_16, 0.004578,0));
       	registerLiveData(LiveDataRequest.TurbochargerActuator, analog(0x4CBF, NumberType.UINT_16, 0.004608,-102));
       	registerLiveData(LiveDataRequest.TurbochargerActuatorPosition, analog(0x4CC6, NumberType.UINT_16, 0.004578,-100));
       	registerLiveData(LiveDataRequest.TurbochargerLowPressureActuator, analog(0x4CDD, NumberType.UINT_16,0.006104,-200));
       	registerLiveData(LiveDataRequest.TurbochargerHighPressureActuator, analog(0x4CE0, NumberType.UINT_8,0.8,-102));
       	registerLiveData(LiveDataRequest.EgrActuator, analog(0x4C8D, NumberType.UINT_16, 0.006104,-200));
       	registerLiveData(LiveDataRequest.EgrActuatorPosition, analog(0x4C97, NumberType.UINT_16, 0.00457771, -100));
       	registerLiveData(LiveDataRequest.SwirlFlapsActuator, analog(0x48D6, NumberType.UINT_16,0.006104,-200));
       	registerLiveData(LiveDataRequest.InjectionQuantity, analog(0x45D4, NumberType.UINT_16, 0.003052, -100));
       	registerLiveData(LiveDataRequest.InjectionQuantityExpected, analog(0x45D6, NumberType.UINT_16, 0.003052, -100));
       	registerLiveData(LiveDataRequest.FuelTemperature, analog(0x4459, NumberType.UINT_16, 0.01, -50));
       	registerLiveData(LiveDataRequest.FuelPressureLowStage, analog(0x43B0, NumberType.UINT_16,1,0));
       	registerLiveData(LiveDataRequest.FuelPumpPwm, analog(0x46A5, NumberType.UINT_8,1,0));
       	registerLiveData(LiveDataRequest.DpfNumberOfSuccessfulRegenerations, analog(0x44B8, NumberType.UINT_16,1,0));
       	registerLiveData(LiveDataRequest.GlowPlugsPowerConsumption, analog(0x56DD, NumberType.UINT_16,0.1,0));
		registerLiveData(LiveDataRequest.BatteryStateOfCharge, analog(0x4285,NumberType.UINT_16,0.003052,0));
		registerLiveData(LiveDataRequest.ExhaustGasTempAfterEgrCooler,analog(0x484D,NumberType.UINT_16,0.016022,-50));
		registerLiveData(LiveDataRequest.TransmissionOilTemp,analog(0x4F7B,NumberType.UINT_8,1,-40));
		registerLiveData(LiveDataRequest.AccelerationPedalPos,analog(0x4236,NumberType.UINT_16,0.012207,0));
		registerLiveData(LiveDataRequest.InjectionMainDuration,analog(0x4585,NumberType.UINT_16,0.038148,0));
		registerLiveData(LiveDataRequest.InjectionPreDuration,analog(0x4586,NumberType.UINT_16,0.038148,0));
		registerLiveData(LiveDataRequest.InjectionMainStartAngle,analog(0x45A2,NumberType.UINT_16,0.003052,-100));
		registerLiveData(LiveDataRequest.LambdaVoltage1, analog(0x5225, NumberType.UINT_16, 0.122, 0));
		registerLiveData(LiveDataRequest.LambdaVoltage2, analog(0x5227, NumberType.UINT_16, 0.122, 0));
		registerLiveData(LiveDataRequest.FuelLevel, analog(0x4458, NumberType.UINT_16, 0.001907,0));
		registerLiveData(LiveDataRequest.AtmosphericPressure, analog(0x4CF0, NumberType.UINT_16, 0.030518,0));
		registerLiveData(LiveDataRequest.PreSupplyFuelPumpRateActual, analog(0x43E4, NumberType.UINT_16, 0.003891,0));
		registerLiveData(LiveDataRequest.BatteryCurrent, analog(0x4286,NumberType.UINT_16,-0.08,200));
		registerLiveData(LiveDataRequest.GeneratorCurrent,analog(0x4290,NumberType.UINT_8,1,0));
		registerLiveData(LiveDataRequest.TorqueActual,analog(0x48A5,NumberType.UINT_16,0.114443,-2500));
		registerLiveData(LiveDataRequest.TorqueInternalActual,analog(0x47A1,NumberType.UINT_16,0.114443,-2500));
		registerLiveData(LiveDataRequest.TorqueInternalExpected,analog(0x48A4,NumberType.UINT_16,0.114443,-2500));
		// The multiplier here equals 1/3600.
		registerLiveData(LiveDataRequest.OperatingHoursCounter,analog(0x4BC4,NumberType.UINT_32,0.000277777777777777777,0));
		registerLiveData(LiveDataRequest.ThrottleBodyPosition,analog(0x5245,NumberType.UINT_8,0.392157,0));
		registerLiveData(LiveDataRequest.ThrottleBodyPositionExpected,analog(0x524C,NumberType.UINT_8,0.392157,0));
		registerLiveData(LiveDataRequest.OilLevelShortTerm,analog(0x4523,NumberType.UINT_8,0.292969,0));
		registerLiveData(LiveDataRequest.OilLevelLongTerm,analog(0x4521,NumberType.UINT_8,0.292969,0));
		registerLiveData(LiveDataRequest.TransmissionActualGear,analog(0x4F7A,NumberType.UINT_8,1,0));
		registerLiveData(LiveDataRequest.ElectricFanPwm,analog(0x4A98,NumberType.UINT_16,0.001526,0));
		registerLiveData(LiveDataRequest.FuelQuantityControlValve,analog(0x4298,NumberType.UINT_16,0.001526,0));
		registerLiveData(LiveDataRequest.RailPressureValveControl,analog(0x432F,NumberType.UINT_16,0.001526,0));
		registerLiveData(LiveDataRequest.Cylinder1AdjAmtMgStk,analog(0x5570,NumberType.UINT_16,0.003052,-100));
		registerLiveData(LiveDataRequest.Cylinder2AdjAmtMgStk,analog(0x5571,NumberType.UINT_16,0.003052,-100));
		registerLiveData(LiveDataRequest.Cylinder3AdjAmtMgStk,analog(0x5572,NumberType.UINT_16,0.003052,-100));
		registerLiveData(LiveDataRequest.Cylinder4AdjAmtMgStk,analog(0x5573,NumberType.UINT_16,0.003052,-100));
		registerLiveData(LiveDataRequest.Cylinder5AdjAmtMgStk,analog(0x5574,NumberType.UINT_16,0.003052,-100));
		registerLiveData(LiveDataRequest.Cylinder6AdjAmtMgStk,analog(0x5575,NumberType.UINT_16,0.003052,-100));
	}

	/**
	 * The command is built once at class load and reused on every poll. Only the address and the
	 * raw byte count go into it; the spec travels alongside in the LiveDataCommand for decoding.
	 */
	private static final void registerLiveData(LiveDataRequest request, LiveDataSpecification specification) {
   		CD_CMDS.put(request, new LiveDataCommand(request,
   			LIVE_READ_TMPL.format(specification.getAddr(), specification.getRawDataType().getNoOfBytes()), specification));
   	}
   	
	/**
	 * Fixes the data index to DATA_OFFSET so every table entry reads from byte 6; specs that need
	 * another index, such as the MAF and DPF sensor ones, call the AnalogValueSpec constructor
	 * directly.
	 */
	private static AnalogValueSpec analog(int addr, NumberType rawDataType, double multiplier, double offset) {
   		return new AnalogValueSpec(addr, rawDataType, DATA_OFFSET, multiplier, offset);
   	}

	/** Adaptations/jobs. */
	final JobRequest SF_DPF_ADAPTATIONS_RESET;
	/**
	 * These are final instance fields, assigned once in the constructor. Each must be built before
	 * registerServiceFunction receives it, because the registrations come after all the builders.
	 */
	final JobRequest SF_BATTERY_REGISTRATION;
	
	final JobRequest SF_MAF_ADAPTATIONS_RESET;
	final JobRequest SF_EGR_ADAPTATIONS_SET;
	
	private final JobRequest SF_IDLE_SPEED_ADJUST;
	private final JobRequest SF_GLOW_PLUG_RELAY_CTRL;
	final JobRequest SF_TURBO_ACTUATOR_CTRL;
	final JobRequest SF_AIR_INLET_FLAP_CTRL;
	
	final JobRequest SF_EGR_ACTUATOR_CTRL;
	final JobRequest SF_SWIRL_FLAPS_CTRL;
	final JobRequest SF_PRE_SUPPLY_PUMP_CTRL;
	final JobRequest SF_PRE_SUPPLY_PUMP_FPC_CTRL;
	final JobRequest SF_ENGINE_MOUNT_CTRL;
	final JobRequest SF_ENGINE_FAN_CTRL;
	final JobRequest SF_THROTTLE_BODY_CTRL;
	final JobRequest SF_DPF_PRS_SENS_ADAPT_SET;
	
	/**
	 * Used both as the EGR set job's parameter spec and as the read spec registered for
	 * EgrAdaptation, so the written and the read-back value share one address and scaling. The
	 * multiplier equals 1/8192.
	 */
	private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(0x5FC2, NumberType.SINT_16, DATA_OFFSET, 0.0001220703125, 0);
	private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(0x5FF0, NumberType.SINT_16, DATA_OFFSET, 0.5, 0);
	private static final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0x60B6, NumberType.SINT_16, DATA_OFFSET, 0.01, 0);
	private static final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0x60BE, NumberType.SINT_16, DATA_OFFSET, 0.01220703125, 0);
	private static final LiveDataSpecification SWIRL_FLAPS_CTRL_SPEC = new AnalogValueSpec(0x60BC, NumberType.SINT_16, DATA_OFFSET, 0.01220703125, 0);
	private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_REQ_SPEC = new AnalogValueSpec(0x60D8, NumberType.SINT_16, DATA_OFFSET, 0.01, 0);
	private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_FPC_REQ_SPEC = new AnalogValueSpec(0x60FF, NumberType.SINT_16, DATA_OFFSET, 0.01, 0);
	private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC = new AnalogValueSpec(0x60B2, NumberType.SINT_16, DATA_OFFSET, 0.01220703125, 0);
	private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0x60DA, NumberType.SINT_16, DATA_OFFSET, 0.01, 0);
	private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(0x602A, NumberType.SINT_16, DATA_OFFSET, 0.01, 0);
	/**
	 * SENS1 and SENS2 share address 0x5FAE with data indexes 6 and 8, so both SINT_16 values come
	 * from one reply: two bytes each, the second right after the first.
	 */
	protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS1_SPEC = new AnalogValueSpec(0x5FAE, NumberType.SINT_16, DATA_OFFSET, 1, 0);
	protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS2_SPEC = new AnalogValueSpec(0x5FAE, NumberType.SINT_16, 8, 1, 0);

	/**
	 * Creates new instance.
	 */
	public D70BX7A0(CarAdapter adapter) {
		// Each instance gets its own FSeriesErrorMemoryHandler.
		super(adapter, new FSeriesErrorMemoryHandler());
		
		// A single fixed frame with no parameters or related data. Its address bytes 5F B4 are the
		// same ones dpfStatus reads and dpfRegenRequest writes; the three frames differ only in
		// the bytes after the address.
		SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(JobRequestType.SF_DPF_ADAPTATIONS_RESET).addCmd(HexString
			.toBytes(
				"80 12 F1 64 2E 5F B4 04 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"
			)).build();
		// Built with the plain constructor, passing 4 with the command and listing no related
		// data.
		SF_BATTERY_REGISTRATION = new JobRequest(JobRequestType.SF_BATTERY_REGISTRATION, 4, HexString.toBytes("87 12 F1 31 01 F0 30 00 10 00"));
		// execute never sends this literal as it stands. sfMafAdjustmentsReset copies it and
		// overwrites index 8: counting 8A as 0, that is the first 00 after "03 01". The 6 given
		// here is the same number that method passes to sendReceive for the reset.
		SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(JobRequestType.SF_MAF_ADAPTATIONS_RESET, 6, HexString.toBytes("8A 12 F1 2E 5F C5 03 01 00 00 00 00 00"))
			.addRelatedDataRequests(AdaptationRequest.MafAdaptationIdle)
			.addRelatedDataRequests(AdaptationRequest.MafAdaptationLoad).build();
		// EgrAdaptation is both the related request and the parameter's request, and it is
		// registered as an adaptation read below with the same spec, so its current value can be
		// read back at the same address.
		SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(JobRequestType.SF_EGR_ADAPTATIONS_SET, ADAPT_PROG_TMPL, ADAPTATION_EGR_SPEC.getAddr())
			.addTemplate(ADAPT_SET_TMPL).addRelatedDataRequests(AdaptationRequest.EgrAdaptation)
			.addParam(new JobParameter(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -1, 1.5, 0))
			.minResponseLength(6).build();
		// Follows the EGR set pattern but also lists Rpm from the live-data table and sets 4 as
		// its minimum response length, where the EGR job sets 6.
		SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(JobRequestType.SF_IDLE_SPEED_ADJUST, ADAPT_PROG_TMPL, IDLE_SPEED_ADJUSTMENT_SPEC.getAddr())
			.addTemplate(ADAPT_SET_TMPL).addRelatedDataRequests(LiveDataRequest.Rpm).addRelatedDataRequests(AdaptationRequest.IdleSpeedAdjustment)
			.addParam(new JobParameter(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC, -10, 100, 0))
			.minResponseLength(4).build();
		// No spec exists for this address, so 0x60AF is written out both in the control and in the
		// end command. The parameter uses the inherited ACTIVATION_STATUS_SPEC with 0 and 1, and
		// the clean-up timer is 15000 ms, which is 15 s.
		SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0x60AF)
			.addParam(new JobParameter(AdaptationRequest.GlowPlugRelayActivation, ACTIVATION_STATUS_SPEC, 0, 1, 0))
			.addRelatedDataRequests(LiveDataRequest.GlowPlugsPowerConsumption)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60AF))
			.setCleanUpAfterMs(15000)
			.build();
		// Same shape as the other actuator jobs: the address comes from the spec, the end command
		// uses that address, and the clean-up timer is 20 s.
		SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, COMP_CTRL_TMPL, TURBO_ACTUATOR_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.TurbochargerActuatorRequested, TURBO_ACTUATOR_CTRL_SPEC, 5, 95, 5))
			.addRelatedDataRequests(LiveDataRequest.TurbochargerActuator)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
			.setCleanUpAfterMs(20000)
			.build();
		// Sets no clean-up timer, and cleanOmissionAllowed(true) is passed, as it is for the fan
		// and throttle-body jobs.
		SF_AIR_INLET_FLAP_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_AIR_INLET_FLAP_CTRL, COMP_CTRL_TMPL, 0x60C3)
			.addParam(new JobParameter(AdaptationRequest.AirInletFlapActivationRequested, ACTIVATION_STATUS_SPEC, 0, 1, 0))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60C3))
			.cleanOmissionAllowed(true)
			.build();
		// Gives a clean-up command but no setCleanUpAfterMs call, so whatever the builder's
		// default is applies; the swirl flap job below is built the same way.
		SF_EGR_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_EGR_ACTUATOR_CTRL, COMP_CTRL_TMPL, EGR_ACTUATOR_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.EgrActuatorRequested, EGR_ACTUATOR_CTRL_SPEC, 5, 95, 5))
			.addRelatedDataRequests(LiveDataRequest.EgrActuator)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC.getAddr()))
			.build();
		SF_SWIRL_FLAPS_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_SWIRL_FLAPS_ACTUATOR_CONTROL, COMP_CTRL_TMPL, SWIRL_FLAPS_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.SwirlFlapActuatorRequested, SWIRL_FLAPS_CTRL_SPEC, 5, 95, 5))
			.addRelatedDataRequests(LiveDataRequest.SwirlFlapsActuator)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(SWIRL_FLAPS_CTRL_SPEC.getAddr()))
			.build();
		// The clean-up timer is 60 s, the longest here. The requested rate is listed as related
		// data and is registered as an adaptation read at the end of the constructor, next to the
		// measured rate from the live-data table.
		SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC, 0, 250, 240))
			.addRelatedDataRequests(AdaptationRequest.PreSupplyFuelPumpRateRequested)
			.addRelatedDataRequests(LiveDataRequest.PreSupplyFuelPumpRateActual)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()))
			.setCleanUpAfterMs(60000)
			.build();
		// Uses its own address 0x60FF and COMP_CTRL_FPC_TMPL, with the same 60 s clean-up timer as
		// the plain pump job.
		SF_PRE_SUPPLY_PUMP_FPC_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_PRE_SUPPLY_PUMP_FPC_CTRL, COMP_CTRL_FPC_TMPL, PRE_SUPPLY_FUEL_PUMP_FPC_REQ_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_FPC_REQ_SPEC, 0, 99, 80))
			.addRelatedDataRequests(AdaptationRequest.PreSupplyFuelPumpRateRequested)
			.addRelatedDataRequests(LiveDataRequest.PreSupplyFuelPumpRateActual)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_FPC_REQ_SPEC.getAddr()))
			.setCleanUpAfterMs(60000)
			.build();
		// The only control job here that lists no related data.
		SF_ENGINE_MOUNT_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_MOUNT_CONTROL, COMP_CTRL_TMPL, ENGINE_MOUNT_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_MOUNT_CTRL_SPEC, 5, 95, 5))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC.getAddr()))
			.setCleanUpAfterMs(20000)
			.build();
		// The fan, engine mount and throttle-body jobs all use the generic
		// ControlValueRequestedPct request, each with its own spec and address.
		SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
			.addRelatedDataRequests(LiveDataRequest.ElectricFanPwm)
			.setCleanUpAfterMs(20000)
			.cleanOmissionAllowed(true)
			.build();
		SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_TMPL, THROTTLE_BODY_CONTROL_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CONTROL_SPEC, 5, 95, 10))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
			.addRelatedDataRequests(LiveDataRequest.ThrottleBodyPosition)
			.setCleanUpAfterMs(20000)
			.cleanOmissionAllowed(true)
			.build();
		// Both parameters share address 0x5FAE, so the sensor 1 address alone fills the template's
		// A pair. The two parameters fill the B and C pairs in the order they are added.
		SF_DPF_PRS_SENS_ADAPT_SET = new ParametrizedJobRequest.Builder(JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET, ADAPT_PROG_2FLD_TMPL, ADAPTATION_DPF_PRS_SENS1_SPEC.getAddr())
			.addRelatedDataRequests(LiveDataRequest.DpfDiffPressureMeasured).addRelatedDataRequests(LiveDataRequest.DpfDiffPressure)
			.addRelatedDataRequests(AdaptationRequest.DpfPressureSensor1Adaptation).addRelatedDataRequests(AdaptationRequest.DpfPressureSensor2Adaptation)
			.addParam(new JobParameter(AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC, -50, 50, 0))
			.addParam(new JobParameter(AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC, -50, 50, 0))
			.minResponseLength(6).build();
		
		// Registration follows construction of every job; execute later fetches the MAF job back
		// by type with getServiceFunction.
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
		registerServiceFunction(SF_PRE_SUPPLY_PUMP_FPC_CTRL);
		registerServiceFunction(SF_AIR_INLET_FLAP_CTRL);
		registerServiceFunction(SF_TURBO_ACTUATOR_CTRL);
		registerServiceFunction(SF_ENGINE_MOUNT_CTRL);
		registerServiceFunction(SF_ENGINE_FAN_CTRL);
		registerServiceFunction(SF_THROTTLE_BODY_CTRL);

		
		// Idle and load MAF values both sit at 0x5FC5, at data indexes 8 and 10, so they are two
		// consecutive SINT_16 fields of one reply.
		registerAdaptationRequest(AdaptationRequest.MafAdaptationIdle, 
			new AnalogValueSpec(0x5FC5, NumberType.SINT_16, 8,  0.0001220703125, 0 ));
		// The explicit read command has exactly the bytes sfMafAdjustmentsReset sends before a
		// reset.
		registerAdaptationRequest(AdaptationRequest.MafAdaptationLoad,
			"83 12 F1 22 5F C5", new AnalogValueSpec(0x5FC5, NumberType.SINT_16, 10,  0.0001220703125, 0 ));
		registerAdaptationRequest(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC); 
		registerAdaptationRequest(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC);
		// Lets both pump control jobs read back the requested rate they list as related data.
		registerAdaptationRequest(AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC);
		registerAdaptationRequest(AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC);
		registerAdaptationRequest(AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC);
	}

	/**
	 * Returns the one static map shared by every instance of this class, not a copy, so any change
	 * to it affects all of them.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	@Override
	public DpfStatusJobResult dpfStatus() throws IOException, EcuException {
		// Reads the same address bytes 5F B4 that the DPF reset and regeneration frames write.
		final byte[] cmd = HexString.toBytes("83 12 F1 22 5F B4");
		// 0x3a is 58; the parse below reads bytes 15 to 18, so the reply must hold at least 19
		// bytes.
		final byte[] response = adapter.sendReceive(cmd, 0x3a);
		// This spec has no address and only decodes a UINT_32 at index 15, scaled by 0.001 with
		// offset 0, into the value reported in km.
		final double val = new AnalogValueSpec(NumberType.UINT_32, 15, 0.001, 0.0).parse(response).getValue();
		
		final LiveDataResponse lastReg = new LiveDataResponse("Mileage on last successful regeneration", val, "km");
		
		// The status is fixed to OK; failure shows up only as an exception from sendReceive or
		// parse.
		DpfStatusJobResult r = new DpfStatusJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, cmd, response);
		r.setLastRegMileage(lastReg);
		
		return r;
	}

	@Override
	public JobResult dpfRegenRequest() throws IOException, EcuException {
		// A fixed frame sent directly, not registered as a service function. Its leading bytes
		// match the DPF reset job's frame, and the payload differs after the address.
		byte[] cmd = HexString.toBytes("80 12 F1 64 2E 5F B4 04 06 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 4E 20 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
		
		byte[] response = adapter.sendReceive(cmd, 4);
		
		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, cmd, response);
	}

	@Override
	public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
		// UnsupportedOperationException is unchecked, so every caller gets it even though the
		// declared exceptions do not list it.
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected byte[] getInjAdjPrcStartCommand() {
		// A new array is built on each call, so a caller that changes the bytes does not affect
		// later calls; the start frame carries one more byte than the end frame.
		return HexString.toBytes("85 12 F1 31 01 F0 55 00");
	}

	@Override
	protected byte[] getInjAdjPrcEndCommand() {
		return HexString.toBytes("84 12 F1 31 02 F0 55");
	}

	@Override
	public JobResult execute(JobRequestType type, double... parameters) throws IOException, EcuException {
		// Matches the type by reference. Any parameters passed for the MAF reset are ignored.
		if (JobRequestType.SF_MAF_ADAPTATIONS_RESET == type) {
			return sfMafAdjustmentsReset(getServiceFunction(type));
		} else {
			return super.execute(type, parameters);
		}
	}

	/** Reads the MAF adaptations and sends the reset command with byte 7 of the read response carried over. */
	private JobResult sfMafAdjustmentsReset(JobRequest sf) throws IOException, EcuException {
		// Reads the current MAF adaptations first; a reply shorter than 8 bytes makes mafs[7]
		// throw ArrayIndexOutOfBoundsException before anything is written.
		final byte[] mafs = adapter.sendReceive(HexString.toBytes("83 12 F1 22 5F C5"),12);
		
		// Copies the array so that overwriting index 8 leaves the array returned by getCmd
		// unchanged for later resets.
		byte[] sfcmd = Arrays.copyOf(SF_MAF_ADAPTATIONS_RESET.getCmd(), SF_MAF_ADAPTATIONS_RESET.getCmd().length);
		// Example: if the read reply holds 0x2A at index 7, the frame sent reads "8A 12 F1 2E 5F
		// C5 03 01 2A 00 00 00 00".
		sfcmd[8] = mafs[7];
		
		byte[] sfrsp = adapter.sendReceive(sfcmd, 6);
		
		// The message is left empty and the status is fixed to OK; only exceptions from
		// sendReceive signal failure.
		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, "", sfcmd, sfrsp);
	}

	@Override
	protected CommandTemplate getAdaptationReadTemplate() {
		// The base class formats this with each adaptation spec's address when a registration
		// passes no explicit command.
		return ADAPT_READ_TMPL;
	}

	@Override
	public int getEcuLiveDataOffset() {
		// The same 6 used by analog() and most specs, so callers decode from the index the table
		// was built with.
		return DATA_OFFSET;
	}
}
