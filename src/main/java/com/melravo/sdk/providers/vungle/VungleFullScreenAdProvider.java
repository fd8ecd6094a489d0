/*
 * Wraps Vungle's static API for one placement. Either the constructor or the first load starts
 * Vungle once per process on the main thread, and a shared latch opens when that start succeeds.
 * Each load waits for the latch on a new thread, then calls Vungle.loadAd with this object as the
 * callback for both loading and playing. Each callback sends an event code through
 * AdEventReporter, then posts the listener call to the main thread, where exceptions are reported
 * instead of thrown. showRequested is the state that load, showAd and onError share.
 */
package com.melravo.sdk.providers.vungle;

import android.content.Context;

import androidx.annotation.Nullable;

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
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.AdEventReporter;
import com.melravo.sdk.providers.common.VersionUtils;
import com.vungle.warren.BuildConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Adapter for one Vungle placement, for both ad types. Vungle is started once per process; each
 * load waits on its own thread for that start. Each callback logs an event, then calls the listener
 * on the main thread.
 */
public class VungleFullScreenAdProvider implements AdAdapter, LoadAdCallback, PlayAdCallback, Proguard.KeepMethods {

    /**
     * Set when init is started and cleared again when it fails, so a later call retries.
     */
    private static final AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * Counted down once, on the first successful init, and never reset, so every later await
     * returns at once. After a failed init it stays closed until a retry succeeds.
     */
    private static final CountDownLatch initLatch = new CountDownLatch(1);

    private final String placementId;
    private final String appId;
    private final AdType adType;
    private final AppMediationSettings settings;
    private final AdEventReporter eventLogger;
    /**
     * Read whenever a callback fires. While it is null, events are still sent but nothing is
     * posted.
     */
    private AdListener listener;
    /**
     * False until showAd runs, and load clears it again.
     */
    private boolean showRequested = false;

