/*
 * Parses reply bytes with analog and boolean live-data specs and formats a block definition,
 * checking the values and bytes produced.
 */
package pl.pw.edek.interf.livedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import pl.pw.edek.HexString;
import pl.pw.edek.ecu.dme.MSLiveDataBlockAdapter;

public class LiveDataSpecsTest {

    private static byte[] reply(String hex) {
        return HexString.toBytes(hex);
    }

    private static double bool(BooleanValueSpec.Matcher m, int raw) {
        // The spec reads one UINT_8 at offset 5, which is the array's last byte, so raw alone
        // decides the result.
        return new BooleanValueSpec(0, NumberType.UINT_8, 5, m).parse(new byte[] { 0, 0, 0, 0, 0, (byte) raw }).getValue();
    }

    /** Unsigned values and their encoding: the screens' and service functions' tests. */
    @Test
    public void signedValueIsScaled() {
        // FF FE at offset 6 is -2 as SINT_16, and scaling by 0.5 gives -1.0.
        assertEquals(-1.0, new AnalogValueSpec(NumberType.SINT_16, 6, 0.5, 0).parse(reply("84 F1 12 62 00 00 FF FE")).getValue(), 1e-9);
    }

    @Test
    public void booleanMatchersDecideYesOrNo() {
        assertEquals(1.0, bool(BooleanValueSpec.exactMatch(6), 6), 0);
        assertEquals(0.0, bool(BooleanValueSpec.exactMatch(6), 5), 0);
        // 0x08 shares a bit with the mask 0x8, while 0x05 shares none with 0x2, 0x8 or 0x10.
        assertEquals(1.0, bool(BooleanValueSpec.maskMatch(0x2, 0x8, 0x10), 0x08), 0);
        assertEquals(0.0, bool(BooleanValueSpec.maskMatch(0x2, 0x8, 0x10), 0x05), 0);
        assertEquals(0.0, bool(BooleanValueSpec.rangeMatch(1, 255), 0), 0);
        assertEquals(1.0, bool(BooleanValueSpec.rangeMatch(1, 255), 255), 0);
        assertEquals(1.0, bool(BooleanValueSpec.multipleMatch(4, 5, 6), 5), 0);
        assertEquals(0.0, bool(BooleanValueSpec.multipleMatch(4, 5, 6), 7), 0);
    }

    @Test
    public void byteMatchFollowsTheValueToItsPlaceInABlock() {
        BooleanValueSpec interrupted = new BooleanValueSpec(0x3EC, NumberType.UINT_16, 5, BooleanValueSpec.byteMatch(6, 0x00));
        // With the value at offset 5, the byte checked is at 6: 00 there gives 1, and 07 gives 0.
        // With block position 7, the byte checked is the 00 at 8.
        assertEquals(1.0, interrupted.parse(reply("84 F1 12 6C 10 07 00")).getValue(), 0);
        assertEquals(0.0, interrupted.parse(reply("84 F1 12 6C 10 00 07")).getValue(), 0);
        // the same value as the second item of a block, after a 2-byte one
        assertEquals(1.0, interrupted.parse(reply("86 F1 12 6C 10 55 55 07 00"), 7).getValue(), 0);
    }

    @Test
    public void blockDefinitionListsEachValueWithSizeAndPosition() {
        LiveDataBlockCommandTemplate tmpl = MSLiveDataBlockAdapter.LD_BLOCK_DEFINE_TMPL;
        // 8E counts the 14 bytes after 12 F1. Each value takes six: 02, its position (01, then 03
        // after the first value's two bytes), its size, its two address bytes, and 01.
        byte[] define = tmpl.format(0x12, 0xF1, Arrays.<LiveDataSpecification>asList(
                AnalogValueSpec.analog(0x4807, NumberType.UINT_16, 1, 0),
                AnalogValueSpec.analog(0x4300, NumberType.UINT_8, 1, 0)));
        assertEquals("8E 12 F1 2C F0 02 01 02 48 07 01 02 03 01 43 00 01", HexString.asString(define));
        // isDefinition must tell this frame apart from an ordinary read request such as 22 40 03.
        assertTrue(tmpl.isDefinition(define));
        assertFalse(tmpl.isDefinition(reply("83 12 F1 22 40 03")));
    }
}
