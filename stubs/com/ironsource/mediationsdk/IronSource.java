// Stand-in for IronSource's demand-only SDK: loads per instance id answer ready or no-fill
// (IronSource.fill); a show plays opened, clicked, rewarded (rewarded video), closed. Every
// callback comes on the main looper, echoing the instance id.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class IronSource {
    /** Ads are served while true; a test sets it false to have every load answer error 509 (no fill). */
    public static volatile boolean fill = true;

    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL }

    private static ISDemandOnlyRewardedVideoListener rewardedVideoListener;
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static String appKey;
    private static final Set<String> rewardedReady = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> interstitialReady = Collections.synchronizedSet(new HashSet<String>());

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    /**
     * Only the key is kept in this stub; the activity and ad units are ignored, unlike IronSource,
     * which starts the SDK for those units.
     */
    public static void initISDemandOnly(Activity activity, String key, AD_UNIT... adUnits) {
        appKey = key;
    }

    /**
     * Ignored in this stub, unlike IronSource, which applies consent to later ad requests.
     */
    public static void setConsent(boolean given) {
    }

    public static void setMetaData(String key, String value) {
    }

    public static String getISDemandOnlyBiddingData() {
        return appKey == null ? null : appKey + ":" + UUID.randomUUID();
    }

    public static void loadISDemandOnlyRewardedVideo(String instanceId) {
        load(instanceId, true);
    }

    /**
     * The markup in adm is ignored in this stub, unlike IronSource, which loads the ad from it.
     */
    public static void loadISDemandOnlyRewardedVideoWithAdm(String instanceId, String adm) {
        load(instanceId, true);
    }

    public static void loadISDemandOnlyInterstitial(String instanceId) {
        load(instanceId, false);
    }

    public static void loadISDemandOnlyInterstitialWithAdm(String instanceId, String adm) {
        load(instanceId, false);
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return rewardedReady.contains(instanceId);
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return interstitialReady.contains(instanceId);
    }

    /**
     * Opened, clicked, rewarded and closed fire with no video and no user tap in this stub, unlike
     * IronSource, where they follow playback.
     */
    public static void showISDemandOnlyRewardedVideo(final String instanceId) {
        final boolean ready = rewardedReady.remove(instanceId);
        post(new Runnable() {
            @Override
            public void run() {
                ISDemandOnlyRewardedVideoListener l = rewardedVideoListener;
                if (l == null) {
                    return;
                }
                if (!ready) {
                    l.onRewardedVideoAdShowFailed(instanceId, new IronSourceError(509, "No ads to show"));
                    return;
                }
                l.onRewardedVideoAdOpened(instanceId);
                l.onRewardedVideoAdClicked(instanceId);
                l.onRewardedVideoAdRewarded(instanceId);
                l.onRewardedVideoAdClosed(instanceId);
            }
        });
    }

    public static void showISDemandOnlyInterstitial(final String instanceId) {
        final boolean ready = interstitialReady.remove(instanceId);
        post(new Runnable() {
            @Override
            public void run() {
                ISDemandOnlyInterstitialListener l = interstitialListener;
                if (l == null) {
                    return;
                }
                if (!ready) {
                    l.onInterstitialAdShowFailed(instanceId, new IronSourceError(509, "No ads to show"));
                    return;
                }
                l.onInterstitialAdOpened(instanceId);
                l.onInterstitialAdClicked(instanceId);
                l.onInterstitialAdClosed(instanceId);
            }
        });
    }

    private static void load(final String instanceId, final boolean rewarded) {
        final IronSourceError error = appKey == null ? new IronSourceError(508, "Init not called")
                : fill ? null : new IronSourceError(509, "No fill");
        if (error == null) {
            (rewarded ? rewardedReady : interstitialReady).add(instanceId);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (rewarded && rewardedVideoListener != null) {
                    if (error == null) {
                        rewardedVideoListener.onRewardedVideoAdLoadSuccess(instanceId);
                    } else {
                        rewardedVideoListener.onRewardedVideoAdLoadFailed(instanceId, error);
                    }
                } else if (!rewarded && interstitialListener != null) {
                    if (error == null) {
                        interstitialListener.onInterstitialAdReady(instanceId);
                    } else {
                        interstitialListener.onInterstitialAdLoadFailed(instanceId, error);
                    }
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
