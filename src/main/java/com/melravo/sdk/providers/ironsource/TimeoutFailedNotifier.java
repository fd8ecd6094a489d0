/*
 * Is the main-thread step of a show timeout. It calls onFailedToShow(TIMEOUT) on the task's
 * listener if there is one, and reports anything the listener throws instead of rethrowing it.
 */
package com.melravo.sdk.providers.ironsource;

import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.mediation.AdError;

class TimeoutFailedNotifier implements Runnable {

    final ShowTimeoutTask task;

    TimeoutFailedNotifier(ShowTimeoutTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            if (task.listener != null) {
                task.listener.onFailedToShow(AdError.TIMEOUT);
            }
        } catch (Throwable t) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

}
