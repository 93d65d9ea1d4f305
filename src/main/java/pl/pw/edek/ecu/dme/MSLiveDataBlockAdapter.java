/*
 * Supplies the clear, define and read requests for a live-data block on these ECUs. The block is
 * defined with "2C F0" and read with "21 F0". Clear and read are wrapped by
 * TelegramFormatterCan.format for the given addresses.
 */
package pl.pw.edek.ecu.dme;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ecu.TelegramFormatterCan;
import pl.pw.edek.interf.livedata.LiveDataBlockAdapter;
import pl.pw.edek.interf.livedata.LiveDataBlockCommandTemplate;

public interface MSLiveDataBlockAdapter extends LiveDataBlockAdapter {

    /**
     * Reads the whole defined block in one request.
     */
    byte[] READ_BLOCK_CMD = HexString.toBytes( "21 F0" );
    /**
     * Shares the define template's "2C F0" prefix, while reads use "21 F0". Keep the clear and
     * define bytes in step.
     */
    byte[] CLEAR_BLOCK_CMD = HexString.toBytes( "2C F0 04" );

    /**
     * The fixed 02 and 01 frame the placeholders, and only the braced parts vary per request.
     */
    LiveDataBlockCommandTemplate LD_BLOCK_DEFINE_TMPL = LiveDataBlockCommandTemplate
            .of( "2C F0", "02 {C0} {B0} {A1} {A0} 01" );

    @Override
    default LiveDataBlockCommandTemplate getLiveDataDefineBlockTemplate() {
        return LD_BLOCK_DEFINE_TMPL;
    }

    @Override
    default byte[] getClearBlockRequest( int targetAddress, int sourceAddress ) {
        // Wraps CLEAR_BLOCK_CMD for the caller's target and source addresses.
        return TelegramFormatterCan.format( targetAddress, sourceAddress, CLEAR_BLOCK_CMD );
    }

    @Override
    default byte[] getReadBlockRequest( int targetAddress, int sourceAddress ) {
        // Wraps READ_BLOCK_CMD for the caller's target and source addresses.
        return TelegramFormatterCan.format( targetAddress, sourceAddress, READ_BLOCK_CMD );
    }

    @Override
    default boolean isLiveDataBlockSupported() {
        // Reports that this ECU family can read values as a block.
        return true;
    }

}
