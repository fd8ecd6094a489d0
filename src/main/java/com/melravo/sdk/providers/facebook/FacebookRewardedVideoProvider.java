/*
 * Adapts the Facebook Audience Network rewarded video ad to the mediation AdAdapter contract. load
 * builds a fresh RewardedVideoAd whose listener turns each network callback into a tracker event
 * and a call on the mediation AdListener. showAd displays that ad if it is loaded and not
 * invalidated. Every listener call is posted to the main thread through AppUtils.runOnMainThread
 * and wrapped in its own try, so a throwing listener is reported and does not propagate. The held
 * ad and the impressionLogged flag are shared between load, the network callbacks, showAd and
 * destroy. SDK start-up goes through FacebookSdkHelper, either in the constructor or on load,
 * depending on the configured policy.
 */
package com.melravo.sdk.providers.facebook;

import android.content.Context;

import androidx.annotation.Nullable;

import com.facebook.ads.Ad;
import com.facebook.ads.AdSettings;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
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
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.AdEventReporter;

import java.util.concurrent.atomic.AtomicBoolean;

public class FacebookRewardedVideoProvider implements AdAdapter, Proguard.KeepMethods {
    public String name() {
        return "FacebookRewardedVideoProvider";
    }

    /**
     * Kept so getBidderToken can work without the context passed in the config or to load.
     */
    private final Context appContext;
    private final String placementId;
    private final AdEventReporter eventTracker;
    private AdListener listener;
    private RewardedVideoAd rewardedVideoAd;
    private final AppMediationSettings settings;
    /**
     * Set by whichever of onLoggingImpression or onRewardedVideoCompleted runs first, and cleared
     * at the start of each load, so one load reports at most one impression.
     */
    private AtomicBoolean impressionLogged = new AtomicBoolean(false);

