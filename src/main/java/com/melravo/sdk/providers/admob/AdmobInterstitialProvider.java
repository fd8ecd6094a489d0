/*
 * Adapts a Google Mobile Ads interstitial to the mediation AdAdapter interface for the ADMOB or
 * GAM network type. The constructor builds an event reporter and, depending on the mediation
 * policy, may initialize the ad SDK; otherwise load may do so. load creates a fresh ad object and
 * registers this class as its listener. Each SDK callback here then sends event codes and forwards
 * to the mediation listener on the main thread, reporting any exception the listener throws
 * instead of letting it escape. The expected order is setListener, then load, then showAd, which
 * checks isLoaded itself.
 */
package com.melravo.sdk.providers.admob;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.config.ProviderConfig;
import com.melravo.sdk.mediation.AdAdapter;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdNetworkInitializationMode;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.providers.common.AdEventReporter;

public class AdmobInterstitialProvider extends AdListener implements AdAdapter, Proguard.KeepMethods {

    private final AdNetworkType adNetworkType;
    private final String adUnitId;
    private final AdEventReporter eventTracker;
    private final AppMediationSettings mediationSettings;

    /**
     * Only one of these two is used, chosen by adNetworkType. Each load replaces it, so showAd
     * acts on the most recent load.
     */
    private InterstitialAd interstitialAd;
    private PublisherInterstitialAd publisherInterstitialAd;
    /**
     * Set by setListener and may be null. Each notification checks for null before posting or
     * inside the posted runnable.
     */
    private com.melravo.sdk.mediation.AdListener listener;

