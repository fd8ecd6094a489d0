/*
 * Sends analytics events as JSON POSTs to URL with the app key in the query string. log fills each
 * null appKey, appUserId or sessionId argument from the static field of the same name. It drops
 * the event with a debug log when URL is empty or any of the three is still null. Otherwise it
 * builds a payload with a fresh uuid, the ids, fixed event type fields and the action name, then
 * merges in the extra object's keys.
 */
package com.melvaren.utils;

import android.util.Log;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

public class DataWarehouse {

    public static final String TAG = "DataWarehouse";
    /**
     * An empty URL turns logging off entirely, and it also suppresses AsyncHTTPJSONRequest's error
     * reporting.
     */
    public static String URL = "";

    public static String appKey = null;
    public static String appUserId = null;
    public static String sessionId = null;

    public static void log(String name, String appKey, String appUserId, String sessionId, JSONObject extra) {
        if (appKey == null) {
            appKey = DataWarehouse.appKey;
        }

        if (appUserId == null) {
            appUserId = DataWarehouse.appUserId;
        }

        if (sessionId == null) {
            sessionId = DataWarehouse.sessionId;
        }

        if (DataWarehouse.URL.isEmpty() || appKey == null || appUserId == null || sessionId == null) {
            Log.d(TAG, "DW not setup! " + name + " " + appKey + " " + appUserId + " " + sessionId + " " + extra);
            return;
        }

        try {
            JSONObject data = new JSONObject();
            data.put("uuid", UUID.randomUUID().toString());
            data.put("sessionId", sessionId);

            JSONObject event = new JSONObject();
            event.put("type", "user");
            event.put("category", "reward");
            event.put("subtype", "action");

            data.put("event", event);
            data.put("appUserId", appUserId);
            data.put("name", "oneRewardUserAction");
            data.put("actionname", name);

            // Extra keys are copied after the fixed fields, so an extra key such as "name" or
            // "uuid" overwrites the built value.
            if (extra != null) {
                for (Iterator<String> it = extra.keys(); it.hasNext(); ) {
                    String key = it.next();
                    data.put(key, extra.get(key));
                }
            }

            (new AsyncHTTPJSONRequest(DataWarehouse.URL + "?appKey=" + appKey, null, data)).execute();
            // This logs when the request is queued, not when it is delivered. The request runs
            // with no callback, so its outcome is not seen here.
            Log.d(TAG, "DW Logging: " + name + " " + appKey + " " + appUserId + " " + sessionId);
        }
        catch(Exception x) {
            // JSON errors are only printed, and the event is dropped.
            x.printStackTrace();
        }
    }
}
