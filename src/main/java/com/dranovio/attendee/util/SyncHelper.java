/*
 * Registers one account from GenericAccountService with the Android account manager and asks
 * ContentResolver to sync it against a fixed content authority. setupSyncAccount() adds the
 * account and turns on automatic sync when it is first created, then records completion in the
 * default shared preferences. triggerRefresh() and requestInstantRefresh() request an immediate
 * sync only while AttendeeApp reports a network, and each adds its own flags to the caller's
 * Bundle.
 */
package com.dranovio.attendee.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.sync.GenericAccountService;

/**
 * Sets up and triggers syncs for the account from GenericAccountService on the authority
 * "com.dranovio.csattendee.e685a".
 */
public class SyncHelper {

    private static final String logTag = LogUtil.tagFor(SyncHelper.class);

    /**
     * True only when the latest setupSyncAccount() call created the account; each call resets it
     * first.
     */
    public static boolean accountAdded = false;

    public static void setupSyncAccount(Context context) {
        accountAdded = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean setupComplete = sp.getBoolean("sync_setup_complete", false);

        Account fakeAccount = GenericAccountService.getAccount();
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // addAccountExplicitly returns false when the account already exists, so syncable and
        // automatic sync are set only on first creation.
        if (accountManager.addAccountExplicitly(fakeAccount, null, null)) {
            ContentResolver.setIsSyncable(fakeAccount, "com.dranovio.csattendee.e685a", 1);
            ContentResolver.setSyncAutomatically(fakeAccount, "com.dranovio.csattendee.e685a", true);
            accountAdded = true;
        }

        // The flag is written when the account is new or the flag was not yet set, so after any
        // call it reads true; commit() writes synchronously.
        if (accountAdded || !setupComplete) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                    "sync_setup_complete", true).commit();
        }
    }

    /**
     * The given Bundle is changed in place and must be non-null whenever the network is available;
     * offline, it is left untouched.
     */
    public static void triggerRefresh(Bundle  bund) {
        Log.e("SyncCheck-splash","TriggerRefresh");
        LogUtil.debugLog(LogUtil.prefixTag(logTag),"-----TriggerRefresh");
        if( AttendeeApp.isNetworkAvailable()){
            // Disable sync backoff and ignore sync preferences. In other words...perform sync.
            bund.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bund.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(
                    GenericAccountService.getAccount(),
                    "com.dranovio.csattendee.e685a", bund);
        }else{
            LogUtil.debugLog(LogUtil.prefixTag(logTag),"-----Offline");
        }

    }
    /**
     * Works like triggerRefresh() but without EXPEDITED; it adds the app's
     * EXTRA_SYNC_INSTANT_EXECUTE flag in its place.
     */
    public static void requestInstantRefresh(Bundle bundle) {
        LogUtil.debugLog(LogUtil.prefixTag(logTag),"-----instantRefresh");
        if( AttendeeApp.isNetworkAvailable()){
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_INSTANT_EXECUTE", true);
            ContentResolver.requestSync(
                    GenericAccountService.getAccount(),
                    "com.dranovio.csattendee.e685a", bundle);
        }else{
            LogUtil.debugLog(LogUtil.prefixTag(logTag),"-----Offline");
        }


    }

}
