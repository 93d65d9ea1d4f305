/*
 * Plain JUnit tests for DataLogger and CarDataFileWriter writing into a temporary folder. The
 * logger reads the shared data map on each 50 ms tick, so the test changes the map and the
 * parameter list while the logger runs, then reads the CSV after close. A second test points both
 * writers at a plain file, where no directory can be made.
 */
package pl.pw.btool.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest.CoolantTemperature;
import static pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest.Rpm;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public class DataWritersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared with every logger built here; entries put in while a logger runs appear in its later
     * rows.
     */
    private final Map<EcuDataParameter, LiveDataResponse> data = new HashMap<>();

    private DataLogger.Builder logger(String dir) {
        // Column separator ";", decimal separator ",", two decimal places and a 50 ms interval;
        // each test adds a directory and parameters.
        return DataLogger.builder().directory(dir).filename("live.csv").columnSeparator(";")
                .decimalSeparator(",").decimalPlaces(2).data(data).interval(50);
    }

    @Test
    public void loggerWritesRowsWithSeparatorsAndANewHeaderWhenColumnsChange() throws Exception {
        data.put(Rpm, new LiveDataResponse("", 812.345, "rpm"));
        DataLogger dl = logger(tmp.getRoot() + "/logs").params(Arrays.asList(Rpm, CoolantTemperature)).build();
        // start returns the path of the file being written, which is read back after close.
        String path = dl.start();
        assertTrue(dl.isRunning());
        // About three 50 ms ticks before anything changes.
        Thread.sleep(150);
        data.put(CoolantTemperature, new LiveDataResponse("", 90.5, "°C"));
        dl.setParams(Collections.singletonList(CoolantTemperature));
        Thread.sleep(150);
        dl.close();
        assertFalse(dl.isRunning());

        List<String> lines = Files.readAllLines(Paths.get(path));
        assertEquals("Time;Rpm [rpm];Coolant temperature [°C]", lines.get(0));
        // no value yet: empty last cell
        assertTrue(lines.get(1), lines.get(1).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3};812,35;"));
        // setParams writes a new header line in the same file, and later rows follow it.
        int header = lines.indexOf("Time;Coolant temperature [°C]");
        assertTrue(lines.get(header + 1).matches("[\\d:.]{12};90,50"));
    }

    @Test
    public void loggerAndSnapshotFailWhereTheDirectoryCannotBeMade() throws Exception {
        // An existing plain file used as the directory, so creating the directory fails.
        String file = tmp.newFile().getPath();
        DataLogger dl = logger(file).params(Collections.singletonList(Rpm)).build();
        try {
            dl.start();
            fail();
        } catch (LoggerException e) {
            assertFalse(dl.isRunning());
        }
        CarDataFileWriter snapshot = CarDataFileWriter.builder().setDir(file).setFilename("x").build();
        try {
            snapshot.open();
            fail();
        } catch (LoggerException e) {
            // close must complete after a failed open.
            snapshot.close();
        }
    }
}
