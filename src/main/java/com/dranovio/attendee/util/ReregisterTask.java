/*
 * Background job that resends the stored GCM id to the backend without asking GCM for a new one.
 * When getRegistrationId finds no usable id, it sends nothing and returns the empty string, which
 * onPostExecute logs.
 */
package com.dranovio.attendee.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public final class ReregisterTask extends BackgroundTask
{
  final Context context;

  public ReregisterTask(Context context)
  {
    this.context = context;
  }

  protected final Object doInBackground(Object[] paramArrayOfObject)
  {
    String regId = GcmRegistrationHelper.getRegistrationId(this.context);
    Log.e("GCM registration****", regId);
    if (!TextUtils.isEmpty(regId))
      GcmRegistrationHelper.sendRegistrationToBackend(this.context, regId);
    return regId;
  }

  protected final void onPostExecute(Object paramObject)
  {
    Log.i("V3", "*GCM******Finished registration" + (String)paramObject);
  }
}
