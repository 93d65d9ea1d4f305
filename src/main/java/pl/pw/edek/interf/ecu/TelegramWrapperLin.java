/*
 * Wraps a LIN telegram in a pass-through request to its CAN master and unwraps the positive reply.
 */
package pl.pw.edek.interf.ecu;

import java.util.Arrays;

/**
 * Request to a CAN master to pass a LIN telegram to its bus: service 0xBA (a system supplier
 * service id) followed by the telegram. The positive reply, 0xFA, carries the slave's reply
 * telegram.
 */
public class TelegramWrapperLin extends TelegramFormatter {

  private static final byte LIN_PASS_THROUGH = (byte) 0xBA;

  public TelegramWrapperLin(int masterEcuAddress, int senderAddress) {
    super(masterEcuAddress, senderAddress);
  }

  @Override
  public byte[] format(byte[] lin) {
    byte[] dst = new byte[lin.length + 1];
    dst[0] = LIN_PASS_THROUGH;
    System.arraycopy(lin, 0, dst, 1, lin.length);
    return dst;
  }

  @Override
  public byte[] parse(byte[] reply) {
    // 0xBA + 0x40 is 0xFA, the usual positive-reply id. An empty, negative or other reply yields
    // an empty array, which TelegramFormatterLin.parse then also turns into an empty array.
    if (reply.length == 0 || reply[0] != (byte) (LIN_PASS_THROUGH + 0x40)) {
      return new byte[0];
    }
    return Arrays.copyOfRange(reply, 1, reply.length);
  }
}
