/*
 * Builds the two engine ECU id tables when the class loads. A static block indexes a fixed set of
 * model classes by simple name. ids() then turns each generic MOTOR id from GenericEcuIdProvider
 * into an EcuId whose class is the model found under its ecuName, or else the generic class passed
 * in.
 */
package pl.pw.edek.interf.ecu;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.ecu.dde.GenericMotorEcu;
import pl.pw.edek.ecu.dde.GenericMotorEcuUds;
import pl.pw.edek.ecu.dde.d7x.D71N47A0;
import pl.pw.edek.ecu.dde.d7x.D73N57B0;
import pl.pw.edek.ecu.dde.diesel.D50M47A;
import pl.pw.edek.ecu.dde.diesel.D50M57A1;
import pl.pw.edek.ecu.dde.diesel.D50M57B1;
import pl.pw.edek.ecu.dde.diesel.DDE50K47;
import pl.pw.edek.ecu.dde.diesel2.D72N47A0;
import pl.pw.edek.ecu.dde.diesel2.D75BX7A0;
import pl.pw.edek.ecu.dde.diesel2.D83BX7C0;
import pl.pw.edek.ecu.dde.f.d7x.D70BX7A0;
import pl.pw.edek.ecu.dde.f.d7x.D73N57A0;
import pl.pw.edek.ecu.dme.msd8x.MSD80;

/**
 * Engine ECU ids for EcuDetector: every MOTOR id of GenericEcuIdProvider, bound to the model
 * class of the same name, the others to the generic motor class of their path. Keeping the other
 * engines in lets the SONET tell apart ids that share a VMDI with a model.
 */
public class MotorEcuIds {

    /**
     * Keyed by getSimpleName(), so a model is found only when its class name equals the id's
     * ecuName exactly; of two models with one simple name, the later one stays.
     */
    private static final Map<String, Class<? extends Ecu>> MODELS = new HashMap<>();

    static {
        // This block must stay above KWP and UDS: static initializers run in textual order, and if
        // those fields came first MODELS would still be empty and every id would get the generic
        // class.
        for (Class<? extends Ecu> model : Arrays.<Class<? extends Ecu>>asList(MSD80.class, D50M47A.class, D50M57A1.class, D50M57B1.class, DDE50K47.class,
                D71N47A0.class, D73N57B0.class, D72N47A0.class, D75BX7A0.class, D83BX7C0.class, D70BX7A0.class, D73N57A0.class)) {
            MODELS.put(model.getSimpleName(), model);
        }
    }

    /** SONET/VMDI ids of the "1A 80" identification. */
    public static final EcuId[] KWP = ids(new GenericEcuIdProvider().getEcusIds(EcuType.MOTOR), GenericMotorEcu.class);

    /** VMDI ids of the UDS "22 F1 50" identification. */
    public static final EcuId[] UDS = ids(new GenericEcuIdProvider().getEcusIdsUds(EcuType.MOTOR), GenericMotorEcuUds.class);

    private static EcuId[] ids(GenericEcuId[] genericIds, Class<? extends Ecu> generic) {
        EcuId[] ids = new EcuId[genericIds.length];
        for (int i = 0; i < ids.length; i++) {
            GenericEcuId g = genericIds[i];
            // E.g. an id named D73N57B0 gets D73N57B0.class, while a KWP name with no model gets
            // GenericMotorEcu.class.
            Class<? extends Ecu> ecuClass = MODELS.containsKey(g.ecuName) ? MODELS.get(g.ecuName) : generic;
            ids[i] = new EcuId(g.sonetA, g.sonetH, g.vmdi, null, ecuClass, g.ecuName);
        }
        return ids;
    }
}
