/*
 * Runs a task once after a fixed delay unless cancelled first, and records whether it fired.
 * cancel only sets a flag that the delayed runnable checks when it runs, so the posted work is not
 * removed but becomes a no-op. cancel's result tells the caller whether the task had already
 * fired.
 */
package com.melravo.sdk.providers.common;

import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;

public class TimeoutHelper{
    private boolean cancelled = false;
    private boolean timedOut = false;
    private boolean scheduled = false;
    protected final long timeoutMillis;
    public enum CancelResult {ALREADY_TIMED_OUT, CANCELLED}

    public TimeoutHelper(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    /**
     * Please note: schedule should be called only once per object.
     */
    public void schedule(final Runnable task) {
        Logger.assertTrueWithMessage(!scheduled, "one time usage only, called more than once");
        timedOut = false;
        AppUtils.runDelayed(timeoutMillis, new Runnable() {
            @Override
            public void run() {
                // Checked at fire time, so a cancel any time before this leaves timedOut false and
                // skips the task.
                if (!cancelled) {
                    timedOut = true;
                    try {
                        task.run();
                    } catch (Throwable e) {
                        // Task failures are reported, not rethrown out of the delayed runnable.
                        ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                    } finally {
                        scheduled = false;
                    }
                }
            }
        });
        scheduled = true;
    }

    public CancelResult cancel(){
        cancelled = true;
        scheduled = false;
        return isTimedOut() ? CancelResult.ALREADY_TIMED_OUT: CancelResult.CANCELLED;
    }
}
