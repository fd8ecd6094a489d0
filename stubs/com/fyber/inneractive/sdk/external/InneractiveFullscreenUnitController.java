// Stand-in for Fyber Marketplace's full-screen controller: show plays the spot's ad as a rewarded
// video: impression, click (opening the external app), rewarded, dismissed, each on the main looper.
package com.fyber.inneractive.sdk.external;

import android.content.Context;

public class InneractiveFullscreenUnitController implements InneractiveUnitController {
    InneractiveAdSpot spot;
    private InneractiveFullScreenAdRewardedListener rewardedListener;
    private InneractiveFullscreenAdEventsListener eventsListener;

    public InneractiveFullscreenUnitController() {
    }

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener) {
        rewardedListener = listener;
    }

    public void setEventsListener(InneractiveFullscreenAdEventsListener listener) {
        eventsListener = listener;
    }

    /**
     * Impression, click, reward and dismissal all fire with nothing on screen and no user tap in
     * this stub, unlike Fyber Marketplace, which shows the ad full-screen.
     */
    public void show(Context context) {
        final InneractiveAdSpot s = spot;
        final InneractiveFullscreenAdEventsListener events = eventsListener;
        final InneractiveFullScreenAdRewardedListener rewarded = rewardedListener;
        if (s == null || !s.isReady()) {
            InneractiveAdManager.post(new Runnable() {
                @Override
                public void run() {
                    events.onAdEnteredErrorState(s, new AdDisplayError("no ad to show"));
                }
            });
            return;
        }
        ((InneractiveAdSpotManager.Spot) s).shown();
        InneractiveAdManager.post(new Runnable() {
            @Override
            public void run() {
                events.onAdImpression(s);
            }
        });
        InneractiveAdManager.post(new Runnable() {
            @Override
            public void run() {
                events.onAdClicked(s);
                events.onAdWillOpenExternalApp(s);
            }
        });
        InneractiveAdManager.post(new Runnable() {
            @Override
            public void run() {
                if (rewarded != null) {
                    rewarded.onAdRewarded(s);
                }
                events.onAdDismissed(s);
            }
        });
    }
}
