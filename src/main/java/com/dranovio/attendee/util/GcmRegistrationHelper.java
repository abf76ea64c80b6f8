/*
 * Keeps the device's Google Cloud Messaging registration in step with the backend while
 * notifications are enabled. checkPlayServices is the entry point. It verifies Play Services, then
 * either starts a RegisterTask to obtain and save a new id or resends the stored id on a
 * background task. The id and the versionCode it was saved under live in the private "Settings"
 * preferences.
 */
package com.dranovio.attendee.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public final class GcmRegistrationHelper
{
  /**
   * This instance is shared with RegisterTask, which creates it if it is still null.
   */
  static GoogleCloudMessaging gcmInstance;

  public static String getRegistrationId(Context context)
  {
    SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    String regId = prefs.getString("registration_id", "");
    // A stored id counts only if it was saved under the installed versionCode. For example, an id
    // saved under 12 with 13 installed returns "", which leads to a fresh registration.
    if (TextUtils.isEmpty(regId))
    {
      Log.i("V3", "Registration not found.");
      regId = "";
    }
    else if (prefs.getInt("appVersion", Integer.MIN_VALUE) != getAppVersion(context))
    {
      Log.i("V3", "App version changed.");
      regId = "";
    }
    return regId;
  }

  public static void checkPlayServices(final Activity paramActivity)
  {
    // Nothing happens at all unless notification settings are enabled.
    if (AttendeeApp.isNotificationSettingsEnabled()) {}
    else
    {
      return;
    }
    int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(paramActivity);
    boolean isPlayServicesAvailable;
    if (errorCode != ConnectionResult.SUCCESS)
    {
      Log.i("V3", "*GCM******In checkPlayServices");
      // A recoverable problem shows Play Services' own dialog with request code 9000. Any other
      // problem finishes the calling activity.
      if (GooglePlayServicesUtil.isUserRecoverableError(errorCode))
        GooglePlayServicesUtil.getErrorDialog(errorCode, paramActivity, 9000).show();
      else
        paramActivity.finish();
      isPlayServicesAvailable = false;
    }
    else
    {
      isPlayServicesAvailable = true;
    }
    if (isPlayServicesAvailable)
    {
      gcmInstance = GoogleCloudMessaging.getInstance(paramActivity);
      final String regId = getRegistrationId(paramActivity);
      Log.i("V3", "*GCM***Done checking play services: ok to proceed.");
      // With no usable id, registration runs on the application context so it does not hold the
      // activity. With a usable id, the stored id is only resent to the backend.
      if (TextUtils.isEmpty(regId))
      {
        Context localContext = paramActivity.getApplicationContext();
        new RegisterTask(localContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null, null });
      }
      else
      {
        new BackgroundTask()
        {
          protected final Object doInBackground(Object[] paramAnonymousArrayOfObject)
          {
            GcmRegistrationHelper.sendRegistrationToBackend(paramActivity, regId);
            return null;
          }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null, null });
      }
    }
    else
    {
      Log.i("V3", "*GCM***No valid Google Play Services APK found.");
    }
  }

  public static boolean sendRegistrationToBackend(Context context, String regId)
  {
    boolean registered = ServerRegistrar.registerDevice(context, regId);
    Log.i("V3", "*GCM******GCM registered succussfully on backend? " + registered);
    return registered;
  }

  public static int getAppVersion(Context context)
  {
    try
    {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
    catch (PackageManager.NameNotFoundException e)
    {
        // A missing own package is rethrown unchecked, so callers need no checked exception.
        throw new RuntimeException("Could not get package name: " + e);
    }
  }
}
