/*
 * Builds and recognizes block define telegrams. format writes the prefix, appends one filled item
 * per spec and wraps the bytes with TelegramFormatterCan.format. isDefinition skips the telegram
 * header and compares the bytes after it with the prefix.
 */
package pl.pw.edek.interf.livedata;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ecu.TelegramFormatterCan;

/**
 * Builds a block define request: the prefix, then the item pattern once per value with {A1} {A0}
 * = the value's address, {B0} = its size in bytes and {C0} = its byte position in the block
 * (from 1).
 */
public class LiveDataBlockCommandTemplate {

    private final byte[] prefix;
    private final CommandTemplate item;

    private LiveDataBlockCommandTemplate(String prefix, String itemPattern) {
        this.prefix = HexString.toBytes(prefix);
        this.item = new CommandTemplate(itemPattern);
    }

    public static LiveDataBlockCommandTemplate of(String prefix, String itemPattern) {
        return new LiveDataBlockCommandTemplate(prefix, itemPattern);
    }

    /** The whole telegram from source to target defining the block of these values. */
    public byte[] format(int targetAddress, int sourceAddress, List<LiveDataSpecification> specs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(prefix, 0, prefix.length);
        // Positions count from 1 and advance by each value's size, so a 2-byte value and then a
        // 1-byte value get positions 1 and 3.
        int position = 1;
        for (LiveDataSpecification spec : specs) {
            int size = spec.getRawDataType().getNoOfBytes();
            byte[] b = item.format(spec.getAddr(), size, position);
            out.write(b, 0, b.length);
            position += size;
        }
        return TelegramFormatterCan.format(targetAddress, sourceAddress, out.toByteArray());
    }

    /** Whether the telegram's payload starts with this prefix, i.e. it defines a block. */
    public boolean isDefinition(byte[] telegram) {
        // The header is 4 bytes when the low six bits of the first byte are zero, else 3; e.g.
        // 0x80 gives 4 and 0x83 gives 3. An empty telegram throws here.
        int header = (telegram[0] & 0x3F) == 0 ? 4 : 3;
        // The length check runs first, so a telegram too short for the prefix gives false rather
        // than being compared through copyOfRange's zero padding.
        return telegram.length >= header + prefix.length
                && Arrays.equals(Arrays.copyOfRange(telegram, header, header + prefix.length), prefix);
    }
}
