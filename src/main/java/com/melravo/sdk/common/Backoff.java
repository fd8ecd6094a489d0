/*
 * Counts consecutive failures under the instance lock and turns that count into a retry delay.
 * reset sets the count back to zero.
 */
package com.melravo.sdk.common;

/**
 * Exponential backoff in whole seconds: after n consecutive failures the delay is
 * initialSec * 2^(n-1), capped at maxSec. With no failure recorded the delay is 0. Thread-safe.
 */
public class Backoff {
    private final int initialSec;
    private final int maxSec;
    /**
     * Only recordFailure raises this and only reset clears it, always under the instance lock.
     */
    private int failures;

    public Backoff(int initialSec, int maxSec) {
        this.initialSec = initialSec;
        this.maxSec = maxSec;
    }

    public synchronized void recordFailure() {
        failures++;
    }

    /**
     * For example, Backoff(2, 120) gives 2000, 4000, 8000, ... ms, and 120000 from the seventh
     * failure on.
     */
    public synchronized long nextDelayMillis() {
        if (failures == 0) {
            return 0;
        }
        long delaySec = initialSec;
        // Doubling stops once maxSec is reached, so a long run of failures needs few iterations
        // and cannot overflow delaySec.
        for (int i = 1; i < failures && delaySec < maxSec; i++) {
            delaySec *= 2;
        }
        return Math.min(delaySec, maxSec) * 1000L;
    }

    public synchronized void reset() {
        failures = 0;
    }
}
