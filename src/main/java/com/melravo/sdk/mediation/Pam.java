/*
 * Static entry point of the SDK. init wires up the event sender, user prefs, advertising id,
 * mediation instructions and lifecycle reporting, then creates the AdUnitsManager that the show
 * and isLoaded calls use. All state lives in static fields, so one configuration is shared across
 * the process. init runs its body only while appId is null, so later calls are ignored until
 * reset, which itself works only when DebugFlags.enabled is set. The show methods need init to
 * have run first because they call adUnitsManager without a null check, while isLoaded returns
 * false until then.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;

import com.melravo.sdk.BuildInfo;
import com.melravo.sdk.UserPrefs;
import com.melravo.sdk.common.AdvertisingIdHelper;
import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.DebugFlags;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.common.Strings;

import java.util.HashMap;
import java.util.Map;

public class Pam implements Proguard.Keep {
    /**
     * Replaced by setUserId, which init also calls with its userId argument.
     */
    private static String externalUserId = "";
    private static String appId;
    /**
     * Package-visible and set through setAdStateDebugger; nothing in this class reads it.
     */
    static AdsStateDebugger adsStateDebugger;
    /**
     * Created at the end of the first init that passes the appId check and cleared only by reset;
     * null before that.
     */
    private static AdUnitsManager adUnitsManager;
    private static String serverCallbackData;
    private static PrivacyConsent privacyConsentStatus;
    /**
     * A new UUID is generated on each init that passes the appId check, so reset followed by init
     * starts a new session.
     */
    private static String sessionId;
    private static boolean isDebugReloadMediationInstructions;
    /**
     * Test device ids per provider name. setProviderTestDevices replaces any earlier array for the
     * same provider, and a lookup for an unknown provider returns null.
     */
    private static Map<String, String[]> providerTestDevices = new HashMap<>();

    static final String DEFAULT_INTERSTITIAL_PLACEMENT_NAME = "Default Interstitial";
    static final String DEFAULT_REWARDED_VIDEO_PLACEMENT_NAME = "Default Rewarded";

    /**
     * Enum to hold the person's privacy preferences
     */
    public enum PrivacyConsent implements Proguard.Keep {
        /**
         * NON_RESTRICTED carries code 1 and RESTRICTED carries code 0; fromCode reverses this
         * mapping.
         */
        NON_RESTRICTED(1), RESTRICTED(0);
        private int code;

        PrivacyConsent(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Any code other than 0 or 1 reports an assertion failure and falls back to RESTRICTED, so
         * fromCode(2) returns RESTRICTED rather than throwing.
         */
        public static PrivacyConsent fromCode(int code) {
            PrivacyConsent consent;
            switch (code) {
                case 1:
                    consent = NON_RESTRICTED;
                    break;
                case 0:
                    consent = RESTRICTED;
                    break;
                default:
                    Logger.reportAssertionFailure("Unknwon code:" + code);
                    consent = RESTRICTED;
                    break;
            }
            return consent;
        }
    }

    public static void setAdStateDebugger(AdsStateDebugger stateDebugger) {
        adsStateDebugger = stateDebugger;
    }

    /**
     * Listeners are held by the AdsListenerDispatcher singleton, the same instance init hands to
     * the AdUnitsManager.
     */
    public static void addAdsManagerListener(@NonNull AdsListener listener) {
        Logger.logApi("addAdsManagerListener");
        AdsListenerDispatcher.getInstance().addAdsManagerListener(listener);
    }

    public static String getAppId() {
        return appId;
    }

    public static String getExternalUserId() {
        return externalUserId;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    static Object[] getInternalStateForTesting() {
        // Stays null unless DebugFlags.enabled is set, in which case the manager created by init
        // must already exist.
        Object[] results = null;
        if (DebugFlags.enabled) {
            results = adUnitsManager.getDebugState();
        }
        return results;
    }

    /**
     * Parses the build number as an int, and any exception yields 0. For example "412" gives 412
     * and "dev" gives 0.
     */
    public static int getPamSdkVersion() {
        int number;
        try {
            String buildNumber = BuildInfo.getBuildNumber();
            number = Integer.parseInt(buildNumber);
        } catch (Exception e) {
            number = 0;
        }
        return number;
    }

    public static PrivacyConsent getPrivacyConsent() {
        return privacyConsentStatus;
    }

    public static String[] getProviderTestDevices(String provider) {
        return providerTestDevices.get(provider);
    }

    public static String getServerCallbackData() {
        return serverCallbackData;
    }

    public static String getSessionId() {
        return sessionId;
    }

    /**
     * Use this method to initialize the SDK
     *
     * @param activity the current activity
     * @param appId    PAM appId
     * @param userId   User's ID in the context of your application
     * @param consent  Developer's privacy consent preferences.{@link PrivacyConsent}
     */
    public static void init(Activity activity,
                            String appId,
                            String userId,
                            PrivacyConsent consent) {
        // Passes a null sender so that the private init creates the default PamEventsSender.
        init(activity, appId, userId, consent, null);
    }

    public static boolean isDebugReloadMediationInstructions() {
        return isDebugReloadMediationInstructions;
    }

    /**
     * Returns true if an ad is available and ready to be shown
     *
     * @param adType
     */
    public static boolean isLoaded(@NonNull AdType adType) {
        Logger.logApi("isLoaded", "adType", adType.name());
        // Stays false before init, because adUnitsManager is null until then.
        boolean loaded = false;
        if (adUnitsManager != null) {
            loaded = adUnitsManager.hasAvailableAd(adType);
        }
        return loaded;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public static void reinitForDebugging(Activity activity, String appId, String userId,
                                          PrivacyConsent consent, EventsSender _sender) {
        // Does nothing unless DebugFlags.enabled is set. reset first clears appId, so init passes
        // its appId == null check and runs again with the given sender.
        if (DebugFlags.enabled) {
            Pam.reset();
            Pam.init(activity, appId, userId, consent, _sender);
        }
    }

    public static void removeAdsManagerListener(@NonNull AdsListener listener) {
        Logger.logApi("removeAdsManagerListener");
        AdsListenerDispatcher.getInstance().removeAdsManagerListener(listener);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public static void reset() {
        // Only appId and the manager are cleared. The user id, session id, consent and other
        // static values keep their last values until a later init overwrites some of them.
        if (DebugFlags.enabled) {
            appId = null;
            if (adUnitsManager != null) {
                adUnitsManager.destroyForTesting();
                adUnitsManager = null;
            }
        }
    }

    /**
     * Sends custom analytics values.
     *
     * @param key
     * @param actionType
     * @param additionalField
     */
    public static void setCustomAnalyticsValues(String key,
                                                @Nullable String actionType,
                                                @Nullable String additionalField) {

        Logger.logApi("setCustomAnalyticsValues", "value1", key, "value2",
                actionType, "value3", additionalField);

        // Sent through the sender that init installed in EventsSenderHolder.
        EventsSenderHolder.getSender().sendEvent(key, actionType, additionalField);
    }

    public static void setCustomProperty(String key, String value) {
        Logger.logApi("setCustomProperty", "name", key, "value", value);
        // Keys are forced to start with an underscore: "level" becomes "_level", while "_level" is
        // passed through unchanged.
        if (!key.startsWith("_")) {
            key = "_" + key;
        }
        RequestParams.setCustomParam(key, value);
    }

    public static void setDebugLogEnabled(boolean enabled) {
        Logger.logApi("setDebugLogEnabled", "isDebugLogEnabled", String.valueOf(enabled));
        // The one flag switches trace and debug logging together.
        Logger.setTraceEnabled(enabled);
        Logger.setDebugEnabled(enabled);
    }

    public static void setDebugReloadMediationInstructions(boolean debugReloadMediationInstructions) {
        isDebugReloadMediationInstructions = debugReloadMediationInstructions;
    }

    public static void setLogTag(String logTag) {
        Logger.logApi("setLogTag", "tag", logTag);
        Logger.setTag(logTag);
    }

    /**
     * Set the person's privacy consent preferences
     */
    public static void setPrivacyConsent(PrivacyConsent consent) {
        Logger.logApi("setPrivacyConsent", "consent", consent.name());
        // The cached mediation instructions are cleared only when the consent actually changes, so
        // repeating the current value does nothing more. init sets this field directly and does
        // not clear the cache.
        if (consent != privacyConsentStatus) {
            privacyConsentStatus = consent;
            MediationInstructionsManager.getInstance().clearCache();
        }
    }

    public static void setProviderTestDevices(String provider, String[] testDevices) {
        providerTestDevices.put(provider, testDevices);
    }

    public static void setServerCallbackData(String data) {
        // The literal "secure" is logged in place of the data, so this call does not write the
        // callback payload to the log.
        Logger.logApi("setServerCallbackData", "data", "secure");
        serverCallbackData = data;
    }

    private static void setStrictModeInDebug() {
        // In development builds, StrictMode watches the calling thread for disk and network access
        // and the VM for leaked SQLite and closable objects. penaltyLog only logs violations, so
        // nothing is stopped.
        if (DebugFlags.isDevelopment()) {
            Log.w("pam", "**** Running in PAM development mode *****");
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build());
        } else {
            // Other builds only log a banner with the version and build date.
            Log.w("pam", "**** PAM " + BuildInfo.getVersion() + " Built: "
                    + BuildInfo.getBuildDate()
                    + " Initialized *****");
        }
    }

    /**
     * Set the userId
     *
     * @param userId User's ID in the context of your application
     */
    public static void setUserId(String userId) {
        Logger.logApi("setUserId", "userId", userId);
        externalUserId = userId;
    }

    /**
     * Set the "is-user-under-age" setting.
     *
     * @param underAge whether the user is under age
     */
    public static void setUserUnderAgeOfConsent(Context context, boolean underAge) {
        Logger.logApi("setUserUnderAgeOfConsent", "isUnderAge", String.valueOf(underAge));
        // The value is saved right away, in the same call that sets it.
        UserPrefs.getInstance(context).setUserUnderAgeOfConsent(underAge);
        UserPrefs.getInstance(context).save();
    }

    @UiThread
    public static void showInterstitial() {
        Logger.logApi("showInterstitial");
        // Routes through the named overload with the default placement, which posts the show to
        // the main thread.
        showInterstitial(DEFAULT_INTERSTITIAL_PLACEMENT_NAME);
    }

    @UiThread
    public static void showInterstitial(@NonNull final String interstitialPlacementName) {
        // The show is posted through AppUtils.runOnMainThread, so the placement name is resolved
        // and the manager is read only when the runnable runs.
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Logger.logApi("showInterstitial", "placementName", interstitialPlacementName);
                // Blank or whitespace-only names fall back to the default, so "  " becomes
                // "Default Interstitial". Other names are used untrimmed, so " Bonus " keeps its
                // spaces.
                String placementName = interstitialPlacementName.trim().isEmpty() ?
                        DEFAULT_INTERSTITIAL_PLACEMENT_NAME : interstitialPlacementName;
                // adUnitsManager is not null-checked here, so init must have completed before any
                // show call.
                adUnitsManager.requestShow(placementName, AdType.INTERSTITIAL);
            }
        });
    }

    @UiThread
    public static void showRewardedVideo() {
        Logger.logApi("showRewardedVideo");
        // Unlike the named overload, this calls the manager directly on the caller's thread
        // instead of posting to the main thread.
        adUnitsManager.requestShow(DEFAULT_REWARDED_VIDEO_PLACEMENT_NAME, AdType.REWARDED_VIDEO);
    }

    @UiThread
    public static void showRewardedVideo(@NonNull final String placementName) {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Logger.logApi("showRewardedVideo", "placementName", placementName);
                // Same fallback as showInterstitial: a blank name becomes "Default Rewarded".
                String name = placementName.trim().isEmpty() ?
                        DEFAULT_REWARDED_VIDEO_PLACEMENT_NAME : placementName;
                adUnitsManager.requestShow(name, AdType.REWARDED_VIDEO);
            }
        });
    }

    public static boolean isLoaded(@NonNull AdType adType, @NonNull String placementName) {
        Logger.logApi("isLoaded", "adType", adType.name(), "placementName", placementName);
        boolean loaded = false;
        if (adUnitsManager != null) {
            // The placement name is passed as given, without the blank-name fallback the show
            // methods apply.
            loaded = adUnitsManager.isPlacementAvailable(placementName, adType);
        }
        return loaded;
    }

    public static void testIntegration(final Activity activity) {
        Logger.logApi("testIntegration");
        // Each call builds a new IntegrationChecker.IntegrationTask and executes it with the
        // activity.
        new IntegrationChecker.IntegrationTask().execute(activity);
    }

    private static void init(Activity activity,
                             String appId,
                             String userId,
                             PrivacyConsent consent,
                             EventsSender _sender) {
        // consent must be non-null, since its name is logged before anything else runs.
        Logger.logApi("init",
                "appId", appId,
                "userId", userId,
                "consent", consent.name());

        // The whole setup runs only while appId is null, so a second init with different arguments
        // is ignored until reset clears appId.
        if (Pam.appId == null) {
            Pam.appId = appId;
            sessionId = AppUtils.generateUuid(); // every init creates a new session
            setUserId(userId);

            // A null sender, as passed by the public init, is replaced by the default
            // PamEventsSender built from the activity.
            if (_sender == null) {
                _sender = new PamEventsSender(activity);
            }

            privacyConsentStatus = consent;

            IntegrationChecker.checkIntegration();

            // A missing user id is only logged as an error, and initialization continues.
            if (Strings.isEmpty(externalUserId)) {
                String msg = "Pam initialized without setting User ID. " +
                        "Is this really what you want? " +
                        "Typically, you should call setUserId() before calling Init().";
                Logger.logError(msg);
            }


            // The long-lived helpers below receive the application context rather than the
            // activity.
            Context applicationContext = activity.getApplicationContext();
            setStrictModeInDebug();
            UserPrefs.init(applicationContext);
            // The sender must be installed before the AI event below and before any lifecycle
            // callback fires, since both fetch it from EventsSenderHolder.
            EventsSenderHolder.setSender(_sender);
            AdvertisingIdHelper.init(applicationContext);
            ErrorReporter errorReporter = ErrorReporter.getInstance();
            // Records the parsed build number, or 0 if it cannot be parsed, alongside a fixed
            // MI_version value.
            errorReporter.trace("SDK_version", String.valueOf(Pam.getPamSdkVersion()));
            errorReporter.trace("MI_version", "9");
            MediationInstructionsManager.getInstance().init(applicationContext);

            // Reports the consent chosen at init by its enum name.
            EventsSenderHolder.getSender().sendEvent(new EventsSender.Event("AI", "pc", consent.name()));

            setupProcessLifecycleReporter(activity);

            // The manager is created last, after prefs, sender and the instructions manager are
            // set up. It is started with the shared AdsListenerDispatcher that
            // addAdsManagerListener registers into.
            adUnitsManager = new AdUnitsManager();
            adUnitsManager.start(
                    activity,
                    AdsListenerDispatcher.getInstance());

        }
    }

    /**
     * Registers activity lifecycle listeners to log all activity lifecycle events
     */
    private static void setupProcessLifecycleReporter(Activity activity) {
        // Both callbacks are registered on the Application, not on the activity passed to init.
        Application application = activity.getApplication();
        application.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {

            }

            @Override
            public void onTrimMemory(int level) {
                // Only TRIM_MEMORY_COMPLETE sends an event; every other trim level is ignored.
                if (level == TRIM_MEMORY_COMPLETE) {
                    // App was moved to the background and system is running low
                    // on memory. The process is highly likely to be terminated
                    // next.
                    try {
                        // Any Throwable from sending is caught and dropped, so reporting cannot
                        // make the system callback fail.
                        EventsSenderHolder.getSender().sendEvent(new EventsSender.Event("ALM"));
                    } catch (Throwable t) {
                        // continue
                    }
                }
            }
        });
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                try {
                    // Each resume sends an event tagged with the activity's local class name, and
                    // failures are dropped as in onTrimMemory.
                    String classname = activity.getLocalClassName();
                    Logger.logEnter(classname);
                    EventsSenderHolder.getSender().sendEvent(new EventsSender.Event("AF",
                            "re", classname));
                } catch (Throwable e) {
                    // continue
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                try {
                    // Pauses report the class name under a different event name. Of all the
                    // activity callbacks, only resume and pause send anything.
                    String classname = activity.getLocalClassName();
                    Logger.logEnter(classname);
                    EventsSenderHolder.getSender().sendEvent(new EventsSender.Event("AB",
                            "re", classname));
                } catch (Throwable e) {
                    // continue
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
