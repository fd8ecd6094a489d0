/*
 * Runs when a show times out. It logs a warning, sends a failure event with reason TIMEOUT through
 * the reporter, then posts a TimeoutFailedNotifier to the main thread, which tells the listener.
 */
package com.melravo.sdk.providers.ironsource;

import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.providers.common.AdEventReporter;

class ShowTimeoutTask implements Runnable {

    final AdEventReporter reporter;

    final AdListener listener;

    /**
     * The ShowTimeout argument is accepted but not stored.
     */
    ShowTimeoutTask(@SuppressWarnings("unused") ShowTimeout enclosing,
                    AdEventReporter reporter,
                    AdListener listener) {
        this.reporter = reporter;
        this.listener = listener;
    }

    @Override
    public void run() {
        Logger.logWarning("Show timed out.");
        reporter.sendEvent("OFS", "re", AdError.TIMEOUT);
        AppUtils.runOnMainThread(new TimeoutFailedNotifier(this));
    }
}
