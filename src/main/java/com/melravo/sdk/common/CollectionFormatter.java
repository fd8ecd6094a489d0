/*
 * Joins maps and string collections into newline-separated text with no trailing newline. An empty
 * input gives "".
 */
package com.melravo.sdk.common;

import java.util.Collection;
import java.util.Map;

/**
 * Text forms of the traces and logs attached to error reports.
 */
public class CollectionFormatter {

    /**
     * One "key=value" line per entry, e.g. "SDK_version=2001008\nMI_version=9".
     */
    public static String format(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // The length check replaces a first-item flag, which works here because every
            // "key=value" line has at least "=".
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * One line per element, in iteration order.
     */
    public static String format(Collection<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            // Because the test is on length, leading empty items leave no blank lines: ["", "a"]
            // gives "a".
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(item);
        }
        return sb.toString();
    }
}
