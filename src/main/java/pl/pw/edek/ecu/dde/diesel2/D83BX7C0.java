/*
 * Adapts the inherited diesel ECU definition to this variant. It rewrites the live-data table
 * once, in a static block: some addresses and scalings are replaced, some readings are dropped,
 * and a few battery values come from fixed read requests. The constructor builds component-control
 * jobs for the turbocharger actuator, pre-supply pump and throttle body. It swaps them, together
 * with field-initialised glow plug and DPF reset jobs, into the service function registry.
 * dpfRegenRequest reads one data identifier, patches a few bytes of the reply and writes it back.
 * The three power management queries all report unsupported.
 */
package pl.pw.edek.ecu.dde.diesel2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.NopChecksumCalc;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dde.f.d7x.D70BX7A0;
import pl.pw.edek.adapter.exceptoins.MalformedDataException;
import pl.pw.edek.adapter.protocol.parser.ObdDCanMessageParser;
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
import pl.pw.edek.interf.ecu.cbs.GSeriesCbs6Handler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D83BX7C0 extends D70BX7A0 implements GSeriesCbs6Handler {

  /**
   * Used by analog() and the three control specs below to build address-based specs in this class.
   */
  private static final int DATA_OFFSET = 6;

  protected static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

  private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate(
      "85 12 F1 2E {A1} {A0} {B1} {B0}");
  private static final CommandTemplate ADAPT_SET_TMPL = new CommandTemplate(
      "85 12 F1 2E {A1} {A0} {B1} {B0}");

  /**
   * These specs give both the address for the control template and the parameter's type and
   * scaling in the constructor's jobs.
   */
  private static final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0x60B6, NumberType.SINT_16, DATA_OFFSET, 0.0122, 0);
  private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_REQ_SPEC = new AnalogValueSpec(0x60FF, NumberType.SINT_16, DATA_OFFSET, 0.01, 0);
  private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(0x602A, NumberType.SINT_16, DATA_OFFSET, 0.0122, 0);

  static {
    // The parent's static table is copied directly, not through its getter. The block runs once
    // per class load, and each later put replaces any earlier value for the same key.
    CD_CMDS.putAll(D70BX7A0.CD_CMDS);
    putLiveDataCommand(MotorEcu.LiveDataRequest.CoolantTemperature, analog(0x461B, NumberType.UINT_16, 0.01, -100));
    // This entry, at 0x4CBF, is replaced further down by one at 0x4D2B, so the later spec is the
    // one kept. The same applies to the two throttle body entries, which end up at 0x4DBA and
    // 0x4DB4.
    putLiveDataCommand(MotorEcu.LiveDataRequest.TurbochargerActuator,
        analog(0x4CBF, NumberType.UINT_16, 0.00460822, -102));
    putLiveDataCommand(MotorEcu.LiveDataRequest.EgrActuator, analog(0x4D90, NumberType.UINT_16, 0.01, -327.67));
    putLiveDataCommand(MotorEcu.LiveDataRequest.SwirlFlapsActuator, analog(0x4DA5, NumberType.UINT_16, 0.01, -327.67));
    putLiveDataCommand(MotorEcu.LiveDataRequest.InjectionQuantity, analog(0x45D4, NumberType.UINT_16, 0.01, -327.67));
    putLiveDataCommand(MotorEcu.LiveDataRequest.InjectionQuantityExpected, analog(0x45D6, NumberType.UINT_16, 0.01, -327.67));
    putLiveDataCommand(MotorEcu.LiveDataRequest.InjectionMainStartAngle,
        analog(0x45A2, NumberType.UINT_16, 0.02197266, -719.97802734));
    putLiveDataCommand(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0x4BF8, NumberType.UINT_16, 0.00457771, 0));
    putLiveDataCommand(MotorEcu.LiveDataRequest.ThrottleBodyPositionExpected, analog(0x4BF9, NumberType.UINT_16, 0.00457771, 0));
    // The state-of-charge entry is removed here and added back below with a fixed request, so it
    // comes from that request rather than the inherited one.
    CD_CMDS.remove(MotorEcu.LiveDataRequest.BatteryStateOfCharge);
    putLiveDataCommand(MotorEcu.LiveDataRequest.BatteryStateOfHealth, analog(0x589A, NumberType.UINT_8, -1, 228));
    CD_CMDS.remove(MotorEcu.LiveDataRequest.BatteryCurrent);
    CD_CMDS.remove(MotorEcu.LiveDataRequest.GeneratorCurrent);
    CD_CMDS.remove(MotorEcu.LiveDataRequest.OilLevelShortTerm);
    CD_CMDS.remove(MotorEcu.LiveDataRequest.OilLevelLongTerm);

    // BatteryCapacity and BatteryCapacityRemaining send the same request. Their specs differ only
    // in the integer 6 versus 10, which sits where DATA_OFFSET sits in address-based specs, so one
    // reply is read at two positions.
    putLiveDataCommand(MotorEcu.LiveDataRequest.BatteryCapacity, "83 12 F1 22 40 A9",
        new AnalogValueSpec(NumberType.UINT_8, 6, 1, 0));
    putLiveDataCommand(MotorEcu.LiveDataRequest.BatteryCapacityRemaining, "83 12 F1 22 40 A9",
        new AnalogValueSpec(NumberType.UINT_8, 10, 1, 0));
    putLiveDataCommand(MotorEcu.LiveDataRequest.BatteryStateOfCharge, "83 12 F1 22 40 3B",
        new AnalogValueSpec(NumberType.UINT_8, 13, 1, 0));
    putLiveDataCommand(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0x4DBA, NumberType.UINT_16, 0.01, -327.67));
    putLiveDataCommand(MotorEcu.LiveDataRequest.ThrottleBodyPositionExpected,
        analog(0x4DB4, NumberType.UINT_16, 0.01220703, -400));
    putLiveDataCommand(MotorEcu.LiveDataRequest.TurbochargerActuator, analog(0x4D2B, NumberType.UINT_16, 0.01, -327.67));

    putLiveDataCommand(MotorEcu.LiveDataRequest.FuelPumpPwm, analog(0x43E6, NumberType.UINT_8, 1, 0));
    CD_CMDS.remove(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption);
    putLiveDataCommand(MotorEcu.LiveDataRequest.ExhaustPressureBeforeDpf, analog(0x4504, NumberType.UINT_16, 0.1, 0));

    putLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0x5570, NumberType.UINT_16, 0.01, -327.67));
    putLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0x5571, NumberType.UINT_16, 0.01, -327.67));
    putLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0x5572, NumberType.UINT_16, 0.01, -327.67));
    putLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0x5573, NumberType.UINT_16, 0.01, -327.67));
    putLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder5AdjAmtMgStk, analog(0x5574, NumberType.UINT_16, 0.01, -327.67));
    putLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder6AdjAmtMgStk, analog(0x5575, NumberType.UINT_16, 0.01, -327.67));
  }

  private static AnalogValueSpec analog(int address, NumberType type, double scale,
      double offset) {
    return new AnalogValueSpec(address, type, DATA_OFFSET, scale, offset);
  }

  /**
   * The read command is built from LIVE_READ_TMPL using the spec's address and the byte count of
   * its raw type, so a UINT_8 spec asks for fewer bytes than a UINT_16 one.
   */
  private static void putLiveDataCommand(final MotorEcu.LiveDataRequest request,
      LiveDataSpecification liveDataSpecification) {
    CD_CMDS.put(
        request,
        new LiveDataCommand(
            request,
            LIVE_READ_TMPL.format(liveDataSpecification.getAddr(),
                liveDataSpecification.getRawDataType().getNoOfBytes()),
            liveDataSpecification));
  }

  /**
   * This overload sends the given hex command unchanged; the spec then only says where and how to
   * read the value in the reply.
   */
  private static void putLiveDataCommand(final MotorEcu.LiveDataRequest request,
      String command,
      LiveDataSpecification liveDataSpecification) {
    CD_CMDS.put(
        request,
        new LiveDataCommand(
            request,
            command,
            liveDataSpecification));
  }

  /**
   * Each control job formats COMP_CTRL_TMPL with its spec's address and uses COMP_CTRL_END_TMPL
   * with the same address as cleanup. Starting and ending control therefore target the same
   * component.
   */
  public D83BX7C0(final CarAdapter adapter) {
    super(adapter);

    // Cleanup delay here is 20 * 1000 = 20000 ms; the pre-supply pump job uses 60000 ms.
    SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL,
        COMP_CTRL_TMPL, TURBO_ACTUATOR_CTRL_SPEC.getAddr())
        .addParam(new JobParameter(Ecu.AdaptationRequest.TurbochargerActuatorRequested, TURBO_ACTUATOR_CTRL_SPEC, 5, 95, 5))
        .addRelatedDataRequests(MotorEcu.LiveDataRequest.TurbochargerActuator)
        .cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
        .setCleanUpAfterMs(20 * 1000)
        .build();

    SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL,
        COMP_CTRL_TMPL, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr())
        .addParam(
            new JobParameter(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC, 10, 90, 80))
        .addRelatedDataRequests(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual)
        .cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()))
        .setCleanUpAfterMs(60 * 1000)
        .build();

    // Only this job sets cleanOmissionAllowed(true).
    SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL,
        COMP_CTRL_TMPL, THROTTLE_BODY_CONTROL_SPEC.getAddr())
        .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CONTROL_SPEC, 5, 95, 10))
        .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
        .addRelatedDataRequests(MotorEcu.LiveDataRequest.ThrottleBodyPosition)
        .setCleanUpAfterMs(20 * 1000)
        .cleanOmissionAllowed(true)
        .build();

    // Each type is unregistered before its replacement is registered, so the parent's request for
    // that type is dropped first. Types that are only unregistered, such as MAF adaptations reset
    // and EGR adaptations set, are not offered by this class at all.
    this.unregisterServiceFunction(Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET);
    this.unregisterServiceFunction(Ecu.JobRequestType.SF_DPF_ADAPTATIONS_RESET);
    // SF_DPF_ADAPTATIONS_RESET and SF_GLOW_PLUG_RELAY_CTRL are field initialisers, which run after
    // super() returns and before this body, so they are already built here.
    this.registerServiceFunction(SF_DPF_ADAPTATIONS_RESET);
    this.unregisterServiceFunction(Ecu.JobRequestType.SF_EGR_ADAPTATIONS_SET);
    this.unregisterServiceFunction(Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL);
    this.registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
    this.unregisterServiceFunction(Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL);
    this.registerServiceFunction(SF_TURBO_ACTUATOR_CTRL);
    this.unregisterServiceFunction(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL);
    this.registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
    this.unregisterServiceFunction(Ecu.JobRequestType.SF_AIR_INLET_FLAP_ANALOG_CTRL);
    this.unregisterServiceFunction(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL);
    this.registerServiceFunction(SF_THROTTLE_BODY_CTRL);
  }

  /**
   * Returns the static table, so inherited lookups see this class's overrides and removals.
   */
  @Override
  protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
    return CD_CMDS;
  }

  /**
   * Address 0x60DF is used both to start relay control and, in the cleanup command, to end it
   * after 15000 ms.
   */
  final JobRequest SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(
      Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0x60DF)
      .addParam(new JobParameter(Ecu.AdaptationRequest.GlowPlugRelayActivation, ACTIVATION_STATUS_SPEC, 0, 1, 0))
      .addRelatedDataRequests(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption)
      .cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60DF))
      .setCleanUpAfterMs(15000)
      .build();

  /**
   * A single fixed command with no parameters, sent as given.
   */
  final JobRequest SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_DPF_ADAPTATIONS_RESET)
      .addCmd(HexString.toBytes(
          "80 12 F1 64 31 01 F5 71 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 " +
              "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 " +
              "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 " +
              "00 00 00 00 00 00 00 00 00 00 00 00 00 00"))
      .build();

  /**
   * Reads identifier 5F B4 with service 0x22 and parses the reply. It then turns the reply into a
   * 0x2E write of the same identifier with five bytes changed, and sends it. Any failure to get a
   * complete, well-formed, matching reply raises EcuException before anything is written.
   */
  @Override
  public JobResult dpfRegenRequest() throws IOException, EcuException {
    final byte[] request = HexString.toBytes("83 12 F1 22 5F B4");
    final byte[] response = adapter.sendReceive(request, 72);
    final ObdDCanMessageParser parser = new ObdDCanMessageParser(new NopChecksumCalc());
    parser.addBytes(response);
    // A partial reply is rejected rather than parsed.
    if (!parser.isMessageComplete()) {
      throw new EcuException("Incomplete ECU response");
    }
    byte[] resp;
    try {
      resp = parser.getMessage().getData();
    } catch (final MalformedDataException e) {
      throw new EcuException(e.getMessage());
    }
    // Indices 1 and 2 must echo the identifier from the request; index 0 is not checked. The
    // writes below need at least 70 data bytes, and a shorter reply throws
    // ArrayIndexOutOfBoundsException.
    if (resp[1] != (byte) 0x5F || resp[2] != (byte) 0xB4) {
      throw new EcuException("Incorrect ECU response");
    }
    // reuse the read response as a write request for the same identifier
    resp[0] = (byte) 0x2E;
    // The offsets resolve to indices 46 and 47 here, and to indices 66 through 69 in the four
    // zeroing writes below.
    resp[2 + 44] = 0x4E;
    resp[2 + 45] = 0x20;
    resp[62 + 4] = 0x00;
    resp[62 + 5] = 0x00;
    resp[62 + 6] = 0x00;
    resp[62 + 7] = 0x00;

    // Capacity covers the four header bytes written before the payload.
    final ByteArrayOutputStream baos = new ByteArrayOutputStream(resp.length + 4);
    baos.write((byte) 0x80);
    baos.write((byte) 0x12);
    baos.write((byte) TESTER_ADDRESS);
    // write(int) keeps only the low 8 bits, so the payload length must fit in one byte.
    baos.write((byte) resp.length);
    baos.write(resp);
    final byte[] message = baos.toByteArray();
    final byte[] adapterResponse = adapter.sendReceive(message, 4);
    // Status is OK whenever no exception was thrown; the adapter's reply to the write is returned
    // without inspection, alongside the patched payload.
    return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, resp, adapterResponse);
  }

  /**
   * Assigned in the constructor, unlike the two jobs above, which are built in their field
   * initialisers.
   */
  private final JobRequest SF_TURBO_ACTUATOR_CTRL;
  final JobRequest SF_PRE_SUPPLY_PUMP_CTRL;
  final JobRequest SF_THROTTLE_BODY_CTRL;

  /**
   * All three power management queries return false for this ECU.
   */
  @Override
  public boolean isPowerManagementSupported() {
    return false;
  }

  @Override
  public boolean isPowerManagementField1Supported() {
    return false;
  }

  @Override
  public boolean isPowerManagementField2Supported() {
    return false;
  }
}
