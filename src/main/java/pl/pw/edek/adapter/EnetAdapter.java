/*
 * The ENET gateway adapter, which keeps all of ObdKDCanAdapter's behaviour, including framing and
 * polling, and changes only the type it reports.
 */
package pl.pw.edek.adapter;

import java.io.InputStream;
import java.io.OutputStream;

import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.DiagnosticProtocol;

/**
 * ENET gateway over TCP: raw frames like the K+DCAN cable, whole frames at a time.
 */
public class EnetAdapter extends ObdKDCanAdapter {

    /**
     * Adds no state of its own and passes everything to the parent constructor.
     */
    public EnetAdapter(InputStream is, OutputStream os, DiagnosticProtocol protocol, AdapterProperties config) {
        super(is, os, protocol, config);
    }

    @Override
    public AdapterType getAdapterType() {
        return AdapterType.ENET;
    }
}
