/*
 * Frames a payload as a LIN telegram for its node and unframes the reply, reading the length byte
 * as unsigned.
 */
package pl.pw.edek.interf.ecu;

import java.util.Arrays;

/**
 * LIN telegram to a slave: its node address, the payload length, the payload. The reply has the
 * same layout; a reply shorter than its length byte announces yields an empty array.
 */
public class TelegramFormatterLin extends TelegramFormatter {

  public TelegramFormatterLin(int receiverEcuAddress, int senderAddress) {
    super(receiverEcuAddress, senderAddress);
  }

  @Override
  public byte[] format(byte[] source) {
    byte[] dst = new byte[source.length + 2];
    dst[0] = (byte) receiver;
    // Only the low eight bits of the length are kept, so a payload over 255 bytes gets a wrapped
    // count.
    dst[1] = (byte) source.length;
    System.arraycopy(source, 0, dst, 2, source.length);
    return dst;
  }

  @Override
  public byte[] parse(byte[] lin) {
    if (lin.length < 2 || lin.length < 2 + (lin[1] & 0xFF)) {
      return new byte[0];
    }
    // E.g. [0x40, 0x02, 0x11, 0x22, 0x33] gives [0x11, 0x22]; bytes past the announced length are
    // dropped.
    return Arrays.copyOfRange(lin, 2, 2 + (lin[1] & 0xFF));
  }
}
