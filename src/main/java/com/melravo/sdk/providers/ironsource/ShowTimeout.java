/*
 * Adds to TimeoutHelper a scheduleTimeout that queues a ShowTimeoutTask holding the reporter and
 * listener, unless the configured timeout is -1.
 */
package com.melravo.sdk.providers.ironsource;

import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.providers.common.AdEventReporter;
import com.melravo.sdk.providers.common.TimeoutHelper;

public class ShowTimeout extends TimeoutHelper {

    public ShowTimeout(long timeoutMillis) {
        super(timeoutMillis);
    }

    public void scheduleTimeout(AdListener listener, AdEventReporter reporter) {
        // A timeout of -1 disables the show timeout
        if (timeoutMillis != -1L) {
            super.schedule(new ShowTimeoutTask(this, reporter, listener));
        }
    }

}
