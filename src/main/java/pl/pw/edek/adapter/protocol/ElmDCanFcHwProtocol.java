/*
 * Talks to an ELM327-style adapter on CAN. It turns diagnostic request frames (a format/length
 * byte, target, source and data) into AT commands and CAN telegrams, and rebuilds CAN replies into
 * the same frame layout. send keeps the adapter's send header, target address and CAN
 * auto-formatting setting in fields, and issues AT commands only when one of them must change.
 * runCanReceiver collects either one single frame or a first frame and its consecutive frames from
 * one source/target pair. It then queues the rebuilt frame byte by byte, followed by its crc byte.
 */
package pl.pw.edek.adapter.protocol;

import java.io.IOException;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.exceptoins.AdapterException;
import pl.pw.edek.adapter.exceptoins.BusInitException;
import pl.pw.edek.adapter.exceptoins.NoDataException;

public class ElmDCanFcHwProtocol extends ElmDCanProtocol {

    /**
     * Milliseconds runCanReceiver waits after the last usable telegram, or after it starts, before
     * it gives up on null or short telegrams.
     */
    private static final long RESP_MAX_WAIT = 1000;
    /**
     * Written as hex into the ATST init entry, which gives "ATST20".
     */
    private static final byte TIMEOUT = 0x20; // 32

    private byte atTimeout = TIMEOUT;
    /**
     * Both start at 0, so the first send always issues ATSH, since the header is at least 0x600,
     * and issues the target commands unless the target is 0.
     */
    private int atCanHeader;
    private int targetAddress;
    /**
     * Starts true, so a short first request sends no ATCAF1.
     */
    private boolean atCafOn = true;

    /**
     * The SH and FC SH entries equal what send builds for source 0xF1, and the CEA, CRA and FC SD
     * entries equal what it builds for target 0x12.
     */
    public static final String INIT_COMMANDS[] = {"ATD",
            "ATE0",
            "ATS0",
            "ATL0",
            "ATAL",
            "ATAT0",
            "ATST" + Integer.toHexString(TIMEOUT),
            "AT H1",
            "AT PB E1 01",
            "AT CRA 612",
            "AT SH 6F1",
            "AT FC SH 6F1",
            "AT FC SD 12 30 0F 02",
            "AT FC SM 1",
            "AT CEA 12",
            "AT CM 600",
            "AT CF 600",
            "AT SP B",
            "AT BI"
    };

    @Override
    protected String[] getInitCommands() {
        return INIT_COMMANDS;
    }

    @Override
    public void send(byte[] request) throws IOException {
        // Layout: byte 0 holds the format and length, byte 1 the target and byte 2 the source.
        byte trg = request[1];
        byte src = request[2];

        // The low 6 bits give the data length: 0x83 means 3 bytes from index 3, while 0x80 (length
        // 0) means the length is read from byte 3 and the data starts at index 4.
        int dataLength = request[0] & 0x3F;
        System.out.printf("\n Data length: %d", dataLength);

        int dataPos;

        if (dataLength == 0) {
            // length in next byte
            dataLength = request[3] & 0xFF;
            dataPos = 4;
        } else {
            dataPos = 3;
        }

        System.out.printf("\n Src: %s", HexString.asString(src));
        System.out.printf("\n Dest: %s", HexString.asString(trg));

        // A request shorter than its declared length is dropped without sending anything and
        // without an exception.
        if (request.length < dataPos + dataLength) {
            System.out.printf("\n Nothing to send");
            return;
        }
        System.out.printf("\n Data length: %d", dataLength);

        // configure headers
        int header = 0x600 | (src & 0xFF);
        if (atCanHeader != header) {
            String sendHeaderCmd = String.format("ATSH%03X", header);
            System.out.printf("\n Header cmd: %s", sendHeaderCmd);
            sendATCommandAndCheckResponse(sendHeaderCmd, null, true);

            atCanHeader = header;
        }

        // For target 0x12 this sends "AT CEA 12", "AT CRA 612" and "AT FC SD 12 30 0F 02"; the
        // cached target then skips them on later requests to the same ECU.
        if (targetAddress != trg) {
            sendATCommandAndCheckResponse(String.format("AT CEA %02X", trg), null, true);
            sendATCommandAndCheckResponse(String.format("AT CRA 6%02X", trg), null, true);
            sendATCommandAndCheckResponse(String.format("AT FC SD %02X 30 0F 02", trg), null, true);

            targetAddress = trg;
        }

        byte[] data = new byte[dataLength];
        // Up to six data bytes go out as one frame with auto-formatting on; longer data switches
        // it off, and the whole request, not the extracted data, goes to sendMultiFrameData.
        if (dataLength <= 6) {
            if (!atCafOn) {
                sendATCommandAndCheckResponse("ATCAF1", null, true);
                atCafOn = !atCafOn;
            }

            System.arraycopy(request, dataPos, data, 0, dataLength);
            System.out.printf("\n CAN SF: %s", HexString.asString(data));
            sendCanTelegram(data);
        } else {
            if (atCafOn) {
                sendATCommandAndCheckResponse("ATCAF0", null, true);
                atCafOn = !atCafOn;
            }

            sendMultiFrameData(request);
        }
    }

