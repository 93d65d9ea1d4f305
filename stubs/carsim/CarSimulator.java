// Test stand-in, not part of the app: the car's diagnostic adapter (ENET gateway, K+DCAN cable or
// ELM327) with a SimCar behind it. Listens on 127.0.0.1 and speaks one adapter dialect.
// Run on its own: java -cp target/test-classes carsim.CarSimulator --dialect enet --port 35000
package carsim;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CarSimulator implements Closeable {

    /**
     * ENET: TCP frames "00 00 00 L 00 01 src tgt data", no checksum.
     * DCAN, KWP: K+DCAN cable raw bytes "8n tgt src data cs" / "80 tgt src len data cs" /
     * "B8 tgt src len data cs" (XOR checksum); a reply takes the request's form.
     * DS2: "addr len cmd.. cs" (len counts every byte, XOR checksum), reply "addr len status data cs".
     * ELM: ELM327 text dialogue; CAN (ISO-TP, extended address from AT CEA) or, after AT SP 1..5,
     * K-line KWP (header from AT SH).
     */
    public enum Dialect { ENET, DCAN, KWP, DS2, ELM }

    private final SimCar car;
    private final Dialect dialect;
    /** The K-line echo (KWP, DS2) or the ENET acknowledgement (control word 0002) of each request. */
    private final boolean echo;
    private boolean log;
    private ServerSocket server;
    private Thread acceptor;
    private final List<Socket> links = new ArrayList<>();

    public CarSimulator(SimCar car, Dialect dialect) {
        this.car = car;
        this.dialect = dialect;
        this.echo = dialect != Dialect.DCAN;
    }

    /** Listens on 127.0.0.1 at this port (0 = any free port) and serves each connection. */
    public CarSimulator start(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        acceptor = daemon(() -> {
            while (!server.isClosed()) {
                Socket s = server.accept();
                synchronized (links) {
                    links.add(s);
                }
                daemon(() -> {
                    try (Socket link = s) {
                        serve(link.getInputStream(), link.getOutputStream());
                    }
                });
            }
        });
        return this;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops listening, the port free again on return, and closes the links. */
    @Override
    public void close() throws IOException {
        server.close();
        try {
            acceptor.join(); // a socket blocked in accept is released only when it returns
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (links) {
            for (Socket s : links) {
                s.close();
            }
        }
    }

    /** Serves one link (a socket, or a stream pair a test wires up) until it ends. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        try {
            while (true) {
                switch (dialect) {
                    case ENET:
                        enet(in, out);
                        break;
                    case DS2:
                        ds2(in, out);
                        break;
                    case ELM:
                        new Elm().run(in, out);
                        return;
                    default:
                        kwp(in, out);
                }
                out.flush();
            }
        } catch (EOFException e) {
            // link closed
        }
    }

    private void enet(InputStream in, OutputStream out) throws IOException {
        byte[] head = read(in, 6);
        byte[] body = read(in, (int) uint(head, 0, 4));
        log(">", head, body);
        if (echo) {
            head[5] = 2;
            write(out, head, body);
        }
        for (SimEcu e : car.receivers(body[1])) {
            byte[] d = e.answer(Arrays.copyOfRange(body, 2, body.length));
            int n = d.length + 2;
            write(out, SimEcu.bytes(n >>> 24, n >>> 16, n >>> 8, n, 0, 1, e.address, body[0]), d);
        }
    }

    private void kwp(InputStream in, OutputStream out) throws IOException {
        byte[] head = read(in, 3);
        int fmt = head[0] & 0xFF;
        boolean b8 = fmt == 0xB8;
        if (b8 || (fmt & 0x3F) == 0) {
            head = concat(head, read(in, 1));
        }
        byte[] data = read(in, (b8 || (fmt & 0x3F) == 0 ? head[3] & 0xFF : fmt & 0x3F) + 1);
        byte[] frame = concat(head, data);
        log(">", frame);
        if (xor(frame, frame.length - 1) != frame[frame.length - 1]) {
            in.skip(in.available()); // resynchronise on the next frame
            return;
        }
        if (echo) {
            write(out, frame);
        }
        for (SimEcu e : car.receivers(head[1])) {
            byte[] d = e.answer(Arrays.copyOf(data, data.length - 1));
            write(out, withXor(kwpHeader(b8, head[2], e.address, d.length), d));
        }
    }

    private void ds2(InputStream in, OutputStream out) throws IOException {
        byte[] head = read(in, 2);
        byte[] frame = concat(head, read(in, Math.max(1, (head[1] & 0xFF) - 2)));
        log(">", frame);
        if (frame.length < 4 || xor(frame, frame.length - 1) != frame[frame.length - 1]) {
            in.skip(in.available());
            return;
        }
        if (echo) {
            write(out, frame);
        }
        for (SimEcu e : car.receivers(head[0])) {
            byte[] d = e.answerDs2(Arrays.copyOfRange(frame, 2, frame.length - 1));
            write(out, withXor(SimEcu.bytes(head[0], d.length + 3), d));
        }
    }

    /** "8n tgt src" up to 63 data bytes, else "80 tgt src len"; "B8 tgt src len" for the B8 form. */
    private static byte[] kwpHeader(boolean b8, int tgt, int src, int n) {
        if (b8) {
            return SimEcu.bytes(0xB8, tgt, src, n);
        }
        return n > 63 ? SimEcu.bytes(0x80, tgt, src, n) : SimEcu.bytes(0x80 | n, tgt, src);
    }

    /** The ELM327 of one link: its settings and the lines it prints. */
    private class Elm {
        boolean echoOn, spaces, headers, linefeeds, caf;
        String protocol, header, cra;
        int cea;
        ByteArrayOutputStream rx;
        int rxLen;

        Elm() {
            reset();
        }

        void reset() {
            echoOn = spaces = caf = true;
            headers = linefeeds = false;
            protocol = "0";
            header = null;
            cra = null;
            cea = -1;
        }

        void run(InputStream in, OutputStream out) throws IOException {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                if (c != '\r') {
                    line.append((char) c);
                    continue;
                }
                String cmd = line.toString().trim();
                line.setLength(0);
                log(">", cmd);
                StringBuilder reply = new StringBuilder(echoOn ? cmd + "\r" : "");
                String eol = linefeeds ? "\r\n" : "\r";
                // An empty line is handled here as a data request, whereas a real ELM327 repeats
                // the last command on a bare carriage return.
                List<String> lines = handle(cmd.toUpperCase(Locale.ROOT).replace(" ", ""));
                for (String l : lines) {
                    reply.append(l).append(eol);
                }
                reply.append(eol).append('>');
                log("<", String.join(" | ", lines));
                out.write(reply.toString().getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        }

        List<String> handle(String cmd) {
            if (cmd.startsWith("AT")) {
                return List.of(at(cmd.substring(2)));
            }
            byte[] data = SimEcu.hex(cmd);
            List<String> out = kLine() ? kwpRequest(data) : canRequest(data);
            return out.isEmpty() ? List.of("NO DATA") : out;
        }

        String at(String c) {
            // Only AT D resets here; AT Z just answers OK, unlike a real ELM327, which resets on
            // it and prints its identification.
            if (c.equals("D")) {
                reset();
            } else if (c.matches("(E|S|H|L|CAF)[01]")) {
                boolean on = c.endsWith("1");
                switch (c.substring(0, c.length() - 1)) {
                    case "E": echoOn = on; break;
                    case "S": spaces = on; break;
                    case "H": headers = on; break;
                    case "L": linefeeds = on; break;
                    default: caf = on;
                }
            } else if (c.matches("SP[0-9A-C]")) {
                protocol = c.substring(c.length() - 1);
            } else if (c.matches("SH[0-9A-F]{3}([0-9A-F]{3})?")) {
                header = c.substring(2);
            } else if (c.matches("CEA[0-9A-F]{2}")) {
                cea = Integer.parseInt(c.substring(3), 16);
            } else if (c.matches("CRA[0-9A-F]{3}")) {
                cra = c.substring(3);
            }
            // Every AT command gets OK whether it is known or not, unlike a real ELM327, which
            // answers ? to a command it does not recognise.
            return "OK";
        }

        boolean kLine() {
            // Protocols 1 and 2 also count as K-line here, whereas on a real ELM327 they select
            // SAE J1850 PWM and VPW.
            return protocol.compareTo("1") >= 0 && protocol.compareTo("5") <= 0;
        }

        /** K-line: header "fmt tgt src" from AT SH; reply lines "8n src ecu data cs" (sum checksum). */
        List<String> kwpRequest(byte[] data) {
            byte[] h = SimEcu.hex(header);
            List<String> out = new ArrayList<>();
            for (SimEcu e : car.receivers(h[1])) {
                byte[] d = e.answer(data);
                byte[] f = concat(kwpHeader(false, h[2], e.address, d.length), d);
                int sum = 0;
                for (byte b : f) {
                    sum += b;
                }
                out.add(text(headers ? concat(f, SimEcu.bytes(sum)) : d));
            }
            return out;
        }

        /** CAN with extended addressing: request to CEA, reply frames from 6xx with the tester first. */
        List<String> canRequest(byte[] data) {
            List<String> out = new ArrayList<>();
            int tester = Integer.parseInt(header.substring(1), 16);
            List<SimEcu> ecus = car.receivers(cea);
            byte[] req;
            if (caf) {
                req = data;
            } else {
                int pci = (data[0] & 0xF0) >> 4;
                if (pci == 1 && data.length > 2) {
                    rxLen = ((data[0] & 0x0F) << 8) | (data[1] & 0xFF);
                    rx = new ByteArrayOutputStream();
                    rx.write(data, 2, data.length - 2);
                    for (SimEcu e : ecus) { // flow control: continue to send, no block limit, no gap
                        line(out, e.address, SimEcu.bytes(tester, 0x30, 0, 0));
                    }
                    return out;
                } else if (pci == 2 && rx != null) {
                    rx.write(data, 1, data.length - 1);
                    if (rx.size() < rxLen) {
                        return out;
                    }
                    req = Arrays.copyOf(rx.toByteArray(), rxLen);
                    rx = null;
                } else {
                    return out;
                }
            }
            for (SimEcu e : ecus) {
                byte[] d = e.answer(req);
                if (d.length <= 6) {
                    line(out, e.address, concat(SimEcu.bytes(tester, d.length), d));
                    continue;
                }
                line(out, e.address, concat(SimEcu.bytes(tester, 0x10 | d.length >> 8, d.length), Arrays.copyOf(d, 5)));
                for (int i = 5, seq = 1; i < d.length; i += 6, seq++) {
                    line(out, e.address, concat(SimEcu.bytes(tester, 0x20 | seq & 0x0F),
                            Arrays.copyOfRange(d, i, Math.min(d.length, i + 6))));
                }
            }
            return out;
        }

        /** One received CAN frame from ID 6xx, printed when it passes the AT CRA filter. */
        void line(List<String> out, int ecu, byte[] frame) {
            String id = String.format("%03X", 0x600 | ecu);
            if (id.equals(cra)) {
                out.add(headers ? id + (spaces ? " " : "") + text(frame) : text(frame));
            }
        }

        String text(byte[] b) {
            return SimEcu.hex(b, 0, b.length, spaces ? " " : "");
        }
    }

    private Thread daemon(IoTask task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                // link or server closed
            }
        }, "carsim-" + dialect);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private interface IoTask {
        void run() throws IOException;
    }

    private void log(String dir, Object... parts) {
        if (log) {
            StringBuilder s = new StringBuilder(dir);
            for (Object p : parts) {
                s.append(' ').append(p instanceof byte[] ? SimEcu.hex((byte[]) p) : p);
            }
            System.out.println(s);
        }
    }

    private void write(OutputStream out, byte[]... parts) throws IOException {
        byte[] all = new byte[0];
        for (byte[] p : parts) {
            all = concat(all, p);
        }
        log("<", all);
        out.write(all);
    }

    private static byte[] read(InputStream in, int n) throws IOException {
        byte[] b = in.readNBytes(n);
        if (b.length < n) {
            throw new EOFException();
        }
        return b;
    }

    private static long uint(byte[] b, int from, int len) {
        long v = 0;
        for (int i = from; i < from + len; i++) {
            v = v << 8 | (b[i] & 0xFF);
        }
        return v;
    }

    private static byte xor(byte[] b, int len) {
        byte x = 0;
        for (int i = 0; i < len; i++) {
            x ^= b[i];
        }
        return x;
    }

    private static byte[] withXor(byte[] head, byte[] data) {
        byte[] f = concat(head, data);
        return concat(f, SimEcu.bytes(xor(f, f.length)));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Arguments: --dialect enet|dcan|kwp|ds2|elm, --port n (default 35000). */
    public static void main(String[] args) throws Exception {
        Dialect dialect = Dialect.ENET;
        int port = 35000;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dialect")) {
                dialect = Dialect.valueOf(args[++i].toUpperCase(Locale.ROOT));
            } else if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            }
        }
        CarSimulator sim = new CarSimulator(SimCar.basic(), dialect);
        sim.log = true;
        sim.start(port);
        System.out.println("CarSimulator " + dialect + " on 127.0.0.1:" + sim.getPort());
        Thread.sleep(Long.MAX_VALUE);
    }
}
