/*
 * Keeps one process-wide advertising id and limit-ad-tracking flag that any thread can read. init
 * first seeds the id from the UserPrefs cache, then starts a thread that calls fetchAdvertisingId
 * and saves any non-null result. getAdvertisingId waits on a one-shot latch for at most five
 * seconds, then returns whatever value is current at that moment. fetchAdvertisingIdAsync runs
 * that same read on a new thread and passes the result to a listener. init must run first; if it
 * never runs, the latch is never released and every read waits the full five seconds before
 * returning the default.
 */
package com.melravo.sdk.common;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.melravo.sdk.UserPrefs;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AdvertisingIdHelper {
    private static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";
    /**
     * Readers get this default until a cached or fetched id replaces it.
     */
    private static AtomicReference<String> advertisingId = new AtomicReference<>(ZERO_ID);
    /**
     * The count is one, so only the first countDown has any effect, whether it comes from a cache
     * hit or from the fetch thread finishing.
     */
    private static CountDownLatch initLatch = new CountDownLatch(1);
    /**
     * getAndSet makes the id debug log happen once per process, not on every read.
     */
    private static AtomicBoolean idLogged = new AtomicBoolean(false);
    /**
     * Only fetchAdvertisingId writes this flag, so it stays false until a fetch succeeds in
     * reading it.
     */
    private static AtomicBoolean limitAdTracking = new AtomicBoolean(false);


    /**
     * A cached id releases readers at once. The background fetch then overwrites it and stores the
     * new value, unless the fetch failed. Calling init again starts another fetch but cannot block
     * readers again.
     */
    public static void init(final Context context) {
        final UserPrefs prefs = UserPrefs.getInstance(context);
        String id = prefs.getAdvertisingId();
        // A null here means nothing is cached, so readers stay blocked until the fetch thread
        // finishes or their five seconds run out.
        if (id != null) {
            advertisingId.set(id);
            initLatch.countDown();
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    String fetched = fetchAdvertisingId(context);
                    // Any non-null result replaces the id and is persisted, including the default
                    // that the settings branch returns when its setting is absent.
                    if (fetched != null) {
                        advertisingId.set(fetched);
                        prefs.setAdvertisingId(fetched);
                        prefs.save();
                    }
                } finally {
                    // Counting down in finally releases readers even when the fetch throws or
                    // returns null.
                    initLatch.countDown();
                }
            }
        }.start();
    }


    public static boolean isLimitAdTrackingEnabled() {
        return limitAdTracking.get();
    }

    @WorkerThread
    private static String fetchAdvertisingId(Context context) {
        String idfa = ZERO_ID;
        // On a device whose manufacturer string matches this value, the id and the flag come from
        // Settings.Secure instead of AdvertisingIdClient.
        if ("Amazon".equals(Build.MANUFACTURER)) {
            try {
                ContentResolver cr = context.getContentResolver();
                try {
                    // getInt without a default throws SettingNotFoundException when the key is
                    // absent, and in that case the flag keeps its previous value.
                    int limitAdTrackingInt = Settings.Secure.getInt(cr, "limit_ad_tracking");
                    limitAdTracking.set(limitAdTrackingInt != 0);
                } catch (Settings.SettingNotFoundException e) {
                    // Ignore
                }
                String amazonId = Settings.Secure.getString(cr, "advertising_id");
                Logger.logDebug("Extracted amazon id: " + amazonId);
                // An absent setting returns the default instead of null, so that default is then
                // stored over the cached id.
                if (amazonId == null)
                    idfa = ZERO_ID;
                else {
                    idfa = amazonId;
                }
            } catch (Throwable t) {
                // Eat it; null keeps the current id
                idfa = null;
            }

        } else {
            try {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                // If the client returns a null id, the problem is reported, idfa stays at the
                // default, and the flag is left unchanged.
                if (idInfo.getId() == null) {
                    ErrorReporter.getInstance().reportException(HandledExceptionKeys.REPORTED_EXCEPTION, new Exception("can't get IDFA"));
                } else {
                    idfa = idInfo.getId();
                    limitAdTracking.set(idInfo.isLimitAdTrackingEnabled());
                }
            } catch (Throwable e) {
                ErrorReporter.getInstance().reportException(HandledExceptionKeys.REPORTED_EXCEPTION, "exception while trying to get IDFA", e);
                // Returning null makes init keep the current id and skip persisting it.
                idfa = null;
            }
        }
        return idfa;
    }

    /**
     * The listener is called on the new thread, not the caller's, and possibly only after the
     * five-second wait.
     */
    public static void fetchAdvertisingIdAsync(final AdvertisingIdListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String adId = getAdvertisingId();
                listener.onAdvertisingId(adId);
            }
        });
        thread.start();
    }

    public static String getAdvertisingId() {
        try {
            // The boolean result is ignored, so after a timeout the caller still gets the current
            // value, which is either the cached id or the default.
            initLatch.await(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // After an interrupt, the method still falls through and returns the current value.
            Logger.logWarning("Interrupted", e);
        }
        String id = advertisingId.get();
        if (!idLogged.getAndSet(true)) {
            Logger.logDebug("*** EXTRACTED IDFA: " + id);
        }
        return id;
    }

    public interface AdvertisingIdListener {
        void onAdvertisingId(@NonNull String idfa);
    }
}
