/*
 * Adapts a Google Mobile Ads RewardedAd to the mediation AdAdapter interface for the ADMOB or GAM
 * network type. load creates a new RewardedAd with an anonymous load callback. showAd, given an
 * Activity, shows the ad with a fresh show callback. Each callback sends event codes through the
 * shared reporter and forwards to the mediation listener on the main thread, reporting any
 * exception the listener throws instead of letting it escape. Rewards are always reported with
 * Reward.EMPTY_REWARD values, never the SDK's reward item.
 */
package com.melravo.sdk.providers.admob;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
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

public class AdmobRewardedVideoProvider implements AdAdapter, Proguard.KeepMethods {

    private final AdNetworkType adNetworkType;
    private final String adUnitId;
    private final AdEventReporter eventTracker;
    private final AppMediationSettings mediationSettings;

    /**
     * Replaced by every load, so showAd uses whichever ad object was created last.
     */
    private RewardedAd rewardedAd;
    /**
     * May be null; each notification checks for it.
     */
    private AdListener listener;

    public AdmobRewardedVideoProvider(ProviderConfig providerConfig) {
        adNetworkType = providerConfig.adNetworkType;
        adUnitId = providerConfig.adUnitId;
        mediationSettings = providerConfig.mediationSettings;
        eventTracker = new AdEventReporter(adNetworkType, AdType.REWARDED_VIDEO, providerConfig.adInstanceId, adUnitId, getSdkVersion());

        initializeSDKIfNeeded(providerConfig.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
    }

    /**
     * Static so the interstitial provider can pass the same SDK version to its event reporter.
     */
    public static String getSdkVersion() {
        return AdMobHelper.getVersion();
    }

    private void initializeSDKIfNeeded(Context context, AdNetworkInitializationMode mode) {
        if (mode == mediationSettings.getAdNetworksInitializationPolicy()) {
            AdMobHelper.initialize(context.getApplicationContext());
        }
    }

    /**
     * This label is passed to onLoaded and used as the show-failure prefix. Network types other
     * than ADMOB and GAM yield null.
     */
    private String name() {
        String name = null;
        switch (adNetworkType) {
            case ADMOB:
                name = "AdmobRewardedVideoProvider";
                break;
            case GAM:
                name = "GoogleAdManagerRewardedVideoProvider";
                break;
        }
        return name;
    }

    /**
     * For GAM the message reads, for example, "GoogleAdManagerRewardedVideoProvider: not loaded".
     * The listener null check runs inside the runnable.
     */
    private void sendFailToShowEvent(String errorMessage) {
        eventTracker.sendEvent("OFS", "re", name() + ": " + errorMessage);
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
        return AdType.REWARDED_VIDEO;
    }

    @Override
    public String getName() {
        // Any non-ADMOB type reports "GAM".
        return adNetworkType == AdNetworkType.ADMOB ? "Admob" : "GAM";
    }

    @Override
    public void load(final Context context, @Nullable String adm) {
        try {
            Logger.logEnter();

            // Unlike the interstitial provider, LC is sent here before the first-load
            // initialization.
            eventTracker.sendEvent("LC");

            initializeSDKIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);

            // Each load creates a new ad object, so a later load discards the previous one even if
            // it had loaded.
            rewardedAd = new RewardedAd(context, adUnitId);
            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                // Sends OL, then posts onLoaded with name() resolved on the main thread.
                @Override
                public void onRewardedAdLoaded() {
                    Logger.logEnter();
                    eventTracker.sendEvent("OL");
                    if (listener != null) {
                        AppUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onLoaded(name());
                                } catch (Throwable throwable) {
                                    ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onRewardedAdFailedToLoad(int errorCode) {
                    // The event carries the raw SDK code while the listener receives the AdError
                    // it maps to.
                    final AdError adError = AdMobHelper.toAdError(errorCode);
                    Logger.logEnter(adError.name());
                    eventTracker.sendEvent("OF",
                            "re", errorCode);
                    if (listener != null) {
                        AppUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onFailedToLoad(adError);
                                } catch (Throwable throwable) {
                                    ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
                                }
                            }
                        });
                    }
                }
            };

            // Only the ADMOB request carries the mediation settings. For any other network type no
            // request is sent, so neither load callback fires.
            switch (adNetworkType) {
                case ADMOB:
                    AdRequest adRequest = AdMobHelper.buildAdRequest(context, mediationSettings);
                    rewardedAd.loadAd(adRequest, adLoadCallback);
                    break;
                case GAM:
                    PublisherAdRequest publisherAdRequest = AdMobHelper.buildPublisherAdRequest(context);
                    rewardedAd.loadAd(publisherAdRequest, adLoadCallback);
                    break;
            }
        } catch (Throwable t) {
            // Failures while creating or requesting the ad send OF with INTERNAL_ERROR's name and
            // report INTERNAL_ERROR to the listener.
            Logger.logError("error: ", t);
            eventTracker.sendEvent("OF",
                    "re", AdError.INTERNAL_ERROR.name());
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
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void destroy() {
        //nothing to do.
    }

    @Override
    public void showAd(Context context) {
        try {
            // SC is sent before the loaded check, so it is recorded even for failed shows.
            eventTracker.sendEvent("SC");
            // If load never ran, rewardedAd is null. The exception then goes to the outer catch,
            // which reports it as FAILED_SHOWING_ADD along with an "exception" show failure.
            if (rewardedAd.isLoaded()) {
                RewardedAdCallback adCallback = new RewardedAdCallback() {
                    @Override
                    public void onRewardedAdOpened() {
                        // Ad opened.
                        try {
                            Logger.logEnter();
                            eventTracker.sendEvent("OO");
                            // OO and OI are sent together. onImpression follows onOpened in one
                            // runnable, so it is skipped if onOpened throws.
                            eventTracker.sendEvent("OI");
                            if (listener != null) {
                                AppUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            listener.onOpened();
                                            listener.onImpression();
                                        } catch (Throwable throwable) {
                                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
                                        }
                                    }
                                });
                            }
                        } catch (Throwable t) {
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }

                    @Override
                    public void onRewardedAdClosed() {
                        // Ad closed.
                        try {
                            Logger.logEnter();
                            // OC always precedes OU, and both come before onClosed.
                            eventTracker.sendEvent("OC");
                            eventTracker.sendEvent("OU");
                            if (listener != null) {
                                AppUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            listener.onClosed();
                                        } catch (Throwable throwable) {
                                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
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
                    public void onUserEarnedReward(@NonNull RewardItem reward) {
                        // User earned reward.
                        try {
                            // The SDK's RewardItem is ignored. The event's "rn" and "ra" values
                            // come from Reward.EMPTY_REWARD, and the listener gets a new Reward
                            // built from the same two values.
                            eventTracker.sendEvent(
                                    "ORC",
                                    "rn", Reward.EMPTY_REWARD.getName(),
                                    "ra", Reward.EMPTY_REWARD.getAmount());
                            if (listener != null) {
                                AppUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            listener.onRewardedVideoCompleted(new Reward(Reward.EMPTY_REWARD.getName(), Reward.EMPTY_REWARD.getAmount()));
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
                    public void onRewardedAdFailedToShow(int errorCode) {
                        Logger.logEnter();
                        try {
                            // The numeric code becomes the message text; for example, code 1 under
                            // ADMOB gives "AdmobRewardedVideoProvider: 1".
                            sendFailToShowEvent(String.valueOf(errorCode));
                        } catch (Throwable t) {
                            Logger.logError("error: ", t);
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                };

                // The cast requires an Activity. Any other Context throws ClassCastException,
                // which the outer catch turns into an "exception" show failure.
                rewardedAd.show((Activity) context, adCallback);

            } else {
                sendFailToShowEvent("not loaded");
            }
        } catch (Throwable t) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.FAILED_SHOWING_ADD, t);
            sendFailToShowEvent("exception");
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
