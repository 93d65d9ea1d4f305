/*
 * Extends the parent ECU's live-data table with six per-cylinder injection adjustment readings at
 * addresses 0x5570 to 0x5575. The table is filled in the constructor: it copies the parent's
 * commands first, then adds or replaces these six entries. getEcuLiveDataCommands returns this
 * table instead of the parent's, and fault codes are looked up under the parent's file name.
 */
package pl.pw.edek.ecu.dde.diesel2;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.diesel.N57DieselEngine;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D72N47A0_N57 extends D72N47A0 implements N57DieselEngine {

  /**
   * Static, so one table is shared by all instances and refilled on each construction; the same
   * keys get the same values each time.
   */
  private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

  public D72N47A0_N57(final CarAdapter adapter) {
    super(adapter);
    // Copying the parent's commands first lets the entries below add or replace keys without
    // dropping inherited readings.
    CD_CMDS.putAll(super.getEcuLiveDataCommands());
    putLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0x5570, NumberType.UINT_16, 0.003052, -100));
    putLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0x5571, NumberType.UINT_16, 0.003052, -100));
    putLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0x5572, NumberType.UINT_16, 0.003052, -100));
    putLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0x5573, NumberType.UINT_16, 0.003052, -100));
    putLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder5AdjAmtMgStk, analog(0x5574, NumberType.UINT_16, 0.003052, -100));
    putLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder6AdjAmtMgStk, analog(0x5575, NumberType.UINT_16, 0.003052, -100));
  }

  private static AnalogValueSpec analog(int address, NumberType type, double scale,
      double offset) {
    return new AnalogValueSpec(address, type, DATA_OFFSET, scale, offset);
  }

  /**
   * Each entry stores an empty command byte array next to the specification that holds the
   * address, type, scale and offset.
   */
  private static void putLiveDataCommand(final MotorEcu.LiveDataRequest request,
      LiveDataSpecification analogValueSpec) {
    CD_CMDS.put(
        request,
        new LiveDataCommand(
            request,
            new byte[0],
            analogValueSpec));
  }

  @Override
  protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
    return CD_CMDS;
  }

  /**
   * Returns "D72N47A0", so this variant shares the parent's fault code file.
   */
  @Override
  protected String getFaultCodesFileName(){
    return D72N47A0.class.getSimpleName();
  }
}
