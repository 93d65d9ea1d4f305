/*
 * Converts between hex text and byte arrays, and decodes integer fields of one to four bytes from
 * a byte array at an offset. Fields can be big- or little-endian, signed or unsigned. Text parsing
 * strips spaces and commas, splits the text into two-character pairs and parses each pair as base
 * 16. Formatting prints each byte as two uppercase hex digits, separated by spaces unless joined.
 * The offset-based readers dispatch on field length to fixed-width byte combiners and throw
 * UnsupportedOperationException for other lengths.
 */
package pl.pw.edek;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HexString {

    /**
     * Concatenates the bytes of each part in order, so ("0A 0B", "", "FF") gives {0x0A, 0x0B,
     * 0xFF}.
     */
    public static byte[] toBytes(String... hexString) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(8);
        for (String s : hexString) {
            // A single String argument resolves to the fixed-arity overload below, not back to
            // this varargs method.
            byte[] add = toBytes(s);
            if (add.length > 0) {
                try {
                    bos.write(add);
                } catch (IOException e) {
                    // this cannot happen
                    throw new RuntimeException("This cannot happen");
                }
            }
        }
        return bos.toByteArray();
    }
    
    public static byte[] toBytes(String hexString) {
        if (hexString == null) {
            // Null in gives null out, and empty in gives an empty array.
            return null;
        }
        if (hexString.isEmpty()) {
            return new byte[0];
        }
        String[] tmp = toTwoCharArray(hexString);

        byte[] bytes = new byte[tmp.length];
        for (int i = 0; i < tmp.length; i++) {
            bytes[i] = toByte(tmp[i]);
        }
        return bytes;
    }

    public static String[] toTwoCharArray(String hexString) {
        // Whitespace and commas are separators only: "0a, FF 1b" becomes "0aFF1b", which splits
        // into "0a", "FF" and "1b".
        String actualString = hexString.replaceAll("[\\s,]", "");
        // An odd digit count would leave half a byte, so it is rejected.
        if (actualString.length() % 2 != 0) {
            throw new IllegalArgumentException("Malformed hex string " + hexString);
        }
        String[] result = new String[actualString.length() / 2];
        for (int i = 0; i < actualString.length() - 1; i+= 2) {
            result[i / 2] = actualString.substring(i, i + 2);
        }
        return result;
    }

    public static byte toByte(String hexByte) {
        if (hexByte.length() != 2) {
            throw new IllegalArgumentException(hexByte);
        }
        // Parsing as an int and then narrowing wraps values above 127: "FF" gives 255, which is
        // stored as (byte) -1. Non-hex characters make parseInt throw NumberFormatException.
        return (byte) Integer.parseInt(hexByte, 16);
    }

    public static String asString(byte b) {
        return asString(new byte[]{b});
    }

    public static String asString(byte[] b) {
        return asString(b, false);
    }

    public static String asString(byte[] b, boolean joined) {
        if (b == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(b.length);
        for (int i = 0; i < b.length; i++) {
            // %x prints a byte as unsigned, so -1 shows as ff. For example, {0x0A, -1} gives "0A
            // FF", or "0AFF" when joined.
            builder.append(String.format(joined || i == 0 ? "%02x" : " %02x", b[i]));
        }
        return builder.toString().toUpperCase();
    }

    public static String toNiceString(byte[] b) {
        if (b == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(b.length);
        for (int i = 0; i < b.length; i++) {
            builder.append(String.format(i == 0 ? "%02x" : " %02x", b[i]));
            // Breaks the line after every 20th byte (i = 19, 39, ...), and the next byte still
            // gets its leading space.
            if (i % numberOfColumns == numberOfColumns - 1) {
                builder.append("\n");
            }
        }
        return builder.toString().toUpperCase();
    }

    /**
     * Big-endian unsigned read of 1 to 4 bytes starting at offset. Reading past the array end
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int uint(byte[] bytes, int offset, int length) {
        switch (length) {
            case 1: return uint(bytes[offset]);
            case 2: return uint(bytes[offset], bytes[offset + 1]);
            case 3: return uint(bytes[offset], bytes[offset + 1], bytes[offset + 2]);
            case 4: return uint(bytes[offset], bytes[offset + 1], bytes[offset + 2], bytes[offset + 3]);
        }
        throw new UnsupportedOperationException("Unsupported data length: " + length);
    }

    /**
     * Little-endian: the bytes are passed in reverse, so {0x34, 0x12} with length 2 gives 0x1234 =
     * 4660.
     */
    public static int uintLe(byte[] bytes, int offset, int length) {
        switch (length) {
            case 1: return uint(bytes[offset]);
            case 2: return uint(bytes[offset + 1], bytes[offset]);
            case 3: return uint(bytes[offset + 2], bytes[offset + 1], bytes[offset]);
            case 4: return uint(bytes[offset + 3], bytes[offset + 2], bytes[offset + 1], bytes[offset]);
        }
        throw new UnsupportedOperationException("Unsupported data length: " + length);
    }

    /**
     * Three-byte signed fields are not supported, and any length other than 1, 2 or 4 throws.
     */
    public static int sint(byte[] bytes, int offset, int length) {
        switch (length) {
            case 1: return sint(bytes[offset]);
            case 2: return sint(bytes[offset], bytes[offset + 1]);
            case 4: return sint(bytes[offset], bytes[offset + 1], bytes[offset + 2], bytes[offset + 3]);
        }
        throw new UnsupportedOperationException("Unsupported data length: " + length);
    }

    /**
     * Only single-byte two's-complement fields are supported.
     */
    public static int sintOc(byte[] bytes, int offset, int length) {
        switch (length) {
            case 1: return sintOc(bytes[offset]);
        }
        throw new UnsupportedOperationException("Unsupported data length: " + length);
    }

    public static int sintLe(byte[] bytes, int offset, int length) {
        switch (length) {
            case 1: return sint(bytes[offset]);
            case 2: return sint(bytes[offset + 1], bytes[offset]);
            case 4: return sint(bytes[offset + 3], bytes[offset + 2], bytes[offset + 1], bytes[offset]);
        }
        throw new UnsupportedOperationException("Unsupported data length: " + length);
    }

    /**
     * Big-endian split: 0x01020304 becomes {1, 2, 3, 4}.
     */
    public static final byte[] toByteArray(int value) {
        return new byte[]{
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value};
    }

    public static final byte[] toByteArray(int[] answer) {
        byte[] result = new byte[answer.length];
        for (int i = 0; i < answer.length; i++) {
            // Keeps only the low 8 bits of each int, so 256 becomes 0 and 255 becomes -1.
            result[i] = (byte) (answer[i]);
        }
        return result;
    }

    // interprets the byte as a sign-magnitude value
    public static int sint(byte b) {
        // Promotion to int sign-extends the byte, so bit 8 is set exactly when the byte is
        // negative. The magnitude is the low seven bits: 0x85 gives -5 and 0x05 gives 5.
        if ((b & 0x100) != 0) {
            return -(b & 0x7F);
        } else {
            return b;
        }
    }

    public static int sint(byte b1, byte b2) {
        int res = ((b1 & 0xFF) << 8) | (b2 & 0xFF);
        // Narrowing to short restores the sign: {0xFF, 0xFE} gives 0xFFFE, which is -2.
        return (short) res;
    }

    public static int sint(byte b1, byte b2, byte b3, byte b4) {
        // The top byte's sign bit lands in bit 31, so the result is the full two's-complement
        // value.
        return ((b1 & 0xFF) << 24)
                | ((b2 & 0xFF) << 16)
                | ((b3 & 0xFF) << 8)
                | (b4 & 0xFF);
    }

    // converts 8-bit signed integer
    public static int sintOc(byte b) {
        if ((b & 0x100) != 0) {
            // For a negative byte this reproduces its two's-complement value: 0xFE gives 0x7E -
            // 0x80 = -2.
            return (b & 0x7F) - 0x80;
        } else {
            return b;
        }
    }

    public static int uint(byte b) {
        // Masking removes the sign extension, so (byte) -1 gives 255.
        return b & 0xFF;
    }

    public static int uint(byte b1, byte b2) {
        return ((b1 & 0xFF) << 8)
                | (b2 & 0xFF);
    }

    private static int uint(byte b1, byte b2, byte b3) {
        return ((b1 & 0xFF) << 16)
                | ((b2 & 0xFF) << 8)
                | (b3 & 0xFF);
    }

    public static int uint(byte b1, byte b2, byte b3, byte b4) {
        return ((b1 & 0x7F) << 24)
                | ((b2 & 0xFF) << 16)
                | ((b3 & 0xFF) << 8)
                | (b4 & 0xFF);
    }


    /**
     * Number of bytes per line in toNiceString output.
     */
    private static final int numberOfColumns = 20;
}
