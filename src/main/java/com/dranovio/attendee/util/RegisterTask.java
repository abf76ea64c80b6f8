/*
 * Background job that obtains a new GCM registration id, reports it to the backend and saves it
 * with the current versionCode. Its result string is only logged.
 * GcmRegistrationHelper.checkPlayServices starts it with the application context when no usable id
 * is stored.
 */
package com.dranovio.attendee.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

final class RegisterTask extends BackgroundTask
{
  final Context context;

  RegisterTask(Context context)
  {
    this.context = context;
  }

  /**
   * Runs on a background thread because register blocks. The id and the current versionCode are
   * saved when register returns a non-empty id and backend registration succeeds. An
   * IOException produces an error message and saves nothing.
   */
  private String registerDevice()
  {
    String regResult;
    try
    {
      // The shared instance is created here if no caller has set it, so the task can also run on
      // its own.
      if (GcmRegistrationHelper.gcmInstance == null)
        GcmRegistrationHelper.gcmInstance = GoogleCloudMessaging.getInstance(this.context);
      GcmRegistrationHelper.getRegistrationId(this.context);
      String registrationId = GcmRegistrationHelper.gcmInstance.register("YOUR_GCM_SENDER_ID");
      regResult = "Device registered, registration ID=" + registrationId;
      if (!TextUtils.isEmpty(registrationId))
      {
        // If the backend refuses, the id is unregistered and nothing is saved. The next
        // checkPlayServices then finds no id and registers again.
        if (!GcmRegistrationHelper.sendRegistrationToBackend(this.context, registrationId))
        {
          GcmRegistrationHelper.gcmInstance.unregister();
          return regResult;
        }
        SharedPreferences prefs = this.context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        int appVersion = GcmRegistrationHelper.getAppVersion(this.context);
        Log.i("V3", "*GCM***Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", registrationId);
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously, which is acceptable here because this runs off the main
        // thread.
        editor.commit();
      }
    }
    catch (IOException e)
    {
      regResult = "Error :" + e.getMessage();
    }
    return regResult;
  }

  protected final Object doInBackground(Object[] paramArrayOfObject)
  {
    return registerDevice();
  }

  protected final void onPostExecute(Object paramObject)
  {
    Log.i("V3", "*GCM******Finished registration" + (String)paramObject);
  }
}
