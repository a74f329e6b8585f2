/*
 * Checks strings for null, empty or blank values, and joins int arrays with a separator.
 */
package com.sytezo.frameworks.utilities;

public class StringUtil {
    /**
     * Whitespace counts as content here, so " " gives false, while hasValue treats it as empty.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * True when the value holds something other than whitespace.
     */
    public static boolean hasValue(String value) {
        return value != null && value.trim().length() > 0;
    }

    /**
     * For example, {3, 7, 12} joined with "," gives "3,7,12".
     */
    public static String join(int[] values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // The separator goes before every element but the first, and an empty array gives an
            // empty string.
            if (i > 0)
                builder.append(separator);
            builder.append(values[i]);
        }
        return builder.toString();
    }
}
