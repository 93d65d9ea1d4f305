/*
 * Works out which Ecu subclass handles the ECU at an address. It sends an identification request
 * suited to the adapter's protocol and matches fields of the reply against EcuId tables. identify
 * chooses the path from the protocol type: DS2 and DS2_KWP match a hardware ID string. Other
 * protocols first try an identification telegram matched by VMDI and then SONET, and if that
 * throws EcuException they try a UDS read matched by VMDI alone. Each path returns an OK result
 * naming the matched class, a generic motor ECU class when nothing matches at address 0x12, or an
 * error result otherwise. Decoded fields are also printed to standard output.
 */
package pl.pw.edek.interf.ecu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.ecu.dde.GenericMotorEcu;
import pl.pw.edek.ecu.dde.GenericMotorEcuDs2;
import pl.pw.edek.ecu.dde.GenericMotorEcuDs2Kwp;
import pl.pw.edek.ecu.dde.GenericMotorEcuUds;
import pl.pw.edek.interf.EcuIdentJobResult;
import pl.pw.edek.interf.GenericEcuIdentJobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;

public class EcuDetector {

    /**
     * Payload given to the telegram formatter in ident, which produces the telegram that is
     * actually sent.
     */
    private static final byte[] IDENT_REQ = HexString.toBytes("1A 80");
    /**
     * Bytes 1 and 2 are overwritten per request with the ECU address and the tester address.
     */
    private static final byte[] IDENT_UDS_TEMPL = HexString.toBytes("83 12 F1 22 F1 50");
    /**
     * Byte 0 is overwritten with the ECU address. Callers clone the templates first, so the shared
     * static arrays keep their contents across requests.
     */
    private static final byte[] IDENT_DS2_TEMPL = HexString.toBytes("12 04 00");
    /**
     * Bytes 1 and 2 of a clone are overwritten with the ECU address and the tester address.
     */
    private static final byte[] IDENT_KWP_OLD_TEMPL = HexString.toBytes("81 12 F1 A2");

    /**
     * Supplies default ID tables for the ECU type when ecuIds or ecuIdsUds is null or empty. The
     * DS2 and old KWP tables have no such fallback.
     */
    private final GenericEcuIdProvider genericEcuIdProvider = new GenericEcuIdProvider();

    private final EcuId[] ecuIds;
    private final EcuId[] ecuIdsUds;
    private final EcuId[] ecuIdsDs2;
    private final EcuId[] ecuIdsKwpOld;

    /**
     * ecuIds feeds ident, ecuIdsUds feeds identUds, ecuIdsDs2 feeds identDs2, and ecuIdsKwpOld
     * feeds identKwpOld. The arrays are stored as given.
     */
    public EcuDetector(EcuId[] ecuIds, EcuId[] ecuIdsUds, EcuId[] ecuIdsDs2, EcuId[] ecuIdsKwpOld) {
        this.ecuIds = ecuIds;
        this.ecuIdsUds = ecuIdsUds;
        this.ecuIdsDs2 = ecuIdsDs2;
        this.ecuIdsKwpOld = ecuIdsKwpOld;
    }

    public EcuIdentJobResult identify(CarAdapter adapter, EcuType ecuType, byte ecuAddress, byte masterAddress, byte testerAddress)
            throws IOException, EcuException {

        if (ProtocolType.DS2_KWP == adapter.getProtocol().getType()) {
            return identKwpOld(adapter, ecuAddress, testerAddress);
        } else if (ProtocolType.DS2 == adapter.getProtocol().getType()) {
            return identDs2(adapter, ecuAddress, testerAddress);
        } else {
            try {
                // A non-empty configured table takes precedence over the provider's defaults.
                EcuId[] ids = ecuIds == null || ecuIds.length == 0 ? genericEcuIdProvider.getEcusIds(ecuType) : ecuIds;
                return ident(ids, adapter, ecuAddress, masterAddress, testerAddress);
            } catch (EcuException e) {
                // Any EcuException from the first attempt leads here, including the one ident
                // throws for an empty table, and identification is retried the UDS way.
                EcuId[] ids = ecuIdsUds == null || ecuIdsUds.length == 0 ? genericEcuIdProvider.getEcusIdsUds(ecuType) : ecuIdsUds;
                return identUds(ids, adapter, ecuAddress, testerAddress);
            }
        }
    }

