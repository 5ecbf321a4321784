/*
 * Builds the text reported for a tracked exception: a header with the device's SDK level and the
 * thread name, then the throwable's string form and stack frames, one per line, followed by the
 * same for its direct cause when there is one.
 */
package com.cyrinia.rtac.debug;

import android.os.Build;

import com.google.analytics.tracking.android.ExceptionParser;

/**
 * {@link ExceptionParser} used for Google Analytics Exception tracking
 */
public class AnalyticsExceptionParser implements ExceptionParser {
    @Override
    public String getDescription(final String threadName, final Throwable throwable) {
        return "API : " + Build.VERSION.SDK_INT + " - Thread : " + threadName + "\n" + getCombinedStackTrace(throwable);
    }

    public String getCombinedStackTrace(Throwable throwable) {
        StringBuilder result = new StringBuilder();
        result.append(throwable.toString());
        result.append("\n");

        for (StackTraceElement element : throwable.getStackTrace()) {
            result.append(element.toString());
            result.append("\n");
        }

        // Only the immediate cause is appended; a cause of the cause is not walked, so deeper
        // frames are left out of the report.
        Throwable cause = throwable.getCause();
        if (cause != null) {
            result.append("Caused by : ");
            result.append(cause.toString());
            result.append("\n");

            for (StackTraceElement element : cause.getStackTrace()) {
                result.append(element.toString());
                result.append("\n");
            }
        }
        return result.toString();
    }
}
