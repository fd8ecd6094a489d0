/*
 * Reads the active network from ConnectivityManager to label it "mobile", "wifi" or "unknown", and
 * reports whether any active network is connected.
 */
package com.melravo.sdk.mediation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.HandledExceptionKeys;

class NetworkUtils {

    /**
     * Mobile is checked before wifi, and each check queries the active network again; a
     * disconnected network or any other type, such as ethernet, gives "unknown".
     */
    static String getConnectionType(Context context) {
        if (isMobileConnected(context)) {
            return "mobile";
        } else if(isWifiConnected(context)) {
            return "wifi";
        }
        return "unknown";
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    private static boolean isMobileConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    static boolean isOnline(Context context) {
        // Starts as true, so if the lookup throws, the error is reported and the device is still
        // treated as online; no active network gives false.
        boolean online = true;
        try {
            NetworkInfo info = getActiveNetworkInfo(context);
            online = info != null && info.isConnected();
        } catch (Throwable err) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, err);
        }
        return online;
    }
}
