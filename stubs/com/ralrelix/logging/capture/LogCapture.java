// Stand-in for the vendor's proximity SDK part LogCapture: keeps the last log lines in memory.
package com.ralrelix.logging.capture;

import android.util.Log;

import java.util.ArrayDeque;

public final class LogCapture {
    private static final int CAPACITY = 500;
    private static final ArrayDeque<String> lines = new ArrayDeque<>();

    private LogCapture() {
    }

    public static void log(String level, String tag, String message) {
        log(level, tag, message, null);
    }

    public static void log(String level, String tag, String message, Throwable throwable) {
        String line = level + " " + tag + ": " + message + (throwable != null ? "\n" + Log.getStackTraceString(throwable) : "");
        synchronized (lines) {
            lines.addLast(line);
            if (lines.size() > CAPACITY) {
                lines.removeFirst();
            }
        }
    }
}
