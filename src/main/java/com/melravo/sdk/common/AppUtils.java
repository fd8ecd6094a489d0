/*
 * Static helpers for posting work to the main looper, reading the app's package name and version
 * from PackageManager, finding the device's primary ABI and making a UUID string. Lookups that can
 * fail return fallbacks (0, an empty string, "unknown") instead of throwing. A UUID failure is
 * reported through ErrorReporter before the fallback is returned.
 */
package com.melravo.sdk.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;
import java.util.UUID;

@SuppressLint("ObsoleteSdkInt")
public class AppUtils {

    /**
     * Computed once, when the class is initialized, and never refreshed.
     */
    public static final String abi = getAbi();

    public static void runOnMainThread(Runnable r) {
        // The handler is bound to the main looper, so r runs on the main thread whatever thread
        // calls this.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(r);
    }

    public static void runDelayed(long delay, Runnable r) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // postDelayed takes the delay in milliseconds and measures it from the time of posting.
        mainHandler.postDelayed(r, delay);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(getPackageName(context), 0).versionCode;
        } catch (Throwable e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(getPackageName(context), 0).versionName;
        } catch (Throwable e) {
            return "";
        }
    }

    private static String getAbi() {
        String abi = "unknown";
        try {
            // Before Lollipop only CPU_ABI exists. Later releases list ABIs in order of
            // preference, so element 0 is the preferred one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                abi = Build.CPU_ABI;
            } else {
                abi = Build.SUPPORTED_ABIS[0];
            }
        } catch (Exception e) {
            //ignored
        }
        return abi;
    }

    public static String getPackageName(Context context) {
        try {
            return context.getPackageName();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String generateUuid() {
        String result;
        try {
            result = UUID.randomUUID().toString();
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION,
                    "error getting UUID", e);
            // The fallback is "err" followed by a random long, which may be negative (for example
            // "err-42"), and it is not guaranteed to be unique.
            result = "err" + new Random().nextLong();
        }
        return result;
    }
}
