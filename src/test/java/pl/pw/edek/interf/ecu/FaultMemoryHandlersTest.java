/*
 * Builds modules on a ScriptedAdapter, through EcuType or directly by class, and checks fault
 * memory reads and clears against scripted frames. Codes are compared through codes() in reply
 * order. Descriptions are compared with the common no-description text or a fault-code file's
 * text, and failures through the job status and result text.
 */
package pl.pw.edek.interf.ecu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.pw.edek.adapter.protocol.ProtocolType.DCAN;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.ecu.dde.diesel2.D72N47A0_N57;
import pl.pw.edek.interf.FaultCode;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.resources.ResourceBundles;

/**
 * Fault memory of modules built through EcuType, one family per handler, fed with reply frames.
 */
public class FaultMemoryHandlersTest {
    private final String noText = ResourceBundles.COMMON.getString("no.fault.description");

    @Test
    public void eSeriesClearsAndReadsCodeHighLowStatus() throws Exception {
        // Seven bytes follow 58 02 but only two codes are expected, so the lone trailing 93 must
        // not become a code.
        ScriptedAdapter a = new ScriptedAdapter(DCAN)
                .on("83 60 F1 14 FF FF", "83 F1 60 54 FF FF")
                .on("84 60 F1 18 02 FF FF", "89 F1 60 58 02 2A AF 24 4C 01 20 93"); // last item lacks its status
        Ecu kombi = EcuType.D_KOMBI.createEcuInstance(a);
        assertTrue(kombi.clearErrorMemory().isSuccess());
        FaultMemory fm = kombi.readErrorMemory();
        assertTrue(fm.isSuccess());
        assertEquals(Arrays.asList("2AAF", "4C01"), codes(fm));
        FaultCode fc = fm.getFaults().get(0);
        assertEquals(noText, fc.getDescription());
    }

    @Test
    public void eSeriesLinSlaveIsReachedThroughItsMaster() throws Exception {
        // The slave's read 18 02 FF FF travels inside a frame to 0x56, behind BA 80 and its length
        // 04. In the reply, 05 counts 58 01 9C 9D 20, which holds the one code.
        ScriptedAdapter a = new ScriptedAdapter(DCAN)
                .on("87 56 F1 BA 80 04 18 02 FF FF", "88 F1 56 FA 80 05 58 01 9C 9D 20");
        assertEquals(Arrays.asList("9C9D"), codes(EcuType.D_RLS_LIN.createEcuInstance(a).readErrorMemory()));
    }

    @Test
    public void replyErrorsGiveFailedResults() throws Exception {
        EcuIncorrectResponseException rejected = new EcuIncorrectResponseException(ResponseStatus.ERROR_ECU_GENERAL_REJECT,
                HexString.toBytes("83 F1 18 7F 18 10"));
        // Only the read is scripted. The clear therefore gets EcuNoResponseException from the
        // adapter and reports NO_RESPONSE, while the rejected read reports ERROR.
        Ecu egs = EcuType.D_EGS.createEcuInstance(new ScriptedAdapter(DCAN).on("84 18 F1 18 02 FF FF", rejected));
        FaultMemory fm = egs.readErrorMemory();
        assertEquals(JobStatus.ERROR, fm.getJobStatus());
        assertEquals(ResponseStatus.ERROR_ECU_GENERAL_REJECT.getDesctiption(), fm.getResult());
        assertEquals(JobStatus.NO_RESPONSE, egs.clearErrorMemory().getJobStatus());
    }

    @Test
    public void fSeriesReadsThreeByteCodesAtTheTypesOwnAddress() throws Exception {
        // G_SRR_HL shares G_SRR_HR's class (address 0x08) but is read at its own 0x2A
        ScriptedAdapter a = new ScriptedAdapter(DCAN)
                .on("83 2A F1 19 02 0C", "8B F1 2A 59 02 FF 10 1C 00 08 D9 0D 37 2C");
        Ecu srr = EcuType.G_SRR_HL.createEcuInstance(a);
        // The instance must report the type it was created through, not the type its shared class
        // belongs to.
        assertEquals(EcuType.G_SRR_HL, srr.getEcuType());
        assertEquals(Arrays.asList("101C00", "D90D37"), codes(srr.readErrorMemory()));
    }

    @Test
    public void n57EngineTakesItsTextsFromTheD72N47A0File() throws Exception {
        // 87 counts 59 02 FF, the one code 48 02 10, and a trailing 08.
        ScriptedAdapter a = new ScriptedAdapter(DCAN).on("83 12 F1 19 02 0C", "87 F1 12 59 02 FF 48 02 10 08");
        FaultCode fc = new D72N47A0_N57(a).readErrorMemory().getFaults().get(0);
        assertEquals("Glow plug control unit", fc.getDescription()); // test data: fault-codes/D72N47A0.csv
    }

    @Test
    public void fSeriesFunctionalClearGoesToAllUnits() throws Exception {
        // units answer from their own addresses, so the adapter reports no reply to 0xDF
        ScriptedAdapter a = new ScriptedAdapter(DCAN);
        assertTrue(EcuType.G_KOMBI.createEcuInstance(a).clearErrorMemoryFunctional().isSuccess());
        // sent holds the one request made, showing that it went to 0xDF with three FF bytes.
        assertEquals(Arrays.asList("84 DF F1 14 FF FF FF"), a.sent);
    }

    @Test
    public void ds2ReadsCountThenRowsSkippingEmptySlotsAndClears() throws Exception {
        // Each DS2 length byte also counts the stripped checksum: 80 05 04 00 is four bytes with
        // length 5. Row 02 holds 00 00 00 where row 01 holds 3C 11 22, and row 02 yields no code.
        ScriptedAdapter a = new ScriptedAdapter(ProtocolType.DS2)
                .on("80 04 00", "80 06 A0 41 42")
                .on("80 05 04 00", "80 05 A0 02")
                .on("80 05 04 01", "80 08 A0 01 3C 11 22")
                .on("80 05 04 02", "80 08 A0 01 00 00 00")
                .on("80 04 05", "80 04 A0");
        Ecu kombi = EcuType.KOMBI_DS2.createEcuInstance(a);
        FaultMemory fm = kombi.readErrorMemory();
        assertEquals(Arrays.asList("3C"), codes(fm));
        // 0x3C is 60 in decimal, shown in brackets ahead of the fallback text.
        assertEquals("(60) " + noText, fm.getFaults().get(0).getDescription());
        assertTrue(kombi.clearErrorMemory().isSuccess());
        // Clearing sends 80 04 00 again, then 80 04 05.
        assertEquals(Arrays.asList("80 04 00", "80 04 05"), a.sent.subList(a.sent.size() - 2, a.sent.size()));
    }

    /**
     * Keeps the order in which the fault memory lists its codes, so the assertions check order as
     * well.
     */
    private static List<String> codes(FaultMemory fm) {
        List<String> codes = new ArrayList<>();
        for (FaultCode fc : fm.getFaults()) {
            codes.add(fc.getHexCode());
        }
        return codes;
    }
}
