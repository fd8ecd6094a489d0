/*
 * Records a monotonic start time at creation. Only elapsed reads it afterwards.
 */
package com.melravo.sdk.common;

import android.os.SystemClock;

/**
 * Measures time since it was started, for log messages.
 */
public class StopWatch {
    private final String name;
    private final long startedAt;

    private StopWatch(String name) {
        this.name = name;
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so a
        // time adjustment cannot skew the result.
        this.startedAt = SystemClock.elapsedRealtime();
    }

    public static StopWatch start() {
        return new StopWatch(null);
    }

    public static StopWatch startNamed(String name) {
        return new StopWatch(name);
    }

    /**
     * For example "[FAN] 1520ms " for a named watch, "1520ms " otherwise.
     */
    public String elapsed() {
        long ms = SystemClock.elapsedRealtime() - startedAt;
        return (name != null ? "[" + name + "] " : "") + ms + "ms ";
    }
}
