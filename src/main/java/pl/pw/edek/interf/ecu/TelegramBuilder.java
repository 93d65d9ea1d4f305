/*
 * Chains formatter layers into one, taking its addresses from the first layer. E.g. new
 * TelegramBuilder(wrapper, lin) formats payload P with lin into [node, len, P], then with wrapper
 * into [0xBA, node, len, P]. parse strips the 0xFA reply byte first, then the LIN header.
 */
package pl.pw.edek.interf.ecu;

/**
 * Chains formatters, outermost first: format applies them from the last to the first, parse from
 * the first to the last.
 */
public class TelegramBuilder extends TelegramFormatter {

  private final TelegramFormatter[] formatters;

  public TelegramBuilder(TelegramFormatter... formatters) {
    super(formatters[0].receiver, formatters[0].sender);
    this.formatters = formatters;
  }

  @Override
  public byte[] format(byte[] source) {
    byte[] result = source;
    for (int i = formatters.length - 1; i >= 0; i--) {
      result = formatters[i].format(result);
    }
    return result;
  }

  @Override
  public byte[] parse(byte[] telegram) {
    byte[] result = telegram;
    for (TelegramFormatter formatter : formatters) {
      result = formatter.parse(result);
    }
    return result;
  }
}