    public VungleFullScreenAdProvider(ProviderConfig config) {
        adType = config.adType;
        appId = config.appId;
        placementId = config.placementId;
        settings = config.settings;
        // Each event carries the Vungle SDK version read from Vungle's BuildConfig.
        eventLogger = new AdEventReporter(AdNetworkType.VUNGLE, adType, appId, placementId, getSdkVersion());
        // settings is assigned above because initializeSDKIfNeeded reads it. Calling this any
        // earlier would dereference a null field.
        initializeSDKIfNeeded(config.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
    }

    public static String getSdkVersion() {
        return VersionUtils.getVersionName(BuildConfig.class);
    }

    private void initializeSDKIfNeeded(Context context, AdNetworkInitializationMode mode) {
        // The mode must match the policy, and getAndSet claims the start atomically. Of many
        // providers racing here, only one calls Vungle.init; the rest return at once and wait on
        // the latch instead.
        if (mode == settings.getAdNetworksInitializationPolicy() && !initStarted.getAndSet(true)) {
            // Taken before posting, so the Runnable captures the application context and not the
            // Activity passed in.
            final Context appContext = context.getApplicationContext();
            // Vungle.init always runs on the main thread, even when load is called from another
            // thread.
            AppUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Logger.logDebug("Initializing Vungle");
                    Vungle.init(appId, appContext, new InitCallback() {
                        @Override
                        public void onSuccess() {
                            Logger.logDebug("Vungle initialized");
                            // Releases every load already waiting, across all providers at once.
                            initLatch.countDown();
                        }

                        @Override
                        public void onError(VungleException exception) {
                            Logger.logError("Vungle failed to initialize");
                            // Clearing the flag lets a later construction or load, depending on
                            // the policy, call init again. The latch stays closed in the meantime.
                            initStarted.set(false);
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.REPORTED_EXCEPTION, "Vungle Initialization failed: " + exception.getMessage());
                        }
                    });
                }
            });
        }
    }

    private static AdError toAdError(VungleException exception) {
        // Only two codes get their own AdError; any other becomes UNKNOWN. The raw code still goes
        // into the event message.
        switch (exception.getExceptionCode()) {
            case VungleException.NO_SERVE:
                return AdError.NO_FILL;
            case VungleException.VUNGLE_NOT_INTIALIZED:
                return AdError.NOT_CONFIGURED;
            default:
                return AdError.UNKNOWN;
        }
    }

    private void notifyFailedToLoad(final AdError error, String message) {
        try {
            // The reason goes under "re", e.g. "INIT_TIMED_OUT" or "code:message" from onError.
            eventLogger.sendEvent("OF", "re", message);
            // The event is sent even without a listener; only the callback needs one.
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A throwing host listener is reported instead of escaping onto the
                            // main thread.
                            listener.onFailedToLoad(error);
                        } catch (Throwable t) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            // Catches failures in sending or posting, so notifying never throws to its caller.
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    private void notifyFailedToShow(String message) {
        try {
            // Unlike a load failure, the reason is prefixed with the class name, and the listener
            // always gets SHOW_FAILED whatever the cause.
            eventLogger.sendEvent("OFS", "re", "VungleFullScreenAdProvider: " + message);
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToShow(AdError.SHOW_FAILED);
                        } catch (Throwable t) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    /**
     * Runs the listener call on the main thread, reporting what it throws.
     */
    private void notifyListener(final Runnable call) {
        // Checked on the calling thread. The posted call reads listener again when it runs, so it
        // reaches whichever listener is set at that moment.
        if (listener != null) {
            AppUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        call.run();
                    } catch (Throwable t) {
                        ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                    }
                }
            });
        }
    }

    public AdType getAdType() {
        return adType;
    }

    /**
     * Returns at once; the wait for init, up to the configured seconds, runs on a new thread.
     */
    @Override
    public void load(Context context, @Nullable String adm) {
        try {
            Logger.logEnter();
            // Cleared first, so an onError after this load counts as a load failure even if an
            // earlier show set the flag.
            showRequested = false;
            eventLogger.sendEvent("LC");

            // Starts Vungle here only under the first-load policy, and only if no provider has
            // already claimed the start.
            initializeSDKIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);

            // Each call gets its own thread, which ends once loadAd is called or the wait fails.
            // Two quick loads start two threads.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Returns true as soon as the latch opens, or at once if it already has.
                        // It returns false after the timeout, e.g. after 10 s when the setting is
                        // 10 and init never succeeds. A setting of 0 checks once without waiting.
                        if (initLatch.await(settings.getVungleMaxSecondsToWaitForInit(), TimeUnit.SECONDS)) {
                            // This object is the LoadAdCallback, so onAdLoad or onError follows.
                            Vungle.loadAd(placementId, VungleFullScreenAdProvider.this);
                        } else {
                            // Covers both a slow init and a failed one, since a failed init never
                            // opens the latch.
                            notifyFailedToLoad(AdError.INTERNAL_ERROR, "INIT_TIMED_OUT");
                        }
                    } catch (Throwable t) {
                        // An InterruptedException from await also lands here and ends in a load
                        // failure.
                        ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_LOADING_ADD, t);
                        notifyFailedToLoad(AdError.INTERNAL_ERROR, "EXCEPTION_WHILE_INIT:" + t.getMessage());
                    }
                }
            }).start();
        } catch (Throwable t) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
            // Reached when a step before the thread starts throws, e.g. sendEvent. The listener
            // still hears of the failure.
            notifyFailedToLoad(AdError.INTERNAL_ERROR, "EXCEPTION:" + t.getMessage());
        }
    }

    @Override
    public void showAd(Context context) {
        try {
            Logger.logEnter();
            // Set before play, so any onError from here on counts as a show failure.
            showRequested = true;
            eventLogger.sendEvent("SC");
            // Without a ready ad, playAd is never called and the listener gets SHOW_FAILED with
            // the reason "not ready".
            if (Vungle.canPlayAd(placementId)) {
                Vungle.playAd(placementId, this);
            } else {
                notifyFailedToShow("not ready");
            }
        } catch (Throwable t) {
            Logger.logError("error:", t);
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_SHOWING_ADD, t);
            notifyFailedToShow("exception");
        }
    }

    @Override
    public void onAdLoad(String id) {
        Logger.logEnter(id);
        // The event is sent synchronously; the listener call is posted afterwards.
        eventLogger.sendEvent("OL");
        notifyListener(new Runnable() {
            @Override
            public void run() {
                listener.onLoaded(name());
            }
        });
    }

    /**
     * Load and play share this callback; showRequested tells a show failure from a load failure.
     */
    @Override
    public void onError(String id, VungleException exception) {
        Logger.logEnter(id + ": " + exception.getExceptionCode() + ":" + exception.getMessage());
        if (showRequested) {
            notifyFailedToShow(exception.getExceptionCode() + ":" + exception.getMessage());
        } else {
            // NO_SERVE, for example, reaches the listener as NO_FILL, while the event keeps the
            // raw code and message.
            notifyFailedToLoad(toAdError(exception), exception.getExceptionCode() + ":" + exception.getMessage());
        }
    }

    @Override
    public void onAdStart(String id) {
        Logger.logEnter(id);
        // Each callback sends its event before posting, so events follow the order in which Vungle
        // calls back.
        eventLogger.sendEvent("OO");
        notifyListener(new Runnable() {
            @Override
            public void run() {
                listener.onOpened();
            }
        });
    }

    @Override
    public void onAdViewed(String id) {
        eventLogger.sendEvent("OI");
        notifyListener(new Runnable() {
            @Override
            public void run() {
                listener.onImpression();
            }
        });
    }

    @Override
    public void onAdClick(String id) {
        eventLogger.sendEvent("OIC");
        notifyListener(new Runnable() {
            @Override
            public void run() {
                listener.onClicked();
            }
        });
    }

    /**
     * Only rewarded video passes a reward on, always EMPTY_REWARD.
     */
    @Override
    public void onAdRewarded(String id) {
        // For an interstitial the callback is ignored entirely: no event and no listener call.
        if (adType == AdType.REWARDED_VIDEO) {
            // Sends the empty name and amount under "rn" and "ra".
            eventLogger.sendEvent("ORC", "rn", Reward.EMPTY_REWARD.getName(), "ra", Reward.EMPTY_REWARD.getAmount());
            notifyListener(new Runnable() {
                @Override
                public void run() {
                    listener.onRewardedVideoCompleted(Reward.EMPTY_REWARD);
                }
            });
        }
    }

    @Override
    public void onAdEnd(String id) {
        Logger.logEnter(id);
        // Closing sends two events, OC then OU, before the single onClosed call.
        eventLogger.sendEvent("OC");
        eventLogger.sendEvent("OU");
        notifyListener(new Runnable() {
            @Override
            public void run() {
                listener.onClosed();
            }
        });
    }

    @Override
    public void setListener(AdListener listener) {
        // Replaces any earlier listener. Calls already posted read the field when they run, so
        // they reach the new one.
        this.listener = listener;
    }

    /**
     * Holds no Vungle object to free. The shared init flag and latch outlive every adapter.
     */
    @Override
    public void destroy() {
    }

    @Override
    public String getName() {
        return "Vungle";
    }

    /**
     * The name passed to onLoaded, which differs from getName's "Vungle".
     */
    private static String name() {
        return "VungleFullScreenAdProvider";
    }

    /**
     * Always null: this adapter loads by placement only, and load ignores adm.
     */
    @Nullable
    @Override
    public String getBidderToken() {
        return null;
    }
}
