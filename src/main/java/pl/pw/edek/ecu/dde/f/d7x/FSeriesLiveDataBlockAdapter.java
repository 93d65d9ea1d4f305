/*
 * Provides the byte commands for reading a block of live values with one request. Each command is
 * wrapped for the ECU by TelegramFormatterCan.format with the given target and source addresses.
 * The expected order is: clear the identifier, define it from the template with one entry per
 * value, then read it. Because definitions add up, skipping the clear would leave values from the
 * previous block.
 */
package pl.pw.edek.ecu.dde.f.d7x;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ecu.TelegramFormatterCan;
import pl.pw.edek.interf.livedata.LiveDataBlockAdapter;
import pl.pw.edek.interf.livedata.LiveDataBlockCommandTemplate;

/**
 * F-series (UDS) block: the values are defined as the dynamic identifier F3 03 ("2C 01 F3 03",
 * then per value its identifier, position 01 and size, as in the models' LIVE_READ_TMPL) and read
 * with "22 F3 03", so the data starts at offset 6 of the reply. A definition adds to the one
 * before, so the identifier is cleared first ("2C 03 F3 03").
 */
public interface FSeriesLiveDataBlockAdapter extends LiveDataBlockAdapter {

    /**
     * Reads the defined identifier in one request; the values follow the six header and echo
     * bytes.
     */
    byte[] READ_BLOCK_CMD = HexString.toBytes("22 F3 03");

    /**
     * Empties the identifier so the next definition starts fresh.
     */
    byte[] CLEAR_BLOCK_CMD = HexString.toBytes("2C 03 F3 03");

    /**
     * The fixed prefix is sent once, and the entry pattern repeats for each value with its own
     * fields filled in.
     */
    LiveDataBlockCommandTemplate LD_BLOCK_DEFINE_TMPL = LiveDataBlockCommandTemplate.of("2C 01 F3 03", "{A1} {A0} 01 {B0}");

    @Override
    default LiveDataBlockCommandTemplate getLiveDataDefineBlockTemplate() {
        return LD_BLOCK_DEFINE_TMPL;
    }

    @Override
    default byte[] getClearBlockRequest(int targetAddress, int sourceAddress) {
        // Target and source are the caller's addresses; only the payload is fixed.
        return TelegramFormatterCan.format(targetAddress, sourceAddress, CLEAR_BLOCK_CMD);
    }

    @Override
    default byte[] getReadBlockRequest(int targetAddress, int sourceAddress) {
        return TelegramFormatterCan.format(targetAddress, sourceAddress, READ_BLOCK_CMD);
    }

    @Override
    default boolean isLiveDataBlockSupported() {
        // Reports that this ECU family can read values as a block.
        return true;
    }
}
