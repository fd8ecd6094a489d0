// Stand-in for Facebook Audience Network's interstitial: load (with or without a bid) answers
// loaded or no-fill (AudienceNetworkAds.fill); show plays displayed, impression, click, dismissed,
// each on the main looper.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(final InterstitialLoadAdConfig config) {
        final InterstitialAdListener l = listener = config.listener;
        AudienceNetworkAds.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (placementId == null || placementId.isEmpty()) {
                    l.onError(InterstitialAd.this, new AdError(1002, "Invalid placement"));
                } else if (!AudienceNetworkAds.fill) {
                    l.onError(InterstitialAd.this, new AdError(1001, "No fill"));
                } else {
                    loaded = true;
                    l.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Only destroy sets this here, so a loaded ad never expires; the real SDK also invalidates an
     * ad that has gone stale.
     */
    public boolean isAdInvalidated() {
        return destroyed;
    }

    public boolean show() {
        if (!loaded || destroyed) {
            return false;
        }
        loaded = false;
        final InterstitialAdListener l = listener;
        final Ad ad = this;
        AudienceNetworkAds.post(new Runnable() {
            @Override
            public void run() {
                l.onInterstitialDisplayed(ad);
                l.onLoggingImpression(ad);
            }
        });
        AudienceNetworkAds.post(new Runnable() {
            @Override
            public void run() {
                // Posted without any user action here; the real SDK reports a click only when the
                // user taps the ad.
                l.onAdClicked(ad);
            }
        });
        AudienceNetworkAds.post(new Runnable() {
            @Override
            public void run() {
                l.onInterstitialDismissed(ad);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    public class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialAdLoadConfigBuilder withBid(String bid) {
            // the bid's ad is served like any other
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener);
        }
    }

    public static class InterstitialLoadAdConfig {
        final InterstitialAdListener listener;

        InterstitialLoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }
}
