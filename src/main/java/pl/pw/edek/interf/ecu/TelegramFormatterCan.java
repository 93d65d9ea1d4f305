package pl.pw.edek.interf.ecu;

public class TelegramFormatterCan extends TelegramFormatter {

  public TelegramFormatterCan(int receiverEcuAddress, int senderAddress) {
    super(receiverEcuAddress, senderAddress);
  }

  @Override
  public byte[] format(byte[] source) {
    return format(receiver, sender, source);
  }

  @Override
  public byte[] parse(byte[] can) {
    if (can == null || can.length == 0) return can;
    // Any telegram has its three header bytes and at least one more: a length or a data byte.
    if (can.length < 4) return new byte[0];
    byte addr1 = can[1];
    byte addr2 = can[2];
    // The low six bits of the first byte carry the length.
    int len = (can[0] & 0x3F);
    int skip = 3;
    // zero length in the header means the length is in the next byte
    if (len == 0) {
      len = can[3] & 0xFF;
      skip++;
    }
    // A telegram shorter than its header announces yields an empty array. Bytes past the payload
    // are ignored.
    if (can.length < (skip+len)) {
      return new byte[0];
    }
    byte[] res = new byte[len];
    System.arraycopy(can, skip, res, 0, len);
    return res;
  }

  /**
   * Payloads up to 63 bytes put their length in the low six bits of 0x80. Longer ones leave those
   * bits zero and add a length byte, which holds at most 255. Example: a 5-byte payload gives 85
   * rr ss plus the payload, 8 bytes.
   */
  public static byte[] format(int receiverEcuAddress, int senderAddress, byte[] source) {
    byte[] dst;
    if (source.length > 63) {
      dst = new byte[source.length + 4];
      dst[0] = (byte) 0x80;
      dst[1] = (byte) receiverEcuAddress;
      dst[2] = (byte) senderAddress;
      dst[3] = (byte) source.length;
      System.arraycopy(source, 0, dst, 4, source.length);
    } else {
      dst = new byte[source.length + 3];
      dst[0] = (byte) ((source.length) | 0x80);
      dst[1] = (byte) receiverEcuAddress;
      dst[2] = (byte) senderAddress;
      System.arraycopy(source, 0, dst, 3, source.length);
    }
    return dst;
  }

}
