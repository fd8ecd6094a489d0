/*
 * Chooses and builds the ad adapter for one ad unit. It wraps the activity, ad type, network, ids
 * and mediation settings in a ProviderConfig, then switches on the network, and for some networks
 * on the ad type, to construct the matching provider. Any case without a provider, and any
 * Throwable thrown while constructing one, ends in a NoFillAdProvider, so callers never receive
 * null.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;

import com.melravo.sdk.config.ProviderConfig;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.providers.admob.AdmobInterstitialProvider;
import com.melravo.sdk.providers.admob.AdmobRewardedVideoProvider;
import com.melravo.sdk.providers.facebook.FacebookInterstitialProvider;
import com.melravo.sdk.providers.facebook.FacebookRewardedVideoProvider;
import com.melravo.sdk.providers.fyber.FyberFullScreenAdProvider;
import com.melravo.sdk.providers.hyprmx.HyprmxFullScreenAdProvider;
import com.melravo.sdk.providers.ironsource.IronSourceInterstitialProvider;
import com.melravo.sdk.providers.ironsource.IronSourceRewardedVideoProvider;
import com.melravo.sdk.providers.ogury.OguryFullScreenAdProvider;
import com.melravo.sdk.providers.unity.UnityFullScreenAdProvider;
import com.melravo.sdk.providers.vungle.VungleFullScreenAdProvider;

public class ProviderFactory {
    static AdAdapter createProvider(Activity activity, AdUnitInfo adUnitInfo, AppMediationSettings appMediationSettings) {
        // Built outside the try, so an exception from ProviderConfig reaches the caller instead of
        // becoming a NoFillAdProvider.
        ProviderConfig providerConfig = new ProviderConfig(activity,
                adUnitInfo.adType,
                adUnitInfo.network,
                adUnitInfo.appId,
                adUnitInfo.unitId,
                appMediationSettings);
        try {
            // A null network makes this switch throw a NullPointerException, which the catch turns
            // into a NoFillAdProvider.
            switch (adUnitInfo.network) {
                case VUNGLE:
                    return new VungleFullScreenAdProvider(providerConfig);
                // ADMOB and GAM share the Admob providers.
                case ADMOB:
                case GAM:
                    switch (adUnitInfo.adType) {
                        case REWARDED_VIDEO:
                            return new AdmobRewardedVideoProvider(providerConfig);
                        case INTERSTITIAL:
                            return new AdmobInterstitialProvider(providerConfig);
                    }
                    // An ad type other than REWARDED_VIDEO or INTERSTITIAL breaks out here and
                    // gets a NoFillAdProvider; the same holds for FAN and IRONSOURCE below.
                    break;
                // VUNGLE, UNITY, HYPRMX, FYBER and OGURY each use one full-screen provider
                // whatever the ad type.
                case UNITY:
                    return new UnityFullScreenAdProvider(providerConfig);
                case FAN:
                    switch (adUnitInfo.adType) {
                        case REWARDED_VIDEO:
                            return new FacebookRewardedVideoProvider(providerConfig);
                        case INTERSTITIAL:
                            return new FacebookInterstitialProvider(providerConfig);
                    }
                    break;
                case IRONSOURCE:
                    switch (adUnitInfo.adType) {
                        case REWARDED_VIDEO:
                            return new IronSourceRewardedVideoProvider(providerConfig);
                        case INTERSTITIAL:
                            return new IronSourceInterstitialProvider(providerConfig);
                    }
                    break;
                case HYPRMX:
                    return new HyprmxFullScreenAdProvider(providerConfig);
                case TEST:
                    return new MockAdProvider(providerConfig);
                case FYBER:
                    return new FyberFullScreenAdProvider(providerConfig);
                case OGURY:
                    return new OguryFullScreenAdProvider(providerConfig);
                // UKNOWN is reported and falls out of the switch to the NoFillAdProvider; a
                // network with no case here gets one without any report.
                case UKNOWN:
                    ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION,
                            "Unknown adunit network: " + adUnitInfo);
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, "No provider for: " + adUnitInfo, e);
        }
        return new NoFillAdProvider(providerConfig);
    }

}
