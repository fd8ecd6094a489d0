// Stand-in for Ogury's interstitial: load answers loaded, not-started (2004) or no-fill (2008,
// Ogury.fill); show plays displayed, clicked, closed, each on the main looper.
package com.ogury.ed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ogury.core.OguryError;
import com.ogury.sdk.Ogury;

public class OguryInterstitialAd {
    private final String adUnitId;
    private OguryInterstitialAdListener listener;
    private volatile boolean loaded;

    public OguryInterstitialAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(OguryInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        final OguryInterstitialAdListener l = listener;
        final OguryError error = loadError(adUnitId);
        post(new Runnable() {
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

    /**
     * Displayed, clicked and closed fire with nothing on screen and no user tap in this stub,
     * unlike Ogury.
     */
    public void show() {
        final OguryInterstitialAdListener l = listener;
        if (!loaded) {
            post(new Runnable() {
                @Override
                public void run() {
                    l.onAdError(new OguryError(2009, "no ad loaded"));
                }
            });
            return;
        }
        loaded = false;
        post(new Runnable() {
            @Override
            public void run() {
                l.onAdDisplayed();
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                l.onAdClicked();
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                l.onAdClosed();
            }
        });
    }

    static OguryError loadError(String adUnitId) {
        if (!Ogury.isStarted() || adUnitId == null || adUnitId.isEmpty()) {
            return new OguryError(2004, "not configured");
        }
        return Ogury.fill ? null : new OguryError(2008, "no fill");
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
