/*
 * Runs the library's motor-ECU live-data reads and a fault-memory read and clear over a real
 * socket to a CarSimulator speaking DCAN. The adapter is built with CarAdapterFactory. Each test
 * sets replies on a fresh SimCar, starts the simulator on a free port (start(0)) and connects a
 * socket. adapterInit must succeed before any ECU job. The simulator records requests, so the
 * clear request can be checked byte for byte.
 */
package pl.pw.edek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import carsim.CarSimulator;
import carsim.SimCar;
import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.CarAdapterFactory;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.ecu.dde.diesel2.D72N47A0;
import pl.pw.edek.ecu.dme.msd8x.MSD80;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;
import pl.pw.edek.interf.livedata.LiveDataResponse;

/**
 * The library's jobs from CarAdapterFactory through the ECU classes, against the car stand-in, where
 * no screen's test takes them: the other jobs run through the app's own tests (pl.pw.btool).
 */
public class CarJobsTest {

    /** Single and block reads of the F-series (UDS) and MSD80 block adapters; E-series: LiveDataTest. */
    @Test
    public void readsFSeriesAndMsd80LiveDataSingleAndInBlocks() throws Exception {
        SimCar car = new SimCar();
        // Both engine classes address unit 0x12 but read their own addresses, so one car answers
        // both.
        car.ecu(0x12).set("22 59 55", "0F A0").set("22 52 05", "64")  // D72N47A0: Rpm 2000, coolant 60
                .set("22 48 07", "07 D0").set("22 43 00", "A0");       // MSD80: Rpm 2000, coolant 72
        // A short adapter timeout keeps a missing reply from stalling the test.
        AdapterProperties props = new AdapterProperties.Builder().adapterTimeout(500).build();
        try (CarSimulator sim = new CarSimulator(car, CarSimulator.Dialect.DCAN).start(0);
             Socket s = new Socket("127.0.0.1", sim.getPort())) {
            CarAdapter adapter = CarAdapterFactory.createAdapter(AdapterType.OBD_KDCAN, ProtocolType.DCAN, props,
                    s.getInputStream(), s.getOutputStream());
            assertTrue(adapter.adapterInit(props));
            for (MotorEcu ecu : new MotorEcu[]{new D72N47A0(adapter), new MSD80(adapter)}) {
                // Coolant differs per class because each applies its own address and scaling,
                // while rpm is 2000 for both.
                double coolant = ecu instanceof MSD80 ? 72 : 60;
                assertEquals(2000, ecu.getLiveData(LiveDataRequest.Rpm).getValue(), 0.01);
                // The block read must give the same values as the single reads, keyed by the
                // requested parameters.
                Map<EcuDataParameter, LiveDataResponse> block = ecu.getLiveDataBlock(
                        Arrays.asList(LiveDataRequest.Rpm, LiveDataRequest.CoolantTemperature));
                assertEquals(2000, block.get(LiveDataRequest.Rpm).getValue(), 0.01);
                assertEquals(coolant, block.get(LiveDataRequest.CoolantTemperature).getValue(), 0.01);
            }
            adapter.close();
        }
    }

    /** F-series fault memory through the stand-in (E-series and DS2: the app's fault-code tests). */
    @Test
    public void readsAndClearsFSeriesFaultMemory() throws Exception {
        SimCar car = new SimCar();
        // Only the first fault is expected back. Its hex code, 480210, is the first three bytes of
        // the record.
        car.ecu(0x29).fault("48 02 10 08").fault("48 03 10 01"); // the second is neither pending nor confirmed
        AdapterProperties props = new AdapterProperties.Builder().adapterTimeout(500).build();
        try (CarSimulator sim = new CarSimulator(car, CarSimulator.Dialect.DCAN).start(0);
             Socket s = new Socket("127.0.0.1", sim.getPort())) {
            CarAdapter adapter = CarAdapterFactory.createAdapter(AdapterType.OBD_KDCAN, ProtocolType.DCAN, props,
                    s.getInputStream(), s.getOutputStream());
            assertTrue(adapter.adapterInit(props));
            // The faults were set on unit 0x29, which is where this G_DSC instance's requests
            // land, as the recorded clear request shows.
            Ecu ecu = EcuType.G_DSC.createEcuInstance(adapter);
            FaultMemory fm = ecu.readErrorMemory();
            assertTrue(fm.getResult(), fm.isSuccess());
            assertEquals(1, fm.getFaults().size());
            assertEquals("480210", fm.getFaults().get(0).getHexCode());
            // Clearing records exactly one request on unit 0x29, and afterwards the second read
            // finds no faults.
            assertTrue(ecu.clearErrorMemory().isSuccess());
            assertEquals(Arrays.asList("14 FF FF FF"), car.ecu(0x29).getRecorded());
            assertEquals(0, ecu.readErrorMemory().getFaults().size());
            adapter.close();
        }
    }
}
