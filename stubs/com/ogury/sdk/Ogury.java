// Stand-in for Ogury's SDK: start with an asset key, version, and the switch a test uses to have
// every load answer no-fill.
package com.ogury.sdk;

public class Ogury {
    /** Ads are served while true; a test sets it false to have every load answer error 2008 (no fill). */
    public static volatile boolean fill = true;

    private static volatile String assetKey;

    /**
     * Only the asset key is kept in this stub, unlike Ogury, which starts the SDK.
     */
    public static void start(OguryConfiguration configuration) {
        assetKey = configuration.assetKey;
    }

    public static String getSdkVersion() {
        return "5.0.6";
    }

    /** Whether start was called with an asset key. */
    public static boolean isStarted() {
        return assetKey != null && !assetKey.isEmpty();
    }
}
