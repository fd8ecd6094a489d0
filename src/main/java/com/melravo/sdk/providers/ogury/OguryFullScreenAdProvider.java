/*
 * Adapts Ogury interstitial and opt-in video ads to the mediation AdAdapter contract. load builds
 * a fresh Ogury ad object for the configured ad type and registers this instance as its listener,
 * and showAd displays that object once the SDK reports it loaded. Ogury's callbacks come back into
 * the same instance, which records an analytics event for each one and then forwards the matching
 * AdListener call on the main thread. OguryNetworkHelper starts the SDK either at construction or
 * at first load, depending on the mediation settings' initialization policy. The showRequested
 * flag, set by showAd and cleared by load, decides whether an Ogury error counts as a show failure
 * or a load failure.
 */
package com.melravo.sdk.providers.ogury;

import android.content.Context;

import androidx.annotation.Nullable;

import com.ogury.core.OguryError;
import com.ogury.ed.OguryInterstitialAd;
import com.ogury.ed.OguryInterstitialAdListener;
import com.ogury.ed.OguryOptinVideoAd;
import com.ogury.ed.OguryOptinVideoAdListener;
import com.ogury.ed.OguryReward;
import com.ogury.sdk.Ogury;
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

public class OguryFullScreenAdProvider implements AdAdapter, OguryInterstitialAdListener, OguryOptinVideoAdListener, Proguard.KeepMethods {

    private final AdType adType;
    private final String adUnitId;
    private final String appKey;

    /**
     * Only the field matching adType is assigned, in load. Each load replaces the previous object
     * with a new one, so showAd and the callbacks always refer to the most recent load.
     */
    private OguryInterstitialAd interstitialAd;
    private OguryOptinVideoAd optinVideoAd;
    /**
     * Stays null until setListener is called. Every forward checks it first, so callbacks that
     * arrive before then still reach analytics but no listener.
     */
    private AdListener listener;
    /**
     * True from showAd until the next load. onAdError reads it to route a non-timeout error to
     * onFailedToShow instead of onFailedToLoad.
     */
    private boolean showRequested = false;

    private final AdEventReporter analytics;
    private final AppMediationSettings mediationSettings;

