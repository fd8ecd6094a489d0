// Stand-in for a HyprMX placement: loadAd answers available or not (HyprMX.fill) on the main
// looper; showAd plays a rewarded video: started, rewarded (1 "reward"), closed.
package com.hyprmx.android.sdk.placement;

import android.os.Handler;
import android.os.Looper;

import com.hyprmx.android.sdk.core.HyprMX;
import com.hyprmx.android.sdk.core.HyprMXErrors;
import com.hyprmx.android.sdk.core.HyprMXState;

public class Placement {
    private final String name;
    private volatile RewardedPlacementListener listener;
    private volatile boolean available;

    public Placement(String name) {
        this.name = name;
    }

    public Placement setPlacementListener(RewardedPlacementListener listener) {
        this.listener = listener;
        return this;
    }

    public String getName() {
        return name;
    }

    public boolean isAdAvailable() {
        return available;
    }

    public void loadAd() {
        final RewardedPlacementListener l = listener;
        final boolean fills = HyprMX.INSTANCE.getInitializationState() == HyprMXState.INITIALIZATION_COMPLETE && HyprMX.fill;
        post(new Runnable() {
            @Override
            public void run() {
                available = fills;
                if (fills) {
                    l.onAdAvailable(Placement.this);
                } else {
                    l.onAdNotAvailable(Placement.this);
                }
            }
        });
    }

    public void showAd() {
        final RewardedPlacementListener l = listener;
        if (!available) {
            post(new Runnable() {
                @Override
                public void run() {
                    l.onAdDisplayError(Placement.this, HyprMXErrors.NO_AD_AVAILABLE);
                }
            });
            return;
        }
        available = false;
        post(new Runnable() {
            @Override
            public void run() {
                l.onAdStarted(Placement.this);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                // The reward name and quantity are fixed in this stub, unlike HyprMX, which
                // reports the reward set up for the placement.
                l.onAdRewarded(Placement.this, "reward", 1);
                l.onAdClosed(Placement.this, true);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
