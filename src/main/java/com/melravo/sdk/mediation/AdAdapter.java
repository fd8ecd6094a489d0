/*
 * Contract an ad-network adapter implements: listener, load with optional markup, show and destroy
 * run on the UI thread, while getBidderToken runs on a worker thread.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

public interface AdAdapter {

    @WorkerThread
    String getBidderToken();

    @UiThread
    String getName();

    @UiThread
    void destroy();

    /**
     * adMarkup may be null.
     */
    @UiThread
    void load(Context context, @Nullable String adMarkup);

    @UiThread
    void setListener(AdListener listener);

    @UiThread
    void showAd(Context context);
}
