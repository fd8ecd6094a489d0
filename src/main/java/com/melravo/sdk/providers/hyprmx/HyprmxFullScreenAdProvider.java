/*
 * Adapts one HyprMX placement to the mediation AdAdapter contract for full-screen and rewarded
 * ads. The constructor and load may each start SDK setup through HyprmxSdkInitializer, depending
 * on which initialization mode the settings select. Load then waits on a worker thread for setup
 * to finish, fetches the placement and registers this object as its listener. HyprMX placement
 * callbacks arrive on the RewardedPlacementListener methods, which send an event through
 * AdEventReporter and forward to the stored AdListener via AppUtils.runOnMainThread. Each forward
 * is wrapped in its own try/catch, so a failing listener is reported rather than thrown. The
 * placement field is shared between load, showAd and destroy.
 */
package com.melravo.sdk.providers.hyprmx;

import android.content.Context;

import androidx.annotation.Nullable;

import com.hyprmx.android.sdk.core.HyprMX;
import com.hyprmx.android.sdk.core.HyprMXErrors;
import com.hyprmx.android.sdk.core.HyprMXState;
import com.hyprmx.android.sdk.placement.Placement;
import com.hyprmx.android.sdk.placement.RewardedPlacementListener;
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

/**
 * One instance serves one placement: it is both the adapter the mediation layer drives and the
 * listener HyprMX calls back.
 */
public class HyprmxFullScreenAdProvider implements AdAdapter, RewardedPlacementListener, Proguard.KeepMethods {

    /**
     * The HyprMX placement name, taken from the second colon-separated part of the ad unit id.
     */
    private final String placementId;
    private final AdType adType;
    private final AdEventReporter eventLogger;
    private final AppMediationSettings settings;
    private final String appId;
    /**
     * Assigned on the load worker thread and read by showAd and destroy; it stays null until a
     * load reaches the initialized branch.
     */
    private Placement placement;
    /**
     * May be null; every callback checks it before forwarding, so events that arrive before
     * setListener only reach the event reporter.
     */
    private AdListener adListener;

