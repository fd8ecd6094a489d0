/*
 * Performs one-time, process-wide setup of the Inneractive SDK, where only the first call to
 * initialize does anything. That call posts work to the main thread that picks a user id, applies
 * privacy consent and starts the SDK. The user id is Pam's external id when non-empty, otherwise a
 * random UUID kept in shared preferences so it stays stable across launches. The init result is
 * only logged and reported, and the flag stays set even on failure, so no later call retries.
 */
package com.melravo.sdk.providers.fyber;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener;
import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.Pam;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class FyberSdkInitializer {

    /**
     * Set by the first initialize call and never reset.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Maps consent onto the SDK's GDPR flag and a matching US privacy string; other consent states
     * leave the SDK's values untouched.
     */
    private static void applyPrivacyConsent(Pam.PrivacyConsent privacyConsent) {
        switch (privacyConsent) {
            case NON_RESTRICTED:
                // Non restricted
                InneractiveAdManager.setGdprConsent(true);
                InneractiveAdManager.setUSPrivacyString("1YNN");
                break;
            case RESTRICTED:
                // User is in a Restricted State or requests opt out
                InneractiveAdManager.setGdprConsent(false);
                InneractiveAdManager.setUSPrivacyString("1YYN");
                break;
            default:
                // Do nothing
                break;
        }
    }

    /**
     * getAndSet lets exactly one caller through; the setup then runs asynchronously on the main
     * thread, so returning from here does not mean the SDK is ready.
     */
    static synchronized void initialize(final Context context, final String appId) {

        if (!initialized.getAndSet(true)) {
            AppUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Logger.logDebug("Calling init.");

                    String externalUserId = Pam.getExternalUserId();
                    String userId = TextUtils.isEmpty(externalUserId) ? getOrCreateUserId(context) : externalUserId;

                    // Consent and user id are applied before initialize so the SDK starts with
                    // them already set.
                    applyPrivacyConsent(Pam.getPrivacyConsent());
                    InneractiveAdManager.setUserId(userId);
                    InneractiveAdManager.initialize(context, appId, new OnFyberMarketplaceInitializedListener() {
                        @Override
                        public void onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus status) {
                            switch (status) {
                                case FAILED:
                                    Logger.logError("Fyber failed to initialize");
                                    // FAILED and any other unexpected status are reported the same
                                    // way, with the status name in the message.
                                    ErrorReporter.getInstance().reportException(HandledExceptionKeys.REPORTED_EXCEPTION, "Fyber Initialization failed: " + status.name());
                                    break;
                                case SUCCESSFULLY:
                                    Logger.logDebug("Fyber initialized");
                                    // We have completed initialization successfully
                                    break;
                                default:
                                    Logger.logError("Fyber failed to initialize");
                                    ErrorReporter.getInstance().reportException(HandledExceptionKeys.REPORTED_EXCEPTION, "Fyber Initialization failed: " + status.name());
                            }
                        }
                    });
                }
            });
        }
    }


    /**
     * Reads or creates an id under "fyberUserId" in the private "fyber_prefs" file; apply writes
     * in the background, and the new id is returned at once.
     */
    private static String getOrCreateUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("fyber_prefs", Context.MODE_PRIVATE);
        String fyberUserId = prefs.getString("fyberUserId", null);
        if (fyberUserId == null) {
            fyberUserId = UUID.randomUUID().toString();
            prefs.edit().putString("fyberUserId", fyberUserId).apply();
        }
        return fyberUserId;
    }
}
