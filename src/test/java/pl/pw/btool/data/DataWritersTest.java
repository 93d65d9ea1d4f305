package pl.pw.btool.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest.CoolantTemperature;
import static pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest.Rpm;

import java.io.File;
import java.nio.charset.StandardCharsets;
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
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.pw.btool.config.CarConnectionProfile;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.LiveDataResponse;

// Robolectric: the connection profile reads AppConfig, which needs Android's Environment
@RunWith(RobolectricTestRunner.class)
public class DataWritersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Map<EcuDataParameter, LiveDataResponse> data = new HashMap<>();

    private DataLogger.Builder logger(String dir) {
        return DataLogger.builder().directory(dir).filename("live.csv").columnSeparator(";")
                .decimalSeparator(",").decimalPlaces(2).data(data).interval(50);
    }

    @Test
    public void loggerWritesRowsWithSeparatorsAndANewHeaderWhenColumnsChange() throws Exception {
        data.put(Rpm, new LiveDataResponse("", 812.345, "rpm"));
        DataLogger dl = logger(tmp.getRoot() + "/logs").params(Arrays.asList(Rpm, CoolantTemperature)).build();
        String path = dl.start();
        assertTrue(dl.isRunning());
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
        int header = lines.indexOf("Time;Coolant temperature [°C]");
        assertTrue(lines.get(header + 1).matches("[\\d:.]{12};90,50"));
    }

    @Test
    public void loggerStartFailsWhenTheDirectoryCannotBeMade() throws Exception {
        DataLogger dl = logger(tmp.newFile().getPath()).params(Collections.singletonList(Rpm)).build();
        try {
            dl.start();
            fail();
        } catch (LoggerException e) {
            assertFalse(dl.isRunning());
        }
    }

    @Test
    public void snapshotGoesToFileOrTextAfterAHeader() throws Exception {
        CarConnectionProfile profile = new CarConnectionProfile();
        profile.setName("E90");
        CarDataFileWriter file = CarDataFileWriter.builder().setDir(tmp.getRoot() + "/new").setFilename("s.txt")
                .setEcuName("MSD80").setAppVersion("app 1.0").build();
        CarDataStringWriter text = CarDataStringWriter.builder().setCarProfile(profile)
                .setEcuName("MSD80").setAppVersion("app 1.0").build();
        for (CarDataWriter w : new CarDataWriter[]{file, text}) {
            w.open();
            w.writeLine("Rpm", " ", "800.0", " ", "rpm");
            w.close();
        }
        String written = new String(Files.readAllBytes(Paths.get(file.getFilePath())), StandardCharsets.UTF_8);
        assertTrue(written.startsWith("app 1.0\n"));
        assertTrue(written.contains("\nECU: MSD80\n\nRpm 800.0 rpm\n"));
        assertTrue(text.getText().contains("\nECU: MSD80\nname=E90\n\nRpm 800.0 rpm\n"));

        CarDataFileWriter bad = CarDataFileWriter.builder().setDir(file.getFilePath()).setFilename("x").build();
        try {
            bad.open();
            fail();
        } catch (LoggerException e) {
            bad.close();
        }
    }
}
