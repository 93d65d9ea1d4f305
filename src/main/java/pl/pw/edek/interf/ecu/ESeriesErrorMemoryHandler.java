/*
 * Formats the request through a TelegramFormatter chosen by master address, sends it, parses the
 * reply with the same formatter and slices the data into fault codes, each described from the
 * ECU's fault-code file. Adapter IOExceptions propagate, while EcuExceptions become a result
 * through errorResult. The two-int constructor lets a subclass keep this parsing with another
 * layout, as the F-series handler does.
 */
package pl.pw.edek.interf.ecu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.FaultCode;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;

/**
 * Reads and clears KWP2000 fault memory (E-series): 18 02 FF FF reads every stored fault and the
 * reply 58 n lists them as two code bytes and a status byte each; 14 FF FF clears them. An ECU
 * behind a LIN master (non-zero master address) is reached the way EcuDetector reaches it.
 */
public class ESeriesErrorMemoryHandler extends ErrorMemoryHandler {

    /**
     * Both are set by the constructor and fixed afterwards. A fault item is codeLength + 1 bytes,
     * and the first one starts at firstFaultIdx.
     */
    private final int firstFaultIdx;
    private final int codeLength;

    public ESeriesErrorMemoryHandler() {
        // E-series layout: faults start at index 2 of the parsed data, with 2-byte codes.
        this(2, 2);
    }

    /**
     * @param firstFaultIdx index of the first fault in the reply data
     * @param codeLength    bytes of each fault code; one status byte follows each code
     */
    protected ESeriesErrorMemoryHandler(int firstFaultIdx, int codeLength) {
        this.firstFaultIdx = firstFaultIdx;
        this.codeLength = codeLength;
    }

    @Override
    public FaultMemory readErrorMemory(CarAdapter carAdapter, byte ecuAddress, byte testerAddress, byte masterAddress, String ecuShortName)
            throws IOException {

        TelegramFormatter formatter = formatter(ecuAddress, testerAddress, masterAddress);
        byte[] emCmd = formatter.format(readEmCmd());
        byte[] response;
        try {
            // The length argument is 3 + firstFaultIdx, so 5 here and 6 for the F-series layout.
            response = carAdapter.sendReceive(emCmd, 3 + firstFaultIdx);
        } catch (EcuException e) {
            return errorResult(e, emCmd);
        }

        // Parsed by the same formatter instance that built the request, so request and reply go
        // through the same layers.
        byte[] data = formatter.parse(response);
        List<FaultCode> faultCodes = new ArrayList<>();
        // A trailing item without its status byte is incomplete and left out.
        for (int i = firstFaultIdx; i + codeLength < data.length; i += codeLength + 1) {
            // Worked example for 2-byte codes from index 2: 8 data bytes give items at 2 and 5,
            // with status bytes at 4 and 7. 7 data bytes give only the item at 2.
            String hexCode = formatFaultHexCode(Arrays.copyOfRange(data, i, i + codeLength));
            FaultCodeDescription fcDesc = getFaultCodeDescription(ecuShortName, hexCode);
            faultCodes.add(new FaultCode(hexCode, fcDesc.getDescription(), fcDesc.isCodeDescriptionAvailable()));
        }
        // The result is OK even when no fault is listed, and the reply kept is the raw one, not
        // the parsed data.
        FaultMemory faultMemory = new FaultMemory(JobStatus.OK, ResponseStatus.RESPONSE_OK, emCmd, response);
        faultMemory.addAll(faultCodes);
        return faultMemory;
    }

    @Override
    public JobResult clearErrorMemory(CarAdapter carAdapter, byte ecuAddress, byte testerAddress, byte masterAddress) throws IOException {

        byte[] clearCmd = formatter(ecuAddress, testerAddress, masterAddress).format(clearEmCmd());
        try {
            byte[] response = carAdapter.sendReceive(clearCmd, 4);
            return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, clearCmd, response);
        } catch (EcuException e) {
            return errorResult(e, clearCmd);
        }
    }

    /**
     * Also returns a FaultMemory for clear jobs, where it serves as a plain JobResult with no
     * codes. No response gives NO_RESPONSE. An incorrect reply gives ERROR with its status and
     * bytes. Any other EcuException gives ERROR with a null status and no reply.
     */
    protected static FaultMemory errorResult(EcuException e, byte[] request) {
        if (e instanceof EcuIncorrectResponseException) {
            EcuIncorrectResponseException ire = (EcuIncorrectResponseException) e;
            return new FaultMemory(JobStatus.ERROR, ire.getResponseStatus(), e.getLocalizedMessage(), request, ire.getResponse());
        }
        JobStatus status = e instanceof EcuNoResponseException ? JobStatus.NO_RESPONSE : JobStatus.ERROR;
        return new FaultMemory(status, null, e.getLocalizedMessage(), request, null);
    }

    private static TelegramFormatter formatter(byte ecuAddress, byte testerAddress, byte masterAddress) {
        // A master address of 0 means the ECU is addressed directly. Otherwise a new three-layer
        // TelegramBuilder is made on each call.
        if (masterAddress != 0) {
            return new TelegramBuilder(
                    new TelegramFormatterCan(masterAddress, testerAddress),
                    new TelegramWrapperLin(masterAddress, testerAddress),
                    new TelegramFormatterLin(ecuAddress, testerAddress));
        }
        return new TelegramFormatterCan(ecuAddress, testerAddress);
    }

    @Override
    protected byte[] readEmCmd() {
        return HexString.toBytes("18 02 FF FF");
    }

    @Override
    protected byte[] clearEmCmd() {
        return HexString.toBytes("14 FF FF");
    }

    @Override
    protected String formatFaultCode(byte[] code) {
        return HexString.asString(code, true);
    }
}
