package pl.pw.edek.interf.livedata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import pl.pw.edek.HexString;
import pl.pw.edek.config.EdekConfig;
import pl.pw.edek.ecu.dme.MSLiveDataBlockAdapter;
import pl.pw.edek.interf.livedata.units.UnitsSet;

public class LiveDataSpecsTest {

    private static byte[] reply(String hex) {
        return HexString.toBytes(hex);
    }

    private static double bool(BooleanValueSpec.Matcher m, int raw) {
        return new BooleanValueSpec(0, NumberType.UINT_8, 5, m).parse(new byte[] { 0, 0, 0, 0, 0, (byte) raw }).getValue();
    }

    @Test
    public void analogValueIsScaledFormattedAndEncodedBack() {
        AnalogValueSpec coolant = AnalogValueSpec.analog(0x4300, NumberType.UINT_8, 0.75, -48);
        LiveDataValue v = coolant.parse(reply("83 F1 12 6C 10 A0"));
        assertEquals(72.0, v.getValue(), 1e-9);
        assertEquals("72.00", v.toString());
        assertArrayEquals(new byte[] { (byte) 0xA0 }, coolant.format(72.0));
        assertEquals(-1.0, new AnalogValueSpec(NumberType.SINT_16, 6, 0.5, 0).parse(reply("84 F1 12 62 00 00 FF FE")).getValue(), 1e-9);
    }

    @Test
    public void booleanMatchersDecideYesOrNo() {
        assertEquals(1.0, bool(BooleanValueSpec.exactMatch(6), 6), 0);
        assertEquals(0.0, bool(BooleanValueSpec.exactMatch(6), 5), 0);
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
        assertEquals(1.0, interrupted.parse(reply("84 F1 12 6C 10 07 00")).getValue(), 0);
        assertEquals(0.0, interrupted.parse(reply("84 F1 12 6C 10 00 07")).getValue(), 0);
        // the same value as the second item of a block, after a 2-byte one
        assertEquals(1.0, interrupted.parse(reply("86 F1 12 6C 10 55 55 07 00"), 7).getValue(), 0);
    }

    @Test
    public void choiceSpecListsItsChoicesAndNamesValues() {
        ChoiceValueSpec spec = new ChoiceValueSpec(NumberType.UINT_8, 5, 1, 0,
                new ChoiceDataFormatter.Builder().add(2, "ON").add(0, "OFF").build());
        List<ChoiceValueSpec.Choice> choices = spec.getChoices();
        assertEquals(2, choices.size());
        assertEquals(2, choices.get(0).getVal());
        assertEquals("ON", choices.get(0).toString());
        assertEquals("OFF", spec.parse(reply("83 F1 12 6C 10 00")).toString());
        assertEquals("9", spec.parse(reply("83 F1 12 6C 10 09")).toString());
        assertArrayEquals(new byte[] { 2 }, spec.format(2));
    }

    @Test
    public void unitsSetsConvertDistancesSpeedsAndTemperatures() {
        assertEquals(100.0, UnitsSet.EUR.convert("km", 100), 0);
        assertEquals("km", UnitsSet.EUR.unit("km"));
        assertEquals(1.0, UnitsSet.UK.convert("km/h", 1.609344), 1e-9);
        assertEquals("mph", UnitsSet.UK.unit("km/h"));
        assertEquals("°C", UnitsSet.UK.unit("°C"));
        assertEquals(212.0, UnitsSet.US.convert("°C", 100), 1e-9);
        assertEquals("°F", UnitsSet.US.unit("°C"));
        assertEquals(5.0, UnitsSet.US.convert("bar", 5), 0);
        assertNull(UnitsSet.ofNullable("XX"));
        EdekConfig.getInstance().setUnits(null);
        assertEquals(UnitsSet.EUR, EdekConfig.getInstance().getUnits());
    }

    @Test
    public void blockDefinitionListsEachValueWithSizeAndPosition() {
        LiveDataBlockCommandTemplate tmpl = MSLiveDataBlockAdapter.LD_BLOCK_DEFINE_TMPL;
        byte[] define = tmpl.format(0x12, 0xF1, Arrays.<LiveDataSpecification>asList(
                AnalogValueSpec.analog(0x4807, NumberType.UINT_16, 1, 0),
                AnalogValueSpec.analog(0x4300, NumberType.UINT_8, 1, 0)));
        assertEquals("8E 12 F1 2C F0 02 01 02 48 07 01 02 03 01 43 00 01", HexString.asString(define));
        assertTrue(tmpl.isDefinition(define));
        assertFalse(tmpl.isDefinition(reply("83 12 F1 22 40 03")));
    }
}
