/*
 * Collects analytics events in memory and delivers them through files on disk. sendEvent stamps
 * common fields onto each event and queues it. Every 5 s a flush timer drains the queue, adds the
 * advertising id and segment lists taken from the mediation instructions, and writes one JSON
 * array to a file named "pe_" plus a timestamp. Every 8 s a retry timer posts each pending file to
 * the events URL from the instructions and deletes it once handled, dropping files older than 7
 * days. Both timer threads call getInstructions and can block there until the instructions are
 * ready.
 */
package com.melravo.sdk.mediation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.melravo.sdk.UserPrefs;
import com.melravo.sdk.common.AdvertisingIdHelper;
import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.Environment;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.FileUtils;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * A service for sending analytics events to a backend.
 * Queued events are periodically written to pending files, and pending files are periodically posted.
 */

/* package */ class PamEventsSender implements EventsSender {

    /**
     * A thread-safe queue: events may be offered from any thread and are drained only by the flush
     * timer's thread.
     */
    BlockingQueue<Event> eventQueue = new LinkedBlockingDeque<>();
    @SuppressLint("StaticFieldLeak")
    private Context context;
    private Gson gson = new Gson();
    /**
     * Two separate Timers give flushing and resending their own threads, so a slow post does not
     * delay writing new files.
     */
    private Timer flushTimer = new Timer();
    private Timer retryTimer = new Timer();
    /**
     * Static, so custom values are shared by every instance; slots stay null until the three-value
     * sendEvent is called.
     */
    private static String[] customValues = new String[3];

    private Runnable flushTask = new Runnable() {

        // Writes to a temp file first, then renames it to the pending file name
        void writePendingFile(Context context, String json) throws IOException {
            // One timestamp names both files, and the temp name lacks the "pe_" prefix, so
            // resendTask never picks up a file that is still being written.
            long ts = System.currentTimeMillis();
            File temp = new File(context.getFilesDir(), "pam_temp_" + ts);
            File pending = new File(context.getFilesDir(), "pe_" + ts);
            Logger.logDebug("Writing: " + pending.getName());
            FileUtils.writeFile(temp.getAbsolutePath(), json);
            FileUtils.renameFile(temp, pending);
        }

        @Override
        public void run() {
            try {
                List<Event> batch = new ArrayList<Event>();
                Event event;
                // poll drains without blocking; events offered while the loop runs are included in
                // this batch.
                while ((event = eventQueue.poll()) != null) {
                    batch.add(event);
                }

                // When nothing was queued, no file is written.
                if (batch.isEmpty()) {
                    return;
                }

                // The advertising id is added at flush time, not when the event was sent.
                String advertisingId = AdvertisingIdHelper.getAdvertisingId();
                // On any failure, including while getInstructions runs, these return null and the
                // segment keys are simply omitted.
                List<String> crossSegments = getCrossSegments();
                List<String> externalSegments = getExternalSegments();

                StringBuilder builder = new StringBuilder("[");

                for (Event item : batch) {
                    item.put("u", advertisingId);
                    if (crossSegments != null && crossSegments.size() > 0) {
                        item.put("ecs", TextUtils.join(",", crossSegments));
                    }
                    if (externalSegments != null && externalSegments.size() > 0) {
                        item.put("ems", TextUtils.join(",", externalSegments));
                    }
                    builder.append(gson.toJson(item.params));
                    builder.append(",");
                }

                // Drops the trailing comma; the batch is known to be non-empty here. For example
                // "[{a},{b}," becomes "[{a},{b}]".
                builder.setLength(builder.length() - 1);
                builder.append("]");

                // If the write fails, the drained events are reported but not put back, so they
                // are lost.
                try {
                    writePendingFile(context, builder.toString());
                } catch (IOException e) {
                    ErrorReporter.getInstance().reportException(HandledExceptionKeys.REPORTED_EXCEPTION, e);
                }
            } catch (Throwable throwable) {
                // Catching everything keeps the Timer alive, because an exception thrown from a
                // TimerTask would cancel that Timer's thread.
                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
            }
        }
    };

    private Runnable resendTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (context == null) {
                    Logger.logUnreachable();
                    return;
                }
                File dir = context.getFilesDir();
                byte[] buffer = new byte[512];
                FileFilter filter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.getName().startsWith("pe_");
                    }
                };
                // listFiles can return null when the directory cannot be listed; that case and an
                // empty list both end the run.
                File[] files = dir.listFiles(filter);
                if (files == null || files.length <= 0) {
                    return;
                }
                Logger.logDebug("Found " + files.length + " pending files.");
                for (File each : files) {
                    try {
                        // If it's outstanding for more than 7 days, it gets deleted.
                        long ts = System.currentTimeMillis();
                        // Age is measured from the file's last-modified time; anything older than
                        // 7 days is deleted without being sent.
                        if (ts - each.lastModified() > TimeUnit.DAYS.toMillis(7)) {
                            Logger.logDebug("Deleting stale file: " + each.getName());
                            each.delete();
                        } else {
                            String eventsUrl = resolveEventsUrl();
                            // With no events URL or while offline, the file is kept for a later
                            // round.
                            if (eventsUrl == null || !NetworkUtils.isOnline(context)) continue;
                            String path = each.getAbsolutePath();
                            String contents = FileUtils.readFile(path, buffer);
                            // A file that is not wrapped in brackets is logged and left on disk,
                            // so it is retried each round until the 7-day rule removes it.
                            if (!contents.startsWith("[") || !contents.endsWith("]")) {
                                ErrorReporter.getInstance().log("Corrupt PE file found");
                                continue;
                            }
                            // The file is deleted only after postBatch returns without throwing;
                            // when postBatch returns early because the environment is disabled,
                            // the file is still deleted.
                            postBatch(contents);
                            FileUtils.deleteFile(path);
                        }
                    } catch (IOException err) {
                        // Caught per file, so one failed post does not stop the remaining files in
                        // this round.
                        Logger.logError("Failed sending events. ", err);
                    }
                }
            } catch (Throwable throwable) {
                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
            }
        }
    };

    /**
     * Both timers start here with a fixed delay between runs: flushing first after 5000 ms and
     * then every 5000 ms, resending first after 8000 ms and then every 8000 ms.
     */
    PamEventsSender(Context context) {
        this.context = context;

        flushTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                flushTask.run();
            }
        }, new Date(System.currentTimeMillis() + 5000), 5000);

        retryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                resendTask.run();
            }
        }, new Date(System.currentTimeMillis() + 8000), 8000);
    }

    /**
     * "cc" comes from UserPrefs, which MediationInstructionsManager updates from response headers,
     * so it reflects the latest fetched country.
     */
    private void addCommonFields(Event event) {
        event.put("dp", "ANDROID");
        event.put("osv", Build.VERSION.SDK_INT);
        event.put("pv", Pam.getPamSdkVersion());
        event.put("hi", AppUtils.getPackageName(context));
        event.put("hv", AppUtils.getVersionName(context));
        event.put("cc", UserPrefs.getInstance(context).getCountryCode());
        event.put("v", 1);
        event.put("ts", System.currentTimeMillis());
        event.put("event_category", "marketing_pam");
        event.put("pi", Pam.getAppId());
        event.put("eu", Pam.getExternalUserId());
        event.put("sid", Pam.getSessionId());
        event.put("cv1", customValues[0]);
        event.put("cv2", customValues[1]);
        event.put("cv3", customValues[2]);
    }

    /**
     * Any failure while getting the instructions yields null.
     */
    private List<String> getExternalSegments() {
        try {
            return MediationInstructionsManager.getInstance().getInstructions().getExternalMediationSegments();
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public void sendEvent(Event event) {
        // The check requires a context and the absence of reserved keys in the caller's event;
        // addCommonFields then writes those keys.
        Logger.assertTrueWithMessage(this.context != null &&
                !event.hasKey("v") &&
                !event.hasKey("ts") &&
                !event.hasKey("event_category") &&
                !event.hasKey("pi") &&
                !event.hasKey("u") &&
                !event.hasKey("eu") &&
                !event.hasKey("sid"),
                "initApp not called OR: ts, event_category, event_name, UID, pam_app_id, external_uid, session_id  are reserved.");
        // The custom values are copied onto the event at enqueue time, so later calls to the
        // three-value sendEvent do not change events already queued.
        addCommonFields(event);
        eventQueue.offer(event);
        Logger.logDebug(event.toString());
    }

    private List<String> getCrossSegments() {
        try {
            return MediationInstructionsManager.getInstance().getInstructions().getCrossSegments();
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public void sendEvent(String cv1, @Nullable String cv2, @Nullable String cv3) {
        // Sends nothing: it replaces all three custom values, including with nulls, for events
        // enqueued from now on.
        PamEventsSender.customValues = new String[]{cv1, cv2, cv3};
    }

    @WorkerThread
    private void postBatch(String batch) throws IOException {
        String eventsUrl = resolveEventsUrl();
        // Returns without error when there is no URL or the environment is disabled, so the caller
        // treats the batch as handled.
        if (eventsUrl == null || !Environment.isEnabled()) {
            return;
        }
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(eventsUrl).openConnection();
            // Only a connect timeout is set here.
            connection.setConnectTimeout(60000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // The body is written as UTF-8, so the declared length is its encoded byte count
            connection.setFixedLengthStreamingMode(batch.getBytes("UTF-8").length);
            BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(batch);
            writer.flush();
            writer.close();
            // Any status other than 200 throws, so resendTask keeps the file for the next round.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("ERROR posting to server, got code: " + code);
            }
            inputStream = connection.getInputStream();
            byte[] buffer = new byte[512];
            String stringResponse = FileUtils.readStreamToString(inputStream, buffer);
            // Success also requires the body to contain the literal "result":"OK" text.
            if (!stringResponse.contains("\"result\":\"OK\"")) {
                throw new IOException("ERROR posting to server, could not find expected response. ");
            }
        } finally {
            // Runs on both success and failure, closing the response stream and releasing the
            // connection.
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Nullable
    private String resolveEventsUrl() {
        try {
            MediationInstructions instructions = MediationInstructionsManager.getInstance().getInstructions();
            return instructions.getEventsUrl();
        } catch (Throwable e) {
            return null;
        }
    }
}
