/*
 * Adapts a Facebook InterstitialAd to the mediation AdAdapter contract. load creates a fresh ad
 * with this object as its SDK listener. The SDK then calls the InterstitialAdListener methods, and
 * each one sends a tracking event through AdEventReporter and posts the matching AdListener call
 * to the main thread. SDK initialization runs in the constructor or in load, depending on the
 * settings' initialization policy. load, showAd, destroy and every SDK callback catch Throwable
 * and report it, so failures come out as events and listener failure calls instead of exceptions.
 */
package com.melravo.sdk.providers.facebook;

import android.content.Context;

import androidx.annotation.Nullable;

import com.facebook.ads.Ad;
import com.facebook.ads.AdSettings;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.config.ProviderConfig;
import com.melravo.sdk.mediation.AdAdapter;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkInitializationMode;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.providers.common.AdEventReporter;

public class FacebookInterstitialProvider implements AdAdapter, InterstitialAdListener, Proguard.KeepMethods {
    /**
     * Read by the main-thread runnables when they run, not when they are posted; a listener that
     * is null when a callback arrives drops that notification.
     */
    private AdListener listener;

    private final Context context;
    private final AppMediationSettings settings;
    private final String placementId;
    private final AdEventReporter eventLogger;


    private InterstitialAd interstitialAd;

