/*
 * Supplies a WebActionRunner for one sync pass and registers the periodic sync for the fixed
 * account. The interval is hourly while one of this app's processes is in the foreground and daily
 * otherwise.
 */
package com.dranovio.attendee.sync;

import android.accounts.Account;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.util.LogUtil;

import java.util.List;

public final class SyncScheduler {
    static final String tag = LogUtil.prefixTag("SyncHelper");

    WebActionRunner webActionRunner;
    private Context context;

    public SyncScheduler(Context context) {
        this.context = context;
        // A new runner rather than WebActionRunner.getInstance(), so per-action statuses start
        // empty for every scheduler.
        webActionRunner = new WebActionRunner();
        Log.e("CHECK_INTER", "3600_86400");
    }


    public static void schedulePeriodicSync() {

        Account account = GenericAccountService.getAccount();

        // Periodic syncs are keyed by account, authority and extras, so this removes only the one
        // with an empty Bundle. The size check below then normally passes and the sync is added
        // again with the current period, but a periodic sync registered with other extras would
        // keep the list non-empty and stop the re-add.
        ContentResolver.removePeriodicSync(account, "com.dranovio.csattendee.e685a", new Bundle());
        // sync every hour in the foreground, once a day in the background
        long period = isAppInForeground() ?
                3600L :
                86400L;
        if (ContentResolver.getPeriodicSyncs(account, "com.dranovio.csattendee.e685a").size() == 0) {
            LogUtil.debugLog(tag, "Setting up sync interval for " + period + "secs..");
            ContentResolver.addPeriodicSync(account, "com.dranovio.csattendee.e685a", new Bundle(), period);
        }
    }

    private static boolean isAppInForeground() {
        boolean inForeground = false;
        try {
            ActivityManager am = (ActivityManager) AttendeeApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
            // Any process with this app's uid counts. A null process list or any other exception
            // is swallowed and read as background, which gives the daily period.
            for (ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses)
                if (runningAppProcess.uid == AttendeeApp.getAppContext().getApplicationInfo().uid) {
                    if (runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        inForeground = true;
                        break;
                    }
                }
        } catch (Exception ignored) {
        }
        return inForeground;
    }

}