    public AdmobInterstitialProvider(ProviderConfig providerConfig) {
        adNetworkType = providerConfig.adNetworkType;
        adUnitId = providerConfig.adUnitId;
        mediationSettings = providerConfig.mediationSettings;
        eventTracker = new AdEventReporter(adNetworkType, AdType.INTERSTITIAL, providerConfig.adInstanceId, adUnitId, AdmobRewardedVideoProvider.getSdkVersion());

        // Initializes only when the policy equals the construction mode. load tries the first-load
        // mode, so at most one of the two call sites matches a given policy.
        initializeSDKIfNeeded(providerConfig.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
    }

    private void initializeSDKIfNeeded(Context context, AdNetworkInitializationMode mode) {
        if (mode == mediationSettings.getAdNetworksInitializationPolicy()) {
            AdMobHelper.initialize(context.getApplicationContext());
        }
    }

    /**
     * This label is passed to onLoaded. Network types other than ADMOB and GAM yield null.
     */
    private String name() {
        String name = null;
        switch (adNetworkType) {
            case ADMOB:
                name = "AdmobInterstitialProvider";
                break;
            case GAM:
                name = "GoogleAdManagerInterstitialProvider";
                break;
        }
        return name;
    }


    /**
     * Sends the show-failure event with a fixed "AdmobInterstitialProvider: " prefix, which is
     * used for GAM too, then posts SHOW_FAILED to the listener. The null check runs inside the
     * runnable.
     */
    private void sendFailToShowEvent(String errorMessage) {
        eventTracker.sendEvent("OFS", "re", "AdmobInterstitialProvider: " + errorMessage);
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        listener.onFailedToShow(AdError.SHOW_FAILED);
                    }
                } catch (Throwable throwable) {
                    ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
                }
            }
        });
    }

    public AdType getAdType() {
        return AdType.INTERSTITIAL;
    }

    @Override
    public String getName() {
        // Any type other than ADMOB is reported as "GAM".
        return adNetworkType == AdNetworkType.ADMOB ? "Admob" : "GAM";
    }

    @Override
    public void load(final Context context, @Nullable String adm) {
        try {
            Logger.logEnter();

            // Initialization runs before the ad object is created, so under the first-load policy
            // the SDK is set up before loadAd.
            initializeSDKIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);

            eventTracker.sendEvent("LC");

            // Only the ADMOB request carries the mediation settings; the GAM request is built from
            // the context alone. The result arrives later through onAdLoaded or onAdFailedToLoad.
            if (adNetworkType == AdNetworkType.ADMOB) {
                interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdUnitId(adUnitId);
                interstitialAd.setAdListener(this);

                AdRequest adRequest = AdMobHelper.buildAdRequest(context, mediationSettings);
                interstitialAd.loadAd(adRequest);
            } else {
                publisherInterstitialAd = new PublisherInterstitialAd(context);
                publisherInterstitialAd.setAdUnitId(adUnitId);
                publisherInterstitialAd.setAdListener(this);

                PublisherAdRequest adRequest = AdMobHelper.buildPublisherAdRequest(context);
                publisherInterstitialAd.loadAd(adRequest);
            }

        } catch (Throwable t) {
            // A failure while building or starting the request sends OF with INTERNAL_ERROR's name
            // instead of an SDK code, and gives the listener INTERNAL_ERROR as well.
            Logger.logError("error: ", t);
            eventTracker.sendEvent("OF",
                    "re", AdError.INTERNAL_ERROR.name());
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_LOADING_ADD, t);
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
                        } catch (Throwable th) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onAdClicked() {
        /**DO NOTHING - Clicks are handled by onAdLeftApplication() */
    }

    @Override
    public void onAdClosed() {
        try {
            Logger.logEnter();
            // OC is always sent before OU, and both are sent before the listener hears onClosed.
            eventTracker.sendEvent("OC");
            eventTracker.sendEvent("OU");
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClosed();
                        } catch (Throwable t) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            Logger.logError("error: ", t);
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);

        }
    }

    @Override
    public void onAdFailedToLoad(final int errorCode) {
        try {
            // The event carries the raw SDK code while the listener gets the mapped AdError. If
            // mapping or logging throws, the catch below still notifies the listener, with
            // INTERNAL_ERROR.
            final AdError adError = AdMobHelper.toAdError(errorCode);
            eventTracker.sendEvent("OF",
                    "re", errorCode);
            Logger.logEnter(adError.name());
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(adError);
                        } catch (Throwable t) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
                        } catch (Throwable th) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onAdLeftApplication() {
        try {
            Logger.logEnter();
            // The listener's onClicked is driven only by this callback.
            eventTracker.sendEvent("OIC");
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClicked();
                        } catch (Throwable t) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            Logger.logError("error: ", t);
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    @Override
    public void onAdLoaded() {
        try {
            Logger.logEnter();
            eventTracker.sendEvent("OL");
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // name() is evaluated on the main thread, when the runnable runs.
                            listener.onLoaded(name());
                        } catch (Throwable t) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            Logger.logError("error: ", t);
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    @Override
    public void onAdOpened() {
        try {
            Logger.logEnter();
            eventTracker.sendEvent("OO");
            // Opening is treated as the impression, so OO and OI are sent together. onImpression
            // follows onOpened in one runnable, so it is skipped if onOpened throws.
            eventTracker.sendEvent("OI");
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onOpened();
                            listener.onImpression();
                        } catch (Throwable t) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            Logger.logError("error: ", t);
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    @Override
    public void setListener(com.melravo.sdk.mediation.AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void destroy() {
        // nothing to do.
    }

    @Override
    public void showAd(Context context) {
        // SC is sent before the check, so it is recorded even when the show then fails. Both ad
        // objects are created only by load, so load must have run for the current type first. This
        // method has no catch, so exceptions from the ad objects reach the caller.
        eventTracker.sendEvent("SC");

        if (adNetworkType == AdNetworkType.ADMOB ? interstitialAd.isLoaded() : publisherInterstitialAd.isLoaded()) {
            if (adNetworkType == AdNetworkType.ADMOB) {
                interstitialAd.show();
            } else {
                publisherInterstitialAd.show();
            }
        } else {
            sendFailToShowEvent("not loaded");
        }
    }

    /**
     * Always null.
     */
    @Override
    public String getBidderToken() {
        return null;
    }
}