    @Override
    protected void runCanReceiver() throws IOException, InterruptedException {
        // Stays empty if no usable frame arrives, which the check after the loop treats as "no
        // data".
        byte[] dataResult = new byte[0];

        int dataPos = 0;
        long msgWait = System.currentTimeMillis();
        byte src = 0, trg = 0;

        receiveLoop:
        for (int idx = 0; idx < 20 && isDataAvailable(); idx++) {
            byte[] telegram;
            try {
                telegram = recieveCanTelegram();
            } catch (BusInitException e) {
                System.out.printf("\nBUS init error, no data");
                break;
            } catch (NoDataException e) {
                System.out.printf("\nNo data");
                break;
            } catch (AdapterException e) {
                System.out.printf("\nAdapterException " + e);
                break;
            }

            // A usable telegram has at least two address bytes and a frame-type byte; anything
            // shorter is retried until RESP_MAX_WAIT runs out.
            if (telegram != null && telegram.length >= 3) {
                msgWait = System.currentTimeMillis();
            } else {
                System.out.printf("\nNo data received (2)");
                if (System.currentTimeMillis() - msgWait > RESP_MAX_WAIT)
                    break;
                else
                    continue;
            }

            // The upper nibble of byte 2 is the frame type: 0 for a single frame, 1 for a first
            // frame, 2 for a consecutive frame.
            int frameType = (telegram[2] >> 4) & 0xF;
            if (dataPos == 0) {
                // The first frame fixes the source and target; later consecutive frames from any
                // other pair are ignored.
                src = telegram[0];
                trg = telegram[1];

                switch (frameType) {
                    case 0: // single frame
                        System.out.printf("\nReceived CAN single frame");
                        // The low nibble is the length: 0x03 takes 3 bytes from index 3, and a
                        // telegram too short for its length is skipped.
                        int len = telegram[2] & 0x0F;
                        if (len > telegram.length - 3) {
                            System.out.printf("\nWrong data length (2): %s", HexString.asString(telegram));
                            continue;
                        }

                        dataResult = new byte[len];
                        for (int idx2 = 0; idx2 < len; idx2++)
                            dataResult[idx2] = telegram[idx2 + 3];

                        break receiveLoop;

                    case 0x1: // first frame
                        System.out.printf("\nReceived 1st CAN frame");

                        if (telegram.length < 9) {
                            System.out.printf("\nInvalid CAN frame length %s", telegram.length);
                            continue;
                        }

                        // The 12-bit total length is split across two bytes: 0x10 0x14 gives 20.
                        // The first 5 bytes come from indexes 4 to 8, then consecutive frames add
                        // 6, 6 and 3.
                        dataResult = new byte[((telegram[2] & 0x0F) << 8) + (telegram[3] & 0xFF)];
                        for (int idx2 = 0; idx2 < 5; idx2++)
                            dataResult[idx2] = telegram[idx2 + 4];

                        dataPos = 5;
                        break;

                    default:
                        System.out.printf("\nUnsupported CAN frame type: %s", frameType);
                        continue;
                }
            } else if (frameType == 2 && dataResult != null &&
                    (src & 0xFF) == (telegram[0] & 0xFF) && trg == telegram[1]) { // consecutive frame
                System.out.printf("\nReceived consecutive CAN frame");

                // Each consecutive frame adds the smaller of 6 and the bytes still missing.
                int len = dataResult.length - dataPos;
                if (len > 6)
                    len = 6;

                if (len > telegram.length - 3) {
                    System.out.printf("\nInvalid CAN frame length %s", len);
                    continue;
                }

                for (int idx2 = 0; idx2 < len; idx2++)
                    dataResult[dataPos + idx2] = telegram[idx2 + 3];

                dataPos += len;
            }

            // Ends the loop once the payload is complete, which also happens right after a first
            // frame that declares 5 or fewer bytes.
            if (dataResult != null && dataPos >= dataResult.length)
                break;
        }

        // Nothing is queued when no payload arrived, or only part of a multi-frame payload.
        if (dataResult.length == 0 || (dataPos > 0 && dataPos < dataResult.length)) {
            System.out.printf("\nNo data received (2)");
            return;
        }

        System.out.printf("\nReceived %s bytes", dataResult.length);

        byte[] resultFrame;
        // Above 0x3F bytes, byte 0 is 0x80 and the length goes in byte 3; otherwise the length
        // sits in byte 0, so 20 bytes give 0x94 and a 3-byte header, the same layout send parses.
        if (dataResult.length > 0x3F) {
            // direct mode
            resultFrame = new byte[dataResult.length + 4];
            resultFrame[0] = (byte) 0x80;
            // The two address bytes are written in the order they came in the telegram.
            resultFrame[1] = trg;
            resultFrame[2] = src;
            resultFrame[3] = (byte) dataResult.length;
            System.arraycopy(dataResult, 0, resultFrame, 4, dataResult.length);
        } else {
            // direct mode without length in header
            resultFrame = new byte[dataResult.length + 3];
            resultFrame[0] = (byte) (0x80 | dataResult.length);
            resultFrame[1] = trg;
            resultFrame[2] = src;
            System.arraycopy(dataResult, 0, resultFrame, 3, dataResult.length);
        }

        for (byte val : resultFrame) {
            putToResponseQueue(val);
        }

        // The crc of the whole rebuilt frame is queued last.
        putToResponseQueue(crc(resultFrame));
    }
}
