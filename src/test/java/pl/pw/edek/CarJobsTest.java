package pl.pw.edek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import carsim.CarSimulator;
import carsim.SimCar;
import carsim.SimEcu;
import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.CarAdapterFactory;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.ecu.D_GenericEcu;
import pl.pw.edek.ecu.dde.GenericMotorEcu;
import pl.pw.edek.ecu.dde.d7x.D71N47A0;
import pl.pw.edek.ecu.dde.diesel2.D72N47A0;
import pl.pw.edek.ecu.dme.msd8x.MSD80;
import pl.pw.edek.interf.EcuIdentJobResult;
import pl.pw.edek.interf.FaultCode;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.GenericEcuIdentJobResult;
import pl.pw.edek.interf.NoxStatusJobResult;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.Ecu.JobRequestType;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuDetector;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;
import pl.pw.edek.interf.ecu.MotorEcuIds;
import pl.pw.edek.interf.livedata.LiveDataResponse;

/**
 * The library's jobs from CarAdapterFactory through the ECU classes, against the car stand-in.
 */
public class CarJobsTest {
    private static final String IDENT = "37 38 30 30 31 32 33 34 %s 57 42 00 01"; // VMDI, SONET "WB"

    private final SimCar car = new SimCar();
    private final SimEcu engine = car.ecu(0x12);
    private CarSimulator sim;
    private CarAdapter adapter;

    @After
    public void tearDown() throws Exception {
        adapter.close();
        sim.close();
    }

    @Test
    public void identifiesEngineModelOrGenericEngine() throws Exception {
        connect(CarSimulator.Dialect.DCAN);
        engine.set("1A 80", String.format(IDENT, "00 10"));
        assertEquals(D71N47A0.class, identify(EcuType.MOTOR).getEcuClass());
        engine.set("1A 80", String.format(IDENT, "7F 7F"));
        assertTrue(((GenericMotorEcu) create(identify(EcuType.MOTOR))).isGeneric());
    }

    @Test
    public void identifiesUdsEngineModelAndModuleFromGenericTable() throws Exception {
        connect(CarSimulator.Dialect.DCAN);
        engine.set("22 F1 50", "0F 17 40");
        EcuIdentJobResult motor = identify(EcuType.MOTOR);
        assertEquals(D72N47A0.class, motor.getEcuClass());
        assertEquals("D72N47A0", create(motor).getName());
        car.ecu(0x29).set("1A 80", String.format(IDENT, "05 B0"));
        GenericEcuIdentJobResult dsc = (GenericEcuIdentJobResult) new EcuDetector(null, null, null, null)
                .identify(adapter, EcuType.D_DSC, (byte) 0x29, (byte) 0, (byte) 0xF1);
        assertEquals(D_GenericEcu.class, dsc.getEcuClass());
        assertEquals(EcuType.D_DSC, dsc.getEcuType());
        assertEquals("DSC_87", dsc.getEcuName());
    }

    @Test
    public void readsESeriesLiveData() throws Exception {
        readsLiveData(new D71N47A0(connect(CarSimulator.Dialect.DCAN)), "18 81", "00 05", "0F A0", "64", 2000, 60);
    }

    @Test
    public void readsFSeriesLiveData() throws Exception {
        readsLiveData(new D72N47A0(connect(CarSimulator.Dialect.DCAN)), "59 55", "52 05", "0F A0", "64", 2000, 60);
    }

    @Test
    public void readsMsd80LiveData() throws Exception {
        readsLiveData(new MSD80(connect(CarSimulator.Dialect.DCAN)), "48 07", "43 00", "07 D0", "A0", 2000, 72);
    }

    private void readsLiveData(MotorEcu ecu, String rpmId, String coolantId, String rpm, String coolant,
                               double rpmValue, double coolantValue) throws Exception {
        engine.set("22 " + rpmId, rpm).set("22 " + coolantId, coolant);
        assertEquals(rpmValue, ecu.getLiveData(LiveDataRequest.Rpm).getValue(), 0.01);
        Map<EcuDataParameter, LiveDataResponse> block = ecu.getLiveDataBlock(
                Arrays.asList(LiveDataRequest.Rpm, LiveDataRequest.CoolantTemperature));
        assertEquals(rpmValue, block.get(LiveDataRequest.Rpm).getValue(), 0.01);
        assertEquals(coolantValue, block.get(LiveDataRequest.CoolantTemperature).getValue(), 0.01);
    }

    @Test
    public void readsAndClearsESeriesFaultMemory() throws Exception {
        connect(CarSimulator.Dialect.DCAN);
        car.ecu(0x29).fault("4A 74 20").fault("5E 20 24");
        readsAndClears(EcuType.D_DSC, "14 FF FF", "4A74", "5E20");
    }

    @Test
    public void readsAndClearsFSeriesFaultMemory() throws Exception {
        connect(CarSimulator.Dialect.DCAN);
        car.ecu(0x29).fault("48 02 10 08").fault("48 03 10 01"); // the second is neither pending nor confirmed
        readsAndClears(EcuType.G_DSC, "14 FF FF FF", "480210");
    }

