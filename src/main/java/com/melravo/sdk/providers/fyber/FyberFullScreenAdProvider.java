/*
 * Adapts a full-screen interstitial or rewarded ad from the Inneractive SDK to the mediation
 * AdAdapter contract. load creates a fresh ad spot with a fullscreen unit controller and registers
 * this object as its request listener. The SDK then answers through
 * onInneractiveSuccessfulAdRequest or onInneractiveFailedAdRequest, and on success this object is
 * also attached as events and rewarded listener of the selected controller. showAd displays that
 * controller, and the later display callbacks are logged through eventLogger and forwarded to the
 * AdListener on the main thread. SDK setup goes through FyberSdkInitializer at construction or on
 * first load, as the settings choose, and most methods catch Throwable and report it rather than
 * throw.
 */
package com.melravo.sdk.providers.fyber;

import android.content.Context;

import androidx.annotation.Nullable;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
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
 * Holds at most one ad spot at a time, and the listener may stay null, in which case events are
 * only logged and nothing is forwarded.
 */
public class FyberFullScreenAdProvider implements AdAdapter, InneractiveAdSpot.RequestListener, InneractiveFullscreenAdEventsListener, InneractiveFullScreenAdRewardedListener, Proguard.KeepMethods {
    /**
     * Null until the first load that finds the SDK initialized; each such load destroys and
     * replaces it.
     */
    private InneractiveAdSpot adSpot;
    private AdListener listener;

    private final AdType adType;
    private final String placementId;
    private final String appId;
    private final AppMediationSettings settings;
    private final AdEventReporter eventLogger;

    public FyberFullScreenAdProvider(ProviderConfig providerConfig) {
        adType = providerConfig.adType;
        appId = providerConfig.appId;
        placementId = providerConfig.placementId;
        settings = providerConfig.settings;
        // Every event this adapter sends is tagged with network, ad type, app id, placement and
        // the SDK version read once here.
        eventLogger = new AdEventReporter(AdNetworkType.FYBER, adType, appId, placementId, this.getSdkVersion());

        // FyberSdkInitializer acts only on its first call, so building many providers still starts
        // the SDK once.
        if (settings.getAdNetworksInitializationPolicy() == AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION) {
            FyberSdkInitializer.initialize(providerConfig.context, appId);
        }
    }

    /**
     * Collapses SDK error codes into the mediation set, for example CONNECTION_TIMEOUT becomes
     * NETWORK_ERROR while only LOAD_TIMEOUT becomes TIMEOUT, and any code not listed falls to
     * UNKNOWN.
     */
    private AdError fyberErrorToOctopusError(InneractiveErrorCode errorCode) {
        AdError error;
        switch (errorCode) {
            case NO_FILL:
                error = AdError.NO_FILL;
                break;
            case LOAD_TIMEOUT:
                error = AdError.TIMEOUT;
                break;
            case SPOT_DISABLED:
                error = AdError.DISABLED;
                break;
            case CANCELLED:
            case CONNECTION_TIMEOUT:
            case CONNECTION_ERROR:
                error = AdError.NETWORK_ERROR;
                break;
            case SERVER_INVALID_RESPONSE:
                error = AdError.SERVER_ERROR;
                break;
            case SERVER_INTERNAL_ERROR:
                error = AdError.INTERNAL_ERROR;
                break;
            case ERROR_CONFIGURATION_MISMATCH:
            case ERROR_CONFIGURATION_NO_SUCH_SPOT:
                error = AdError.NOT_CONFIGURED;
                break;

            default:
                error = AdError.UNKNOWN;
                break;
        }
        return error;
    }

    public static String getSdkVersion() {
        return InneractiveAdManager.getVersion();
    }

