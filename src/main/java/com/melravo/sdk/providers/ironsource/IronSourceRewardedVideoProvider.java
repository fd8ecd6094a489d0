/*
 * Connects IronSource rewarded video to the mediation AdAdapter interface. load and showAd hand an
 * AdRequestKey built from this ad type and the instance id to the shared IronSourceHelper, and
 * results come back through the IronSourceExtendedAdListener methods here. Each callback logs,
 * sends an analytics event through the AdEventReporter, and posts the matching call to the
 * AdListener on the main thread. Every Throwable is caught and reported rather than thrown to the
 * caller. Callbacks that follow a show first cancel the current ShowTimeout, and they are dropped
 * if that timeout has already fired and told the listener the show failed.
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
import com.melravo.sdk.providers.common.TimeoutHelper;

public class IronSourceRewardedVideoProvider implements AdAdapter ,IronSourceHelper.IronSourceExtendedAdListener, Proguard.KeepMethods {

    /**
     * showAd replaces this before each show, and callbacks cancel whichever instance is current.
     * The one built in the constructor means cancel() has an instance to act on before any show.
     */
    private ShowTimeout showTimeout;
    private final String appKey;
    private final AdEventReporter analytics;

    private AdListener listener;

    /**
     * Holds the id produced by IronSourceHelper.extractId. Analytics get the raw config.instanceId
     * instead.
     */
    private final String instanceId;
    private final AppMediationSettings settings;
    private final AdType adType = AdType.REWARDED_VIDEO;

    public static String getSdkVersion() {
        return IronSourceHelper.getSdkVersion();
    }

    @Override
    public void destroy() {

    }

    @Override
    public String getName() {
        return "IronSource";
    }

    public AdType getAdType() {
        return adType;
    }

    public IronSourceRewardedVideoProvider(ProviderConfig config) {
        this.appKey = config.appKey;
        this.instanceId = IronSourceHelper.extractId(config.instanceId);
        this.settings = config.settings;
        analytics = new AdEventReporter(AdNetworkType.IRONSOURCE, adType, config.appKey, config.instanceId, getSdkVersion());
        showTimeout = new ShowTimeout(settings.getIronSourceShowTimeoutMillis());
        // Initializes the SDK now only under the INIT_AD_NETWORKS_ON_CONSTRUCTION policy, and then
        // config.context must be an Activity.
        initializeSDKIfNeeded(config.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
    }

    @WorkerThread
    @Override
    public String getBidderToken() {
        return IronSourceHelper.getBiddingToken();
    }

    @Override
    public void load(Context context, @Nullable String bid) {
        // Any Throwable from logging, initialization or the helper's load becomes an
        // INTERNAL_ERROR load failure. It produces an analytics event carrying that name, an
        // exception report, and onFailedToLoad posted to the listener if one is set.
        try {
            Logger.logEnter(appKey + ":" + instanceId);
            analytics.sendEvent("LC");
            // Initializes only under INIT_AD_NETWORKS_ON_FIRST_LOAD, and under that policy on
            // every load, not just the first. A non-null context that is not an Activity fails the
            // cast and lands in the catch below.
            initializeSDKIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);
            // This provider is the callback target for the request, and bid may be null.
            IronSourceHelper.getInstance().load(new AdRequestKey(adType, instanceId), this, bid);
        } catch (Throwable e) {
            Logger.logError("error: ", e);
            analytics.sendEvent("OF", "re", AdError.INTERNAL_ERROR.name());
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_LOADING_ADD, e);
            if (listener != null)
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
    }

    @Override
    public void onClicked() {
        try {
            Logger.logEnter(appKey + ":" + instanceId);
            // Any show callback cancels the pending timeout, so a show that works is not later
            // reported as timed out. If cancel() says the task already fired, the listener has
            // already received onFailedToShow(TIMEOUT), so this click is only reported and is not
            // forwarded.
            if (showTimeout.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION,"Ad clicked after show-timeout");
                return;
            }
            analytics.sendEvent("OIC");
            if (listener != null)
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
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void onClosed() {
        try {
            Logger.logEnter(appKey + ":" + instanceId);
            // Same show-timeout gate as onClicked, so a close after the timeout fired reaches
            // neither analytics nor the listener.
            if (showTimeout.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION,"Ad closed after show-timeout");
                return;
            }
            analytics.sendEvent("OC");
            // A close sends two analytics events, in this order, before the listener is told.
            analytics.sendEvent("OU");
            if (listener != null)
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
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void onFailedToLoad(AdError adError) {
        // With "UNKNOWN" as details, the analytics reason for such a load failure is just
        // "UNKNOWN".
        onFailedToLoad(adError, "UNKNOWN");
    }

    @Override
    public void onFailedToShow(AdError adError) {
        // For an INVALID_REQUEST error, the reason sent becomes "INVALID_REQUEST
        // IronSourceRewardedVideoProvider: UNKNOWN", and the timeout gate in the two-argument
        // overload still applies.
        onFailedToShow(adError, "UNKNOWN");
    }


    @Override
    public void onImpression() {
        try {
            Logger.logEnter(appKey + ":" + instanceId);
            // Same show-timeout gate as onClicked.
            if (showTimeout.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION,"Ad impression after show-timeout");
                return;
            }
            analytics.sendEvent("OI");
            if (listener != null)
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

        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    /**
     * Load callbacks are not gated by the show timeout. The listener receives this provider's name
     * rather than the source passed in.
     */
    @Override
    public void onLoaded(String source) {
        try {
            Logger.logEnter(appKey + ":" + instanceId);
            // Sent on every load callback, including one that arrives while a show is pending.
            analytics.sendEvent("OL");
            if (listener != null)
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onLoaded(name());
                        } catch (Throwable e) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });

        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }

    }

    @Override
    public void onNoLongerAvailable() {

    }

    @Override
    public void onOpened() {
        try {
            Logger.logEnter(appKey + ":" + instanceId);
            // Same show-timeout gate as onClicked.
            if (showTimeout.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION,"Ad opened after show-timeout");
                return;
            }
            analytics.sendEvent("OO");
            if (listener != null)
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
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    private String name() {
        return "IronSourceRewardedVideoProvider";
    }

    @Override
    public void onRewardedVideoCompleted(Reward reward) {
        try {
            Logger.logEnter();
            // Same show-timeout gate as onClicked, so a reward after the timeout fired is not
            // delivered.
            if (showTimeout.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION,"Ad rewarded after show-timeout");
                return;
            }
            // Analytics get EMPTY_REWARD's name and amount under "rn" and "ra", and the listener
            // gets a new Reward built from the same two values.
            analytics.sendEvent("ORC", "rn",
                    Reward.EMPTY_REWARD.getName(), "ra", Reward.EMPTY_REWARD.getAmount());

            if (listener != null)
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onRewardedVideoCompleted(new Reward(Reward.EMPTY_REWARD.getName(), Reward.EMPTY_REWARD.getAmount()));
                        } catch (Throwable e) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });

        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void setListener(AdListener listener) {
        // The posted runnables read this field when they run on the main thread, not when they are
        // posted, so they call whatever listener is set at that moment.
        this.listener = listener;
    }

    @Override
    public void showAd(Context context) {
        try {
            Logger.logEnter(appKey + ":" + instanceId);
            analytics.sendEvent("SC");
            AdRequestKey key = new AdRequestKey(adType, instanceId);
            // With no ready ad for this key, the failure goes out with INVALID_REQUEST and details
            // "not ready", and no timeout is created or scheduled.
            if (!IronSourceHelper.getInstance().isReady(key)) {
                sendFailToShowEvent(AdError.INVALID_REQUEST, "not ready");
            } else {
                // A ShowTimeout is one-shot, so each show gets a new one, before show() so that a
                // callback during show() cancels it.
                showTimeout = new ShowTimeout(settings.getIronSourceShowTimeoutMillis());
                IronSourceHelper.getInstance().show(key);
                // Runs after show() returns. The task captures the listener set at this moment,
                // and nothing is scheduled when the configured timeout is -1.
                showTimeout.scheduleTimeout(listener, analytics);
            }
        } catch (Throwable e) {
            // An exception from the ready check, show() or scheduling ends as an INTERNAL_ERROR
            // show failure with reason "INTERNAL_ERROR IronSourceRewardedVideoProvider:
            // exception".
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_SHOWING_ADD, e);
            sendFailToShowEvent(AdError.INTERNAL_ERROR, "exception");
        }
    }

    /**
     * Unlike the other callbacks, this always posts and checks listener on the main thread, so it
     * uses whatever listener is set when it runs. The reason string combines the error name with
     * the details, e.g. "INVALID_REQUEST IronSourceRewardedVideoProvider: not ready".
     */
    private void sendFailToShowEvent(final AdError adError, String details) {
        // The failure is sent to analytics before the listener call is posted, so the event goes
        // out even when no listener is set.
        analytics.sendEvent("OFS", "re", adError.name() + " IronSourceRewardedVideoProvider: " + details);
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null)
                        listener.onFailedToShow(adError);
                } catch (Throwable e) {
                    ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                }
            }
        });

    }

    @Override
    public void onFailedToLoad(final AdError adError, String details) {
        try {
            // Only the local log carries the AdError name.
            Logger.logEnter(appKey + ":" + instanceId + ": " + adError.name());
            // The reason sent is the details string, not the AdError name.
            analytics.sendEvent("OF", "re", details);
            // The listener is checked on the calling thread, and the error is captured as final
            // for the main-thread runnable.
            if (listener != null)
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(adError);
                        } catch (Throwable e) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });

        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void onFailedToShow(final AdError adError, String details) {
        try {
            Logger.logEnter(appKey + ":" + instanceId + ": " + adError.name());
            // Cancelling stops a pending timeout, so the listener learns of one failure from
            // either this path or the timeout task, not both.
            if (showTimeout.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                // The timeout task has already reported the failure to show.
                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION,"Got OFS after show-timeout");
                return;
            }
            // Through sendFailToShowEvent, the reason combines the error name with the details
            // from the helper.
            sendFailToShowEvent(adError, details);
        } catch (Throwable t) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    private void initializeSDKIfNeeded(Context context, AdNetworkInitializationMode mode) {
        // Initializes only when the mode passed in equals the configured policy. The constructor
        // passes INIT_AD_NETWORKS_ON_CONSTRUCTION and load passes INIT_AD_NETWORKS_ON_FIRST_LOAD,
        // so one policy picks one of the two sites.
        if (mode == settings.getAdNetworksInitializationPolicy()) {
            Logger.assertTrueWithMessage(context instanceof Activity, "Context must be activity!");
            Logger.logDebug("Initializing IronSource SDK");
            IronSourceHelper.getInstance().initialize((Activity) context, appKey);
        }
    }

}
