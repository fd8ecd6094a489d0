/*
 * Posts a URL-encoded form describing a granted reward to the server's "/reward" endpoint,
 * retrying with backoff. execute wraps each notification in a new AsyncTask run on one static
 * single-thread executor, so notifications go out one at a time in submission order. An attempt
 * counts as a success only when the response is HTTP 200 with a trimmed body of "PAM-OK". After 8
 * failed attempts the failure is reported. A debug URL replaces the server URL when debug flags
 * are enabled.
 */
package com.melravo.sdk.mediation;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.melravo.sdk.common.AdvertisingIdHelper;
import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.Backoff;
import com.melravo.sdk.common.ConnectionCloser;
import com.melravo.sdk.common.DebugFlags;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.FileUtils;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.ThreadUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Async logic to notify server of Reward.
 */

class RewardNotifier extends AsyncTask<RewardNotifier.RewardNotification, Void, Void> {
    /**
     * A single thread, so one notification that is retrying delays every notification queued after
     * it.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Used by resolveServerUrl only when DebugFlags.enabled is true and this value is non-null.
     */
    @Nullable
    private static String debugServerUrl = null;

    /**
     * Private, so tasks are created only through execute.
     */
    private RewardNotifier() {
    }

    static class RewardNotification {
        Context context;
        Reward reward;
        AdNetworkType networkType;
        String placement;

        RewardNotification(Context context, Reward reward, AdNetworkType networkType, String placement) {
            this.context = context;
            this.reward = reward;
            this.networkType = networkType;
            this.placement = placement;
        }
    }

    /**
     * A new task is created for each call because an AsyncTask instance can be executed only once.
     */
    static void execute(RewardNotification event) {
        new RewardNotifier().executeOnExecutor(executor, event);
    }

    @Override
    protected Void doInBackground(RewardNotification... events) {
        // Only the first notification passed in is sent.
        RewardNotification event = events[0];
        String serverUrl = resolveServerUrl(event);
        // The resolved server URL is the base of the URL, with "/reward" appended.
        String url = String.format(Locale.ENGLISH, "%s/reward", serverUrl);
        // Stays empty if encoding throws, in which case an empty body is posted.
        String data = "";
        try {
            // Only the reward name, amount, placement and callback data are URL-encoded; a null
            // callback value becomes an empty "d=". The timestamp is taken once, so every retry
            // sends the same ts.
            data = String.format(Locale.ENGLISH, "pv=%s&u=%s&ts=%s&rn=%s&ra=%s&nt=%s&pn=%s&a=%s&appId=%s&d=%s&p=ANDROID",
                    Pam.getPamSdkVersion(),
                    AdvertisingIdHelper.getAdvertisingId(),
                    System.currentTimeMillis(),
                    URLEncoder.encode(event.reward.getName(), "UTF-8"),
                    URLEncoder.encode(event.reward.getAmount(), "UTF-8"),
                    event.networkType,
                    URLEncoder.encode(event.placement, "UTF-8"),
                    AppUtils.getPackageName(event.context),
                    Pam.getAppId(),
                    Pam.getServerCallbackData() != null ? URLEncoder.encode(Pam.getServerCallbackData(), "UTF-8") : "");
        } catch (UnsupportedEncodingException e) {
            Logger.logUnreachable();
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.ILLEGAL_STATE, e);
        }
        boolean success = false;
        // One Backoff instance spans all attempts; each failure is recorded before sleeping for
        // its next delay.
        Backoff backoff = new Backoff(1, 5);
        // At most 8 attempts; even the eighth failure sleeps once before the loop ends.
        for (int i = 0; i < 8; i++) {
            HttpURLConnection connection = null;
            try {
                Logger.logDebug("Notifying server rewarded callback");
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(data);
                writer.flush();
                writer.close();
                // For error statuses HttpURLConnection throws from getInputStream below, so those
                // attempts go through the IOException branch.
                int code = connection.getResponseCode();

                byte[] buffer = new byte[256];
                String response = FileUtils.readStreamToString(connection.getInputStream(), buffer);
                connection.getInputStream().close();
                // Both the 200 status and the exact trimmed "PAM-OK" body are required; anything
                // else counts as a failure and backs off.
                if (code == HttpURLConnection.HTTP_OK && response.trim().equals("PAM-OK")) {
                    success = true;
                    break;
                }
                backoff.recordFailure();
                ThreadUtil.sleep(backoff.nextDelayMillis());
            } catch (IOException e) {
                // Network and HTTP error failures are logged together with the form data and back
                // off the same way as bad responses.
                Logger.logWarning("Error notifying server of reward: " + data, e);
                backoff.recordFailure();
                ThreadUtil.sleep(backoff.nextDelayMillis());
            } finally {
                // The connection is disconnected after every attempt, whether it succeeded or
                // failed.
                ConnectionCloser.disconnectQuietly(connection);
            }
        }

        // Reported once, only after all 8 attempts have failed.
        if (!success) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.REPORTED_EXCEPTION, new IllegalStateException("Exhausted all attempts to notify server reward callback for: " + data));
        }
        return null;
    }

    /**
     * When debug mode and the debug URL both apply, the debug URL wins over the server URL.
     */
    private String resolveServerUrl(RewardNotification event) {
        // Always queried, even when the debug URL then overrides it.
        String serverUrl = SdkInfoProvider.getInstance().getServerUrl(event.context);

        if (DebugFlags.enabled && debugServerUrl != null) {
            return debugServerUrl;
        }
        return serverUrl;
    }
}
