/*
 * Reads and clears a DS2 ECU's fault memory over a CarAdapter. Reading sends an identification
 * request, then a fault-count query whose reply byte 3 gives the number of faults, then one row
 * request per fault, and parses each row reply into FaultCode entries. Clearing sends the
 * identification request and then the clear command. The helper methods supply the command
 * templates, and byte 0 of each is replaced with the ECU address before sending. fcDataLen decides
 * how a row reply is split into items.
 */
package pl.pw.edek.interf.ecu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.FaultCode;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;

public class Ds2ErrorMemoryHandler extends ErrorMemoryHandler {

    /**
     * Fixed byte size of one fault item in a row reply. Null means the size is derived from the
     * item count in byte 3 of each reply.
     */
    private final Integer fcDataLen;

    public Ds2ErrorMemoryHandler() {
        fcDataLen = null;
    }

    public Ds2ErrorMemoryHandler(int fcDataLen) {
        this.fcDataLen = fcDataLen;
    }

    @Override
    public FaultMemory readErrorMemory(CarAdapter carAdapter, byte ecuAddress, byte testerAddress, byte masterAddress, String ecuTypeDescriptor)
            throws IOException {

        byte[] identCmd = identCmd();
        byte[] emNumberCmd = faultsCountCmd();
        byte[] emCmd = readEmCmd();
        identCmd[0] = ecuAddress;
        emNumberCmd[0] = ecuAddress;
        emCmd[0] = ecuAddress;

        byte[] response = null;
        byte faultsCount;
        try {
            // The identification reply is not used. Only a failure of this exchange matters, and
            // it aborts the read with the matching status.
            carAdapter.sendReceive(identCmd, 4);
            response = carAdapter.sendReceive(emNumberCmd, 4);
            faultsCount = response[3];
        } catch (EcuIncorrectResponseException e) {
            return new FaultMemory(JobStatus.ERROR, e.getResponseStatus(), e.getLocalizedMessage(), emCmd, e.getResponse());
        } catch (EcuNoResponseException e) {
            return new FaultMemory(JobStatus.NO_RESPONSE, null, e.getLocalizedMessage(), emCmd, response);
        } catch (EcuException e) {
            return new FaultMemory(JobStatus.ERROR, null, e.getLocalizedMessage(), emCmd, response);
        }

        // Starts as an OK result that carries the count reply. Parsed rows are appended to it, and
        // it is returned as is when the count is zero.
        FaultMemory faultMemory = new FaultMemory(JobStatus.OK, ResponseStatus.RESPONSE_OK, emCmd, response);

        if (faultsCount == 0) {
            return faultMemory;
        }

        //read fault rows until the reported number of faults has been collected
        for (int i = 1; i <= faultsCount && faultMemory.getFaults().size() < faultsCount; i++) {
            byte rowNumber = (byte) i;
            try {
                // Byte 3 selects the row, and rows are numbered from 1. The same emCmd array is
                // reused and updated for every request.
                emCmd[3] = rowNumber;
                response = carAdapter.sendReceive(emCmd, 4);
                faultMemory.addAll(parseEmResponse(response, ecuTypeDescriptor));
            } catch (EcuIncorrectResponseException e) {
                //do nothing
            } catch (EcuNoResponseException e) {
                //do nothing
            } catch (EcuException e) {
                // An incorrect reply or no reply above only skips that row. Any other EcuException
                // drops the rows collected so far and returns an error result.
                return new FaultMemory(JobStatus.ERROR, null, e.getLocalizedMessage(), emCmd, response);
            }

        }

        return faultMemory;
    }

