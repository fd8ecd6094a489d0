// Stand-in for Facebook Audience Network's rewarded video: load (with or without a bid) answers
// loaded or no-fill (AudienceNetworkAds.fill); show plays impression, click, completed, closed,
// each on the main looper.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd implements Ad {
    private final String placementId;
    private RewardedVideoAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    public void loadAd(RewardedVideoLoadAdConfig config) {
        final RewardedVideoAdListener l = listener = config.listener;
        AudienceNetworkAds.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (placementId == null || placementId.isEmpty()) {
                    l.onError(RewardedVideoAd.this, new AdError(1002, "Invalid placement"));
                } else if (!AudienceNetworkAds.fill) {
                    l.onError(RewardedVideoAd.this, new AdError(1001, "No fill"));
                } else {
                    loaded = true;
                    l.onAdLoaded(RewardedVideoAd.this);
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
        final RewardedVideoAdListener l = listener;
        final Ad ad = this;
        AudienceNetworkAds.post(new Runnable() {
            @Override
            public void run() {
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
                // Completion is always reported here, even though the real SDK sends it only when
                // the video has played through.
                l.onRewardedVideoCompleted();
                l.onRewardedVideoClosed();
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    public class RewardedVideoAdLoadConfigBuilder {
        private RewardedVideoAdListener listener;

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public RewardedVideoAdLoadConfigBuilder withBid(String bid) {
            // the bid's ad is served like any other
            return this;
        }

        public RewardedVideoLoadAdConfig build() {
            return new RewardedVideoLoadAdConfig(listener);
        }
    }

    public static class RewardedVideoLoadAdConfig {
        final RewardedVideoAdListener listener;

        RewardedVideoLoadAdConfig(RewardedVideoAdListener listener) {
            this.listener = listener;
        }
    }
}
