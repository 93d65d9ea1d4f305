/*
 * Describes one diesel engine control unit to the shared motor-ECU base class, which is handed the
 * unit's command byte templates and value specs. A static block fills one shared map that links
 * each live-data request to a read command built from LIVE_READ_TMPL and the value's address. Each
 * instance builds four service jobs and three adaptation read specs from the templates and
 * registers them in its constructor. Jobs that switch a component on also carry an end command and
 * a delay for switching it off again.
 */
package pl.pw.edek.ecu.dde.diesel;

import static pl.pw.edek.interf.livedata.NumberType.SINT_16;
import static pl.pw.edek.interf.livedata.NumberType.UINT_16;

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

/**
 * Live data is held in static state shared by every instance, while service jobs and adaptation
 * specs are set up per instance.
 */
public class DDE50K47 extends MotorEcuDiesel implements M47DieselEngine, ESeriesDDELiveDataBlockAdapter {

	/** szablon odczytu danych pomiarowych z DDE */
	private static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("84 12 F1 2C 10 {A1} {A0}");
	
	/** szablon uruchamiania odczytu wartości adaptacji - @A0 = addres */
	private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 30 {A0} 01");
	
	/** szablon ustawiania nowej wartości adaptacji - @A0 adres, @B0:B1 wartość */
	private static final CommandTemplate ADAPT_SET_VAL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
	
	/** szablon programowania */
	private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("83 12 F1 30 {A0} 08"); 
	
	/** szablon obsługi elementu wykonawczego */
	private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
	/**
	 * Built for a single address, this is the stop command for a component switched on through
	 * COMP_CTRL_TMPL; the same byte pattern is used by ADAPT_SET_VAL_TMPL, but the two are kept as
	 * separate constants.
	 */
	private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");
	
	/**
	 * Kept in a static field because both the EGR write job and the EGR adaptation read in the
	 * constructor use it, so the value is written and read back with the same address and scaling.
	 */
	private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(0xA4, SINT_16, 6, 0.1, 0);
	
	/**
	 * This map must be declared above the static block, since static initializers run in source
	 * order and registerLiveData would otherwise put into a null map.
	 */
	private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
	
