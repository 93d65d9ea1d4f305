/*
 * Checks the generic id tables by EcuType, EcuDetector's choice of class from scripted
 * identification replies, and the CAN and LIN telegram formatters. The engine cases share
 * identify, which runs a detector with the engine tables at address 0x12 over a ScriptedAdapter
 * scripted by identifyKwp or identifyUds.
 */
package pl.pw.edek.interf.ecu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static pl.pw.edek.adapter.protocol.ProtocolType.DCAN;

import java.util.Arrays;

import org.junit.Test;

import pl.pw.edek.HexString;
import pl.pw.edek.ecu.D_GenericEcu;
import pl.pw.edek.ecu.dde.GenericMotorEcu;
import pl.pw.edek.ecu.dde.GenericMotorEcuUds;
import pl.pw.edek.ecu.f.G_GenericEcu;
import pl.pw.edek.interf.ResponseStatus;

/**
 * Generic id tables, the engine tables' fall-back through EcuDetector, and telegram framing.
 */
public class EcuIdentTest {

    @Test
    public void genericIdsAreFiledByType() throws Exception {
        GenericEcuIdProvider provider = new GenericEcuIdProvider();
        GenericEcuId zgm = provider.getEcusIds(EcuType.D_ZGM)[0]; // "00 ---- 0100", ZGM_E65
        assertEquals("ZGM_E65", zgm.ecuName);
        assertEquals("----", zgm.sonetA);
        assertArrayEquals(HexString.toBytes("01 00"), zgm.vmdi);
        assertEquals(D_GenericEcu.class, zgm.ecuClass);
        // motor rows say D_MOTOR / G_MOTOR and are filed under MOTOR
        GenericEcuId dde = Arrays.stream(provider.getEcusIdsUds(EcuType.MOTOR))
                .filter(id -> id.ecuName.equals("D73N57A0")).findFirst().get();
        assertArrayEquals(HexString.toBytes("0F 10 A0"), dde.vmdi);
        assertEquals(G_GenericEcu.class, dde.ecuClass);
        // a detector without tables of its own picks the module's from them
        ScriptedAdapter a = new ScriptedAdapter(DCAN)
                .on("82 29 F1 1A 80", "90 F1 29 5A 80 00 00 00 00 00 00 00 00 05 B0 57 42 00 00");
        // Its reply puts 05 B0 where identifyKwp puts the VMDI and 57 42 where it puts the SONET.
        // The length byte 90 counts the 16 bytes after F1 29.
        assertEquals(D_GenericEcu.class, new EcuDetector(null, null, null, null)
                .identify(a, EcuType.D_DSC, (byte) 0x29, (byte) 0, (byte) 0xF1).getEcuClass());
    }

    /** The engine tables' model picks: ConnectTest (KWP) and InjectorsTest (UDS). */
    @Test
    public void engineTablesFallBackToTheGenericEngine() throws Exception {
        // VMDI 0014 is also DDE50K47's; the SONET of ME9N62 (.2Q.) keeps it generic
        assertEquals(GenericMotorEcu.class, identifyKwp("32 51", "00 14"));
        assertEquals(GenericMotorEcuUds.class, identifyUds("0F 99 99"));
    }

    @Test
    public void telegramFraming() {
        byte[] data = new byte[70];
        // 70 bytes do not fit the format byte's length bits, so the format byte is 80 and the
        // length 46 (70) follows the addresses. parse must give back all 70 bytes.
        byte[] can = TelegramFormatterCan.format(0x12, 0xF1, data);
        assertEquals("80 12 F1 46", HexString.asString(Arrays.copyOf(can, 4)));
        assertArrayEquals(data, new TelegramFormatterCan(0x12, 0xF1).parse(can));

        // The LIN wrapper and the inner formatter sit inside the CAN formatter of 0x56. In the
        // reply below, 05 is followed by only two bytes.
        TelegramFormatter lin = new TelegramBuilder(new TelegramFormatterCan(0x56, 0xF1),
                new TelegramWrapperLin(0x56, 0xF1), new TelegramFormatterLin(0x80, 0xF1));
        // a reply shorter than its LIN length byte says (the full path: FaultMemoryHandlersTest)
        assertEquals(0, lin.parse(HexString.toBytes("85 F1 56 FA 80 05 5A 80")).length);
    }

    /**
     * The KWP reply carries eight zero bytes, then the VMDI, then the SONET, then 00 00. Its
     * length byte 90 holds only when both values are two bytes long.
     */
    private static Class<?> identifyKwp(String sonet, String vmdi) throws Exception {
        ScriptedAdapter a = new ScriptedAdapter(DCAN)
                .on("82 12 F1 1A 80", "90 F1 12 5A 80 00 00 00 00 00 00 00 00 " + vmdi + " " + sonet + " 00 00");
        return identify(a);
    }

    private static Class<?> identifyUds(String vmdi) throws Exception {
        // The KWP request is rejected by an exception, so the VMDI can only come from the UDS
        // reply. The length byte 86 counts 62 F1 50 plus a three-byte VMDI.
        ScriptedAdapter a = new ScriptedAdapter(DCAN)
                .on("82 12 F1 1A 80", new EcuIncorrectResponseException(ResponseStatus.ERROR_GENERAL, HexString.toBytes("83 F1 12 7F 1A 11")))
                .on("83 12 F1 22 F1 50", "86 F1 12 62 F1 50 " + vmdi);
        return identify(a);
    }

    private static Class<?> identify(ScriptedAdapter a) throws Exception {
        // The two other tables are empty. Target 0x12 must match the scripted 12 F1 requests, or
        // every request gets no response.
        EcuDetector detector = new EcuDetector(MotorEcuIds.KWP, MotorEcuIds.UDS, new EcuId[0], new EcuId[0]);
        return detector.identify(a, EcuType.MOTOR, (byte) 0x12, (byte) 0, (byte) 0xF1).getEcuClass();
    }
}
