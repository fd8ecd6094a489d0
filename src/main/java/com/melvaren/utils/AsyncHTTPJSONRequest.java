/*
 * AsyncTask that POSTs a JSON object to a URL on a background thread and passes the response body
 * to an optional EventCallback as a COMPLETE or ERROR event. A non-200 status or an IOException is
 * also logged to DataWarehouse as "loadError", except for requests to DataWarehouse.URL itself.
 * The callback is invoked inside doInBackground, so it runs on the worker thread.
 */
package com.melvaren.utils;

import android.os.AsyncTask;

import com.melvaren.ErrorCodes;
import com.melvaren.events.Event;
import com.melvaren.events.EventCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

public class AsyncHTTPJSONRequest extends AsyncTask<Void, Void, Void> {

    public static final String COMPLETE = "complete";
    public static final String ERROR = "error";

    private String _url;
    private EventCallback _callback;
    private JSONObject _params;

    public AsyncHTTPJSONRequest(String url, EventCallback callback, JSONObject params) {
        this._url = url;
        this._callback = callback;
        this._params = params;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(_url);

            urlConnection = (HttpURLConnection) url.openConnection();

            // Allows 10 seconds to connect and 30 seconds between reads. A timeout surfaces as
            // SocketTimeoutException in the catch block below.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(30000);

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches (false);

            urlConnection.setRequestProperty("Content-Type", "application/json");

            OutputStream out = urlConnection.getOutputStream();

            BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(out, "UTF-8"));
            // The request body is the JSON text of _params.
            writer.write(_params.toString());
            writer.flush();
            writer.close();

            out.close();

            StringBuilder postBuilder = new StringBuilder();
            // HttpURLConnection's getInputStream throws IOException for status codes of 400 and
            // above. Those responses reach the catch block with a null body, and only other
            // non-200 codes reach the else branch below.
            BufferedReader postBuffer = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String postRes;

            while ((postRes = postBuffer.readLine()) != null)
            {
                // Every line, including the last, gets a trailing "\n".
                postBuilder.append(postRes).append("\n");
            }

            String ret = postBuilder.toString();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                // Handle Success
                if (_callback != null) {
                    _callback.pass(new Event(AsyncHTTPJSONRequest.COMPLETE, ret));
                }
            }
            else
            {
                // Handle Error
                if (_callback != null) {
                    _callback.pass(new Event(AsyncHTTPJSONRequest.ERROR, ret, ErrorCodes.IO_ERROR));
                }

                reportError(ErrorCodes.IO_ERROR, false);
            }
        }
        catch (IOException e) {
            if (_callback != null) {
                _callback.pass(new Event(AsyncHTTPJSONRequest.ERROR, null, ErrorCodes.IO_ERROR));
            }

            // The timeout flag is true only for SocketTimeoutException. Other I/O failures report
            // false.
            reportError(ErrorCodes.IO_ERROR, e instanceof SocketTimeoutException);
        }
        finally {
            if (urlConnection != null) {
                // Runs on every path so the connection is released even after a failure.
                urlConnection.disconnect();
            }
        }

        // The task produces no result, so the outcome reaches callers only through _callback.
        return null;
    }

    public void reportError(int errorCode, boolean isTimeout) {
        // While DataWarehouse.URL is still empty, contains("") is true for every URL, so nothing
        // is reported. Requests to the warehouse itself are never reported, so a failed log
        // request does not start another one.
        if (_url.contains(DataWarehouse.URL)) {
            return;
        }

        try {
            JSONObject data = new JSONObject();
            data.put("code", errorCode);
            data.put("url", _url);
            // isTimeout is sent as the text "true" or "false", not as a JSON boolean.
            data.put("isTimeout", String.valueOf(isTimeout));

            // The null identifiers make log() use DataWarehouse's static appKey, appUserId and
            // sessionId.
            DataWarehouse.log("loadError", null, null, null, data);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
