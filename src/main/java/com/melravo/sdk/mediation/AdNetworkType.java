/*
 * Lists the supported ad networks, each paired with a one-letter short id. That id is the compact
 * key used in settings maps and auction events, and fromShortId turns an id back into its
 * constant.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

public enum AdNetworkType implements Proguard.Keep {
    FAN("F"),
    ADMOB("A"),
    GAM("G"),
    UNITY("U"),
    VUNGLE("V"),
    IRONSOURCE("I"),
    HYPRMX("H"),
    OGURY("O"),
    TEST("X"),
    FYBER("Y"),
    /**
     * AdUnitInfoDeserializer assigns this constant when a parsed unit has no network.
     */
    UKNOWN("N")
    ;

    private final String shortId;

    AdNetworkType(String shortId) {

        this.shortId = shortId;
    }

    public static AdNetworkType fromShortId(String shortId) {
        // Switching on a null String throws NullPointerException before any case is checked.
        switch (shortId) {
            case "F": return FAN;
            case "A": return ADMOB;
            case "G": return GAM;
            case "I": return IRONSOURCE;
            case "U": return UNITY;
            case "V": return VUNGLE;
            case "H": return HYPRMX;
            case "O": return OGURY;
            case "X": return TEST;
            case "Y": return FYBER;
            case "N": return UKNOWN;
        }

        // Any id outside the eleven listed cases ends here, including a wrong-case letter such as
        // "f".
        throw new IllegalStateException("Unknwon ad network: " + shortId);
    }

    public String getShortId() {
        return shortId;
    }
}
