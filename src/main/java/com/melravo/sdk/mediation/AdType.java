/*
 * Ad formats a placement can serve. The Vungle adapter handles both and passes a reward on only
 * for REWARDED_VIDEO.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * Constant names are read from the mediation instructions; the short id is sent in events.
 */
public enum AdType implements Proguard.Keep {
    INTERSTITIAL("I"),
    REWARDED_VIDEO("R");

    private final String shortId;

    AdType(String shortId) {
        this.shortId = shortId;
    }

    public String getShortId() {
        return shortId;
    }
}
