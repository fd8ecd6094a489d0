/*
 * Wraps android.util.Log under a settable TAG and prefixes most messages with the thread name and
 * the caller's simple class and method, taken from a stack trace. debugEnabled controls debug,
 * info, enter and exit logs; traceEnabled controls the API and callback traces; warnings and
 * errors are always logged. Both flags start from Environment.isDebuggable() and can be changed at
 * runtime. The assertion helpers all go through reportAssertionFailure, which throws when
 * DebugFlags.isAssertEnabled() and otherwise only reports to ErrorReporter and lets the caller
 * continue.
 */
package com.melravo.sdk.common;

import android.util.Log;

import androidx.annotation.Nullable;

import java.lang.reflect.Method;

public class Logger {
    public static String TAG = "PamSDK";
    private static boolean traceEnabled = Environment.isDebuggable();
    private static boolean debugEnabled = Environment.isDebuggable();
    private static final String loggerClassName = Logger.class.getName();
    private static Method getStackTraceMethod;

    static {
        try {
            // If this lookup fails, the field stays null, and callerName then catches the
            // resulting exception and returns an empty name.
            getStackTraceMethod = Throwable.class.getDeclaredMethod("getStackTrace");
            getStackTraceMethod.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logUnreachable() {
        reportUnexpectedState("Should never happen.");
    }

    public static void setDebugEnabled(boolean debugEnabled) {
        Logger.debugEnabled = debugEnabled;
    }

    public static void setTraceEnabled(boolean traceEnabled) {
        Logger.traceEnabled = traceEnabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static boolean isTraceEnabled() {
        return traceEnabled;
    }

    public static void logExit() {
        if (debugEnabled)
            logExit(null);
    }

    public static void logEnter(@Nullable String msg) {
        if (!debugEnabled)
            return;
        if (msg == null) {
            msg = "";
        }
        Log.d(TAG, callerPrefix() + "ENTERED. " + msg);
    }

    public static void setTag(String tag) {
        Logger.TAG = tag;
    }


    public static void logWarning(String msg) {
        logWarning(msg, null);
    }

    /**
     * Reports an assertion failure when the given condition is false.
     */
    public static void assertTrue(boolean condition) {
        if (!condition) {
            reportAssertionFailure(callerPrefix() + "Assertion failed");
        }
    }

    /**
     * In assert mode the AssertionError propagates out of assertTrue and every other caller;
     * otherwise the failure is reported as UNEXPECTED_EXCEPTION and execution goes on.
     */
    public static void reportAssertionFailure(String msg) {
        if (DebugFlags.isAssertEnabled()) {
            logError(callerPrefix() + "ASSERTION: " + msg);
            throw new AssertionError(msg);
        } else {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, msg, new AssertionError(msg));
        }
    }

    public static void reportUnexpectedState(String msg) {
        reportAssertionFailure(msg);
    }

    public static void logError(String msg) {
        logError(msg, null);
    }

    public static void logInfo(String s) {
        logInfo(s, null);
    }

    public static void assertTrueWithMessage(boolean condition, String msg) {
        if (!condition) {
            reportAssertionFailure(callerPrefix() + "Assertion failed: " + msg);
        }
    }

    public static void logInfo(String msg, @Nullable Throwable e) {
        if (debugEnabled) {
            Log.i(TAG, callerPrefix() + msg, e);
        }
    }

    /**
     * Unlike info and debug, warnings are not gated by debugEnabled.
     */
    public static void logWarning(String msg, @Nullable Throwable e) {
        Log.w(TAG, callerPrefix() + msg, e);
    }

    public static void logExit(@Nullable String msg) {
        if (!debugEnabled)
            return;
        if (msg == null) {
            msg = "";
        }
        Log.d(TAG, callerPrefix() + "EXITED. " + msg);
    }


    public static void logApi(String method, String... args) {
        logCall("API", method, args);
    }

    /**
     * args are read as name/value pairs: logApi("show", "id", "7") logs "API: show: id=7", and
     * with no args it logs "API: show()". This line has no caller prefix.
     */
    private static void logCall(String what, String method, String... args) {

        if (!traceEnabled) {
            return;
        }
        StringBuilder sb = new StringBuilder(what).append(": ").append(method);

        if (args != null && args.length > 0) {
            assertTrue(args.length % 2 == 0);
            sb.append(":");
            for (int i = 0; i < args.length; i += 2) {
                sb.append(" ");
                sb.append(args[i]).append("=").append(args[i + 1]);
            }
        } else {
            sb.append("()");
        }
        Log.i(TAG, sb.toString());
    }


    /**
     * Produces text such as "[main] Foo->bar " in front of the message.
     */
    private static String callerPrefix() {
        return "[" + Thread.currentThread().getName() + "] " + callerName() + " ";
    }

    public static void logEnter() {
        if (debugEnabled)
            logEnter(null);
    }


    public static void logCallback(String callback, String... args) {
        logCall("CALLBACK", callback, args);
    }


    public static void logError(String msg, @Nullable Throwable e) {
        Log.e(TAG, callerPrefix() + msg, e);
    }

    public static String callerName() {
        String result = "";
        try {
            // The Throwable is created here, so the first frames of its trace belong to Logger's
            // own call chain.
            final StackTraceElement[] trace = (StackTraceElement[]) getStackTraceMethod.invoke(new Throwable());
            // Starting at index 3 and then skipping every remaining Logger frame means the result
            // is the first caller outside Logger, however many overloads were passed through.
            for (int i = 3, len = trace.length; i < len; ++i) {
                final StackTraceElement element = trace[i];
                final String thisCaller = element.getClassName();
                if (!thisCaller.equals(loggerClassName)) {
                    // Removing the package leaves the simple name, so com.x.Foo.bar becomes
                    // "Foo->bar", and a nested class keeps its "Outer$Inner" form.
                    result = thisCaller.substring(thisCaller.lastIndexOf('.') + 1) + "->" + element.getMethodName();
                    break;
                }
            }
        } catch (Exception e) {
            // Eating
            e.printStackTrace();
        }

        // This stays empty when reflection fails or when every frame belongs to Logger.
        return result;
    }

    public static void logDebug(String msg) {
        logDebug(msg, null);
    }

    public static void logDebug(String msg, @Nullable Throwable e) {
        if (debugEnabled) {
            Log.d(TAG, callerPrefix() + msg, e);
        }

    }
}
