/*
 * Simulates an ad network for integration tests, with its behaviour chosen by the config's ad unit
 * id used as a mode string. In HANG mode load never answers, NO_FILL reports a no-fill failure,
 * and the FILL variants report a load, with FILL_EXPIRE also reporting expiry a second later.
 * Showing succeeds only in FILL, which replays opened, impression, reward and close on timed
 * callbacks; every other mode fails to show. The listener is called without a null check, so
 * setListener must come before load or showAd.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import androidx.annotation.Nullable;

import com.melravo.sdk.config.ProviderConfig;
import com.melravo.sdk.common.AppUtils;

/**
 * Ad provider for live integration testing.
 */
public class MockAdProvider implements AdAdapter {
    private String mode;
    private AdListener listener;

    public MockAdProvider(ProviderConfig config) {
        // The ad unit id string is reused as the mode; a null id makes load throw
        // NullPointerException at the switch.
        this.mode = config.adUnitId;
    }

    @Override
    public void load(Context context, @Nullable String adMarkup) {
        // Any mode not listed reaches default and, like HANG, never calls the listener.
        switch (mode) {
            case "HANG":
                break;
            case "NO_FILL":
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailedToLoad(AdError.NO_FILL);
                    }
                });
                break;
            case "FILL":
            case "FILL_FAIL_SHOW":
            case "FILL_EXPIRE":

                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoaded("TestAdProvider");
                    }
                });
                // Only FILL_EXPIRE additionally schedules onNoLongerAvailable, 1000 ms after load.
                if (mode.equals("FILL_EXPIRE")) {
                    AppUtils.runDelayed(1000, new Runnable() {
                        @Override
                        public void run() {
                            listener.onNoLongerAvailable();
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    @Override
    public String getName() {
        return "MockProvider";
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void showAd(Context context) {
        // FILL_FAIL_SHOW and FILL_EXPIRE load successfully but end in the else branch here with
        // SHOW_FAILED.
        if (mode.equals("FILL")) {
            AppUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onOpened();
                    listener.onImpression();
                }
            });
            // Both delays count from the showAd call, so the reward at 1000 ms always comes before
            // the close at 1200 ms.
            AppUtils.runDelayed(1000, new Runnable() {
                @Override
                public void run() {
                    listener.onRewardedVideoCompleted(null);
                }
            });
            AppUtils.runDelayed(1200, new Runnable() {
                @Override
                public void run() {
                    listener.onClosed();
                }
            });
        } else {
            AppUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onFailedToShow(AdError.SHOW_FAILED);
                }
            });
        }
    }

    @Override
    public void destroy() {

    }

    @Nullable
    @Override
    public String getBidderToken() {
        return null;
    }
}
