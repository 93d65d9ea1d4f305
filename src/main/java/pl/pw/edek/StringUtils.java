/*
 * Static text helpers that join a list of strings with a delimiter and map Polish letters with
 * diacritics to plain ASCII letters.
 */
package pl.pw.edek;

import java.util.List;

public class StringUtils {

    /**
     * The list must hold at least one element, because the first one is read unconditionally; for
     * example, ["a", "b", "c"] joined with "," gives "a,b,c".
     */
    public static String join(List<String> strings, String delimiter) {
        if (strings.size() == 1) {
            return strings.get(0);
        }
        StringBuilder sb = new StringBuilder(strings.size() * 2);
        sb.append(strings.get(0));
        for (int i = 1; i < strings.size(); i++) {
            sb.append(delimiter).append(strings.get(i));
        }
        return sb.toString();
    }

    public static String replaceDiacratics(String s){
        if (s == null) {
            return null;
        }
        // Upper- and lower-case letters are mapped separately, one replaceAll pass per letter, so
        // "Łódź" becomes "Lodz".
        return s.replaceAll("Ą", "A")
                .replaceAll("Ę", "E")
                .replaceAll("Ł", "L")
                .replaceAll("Ż", "Z")
                .replaceAll("Ź", "Z")
                .replaceAll("Ó", "O")
                .replaceAll("Ń", "N")
                .replaceAll("Ś", "S")
                .replaceAll("Ć", "C")
                .replaceAll("ą", "a")
                .replaceAll("ę", "e")
                .replaceAll("ł", "l")
                .replaceAll("ż", "z")
                .replaceAll("ź", "z")
                .replaceAll("ó", "o")
                .replaceAll("ń", "n")
                .replaceAll("ś", "s")
                .replaceAll("ć", "c");
    }
}
