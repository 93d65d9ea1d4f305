/*
 * Reuses the E-series read and clear logic with the UDS layout and commands, and adds a functional
 * clear that addresses no single ECU.
 */
package pl.pw.edek.interf.ecu;

import java.io.IOException;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;

/**
 * Reads and clears UDS fault memory (F-series): 19 02 0C reads the pending and confirmed faults
 * and the reply 59 02 mask lists them as three code bytes and a status byte each; 14 FF FF FF
 * clears them. The functional clear sends 14 FF FF FF to all units at once (address 0xDF).
 */
public class FSeriesErrorMemoryHandler extends ESeriesErrorMemoryHandler {

    private static final int FUNCTIONAL_ADDRESS = 0xDF;

    public FSeriesErrorMemoryHandler() {
        // Faults start at index 3 with 3-byte codes; for example, 11 data bytes give items at 3
        // and 7, with status bytes at 6 and 10.
        super(3, 3);
    }

    @Override
    public JobResult clearErrorMemoryFunctional(CarAdapter carAdapter, byte testerAddress) throws IOException {

        // Formatted directly for CAN with the functional address, so no LIN routing applies,
        // unlike per-ECU requests.
        byte[] clearCmd = TelegramFormatterCan.format(FUNCTIONAL_ADDRESS, testerAddress, clearEmCmd());
        try {
            byte[] response = carAdapter.sendReceive(clearCmd, 4);
            return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, clearCmd, response);
        } catch (EcuNoResponseException e) {
            // The units answer from their own addresses, which the adapter never takes for the
            // reply of 0xDF, so no reply is what a sent request gives.
            return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, clearCmd, null);
        } catch (EcuException e) {
            // Other EcuExceptions, such as a negative reply, still end as an error result.
            return errorResult(e, clearCmd);
        }
    }

    @Override
    protected byte[] readEmCmd() {
        return HexString.toBytes("19 02 0C");
    }

    @Override
    protected byte[] clearEmCmd() {
        return HexString.toBytes("14 FF FF FF");
    }
}
