/*
 * Lazily created single instance that returns the server URL held in UserPrefs, reading it from
 * UserPrefs on every call rather than caching it.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import com.melravo.sdk.UserPrefs;

class SdkInfoProvider {
    private static SdkInfoProvider instance;

    private SdkInfoProvider() {
    }

    public static SdkInfoProvider getInstance() {
        if (instance == null) {
            instance = new SdkInfoProvider();
        }
        return instance;
    }

    String getServerUrl(Context context) {
        return readServerUrl(context);
    }

    private String readServerUrl(Context context) {
        return UserPrefs.getInstance(context).getOctopusUrl();
    }
}
