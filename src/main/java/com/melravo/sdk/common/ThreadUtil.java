/*
 * Sleeps for ms milliseconds; an interrupt ends the sleep early and is only printed, not rethrown.
 */
package com.melravo.sdk.common;

public class ThreadUtil {

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
