/*
 * Runs HyprMX SDK setup once per attempt for the whole process and lets ad providers wait for it
 * to end. initialize marks an attempt as started, then inside AppUtils.runOnMainThread maps
 * privacy consent, picks a user id and calls HyprMX.INSTANCE.initialize. Both the success and
 * failure callbacks release initLatch, which awaitInitialization blocks on. After a failure, a
 * one-shot Timer fires after timeoutSeconds; if the SDK state is still failed, it clears the
 * started flag and installs a fresh latch, so the next initialize call starts a new attempt.
 */
package com.melravo.sdk.providers.hyprmx;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.core.HyprMX;
import com.hyprmx.android.sdk.core.HyprMXIf;
import com.hyprmx.android.sdk.core.HyprMXState;
import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.Pam;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

public class HyprmxSdkInitializer {

    /**
     * This latch is replaced after a failed attempt, hence volatile. Waiters that were already
     * released keep the old, counted-down latch.
     */
    private static volatile CountDownLatch initLatch = new CountDownLatch(1);
    /**
     * Set by the first initialize call of an attempt and cleared only by the retry timer.
     */
    private static AtomicBoolean initStarted = new AtomicBoolean(false);

    /**
     * Stores a random UUID in private preferences, so the same id is reused across launches when
     * no external id is set.
     */
    private static String getOrCreateUserId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("hyprmx_prefs", Context.MODE_PRIVATE);
        String userId = sp.getString("hyprUserId", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            sp.edit().putString("hyprUserId", userId).apply();
        }
        return userId;
    }

    @SneakyThrows
    static boolean awaitInitialization(int timeout) {
        return initLatch.await(timeout, TimeUnit.SECONDS);
    }

    static synchronized void initialize(final Context context, final String appId, final long timeoutSeconds) {
        // getAndSet lets only the first caller of each attempt schedule setup; later callers just
        // log and return.
        if (!initStarted.getAndSet(true)) {
            Logger.logDebug("Initializing");
            AppUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Logger.logDebug("Calling init.");
                    final ConsentStatus consentStatus = toConsentStatus(Pam.getPrivacyConsent());

                    // An external user id from Pam takes priority; a null or empty id falls back
                    // to the stored UUID.
                    String userId = Pam.getExternalUserId();
                    if (TextUtils.isEmpty(userId)) {
                        userId = getOrCreateUserId(context);
                    }

                    HyprMX.INSTANCE.initialize(context, appId, userId, consentStatus, new HyprMXIf.HyprMXInitializationListener() {
                        @Override
                        public void initializationComplete() {
                            Logger.logDebug("HyprMX initialized");
                            initLatch.countDown();
                        }

                        @Override
                        public void initializationFailed() {
                            Logger.logError("HyprMX failed to initialize");
                            // Counting down on failure as well keeps waiters from blocking for the
                            // full timeout; load then checks the SDK state instead.
                            initLatch.countDown();
                            ErrorReporter.getInstance().reportException(HandledExceptionKeys.REPORTED_EXCEPTION, "HyprMX Initialization failed.");
                            // If still failed after the timeout, allow a later call to initialize again
                            final Timer timer = new Timer();
                            // The delay is timeoutSeconds converted to milliseconds, so 30 gives
                            // 30000 ms.
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // One-shot: the timer's thread ends after this task.
                                    timer.cancel();
                                    // Retry is enabled only if the SDK still reports
                                    // INITIALIZATION_FAILED; any other state leaves the started
                                    // flag set.
                                    if (HyprMX.INSTANCE.getInitializationState() == HyprMXState.INITIALIZATION_FAILED) {
                                        Logger.logDebug("Will retry initializing again next time.");
                                        initStarted.set(false);
                                        initLatch = new CountDownLatch(1);
                                    }
                                }
                            }, timeoutSeconds * 1000L);
                        }
                    });
                }
            });
        } else {
            Logger.logDebug("HyprMX init already called - skipping.");
        }
    }

    /**
     * Maps RESTRICTED to CONSENT_DECLINED, NON_RESTRICTED to CONSENT_GIVEN, and every other value
     * to CONSENT_STATUS_UNKNOWN.
     */
    private static ConsentStatus toConsentStatus(Pam.PrivacyConsent privacyConsent) {
        final ConsentStatus consentStatus;
        switch (privacyConsent) {
            case RESTRICTED:
                consentStatus = ConsentStatus.CONSENT_DECLINED;
                break;
            case NON_RESTRICTED:
                consentStatus = ConsentStatus.CONSENT_GIVEN;
                break;
            default:
                consentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN;
                break;
        }
        return consentStatus;
    }

    /**
     * Returns a fixed string, which the provider passes to its event reporter as the SDK version.
     */
    public static String getSdkVersion() {
        return "5.1.2";
    }
}
