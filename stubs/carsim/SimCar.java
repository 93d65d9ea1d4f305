// Test stand-in, not part of the app: the simulated car, i.e. its control units by address.
package carsim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SimCar {

    /** Functional (broadcast) address: every control unit answers. */
    private static final int FUNCTIONAL_DF = 0xDF;

    private final Map<Integer, SimEcu> ecus = new TreeMap<>();

    /** The control unit at this address, created empty on first use. */
    public synchronized SimEcu ecu(int address) {
        return ecus.computeIfAbsent(address & 0xFF, SimEcu::new);
    }

    /** Control units that receive a request sent to this address (none: the address is silent). */
    synchronized List<SimEcu> receivers(int address) {
        List<SimEcu> r = new ArrayList<>();
        SimEcu e = ecus.get(address & 0xFF);
        if (e != null) {
            r.add(e);
        } else if ((address & 0xFF) == FUNCTIONAL_DF) {
            r.addAll(ecus.values());
        }
        return r;
    }

    /** A car good enough to connect to: an engine at 0x12 answering identification. */
    public static SimCar basic() {
        SimCar car = new SimCar();
        car.ecu(0x12)
                // 1A 80 reply payload: VMDI 00 10 at [10..11], SONET "WB" at [12..13]
                .set("1A 80", "37 38 30 30 31 32 33 34 00 10 57 42 00 01")
                .set("22 F1 50", "00 00 10")
                // DS2 ident (command 00): hardware id "WB" at reply [10..11]
                .set("00", "37 38 30 30 31 32 33 57 42 00")
                // old KWP ident (A2): hardware id at reply [11..12], diag index at [15..16]
                .set("A2", "37 38 30 30 31 32 33 57 42 30 30 31 30 00");
        return car;
    }
}
