package com.dranovio.attendee.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service
{

    /**
     * Single shared sync adapter instance, created under syncLock.
     */
    private static AttendeeSyncAdapter syncAdapter = null;
    private static final Object syncLock = new Object();

    /**
     * Built-in service life-cycle function
     * @param intent Current intent
     * @return Binder of the sync adapter
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // syncAdapter is set in onCreate, which runs before onBind, so it is non-null here.
        return syncAdapter.getSyncAdapterBinder();
    }

    /**
     * Built-in service life-cycle function; creates the shared sync adapter on first use
     */
    @Override
    public void onCreate() {
        super.onCreate();

        synchronized (syncLock)
        {
            // The lock and the null check keep one adapter per process across repeated onCreate
            // calls. The static field is never cleared, so the adapter outlives a destroyed
            // service.
            if (syncAdapter == null) {
                syncAdapter = new AttendeeSyncAdapter(getApplicationContext());
            }
        }
    }
}
