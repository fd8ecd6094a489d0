/*
 * Disconnects the connection when it is an HttpURLConnection, does nothing for null or any other
 * type, and logs any Throwable instead of rethrowing it.
 */
package com.melravo.sdk.common;

import java.net.HttpURLConnection;
import java.net.URLConnection;

public class ConnectionCloser {
    public static void disconnectQuietly(URLConnection conn) {
        try {
            if (conn != null && conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        } catch (Throwable e) {
            Logger.logError("error closing", e);
        }

    }
}
