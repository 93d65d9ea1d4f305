/*
 * Base for one layer of telegram framing: subclasses supply format and parse, and TelegramBuilder
 * relies on parse undoing format when it runs the layers in reverse order.
 */
package pl.pw.edek.interf.ecu;

/**
 * Puts a request into the telegram of one bus layer and takes the payload out of the reply.
 */
public abstract class TelegramFormatter {

  protected final int receiver;
  protected final int sender;

  public TelegramFormatter(int receiverEcuAddress, int senderAddress) {
    this.receiver = receiverEcuAddress;
    this.sender = senderAddress;
  }

  public abstract byte[] format(byte[] source);

  public abstract byte[] parse(byte[] telegram);
}
