package com.melravo.sdk.mediation;

import android.content.Context;

import com.melravo.sdk.UserPrefs;

public class PrivacyHelper {
    public static boolean isCalifornia(String countryCode, String userRegion) {
        // Both values must be present. Matching ignores case, so "us"/"CA" also matches.
        return userRegion != null && countryCode != null && countryCode.equalsIgnoreCase("US") && userRegion.equalsIgnoreCase("ca");
    }

    /**
     * Inside the match, NON_RESTRICTED gives "1YNN" and any other consent opts out of sale with
     * "1YYN". Everywhere else the result is "1---".
     */
    public static String buildCcpaString(Pam.PrivacyConsent consent, String countryCode, String userRegion) {
        if (isCalifornia(countryCode, userRegion)) {
            boolean consentGranted = consent == Pam.PrivacyConsent.NON_RESTRICTED;
            return String.format("1Y%sN", consentGranted ? "N" : "Y");
        } else {
            return "1---";
        }
    }

    public static String getCcpaString(Context context) {
        UserPrefs userPrefs = UserPrefs.getInstance(context);
        return buildCcpaString(Pam.getPrivacyConsent(), userPrefs.getCountryCode(), userPrefs.getUserRegion());
    }
}
