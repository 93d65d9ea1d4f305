/*
 * Turns a decoded value into display text; an implementation may use either form.
 */
package pl.pw.edek.interf.livedata;

/**
 * Text of a value, from its raw and its scaled form.
 */
public interface LiveDataFormatter {

    String format(int rawValue, double realValue);
}
