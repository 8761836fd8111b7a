/*
 * Null-safe emptiness check: null and zero-length strings both count as empty.
 */
package org.apache.kafka.extend.utils;

/**
 * String helpers.
 */
public class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