    private EcuIdentJobResult ident(EcuId[] ecuIds, CarAdapter carAdapter, byte ecuAddress, byte masterAddress, byte testerAddress)
            throws EcuException, IOException {

        if (ecuIds == null || ecuIds.length == 0) {
            throw new EcuException("Unknown ECU");
        }

        TelegramFormatter formatter;
        // masterAddress is a signed byte, so only 0x01 to 0x7F select the chained formatter that
        // reaches the ECU through the master. Zero or negative values build a single CAN formatter
        // addressed to the ECU itself.
        if (masterAddress > 0) {
            formatter = new TelegramBuilder(
                    new TelegramFormatterCan(masterAddress, testerAddress),
                    new TelegramWrapperLin(masterAddress, testerAddress),
                    new TelegramFormatterLin(ecuAddress, testerAddress));
        } else {
            formatter = new TelegramBuilder(new TelegramFormatterCan(ecuAddress, testerAddress));
        }

        byte[] identCmd = formatter.format(IDENT_REQ);
        // Expects a 17-byte reply. The formatter's parse yields identResponse, whose bytes 10-11
        // are read as VMDI and 12-13 as SONET.
        byte[] response = carAdapter.sendReceive(identCmd, 17);
        byte[] identResponse = formatter.parse(response);

        byte[] vmdi = new byte[]{identResponse[10], identResponse[11]};
        byte[] sonetH = new byte[]{identResponse[12], identResponse[13]};
        // SONET is kept both as two characters, used for suffix matching, and as raw bytes, used
        // for exact matching.
        String sonetA = "" + (char) sonetH[0] + (char) sonetH[1];
        String sonetHex = HexString.asString(sonetH);
        String vmdiStr = HexString.asString(vmdi);

        System.out.println("\nSONET\t" + sonetA + " / " + sonetHex);
        System.out.println("VMDI\t" + vmdiStr);
        String info = String.format("%s(%s) / %s", sonetA, sonetHex, vmdiStr);

        // A unique VMDI match wins outright. Otherwise the VMDI candidates, possibly none, are
        // filtered by SONET, so an entry with a different VMDI is never found through SONET.
        List<EcuId> candidates = findByVmdi(ecuIds, vmdi);
        if (candidates.size() == 1) {
            return identResult(candidates.get(0), info, identCmd, response);
        }

        candidates = findBySonet(candidates, sonetA, sonetH);
        if (candidates.size() == 1) {
            return identResult(candidates.get(0), info, identCmd, response);
        }

        // Address 0x12 falls back to GenericMotorEcu with an OK status. This branch returns the
        // parsed identResponse, while the error branch below returns the raw reply.
        if (ecuAddress == 0x12) {
            return new EcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, "Unknown ECU", identCmd, identResponse, GenericMotorEcu.class, info);
        }

