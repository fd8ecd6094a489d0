/*
 * Connects the IronSource demand-only SDK to the mediation layer through one shared instance.
 * initialize registers this object as the SDK's rewarded and interstitial listener and starts the
 * SDK once. load stores the caller's listener in a map keyed by ad type and placement id, applies
 * privacy flags, and asks the SDK for an ad. The SDK reports later events by instance id, and each
 * callback rebuilds the key to find the stored listener, turning SDK errors into AdError values.
 * show and isReady pick the SDK call by ad type, and getBiddingToken polls the SDK for bidding
 * data.
 */
package com.melravo.sdk.providers.ironsource;

import android.annotation.SuppressLint;
import android.app.Activity;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.sdk.mediation.BuildConfig;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.ThreadUtil;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.VersionUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class IronSourceHelper implements ISDemandOnlyRewardedVideoListener, ISDemandOnlyInterstitialListener {
    /**
     * An eager singleton that keeps the Activity from the first initialize in a static reference,
     * which is what the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    private static IronSourceHelper instance = new IronSourceHelper();

    /**
     * Set to true by the first initialize call and never reset; load and show refuse to work while
     * it is false.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private Activity activity;
    /**
     * load writes to this map and SDK callbacks read from it, and no code here ever removes an
     * entry. A second load for the same key replaces the earlier listener, so only the latest
     * requester hears callbacks for that placement.
     */
    private Map<String, IronSourceExtendedAdListener> listeners = new HashMap<>();

    private IronSourceHelper() {
    }

    public static IronSourceHelper getInstance() {
        return instance;
    }

    public static String getSdkVersion() {
        return VersionUtils.getVersionName(BuildConfig.class);
    }

    @UiThread
    void initialize(Activity activity, String appKey) {
        // getAndSet lets only the first caller run the setup. Later calls skip it even if they
        // pass a different app key, and only check that they pass the same Activity.
        if (!initialized.getAndSet(true)) {
            this.activity = activity;
            // Both listeners are registered before initISDemandOnly, so SDK events for either ad
            // unit reach this object.
            IronSource.setISDemandOnlyRewardedVideoListener(this);
            IronSource.setISDemandOnlyInterstitialListener(this);
            IronSource.initISDemandOnly(activity, appKey,
                    new IronSource.AD_UNIT[]{IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL});
        } else {
            Logger.assertTrueWithMessage(activity == this.activity, "different context: " + activity + " != " + this.activity);
        }
    }

    @Override
    public void onInterstitialAdClicked(String instanceId) {
        // A callback finds a listener only when the key built from the ad type and the SDK's
        // instance id matches the key load stored via request.getKey(). An unknown instance id is
        // ignored without any report.
        AdListener listener = listeners.get(AdRequestKey.buildKey(AdType.INTERSTITIAL, instanceId));
        if (listener != null) {
            listener.onClicked();
        }
    }

    @Override
    public void onInterstitialAdClosed(String instanceId) {
        AdListener listener = listeners.get(AdRequestKey.buildKey(AdType.INTERSTITIAL, instanceId));
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    public void onInterstitialAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
        IronSourceExtendedAdListener listener = listeners.get(AdRequestKey.buildKey(AdType.INTERSTITIAL, instanceId));
        if (listener != null) {
            // Details join the raw code and message with a colon; for example, code 509 with
            // message m gives "509:m", and toAdError maps 509 to NO_FILL.
            listener.onFailedToLoad(toAdError(ironSourceError), ironSourceError.getErrorCode() + ":" + ironSourceError.getErrorMessage());
        }
    }

    @Override
    public void onInterstitialAdOpened(String instanceId) {
        AdListener listener = listeners.get(AdRequestKey.buildKey(AdType.INTERSTITIAL, instanceId));
        if (listener != null) {
            // An open reaches the listener as an open and then as an impression, in that order.
            listener.onOpened();
            listener.onImpression();
        }
    }

    @Override
    public void onInterstitialAdReady(String instanceId) {
        AdListener listener = listeners.get(AdRequestKey.buildKey(AdType.INTERSTITIAL, instanceId));
        if (listener != null) {
            listener.onLoaded("IronSource");
        }
    }

    @Override
    public void onInterstitialAdShowFailed(String instanceId, IronSourceError ironSourceError) {
        IronSourceExtendedAdListener listener = listeners.get(AdRequestKey.buildKey(AdType.INTERSTITIAL, instanceId));
        if (listener != null) {
            listener.onFailedToShow(toAdError(ironSourceError), ironSourceError.getErrorCode() + ":" + ironSourceError.getErrorMessage());
        }
    }

    @Override
    public void onRewardedVideoAdClicked(String instanceId) {
        AdListener listener = listeners.get(AdRequestKey.buildKey(AdType.REWARDED_VIDEO, instanceId));
        if (listener != null) {
            listener.onClicked();
        }
    }

    @Override
    public void onRewardedVideoAdClosed(String instanceId) {
        AdListener listener = listeners.get(AdRequestKey.buildKey(AdType.REWARDED_VIDEO, instanceId));
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
        IronSourceExtendedAdListener listener = listeners.get(AdRequestKey.buildKey(AdType.REWARDED_VIDEO, instanceId));
        if (listener != null) {
            listener.onFailedToLoad(toAdError(ironSourceError), ironSourceError.getErrorCode() + ":" + ironSourceError.getErrorMessage());
        }
    }

    @Override
    public void onRewardedVideoAdLoadSuccess(String instanceId) {
        AdListener listener = listeners.get(AdRequestKey.buildKey(AdType.REWARDED_VIDEO, instanceId));
        if (listener != null) {
            listener.onLoaded("IronSource");
        }
    }

    @Override
    public void onRewardedVideoAdOpened(String instanceId) {
        AdListener listener = listeners.get(AdRequestKey.buildKey(AdType.REWARDED_VIDEO, instanceId));
        if (listener != null) {
            listener.onOpened();
            listener.onImpression();
        }
    }

    @Override
    public void onRewardedVideoAdRewarded(String instanceId) {
        AdListener listener = listeners.get(AdRequestKey.buildKey(AdType.REWARDED_VIDEO, instanceId));
        if (listener != null) {
            // The SDK callback carries no reward amount, so the listener always receives
            // Reward.EMPTY_REWARD.
            listener.onRewardedVideoCompleted(Reward.EMPTY_REWARD);
        }
    }

    @Override
    public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError ironSourceError) {
        IronSourceExtendedAdListener listener = listeners.get(AdRequestKey.buildKey(AdType.REWARDED_VIDEO, instanceId));
        if (listener != null) {
            listener.onFailedToShow(toAdError(ironSourceError), ironSourceError.getErrorCode() + ":" + ironSourceError.getErrorMessage());
        }
    }

    synchronized void show(final AdRequestKey request) {
        // Before initialization, the request fails with INVALID_REQUEST through the listener
        // stored for this key, if load stored one, and no SDK call is made.
        if (!initialized.get()) {
            Logger.reportAssertionFailure("Not initialized");
            Logger.logError("load called without calling init first! aborting.");
            IronSourceExtendedAdListener listener = listeners.get(request.getKey());
            if (listener != null) {
                listener.onFailedToShow(AdError.INVALID_REQUEST, "not initialized");
            }
            return;
        }

        // Ad types without a case here fall through, and nothing is shown.
        switch (request.getAdType()) {
            case REWARDED_VIDEO:
                IronSource.showISDemandOnlyRewardedVideo(request.getPlacementId());
                break;
            case INTERSTITIAL:
                IronSource.showISDemandOnlyInterstitial(request.getPlacementId());
                break;
        }
    }

    @UiThread
    void load(final AdRequestKey request, IronSourceExtendedAdListener listener, @Nullable String adm) {
        // The failure goes straight to the listener argument, because nothing has been stored in
        // the map yet.
        if (!initialized.get()) {
            Logger.reportAssertionFailure("Not initialized");
            Logger.logError("load called without calling init first! aborting.");
            listener.onFailedToLoad(AdError.INVALID_REQUEST, "not initialized");
            return;
        }

        // Consent is granted only for NON_RESTRICTED, and do_not_sell is "true" only for
        // RESTRICTED; any other consent value sends false and "false". Both flags are set again on
        // every load, so a consent change applies to the next request.
        Pam.PrivacyConsent privacyConsent = Pam.getPrivacyConsent();
        IronSource.setConsent(privacyConsent == Pam.PrivacyConsent.NON_RESTRICTED);
        IronSource.setMetaData("do_not_sell", String.valueOf(privacyConsent == Pam.PrivacyConsent.RESTRICTED));

        // The listener is stored before the SDK load call, so a callback that arrives during or
        // right after that call can find it.
        listeners.put(request.getKey(), listener);

        switch (request.getAdType()) {
            case REWARDED_VIDEO:
                // A non-null adm selects the bid-response load path; null falls back to a plain
                // placement load.
                if (adm!= null) {
                    IronSource.loadISDemandOnlyRewardedVideoWithAdm(request.getPlacementId(), adm);
                }else{
                    IronSource.loadISDemandOnlyRewardedVideo(request.getPlacementId());
                }
                break;
            case INTERSTITIAL:
                if (adm!= null) {
                    IronSource.loadISDemandOnlyInterstitialWithAdm(request.getPlacementId(), adm);
                }else{
                    IronSource.loadISDemandOnlyInterstitial(request.getPlacementId());
                }
                break;
        }
    }

    synchronized boolean isReady(final AdRequestKey request) {
        switch (request.getAdType()) {
            case INTERSTITIAL:
                return IronSource.isISDemandOnlyInterstitialReady(request.getPlacementId());
            case REWARDED_VIDEO:
                return IronSource.isISDemandOnlyRewardedVideoAvailable(request.getPlacementId());
        }
        // Reached only for ad types that have no case above.
        throw new IllegalStateException("no such type: " + request.getAdType());
    }

    // Polls the SDK for a bidding token for up to about 3 seconds.
    @WorkerThread
    static String getBiddingToken() {
        // The loop checks the time only after sleeping. If the SDK returns null each time, queries
        // run at about 0, 1000 and 2000 ms, elapsed reaches about 3000, and the loop exits with
        // null. A non-null token on any query ends the loop without sleeping.
        long startTime = System.currentTimeMillis();
        String token;
        long elapsed;
        do {
            token = IronSource.getISDemandOnlyBiddingData();
            if (token == null) {
                ThreadUtil.sleep(1000L);
            }
            elapsed = System.currentTimeMillis() - startTime;
        } while (token == null && elapsed < 3000L);

        Logger.logDebug("Bidding token " + (token != null ? "AVAILABLE" : "UNAVAILABLE") + " after " + elapsed + "ms");
        return token;
    }

    private static AdError toAdError(@Nullable IronSourceError error) {
        // A null error maps to INTERNAL_ERROR, and any code not listed below maps to UNKNOWN.
        if (error == null) {
            return AdError.INTERNAL_ERROR;
        }
        switch (error.getErrorCode()) {
            case 501:
            case 505:
            case 506:
            case 508:
                return AdError.INVALID_REQUEST;
            case 502:
            case 510:
                return AdError.INTERNAL_ERROR;
            case 509:
                return AdError.NO_FILL;
            case 520:
                return AdError.NETWORK_ERROR;
            case 1022:
            case 1023:
            case 1039:
                return AdError.SHOW_FAILED;
        }
        return AdError.UNKNOWN;
    }

    // The instance id is the third colon-separated part of the ad unit id.
    public static String extractId(String adUnitId) {
        // For example, "a:b:c" yields "c". An id with fewer than three parts throws
        // ArrayIndexOutOfBoundsException, and any parts after the third are ignored.
        String[] split = adUnitId.split(":");
        return split[2];
    }

    /**
     * Adds failure callbacks that carry a details string alongside the AdError; the helper uses
     * them for load and show failures.
     */
    public interface IronSourceExtendedAdListener extends AdListener {
        void onFailedToLoad(AdError adError, String details);

        void onFailedToShow(AdError adError, String details);
    }
}
