/*
 * Tests CarAdapter's framing, echo skipping, retries and error replies for each adapter and
 * protocol kind over a loopback socket pair. open builds the adapter on one end and keeps the
 * accepted peer. On the peer, a helper thread started by cable or elm plays the cable or the
 * ELM327. That helper must be started before send, which blocks until a reply is written. Both
 * helpers append what they read to sent, a CopyOnWriteArrayList because the helper writes while
 * the test thread reads. tearDown closes adapter and peer, which ends the helper's blocking read
 * with an IOException.
 */
package pl.pw.edek.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.ElmDCanFcHwProtocol;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.adapter.protocol.SendReceiveBytes;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.EcuIncorrectResponseException;
import pl.pw.edek.interf.ecu.EcuNoResponseException;

/**
 * Requests through CarAdapter over a loopback socket; the test plays the adapter's side.
 */
public class CarAdapterTest {
    /**
     * REQ and OK are a request to unit 12 and its positive reply, shared by the DCAN tests.
     */
    private static final String REQ = "83 12 F1 22 F1 50";
    private static final String OK = "86 F1 12 62 F1 50 01 02 03";

    private final List<String> sent = new CopyOnWriteArrayList<>();
    private Socket peer;
    private CarAdapter adapter;

    @After
    public void tearDown() throws IOException {
        if (adapter != null) {
            adapter.close();
            peer.close();
        }
    }

    @Test
    public void kwp2000StarB8FramesAndEchoSkipped() throws Exception {
        open(AdapterType.OBD_KDCAN, ProtocolType.KWP2000S);
        // The request goes out in B8 form with a length byte of 02 for the two data bytes. The
        // cable first returns that echo, which the adapter drops, and then the reply.
        String wire = cs("B8 12 F1 02 1A 80");
        String data = "5A 80" + new String(new char[128]).replace("\0", " 11"); // 130 bytes: length byte 0x82
        cable(wire, wire + " " + cs("B8 F1 12 03 5A 80 11"), wire, wire + " " + cs("B8 F1 12 82 " + data));
        // Three data bytes fit in the format byte, so the result is 0x83 with no separate length
        // byte.
        assertEquals("83 F1 12 5A 80 11", send("82 12 F1 1A 80"));
        // 130 bytes do not fit the format byte, so the result keeps 0x80 followed by the length
        // byte 0x82.
        assertEquals("80 F1 12 82 " + data, send("82 12 F1 1A 80"));
        // Only the two B8 frames, with their checksums, reach the line, even though the requests
        // were given in 82 form.
        assertEquals(Arrays.asList(wire, wire), sent);
    }

    @Test
    public void ds2FramesAndEchoSkipped() throws Exception {
        open(AdapterType.OBD_KDCAN, ProtocolType.DS2);
        // The length byte counts the whole frame including the checksum: 12 04 00 plus checksum is
        // 4 bytes, and the reply is 6. The result drops the echo and the checksum.
        cable(cs("12 04 00"), cs("12 04 00") + " " + cs("12 06 A0 41 42"));
        assertEquals("12 06 A0 41 42", send("12 04 00"));
    }

    @Test
    public void enetFramesAckSkippedLongReply() throws Exception {
        open(AdapterType.ENET, ProtocolType.DCAN);
        String data = "62 5F B4" + new String(new char[127]).replace("\0", " 07"); // 130 bytes: length byte 0x84
        // Each ENET frame starts with a four-byte length: 5 counts F4 12 22 5F B4, and 0x84 = 132
        // is 2 address bytes plus 130 data bytes. The second frame, of type 00 02, is skipped, and
        // the reply is re-framed with F1 as the tester.
        cable("00 00 00 05 00 01 F4 12 22 5F B4",
                "00 00 00 05 00 02 F4 12 22 5F B4 00 00 00 84 00 01 12 F4 " + data);
        assertEquals("80 F1 12 82 " + data, send("83 12 F1 22 5F B4"));
    }