    /**
     * Builds the analytics reporter first, so later events carry the network, ad type, app key, ad
     * unit and SDK version. The SDK is started here only under the
     * INIT_AD_NETWORKS_ON_CONSTRUCTION policy.
     */
    public OguryFullScreenAdProvider(ProviderConfig providerConfig) {
        Logger.logInfo(providerConfig.context.getPackageName());
        this.adUnitId = providerConfig.adUnitId;
        this.appKey = providerConfig.appKey;
        this.adType = providerConfig.adType;
        this.mediationSettings = providerConfig.mediationSettings;
        this.analytics = new AdEventReporter(
                AdNetworkType.OGURY, adType, appKey, adUnitId, getSdkVersion());
        initializeSDKIfNeeded(providerConfig.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
    }

    public static String getSdkVersion() {
        return Ogury.getSdkVersion();
    }

    /**
     * Starts the SDK only when the configured policy equals the caller's mode, so the constructor
     * and load each start it under exactly one policy. OguryNetworkHelper.start also keeps the
     * real start to once per process. The application context is passed rather than the context
     * the caller gave.
     */
    private void initializeSDKIfNeeded(Context context, AdNetworkInitializationMode expectedInitMode) {
        if (expectedInitMode == mediationSettings.getAdNetworksInitializationPolicy()) {
            OguryNetworkHelper.start(context.getApplicationContext(), appKey);
        }
    }

    /**
     * Reached when an Ogury error maps to TIMEOUT. The listener then gets onNoLongerAvailable
     * instead of a load or show failure, whatever showRequested holds.
     */
    private void notifyAdExpired(final String message) {
        try {
            Logger.logEnter(name() + " ad expired: " + message);
            analytics.sendEvent("OU", "re", "EXPIRED");

            if (null != listener) {
                // The listener call is posted to the main thread. The inner try/catch is needed
                // because an exception thrown inside the posted task runs outside the outer try,
                // which only covers building and posting the task.
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onNoLongerAvailable();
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
     * Always reports the fixed SHOW_FAILED error to the listener. The message goes only to
     * analytics.
     */
    private void notifyFailedToShow(final String message) {
        try {
            Logger.logEnter();
            analytics.sendEvent("OFS", "re", "OguryFullScreenAdProvider: " + message);

            if (null != listener) {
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

    public AdType getAdType() {
        return adType;
    }

    @Override
    public void load(Context activity, @Nullable final String payload) {
        try {
            Logger.logEnter();
            showRequested = false;
            analytics.sendEvent("LC");

            initializeSDKIfNeeded(activity, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);

            switch (adType) {
                case INTERSTITIAL:
                    interstitialAd = new OguryInterstitialAd(activity, adUnitId);
                    interstitialAd.setListener(this);
                    interstitialAd.load();
                    break;
                case REWARDED_VIDEO:
                    optinVideoAd = new OguryOptinVideoAd(activity, adUnitId);
                    optinVideoAd.setListener(this);
                    optinVideoAd.load();
                    break;
                default:
                    Logger.reportAssertionFailure("AdType not handled");
            }
        } catch (Throwable e) {
            Logger.logError("error:", e);
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_LOADING_ADD, e);
            try {
                analytics.sendEvent("OF", "re", e.getMessage());

                if (null != listener) {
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
                Logger.logError("error:", inner);
                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, inner);
            }

        }
    }

    @Override
    public void destroy() {
    }

    public String name() {
        return "OguryFullScreenAdProvider";
    }

    @Override
    public void onAdClicked() {
        try {
            Logger.logEnter();
            analytics.sendEvent("OIC");

            if (null != listener) {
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
    public void onAdClosed() {
        try {
            Logger.logEnter();
            // Two analytics events are sent for one close, before onClosed is forwarded.
            analytics.sendEvent("OC");
            analytics.sendEvent("OU");

            if (null != listener) {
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
    public void onAdDisplayed() {
        try {
            Logger.logEnter();
            analytics.sendEvent("OO");
            analytics.sendEvent("OI");

            if (null != listener) {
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
    public void onAdError(OguryError oguryError) {
        try {
            Logger.logEnter("failed with code: " + oguryError.getErrorCode() +
                    "message: " + oguryError.getMessage());
            final AdError adError = OguryNetworkHelper.toAdError(oguryError);

            if (AdError.TIMEOUT == adError) {
                notifyAdExpired(oguryError.getMessage());
            } else {
                // The tag serves both as the analytics event name and as the switch key in the
                // posted task. The strings here and in the switch cases must stay identical, or
                // the listener gets no call at all.
                final String tag = (showRequested) ? "OFS" : "OF";
                analytics.sendEvent(tag, "re", oguryError.getErrorCode() + ":"
                        + oguryError.getMessage());

                if (null != listener) {
                    AppUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                switch (tag) {
                                    case "OFS":
                                        listener.onFailedToShow(adError);
                                        break;
                                    case "OF":
                                        listener.onFailedToLoad(adError);
                                        break;
                                }
                            } catch (Throwable e) {
                                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                            }
                        }
                    });
                }
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void onAdLoaded() {
        try {
            Logger.logEnter();
            analytics.sendEvent("OL");

            if (null != listener) {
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
            }
        } catch (Throwable e) {
            Logger.logError("error:", e);
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }

    }

    @Override
    public void onAdRewarded(final OguryReward oguryReward) {
        try {
            Logger.logEnter();

            Logger.assertTrue(adType == AdType.REWARDED_VIDEO);
            final Reward reward = new Reward(oguryReward.getName(), oguryReward.getValue());

            analytics.sendEvent("ORC", "rn", reward.getName(), "ra", reward.getAmount());

            if (null != listener) {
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
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void showAd(Context activity) {
        try {
            Logger.logEnter();
            // Set before any check, so an Ogury error arriving after this point is treated as a
            // show failure even if the ad never appears.
            showRequested = true;
            analytics.sendEvent("SC");

            boolean shown = false;
            String reason = "not handled Ad type:" + adType.toString();

            if (adType == AdType.INTERSTITIAL) {
                reason = "interstitial is null";
                if (interstitialAd != null) {
                    reason = "interstitial is not Loaded";
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        shown = true;
                    }
                }
            }

            if (adType == AdType.REWARDED_VIDEO) {
                reason = "optinVideo is null";
                if (optinVideoAd != null) {
                    reason = "optinVideo is not Loaded";
                    if (optinVideoAd.isLoaded()) {
                        optinVideoAd.show();
                        shown = true;
                    }
                }
            }

            // The call reaches here without an exception but nothing was displayed, so the
            // narrowed reason is reported as a show failure.
            if (!shown) {
                notifyFailedToShow(reason);
            }
        } catch (Throwable e) {
            Logger.logError("error:", e);
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_SHOWING_ADD, e);
            notifyFailedToShow("error: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "Ogury";
    }

    @Nullable
    @Override
    public String getBidderToken() {
        return null;
    }

}
