package com.dranovio.attendee;

import android.content.Context;
import android.util.Log;

/**
 * Reports the progress of the push registration. It runs off the UI thread, so the messages go to
 * the log.
 */
public final class MessageDisplayer {

    private MessageDisplayer() {
    }

    public static void display(Context context, String message) {
        Log.i("MessageDisplayer", message);
    }
}
