/*
 * Holds how one ECU variant is recognised and which Ecu class handles it, with one factory method
 * per identification scheme. Entries built by the of methods carry a VMDI and, in the
 * four-argument form, a SONET either as text or as bytes. ofDs2 and ofKwpOld fill only ds2HwId and
 * the class, leaving the other match fields null.
 */
package pl.pw.edek.interf.ecu;

import pl.pw.edek.HexString;

public class EcuId {

    public final String sonetA;
    public final byte[] sonetH;
    public final byte[] vmdi;
    public final String ds2HwId;

    public final Class<? extends Ecu> ecuClass;
    public final String description;

    public EcuId(String sonetA, byte[] sonetH, byte[] vmdi, String ds2HwId, Class<? extends Ecu> ecuClass, String description) {
        this.sonetA = sonetA;
        this.sonetH = sonetH;
        this.vmdi = vmdi;
        this.ecuClass = ecuClass;
        this.description = description;
        this.ds2HwId = ds2HwId;
    }

    public static EcuId of(String sonet, String vmdi, Class<? extends Ecu> ecuClass, String description) {

        String sonetA;
        byte[] sonetH;
        // A SONET written as ".AB." or starting with "-" is kept as text with all dots removed, so
        // ".AB." becomes "AB" and "-AB" stays "-AB". Any other value is parsed as hex bytes.
        if (sonet != null && ((sonet.startsWith(".") && sonet.endsWith(".")) || sonet.startsWith("-"))) {
            sonetA = sonet.replaceAll("\\.", "");
            sonetH = null;
        } else {
            sonetA = null;
            sonetH = HexString.toBytes(sonet);
        }

        byte[] vmdiHex = HexString.toBytes(vmdi);
        return new EcuId(sonetA, sonetH, vmdiHex, null, ecuClass, description);
    }

    public static EcuId of(String vmdi, Class<? extends Ecu> ecuClass, String description) {

        byte[] vmdiB = HexString.toBytes(vmdi);
        return new EcuId(null, null, vmdiB, null, ecuClass, description);
    }

    public static EcuId ofDs2(String hwId, Class<? extends Ecu> ecuClass) {

        return new EcuId(null, null, null, hwId, ecuClass, null);
    }

    public static EcuId ofKwpOld(String hwIdDiagIdx, Class<? extends Ecu> ecuClass) {

        // Stores the combined hardware ID and diagnostic index in ds2HwId, because identKwpOld
        // compares that four-character string against the same field.
        return new EcuId(null, null, null, hwIdDiagIdx, ecuClass, null);
    }
}
