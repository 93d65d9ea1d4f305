/*
 * decode returns the very String it is given, null included, and does no conversion or check on
 * its content.
 */
package pl.pw.btool.calc;

/**
 * STAND-IN, not a Base64 decoder. The app keeps one of its own strings (the support e-mail
 * recipient, utils/ProblemReporter) as a Base64 literal; this project decodes none of them, so
 * decode hands its argument back unchanged.
 */
public class Base64Util {

    public String decode(String text) {
        return text;
    }
}