    /**
     * Passes network, ad type, ad unit, placement and SDK version to the event reporter once, then
     * starts the SDK here only if the settings' policy is INIT_AD_NETWORKS_ON_CONSTRUCTION.
     */
    public FacebookRewardedVideoProvider(ProviderConfig config) {
        this.appContext = config.context.getApplicationContext();
        this.placementId = config.placementId;
        this.settings = config.settings;
        this.eventTracker = new AdEventReporter(AdNetworkType.FAN, AdType.REWARDED_VIDEO, config.adUnitId, placementId, getSdkVersion());
        initializeSDKIfNeeded(config.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
    }

    public static String getSdkVersion() {
        return FacebookSdkHelper.getSdkVersion();
    }

    /**
     * Starts the SDK only when the given mode equals the configured policy. The constructor passes
     * ON_CONSTRUCTION and load passes ON_FIRST_LOAD, so at most one of these call sites triggers
     * it, and FacebookSdkHelper ignores repeat calls.
     */
    private void initializeSDKIfNeeded(Context context, AdNetworkInitializationMode policy) {
        if (policy == settings.getAdNetworksInitializationPolicy()) {
            FacebookSdkHelper.initializeSdk(context);
        }
    }

    /**
     * Callers gate this on impressionLogged, so the two tracker events and both listener calls go
     * out together once per load. onOpened runs before onImpression, in the same main-thread task.
     */
    private void notifyImpressionToEventAndListener() {
        eventTracker.sendEvent("OO");
        eventTracker.sendEvent("OI");
        if (listener != null) {
            AppUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onOpened();
                        listener.onImpression();
                    } catch (Throwable error) {
                        ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
                    }
                }
            });
        }
    }

    /**
     * The reason is prefixed with the adapter name, e.g. "FacebookRewardedVideoProvider: not
     * loaded". Whatever the reason, the listener gets SHOW_FAILED. The listener is checked when
     * the posted task runs, not when it is posted.
     */
    private void sendFailToShowEvent(String reason) {
        eventTracker.sendEvent("OFS", "re", name() + ": " + reason);
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null)
                        listener.onFailedToShow(AdError.SHOW_FAILED);
                } catch (Throwable error) {
                    ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
                }
            }
        });
    }

    /**
     * Releases the current network ad but leaves the reference in the field. Exceptions are
     * reported, not thrown.
     */
    @Override
    public void destroy() {
        try {
            if (rewardedVideoAd != null) {
                Logger.logDebug("Destroying: " + rewardedVideoAd.getClass().getSimpleName());
                rewardedVideoAd.destroy();
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_DESTROYING_ADD, e);
        }

    }

    public AdType getAdType() {
        return AdType.REWARDED_VIDEO;
    }

    /**
     * Fetched from the network SDK on each call, using the application context.
     */
    @Override
    public String getBidderToken() {
        return BidderTokenProvider.getBidderToken(this.appContext);
    }

    /**
     * Runs the whole request inside one try. It sets consent options, destroys the previous ad,
     * then builds and loads a new one. The callbacks arrive later from the network SDK. A non-null
     * bidPayload attaches a bid to the request; with null, the load goes by placement alone.
     * Anything thrown on this path becomes a load failure for the tracker and listener instead of
     * escaping.
     */
    @Override
    public void load(final Context context, @Nullable String bidPayload) {
        try {
            Logger.logEnter();
            eventTracker.sendEvent("LC");
            // Has an effect only when the policy is ON_FIRST_LOAD and the SDK has not been started
            // yet.
            initializeSDKIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);
            // Restricted consent switches the network to Limited Data Use
            if (Pam.getPrivacyConsent() == Pam.PrivacyConsent.RESTRICTED) {
                AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
            } else {
                // The empty option list is set on every unrestricted load. Because these options
                // are set through static AdSettings, a RESTRICTED setting from an earlier load
                // would otherwise carry over.
                AdSettings.setDataProcessingOptions(new String[]{});
            }
            // Cleared before the new ad exists, so that its callbacks can report one fresh
            // impression.
            impressionLogged.set(false);
            // Each load destroys and replaces the held ad. showAd and destroy act only on the
            // newest one.
            destroy();
            // Built with the context passed to load, not with the stored application context.
            rewardedVideoAd = new RewardedVideoAd(context, placementId);
            RewardedVideoAd.RewardedVideoAdLoadConfigBuilder rewardedVideoAdLoadBuilder = rewardedVideoAd.buildLoadAdConfig()
                    .withAdListener(new RewardedVideoAdListener() {
                        // Clicks are not deduplicated: each click sends an event and a listener
                        // call.
                        @Override
                        public void onAdClicked(Ad ad) {
                            try {
                                Logger.logEnter();
                                eventTracker.sendEvent("OIC");
                                if (listener != null) {
                                    AppUtils.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                listener.onClicked();
                                            } catch (Throwable error) {
                                                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
                                            }
                                        }
                                    });
                                }
                            } catch (Throwable e) {
                                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                            }
                        }

                        // The listener receives name(), "FacebookRewardedVideoProvider", and not
                        // getName()'s "Facebook".
                        @Override
                        public void onAdLoaded(Ad ad) {
                            try {
                                Logger.logEnter();
                                eventTracker.sendEvent("OL");
                                if (listener != null) {
                                    AppUtils.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                listener.onLoaded(name());
                                            } catch (Throwable error) {
                                                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
                                            }
                                        }
                                    });
                                }
                            } catch (Throwable e) {
                                Logger.logError("error:", e);
                                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                            }
                        }

                        // For the listener, the numeric code is mapped through
                        // FacebookSdkHelper.toAdError; for example, 1001 becomes NO_FILL. The
                        // tracker gets the raw code and message joined by a colon.
                        @Override
                        public void onError(Ad ad, com.facebook.ads.AdError adError) {
                            try {
                                Logger.logEnter("failed with code: " + adError.getErrorMessage());
                                final AdError error = FacebookSdkHelper.toAdError(adError.getErrorCode());
                                eventTracker.sendEvent("OF", "re", adError.getErrorCode() + ":" + adError.getErrorMessage());
                                if (listener != null) {
                                    AppUtils.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                listener.onFailedToLoad(error);
                                            } catch (Throwable throwable) {
                                                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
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
                                // The impression is reported only once per load
                                if (!impressionLogged.getAndSet(true))
                                    notifyImpressionToEventAndListener();
                            } catch (Throwable throwable) {
                                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
                            }
                        }

                        // Closing does not reset impressionLogged; only the next load does.
                        @Override
                        public void onRewardedVideoClosed() {
                            try {
                                Logger.logEnter();
                                eventTracker.sendEvent("OC");
                                eventTracker.sendEvent("OU");
                                if (listener != null) {
                                    AppUtils.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                listener.onClosed();
                                            } catch (Throwable error) {
                                                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
                                            }
                                        }
                                    });
                                }
                            } catch (Throwable e) {
                                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                            }
                        }

                        @Override
                        public void onRewardedVideoCompleted() {
                            try {
                                Logger.logEnter();
                                // Completion can arrive before any impression callback. In that
                                // case the impression is reported here first, so the listener sees
                                // onOpened and onImpression before the reward.
                                if (!impressionLogged.getAndSet(true))
                                    notifyImpressionToEventAndListener();
                                // The network callback carries no reward data, so the empty reward
                                // is sent to both the tracker and the listener.
                                Reward reward = Reward.EMPTY_REWARD;
                                eventTracker.sendEvent("ORC", "rn", reward.getName(), "ra", reward.getAmount());
                                if (listener != null) {
                                    AppUtils.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                listener.onRewardedVideoCompleted(Reward.EMPTY_REWARD);
                                            } catch (Throwable error) {
                                                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
                                            }
                                        }
                                    });
                                }
                            } catch (Throwable throwable) {
                                Logger.logError("error: ", throwable);
                                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
                            }
                        }
                    });
            if (bidPayload != null) {
                rewardedVideoAdLoadBuilder.withBid(bidPayload);
            }

            // Returns at once; the outcome comes back through onAdLoaded or onError on the
            // listener built above.
            rewardedVideoAd.loadAd(rewardedVideoAdLoadBuilder.build());

        } catch (Throwable e) {
            // Reached when building or starting the request throws, before any callback. The
            // listener then gets UNKNOWN. The inner try keeps a failure in this reporting from
            // escaping load.
            Logger.logError("error:", e);
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_LOADING_ADD, e);
            try {
                eventTracker.sendEvent("OF", "re", AdError.INTERNAL_ERROR.name());
                if (listener != null) {
                    AppUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onFailedToLoad(AdError.UNKNOWN);
                            } catch (Throwable error) {
                                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
                            }
                        }
                    });
                }
            } catch (Throwable error) {
                Logger.logError("error:", e);
                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
            }
        }
    }

    /**
     * Replaces the listener for every later callback task, including tasks already posted but not
     * yet run, because each task reads the field when it runs.
     */
    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Before any load, rewardedVideoAd is null, so the first call on it throws and the catch
     * reports a show failure with reason "exception". An ad that is loaded but marked invalidated
     * is reported as "ad expired" and is not shown.
     */
    @Override
    public void showAd(final Context context) {
        Logger.logEnter();
        try {
            eventTracker.sendEvent("SC");
            if (rewardedVideoAd.isAdLoaded()) {
                if (!rewardedVideoAd.isAdInvalidated()) {
                    this.rewardedVideoAd.show();
                } else {
                    sendFailToShowEvent("ad expired");
                }

            } else {
                sendFailToShowEvent("not loaded");
            }
        } catch (Throwable th) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_SHOWING_ADD, th);
            sendFailToShowEvent("exception");
        }
    }

    /**
     * A short network label, separate from name(), which is the name used in failure reasons and
     * onLoaded.
     */
    @Override
    public String getName() {
        return "Facebook";
    }
}
