/*
 * Adapts one interstitial placement to the mediation AdAdapter interface by delegating to the
 * shared IronSourceHelper and acting as the helper's listener. load and showAd build an
 * AdRequestKey for the placement and pass this object, so SDK events come back through the
 * on-callbacks. Each callback sends an analytics event and then forwards the event to the app's
 * listener on the main thread. The SDK is initialized either in the constructor or on the first
 * load, depending on the settings' initialization policy. The app listener comes from setListener;
 * while it is null, events are still recorded but not forwarded.
 */
package com.melravo.sdk.providers.ironsource;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.melravo.sdk.config.ProviderConfig;
import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.mediation.AdAdapter;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkInitializationMode;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.AdEventReporter;

public class IronSourceInterstitialProvider implements AdAdapter, IronSourceHelper.IronSourceExtendedAdListener, Proguard.KeepMethods {

    private final AdType adType = AdType.INTERSTITIAL;
    private final String appKey;
    private final String placementId;
    private final AdEventReporter analytics;
    private final AppMediationSettings settings;
    private AdListener listener;

    public IronSourceInterstitialProvider(final ProviderConfig config) {
        appKey = config.appKey;
        // The placement id comes from extractId, so config.adUnitId needs at least three
        // colon-separated parts or construction throws.
        placementId = IronSourceHelper.extractId(config.adUnitId);
        settings = config.settings;

        analytics = new AdEventReporter(AdNetworkType.IRONSOURCE, adType, config.appKey, config.adUnitId, IronSourceRewardedVideoProvider.getSdkVersion());

        // Takes effect only when the policy is INIT_AD_NETWORKS_ON_CONSTRUCTION; otherwise load
        // makes the matching call with INIT_AD_NETWORKS_ON_FIRST_LOAD. If the policy matches
        // neither mode, nothing initializes the SDK, and the helper's load reports
        // INVALID_REQUEST.
        initializeSDKIfNeeded(config.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
    }

    private void initializeSDKIfNeeded(Context context, AdNetworkInitializationMode mode) {
        // load calls this every time, but the helper honours only the first initialize, so later
        // calls just repeat its Activity check.
        if (mode == settings.getAdNetworksInitializationPolicy()) {
            // The cast below needs an Activity; if the assertion does not stop execution, any
            // other Context fails at the cast with ClassCastException.
            Logger.assertTrueWithMessage(context instanceof Activity, "Context must be activity!");
            Logger.logDebug("Initializing IronSource SDK");
            IronSourceHelper.getInstance().initialize((Activity) context, appKey);
        }
    }

    /**
     * Records the details in the analytics event and posts SHOW_FAILED to the app listener on the
     * main thread. The listener field is read when the task runs, not when it is posted.
     */
    private void sendFailToShowEvent(String reason, String details) {
        analytics.sendEvent("OFS", "re", details);
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // If app listener code throws, the exception is reported instead of escaping the
                // main-thread task.
                try {
                    if (listener != null) {
                        listener.onFailedToShow(AdError.SHOW_FAILED);
                    }
                } catch (Throwable th) {
                    ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
                }
            }
        });
    }

    public AdType getAdType() {
        return adType;
    }

    @WorkerThread
    @Override
    public String getBidderToken() {
        // Blocks the calling thread for up to about three seconds while the helper polls, so it
        // must not run on the main thread.
        return IronSourceHelper.getBiddingToken();
    }

    @Override
    public void load(final Context context, @Nullable String adm) {
        Logger.logEnter(appKey + ":" + placementId);

        try {
            analytics.sendEvent("LC");
            initializeSDKIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);
            // Passing this registers the provider as the helper's listener for this key. A failure
            // inside the helper, such as an uninitialized SDK, comes back through
            // onFailedToLoad(AdError, String).
            IronSourceHelper.getInstance().load(new AdRequestKey(AdType.INTERSTITIAL, placementId), this, adm);
        } catch (Throwable e) {
            // Any Throwable from initialization or the helper's load is logged, recorded and
            // reported, and then reaches the app listener as INTERNAL_ERROR.
            Logger.logError("error: ", e);

            analytics.sendEvent("OF", "re", "EXCEPTION:" + e.getMessage());

            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_LOADING_ADD, e);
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
    public void onClicked() {
        try {
            Logger.logEnter(appKey + ":" + placementId);
            analytics.sendEvent("OIC");
            // Every event callback follows the same pattern: analytics first, then a post so the
            // app listener always runs on the main thread. The outer try reports failures in
            // logging or posting, so none reach the helper's caller.
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClicked();
                        } catch (Throwable th) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
                        }
                    }
                });
            }
        } catch (Throwable th) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
        }
    }

    @Override
    public void onClosed() {
        try {
            Logger.logEnter(appKey + ":" + placementId);
            analytics.sendEvent("OC");
            // A close sends two analytics events before it notifies the app.
            analytics.sendEvent("OU");
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClosed();
                        } catch (Throwable th) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
                        }
                    }
                });
            }
        } catch (Throwable th) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
        }
    }

    @Override
    public void onFailedToLoad(AdError adError) {
        // Single-argument failures from AdListener delegate to the two-argument form with
        // "UNKNOWN" as details.
        onFailedToLoad(adError, "UNKNOWN");
    }

    @Override
    public void onFailedToShow(AdError adError) {
        onFailedToShow(adError, "UNKNOWN");
    }

    @Override
    public void onImpression() {
        try {
            Logger.logEnter(appKey + ":" + placementId);
            analytics.sendEvent("OI");
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onImpression();
                        } catch (Throwable th) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
                        }
                    }
                });
            }
        } catch (Throwable th) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
        }
    }

    @Override
    public void onLoaded(final String source) {
        try {
            Logger.logEnter(appKey + ":" + placementId);
            // The source string from the helper is not passed on; the app listener always receives
            // this provider's own name.
            analytics.sendEvent("OL");
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onLoaded("IronSourceInterstitialProvider");
                        } catch (Throwable th) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
                        }
                    }
                });
            }
        } catch (Throwable th) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
        }
    }

    @Override
    public void onNoLongerAvailable() {
    }

    @Override
    public void onOpened() {
        try {
            Logger.logEnter(appKey + ":" + placementId);
            analytics.sendEvent("OO");
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onOpened();
                        } catch (Throwable th) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
                        }
                    }
                });
            }
        } catch (Throwable th) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
        }
    }

    @Override
    public void onRewardedVideoCompleted(Reward reward) {
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void showAd(Context context) {
        try {
            Logger.logEnter(appKey + ":" + placementId);
            analytics.sendEvent("SC");
            AdRequestKey request = new AdRequestKey(AdType.INTERSTITIAL, placementId);
            // When the SDK reports no ready ad, show is never called, and the app gets a show
            // failure with details "none".
            if (!IronSourceHelper.getInstance().isReady(request)) {
                Logger.logWarning("Not available");
                sendFailToShowEvent("not ready", "none");
                return;
            }
            IronSourceHelper.getInstance().show(request);
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_SHOWING_ADD, e);
            // A Throwable from the readiness check or the show call is reported and surfaces as a
            // show failure that carries the exception message.
            sendFailToShowEvent("exception", e.getMessage());
        }
    }

    @Override
    public void onFailedToLoad(final AdError error, String details) {
        try {
            Logger.logEnter(appKey + ":" + placementId + ": " + error.name());
            // Details hold the helper's "code:message" text or "UNKNOWN" and go only to analytics;
            // the app listener receives just the AdError.
            analytics.sendEvent("OF", "re", details);
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(error);
                        } catch (Throwable th) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
                        }
                    }
                });
            }
        } catch (Throwable th) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
        }
    }

    @Override
    public void onFailedToShow(final AdError adError, final String details) {
        try {
            Logger.logEnter(appKey + ":" + placementId + ": " + adError.name());
            // Analytics records the details, and the app listener receives SHOW_FAILED regardless
            // of adError.
            sendFailToShowEvent(adError.name(), details);
        } catch (Throwable th) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public String getName() {
        return "IronSource";
    }
}
