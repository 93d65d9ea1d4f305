package pl.pw.edek.adapter.protocol;

/**
 * Marks an ECU class that can only be reached over DS2; the class itself must declare it.
 */
public interface DS2ProtocolSupport {
}
