/*
 * Describes one engine control unit to the diagnostic layer. A static table maps each live-data
 * request to a command and a decoding specification, and the superclass reads it through
 * getEcuLiveDataCommands. Service functions, namely actuator control, adaptation resets and
 * battery registration, are built from byte templates as instance fields and then registered by an
 * instance initializer; Java runs field initializers and that block in textual order after the
 * super constructor, so every field exists before it is registered. The NOx jobs send fixed
 * commands, and noxStatus decodes two table entries from a single response.
 */
package pl.pw.edek.ecu.dme.msd8x;

import static pl.pw.edek.interf.livedata.AnalogValueSpec.analog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.StringConstants;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dme.MSLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.petrol.N53PetrolEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.NoxStatusJobResult;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.cbs.ESeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.ESeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.BooleanValueSpec;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * Takes its adapter through MotorEcu and supplies the engine, live-data block, CBS and PM roles by
 * implementing the listed interfaces. All command tables are static, while service-function
 * objects are per instance.
 */
public class MSD80 extends MotorEcu implements N53PetrolEngine, MSLiveDataBlockAdapter, ESeriesCbsHandler, ESeriesPmHandler {

    /**
     * Both reset templates fill three placeholder bytes through formatter().b(...), which is room
     * for a 24-bit mask. They differ only in the fifth byte (30 versus 31), which selects between
     * the ADAPTATIONS_1 and ADAPTATIONS_2 bit sets.
     */
    private static final CommandTemplate ADAPT_1_REST_TMPL = new CommandTemplate("85 12 F1 31 30 {B2} {B1} {B0}");
    private static final CommandTemplate ADAPT_2_REST_TMPL = new CommandTemplate("85 12 F1 31 31 {B2} {B1} {B0}");

    /**
     * {A0} takes the component address and {B0} the control value. In every command string in this
     * class, the first byte equals 0x80 plus the number of bytes after the first three: 0x86
     * counts 30 {A0} 07 FF {B0} 0A. That is why the two-byte-value variant below starts with 0x87,
     * so keep the rule when editing a template.
     */
    private static final CommandTemplate COMP_CTRL_1_TMPL = new CommandTemplate("86 12 F1 30 {A0} 07 FF {B0} 0A");
    private static final CommandTemplate COMP_CTRL_2_TMPL = new CommandTemplate("87 12 F1 30 {A0} 07 FF {B0} 00 0A");
    /**
     * Releases control of the component at {A0}; the control jobs use it as their cleanup command.
     */
    private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");

    /**
     * Shared by every instance and returned as-is to the superclass. ld uses put, so registering
     * the same request twice keeps only the last entry.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    /**
     * Variant for values read from a dedicated request: the given hex string becomes the command,
     * and the specification locates the value inside that response.
     */
    private static final void ld(MotorEcu.LiveDataRequest id, String cmdStr, LiveDataSpecification specification) {
        CD_CMDS.put(id, new LiveDataCommand(id, cmdStr, specification));
    }

    /**
     * Variant for address-based values: the command bytes are empty, so the address inside the
     * specification is the only locator given here.
     */
    private static final void ld(MotorEcu.LiveDataRequest id, LiveDataSpecification specification) {
        CD_CMDS.put(id, new LiveDataCommand(id, new byte[0], specification));
    }

