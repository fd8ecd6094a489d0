/*
 * A single static switch that every debug query reads at call time.
 */
package com.melravo.sdk.common;

/**
 * Process-wide debug switch. Off in production. Tests and debug tools turn it on to reach the
 * test hooks (Pam.reset, reinitForDebugging, mock auctions); while it is on, reported exceptions
 * become assertion failures instead of "E" events.
 */
public class DebugFlags {
    /**
     * A plain static field, so a change takes effect on the next call of either query below.
     */
    public static boolean enabled = false;

    /**
     * Follows enabled, so Logger.reportAssertionFailure throws instead of reporting back to
     * ErrorReporter, which would report the assertion again.
     */
    public static boolean isAssertEnabled() {
        return enabled;
    }

    /**
     * Development mode turns on the StrictMode logging in Pam.init.
     */
    public static boolean isDevelopment() {
        return enabled;
    }
}
