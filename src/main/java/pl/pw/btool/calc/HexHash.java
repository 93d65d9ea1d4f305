/*
 * hash is a static helper with no state. The same text always gives the same 64-character result,
 * and a missing SHA-256 provider surfaces as an unchecked exception.
 */
package pl.pw.btool.calc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digest of a text's UTF-8 bytes, as 64 lower-case hex digits.
 */
public class HexHash {

    public static String hash(String text) {
        try {
            // String.valueOf turns a null text into "null", so hash(null) equals hash("null").
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x prints a byte's unsigned value padded to two digits, so -1 gives ff and 10
                // gives 0a.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
