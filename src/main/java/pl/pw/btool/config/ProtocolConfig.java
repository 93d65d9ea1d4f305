/*
 * Immutable value describing one connection attempt. Equality and hashing cover all six fields, so
 * candidates can be compared or kept without duplicates in sets and maps. toString gives a short
 * label and adds the address only for network links.
 */
package pl.pw.btool.config;

import java.util.Objects;

import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.ProtocolType;

/**
 * One candidate way to reach the car: link, adapter, protocol, adapter options and, for a
 * network link, the adapter's address.
 */
public class ProtocolConfig {
    private final ConnectionType connType;
    private final AdapterType adapterType;
    private final ProtocolType protocolType;
    private final AdapterProperties adapterProps;
    /**
     * Printed only for NET links, but it takes part in equality for every link. Two configs that
     * differ only in a leftover address are therefore not equal.
     */
    private final String netAdapterIp;
    private final int netAdapterPort;

    public ProtocolConfig(ConnectionType connType, AdapterType adapterType, ProtocolType protocolType,
                          AdapterProperties adapterProps, String netAdapterIp, int netAdapterPort) {
        this.connType = connType;
        this.adapterType = adapterType;
        this.protocolType = protocolType;
        this.adapterProps = adapterProps;
        this.netAdapterIp = netAdapterIp;
        this.netAdapterPort = netAdapterPort;
    }

    public ConnectionType getConnType() {
        return connType;
    }

    public AdapterType getAdapterType() {
        return adapterType;
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public AdapterProperties getAdapterProps() {
        return adapterProps;
    }

    public String getNetAdapterIp() {
        return netAdapterIp;
    }

    public int getNetAdapterPort() {
        return netAdapterPort;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProtocolConfig)) return false;
        ProtocolConfig that = (ProtocolConfig) o;
        // Enums compare by identity; the properties and the address go through Objects.equals, so
        // a null matches only another null.
        return netAdapterPort == that.netAdapterPort && connType == that.connType
                && adapterType == that.adapterType && protocolType == that.protocolType
                && Objects.equals(adapterProps, that.adapterProps)
                && Objects.equals(netAdapterIp, that.netAdapterIp);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, which keeps the equals/hashCode
        // contract for hash-based collections.
        return Objects.hash(connType, adapterType, protocolType, adapterProps, netAdapterIp, netAdapterPort);
    }

    @Override
    public String toString() {
        // A NET config gives "NET/adapter/protocol props host:port"; any other link stops after
        // the properties, e.g. "USB/adapter/protocol props".
        return connType + "/" + adapterType + "/" + protocolType + " " + adapterProps
                + (connType == ConnectionType.NET ? " " + netAdapterIp + ":" + netAdapterPort : "");
    }
}