	/**
	 * For each of the two addresses the value 0x00 is written and then programmed, in that order,
	 * so each program command follows its own write; the related idle and load requests read the
	 * same two addresses registered in the constructor.
	 */
	final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET,
			ADAPT_SET_VAL_TMPL.format(0xAE, 0x00))
			.addCmd(ADAPT_PROG_TMPL.format(0xAE))
			.addCmd(ADAPT_SET_VAL_TMPL.format(0xAF, 0x00))
			.addCmd(ADAPT_PROG_TMPL.format(0xAF))
			.addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationIdle)
			.addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationLoad)
			.build();
	
	/**
	 * Here the job is built from templates plus the base address 0xA4 rather than fixed bytes, so
	 * the value is supplied through the JobParameter when the job is run, with -40, 87 and 0
	 * passed alongside the shared EGR spec.
	 */
	final JobRequest SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EGR_ADAPTATIONS_SET,
			ADAPT_SET_VAL_TMPL, 0xA4)
			.addTemplate(ADAPT_PROG_TMPL)
			.addRelatedDataRequests(Ecu.AdaptationRequest.EgrAdaptation)
			.addParam(new JobParameter(Ecu.AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -40, 87, 0))
			.build();
	
	/**
	 * The clean-up command stops control of 0xC4, and it is scheduled 15000 ms after activation,
	 * so the relay is not left under control.
	 */
	final JobRequest SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL,
			COMP_CTRL_TMPL, 0xC4)
			.addParam(new JobParameter(Ecu.AdaptationRequest.GlowPlugRelayActivation, ACTIVATION_STATUS_SPEC, 0, 1, 0))
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.GlowPlugRelayActivationStatus)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC4))
			.setCleanUpAfterMs(15000)
			.build();
	
	/**
	 * Uses the same pattern as the glow plug job but with a 60000 ms clean-up delay and no related
	 * data request, so no status is read back after switching.
	 */
	final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL,
			COMP_CTRL_TMPL, 0xC3)
			.addParam(new JobParameter(Ecu.AdaptationRequest.PreSupplyPumpRelayActivation, ACTIVATION_STATUS_SPEC, 0, 1, 0))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC3))
			.setCleanUpAfterMs(60000)
			.build();
	
	public DDE50K47(final CarAdapter adapter) {
		super(adapter);
			
		// Instance field initializers run after super(adapter) returns, so the job fields are
		// already built when they are registered here.
		registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
		registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
		registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
		registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
		
		// Each spec below pairs an adaptation request with its address; 0xAE and 0xAF are the same
		// addresses the MAF reset job writes and programs.
		registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationLoad,
				new AnalogValueSpec(0xAF, SINT_16, 6, 0.22, 0));

		registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationIdle,
				new AnalogValueSpec(0xAE, SINT_16, 6, 1.22, 0));

		registerAdaptationRequest(Ecu.AdaptationRequest.EgrAdaptation,
				ADAPTATION_EGR_SPEC);
	}

	
	/**
	 * Signals lack of support by throwing an EcuException, matching hasDpf returning false, so
	 * callers can check before calling.
	 */
	@Override
	public JobResult dpfStatus() throws IOException, EcuException {
		throw new EcuException("Function unsupported");
	}
	
	@Override
	public JobResult dpfRegenRequest() throws IOException, EcuException {
		throw new EcuException("Function unsupported");
	}
	
	/**
	 * Supplies the byte template used to read the adaptation addresses registered in the
	 * constructor.
	 */
	@Override
	protected CommandTemplate getAdaptationReadTemplate() {
		return ADAPT_READ_TMPL;
	}
	
	@Override
	public boolean hasDpf() {
		return false;
	}
	
	static {
		// Each entry pairs a request with an address, a 16-bit unsigned type, a factor and an
		// offset; several temperatures share factor 0.016787 but differ in offset.
		registerLiveData(MotorEcu.LiveDataRequest.BatteryVoltage,
				analog(0x2F, UINT_16, 0.002456, 0));
		
		registerLiveData(MotorEcu.LiveDataRequest.Rpm,
				analog(0x0C, UINT_16, 4, 0));
		
		registerLiveData(MotorEcu.LiveDataRequest.Mileage,
				analog(0x9A, UINT_16, 10, 0));
		
		registerLiveData(MotorEcu.LiveDataRequest.CoolantTemperature,
				analog(0x05, UINT_16, 1, -41.08));
		
		registerLiveData(MotorEcu.LiveDataRequest.AirMassActual,
				analog(0x50, UINT_16, 0.048829, -1599.971484));
		
		registerLiveData(MotorEcu.LiveDataRequest.AirMassExpected,
				analog(0x88, UINT_16, 0.048829, -1599.971484));
		
		registerLiveData(MotorEcu.LiveDataRequest.AirMassKgh,
				analog(0x52, UINT_16, 0.048829, -1599.971484));
		
		registerLiveData(MotorEcu.LiveDataRequest.BoostPressureActual,
				analog(0x3A, UINT_16, 0.125002, 0));
		
		registerLiveData(MotorEcu.LiveDataRequest.BoostPressureExpected,
				analog(0x8A, UINT_16, 0.125002, 0));
		
		registerLiveData(MotorEcu.LiveDataRequest.RailPressureActual,
				analog(0xC2, UINT_16, 0.030518, 0));
		
		registerLiveData(MotorEcu.LiveDataRequest.RailPressureExpected,
				analog(0xC3, UINT_16, 0.030518, 0));

		registerLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempCat1,
				analog(0x9B, UINT_16, 0.016787, -50.13844));
		
		registerLiveData(MotorEcu.LiveDataRequest.AirTemperature,
				analog(0x7D, UINT_16, 0.016787, -50.268573));
		
		registerLiveData(MotorEcu.LiveDataRequest.AirAmbientTemperature,
				analog(0xE3, UINT_16, 0.016787, -50.268573));
		
		registerLiveData(MotorEcu.LiveDataRequest.AirIntakeTemperature,
				analog(0x0F, UINT_16, 1.00024, -41.084307));
		
		registerLiveData(MotorEcu.LiveDataRequest.AirChargedTemperature,
				analog(0x36, UINT_16, 0.016787, -50.268573));
		
		registerLiveData(MotorEcu.LiveDataRequest.VehicleSpeed,
				analog(0x32, UINT_16, 0.003814, 0));
		
		registerLiveData(MotorEcu.LiveDataRequest.TurbochargerActuator,
				analog(0x7B, UINT_16, 0.01, 0));
		
		registerLiveData(MotorEcu.LiveDataRequest.EgrActuator,
				analog(0x7A, UINT_16, 0.01, 0));
		
		registerLiveData(MotorEcu.LiveDataRequest.InjectionQuantity,
				analog(0x55, UINT_16, 0.001525, 0));
		
		registerLiveData(MotorEcu.LiveDataRequest.InjectionQuantityExpected,
			analog(0x34, UINT_16, 0.001525, 0));
		
		registerLiveData(MotorEcu.LiveDataRequest.FuelTemperature,
				analog(0x5B, UINT_16, 0.016787, -50.13844));
		
		registerLiveData(MotorEcu.LiveDataRequest.AccelerationPedalPos,
				analog(0x66, UINT_16, 0.003052, 0));
		
		registerLiveData(MotorEcu.LiveDataRequest.AtmosphericPressure,
				analog(0x6E, UINT_16, 0.125002, 0));
		
		registerLiveData(MotorEcu.LiveDataRequest.TorqueInternalActual,
				analog(0x96, UINT_16, 0.114443, -2500));

		registerLiveData(MotorEcu.LiveDataRequest.OperatingHoursCounter,
				analog(0x9F, UINT_16, 0.02775, 0));

		registerLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPosition,
				analog(0xEA, UINT_16, 0.01, 0));
		
		registerLiveData(MotorEcu.LiveDataRequest.ElectricFanPwm,
				analog(0xE8, UINT_16, 0.01, 0));
		
		registerLiveData(MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk,
				analog(0xA7, UINT_16, 0.001525, 0));

		registerLiveData(MotorEcu.LiveDataRequest.Cylinder2AdjAmtMgStk,
				analog(0xA8, UINT_16, 0.001525, 0));

		registerLiveData(MotorEcu.LiveDataRequest.Cylinder3AdjAmtMgStk,
				analog(0xA9, UINT_16, 0.001525, 0));

		registerLiveData(MotorEcu.LiveDataRequest.Cylinder4AdjAmtMgStk,
				analog(0xAA, UINT_16, 0.001525, 0));
	}
	
	/**
	 * Builds the read command once per request at class load; a second registration of the same
	 * request replaces the first in the map.
	 */
	private static void registerLiveData(final MotorEcu.LiveDataRequest cd, final LiveDataSpecification measureData) {
		CD_CMDS.put(cd, new LiveDataCommand(cd, LIVE_READ_TMPL.format(measureData.getAddr()), measureData));
	}
	
	/**
	 * Shortens the repeated four-argument AnalogValueSpec construction in the static block.
	 */
	private static AnalogValueSpec analog(final int addr, final NumberType type, final double factor, final double offset) {
		return new AnalogValueSpec(addr, type, factor, offset);
	}
	
	/**
	 * Returns the shared static map itself, so every instance sees the same live-data commands.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}
}
