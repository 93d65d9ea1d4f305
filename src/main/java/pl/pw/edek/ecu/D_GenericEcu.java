/*
 * Wraps a module whose EcuType is unknown when it is built, so it passes null to BasicEcu; the
 * identification fills the type in later.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;

/**
 * E-series module known only from the generic tables; its type is set from the identification.
 */
public class D_GenericEcu extends BasicEcu {

    public D_GenericEcu(CarAdapter adapter) {
        super(adapter, null);
    }
}
