/*
 * Defines and reads a live-data block for these ECUs. The define template and the read command are
 * wrapped for the ECU with TelegramFormatterCan.format.
 */
package pl.pw.edek.ecu.dde.n47;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ecu.TelegramFormatterCan;
import pl.pw.edek.interf.livedata.LiveDataBlockAdapter;
import pl.pw.edek.interf.livedata.LiveDataBlockCommandTemplate;

public interface ESeriesDDELiveDataBlockAdapter extends LiveDataBlockAdapter {

    /**
     * Uses the same bytes as the define template's first argument, so defining and reading the
     * block share one prefix. Change both together.
     */
    byte[] READ_BLOCK_CMD = HexString.toBytes( "2C 10" );

    /**
     * Each value adds only its two identifier fields after the "2C 10" prefix.
     */
    LiveDataBlockCommandTemplate LD_BLOCK_DEFINE_TMPL = LiveDataBlockCommandTemplate.of( "2C 10", "{A1} {A0}" );

    @Override
    default LiveDataBlockCommandTemplate getLiveDataDefineBlockTemplate() {
        return LD_BLOCK_DEFINE_TMPL;
    }

    @Override
    default byte[] getReadBlockRequest( int targetAddress, int sourceAddress ) {
        // The target and source addresses come from the caller; the payload is always
        // READ_BLOCK_CMD.
        return TelegramFormatterCan.format( targetAddress, sourceAddress, READ_BLOCK_CMD );
    }

    @Override
    default boolean isLiveDataBlockSupported() {
        // Reports that this ECU family can read values as a block.
        return true;
    }

}
