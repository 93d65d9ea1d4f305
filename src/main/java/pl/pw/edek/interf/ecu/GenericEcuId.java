/*
 * Both factories build a plain EcuId first and copy its fields, so the generic id holds what
 * EcuId.of gives plus ecuType and ecuName.
 */
package pl.pw.edek.interf.ecu;

/**
 * Id from the generic tables: besides the class to build, it names the module type and the ECU.
 */
public class GenericEcuId extends EcuId {

    public final EcuType ecuType;
    public final String ecuName;

    private GenericEcuId(EcuId id, EcuType ecuType, String ecuName) {
        super(id.sonetA, id.sonetH, id.vmdi, id.ds2HwId, id.ecuClass, id.description);
        this.ecuType = ecuType;
        this.ecuName = ecuName;
    }

    public static GenericEcuId of(String sonet, String vmdi, Class<? extends Ecu> ecuClass, EcuType ecuType, String ecuName, String description) {
        return new GenericEcuId(EcuId.of(sonet, vmdi, ecuClass, description), ecuType, ecuName);
    }

    /**
     * Same as the other factory, but passes no sonet to EcuId.of.
     */
    public static GenericEcuId of(String vmdi, Class<? extends Ecu> ecuClass, EcuType ecuType, String ecuName, String description) {
        return new GenericEcuId(EcuId.of(vmdi, ecuClass, description), ecuType, ecuName);
    }
}