    @Test
    public void elm327CanLines() throws Exception {
        open(AdapterType.ELM327, ProtocolType.DCAN);
        elm("612F4100C62F150AABB\r612F421CCDDEEFF0011\r612F42222", // first + 2 consecutive frames
                "612F4100C62F150AABB\r612F421CCDDEEFF0011", // one consecutive frame missing
                "612F4300000", "612F4036EF190"); // flow control, then the reply
        adapter.adapterInit(new AdapterProperties.Builder().build());
        // Twelve data bytes come back, so the result's format byte is 0x8C.
        assertEquals("8C F4 12 62 F1 50 AA BB CC DD EE FF 00 11 22", send("83 12 F4 22 F1 50"));
        // With repeats off, the reply that is missing a frame fails at once, which is why 22F150
        // appears only twice in sent.
        adapter.setMaxRepeatCount(0);
        try {
            send("83 12 F4 22 F1 50");
            fail();
        } catch (EcuNoResponseException e) {
            // a truncated reply is no reply
        }
        // A request too long for one CAN frame is sent after ATCAF0 as a first frame and a
        // consecutive frame. The consecutive frame goes only after the flow-control line, and the
        // last data reply answers the request.
        assertEquals("83 F4 12 6E F1 90", send("88 12 F4 2E F1 90 01 02 03 04 05"));
        // subList skips INIT_COMMANDS. The header, CEA, CRA and flow-control settings are sent
        // once, before the first data line.
        assertEquals(Arrays.asList("ATSH6F4", "AT CEA 12", "AT CRA 612", "AT FC SD 12 30 0F 02", "22F150", "22F150",
                "ATCAF0", "10082EF1900102", "21030405"),
                sent.subList(ElmDCanFcHwProtocol.INIT_COMMANDS.length, sent.size()));
    }

    @Test
    public void elm327KLineFrames() throws Exception {
        open(AdapterType.ELM327, ProtocolType.KWP2000S);
        elm("BUS INIT: ...OK\r83F1125A80116F"); // the adapter's own checksum ends the line
        adapter.adapterInit(new AdapterProperties.Builder().build());
        assertEquals("83 F1 12 5A 80 11", send("82 12 F1 1A 80"));
        // ATSH carries the header 82 12 F1 taken from the request, so only the data 1A 80 goes on
        // the line.
        assertEquals(Arrays.asList("ATSH8212F1", "1A80"), sent.subList(sent.size() - 2, sent.size()));
    }

    @Test
    public void negativeReplyThrows() throws Exception {
        open(AdapterType.OBD_KDCAN, ProtocolType.DCAN);
        // A 7F reply to service 22. The exception carries its status and the raw reply with the
        // checksum removed.
        cable(cs(REQ), cs("83 F1 12 7F 22 10"));
        try {
            send(REQ);
            fail();
        } catch (EcuIncorrectResponseException e) {
            assertEquals(ResponseStatus.ERROR_ECU_GENERAL_REJECT, e.getResponseStatus());
            assertEquals("83 F1 12 7F 22 10", HexString.asString(e.getResponse()));
        }
    }

    @Test
    public void otherSenderAndPendingRepliesAreSkipped() throws Exception {
        open(AdapterType.OBD_KDCAN, ProtocolType.DCAN);
        // The reply from unit 13 and the 78 pending reply are read and dropped, and the adapter
        // returns the third reply.
        cable(cs(REQ), cs("83 F1 13 62 F1 50") + " " + cs("83 F1 12 7F 22 78") + " " + cs(OK));
        assertEquals(OK, send(REQ));
    }

    @Test
    public void busyAndBadChecksumRepliesAreRepeatedUpToTheCount() throws Exception {
        open(AdapterType.OBD_KDCAN, ProtocolType.DCAN);
        String badCs = OK + " 00";
        // The 21 busy reply and the bad checksum each make the adapter send REQ again, and the
        // third attempt gets OK. The fourth pair serves the later send.
        cable(cs(REQ), cs("83 F1 12 7F 22 21"), cs(REQ), badCs, cs(REQ), cs(OK), cs(REQ), badCs);
        assertEquals(OK, send(REQ));
        assertEquals(Collections.nCopies(3, cs(REQ)), sent); // DCAN framing, checksum appended
        // With repeats off, the bad checksum of the fourth pair ends that send after a single
        // write.
        adapter.setMaxRepeatCount(0);
        try {
            send(REQ);
            fail();
        } catch (EcuNoResponseException e) {
            assertEquals(4, sent.size());
        }
    }

