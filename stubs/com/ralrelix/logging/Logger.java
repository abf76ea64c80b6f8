// Stand-in for the vendor's proximity SDK part Logger: the SDK's logger, writing to logcat.
package com.ralrelix.logging;

import android.util.Log;

public class Logger {
    protected final String tag;

    public Logger(String name) {
        String simpleName = name.substring(name.lastIndexOf('.') + 1);
        // logcat tags of older releases are limited to 23 characters
        this.tag = simpleName.length() > 23 ? simpleName.substring(0, 23) : simpleName;
    }

    public boolean isDebugEnabled() {
        return Log.isLoggable(tag, Log.DEBUG);
    }

    public void debug(String message) {
        Log.d(tag, message);
    }
}
