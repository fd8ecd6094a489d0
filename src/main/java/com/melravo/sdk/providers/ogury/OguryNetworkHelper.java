/*
 * Holds Ogury setup that all provider instances share: a once-per-process SDK start and the
 * translation of Ogury error codes into mediation AdError values.
 */
package com.melravo.sdk.providers.ogury;

import android.content.Context;

import com.ogury.core.OguryError;
import com.ogury.sdk.Ogury;
import com.ogury.sdk.OguryConfiguration;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.AdError;

import java.util.concurrent.atomic.AtomicBoolean;

public class OguryNetworkHelper {

    /**
     * Static, so one guard covers every provider instance in the process.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    static void start(final Context context, final String appKey) {
        try {
            // getAndSet checks and marks in one atomic step, so concurrent callers cannot both
            // start the SDK. If Ogury.start throws, the flag stays true and later calls do not
            // retry.
            if (!initialized.getAndSet(true)) {
                Ogury.start(new OguryConfiguration.Builder(context, appKey).build());

                Logger.logDebug("Ogury initialized");
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    // Maps Ogury error codes to mediation errors
    static AdError toAdError(OguryError oguryError) {
        AdError resultError;

        // Any code not listed falls to UNKNOWN. The provider relies on 2003 mapping to TIMEOUT:
        // for example, error 2003 becomes TIMEOUT, and the provider then reports expiry instead of
        // a failure.
        switch (oguryError.getErrorCode()) {
            case 0:
                resultError = AdError.NETWORK_ERROR;
                break;
            case 2000:
                resultError = AdError.UNKNOWN;
                break;
            case 2001:
                resultError = AdError.DISABLED;
                break;
            case 2002:
            case 2007:
                resultError = AdError.INTERNAL_ERROR;
                break;
            case 2003:
                resultError = AdError.TIMEOUT;
                break;
            case 2004:
            case 2006:
                resultError = AdError.NOT_CONFIGURED;
                break;
            case 2005:
                resultError = AdError.SERVER_ERROR;
                break;
            case 2008:
                resultError = AdError.NO_FILL;
                break;
            case 2009:
                resultError = AdError.SHOW_FAILED;
                break;
            default:
                resultError = AdError.UNKNOWN;
        }
        return resultError;
    }

}
