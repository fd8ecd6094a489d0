// Stand-in for Google Mobile Ads (AdMob / Ad Manager): SDK start-up, version, and the switch a
// test uses to have every load answer no-fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    /** Ads are served while true; a test sets it false to have every load answer ERROR_CODE_NO_FILL. */
    public static volatile boolean fill = true;

    /**
     * Does nothing in this stub, unlike Google Mobile Ads, which starts the SDK.
     */
    public static void initialize(Context context) {
    }

    public static String getVersionString() {
        return "19.7.0";
    }

    /** Answers a load of ad unit adUnitId asynchronously on the main looper. */
    static void load(String adUnitId, final Runnable loaded, final IntHandler failed) {
        final int error = adUnitId == null || adUnitId.isEmpty() ? AdRequest.ERROR_CODE_INVALID_REQUEST
                : fill ? -1 : AdRequest.ERROR_CODE_NO_FILL;
        post(new Runnable() {
            @Override
            public void run() {
                if (error < 0) {
                    loaded.run();
                } else {
                    failed.handle(error);
                }
            }
        });
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    interface IntHandler {
        void handle(int code);
    }
}
