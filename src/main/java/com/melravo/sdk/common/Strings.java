/*
 * Small static string helpers.
 */
package com.melravo.sdk.common;

public class Strings {
    /**
     * A separator is appended after every element, including the last: ["a","b"] with "," gives
     * "a,b,", and an empty array gives "".
     */
    public static String join(String[] strings, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String s : strings) {
            sb.append(s).append(separator);
        }
        return sb.toString();
    }

    public static boolean isEmpty(String s) {
        // Only null and the exact empty string count as empty, so " " does not.
        return s == null ? true : s.equals("");
    }

    public static String nullToEmpty(String source) {
        return source != null ? source : "";
    }
}