        return new EcuIdentJobResult(JobStatus.ERROR, ResponseStatus.ERROR_GENERAL, "Unknown ECU", identCmd, response, null, HexString.asString(response));
    }

    private EcuIdentJobResult identUds(EcuId[] ecuIds, CarAdapter carAdapter, byte ecuAddress, byte testerAddress)
            throws EcuException, IOException {

        if (ecuIds == null || ecuIds.length == 0) {
            throw new EcuException("No ECU IDs defined");
        }

        byte[] identCmd = IDENT_UDS_TEMPL.clone();
        identCmd[1] = ecuAddress;
        identCmd[2] = testerAddress;
        byte[] response = null;
        // Makes up to three attempts and stops once byte 2 of the reply equals the ECU address.
        // After three mismatches the last reply is used anyway.
        for (int i = 0; i < 3; i++) {
            response = carAdapter.sendReceive(identCmd, 9);
            if (response[2] == ecuAddress) {
                break;
            }
        }
        // The UDS VMDI is three bytes, so only table entries with a three-byte VMDI can match in
        // findByVmdi.
        byte[] vmdi = new byte[]{response[6], response[7], response[8]};
        String vmdiStr = HexString.asString(vmdi);
        System.out.println("\nVMDI\t" + vmdiStr);

        List<EcuId> candidates = findByVmdi(ecuIds, vmdi);
        if (candidates.size() == 1) {
            return identResult(candidates.get(0), vmdiStr, identCmd, response);
        }

        if (ecuAddress == 0x12) {
            return new EcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, "Unknown ECU", identCmd, response, GenericMotorEcuUds.class, vmdiStr);
        }

        return unknownEcuResult(identCmd, response);
    }

    private EcuIdentJobResult identResult(EcuId ecuId, String info, byte[] identCmd, byte[] response) {
        // GenericEcuId entries also carry an ECU type and name, which are passed into the richer
        // GenericEcuIdentJobResult.
        if (ecuId instanceof GenericEcuId) {
            GenericEcuId genericEcuId = (GenericEcuId) ecuId;
            return new GenericEcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, null, identCmd, response, ecuId.ecuClass, info, genericEcuId.ecuType,
                    genericEcuId.ecuName);
        } else {
            return new EcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, null, identCmd, response, ecuId.ecuClass, info);
        }
    }

    private EcuIdentJobResult unknownEcuResult(byte[] identCmd, byte[] response) {
        return new EcuIdentJobResult(JobStatus.ERROR, ResponseStatus.ERROR_GENERAL, "Unknown ECU", identCmd, response, null, HexString.asString(response));
    }

    private EcuIdentJobResult identDs2(CarAdapter carAdapter, byte ecuAddress, byte testerAddress) throws EcuException, IOException {

        byte[] identCmd = IDENT_DS2_TEMPL.clone();
        identCmd[0] = ecuAddress;
        byte[] response = carAdapter.sendReceive(identCmd, 12);
        // The hardware ID is bytes 10 and 11 of the 12-byte reply, read as two characters.
        String hwId = "" + (char) response[10] + (char) response[11];
        System.out.println("\nHW_ID\t" + hwId);

        List<EcuId> candidates = findByHwId(ecuIdsDs2, hwId);
        if (candidates.size() == 1) {
            return new EcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, null, identCmd, response, candidates.get(0).ecuClass, hwId);
        }

        if (ecuAddress == 0x12) {
            // Unlike the matched case, the info string here is the whole reply in hex.
            return new EcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, "Unknown ECU", identCmd, response, GenericMotorEcuDs2.class,
                    HexString.asString(response));
        }

        return unknownEcuResult(identCmd, response);
    }

    private EcuIdentJobResult identKwpOld(CarAdapter carAdapter, byte ecuAddress, byte testerAddress) throws EcuException, IOException {

        byte[] identCmd = IDENT_KWP_OLD_TEMPL.clone();
        identCmd[1] = ecuAddress;
        identCmd[2] = testerAddress;
        byte[] response = carAdapter.sendReceive(identCmd, 17);
        // The match key is the hardware ID followed by the diagnostic index: "AB" and "CD" give
        // "ABCD", compared with strings built by EcuId.ofKwpOld. A matched result's info keeps
        // only the hardware ID.
        String hwId = "" + (char) response[11] + (char) response[12];
        String diagIdx = "" + (char) response[15] + (char) response[16];

        System.out.println("\nHW_ID\t" + hwId);
        System.out.println("DIAG_INDEX\t" + diagIdx);

        List<EcuId> candidates = findByHwId(ecuIdsKwpOld, hwId + diagIdx);
        if (candidates.size() == 1) {
            return new EcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, null, identCmd, response, candidates.get(0).ecuClass, hwId);
        }

        if (ecuAddress == 0x12) {
            return new EcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, "Unknown ECU", identCmd, response, GenericMotorEcuDs2Kwp.class,
                    HexString.asString(response));
        }

        return unknownEcuResult(identCmd, response);
    }


    private static List<EcuId> findByVmdi(EcuId[] ecuIds, byte[] vmdi) {

        List<EcuId> result = new ArrayList<>();
        for (EcuId e : ecuIds) {
            // A match needs the same length and every byte equal, so tables of two-byte and
            // three-byte VMDIs never match each other's replies.
            if (e.vmdi.length == vmdi.length) {
                int i = 0;
                for (; i < vmdi.length; i++) {
                    if (e.vmdi[i] != vmdi[i]) {
                        break;
                    }
                }
                // i reaches vmdi.length only when the inner loop ran to the end without breaking.
                if (i >= vmdi.length) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    private static List<EcuId> findBySonet(List<EcuId> ecuIds, String sonetA, byte[] sonetH) {

        List<EcuId> result = new ArrayList<>();
        for (EcuId e : ecuIds) {
            // A candidate matches when its two raw SONET bytes are the same, or when its character
            // form ends with the received two characters; a stored "-AB" therefore matches "AB".
            if ((e.sonetH != null && e.sonetH[0] == sonetH[0] && e.sonetH[1] == sonetH[1]) || (e.sonetA != null && e.sonetA.endsWith(sonetA))) {
                result.add(e);
            }
        }
        return result;
    }

    private static List<EcuId> findByHwId(EcuId[] ecuIds, String hwId) {

        List<EcuId> result = new ArrayList<>();
        for (EcuId e : ecuIds) {
            // Requires exact string equality; entries without a hardware ID are skipped.
            if (e.ds2HwId != null && e.ds2HwId.equals(hwId)) {
                result.add(e);
            }
        }
        return result;
    }
}
