/*
 * Turns enum constants into a set of their names that iterates in argument order.
 */
package pl.pw.btool.utils;

import java.util.LinkedHashSet;
import java.util.Set;

public class CollectionUtils {

    /**
     * The constants' names in the given order; a repeated constant is kept once.
     */
    public static Set<String> asOrderedStringSet(Enum<?>... values) {
        // LinkedHashSet keeps the order of first insertion, so (B, A, B) gives [B, A].
        Set<String> result = new LinkedHashSet<>();
        for (Enum<?> value : values) {
            result.add(value.name());
        }
        return result;
    }
}
