/*
 * Shows a fixed list of battery and charging values, skipping those the connected engine does not
 * support or that are hidden.
 */
package pl.pw.btool;

import java.util.Arrays;

import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;

/**
 * The battery and power-management values the engine ECU gives.
 */
public class ActivityBattery extends ActivityLiveDataMonitor {

    @Override
    protected void setupMonitor() {
        for (LiveDataRequest request : Arrays.asList(LiveDataRequest.BatteryVoltage, LiveDataRequest.BatteryCurrent,
                LiveDataRequest.GeneratorCurrent, LiveDataRequest.BatteryStateOfCharge,
                LiveDataRequest.BatteryStateOfHealth, LiveDataRequest.BatteryCapacity,
                LiveDataRequest.BatteryCapacityRemaining)) {
            // Without a connected engine, every non-hidden value in the list gets a row.
            if (isAvailable(request)) {
                addRow(request, null);
            }
        }
    }

    @Override
    protected String getFileName() {
        return "battery";
    }
}
