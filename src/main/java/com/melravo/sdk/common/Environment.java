/*
 * Fixed flags for debug output, debug environment and analytics, plus a server override that can
 * change at run time. All members are static.
 */
package com.melravo.sdk.common;

/**
 * Static settings of the environment the SDK runs in. Needs no Context, because Logger reads it
 * while its class initialises.
 */
public class Environment {
    /**
     * Compile-time constants, so the three getters below always return these values.
     */
    private static final boolean debuggable = false;
    private static final boolean debugEnvironment = false;
    private static final boolean enabled = true;
    /**
     * Volatile, so a URL set on one thread is seen by readers on others without locking.
     */
    private static volatile boolean overrideEnabled = false;
    private static volatile String overrideUrl = null;

    /**
     * Default for Logger's trace and debug output.
     */
    public static boolean isDebuggable() {
        return debuggable;
    }

    /**
     * A debug environment wipes the cached mediation instructions before every fetch.
     */
    public static boolean isDebugEnvironment() {
        return debugEnvironment;
    }

    /**
     * When false, analytics batches are dropped instead of posted.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isOverrideEnabled() {
        return overrideEnabled;
    }

    public static String getOverrideUrl() {
        return overrideUrl;
    }

    /**
     * Points the SDK at another server, e.g. "http://127.0.0.1:8080" (no trailing slash). A null
     * URL turns the override off again.
     */
    public static void setOverrideUrl(String url) {
        // The URL is written before the flag. A reader that sees the flag turned on by this call
        // therefore also sees this URL.
        overrideUrl = url;
        overrideEnabled = url != null;
    }
}
