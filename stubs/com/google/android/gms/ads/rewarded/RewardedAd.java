// Stand-in for Google Mobile Ads' rewarded ad: load answers loaded or no-fill (MobileAds.fill);
// show plays the video: opened, reward earned, closed, each on the main looper.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class RewardedAd {
    private final InterstitialAd ad;

    public RewardedAd(Context context, String adUnitId) {
        ad = new InterstitialAd(context);
        ad.setAdUnitId(adUnitId);
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                callback.onRewardedAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                callback.onRewardedAdFailedToLoad(errorCode);
            }
        });
        ad.loadAd(request);
    }

    public boolean isLoaded() {
        return ad.isLoaded();
    }

    /**
     * Opened, reward and closed fire with no video on screen in this stub, unlike Google Mobile
     * Ads, which plays the video full-screen.
     */
    public void show(Activity activity, final RewardedAdCallback callback) {
        if (!ad.isLoaded()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onRewardedAdFailedToShow(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                }
            });
            return;
        }
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                callback.onRewardedAdOpened();
            }

            // The interstitial's middle step (a click there) is the watched-to-the-end reward here.
            @Override
            public void onAdLeftApplication() {
                callback.onUserEarnedReward(new RewardItem() {
                });
            }

            @Override
            public void onAdClosed() {
                callback.onRewardedAdClosed();
            }
        });
        ad.show();
    }
}
