/*
 * Pairs an adapter kind with a protocol implementation: the protocol decides the framing and the
 * serial settings, and the adapter kind decides which CarAdapter subclass carries it. Both public
 * methods go through the same createProtocol table, so a pair rejected there is rejected both for
 * port settings and for connecting. Adding a pair means adding one branch to that table, plus a
 * switch case if a new adapter class is needed.
 */
package pl.pw.edek.adapter;

import java.io.InputStream;
import java.io.OutputStream;

import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.DiagnosticProtocol;
import pl.pw.edek.adapter.protocol.DiagnosticProtocol.PortConfig;
import pl.pw.edek.adapter.protocol.ElmDCanFcHwProtocol;
import pl.pw.edek.adapter.protocol.ElmKwpProtocol;
import pl.pw.edek.adapter.protocol.ObdDCanEnetProtocol;
import pl.pw.edek.adapter.protocol.ObdDCanProtocol;
import pl.pw.edek.adapter.protocol.ObdDs2Protocol;
import pl.pw.edek.adapter.protocol.ObdKwpProtocol;
import pl.pw.edek.adapter.protocol.ProtocolType;

/**
 * Builds the adapter and protocol for an adapter type and protocol type.
 */
public class CarAdapterFactory {

    /**
     * The serial settings of the pair; null while either is still AUTODETECT. An unsupported pair
     * throws IllegalArgumentException.
     */
    public static PortConfig getPortConfig(AdapterType adapterType, ProtocolType protocolType) {
        // If either side is still unknown, no port settings can be fixed, so this returns null
        // instead of throwing.
        if (adapterType == AdapterType.AUTODETECT || protocolType == ProtocolType.AUTODETECT) {
            return null;
        }
        // A new protocol object is built only to read its settings and is then dropped.
        return createProtocol(adapterType, protocolType).getPortConfig();
    }

    /**
     * The adapter on the link's streams; the caller runs adapterInit next. An unsupported pair
     * throws IllegalArgumentException.
     */
    public static CarAdapter createAdapter(AdapterType adapterType, ProtocolType protocolType, AdapterProperties props,
                                           InputStream is, OutputStream os) {
        // Built first, so an unsupported pair throws before any adapter exists; the adapter's
        // constructor then links the protocol to itself.
        DiagnosticProtocol protocol = createProtocol(adapterType, protocolType);
        switch (adapterType) {
            case ELM327:
                return new ElmAdapter(is, os, protocol, props);
            case ENET:
                return new EnetAdapter(is, os, protocol, props);
            // Reached only for OBD_KDCAN, because createProtocol has already thrown for AUTODETECT
            // and for every unsupported kind.
            default:
                return new ObdKDCanAdapter(is, os, protocol, props);
        }
    }

    private static DiagnosticProtocol createProtocol(AdapterType adapterType, ProtocolType protocolType) {
        if (adapterType == AdapterType.ELM327 && protocolType == ProtocolType.DCAN) {
            return new ElmDCanFcHwProtocol();
        } else if (adapterType == AdapterType.ELM327 && protocolType == ProtocolType.KWP2000S) {
            return new ElmKwpProtocol();
        } else if (adapterType == AdapterType.ENET && protocolType == ProtocolType.DCAN) {
            return new ObdDCanEnetProtocol();
        } else if (adapterType == AdapterType.OBD_KDCAN && protocolType == ProtocolType.DCAN) {
            // The same D-CAN protocol class also serves DS2_KWP, differing only in the type passed
            // and in the K-line port settings.
            return new ObdDCanProtocol(ProtocolType.DCAN, ObdDCanProtocol.PORT_CONFIG);
        } else if (adapterType == AdapterType.OBD_KDCAN && protocolType == ProtocolType.DS2_KWP) {
            return new ObdDCanProtocol(ProtocolType.DS2_KWP, ObdDCanProtocol.PORT_CONFIG_KLINE);
        } else if (adapterType == AdapterType.OBD_KDCAN && protocolType == ProtocolType.KWP2000S) {
            return new ObdKwpProtocol();
        } else if (adapterType == AdapterType.OBD_KDCAN && protocolType == ProtocolType.DS2) {
            return new ObdDs2Protocol();
        }
        throw new IllegalArgumentException("Unsupported adapter and protocol: " + adapterType + "/" + protocolType);
    }
}
