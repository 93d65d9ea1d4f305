/*
 * Supplies default live-data settings for adapters that have no readable block: block support
 * reports false, and the define reply is reported as carrying the live data itself.
 */
package pl.pw.edek.ecu.f;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ecu.TelegramFormatterCan;
import pl.pw.edek.interf.livedata.LiveDataBlockAdapter;
import pl.pw.edek.interf.livedata.LiveDataBlockCommandTemplate;

public interface FSeriesLiveDataNoBlockAdapter extends LiveDataBlockAdapter {

    static final byte[] READ_BLOCK_CMD = HexString.toBytes("22");


    /**
     * Template starting with command byte 22, followed by the A1 placeholder and then A0, in that
     * order.
     */
    static final LiveDataBlockCommandTemplate LD_BLOCK_DEFINE_TMPL = LiveDataBlockCommandTemplate.of(
            "22",
            "{A1} {A0}"
    );

    @Override
    public default LiveDataBlockCommandTemplate getLiveDataDefineBlockTemplate() {
        return LD_BLOCK_DEFINE_TMPL;
    }

    @Override
    public default byte[] getReadBlockRequest(int targetAddress, int sourceAddress) {

        // Wraps the single command byte 22 in a CAN telegram addressed from source to target.
        return TelegramFormatterCan.format(targetAddress, sourceAddress, READ_BLOCK_CMD);
    }

    @Override
    public default boolean isLiveDataBlockSupported() {
        return false;
    }

    @Override
    public default boolean blockDefinitionReturnsLiveData() {
        // Reports that the define request's reply carries the live data.
        return true;
    }

}