    static {
        // 10/39.0625 gives a factor of exactly 0.256.
        ld(LiveDataRequest.BatteryVoltage, AnalogValueSpec.analog(0x5815, NumberType.UINT_8, 10d / 39.0625d, 0d));
        ld(LiveDataRequest.GeneratorCurrent, AnalogValueSpec.analog(0x4604, NumberType.UINT_8, 1d, 0d));
        // With factor 0.75 and offset -48, a raw byte of 64 corresponds to 48 - 48 = 0.
        ld(LiveDataRequest.CoolantTemperature, AnalogValueSpec.analog(0x4300, NumberType.UINT_8, 0.75d, -48.0d));
        ld(LiveDataRequest.Rpm, AnalogValueSpec.analog(0x4807, NumberType.UINT_16, 1d, 0d));
        ld(LiveDataRequest.Mileage, AnalogValueSpec.analog(0x480A, NumberType.UINT_32, 1.0d, 0d));
        ld(LiveDataRequest.OilTemperature, AnalogValueSpec.analog(0x5822, NumberType.UINT_8, 1, -40));
        ld(LiveDataRequest.AirIntakeTemperature, AnalogValueSpec.analog(0x4200, NumberType.UINT_8, 0.75d, -48.0d));
        ld(LiveDataRequest.AirAmbientTemperature, AnalogValueSpec.analog(0x4204, NumberType.UINT_8, 0.75d, -48d));
        ld(LiveDataRequest.AirMassActual, AnalogValueSpec.analog(0x5818, NumberType.UINT_8, 5.425863742828365d, 0d));
        ld(LiveDataRequest.ExhaustGasTempCat1, AnalogValueSpec.analog(0x5896, NumberType.UINT_8, 16d, 0.0d));
        ld(LiveDataRequest.ExhaustGasTempCat2, AnalogValueSpec.analog(0x5897, NumberType.UINT_8, 16d, 0.0d));
        ld(LiveDataRequest.NOxConcentration1, analog(0x58A1, NumberType.SINT_8, 16d, 0d));
        ld(LiveDataRequest.NOxConcentration2, analog(0x5AD8, NumberType.SINT_16, 1, 0));
        ld(LiveDataRequest.NOxAgingFactor, analog(0x58A6, NumberType.UINT_8, 0.00392156885936856d, 0.0d));
        ld(LiveDataRequest.NOxSulphurMass, analog(0x58A5, NumberType.UINT_8, 40.96d, 0d));
        // Shares its request string with DesulphurizationStatus and CatalystStatus and reads a
        // UINT_32 at position 13 of that response, rather than using an address.
        ld(LiveDataRequest.NOxSulphurMassHiRes, "82 12 F1 33 2D", new AnalogValueSpec(NumberType.UINT_32, 13, 2.441369e-06d, 0d));
        ld(LiveDataRequest.NOxDistanceSinceDesulphurization, analog(0x5A46, NumberType.UINT_16, 10.0d, 0.0d));
        // The match range 1 to 255 covers every non-zero UINT_8 value, so only a raw 0 falls
        // outside it.
        ld(LiveDataRequest.NOxRegenerationRequested, new BooleanValueSpec(0x5A44, NumberType.UINT_8, 5, BooleanValueSpec.rangeMatch(1, 255)));
        ld(LiveDataRequest.VehicleSpeed, analog(0x5AB1, NumberType.UINT_8, 1f, 0.0d));
        // A factor of 1/1024 makes a raw 1024 equal to 1.0; the next entry uses the same scaling
        // for the second bank.
        ld(LiveDataRequest.Lambda1, analog(0x5A50, NumberType.UINT_16, 1/1024d, 0));
        ld(LiveDataRequest.Lambda2, analog(0x5A51, NumberType.UINT_16, 1 / 1024d, 0));
        // A factor of 200/256 with offset -100 spans -100 at raw 0, 0 at raw 128 and 99.22 at raw
        // 255.
        ld(LiveDataRequest.LambdaIntegrator1, analog(0x5806, NumberType.UINT_8, 200/256d, -100));
        ld(LiveDataRequest.LambdaIntegrator2, analog(0x5808, NumberType.UINT_8, 200/256d, -100));
        ld(LiveDataRequest.LambdaAdaptionOffsetBank1, analog(0x5A83, NumberType.SINT_16, 0.021194780245423317d,0));
        ld(LiveDataRequest.LambdaAdaptionOffsetBank2, analog(0x5A84, NumberType.SINT_16, 0.021194780245423317d,0));
        ld(LiveDataRequest.LambdaAdaptionMultiplicationBank1, analog(0x5A85, NumberType.SINT_16, 100/65536d, 0));
        ld(LiveDataRequest.LambdaAdaptionMultiplicationBank2, analog(0x5A86, NumberType.SINT_16, 100/65536d, 0));
        ld(LiveDataRequest.MixtureMultiplicativeAdaptionBank1, analog(0x5A9D, NumberType.SINT_16, 100/65536d, 0));
        ld(LiveDataRequest.MixtureMultiplicativeAdaptionBank2, analog(0x5A9E, NumberType.SINT_16, 100/65536d, 0));
        ld(LiveDataRequest.CorrectionInjectionTimeBank1, analog(0x5A81, NumberType.SINT_16, 100/65536d, 0));
        ld(LiveDataRequest.CorrectionInjectionTimeBank2, analog(0x5A82, NumberType.SINT_16, 100/65536d, 0));

        // This is the only signed oil-pressure entry with a non-zero offset (1000), so a raw 0
        // reads as 1000.
        ld(LiveDataRequest.OilPressureActual, analog(0x5A25, NumberType.SINT_16, 1,1000));
        ld(LiveDataRequest.OilPressureExpected, analog(0x5A23, NumberType.UINT_16, 1,0));
        // 100/32768 scales the signed 16-bit range so that raw 32767 is just under 100 and raw
        // -32768 is exactly -100.
        ld(LiveDataRequest.BatteryStateOfCharge, analog(0x460E, NumberType.SINT_16, 100.00/32768, 0));
        // The raw byte is translated through the choice table for codes 0 to 3 and 8 only. Other
        // codes have no entry in this table.
        ld(LiveDataRequest.OperatingMode, new AnalogValueSpec(0x58E4, NumberType.UINT_8, 5, 1, 0, new ChoiceDataFormatter.Builder()
                .add(0, StringConstants.OPERATING_MODE_NONE.key())
                .add(1, StringConstants.OPERATING_MODE_STRATIFIED.key())
                .add(2, StringConstants.OPERATING_MODE_HOMOGENEOUS.key())
                .add(3, StringConstants.OPERATING_MODE_HOMOGENEOUS_STRATIFIED.key())
                .add(8, StringConstants.OPERATING_MODE_EMERGENCY.key())
                .build()));
        // noxStatus sends this entry's command and also decodes CatalystStatus from the reply. The
        // request string here must therefore stay identical to the CatalystStatus one, and the
        // status byte sits at position 5.
        ld(LiveDataRequest.DesulphurizationStatus, "82 12 F1 33 2D", new AnalogValueSpec(NumberType.UINT_8, 5, 1, 0, new ChoiceDataFormatter.Builder()
                .add(0, StringConstants.DESULPH_STATUS_FUNCTION_NOT_STARTED.key())
                .add(1, StringConstants.DESULPH_STATUS_START_CONDITIONS_NOT_MET.key())
                .add(2, StringConstants.DESULPH_STATUS_GIVEN_PARAMETER_NOT_PLAUSIBLE.key())
                .add(3, StringConstants.DESULPH_STATUS_FUNCTION_WAITING_FOR_PERMIT.key())
                .add(4, StringConstants.DESULPH_STATUS_UNDEFINED_STATE.key())
                .add(5, StringConstants.DESULPH_STATUS_FUNCTIONAL_TEST_RUNNING.key())
                .add(6, StringConstants.DESULPH_STATUS_FUNCTION_ENDED_WITHOUT_RESULT.key())
                .add(7, StringConstants.DESULPH_STATUS_FUNCTION_ABORTED.key())
                .add(8, StringConstants.DESULPH_STATUS_FUNCTION_ENDED_WITHOUT_ERRORS.key())
                .add(9, StringConstants.DESULPH_STATUS_FUNCTION_ENDED_WITH_ERRORS.key())
                .build()));
        // Reads position 6 of the same reply as DesulphurizationStatus.
        ld(LiveDataRequest.CatalystStatus, "82 12 F1 33 2D", new AnalogValueSpec(NumberType.UINT_8, 6, 1, 0, new ChoiceDataFormatter.Builder()
                .add(0, StringConstants.CATALYST_STATUS_PASSIVE.key())
                .add(1, StringConstants.CATALYST_STATUS_INCREASING_RPM.key())
                .add(2, StringConstants.CATALYST_STATUS_CATALYST_HEATING_PHASE.key())
                .add(3, StringConstants.CATALYST_STATUS_DESULPHURIZATION.key())
                .build()));

        ld(LiveDataRequest.EgrActuator, analog(0x58F7, NumberType.UINT_8, 100.00f/256f, 0));
        ld(LiveDataRequest.RailPressureHpa1, analog(0x5A2F, NumberType.UINT_16, 5.3067d, 0));
        ld(LiveDataRequest.FuelPressureLowStage, analog(0x5A2E, NumberType.UINT_16, 2.6534d, 0));
        ld(LiveDataRequest.InjectionQuantityLh, analog(0x58BA, NumberType.UINT_8, 1, 0));
        ld(LiveDataRequest.FuelPumpPwm, analog(0x58BB, NumberType.UINT_8, 100/256.0d, 0));
        ld(LiveDataRequest.FuelQuantityControlValve, analog(0x58F2, NumberType.UINT_8, 100/256.0d, 0));
        ld(LiveDataRequest.AccelerationPedalPos, analog(0x5814, NumberType.UINT_8, 100.00/256.0, 0));
        ld(LiveDataRequest.FuelLevel, analog(0x583B, NumberType.UINT_8, 1, 0));

        // 4.8828125 equals 5000/1024.
        ld(LiveDataRequest.LambdaVoltage1, analog(0x4702, NumberType.UINT_16, 4.8828125d, 0.0d));
        ld(LiveDataRequest.LambdaVoltage2, analog(0x4703, NumberType.UINT_16, 4.8828125d, 0.0d));
        ld(LiveDataRequest.LambdaVoltageAfterCat1, analog(0x5849, NumberType.UINT_8, 5000/256d, 0.0d));
        ld(LiveDataRequest.LambdaVoltageAfterCat2, analog(0x584B, NumberType.UINT_8, 5000/256d, 0.0d));
        // 16384/256 gives 64 per raw step before the catalyst; the after-catalyst entries below
        // use 65536/256 = 256.
        ld(LiveDataRequest.LambdaResistanceBeforeCat1, analog(0x5860, NumberType.UINT_8, 16384.0f/256.0f, 0.0d));
        ld(LiveDataRequest.LambdaResistanceBeforeCat2, analog(0x5861, NumberType.UINT_8, 16384.0f/256.0f, 0.0d));
        ld(LiveDataRequest.LambdaResistanceAfterCat1, analog(0x585C, NumberType.UINT_8, 65536.0f/256.0f, 0.0d));
        ld(LiveDataRequest.LambdaResistanceAfterCat2, analog(0x585D, NumberType.UINT_8, 65536.0f/256.0f, 0.0d));

        ld(LiveDataRequest.BoostPressureActual, analog(0x4205, NumberType.UINT_16, 0.0829175d,0));
        // 100/2560 gives 0.0390625 per raw step.
        ld(LiveDataRequest.BoostPressureExpected, analog(0x5AB0, NumberType.UINT_16, 100/2560.00d,0));
        ld(LiveDataRequest.TurbochargerActuator, analog(0x5AAD, NumberType.UINT_16, 0.0015259d,0));
        ld(LiveDataRequest.AtmosphericPressure, analog(0x4201, NumberType.UINT_16, 0.0829175d,0));

        // The offset -35.625 is -95 × 0.375, so a raw 95 reads as 0.
        ld(LiveDataRequest.IgnitionAngleCyl1, analog(0x5A49, NumberType.UINT_8, 3/8.0d, -35.625d));
        ld(LiveDataRequest.TorqueActual, analog(0x58D0, NumberType.UINT_8, 2d, 0.0d));
        ld(LiveDataRequest.TorqueExpected, analog(0x58CF, NumberType.UINT_8, 2d, 0.0d));
        // 1.5/4 = 0.375 with offset -48, so a raw 128 reads as 0.
        ld(LiveDataRequest.CamshaftAdaptationIntake, analog(0x5A96, NumberType.UINT_8, 1.5d/4d, -192.00d/4d));
        ld(LiveDataRequest.CamshaftAdaptationExhaust, analog(0x5A95, NumberType.UINT_8, 1.5d/4d, -192.00d/4d));
        // This offset is +60 (15×4), unlike the -48 used by the adaptation entries above.
        ld(LiveDataRequest.CamshaftPositionIntake, analog(0x4508, NumberType.UINT_8, 1.5f/4f, 15*4f));
        ld(LiveDataRequest.CamshaftPositionIntakeExpected, analog(0x4505, NumberType.UINT_8, 1.5f/4f, 15*4f));
        // The negative factor -0.375 with offset -40 makes larger raw values read as more
        // negative, with raw 0 at -40 and raw 255 at -135.625.
        ld(LiveDataRequest.CamshaftPositionExhaust, analog(0x4509, NumberType.UINT_8, -1.5f/4f, -10*4f));
        ld(LiveDataRequest.CamshaftPositionExhaustExpected, analog(0x5A94, NumberType.UINT_8, -1.5f/4f, -10*4f));
        // The factor is about 1/36000, so 36000 raw counts make one unit.
        ld(LiveDataRequest.OperatingHoursCounter, analog(0x5AB4, NumberType.UINT_32, 2.77777780866018e-05d, 0));
        ld(LiveDataRequest.DisaActuator, analog(0x4610, NumberType.UINT_16, 0.003051757114008069d, 0));

        ld(LiveDataRequest.ThrottleBodyPosition, analog(0x4600, NumberType.UINT_16, 0.007294d,0));
        ld(LiveDataRequest.ThrottleBodyPositionExpected, analog(0x4601, NumberType.UINT_16, 0.007294d,0));

        ld(LiveDataRequest.WaterPumpRotationSpeed, analog(0x58EA, NumberType.UINT_8, 1d ,0));
        // 100/340 per step means a UINT_8 can reach at most 255 × 100/340 = 75.0. The two
        // oil-level entries that follow use the same scale.
        ld(LiveDataRequest.OilLevel, analog(0x4409, NumberType.UINT_8, 100/340.00d,0.0d));
        ld(LiveDataRequest.OilLevelShortTerm, analog(0x440f, NumberType.UINT_8, 100/340.00d,0.0d));
        ld(LiveDataRequest.OilLevelLongTerm, analog(0x5865, NumberType.UINT_8, 100/340.00d,0.0d));

        ld(LiveDataRequest.ElectricFanPwm, analog(0x5A79, NumberType.UINT_8, 100/256.00d,0.0d));
        // 100/65536 spreads the full UINT_16 range over 0 to just under 100.
        ld(LiveDataRequest.ThermostatPwm, analog(0x5A74, NumberType.UINT_16, 100/65536.00d,0.0d));

        ld(LiveDataRequest.IntakeAbsolutePressure, analog(0x4202, NumberType.UINT_16, 0.0829175264d,0.0d));

        // This variant reads a single byte at address 0x580B in steps of 10, unlike the 16-bit
        // reading at 0x4202.
        ld(LiveDataRequest.IntakeAbsolutePressure2, analog(0x580B, NumberType.UINT_8, 10d, 0.0d));

        // The six per-cylinder counters sit at consecutive addresses 0x4850 to 0x4855, unscaled.
        ld(LiveDataRequest.MisfiresOverLifetimeCyl1, analog(0x4850, NumberType.UINT_16,1, 0));
        ld(LiveDataRequest.MisfiresOverLifetimeCyl2, analog(0x4851, NumberType.UINT_16,1, 0));
        ld(LiveDataRequest.MisfiresOverLifetimeCyl3, analog(0x4852, NumberType.UINT_16,1, 0));
        ld(LiveDataRequest.MisfiresOverLifetimeCyl4, analog(0x4853, NumberType.UINT_16,1, 0));
        ld(LiveDataRequest.MisfiresOverLifetimeCyl5, analog(0x4854, NumberType.UINT_16,1, 0));
        ld(LiveDataRequest.MisfiresOverLifetimeCyl6, analog(0x4855, NumberType.UINT_16,1, 0));


        ld(LiveDataRequest.TransmissionActualGear, analog(0x5881, NumberType.UINT_8,1, 0));

        // All six cylinder entries send the same request and differ only in the position argument
        // (6, 14, 10, 16, 8, 12). The positions step by 2, the width of a SINT_16, so each entry
        // picks its own slot from one response, and the positions do not follow cylinder order.
        ld(LiveDataRequest.Cylinder1Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 6, 0.00024414807580797754d, 0.0d));
        ld(LiveDataRequest.Cylinder2Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 14, 0.00024414807580797754d, 0.0d));
        ld(LiveDataRequest.Cylinder3Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 10, 0.00024414807580797754d, 0.0d));
        ld(LiveDataRequest.Cylinder4Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 16, 0.00024414807580797754d, 0.0d));
        ld(LiveDataRequest.Cylinder5Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 8, 0.00024414807580797754d, 0.0d));
        ld(LiveDataRequest.Cylinder6Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 12, 0.00024414807580797754d, 0.0d));
    }

    /**
     * The first argument doubles as the component address: the control jobs pass getAddr() into
     * {A0} and into the cleanup command. Position 6 and the factor 1600/256 = 6.25 describe the
     * value.
     */
    private static final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0xBE, NumberType.UINT_8, 6, 1600d/256d, 0); // EGR actuator
    /**
     * A factor of 100/255 makes raw 255 exactly 100 percent; the pump and throttle specs below
     * share it.
     */
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0xDA, NumberType.UINT_8, 6, 100d/255d, 0); //engine fan control
    private static final LiveDataSpecification PRE_SUPPLY_PUMP_SPEC = new AnalogValueSpec(0xD8, NumberType.UINT_8, 6, 100d/255d, 0); //pre-supply pump control
    private static final LiveDataSpecification THROTTLE_BODY_CTRL_SPEC = new AnalogValueSpec(0x2A, NumberType.UINT_8, 6, 100d/255d, 0); //throttle body control
    /**
     * Both DISA specs only supply their address to the control jobs, whose parameter is the
     * activation status.
     */
    private static final LiveDataSpecification DISA1_CTRL_SPEC = new AnalogValueSpec(0xC6, NumberType.UINT_8, 6, 1, 0); //DISA1 control
    private static final LiveDataSpecification DISA2_CTRL_SPEC = new AnalogValueSpec(0xAE, NumberType.UINT_8, 6, 1, 0); //DISA2 control

    /**
     * Public and mutable. toChoice reads these maps while each instance is being built, so changes
     * made before construction affect the adaptation choice lists of later instances.
     */
    public static Map<MotorEcu.EngineAdaptation, Integer> ADAPTATIONS_1 = new HashMap<>();
    public static Map<MotorEcu.EngineAdaptation, Integer> ADAPTATIONS_2 = new HashMap<>();

    // bit masks selecting single adaptations in the two reset commands
    static {
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_IDLE_SPEED, 0x00010000);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_KNOCKING_COMBUSTION, 0x00020000);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_LAMBDA_SENSORS, 0x00040000);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_TANK_VENTING, 0x00080000);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_INTAKE_MANIFOLD_MODEL, 0x00100000);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_THROTTLE, 0x00200000);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_LAMBDA_CONTROL, 0x00400000);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_EGR, 0x00800000);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_LOAD_CONTROL, 0x00000100);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_NOX_SENSOR, 0x00000200);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_SECONDARY_AIR, 0x00000400);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_VOLUME_CONTROL_VALVE, 0x00000800);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_OCTANE_NUMBER, 0x00002000);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_LEARNED_VARIANTS, 0x00004000);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_VANOS, 0x00000001);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_SEGMENT_TIME, 0x00000002);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_COMBUSTION_CONTROL, 0x00000004);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_CYLINDER_EQUALIZATION, 0x00000008);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_SMOOTH_RUNNING, 0x00000010);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_PHASE_SHIFT_BANK_1, 0x00000020);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_PHASE_SHIFT_BANK_2, 0x00000040);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_ENERGY_BALANCE, 0x00000080);
        // Values may repeat between the two maps (0x00002000 appears in both) because each map
        // belongs to its own reset command. Within one map every value is a distinct single bit.
        ADAPTATIONS_2.put(MotorEcu.EngineAdaptation.ADAPT_NOX_CAT, 0x00002000);
        ADAPTATIONS_2.put(MotorEcu.EngineAdaptation.ADAPT_NEUTRAL_GEAR_SENSOR, 0x00010000);
        ADAPTATIONS_2.put(MotorEcu.EngineAdaptation.ADAPT_LONG_TERM_INJECTOR_AGING_BANK_1, 0x00020000);
        ADAPTATIONS_2.put(MotorEcu.EngineAdaptation.ADAPT_LONG_TERM_INJECTOR_AGING_BANK_2, 0x00040000);
        ADAPTATIONS_2.put(MotorEcu.EngineAdaptation.ADAPT_ELECTRIC_FUEL_PUMP, 0x00080000);
        ADAPTATIONS_2.put(MotorEcu.EngineAdaptation.ADAPT_THROTTLE_JITTER_FUNCTION, 0x00100000);
        ADAPTATIONS_2.put(MotorEcu.EngineAdaptation.ADAPT_CYL_INDIVIDUAL_LAMBDA_CONTROL_AT_INJECTOR_EXCHANGE_BANK_1, 0x00200000);
        ADAPTATIONS_2.put(MotorEcu.EngineAdaptation.ADAPT_CYL_INDIVIDUAL_LAMBDA_CONTROL_AT_INJECTOR_EXCHANGE_BANK_2, 0x00400000);
        ADAPTATIONS_2.put(MotorEcu.EngineAdaptation.ADAPT_MINIMUM_QUANTITY, 0x00800000);
        ADAPTATIONS_2.put(MotorEcu.EngineAdaptation.ADAPT_NOX_DEW_POINT, 0x00001000);
    }
    /**
     * The field initializers and the registration block below run after super(adapter) returns, in
     * declaration order.
     */
    public MSD80(CarAdapter adapter) {
        super(adapter);
    }

    @Override
    public boolean hasDpf() {
        return false;
    }

    @Override
    public JobResult noxRegenRequest() throws IOException, EcuException {
        byte[] req = HexString.toBytes("83 12 F1 31 2D 00");
        byte[] resp = adapter.sendReceive(req, 0x05);

        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, req, resp);
    }

    @Override
    public JobResult noxRegenEndRequest() throws IOException, EcuException {
        byte[] req = HexString.toBytes("82 12 F1 32 2D");
        byte[] resp = adapter.sendReceive(req, 0x05);

        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, req, resp);
    }

    @Override
    public boolean hasNox() {
        return true;
    }

    @Override
    public NoxStatusJobResult noxStatus() throws IOException, EcuException {
        Map<EcuDataParameter, LiveDataCommand> cmds = CD_CMDS;
        byte[] req = cmds.get(LiveDataRequest.DesulphurizationStatus).getCmd();
        byte[] resp = adapter.sendReceive(req, 0x1b);
        NoxStatusJobResult retval = new NoxStatusJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, req, resp);
        retval.setDesulphurizationStatus(processLiveData(cmds.get(LiveDataRequest.DesulphurizationStatus), resp));
        retval.setCatalystStatus(processLiveData(cmds.get(LiveDataRequest.CatalystStatus), resp));
        return retval;
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    /**
     * A single adaptation-1 reset carrying the fixed bytes 00 10 00.
     */
    final JobRequest SF_BATTERY_REGISTRATION = new JobRequest.Builder(Ecu.JobRequestType.SF_BATTERY_REGISTRATION).addCmd(ADAPT_1_REST_TMPL.formatter().b(0x00, 0x10, 0x00).format()).build();
    /**
     * Sends both reset commands, the adaptation-1 command first, each with its own fixed
     * three-byte mask.
     */
    final JobRequest SF_ENGINE_ADAPT_ALL_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_ADAPT_ALL_RESET).addCmd(ADAPT_1_REST_TMPL.formatter().b(0xff, 0xef, 0xff).format()).addCmd(ADAPT_2_REST_TMPL.formatter().b(0x7f, 0xef, 0xff).format()).build();
    /**
     * Builds a choice list that maps each bit value to its adaptation description. HashMap
     * iteration order is unspecified, so entries are added in no fixed order.
     */
    private static ChoiceDataFormatter toChoice(Map<MotorEcu.EngineAdaptation, Integer> adaptations) {
        ChoiceDataFormatter.Builder b = new ChoiceDataFormatter.Builder();
        for (var entry : adaptations.entrySet()) {
            b.add(entry.getValue(), entry.getKey().getDescription());
        }
        return b.build();
    }

    /**
     * A UINT_32 read at position 0 with factor 1 leaves the chosen mask value unscaled when it
     * fills the template.
     */
    private final LiveDataSpecification ENGINE_ADAPT_1_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1d, 0, toChoice(ADAPTATIONS_1));

    private final LiveDataSpecification ENGINE_ADAPT_2_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1d, 0, toChoice(ADAPTATIONS_2));

    /**
     * Passes 0 as the address because the reset template has no {A0}. The upper bound 8388608 is
     * 0x00800000, the highest bit in either adaptation map.
     */
    final JobRequest SF_ENGINE_ADAPT_RESET_1 = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_ADAPT_RESET_1, ADAPT_1_REST_TMPL, 0)
            .addParam(new JobParameter(AdaptationRequest.EngineAdaptation, ENGINE_ADAPT_1_SPEC, 0d, 8388608d, 0d))
            .build();

    final JobRequest SF_ENGINE_ADAPT_RESET_2 = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_ADAPT_RESET_2, ADAPT_2_REST_TMPL, 0)
            .addParam(new JobParameter(AdaptationRequest.EngineAdaptation, ENGINE_ADAPT_2_SPEC, 0d, 8388608d, 0d))
            .build();

    /**
     * Uses 0xC3 both as the address and in the cleanup command. The activation parameter spans 0
     * to 1, and the cleanup step may be skipped.
     */
    private final JobRequest SF_AIR_INLET_FLAP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_AIR_INLET_FLAP_CTRL, COMP_CTRL_1_TMPL, 0xC3)
            .addParam(new JobParameter(AdaptationRequest.AirInletFlapActivationRequested, ACTIVATION_STATUS_SPEC, 0d, 1d, 0d))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC3))
            .cleanOmissionAllowed(true)
            .build();
    /**
     * The only control job on the two-value-byte template. The 5 to 95 range with step 5 applies
     * to EGR_ACTUATOR_CTRL_SPEC, and EgrActuator is linked as the reading to watch.
     */
    final JobRequest SF_EGR_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EGR_ACTUATOR_CTRL, COMP_CTRL_2_TMPL, 0xBE)
            .addParam(new JobParameter(AdaptationRequest.EgrActuatorRequested, EGR_ACTUATOR_CTRL_SPEC, 5d, 95d, 5d))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.EgrActuator)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC.getAddr()))
            .build();
    /**
     * Requests 10 to 90 percent in steps of 10. Cleanup is scheduled after 20000 ms, and
     * ElectricFanPwm is linked for feedback.
     */
    private final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_1_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10d, 90d, 10d))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.ElectricFanPwm)
            .setCleanUpAfterMs(20000L)
            .cleanOmissionAllowed(true)
            .build();
    /**
     * Uses a longer 60000 ms cleanup delay and does not call cleanOmissionAllowed, unlike the fan
     * and throttle jobs.
     */
    private final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_1_TMPL, PRE_SUPPLY_PUMP_SPEC.getAddr())
            .addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, PRE_SUPPLY_PUMP_SPEC, 10d, 90d, 10d))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_PUMP_SPEC.getAddr()))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.FuelPumpPwm)
            .setCleanUpAfterMs(60000L)
            .build();
    /**
     * Follows the same pattern as the fan job but targets the throttle body address, with
     * ThrottleBodyPosition as feedback.
     */
    private final JobRequest THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_1_TMPL, THROTTLE_BODY_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CTRL_SPEC, 10d, 90d, 10d))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CTRL_SPEC.getAddr()))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.ThrottleBodyPosition)
            .setCleanUpAfterMs(20000L)
            .cleanOmissionAllowed(true)
            .build();

    /**
     * The parameter uses ACTIVATION_STATUS_SPEC (0 or 1), while DISA1_CTRL_SPEC supplies only the
     * address. Both DISA jobs watch the same DisaActuator reading.
     */
    private final JobRequest DISA1_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_DISA1_CONTROL, COMP_CTRL_1_TMPL, DISA1_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ACTIVATION_STATUS_SPEC, 0d, 1d, 0d))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(DISA1_CTRL_SPEC.getAddr()))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.DisaActuator)
            .setCleanUpAfterMs(20000L)
            .cleanOmissionAllowed(true)
            .build();

    /**
     * Differs from DISA1_CTRL only in the address taken from DISA2_CTRL_SPEC.
     */
    private final JobRequest DISA2_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_DISA2_CONTROL, COMP_CTRL_1_TMPL, DISA2_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ACTIVATION_STATUS_SPEC, 0d, 1d, 0d))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(DISA2_CTRL_SPEC.getAddr()))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.DisaActuator)
            .setCleanUpAfterMs(20000L)
            .cleanOmissionAllowed(true)
            .build();

    {
        // Runs after every field declared above it, so none of these requests is null at this
        // point. Eleven functions are registered, and the two per-group resets come before the
        // combined reset.
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(SF_AIR_INLET_FLAP_CTRL);
        registerServiceFunction(SF_EGR_ACTUATOR_CTRL);
        registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
        registerServiceFunction(THROTTLE_BODY_CTRL);
        registerServiceFunction(DISA1_CTRL);
        registerServiceFunction(DISA2_CTRL);
        registerServiceFunction(SF_ENGINE_ADAPT_RESET_1);
        registerServiceFunction(SF_ENGINE_ADAPT_RESET_2);
        registerServiceFunction(SF_ENGINE_ADAPT_ALL_RESET);
    }
}
