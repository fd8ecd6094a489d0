/*
 * Bridges the Google Mobile Ads SDK for the providers. It maps AdMob load error codes onto the
 * mediation AdError values, starts MobileAds at most once, and builds the AdRequest and
 * PublisherAdRequest objects that carry privacy extras and the under-age-of-consent tag. Both
 * builders read Pam's consent and UserPrefs when called, so each request reflects consent at build
 * time.
 */
package com.melravo.sdk.providers.admob;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.melravo.sdk.UserPrefs;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.mediation.PrivacyHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdMobHelper {

    static AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Any code other than these four becomes UNKNOWN.
     */
    static AdError toAdError(int admobErrorCode) {
        AdError error;
        switch (admobErrorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                error = AdError.INTERNAL_ERROR;
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                error = AdError.INVALID_REQUEST;
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                error = AdError.NETWORK_ERROR;
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                error = AdError.NO_FILL;
                break;
            default:
                error = AdError.UNKNOWN;
                break;
        }
        return error;
    }

    static void initialize(Context context) {
        // getAndSet returns the previous value, so of concurrent or repeated callers only the
        // first sees false and starts MobileAds.
        if (!initialized.getAndSet(true))
            MobileAds.initialize(context);
    }

    static AdRequest buildAdRequest(Context context, AppMediationSettings settings) {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Restricted consent takes priority and sends the value-1 extras even if the always-report
        // setting is on. Otherwise that setting alone decides whether the value-0 extras are sent,
        // and with it off no extras bundle is added.
        if (Pam.getPrivacyConsent() == Pam.PrivacyConsent.RESTRICTED) {
            Bundle extras = new Bundle();
            extras.putString("ndp", "1");
            extras.putInt("rdp", 1); //restricted data processing

            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else if(settings.getFeatureAlwaysReportAdmobPrivacy()){
            Bundle extras = new Bundle();
            extras.putString("ndp", "0");
            extras.putInt("rdp", 0);
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        // Applied whatever the consent branch above chose.
        if(UserPrefs.getInstance(context).isUserUnderAgeOfConsent()) {
            builder.setTagForUnderAgeOfConsent (1);
        }
        return builder.build();
    }

    static PublisherAdRequest buildPublisherAdRequest(Context context) {
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        // Unlike buildAdRequest, this method always attaches an extras bundle holding the CCPA
        // string, and it adds "ndp" only under restricted consent.
        Bundle extras = new Bundle();

        String ccpaPrivacyString = PrivacyHelper.getCcpaString(context);
        Logger.logDebug("GAM CCPA iab privacy string: " + ccpaPrivacyString);
        extras.putString("IABUSPrivacy_String", ccpaPrivacyString);
        if (Pam.getPrivacyConsent() == Pam.PrivacyConsent.RESTRICTED) {
            extras.putString("ndp", "1");

        }

        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        if(UserPrefs.getInstance(context).isUserUnderAgeOfConsent()) {
            builder.setTagForUnderAgeOfConsent (1);
        }
        return builder.build();
    }
    public static String  getVersion() {
        String version = "unknown";
        try {
           // Any Throwable, such as the ads SDK being absent at runtime, leaves "unknown".
           version = com.google.android.gms.ads.MobileAds.getVersionString();
        } catch (Throwable inner) {
        }
        return version;
    }
}
