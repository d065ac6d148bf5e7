/*
 * Wraps android.util.Log with one process-wide on/off switch and a per-instance tag. Each message
 * is prefixed with the thread name, thread id and file:method:line of the first stack frame
 * outside Thread and LogHelper. formatMessage asks callerLocation for that prefix, and every log
 * method checks the shared enabled flag first. Only the constructors, setEnabled and
 * logError(String) are visible to other classes.
 */
package com.pelnofen.trustfinger.common;

import android.util.Log;

public final class LogHelper {

    /**
     * Static, so one setEnabled call switches logging for every LogHelper instance at once.
     */
    private static boolean enabled = true;
    private String tag = "Logger";

    public LogHelper() {
        // The tag becomes the class name at position 3 of the current thread's stack trace. A
        // trace shorter than four frames throws ArrayIndexOutOfBoundsException.
        this.tag = java.lang.Thread.currentThread().getStackTrace()[3].getClassName();
    }

    public LogHelper(String tag) {
        this.tag = tag;
    }

    public static void setEnabled(boolean enabled) {
        LogHelper.enabled = enabled;
    }

    public final void logError(String msg) {
        if (enabled) {
            msg = formatMessage(msg);
            Log.e(tag, msg);
        }
    }

    private void logError(String tag, String msg) {
        if (enabled) {
            msg = formatMessage(msg);
            Log.e(tag, msg);
        }
    }

    private void logInfo(String msg) {
        if (enabled) {
            msg = formatMessage(msg);
            Log.i(tag, msg);
        }
    }

    private void logInfo(String tag, String msg) {
        if (enabled) {
            msg = formatMessage(msg);
            Log.i(tag, msg);
        }
    }

    private void logWarning(String msg) {
        if (enabled) {
            msg = formatMessage(msg);
            Log.w(tag, msg);
        }
    }

    private void logVerbose(String msg) {
        if (enabled) {
            msg = formatMessage(msg);
            Log.v(tag, msg);
        }
    }

    private void logVerbose(String tag, String msg) {
        if (enabled) {
            msg = formatMessage(msg);
            Log.v(tag, msg);
        }
    }

    private void logDebug(String msg) {
        if (enabled) {
            msg = formatMessage(msg);
            Log.d(tag, msg);
        }
    }

    private void logDebug(String tag, String msg) {
        if (enabled) {
            msg = formatMessage(msg);
            Log.d(tag, msg);
        }
    }

    /**
     * Builds one message from the caller location (when one is found) and the exception text, then
     * adds one "[ file:line ]" line per stack element, all joined with CRLF and logged at error
     * level.
     */
    private void logException(Exception ex) {
        if (enabled) {
            StringBuffer msgBuf = new StringBuffer();

            String at = callerLocation();
            StackTraceElement[] elements = ex.getStackTrace();

            msgBuf.append((at != null) ? at + " - " + ex + "\r\n" : ex + "\r\n");
            if (elements != null && elements.length > 0) {
                for (int i = 0; i < elements.length; i++) {
                    StackTraceElement element = elements[i];
                    if (element != null) {
                        msgBuf.append("[ " + element.getFileName() + ":" + element.getLineNumber() + " ]\r\n");
                    }
                }
            }

            Log.e(tag, msgBuf.toString());
        }
    }

    private void setTag(String tag) {
        this.tag = tag;
    }

    private String formatMessage(String msg) {
        String at = callerLocation();
        return (at != null) ? at + " - " + msg : msg;
    }

    /**
     * Walks the trace from the top and formats the first frame that is not native and belongs to
     * neither Thread nor LogHelper, for example "[main(1): Foo.java:run:42]". It returns null when
     * no such frame exists.
     */
    private String callerLocation() {
        StackTraceElement[] stack = java.lang.Thread.currentThread().getStackTrace();
        if (stack == null)
            return null;

        String at = null;
        for (int i = 0; i < stack.length; i++) {
            StackTraceElement element = stack[i];
            if (!element.isNativeMethod() && !element.getClassName().equals(Thread.class.getName())
                    && !element.getClassName().equals(LogHelper.class.getName())) {
                at = "[" + Thread.currentThread().getName() + "(" + Thread.currentThread().getId() + "): "
                        + element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber() + "]";
                break;
            }
        }

        return at;
    }

}