    @Test
    public void readsAndClearsDs2FaultMemory() throws Exception {
        connect(CarSimulator.Dialect.DS2);
        car.ecu(0x56).set("00", "37 38 30 30").fault("21 00 00").fault("33 00 00");
        readsAndClears(EcuType.DSC_DS2, "05", "21", "33");
    }

    private void readsAndClears(EcuType type, String clear, String... codes) throws Exception {
        Ecu ecu = type.createEcuInstance(adapter);
        FaultMemory fm = ecu.readErrorMemory();
        assertTrue(fm.getResult(), fm.isSuccess());
        assertEquals(Arrays.asList(codes), fm.getFaults().stream().map(FaultCode::getHexCode).collect(Collectors.toList()));
        assertTrue(ecu.clearErrorMemory().isSuccess());
        assertEquals(Collections.singletonList(clear), car.ecu(type.getEcuAddress()).getRecorded());
        assertEquals(0, ecu.readErrorMemory().getFaults().size());
    }

    @Test
    public void runsServiceFunctionWithParameterAndCleanUp() throws Exception {
        D71N47A0 dde = new D71N47A0(connect(CarSimulator.Dialect.DCAN));
        assertTrue(dde.execute(JobRequestType.SF_EGR_ACTUATOR_CTRL, 50).isSuccess());
        assertTrue(dde.cleanUp(dde.getServiceFunction(JobRequestType.SF_EGR_ACTUATOR_CTRL)).isSuccess());
        assertEquals(Arrays.asList("30 C2 07 10 00", "30 C2 00"), engine.getRecorded());
    }

    @Test
    public void readsDpfStatusAndRequestsRegeneration() throws Exception {
        D71N47A0 dde = new D71N47A0(connect(CarSimulator.Dialect.DCAN));
        // the mileage of the last regeneration: UINT_32 at reply byte 15, i.e. value byte 9, in metres
        engine.set("30 50 01", "00 00 00 00 00 00 00 00 00 00 01 E2 40" + " 00".repeat(39));
        assertEquals(123.456, dde.dpfStatus().getLastRegMileage().getValue(), 0.0001);
        assertTrue(dde.dpfRegenRequest().isSuccess());
        assertTrue(engine.getRecorded().get(0).matches("30 50 08 06 05( 00)+ 4E 20( 00)+"));
    }

    @Test
    public void readsNoxStatus() throws Exception {
        MSD80 dme = new MSD80(connect(CarSimulator.Dialect.DCAN));
        engine.set("33 2D", "08 03" + " 00".repeat(20));
        NoxStatusJobResult nox = dme.noxStatus();
        assertEquals(8, nox.getDesulphurizationStatus().getValue(), 0);
        assertEquals(3, nox.getCatalystStatus().getValue(), 0);
    }

    @Test
    public void runsInjectorCorrectionTest() throws Exception {
        D72N47A0 dde = new D72N47A0(connect(CarSimulator.Dialect.DCAN));
        engine.set("22 55 70", "82 F0").set("22 55 71", "80 00").set("22 55 72", "80 00").set("22 55 73", "7D 10");
        assertTrue(dde.startInjectorsAdjustmentsTestMode().isSuccess());
        Map<EcuDataParameter, LiveDataResponse> v = dde.readInjectorsAdjustments(true, true, List.of()).getLiveData();
        assertTrue(dde.stopInjectorsAdjustmentsTestMode().isSuccess());
        assertEquals(Arrays.asList("31 01 F0 55 00", "31 02 F0 55"), engine.getRecorded());
        assertEquals(4, v.size());
        assertEquals(33520 * 0.003052 - 100, v.get(LiveDataRequest.Cylinder1AdjAmtMgStk).getValue(), 1e-9);
        assertEquals(32016 * 0.003052 - 100, v.get(LiveDataRequest.Cylinder4AdjAmtMgStk).getValue(), 1e-9);
    }

    private CarAdapter connect(CarSimulator.Dialect dialect) throws Exception {
        sim = new CarSimulator(car, dialect).start(0);
        Socket s = new Socket("127.0.0.1", sim.getPort());
        ProtocolType protocol = dialect == CarSimulator.Dialect.DS2 ? ProtocolType.DS2 : ProtocolType.DCAN;
        AdapterProperties props = new AdapterProperties.Builder().adapterTimeout(500).build();
        adapter = CarAdapterFactory.createAdapter(AdapterType.OBD_KDCAN, protocol, props, s.getInputStream(), s.getOutputStream());
        assertTrue(adapter.adapterInit(props));
        return adapter;
    }

    private EcuIdentJobResult identify(EcuType type) throws Exception {
        EcuId[] none = new EcuId[0];
        return new EcuDetector(MotorEcuIds.KWP, MotorEcuIds.UDS, none, none)
                .identify(adapter, type, type.getEcuAddress(), (byte) 0, (byte) 0xF1);
    }

    private Ecu create(EcuIdentJobResult id) throws Exception {
        return id.getEcuClass().getConstructor(CarAdapter.class).newInstance(adapter);
    }
}
