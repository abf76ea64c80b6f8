package com.dranovio.attendee.util;

import com.google.android.gms.a.c_2;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionStackFormatter implements c_2 {

    /**
     * Builds "Thread: <name>, Exception: <trace>". The trace is the full printStackTrace text,
     * including any "Caused by" sections.
     */
    @Override
    public final String a(String threadName, Throwable throwable) {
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
