package com.dranovio.attendee.util;

import android.os.AsyncTask;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the app's background tasks. Long transfers check the cancelled flag between chunks, so
 * cancel() stops them without interrupting the thread.
 */
public abstract class BackgroundTask extends AsyncTask<Object, Object, Object> {

    protected final AtomicBoolean cancelled = new AtomicBoolean(false);

    public void cancel() {
        cancelled.set(true);
    }

    protected void deleteDownloadedFile() {
    }
}
