/*
 * Holds one parsed message: its header, source, destination, data and checksum byte. The fields
 * are set by the constructor and read through getters.
 */
package pl.pw.edek.adapter.protocol;

public class ObdMessage {

    private byte header;
    private byte source;
    private byte destination;
    private byte[] data;
    private byte crc;

    public ObdMessage(byte header, byte source, byte destination, byte[] data, byte crc) {
        this.header = header;
        this.source = source;
        this.destination = destination;
        this.data = data;
        this.crc = crc;
    }

    /**
     * Returns -1 when there is no data array, which tells it apart from an empty data part (0).
     */
    public int getDataLength() {
        return data == null ? -1 : data.length;
    }

    public byte getHeader() {
        return header;
    }

    public byte getSource() {
        return source;
    }

    public byte getDestination() {
        return destination;
    }

    public byte[] getData() {
        return data;
    }

    public byte getCrc() {
        return crc;
    }
}
