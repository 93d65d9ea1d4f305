/*
 * Narrows the inherited live-data table and service functions for this ECU variant. The
 * constructor copies the parent's commands into a per-instance map, drops three readings and
 * unregisters the analog air inlet flap control. getEcuLiveDataCommands then exposes the reduced
 * map.
 */
package pl.pw.edek.ecu.dde.diesel2;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dde.f.d7x.D70BX7A0;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataCommand;

public class D75BX7A0 extends D70BX7A0 {

  /**
   * Instance field, so each object holds its own copy of the parent's table.
   */
  private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

  public D75BX7A0(final CarAdapter adapter) {
    super(adapter);
    CD_CMDS.putAll(super.getEcuLiveDataCommands());

    CD_CMDS.remove(MotorEcu.LiveDataRequest.CoolantTempBeforeEgrCooler);
    CD_CMDS.remove(MotorEcu.LiveDataRequest.OilPressureActual);
    CD_CMDS.remove(MotorEcu.LiveDataRequest.OilPressureExpected);

    unregisterServiceFunction(Ecu.JobRequestType.SF_AIR_INLET_FLAP_ANALOG_CTRL);
  }

  @Override
  protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
    return CD_CMDS;
  }
}
