/*
 * Static helpers shared by the Facebook adapters: they map network error codes to mediation
 * AdError values, start the Audience Network SDK at most once per process, and read the SDK
 * version. Initialization state lives in one static flag, so any adapter may call initializeSdk
 * and only the first call starts the SDK.
 */
package com.melravo.sdk.providers.facebook;

import android.content.Context;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.BuildConfig;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.providers.common.VersionUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class FacebookSdkHelper {
    /**
     * Set when initialization is first attempted, not when it succeeds, so a failed start is never
     * retried.
     */
    private static AtomicBoolean sdkInitStarted = new AtomicBoolean(false);

    /**
     * Codes not listed fall through to UNKNOWN; for example, 1002 maps to LOAD_TOO_FREQUENTLY and
     * 3001 to UNKNOWN.
     */
    public static AdError toAdError(int errorCode) {
        AdError resultError;
        switch (errorCode) {
            case 1000:
                resultError = AdError.NETWORK_ERROR;
                break;
            case 1001:
                resultError = AdError.NO_FILL;
                break;
            case 2000:
                resultError = AdError.SERVER_ERROR;
                break;
            case 2001:
                resultError = AdError.INTERNAL_ERROR;
                break;
            case 1002:
                resultError = AdError.LOAD_TOO_FREQUENTLY;
                break;
            default:
                resultError = AdError.UNKNOWN;
        }
        return resultError;
    }

    static void initializeSdk(final Context context) {
        // Initialization runs only once per process
        if (!sdkInitStarted.getAndSet(true)) {
            if (Logger.isTraceEnabled()) {
                // The network SDK's debugger is turned on only if trace logging is enabled at the
                // moment of the first initialization.
                AdSettings.turnOnSDKDebugger(context);
            }
            AudienceNetworkAds
                    .buildInitSettings(context)
                    .withInitListener(new AudienceNetworkAds.InitListener() {
                @Override
                public void onInitialized(AudienceNetworkAds.InitResult result) {
                    Logger.logEnter();
                    // A null result or null message is logged as "unknown". Only a non-null result
                    // with isSuccess counts as success; anything else is logged as an error and
                    // reported.
                    String message = (result != null && result.getMessage() != null) ? result.getMessage()  : "unknown";
                    if (result != null && result.isSuccess()) {
                        Logger.logDebug(message);
                    } else {
                        Logger.logError(message);
                        ErrorReporter.getInstance().reportException(HandledExceptionKeys.REPORTED_EXCEPTION, "Failed initializing FAN: " + message);
                    }
                }
            }).initialize();
        }
    }

    public static String getSdkVersion() {
        // Read from the network SDK's BuildConfig class through VersionUtils.
        return VersionUtils.getVersionName(BuildConfig.class);
    }
}
