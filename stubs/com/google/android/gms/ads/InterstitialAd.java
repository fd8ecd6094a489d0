// Stand-in for Google Mobile Ads' interstitial: load answers loaded or no-fill (MobileAds.fill);
// show plays the ad: opened, a click that leaves the app, closed, each on the main looper.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.load(adUnitId, new Runnable() {
            @Override
            public void run() {
                loaded = true;
                listener.onAdLoaded();
            }
        }, new MobileAds.IntHandler() {
            @Override
            public void handle(int code) {
                listener.onAdFailedToLoad(code);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * A click and leaving the app fire with no user tap in this stub, unlike Google Mobile Ads,
     * where those follow the user's action.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        final AdListener l = listener;
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                l.onAdOpened();
            }
        });
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                l.onAdClicked();
                l.onAdLeftApplication();
            }
        });
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                l.onAdClosed();
            }
        });
    }
}
