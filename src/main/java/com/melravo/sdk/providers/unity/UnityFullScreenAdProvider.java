/*
 * Adapts the Unity Ads SDK to the mediation AdAdapter contract for full-screen ads of the
 * configured AdType. The constructor takes the placement from the ad unit id and may start SDK
 * initialization. load waits out whatever remains of a configured init window, pushes consent
 * metadata if it changed, then reports loaded or failed from UnityAds.isReady. showAd registers
 * the inner listener and shows; that listener filters callbacks by placement, sends reporter
 * events and forwards them to the AdListener on the main thread. Static fields shared by all
 * instances make initialization start at most once and write consent metadata only when it
 * changes.
 */
package com.melravo.sdk.providers.unity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;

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
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.AdEventReporter;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MetaData;

import java.util.concurrent.atomic.AtomicLong;

public class UnityFullScreenAdProvider implements AdAdapter, Proguard.KeepMethods {

    /**
     * Consent value last written to Unity metadata, shared by every instance and null until the
     * first write; the load runner rewrites metadata only when the current value differs from this
     * one.
     */
    private static Pam.PrivacyConsent lastPrivacyConsent;

    /**
     * Wall-clock milliseconds when initialization started, with 0 meaning never. It is set before
     * UnityAds.initialize, so later calls skip initialization even if that first call threw, and
     * load measures its remaining wait from it.
     */
    private static AtomicLong initStartedAt = new AtomicLong(0);
    /**
     * Second colon-separated segment of the ad unit id; every Unity callback compares against it
     * because the listener receives events for all placements.
     */
    private final String placementId;
    private final AdEventReporter eventReporter;
    private final AdType adType;
    private final AppMediationSettings settings;
    private final String gameId;
    /**
     * May be null; each forwarding path checks it, and posted callbacks read the field when they
     * run.
     */
    private AdListener listener;

    /**
     * Added to UnityAds in showAd and removed after the finish callback or when show throws; every
     * handler ignores events whose placement id differs from this provider's.
     */
    private class UnityAdsEventListener implements IUnityAdsExtendedListener {