    public FacebookInterstitialProvider(ProviderConfig config) {
        // The application context is kept for bidder tokens; config.context itself is used only
        // for the construction-time SDK initialization.
        context = config.context.getApplicationContext();
        placementId = config.placementId;
        settings = config.settings;
        // The version tag comes from FacebookRewardedVideoProvider.getSdkVersion, so both
        // providers report the same SDK version.
        eventLogger = new AdEventReporter(AdNetworkType.FAN, AdType.INTERSTITIAL, config.instanceId, placementId, FacebookRewardedVideoProvider.getSdkVersion());
        initializeSDKIfNeeded(config.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
    }

    private void initializeSDKIfNeeded(Context context, AdNetworkInitializationMode initializationMode) {
        // The constructor passes the construction mode and load passes the first-load mode, so the
        // SDK is initialized at whichever call matches the configured policy, and by neither under
        // any other policy. Under the first-load policy initializeSdk is called on every load, not
        // only the first.
        if (initializationMode == settings.getAdNetworksInitializationPolicy()) {
            FacebookSdkHelper.initializeSdk(context);
        }
    }

    /**
     * Every reason maps to the same SHOW_FAILED for the listener; only the event keeps the reason,
     * e.g. "FacebookInterstitialProvider: not loaded".
     */
    private void sendFailToShowEvent(String reason) {
        eventLogger.sendEvent("OFS", "re", name() + ": " + reason);
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        listener.onFailedToShow(AdError.SHOW_FAILED);
                    }
                } catch (Throwable e) {
                    ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                }
            }
        });
    }


    @Override
    public void destroy() {
        // Failures are only reported, so load, which calls this first, still goes on to create a
        // new ad.
        try {
            if (interstitialAd != null) {
                Logger.logDebug("Destroying: " + interstitialAd.getClass().getSimpleName());
                interstitialAd.destroy();
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_DESTROYING_ADD, e);
        }
    }

    public AdType getAdType() {
        return AdType.INTERSTITIAL;
    }

    @Override
    public String getBidderToken() {
        // Uses the application context from construction, so no load is needed first.
        return BidderTokenProvider.getBidderToken(context);
    }

    @Override
    public void load(Context activityContext, @Nullable String bid) {
        try {
            Logger.logEnter();
            eventLogger.sendEvent("LC");

            // Under the first-load policy the SDK is initialized with the activity context passed
            // to this call.
            initializeSDKIfNeeded(activityContext, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);

            // Set on every load from the consent as it is now, so a consent change applies from
            // the next load. Restricted consent sets "LDU" with two zero arguments; otherwise the
            // list is empty.
            if (Pam.getPrivacyConsent() == Pam.PrivacyConsent.RESTRICTED) {
                AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
            } else {
                AdSettings.setDataProcessingOptions(new String[]{});
            }
            // Each load destroys the previous ad object and creates a new one, so showAd and
            // destroy act only on the most recent one.
            destroy();
            interstitialAd = new InterstitialAd(activityContext, placementId);
            InterstitialAd.InterstitialAdLoadConfigBuilder interstitialAdLoadConfigBuilder = interstitialAd
                    .buildLoadAdConfig()
                    .withAdListener(FacebookInterstitialProvider.this);
            // A null bid leaves the load config without one; a non-null bid applies to this load
            // only.
            if (null != bid) {
                interstitialAdLoadConfigBuilder.withBid(bid);
            }
            interstitialAd.loadAd(interstitialAdLoadConfigBuilder.build());
        } catch (Throwable e) {
            // A failure while setting up the load sends an "OF" event with INTERNAL_ERROR but
            // tells the listener UNKNOWN.
            Logger.logError("error:", e);
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_LOADING_ADD, e);
            // Reporting is guarded too, so a failing event sender or main-thread post cannot throw
            // out of load.
            try {
                eventLogger.sendEvent("OF", "re", AdError.INTERNAL_ERROR.name());
                if (listener != null){
                    AppUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onFailedToLoad(AdError.UNKNOWN);
                            } catch (Throwable e) {
                                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                            }
                        }
                    });
                }
            } catch (Throwable inner) {
                Logger.logError("error:", e);
                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, inner);
            }

        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        try {
            Logger.logEnter();
            // Same pattern as every callback: the event is sent on the SDK's calling thread. The
            // listener call is then posted to the main thread with its own catch, since it runs
            // after this method has returned.
            eventLogger.sendEvent("OIC");
            if (listener != null){
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClicked();
                        } catch (Throwable e) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        try {
            Logger.logEnter();
            eventLogger.sendEvent("OL");
            if (listener != null){
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The listener gets the internal name from name(), not getName's
                            // "Facebook".
                            listener.onLoaded(name());
                        } catch (Throwable e) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            Logger.logError("error:", e);
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void onError(Ad ad, final com.facebook.ads.AdError adError) {
        try {
            Logger.logEnter("failed with code: " + adError.getErrorMessage());
            // The listener gets the code mapped by FacebookSdkHelper, while the event keeps the
            // raw code and message. For example, code 7 with message "msg" is sent as "7:msg".
            final AdError internalError = FacebookSdkHelper.toAdError(adError.getErrorCode());

            eventLogger.sendEvent("OF", "re", adError.getErrorCode() + ":" + adError.getErrorMessage());
            if (listener != null){
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //noinspection ConstantConditions
                            listener.onFailedToLoad(internalError);
                        } catch (Throwable e) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        try {
            Logger.logEnter();
            // A dismissal sends two events, "OC" then "OU", but the listener gets a single
            // onClosed.
            eventLogger.sendEvent("OC");
            eventLogger.sendEvent("OU");
            if (listener != null){
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClosed();
                        } catch (Throwable e) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        try {
            Logger.logEnter();
            // Display and impression arrive as separate callbacks, giving the listener onOpened
            // here and onImpression from onLoggingImpression.
            eventLogger.sendEvent("OO");
            if (listener != null){
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onOpened();
                        } catch (Throwable e) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        try {
            Logger.logEnter();
            eventLogger.sendEvent("OI");
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onImpression();
                        } catch (Throwable e) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void setListener(AdListener listener) {
        // Takes effect for any callback whose main-thread runnable runs afterwards; setting null
        // silences later notifications.
        this.listener = listener;
    }

    @Override
    public void showAd(Context activityContext) {
        Logger.logEnter();
        try {
            // Only an ad that is loaded and not invalidated is shown. Each other case ends in
            // sendFailToShowEvent with its own reason, including "exception" when showAd runs
            // before any load has created the ad.
            eventLogger.sendEvent("SC");
            if (interstitialAd.isAdLoaded()) {
                if (!interstitialAd.isAdInvalidated()) {
                    interstitialAd.show();
                } else {
                    sendFailToShowEvent("ad expired");
                }

            } else {
                sendFailToShowEvent("not loaded");
            }
        } catch (Throwable e) {
            Logger.logError("error:", e);
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_SHOWING_ADD, e);
            sendFailToShowEvent("exception");
        }
    }

    /**
     * Used in fail-to-show reasons and onLoaded; getName below returns the shorter network name.
     */
    public String name() {
        return "FacebookInterstitialProvider";
    }

    @Override
    public String getName() {
        return "Facebook";
    }


}
