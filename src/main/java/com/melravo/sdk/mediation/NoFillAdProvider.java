/*
 * Stands in for networks that cannot serve ads. Each load and show first sends a tracking event
 * through AdEventReporter and then reports a NOT_CONFIGURED failure on the main thread. When no
 * listener is set, the failure callback is skipped.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import androidx.annotation.Nullable;

import com.melravo.sdk.config.ProviderConfig;
import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.providers.common.AdEventReporter;

/*
 * Ad provider placeholder for providers that are not supported/included. Always results with no load (NOT_CONFIGURED)
 */

/* package */  class NoFillAdProvider implements AdAdapter {

    private AdListener listener;
    private final AdEventReporter tracker;

    /* package */ NoFillAdProvider(ProviderConfig config) {
        Logger.logEnter();
        // Events are tagged with the config's network, ad type, unit id and extras.
        tracker = new AdEventReporter(config.network, config.adType, config.adUnitId, config.extras, "NoFillProvider");
    }

    @Override
    public void load(Context context, @Nullable String adMarkup) {
            // The tracking event is sent synchronously, before the failure callback is posted.
            tracker.sendEvent("OF", "re", getName());
            AppUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the runnable runs, so one set after load returns
                    // but before then still receives the failure.
                    if (listener != null) {
                        listener.onFailedToLoad(AdError.NOT_CONFIGURED);
                    }
                }
            });
    }

    @Override
    public String getName() {
        return "NoFillProvider";
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void showAd(Context context) {
            tracker.sendEvent("OFS", "re", getName());
            // Unlike load, the null check happens before posting, so nothing is posted when no
            // listener is set at the time showAd is called.
            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailedToShow(AdError.NOT_CONFIGURED);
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