    @Test
    public void wakeUpSenderSendsTheRequestOfAnInterruptedCaller() throws Exception {
        List<String> line = new CopyOnWriteArrayList<>();
        // Records each frame sent and never replies.
        WakeUpRequestSender sender = new WakeUpRequestSender(new SendReceiveBytes() {
            @Override
            public void send(byte[] msg) {
                line.add(HexString.asString(msg));
            }

            @Override
            public byte[] receive() {
                return new byte[0];
            }
        });
        // The thread is interrupted before send. The request must still go out and the flag must
        // remain set, and Thread.interrupted reads it and clears it so the next test runs
        // uninterrupted.
        Thread.currentThread().interrupt();
        sender.send(HexString.toBytes(REQ));
        assertTrue(Thread.interrupted());
        assertEquals(Arrays.asList(REQ), line);
    }

    private void open(AdapterType adapterType, ProtocolType protocolType) throws IOException {
        // Port 0 picks a free port, and a backlog of 1 serves the one client. Closing the server
        // socket after accept leaves both connected sockets open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Socket socket = new Socket("127.0.0.1", server.getLocalPort());
            peer = server.accept();
            // The short adapter timeout bounds how long a missing reply can block a test.
            adapter = CarAdapterFactory.createAdapter(adapterType, protocolType,
                    new AdapterProperties.Builder().adapterTimeout(300).build(), socket.getInputStream(), socket.getOutputStream());
        }
    }

    private String send(String request) throws Exception {
        // Both directions go through HexString, so tests compare hex strings in the form asString
        // produces.
        return HexString.asString(adapter.sendReceive(HexString.toBytes(request), 0));
    }

    /**
     * Plays a cable: takes each expected request off the line, then writes its answer.
     */
    private void cable(String... requestsAndAnswers) {
        new Thread(() -> {
            try {
                for (int i = 0; i < requestsAndAnswers.length; i += 2) {
                    // Reads exactly the length of the expected request, so frames come off the
                    // stream one by one however the adapter writes them. The bytes actually read
                    // are what gets recorded.
                    byte[] request = new byte[HexString.toBytes(requestsAndAnswers[i]).length];
                    new DataInputStream(peer.getInputStream()).readFully(request);
                    sent.add(HexString.asString(request));
                    // Each answer is written only after its request has fully arrived.
                    peer.getOutputStream().write(HexString.toBytes(requestsAndAnswers[i + 1]));
                }
            } catch (IOException e) {
                // closed by tearDown
            }
        }).start();
    }

    /**
     * Plays an ELM327: "OK" to each AT command, the next of dataReplies to each data line.
     */
    private void elm(String... dataReplies) {
        new Thread(() -> {
            try {
                InputStream in = peer.getInputStream();
                StringBuilder line = new StringBuilder();
                int next = 0;
                // Reads byte by byte and cuts lines at '\r'. Each reply ends with "\r\r>", the
                // prompt after which the adapter sends again.
                for (int c = in.read(); c >= 0; c = in.read()) {
                    if (c != '\r') {
                        line.append((char) c);
                        continue;
                    }
                    sent.add(line.toString());
                    // Only lines starting with AT get OK, so the data replies are used up in the
                    // order of the data lines.
                    String reply = line.toString().startsWith("AT") ? "OK" : dataReplies[next++];
                    peer.getOutputStream().write((reply + "\r\r>").getBytes());
                    line.setLength(0);
                }
            } catch (IOException e) {
                // closed by tearDown
            }
        }).start();
    }

    /**
     * The frame with its XOR checksum appended.
     */
    private static String cs(String frame) {
        // XOR of all bytes: for 12 04 00 it is 0x12 ^ 0x04 ^ 0x00 = 0x16, giving "12 04 00 16".
        // The & 0xFF drops the sign that negative bytes carry into the int.
        int crc = 0;
        for (byte b : HexString.toBytes(frame)) {
            crc ^= b;
        }
        return frame + String.format(" %02X", crc & 0xFF);
    }
}