        @Override
        public void onUnityAdsClick(String placementId) {
            // The comparison starts from this provider's non-null id, so a null placement argument
            // yields false instead of throwing.
            if (UnityFullScreenAdProvider.this.placementId.equals(placementId)) {
                try {
                    Logger.logEnter();
                    eventReporter.sendEvent("OIC");
                    if (listener != null) {
                        // The reporter event is sent on the calling thread, while the host
                        // callback is posted to the main thread and wrapped so its exceptions are
                        // reported rather than propagated.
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
                } catch (Throwable t) {
                    ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                }
            }
        }

        /**
         * load checks readiness itself through UnityAds.isReady, so this callback does nothing.
         */
        @Override
        public void onUnityAdsReady(String placementId) {
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, final String placementId) {
            if (UnityFullScreenAdProvider.this.placementId.equals(placementId)) {
                // Every error for this placement is reported, but fail-to-show reaches the host
                // only once the SDK is initialized.
                ErrorReporter.getInstance().reportException(HandledExceptionKeys.REPORTED_EXCEPTION, "UnityAdsErrorCalled: " + error.name() + " on: " + placementId);
                if (UnityAds.isInitialized()) {
                    sendFailToShowEvent(error.name());
                }
            }
        }

        @Override
        public void onUnityAdsStart(final String placementId) {
            if (UnityFullScreenAdProvider.this.placementId.equals(placementId)) {
                try {
                    Logger.logEnter();
                    // Both events are sent in this order, and a single main-thread task then calls
                    // onOpened before onImpression.
                    eventReporter.sendEvent("OO");
                    eventReporter.sendEvent("OI");
                    if (listener != null) {
                        AppUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onOpened();
                                    listener.onImpression();
                                } catch (Throwable e) {
                                    ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                                }
                            }
                        });
                    }
                } catch (Throwable t) {
                    ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                }
            }
        }

        @Override
        public void onUnityAdsFinish(final String placementId, final UnityAds.FinishState finishState) {
            if (UnityFullScreenAdProvider.this.placementId.equals(placementId)) {
                // Unlike the other handlers, the event sends below also run on the main thread
                // inside this task.
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logEnter(UnityFullScreenAdProvider.this.placementId + " " + finishState.name());

                        boolean onFailedToShow = false;
                        boolean onRewardedVideoCompleted = false;
                        boolean onClosed = false;
                        // ERROR sets only failed-to-show and SKIPPED sets only closed. COMPLETED
                        // sets closed, plus reward completion for REWARDED_VIDEO only: a completed
                        // rewarded video sends "ORC", "OC" and "OU", then calls
                        // onRewardedVideoCompleted before onClosed. Any other state leaves all
                        // flags false, so only the listener removal happens.
                        switch (finishState) {
                            case ERROR:
                                onFailedToShow = true;
                                Logger.logError(UnityFullScreenAdProvider.this.placementId + " failed to show ");
                                break;
                            case SKIPPED:
                                onClosed = true;
                                break;
                            case COMPLETED:
                                if (adType == AdType.REWARDED_VIDEO) {
                                    onRewardedVideoCompleted = true;
                                }
                                onClosed = true;
                                break;
                        }

                        if (onFailedToShow) {
                            eventReporter.sendEvent("OFS");
                        }
                        if (onRewardedVideoCompleted) {
                            // The finish callback carries no reward data, so the EMPTY_REWARD
                            // constant's name and amount are reported and passed to the host.
                            eventReporter.sendEvent("ORC", "rn", Reward.EMPTY_REWARD.getName(), "ra", Reward.EMPTY_REWARD.getAmount());
                        }
                        if (onClosed) {
                            eventReporter.sendEvent("OC");
                            eventReporter.sendEvent("OU");
                        }
                        try {
                            if (listener != null) {
                                if (onFailedToShow) {
                                    listener.onFailedToShow(AdError.SHOW_FAILED);
                                }
                                if (onRewardedVideoCompleted) {
                                    listener.onRewardedVideoCompleted(Reward.EMPTY_REWARD);
                                }
                                if (onClosed) {
                                    listener.onClosed();
                                }
                            }
                            // Removing the listener stops this instance from handling events after
                            // its show ends; the next showAd adds it again.
                            if (unityListener != null) {
                                UnityAds.removeListener(unityListener);
                            } else {
                                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, "nil unity listener");
                            }

                        } catch (Throwable e) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });
            }
        }

        @Override
        public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {

        }
    }

    /**
     * One listener per provider instance, so add and remove calls in UnityAds act on this
     * instance's handler alone.
     */
    private UnityAdsEventListener unityListener = new UnityAdsEventListener();

    public UnityFullScreenAdProvider(ProviderConfig config) {

        // The ad unit id must contain a colon: "abc:video" gives "video", while an id without one
        // throws ArrayIndexOutOfBoundsException here.
        this.placementId = config.adUnitId.split(":")[1];
        this.adType = config.adType;
        this.settings = config.settings;
        this.gameId = config.appId;
        eventReporter = new AdEventReporter(AdNetworkType.UNITY, adType, config.appId, config.adUnitId, getSdkVersion());
        // gameId is assigned above because initialization reads it. This call acts only when the
        // policy is INIT_AD_NETWORKS_ON_CONSTRUCTION, and then the context must be an Activity.
        initializeSDKIfNeeded(config.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
    }

    /**
     * Static so the reporter can be built with the version before any instance state exists.
     */
    public static String getSdkVersion() {
        return UnityAds.getVersion();
    }

    /**
     * Starts initialization only when the given mode equals the configured policy, no start has
     * been recorded and UnityAds is not yet initialized. The mode check gives each policy a single
     * trigger: the constructor or load.
     */
    private void initializeSDKIfNeeded(Context context, AdNetworkInitializationMode mode) {

        // Below KITKAT nothing is initialized and the condition is only reported; load and showAd
        // repeat this check and fail instead.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.REPORTED_EXCEPTION, "Unity supports SDK " + android.os.Build.VERSION_CODES.KITKAT + " and up");
        } else {
            if (mode == settings.getAdNetworksInitializationPolicy() && initStartedAt.get() == 0 && !UnityAds.isInitialized()) {
                try {
                    Logger.logDebug("Initializing...");
                    initStartedAt.set(System.currentTimeMillis());
                    // A context that is not an Activity throws ClassCastException, which is caught
                    // and reported; the recorded start time still blocks any later attempt.
                    UnityAds.initialize(((Activity) context), gameId, settings.isInTestMode());
                } catch (Throwable t) {
                    ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, "initializing unity", t);
                }
            }
        }
    }

    /**
     * Sends the event on the caller's thread and calls onFailedToShow on the main thread; used by
     * the error callback and by both failure paths in showAd.
     */
    private void sendFailToShowEvent(String details) {
        eventReporter.sendEvent("OFS", "re", "UnityFullScreenAdProvider: " + details);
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

    /**
     * The event is sent even when no listener is set; only the host callback is skipped.
     */
    private void sendFailedToLoad(final AdError error, String details) {
        eventReporter.sendEvent("OF", "re", details);

        if (listener != null) {
            AppUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onFailedToLoad(error);
                    } catch (Throwable e) {
                        ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                    }
                }
            });
        }
    }

    public AdType getAdType() {
        return adType;
    }

    @Override
    public void load(final Context context, @Nullable final String adm) {
        try {
            Logger.logExit();
            eventReporter.sendEvent("LC");

            // On old devices load fails immediately with INVALID_REQUEST and schedules nothing.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                ErrorReporter.getInstance().reportException(HandledExceptionKeys.REPORTED_EXCEPTION, "Unity supports SDK " + android.os.Build.VERSION_CODES.KITKAT + " and up");
                sendFailedToLoad(AdError.INVALID_REQUEST, "Unity supports SDK " + android.os.Build.VERSION_CODES.KITKAT + " and up");
            } else {
                initializeSDKIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);

                // Runs after the computed delay, syncs consent, then decides loaded or failed from
                // readiness; its own catch turns any throw into INTERNAL_ERROR.
                final Runnable runner = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.logEnter("Unity Load Runner");
                            Pam.PrivacyConsent privacyConsent = Pam.getPrivacyConsent();
                            if (lastPrivacyConsent != privacyConsent) {
                                lastPrivacyConsent = privacyConsent;
                                Logger.logDebug("Setting unity consent to: " + privacyConsent.name());
                                MetaData metaData = new MetaData(context);
                                // Only NON_RESTRICTED counts as consent; every other value writes
                                // false under both metadata keys.
                                boolean consentGiven = privacyConsent == Pam.PrivacyConsent.NON_RESTRICTED;
                                metaData.set("gdpr.consent", consentGiven);
                                metaData.set("privacy.consent", consentGiven);
                                metaData.commit();
                            }

                            // Readiness is sampled once when the runner executes, so the delay
                            // before it is the only time the SDK gets to become ready.
                            if (UnityAds.isReady(placementId)) {
                                eventReporter.sendEvent("OL");
                                if (listener != null) {
                                    AppUtils.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Passes name(), "UnityFullScreenAd", rather than
                                                // the adapter name from getName.
                                                listener.onLoaded(name());
                                            } catch (Throwable e) {
                                                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                                            }
                                        }
                                    });
                                }
                            } else {
                                // NO_FILL when the SDK is initialized but the placement is not
                                // ready; NOT_CONFIGURED when initialization has not finished or
                                // never started.
                                sendFailedToLoad(UnityAds.isInitialized() ? AdError.NO_FILL : AdError.NOT_CONFIGURED, "isReady=false");
                            }
                        } catch (Throwable e) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_LOADING_ADD, e);
                            sendFailedToLoad(AdError.INTERNAL_ERROR, e.getMessage());
                        }
                    }
                };

                // With a 5-second setting and initialization started 2000 ms ago, timeSinceInit is
                // 2000, which is under 5000, so timeToWait is 3000 ms. After 6000 ms, or when
                // initialization was never started, the delay stays 0.
                long initAt = initStartedAt.get();
                long timeToWait = 0;
                if (initAt > 0) {
                    long timeSinceInit = System.currentTimeMillis() - initAt;
                    if (timeSinceInit < settings.getUnityExactSecondsToWaitForInit() * 1000) {
                        timeToWait = settings.getUnityExactSecondsToWaitForInit() * 1000 - timeSinceInit;
                        Logger.logDebug("Waiting for Unity to initialize for " + timeToWait + "ms.");
                    }
                }

                AppUtils.runDelayed(timeToWait, runner);
            }
        } catch (Throwable t) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_LOADING_ADD, t);
            sendFailedToLoad(AdError.INTERNAL_ERROR, t.getMessage());
        }
    }


    /**
     * Plain assignment; callbacks already posted but not yet run will reach whichever listener is
     * set when they execute.
     */
    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void showAd(final Context context) {
        try {
            Logger.logEnter(placementId);
            eventReporter.sendEvent("SC");

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                ErrorReporter.getInstance().reportException(HandledExceptionKeys.REPORTED_EXCEPTION, "Unity supports SDK " + android.os.Build.VERSION_CODES.KITKAT + " and up");
                sendFailToShowEvent("Unity supports SDK " + Build.VERSION_CODES.KITKAT + " and up");
            } else {
                // The listener is added before show so the start and finish callbacks reach this
                // instance; the context must be an Activity.
                UnityAds.addListener(unityListener);
                UnityAds.show(((Activity) context), placementId);
            }
        } catch (Throwable e) {
            Logger.logError("error:", e);
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_SHOWING_ADD, e);
            UnityAds.removeListener(unityListener);
            sendFailToShowEvent("exception");
        }
    }

    /**
     * No cleanup here; the Unity listener is removed only after the finish callback or when show
     * throws.
     */
    @Override
    public void destroy() {
    }

    /**
     * This adapter provides no bidder token.
     */
    @Nullable
    @Override
    public String getBidderToken() {
        return null;
    }

    /**
     * Adapter name reported to mediation, distinct from the label passed to onLoaded.
     */
    @Override
    public String getName() {
        return "Unity";
    }

    /**
     * Label passed to onLoaded when the placement is ready.
     */
    private String name() {
        return "UnityFullScreenAd";
    }
}
