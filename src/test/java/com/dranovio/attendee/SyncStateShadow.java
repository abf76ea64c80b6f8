package com.dranovio.attendee;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric's content resolver answers isSyncActive but not isSyncPending or the sync status
 * listeners, which the toolbar screens use on resume and pause; as on a device, a sync is pending
 * once requested until it runs, and as no sync adapter runs here, no status change is reported.
 * robolectric.properties declares it for every test.
 */
@Implements(ContentResolver.class)
public class SyncStateShadow extends ShadowContentResolver {

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        Status status = getStatus(account, authority);
        return status != null && status.syncRequests > 0;
    }

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
    }
}
