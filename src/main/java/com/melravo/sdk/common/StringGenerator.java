/*
 * Builds random strings of a requested length from a fixed alphabet.
 */
package com.melravo.sdk.common;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random strings, e.g. placement tracking tokens.
 */
public class StringGenerator {
    /**
     * One shared SecureRandom serves every call.
     */
    private static final Random random = new SecureRandom();

    public enum AlphaBet {
        ALPHANUMERIC("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");

        private final String chars;

        AlphaBet(String chars) {
            this.chars = chars;
        }
    }

    public static String generate(AlphaBet alphaBet, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 alphabet characters. Length 0 gives
            // "", and a negative length makes the StringBuilder constructor throw.
            sb.append(alphaBet.chars.charAt(random.nextInt(alphaBet.chars.length())));
        }
        return sb.toString();
    }
}
