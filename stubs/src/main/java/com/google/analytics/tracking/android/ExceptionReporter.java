/*
 * Stand-in for the Google Analytics SDK's ExceptionReporter: describes an uncaught exception with
 * the registered ExceptionParser, writes the description to the log instead of sending it, then
 * hands the exception on to the handler that was there before.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler mOriginalHandler;
    private ExceptionParser mExceptionParser;

    public ExceptionReporter(Thread.UncaughtExceptionHandler originalHandler) {
        mOriginalHandler = originalHandler;
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        mExceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String description = mExceptionParser == null ? throwable.toString()
                : mExceptionParser.getDescription(thread.getName(), throwable);
        Log.e(EasyTracker.TAG, description);
        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(thread, throwable);
        }
    }
}
