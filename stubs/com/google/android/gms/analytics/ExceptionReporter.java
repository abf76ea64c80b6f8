// Stand-in for Google Analytics (play-services-analytics), which can't run beside the Play services
// auth library here. Hits are kept in memory and sent nowhere.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Sends a fatal exception hit for an uncaught exception, then hands it on to the original handler. */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler originalHandler;
    private ExceptionParser exceptionParser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        this.tracker = tracker;
        this.originalHandler = originalHandler;
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        this.exceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String description = exceptionParser != null
                ? exceptionParser.getDescription(thread != null ? thread.getName() : null, throwable)
                : throwable.toString();
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "exception");
        hit.put("&exd", description);
        hit.put("&exf", "1");
        tracker.send(hit);
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, throwable);
        }
    }
}
