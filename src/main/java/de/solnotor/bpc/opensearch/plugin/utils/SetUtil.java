package de.solnotor.bpc.opensearch.plugin.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Static helpers for sets.
 */
public class SetUtil {

    /**
     * Builds a mutable HashSet of the given values.
     */
    @SafeVarargs
    public static <T> Set<T> setOf(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
