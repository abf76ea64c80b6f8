/*
 * Gives Google Analytics crash descriptions of the form "Thread: <name>, Exception: " followed by
 * the throwable's full printed stack trace, including its causes, instead of a short summary.
 */
package com.dranovio.attendee.util;

import com.google.android.gms.analytics.ExceptionParser;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionStackFormatter implements ExceptionParser {

    @Override
    public final String getDescription(String threadName, Throwable throwable) {
        final StringWriter stringWriter = new StringWriter();

        throwable.printStackTrace(new PrintWriter(stringWriter));
        StringBuilder builder = new StringBuilder();
        builder.append("Thread: ");
        builder.append(threadName);
        builder.append(", Exception: ");
        builder.append(stringWriter.toString());

        return builder.toString();
    }
}
