/*
 * Turns handled exceptions into a log warning plus either a debug assertion or an "E" event,
 * adding recent diagnostic context. trace() keeps the latest value per tag, and log() keeps a
 * short rolling queue of timestamped messages. reportException formats the throwable with
 * ReportFormatter, appends both collections and sends them as event fields. After each report the
 * log queue is cleared, but traces persist across reports.
 */
package com.melravo.sdk.common;

import com.melravo.sdk.mediation.EventsSender;
import com.melravo.sdk.mediation.EventsSenderHolder;
import com.melravo.sdk.mediation.Pam;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ErrorReporter {

    private static ErrorReporter instance;
    private Map<String, String> traces = new ConcurrentHashMap<>();
    private ConcurrentLinkedQueue<String> logs = new ConcurrentLinkedQueue<>();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public void reportException(HandledExceptionKeys key, Throwable throwable) {
        reportException(key, null, throwable);
    }

    public void reportException(HandledExceptionKeys key, String message) {
        reportException(key, message, null);
    }

    public void reportException(HandledExceptionKeys key, String message, Throwable throwable) {
        // When no message is given, the throwable's own message is used, or an empty string if
        // there is neither a throwable nor a message.
        if (message == null) {
            if (throwable == null || throwable.getMessage() == null) {
                message = "";
            } else {
                message = throwable.getMessage();
            }
        }
        String errorMessage = "EXCEPTION: " + message + ": " + buildReport(throwable);
        Logger.logWarning(errorMessage);
        // With DebugFlags on, every key except REPORTED_EXCEPTION raises an assertion instead of
        // sending an event. REPORTED_EXCEPTION, and every key when debug is off, goes to the event
        // sender.
        if (DebugFlags.enabled && key != HandledExceptionKeys.REPORTED_EXCEPTION) {
            Logger.reportAssertionFailure(errorMessage);
        } else {
            // The "exk" field falls back from the key's name to the throwable's class name, then
            // to "unknown".
            EventsSenderHolder.getSender().sendEvent(new EventsSender.Event("E",
                    "exk", key != null ? key.name() :
                            throwable != null ? throwable.getClass()
                                    .getName() : "unknown",
                    "ext", Thread.currentThread().getName(),
                    "exmsg", message,
                    "exst", throwable != null ? Arrays.toString(throwable.getStackTrace()) : "",
                    "exv", CollectionFormatter.format(traces),
                    "exl", CollectionFormatter.format(logs)));
        }
        // Only logs are cleared here, so every later report repeats all traces recorded so far.
        logs.clear();
    }

    private String buildReport(Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        sb.append(new ReportFormatter().format(Thread.currentThread().getName(), throwable));
        if (!traces.isEmpty()) {
            sb.append("\n");
            sb.append(CollectionFormatter.format(traces));
        }
        if (!logs.isEmpty()) {
            sb.append("\nLogs:");
            sb.append(Strings.join(logs.toArray(new String[0]), "\n"));
        }
        return sb.toString();
    }

    public void log(String message) {
        message = message != null ? message : "null";
        Logger.logWarning("LOG: " + message);
        // The check runs before the add. From 25 entries the queue grows to 26, and from 26 it
        // polls one and adds one, so a single caller keeps it at 26 at most.
        if (logs.size() > 25) {
            logs.poll();
        }
        logs.add(SimpleDateFormat
                .getDateTimeInstance().format(new Date())
                + " LOG: " + message);
    }

    public void trace(String tag, String message) {
        Logger.logWarning("TRACE: " + tag + " = " + message);
        // ConcurrentHashMap rejects null values, so a null message is stored as the text "null".
        message = message != null ? message : "null";
        traces.put(tag, message);
    }

    /**
     * Returns the first stack frame whose class name starts with Pam's package name, or the top
     * frame when none matches. It returns null for an empty trace and a placeholder "unknown"
     * frame if anything throws.
     */
    private static StackTraceElement findAppStackElement(Throwable throwable) {
        try {
            StackTraceElement[] trace = throwable.getStackTrace();
            if (trace == null || trace.length == 0) {
                return null;
            }
            final String basePackage = Pam.class.getPackage().getName();
            for (StackTraceElement element : trace) {
                if (element.getClassName().startsWith(basePackage)) {
                    return element;
                }
            }
            return trace[0];
        } catch (Throwable e) {
            return new StackTraceElement("unknown", "unknown", "unknown", 0);
        }
    }

    /**
     * Builds "Class::method#line message [thread]" followed by the full printed stack trace, for
     * example "a.B::run#42 boom [main]" and then the trace lines.
     */
    public static class ReportFormatter {

        String format(String threadName, Throwable throwable) {
            String resultReport;
            if (throwable == null) {
                resultReport = "No throwable";
            } else {
                // Only one level of cause is unwrapped. The wrapper's own message and frames then
                // drop out of this report.
                if (throwable.getCause() != null) {
                    throwable = throwable.getCause();
                }
                String className = "N/A";
                String methodName = "N/A";
                // These defaults remain when the throwable has no stack frames, giving
                // "N/A::N/A#-1" in the header.
                int lineNumber = -1;
                String message = throwable.getMessage();
                String stackTraceStr = "";
                if (threadName == null) {
                    threadName = "";
                } else {
                    threadName = "[" + threadName + "]";
                }
                StackTraceElement[] stackTrace = throwable.getStackTrace();
                if (stackTrace != null && stackTrace.length > 0) {
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    throwable.printStackTrace(printWriter);
                    stackTraceStr = stringWriter.toString();
                    StackTraceElement lastEl = findAppStackElement(throwable);
                    if (lastEl != null) {
                        className = lastEl.getClassName();
                        methodName = lastEl.getMethodName();
                        lineNumber = lastEl.getLineNumber();
                    }
                }

                resultReport = String.format(Locale.ENGLISH, "%s::%s#%d %s %s\n%s",
                        className, methodName, lineNumber, message, threadName, stackTraceStr);
            }
            return resultReport;
        }
    }
}
