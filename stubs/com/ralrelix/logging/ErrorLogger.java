// Stand-in for the vendor's proximity SDK part ErrorLogger: the SDK's error log, writing to logcat.
package com.ralrelix.logging;

import android.util.Log;

public class ErrorLogger extends Logger {
    public ErrorLogger(String name) {
        super(name);
    }

    public void e(String message) {
        Log.e(tag, String.valueOf(message));
    }
}
