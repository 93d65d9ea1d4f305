/*
 * Runs the fault-memory scan thread and the service-function thread against a CarSimulator that
 * speaks DCAN over a real local socket, without the Robolectric runner. connect() starts the
 * simulator on a free port and wraps the socket's streams in an OBD_KDCAN adapter with a 300 ms
 * timeout. Each test declares the ECUs its SimCar answers for before connecting. The SfCommThread
 * tests wait on latches counted down by the thread's execution and finish listeners. They then
 * read the requests the simulated ECU recorded to tell whether the clean-up request was sent.
 * AppContext's car-connected flag is shared process state and is cleared after each test.
 */
package pl.pw.btool.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.pw.edek.interf.ecu.EcuType.D_KOMBI;
import static pl.pw.edek.interf.ecu.EcuType.MOTOR;

import java.net.Socket;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import carsim.CarSimulator;
import carsim.SimCar;
import pl.pw.btool.AppContext;
import pl.pw.btool.faultmemory.EMThread;
import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.CarAdapterFactory;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.ecu.dme.msd8x.MSD80;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.ecu.Ecu;

public class CommThreadsTest {
    /**
     * Each test declares its ECU addresses and faults on this car before connect() hands it to the
     * simulator.
     */
    private final SimCar car = new SimCar();
    private CarSimulator sim;
    private Socket socket;

    private CarAdapter connect() throws Exception {
        sim = new CarSimulator(car, CarSimulator.Dialect.DCAN).start(0);
        socket = new Socket("127.0.0.1", sim.getPort());
        return CarAdapterFactory.createAdapter(AdapterType.OBD_KDCAN, ProtocolType.DCAN,
                new AdapterProperties.Builder().adapterTimeout(300).build(), socket.getInputStream(), socket.getOutputStream());
    }

    @After
    public void tearDown() throws Exception {
        // Clears the process-wide flag that the SfCommThread tests set. Every test calls
        // connect(), which sets socket and sim before they are closed here.
        AppContext.getInstance().setCarConnected(false);
        socket.close();
        sim.close();
    }

    @Test
    public void faultScanStartingAtAModuleStillReadsTheEngineOnce() throws Exception {
        // ECU 0x12 gets one stored fault; 0x60 is declared with no fault set.
        car.ecu(0x12).fault("4A 74 20");
        car.ecu(0x60);
        CarAdapter adapter = connect();
        // The scan starts from the D_KOMBI instance while both MOTOR and D_KOMBI are selected. The
        // assertions expect each type once in the result, the engine's single fault, and two
        // completed ECUs: the engine is not skipped, and neither ECU is counted twice.
        EMThread scan = new EMThread().action(EMThread.FaultMemoryAction.SCAN).adapter(adapter)
                .currentEcu(D_KOMBI.createEcuInstance(adapter)).carEcus(Arrays.asList(MOTOR, D_KOMBI))
                .selectedEcuTypes(EnumSet.of(MOTOR, D_KOMBI));
        // run() is called on the test thread, so the result is complete when it returns.
        scan.run();
        assertTrue(scan.isCompleted());
        assertEquals(EnumSet.of(MOTOR, D_KOMBI), scan.getResult().keySet());
        assertEquals(1, scan.getResult().get(MOTOR).getFaults().size());
        assertEquals(2, scan.getNumberOfCompletedEcus());
    }

    @Test
    public void finishEndsThreadWhenCarDroppedWithCleanUpPending() throws Exception {
        car.ecu(0x12);
        // An MSD80 on the simulated link, which answers for ECU 0x12.
        Ecu dme = new MSD80(connect());
        CountDownLatch executed = new CountDownLatch(1);
        CountDownLatch finished = new CountDownLatch(1);
        SfCommThread thread = new SfCommThread.Builder().setBlockMode(false)
                .setExecutionListener(listener(executed::countDown)).setFinishListener(listener(finished::countDown)).build();
        thread.setEcu(dme).setFunction(dme.getServiceFunction(Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL));
        AppContext.getInstance().setCarConnected(true);
        thread.start();
        thread.execute(new double[]{50});
        // Waits until the function's request has been answered and reported, before the car is
        // dropped.
        assertTrue(executed.await(3, TimeUnit.SECONDS));

        // With the car reported disconnected before commFinish, the thread must still finish. The
        // ECU then has only the one request that execute sent.
        AppContext.getInstance().setCarConnected(false);
        thread.commFinish(false);
        assertTrue(finished.await(3, TimeUnit.SECONDS));
        assertTrue(thread.isCommFinished());
        // the clean-up (30 DA 00) could not be sent
        assertEquals(1, car.ecu(0x12).getRecorded().size());
        assertFalse(car.ecu(0x12).getRecorded().get(0).startsWith("30 DA 00"));
    }

    @Test
    public void finishAskedWhileTheFunctionRunsStillCleansUp() throws Exception {
        car.ecu(0x12);
        Ecu dme = new MSD80(connect());
        CountDownLatch finished = new CountDownLatch(1);
        // A one-element array, so the listener lambda can reach the thread that is built in the
        // same statement.
        SfCommThread[] thread = new SfCommThread[1];
        // the user's back press arrives while the function is being run
        thread[0] = new SfCommThread.Builder().setBlockMode(false)
                .setExecutionListener(listener(() -> thread[0].commFinish(false))).setFinishListener(listener(finished::countDown)).build();
        thread[0].setEcu(dme).setFunction(dme.getServiceFunction(Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL));
        AppContext.getInstance().setCarConnected(true);
        thread[0].start();
        thread[0].execute(new double[]{50});
        assertTrue(finished.await(3, TimeUnit.SECONDS));
        assertEquals(2, car.ecu(0x12).getRecorded().size());
        assertTrue(car.ecu(0x12).getRecorded().get(1).startsWith("30 DA 00"));
    }

    /**
     * Adapts a Runnable to JobExecutionListener: the Runnable runs on success and failures are
     * ignored.
     */
    private static JobExecutionListener listener(Runnable onSuccess) {
        return new JobExecutionListener() {
            @Override
            public void onSuccess(JobResult result) {
                onSuccess.run();
            }

            @Override
            public void onFailure(String errorDescription) {
            }
        };
    }
}