    private List<FaultCode> parseEmResponse(byte[] emResponse, String ecuTypeDescriptor) throws IOException {

        List<FaultCode> faultCodes = new ArrayList<>();
        // Index 3 is used only when a fixed item size does not divide the bytes after index 3
        // evenly. Every other case starts the items at index 4.
        int startIdx = 3;
        int itemSize;
        int dtcsCount;
        // With fcDataLen 3 and a 10-byte reply, 6 bytes follow with no remainder, so 2 items start
        // at index 4. With a 12-byte reply the remainder is 2, so (12-3)/3 = 3 items start at
        // index 3.
        if (fcDataLen != null) {
            itemSize = fcDataLen;
            dtcsCount = (emResponse.length - 4) / itemSize;
            if ((emResponse.length - 4) % itemSize > 0) {
                dtcsCount = (emResponse.length - 3) / itemSize;
            } else {
                startIdx = 4;
            }
        } else {
            // Without a fixed size, byte 3 is the unsigned item count and the rest of the reply is
            // split evenly. For example, a 10-byte reply with count 2 gives 3-byte items at
            // indexes 4 and 7.
            dtcsCount = HexString.uint(emResponse[3]);
            if (dtcsCount > 0) {
                itemSize = (emResponse.length - 4) / dtcsCount;
            } else {
                itemSize = 0;
            }
            startIdx = 4;
        }

        for (int i = 0; i < dtcsCount; i++) {
            // Only the first byte of each item is taken as the fault code. Items whose first byte
            // is zero produce no FaultCode.
            byte[] code = new byte[1];
            System.arraycopy(emResponse, i * itemSize + startIdx, code, 0, code.length);

            if (code[0] != 0) {
                String decCode = formatFaultCode(code);
                String hexCode = formatFaultHexCode(code);
                FaultCodeDescription fcDesc = getFaultCodeDescription(ecuTypeDescriptor, hexCode);
                // The decimal code in parentheses precedes the looked-up text, so code 0x2A gives
                // "(42) " followed by the description.
                String description = "(" + decCode + ") " + fcDesc.getDescription();
                faultCodes.add(new FaultCode(hexCode, description, fcDesc.isCodeDescriptionAvailable()));
            }
        }

        return faultCodes;
    }


    @Override
    public JobResult clearErrorMemory(CarAdapter carAdapter, byte ecuAddress, byte testerAddress, byte masterAddress) throws IOException {

        byte[] identCmd = identCmd();
        identCmd[0] = ecuAddress;
        byte[] clearEmCmd = clearEmCmd();
        clearEmCmd[0] = ecuAddress;

        byte[] response = null;
        try {
            // The identification reply is overwritten. On success only the clear command's 3-byte
            // reply is returned.
            response = carAdapter.sendReceive(identCmd, 4);
            response = carAdapter.sendReceive(clearEmCmd, 3);
        } catch (EcuIncorrectResponseException e) {
            // A FaultMemory serves here as the JobResult that carries the error status and the
            // failing reply.
            return new FaultMemory(JobStatus.ERROR, e.getResponseStatus(), e.getLocalizedMessage(), clearEmCmd, e.getResponse());
        } catch (EcuNoResponseException e) {
            return new FaultMemory(JobStatus.NO_RESPONSE, null, e.getLocalizedMessage(), clearEmCmd, response);
        } catch (EcuException e) {
            return new FaultMemory(JobStatus.ERROR, null, e.getLocalizedMessage(), clearEmCmd, response);
        }

        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, clearEmCmd, response);
    }

    @Override
    protected byte[] readEmCmd() {
        // Before sending, byte 0 is replaced with the ECU address and byte 3 with the row number.
        return HexString.toBytes("12 05 04 01");
    }

    @Override
    protected byte[] clearEmCmd() {
        return HexString.toBytes("12 04 05"); //clear fault memory
    }


    protected byte[] identCmd() {
        return HexString.toBytes("12 04 00");
    }

    protected byte[] faultsCountCmd() {
        // Same layout as the row request but with 00 in byte 3. Byte 0 is replaced with the ECU
        // address.
        return HexString.toBytes("12 05 04 00"); //read number of faults in memory
    }

    @Override
    protected String formatFaultCode(byte[] code) {
        // Unsigned decimal of the first byte, so 0xA5 gives "165" rather than a negative value.
        return String.format("%d", HexString.uint(code[0]));
    }

    @Override
    protected String formatFaultHexCode(byte[] code) {
        return String.format("%s", HexString.asString(code[0]));
    }
}
