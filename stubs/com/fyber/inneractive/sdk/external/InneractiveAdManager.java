// Stand-in for Fyber Marketplace's SDK manager: initialize completes on the main looper; privacy
// and user settings change nothing here; the switch a test uses to have every ad request answer no-fill.
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InneractiveAdManager {
    /** Ads are served while true; a test sets it false to have every request answer NO_FILL. */
    public static volatile boolean fill = true;

    private static volatile boolean initialized;

    public static void initialize(Context context, final String appId, final OnFyberMarketplaceInitializedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                boolean ok = appId != null && !appId.isEmpty();
                initialized = ok;
                listener.onFyberMarketplaceInitialized(ok ? OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY
                        : OnFyberMarketplaceInitializedListener.FyberInitStatus.FAILED);
            }
        });
    }

    public static boolean wasInitialized() {
        return initialized;
    }

    public static void setGdprConsent(boolean consent) {
    }

    public static void setUSPrivacyString(String value) {
    }

    public static void setUserId(String id) {
    }

    public static String getVersion() {
        // A fixed value here; the real manager reports the version of the SDK in use.
        return "7.8.1";
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
