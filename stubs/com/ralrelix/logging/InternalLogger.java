// Stand-in for the vendor's proximity SDK part InternalLogger: the SDK's log of its own faults, writing to logcat.
package com.ralrelix.logging;

import android.util.Log;

public class InternalLogger extends Logger {
    public InternalLogger(String name) {
        super(name);
    }

    public void e(String message, Exception e) {
        Log.e(tag, message, e);
    }
}