    /**
     * The message only goes to the event log; the listener always receives INTERNAL_ERROR whatever
     * the reason, posted to the main thread.
     */
    private void notifyFailedToLoad(final String msg) {
        try {
            eventLogger.sendEvent("OF", "re", msg);

            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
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

    /**
     * Logs the reason prefixed with the class name, for example "FyberFullScreenAdProvider: not
     * ready", and always hands SHOW_FAILED to the listener on the main thread.
     */
    private void notifyFailedToShow(final String msg) {
        try {
            Logger.logEnter();
            eventLogger.sendEvent("OFS", "re", name() + ": " + msg);

            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToShow(AdError.SHOW_FAILED);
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

    /**
     * Releases the current spot but leaves the field referring to it; load calls this just before
     * creating the replacement.
     */
    @Override
    public void destroy() {
        try {
            if (adSpot != null) {
                adSpot.destroy();
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_DESTROYING_ADD, e);
        }
    }

    public AdType getAdType() {
        return adType;
    }

    @Override
    public String getBidderToken() {
        // No bidding token is offered, so callers get null.
        return null;
    }

    @Override
    public String getName() {
        return "Fyber";
    }

    @Override
    public void load(Context context, @Nullable String adm) {
        try {
            Logger.logEnter();
            eventLogger.sendEvent("LC");

            // With first-load policy the SDK is started here; repeat calls are ignored by the
            // initializer.
            if (settings.getAdNetworksInitializationPolicy() == AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD) {
                FyberSdkInitializer.initialize(context, appId);
            }
            // Initialization runs asynchronously on the main thread, so a load right after
            // starting it can still find the SDK uninitialized and fail with "INIT_TIMED_OUT".
            if (!InneractiveAdManager.wasInitialized()) {
                Logger.logError("Load called but not initialized. failing load.");
                notifyFailedToLoad("INIT_TIMED_OUT");
            } else {
                // Each load destroys and replaces adSpot, so showAd and the success callback act on
                // the spot from the most recent load.
                destroy();
                adSpot = InneractiveAdSpotManager.get().createSpot();
                InneractiveFullscreenUnitController controller = new InneractiveFullscreenUnitController();
                // The controller is added before the request, and the request listener is set
                // before requestAd, so the answer for this spot comes back here and
                // getSelectedUnitController has a controller to pick.
                adSpot.addUnitController(controller);
                InneractiveAdRequest request = new InneractiveAdRequest(placementId);
                adSpot.setRequestListener(this);
                adSpot.requestAd(request);
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
            // A null exception message yields the reason "EXCEPTION:null".
            notifyFailedToLoad("EXCEPTION:" + e.getMessage());
        }
    }


    @Override
    public void onAdClicked(InneractiveAdSpot ad) {
        try {
            Logger.logEnter();
            eventLogger.sendEvent("OIC");
            if (listener != null) {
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


    /**
     * One dismissal produces two log events but a single onClosed call to the listener.
     */
    @Override
    public void onAdDismissed(InneractiveAdSpot ad) {
        try {
            Logger.logEnter();
            eventLogger.sendEvent("OC");
            eventLogger.sendEvent("OU");
            if (listener != null) {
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
    public void onAdEnteredErrorState(InneractiveAdSpot ad, InneractiveUnitController.AdDisplayError error) {
        // A display error after loading is treated as a show failure, with the SDK's message kept
        // only for the event log.
        notifyFailedToShow(error.getMessage());
    }


    /**
     * The SDK's single impression callback is split into onOpened then onImpression, both in the
     * same main-thread runnable so their order holds.
     */
    @Override
    public void onAdImpression(InneractiveAdSpot ad) {
        try {
            Logger.logEnter();
            eventLogger.sendEvent("OO");
            eventLogger.sendEvent("OI");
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
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void onAdRewarded(final InneractiveAdSpot anInneractiveAdSpot) {
        try {
            Logger.logEnter();
            // Rewards are expected only for the rewarded type; the assertion just flags a mismatch
            // and the reward is still forwarded.
            Logger.assertTrue(adType == AdType.REWARDED_VIDEO);
            // The callback carries no reward details, so the empty reward's name and amount are
            // what get logged and passed on.
            final Reward reward = Reward.EMPTY_REWARD;
            eventLogger.sendEvent("ORC", "rn", reward.getName(), "ra", reward.getAmount());
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onRewardedVideoCompleted(reward);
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
    public void onInneractiveFailedAdRequest(InneractiveAdSpot anInneractiveAdSpot, final InneractiveErrorCode inneractiveErrorCode) {
        try {
            Logger.logEnter();
            // The raw SDK code name is logged, while the listener gets the mapped mediation error.
            eventLogger.sendEvent("OF", "re", inneractiveErrorCode.name());
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(fyberErrorToOctopusError(inneractiveErrorCode));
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
    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot anInneractiveAdSpot) {
        try {
            Logger.logEnter();
            eventLogger.sendEvent("OL");
            // Reads the adSpot field rather than the callback argument, relying on load having
            // stored this same spot; events and reward listeners are attached only now, after the
            // fill.
            InneractiveFullscreenUnitController controller = (InneractiveFullscreenUnitController) adSpot.getSelectedUnitController();
            controller.setRewardedListener(this);
            controller.setEventsListener(this);
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The listener receives the fixed adapter name as the source of the
                            // fill.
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

    /**
     * Browser and external-app transitions need no handling here.
     */
    @Override
    public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {

    }

    @Override
    public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {

    }

    /**
     * Must be set before load for load results to reach the caller, because callbacks read this
     * field when they run.
     */
    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void showAd(Context activity) {
        try {
            Logger.logEnter();
            eventLogger.sendEvent("SC");
            // Shows only a spot that reports ready; a missing or not-ready spot ends in a "not
            // ready" show failure instead of an exception.
            if (adSpot != null && adSpot.isReady()) {
                InneractiveFullscreenUnitController controller = (InneractiveFullscreenUnitController) adSpot.getSelectedUnitController();
                controller.show(activity);
            } else {
                notifyFailedToShow("not ready");
            }
        } catch (Throwable e) {
            Logger.logError("error:", e);
            // Exceptions while showing are reported under FAILED_SHOWING_ADD, then turned into a
            // show failure for the listener.
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_SHOWING_ADD, e);
            notifyFailedToShow("exception");
        }
    }

    /**
     * Fixed label used in show-failure logs and passed to onLoaded.
     */
    private static String name() {
        return "FyberFullScreenAdProvider";
    }
}
