// Test stand-in, not part of the app: one simulated control unit of the car behind CarSimulator.
// It answers diagnostic requests (KWP2000/UDS payloads, or DS2 command bytes) only from the state
// its caller sets: a value table, stored fault records and dynamically defined blocks.
package carsim;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Value table: key = request bytes (service id + identifier) as hex, e.g. "1A 80", "22 F1 50",
 * "21 01", "30 A3 01", "33 2D", "A2"; DS2 keys are the command bytes, e.g. "00" (ident).
 * A request whose whole payload is a key gets the positive reply: service id + 0x40, the echoed
 * identifier, then the stored bytes (DS2: A0 then the stored bytes). Blocks ("2C") and multi-DID
 * reads ("22 a a b b") take their items from the "22 xxxx" keys.
 * Fault records are stored in the format of their family (KWP 18: code hi, lo, status; UDS 19 02:
 * 3 code bytes + status; DS2 04: the row bytes). Controls, routines, writes and clears get a
 * positive reply and are recorded; anything else gets a negative reply.
 */
public class SimEcu {

    public final int address;
    private final Map<String, byte[]> values = new HashMap<>();
    private final Map<String, List<byte[]>> blocks = new HashMap<>();
    private final List<byte[]> faults = new ArrayList<>();
    private final List<String> recorded = new ArrayList<>();

    SimEcu(int address) {
        this.address = address;
    }

    /** Stores the bytes returned for a read request, e.g. set("22 F1 50", "0F 17 40"). */
    public synchronized SimEcu set(String request, String valueHex) {
        values.put(key(hex(request)), hex(valueHex));
        return this;
    }

    /** Adds a stored fault record (bytes in hex). */
    public synchronized SimEcu fault(String recordHex) {
        faults.add(hex(recordHex));
        return this;
    }

    /** Control, routine, write and clear requests received so far, as hex payloads ("2E 5F C5 03"). */
    public synchronized List<String> getRecorded() {
        return new ArrayList<>(recorded);
    }

    /** Answers a KWP2000/UDS payload [sid, params...]. */
    synchronized byte[] answer(byte[] req) {
        int sid = req[0] & 0xFF;
        byte[] p = Arrays.copyOfRange(req, 1, req.length);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(sid + 0x40);
        byte[] v;
        switch (sid) {
            case 0x22: // one or more DIDs, each echoed with its data
                // An odd number of DID bytes makes hex(p, i, 2, "") read past p and throw, where a
                // UDS control unit answers such a request with negative code 13.
                for (int i = 0; i < p.length; i += 2) {
                    String did = hex(p, i, 2, "");
                    v = blocks.containsKey(did) ? blockData(did) : values.get("22" + did);
                    if (v == null) {
                        return negative(sid, 0x31);
                    }
                    r.write(p, i, 2);
                    r.writeBytes(v);
                }
                return r.toByteArray();
            case 0x2C:
                return define(r, sid, p);
            case 0x18: // KWP read DTCs by status: count + records
                r.write(faults.size());
                faults.forEach(r::writeBytes);
                return r.toByteArray();
            case 0x19: // UDS report DTCs by status mask (19 02 mask)
                // Unlike a UDS control unit, the sub-function in p[0] is never checked, so every
                // 19 request gets the 19 02 layout and the availability mask is fixed at FF. A
                // request shorter than 19 xx xx throws instead of getting negative code 13.
                r.write(2);
                r.write(0xFF);
                for (byte[] f : faults) {
                    if ((f[f.length - 1] & p[1]) != 0) {
                        r.writeBytes(f);
                    }
                }
                return r.toByteArray();
            case 0x14: // clear DTCs: KWP echoes its 2-byte group, UDS (3 bytes) does not
                // The group bytes are never checked: every clear removes all stored records. Under
                // UDS, a group other than all groups clears only the codes in that group.
                faults.clear();
                recorded.add(hex(req));
                if (p.length == 2) {
                    r.writeBytes(p);
                }
                return r.toByteArray();
            default:
        }
        if (sid == 0x21 && p.length == 1 && blocks.containsKey(hex(p))) {
            r.write(p[0]);
            return data(r, sid, hex(p));
        }
        v = values.get(hex(req, 0, req.length, ""));
        if (v != null) {
            r.writeBytes(p);
            r.writeBytes(v);
            return r.toByteArray();
        }
        int echo;
        switch (sid) {
            case 0x30: // KWP I/O control by local id; option 01 (report state) is a read
                echo = p.length > 1 && p[1] == 1 ? -1 : 2;
                break;
            case 0x2F: // UDS I/O control: DID + option
                echo = 3;
                break;
            case 0x31: // routine: UDS sub-function + 2-byte id, or KWP 1-byte id
                echo = p.length >= 3 && p[0] >= 1 && p[0] <= 3 ? 3 : 1;
                break;
            case 0x2E: // write by DID
                echo = 2;
                break;
            case 0x32: // stop routine
                echo = 1;
                break;
            default:
                echo = -1;
        }
        if (echo < 0 || p.length < echo) {
            boolean read = sid == 0x21 || sid == 0x1A || sid == 0x33 || sid == 0x30 || sid == 0xA2;
            return negative(sid, read ? 0x31 : 0x11);
        }
        // Any control, routine, write or stop with enough bytes is accepted and recorded, whatever
        // its identifier or data. A UDS control unit answers an identifier it does not support
        // with negative code 31.
        recorded.add(hex(req));
        r.write(p, 0, echo);
        return r.toByteArray();
    }

