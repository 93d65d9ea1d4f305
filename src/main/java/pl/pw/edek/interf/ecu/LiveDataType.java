/*
 * Picks the display format: NUMERIC with two decimals, the others as whole numbers.
 */
package pl.pw.edek.interf.ecu;

/**
 * How a value is shown: a number, a yes/no flag (value above 0 is yes) or a choice whose value is
 * the raw choice key.
 */
public enum LiveDataType {
    NUMERIC, BOOLEAN, STRING
}
