/*
 * Forces a fresh download of the attendee list database through AttendeeListDbUpdater each time an
 * intent is handled; the intent's contents are not read.
 */
package com.dranovio.attendee.receiver;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.dranovio.attendee.util.AttendeeListDbUpdater;

public class DbUpdateReceiver extends IntentService {
    public DbUpdateReceiver() {
        super("DbUpdateReceiver");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // From Android M on, WRITE_EXTERNAL_STORAGE is a runtime permission, so without it no
        // download is requested, although the log line below still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                //request to update db
                AttendeeListDbUpdater.forceDownload();
            }
        }else {
            AttendeeListDbUpdater.forceDownload();
        }

        Log.e("DbUpdateReceiver", "on Handle Intent********************downloadAttendeeListDB");
    }



}
