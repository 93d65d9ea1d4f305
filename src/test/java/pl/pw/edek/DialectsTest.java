package pl.pw.edek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.Test;

import carsim.CarSimulator;
import carsim.CarSimulator.Dialect;
import carsim.SimCar;
import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.CarAdapterFactory;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.ecu.dde.GenericMotorEcuDs2;
import pl.pw.edek.ecu.dde.d7x.D71N47A0;
import pl.pw.edek.interf.EcuIdentJobResult;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.ecu.EcuDetector;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;
import pl.pw.edek.interf.ecu.MotorEcuIds;

/**
 * Connect, identify the engine and read from it over each adapter dialect of the car stand-in.
 */
public class DialectsTest {

    @Test
    public void enet() throws Exception {
        connectIdentifyRead(Dialect.ENET, AdapterType.ENET, ProtocolType.DCAN);
    }

    @Test
    public void kdcanDCan() throws Exception {
        connectIdentifyRead(Dialect.DCAN, AdapterType.OBD_KDCAN, ProtocolType.DCAN);
    }

    @Test
    public void kdcanKwp2000Star() throws Exception {
        connectIdentifyRead(Dialect.KWP, AdapterType.OBD_KDCAN, ProtocolType.KWP2000S);
    }

    @Test
    public void kdcanDs2() throws Exception {
        connectIdentifyRead(Dialect.DS2, AdapterType.OBD_KDCAN, ProtocolType.DS2);
    }

    @Test
    public void elm327DCan() throws Exception {
        connectIdentifyRead(Dialect.ELM, AdapterType.ELM327, ProtocolType.DCAN);
    }

    @Test
    public void elm327Kwp2000Star() throws Exception {
        connectIdentifyRead(Dialect.ELM, AdapterType.ELM327, ProtocolType.KWP2000S);
    }

    /** The engine of SimCar.basic() is a D71N47A0 (VMDI 00 10, SONET "WB"); over DS2 it is unknown. */
    private static void connectIdentifyRead(Dialect dialect, AdapterType adapterType, ProtocolType protocol) throws Exception {
        SimCar car = SimCar.basic();
        car.ecu(0x12).set("22 18 81", "0F A0").fault("21 00 00");
        AdapterProperties props = new AdapterProperties.Builder().adapterTimeout(1000).build();
        try (CarSimulator sim = new CarSimulator(car, dialect).start(0);
             Socket s = new Socket("127.0.0.1", sim.getPort())) {
            CarAdapter adapter = CarAdapterFactory.createAdapter(adapterType, protocol, props, s.getInputStream(), s.getOutputStream());
            assertTrue(adapter.adapterInit(props));
            EcuId[] none = new EcuId[0];
            EcuIdentJobResult id = new EcuDetector(MotorEcuIds.KWP, MotorEcuIds.UDS, none, none)
                    .identify(adapter, EcuType.MOTOR, (byte) 0x12, (byte) 0, (byte) 0xF1);
            MotorEcu engine = (MotorEcu) id.getEcuClass().getConstructor(CarAdapter.class).newInstance(adapter);
            if (protocol == ProtocolType.DS2) {
                assertEquals(GenericMotorEcuDs2.class, engine.getClass());
                FaultMemory fm = engine.readErrorMemory();
                assertEquals("21", fm.getFaults().get(0).getHexCode());
            } else {
                assertEquals(D71N47A0.class, engine.getClass());
                assertEquals(2000, engine.getLiveData(LiveDataRequest.Rpm).getValue(), 0.01);
            }
            adapter.close();
        }
    }
}
