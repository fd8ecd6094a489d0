// Stand-in for Ogury's opt-in (rewarded) video: load as the interstitial stand-in; show plays
// displayed, clicked, rewarded, closed, each on the main looper.
package com.ogury.ed;

import android.content.Context;

import com.ogury.core.OguryError;

public class OguryOptinVideoAd {
    private final String adUnitId;
    private OguryOptinVideoAdListener listener;
    private volatile boolean loaded;

    public OguryOptinVideoAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(OguryOptinVideoAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        final OguryOptinVideoAdListener l = listener;
        final OguryError error = OguryInterstitialAd.loadError(adUnitId);
        OguryInterstitialAd.post(new Runnable() {
            @Override
            public void run() {
                loaded = error == null;
                if (error == null) {
                    l.onAdLoaded();
                } else {
                    l.onAdError(error);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        final OguryOptinVideoAdListener l = listener;
        if (!loaded) {
            OguryInterstitialAd.post(new Runnable() {
                @Override
                public void run() {
                    l.onAdError(new OguryError(2009, "no ad loaded"));
                }
            });
            return;
        }
        loaded = false;
        OguryInterstitialAd.post(new Runnable() {
            @Override
            public void run() {
                l.onAdDisplayed();
            }
        });
        OguryInterstitialAd.post(new Runnable() {
            @Override
            public void run() {
                l.onAdClicked();
            }
        });
        OguryInterstitialAd.post(new Runnable() {
            @Override
            public void run() {
                // The reward is fixed in this stub, unlike Ogury, which reports the reward set up
                // for the ad unit.
                l.onAdRewarded(new OguryReward("coins", "25"));
                l.onAdClosed();
            }
        });
    }
}