    /**
     * Dynamically defined blocks. KWP "2C id id1 id0 ..." defines block id from 2-byte common ids
     * and returns its data at once; "2C id" alone reads it again. KWP "2C id 02 pos size id1 id0
     * posInRecord ..." defines by common identifier (read later with "21 id"); "2C id 04" clears.
     * UDS "2C 01 did1 did0 (src1 src0 pos size)..." defines a DID read with "22"; "2C 03 did" clears.
     */
    private byte[] define(ByteArrayOutputStream r, int sid, byte[] p) {
        boolean uds = p[0] >= 1 && p[0] <= 3 && p.length >= 3;
        int idLen = uds ? 3 : 1;
        String id = hex(p, uds ? 1 : 0, idLen == 3 ? 2 : 1, "");
        r.write(p, 0, idLen);
        if (uds ? p[0] == 3 : p.length == 2 && p[1] == 4) {
            blocks.remove(id);
            return r.toByteArray();
        }
        if (!uds && p.length == 1) {
            return blocks.containsKey(id) ? data(r, sid, id) : negative(sid, 0x22);
        }
        List<byte[]> items = new ArrayList<>();
        int rec = uds ? 4 : p.length > 1 && p[1] == 2 && (p.length - 1) % 6 == 0 ? 6 : 2;
        for (int i = idLen; i < p.length; i += rec) {
            byte[] it = Arrays.copyOfRange(p, i, i + rec);
            // item = [id1, id0, position in record (1-based), size (0 = whole value)]
            items.add(rec == 2 ? bytes(it[0], it[1], 1, 0) : rec == 4 ? it : bytes(it[3], it[4], it[5], it[2]));
        }
        blocks.put(id, items);
        if (blockData(id) == null) {
            blocks.remove(id);
            return negative(sid, 0x31);
        }
        // the 2-byte form returns the data with the definition
        return rec == 2 ? data(r, sid, id) : r.toByteArray();
    }

    private byte[] data(ByteArrayOutputStream r, int sid, String id) {
        byte[] v = blockData(id);
        if (v == null) {
            return negative(sid, 0x31);
        }
        r.writeBytes(v);
        return r.toByteArray();
    }

    /** The block's bytes from the "22 xxxx" values, or null when one is missing or too short. */
    private byte[] blockData(String id) {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        for (byte[] it : blocks.get(id)) {
            byte[] v = values.get("22" + hex(it, 0, 2, ""));
            int from = Math.max(0, (it[2] & 0xFF) - 1);
            int size = (it[3] & 0xFF) == 0 && v != null ? v.length - from : it[3] & 0xFF;
            if (v == null || from + size > v.length) {
                return null;
            }
            d.write(v, from, size);
        }
        return d.toByteArray();
    }

    /** Answers DS2 command bytes [cmd, params...]: the data after the status byte (A0 ok, A2 rejected). */
    synchronized byte[] answerDs2(byte[] req) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(0xA0);
        String key = hex(req, 0, req.length, "");
        if (req[0] == 4 && req.length == 2) { // fault memory: row 0 = count, row n = [1, record n]
            int row = req[1] & 0xFF;
            if (row == 0) {
                r.write(faults.size());
            } else if (row <= faults.size()) {
                r.write(1);
                r.writeBytes(faults.get(row - 1));
            } else {
                return bytes(0xA2);
            }
        } else if (req[0] == 5 && req.length == 1) {
            faults.clear();
            recorded.add(hex(req));
        } else if (values.containsKey(key)) {
            r.writeBytes(values.get(key));
        } else {
            return bytes(0xA2);
        }
        return r.toByteArray();
    }

    private static byte[] negative(int sid, int code) {
        return bytes(0x7F, sid, code);
    }

    static byte[] bytes(int... b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = (byte) b[i];
        }
        return r;
    }

    static byte[] hex(String s) {
        String h = s.replaceAll("\\s", "");
        byte[] r = new byte[h.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }

    static String hex(byte[] b) {
        return hex(b, 0, b.length, " ");
    }

    static String hex(byte[] b, int from, int len, String sep) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < from + len; i++) {
            s.append(i > from ? sep : "").append(String.format("%02X", b[i]));
        }
        return s.toString();
    }

    private static String key(byte[] request) {
        return hex(request, 0, request.length, "");
    }
}