    public HyprmxFullScreenAdProvider(ProviderConfig config) {
        adType = config.adType;
        appId = config.appId;
        // Ad unit ids are expected to have colon-separated parts, and index 1 is the placement:
        // "app:placementA" yields "placementA", and "a:b:c" yields "b". An id with no colon leaves
        // only index 0, so the constructor throws.
        placementId = config.adUnitId.split(":")[1];

        settings = config.settings;
        eventLogger = new AdEventReporter(AdNetworkType.HYPRMX, config.adType, config.appId, config.adUnitId, getSdkVersion());
        // Starts SDK setup now only when the policy is INIT_AD_NETWORKS_ON_CONSTRUCTION. Load
        // makes the matching call for INIT_AD_NETWORKS_ON_FIRST_LOAD, so at most one of the two
        // trigger points matches a given policy.
        initializeSDKIfNeeded(config.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
    }


    public static String getSdkVersion() {
        return HyprmxSdkInitializer.getSdkVersion();
    }

    /**
     * Calls initialize only when the caller's trigger point equals the configured policy. The
     * per-network load timeout is passed along and becomes the delay before a failed setup may be
     * retried.
     */
    private void initializeSDKIfNeeded(Context context, AdNetworkInitializationMode mode) {
        if (mode == settings.getAdNetworksInitializationPolicy()) {
            HyprmxSdkInitializer.initialize(context, appId, settings.getLoadAdTimeoutSecondsByNetwork(AdNetworkType.HYPRMX));
        }
    }

    /**
     * Attaches the reason to the event, but the listener always receives INTERNAL_ERROR whatever
     * the message. Any exception, including one from the reporter, goes to ErrorReporter and never
     * reaches the caller.
     */
    private void notifyFailedToLoad(final String message) {
        try {
            eventLogger.sendEvent("OF", "re", message);
            if (adListener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            adListener.onFailedToLoad(AdError.INTERNAL_ERROR);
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
     * Same shape as notifyFailedToLoad, but the reason is prefixed with the provider name and the
     * listener receives SHOW_FAILED.
     */
    private void notifyFailedToShow(final String message) {
        try {
            Logger.logEnter();
            eventLogger.sendEvent("OFS", "re", "HyprMxFullScreenAdProvider: " + message);
            if (adListener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            adListener.onFailedToShow(AdError.SHOW_FAILED);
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

    @Override
    public void destroy() {
        // Detaching the listener stops further HyprMX callbacks from reaching this object. If load
        // never reached getPlacement, there is nothing to detach.
        if (placement != null) {
            placement.setPlacementListener(null);
        }
    }

    public AdType getAdType() {
        return adType;
    }

    @Override
    public void load(Context context, @Nullable String biddingData) {
        try {
            Logger.logEnter();
            eventLogger.sendEvent("LC");

            // This is the second trigger point for SDK setup; under
            // INIT_AD_NETWORKS_ON_CONSTRUCTION the call does nothing.
            initializeSDKIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);

            // Waiting on the init latch can block for the whole timeout, so the wait runs on a new
            // thread and load returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final int timeout = settings.getLoadAdTimeoutSecondsByNetwork(AdNetworkType.HYPRMX);
                        // The latch is released on both success and failure of setup, so true only
                        // means setup ended, and the state check below tells the two apart. False
                        // means the timeout passed first, e.g. after 10 seconds for a timeout of
                        // 10.
                        if (HyprmxSdkInitializer.awaitInitialization(timeout)) {
                            if (HyprMX.INSTANCE.getInitializationState() != HyprMXState.INITIALIZATION_COMPLETE) {
                                Logger.logError("Load called but not initialized. failing load.");
                                notifyFailedToLoad("INIT_TIMED_OUT");
                            } else {
                                placement = HyprMX.INSTANCE.getPlacement(placementId);
                                // The listener is registered before loadAd so that onAdAvailable
                                // or onAdNotAvailable for this load reaches this object.
                                placement.setPlacementListener(HyprmxFullScreenAdProvider.this).loadAd();
                            }
                        } else {
                            notifyFailedToLoad("TIMED_OUT");
                        }
                    } catch (Throwable t) {
                        // Any exception from the wait or the placement lookup becomes a load
                        // failure that carries the exception message.
                        ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_LOADING_ADD, t);
                        notifyFailedToLoad("EXCEPTION_WHILE_INIT:" + t.getMessage());
                    }
                }
            }).start();


        } catch (Throwable t) {
            // Covers failures in the synchronous part of load, such as starting setup or starting
            // the thread.
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
            notifyFailedToLoad("EXCEPTION:" + t.getMessage());
        }
    }

    @Override
    public String getName() {
        return "HyprMX";
    }

    @Override
    public String getBidderToken() {
        // Returns null; load does not use its biddingData argument either.
        return null;
    }

    @Override
    public void setListener(final AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void showAd(final Context context) {
        try {
            Logger.logEnter();
            eventLogger.sendEvent("SC");
            // showAd is called only when a placement exists and HyprMX reports an ad ready.
            // Otherwise the listener hears SHOW_FAILED with the reason "not ready".
            if (placement != null && placement.isAdAvailable()) {
                placement.showAd();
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
    public void onAdAvailable(Placement placement) {
        try {
            Logger.logEnter();
            eventLogger.sendEvent("OL");
            if (adListener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The listener receives the fixed provider name from name(), not the
                            // placement's name.
                            adListener.onLoaded(name());
                        } catch (Throwable t) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            Logger.logError("error:", t);
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    private static String name() {
        return "HyprmxFullScreenAdProvider";
    }

    @Override
    public void onAdNotAvailable(Placement placement) {
        try {
            Logger.logEnter();
            // Unlike notifyFailedToLoad, no reason is attached here, and the listener gets UNKNOWN
            // rather than INTERNAL_ERROR.
            eventLogger.sendEvent("OF");
            if (adListener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    public void run() {
                        try {
                            adListener.onFailedToLoad(AdError.UNKNOWN);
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

    @Override
    public void onAdDisplayError(Placement placement, final HyprMXErrors error) {
        // Display errors take the same path as a show that was not ready, with the HyprMX error's
        // enum name as the reason.
        notifyFailedToShow(error.name());
    }

    @Override
    public void onAdStarted(Placement placement) {
        try {
            Logger.logEnter();
            // One start callback yields two events and two listener calls, opened then impression,
            // run in that order in one Runnable. If onOpened throws, onImpression is skipped.
            eventLogger.sendEvent("OO");
            eventLogger.sendEvent("OI");
            if (adListener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    public void run() {
                        try {
                            adListener.onOpened();
                            adListener.onImpression();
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

    @Override
    public void onAdClosed(Placement placement, boolean didFinish) {
        try {
            Logger.logEnter();
            eventLogger.sendEvent("OC");
            eventLogger.sendEvent("OU");
            if (adListener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    public void run() {
                        try {
                            adListener.onClosed();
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

    @Override
    public void onAdRewarded(Placement placement, final String rewardName, final int count) {
        try {
            Logger.logEnter();
            // Rewards are expected only for the REWARDED_VIDEO ad type, and this is checked
            // through Logger.assertTrue. The count is passed on as text, so 5 becomes "5".
            Logger.assertTrue(adType == AdType.REWARDED_VIDEO);
            final Reward rewardObj = new Reward(rewardName, String.valueOf(count));
            eventLogger.sendEvent("ORC", "rn", rewardObj.getName(), "ra", rewardObj.getAmount());
            if (adListener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    public void run() {
                        try {
                            adListener.onRewardedVideoCompleted(rewardObj);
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

    @Override
    public void onAdExpired(Placement placement) {
        try {
            Logger.logEnter();
            Logger.logDebug("Ad expired at placement: " + placement.getName());
            // Expiry is forwarded to the listener as onNoLongerAvailable, not as a load failure.
            eventLogger.sendEvent("OU", "re", "Expired");
            if (adListener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            adListener.onNoLongerAvailable();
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
}
