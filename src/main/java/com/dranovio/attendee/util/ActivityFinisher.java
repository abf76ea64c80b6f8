/*
 * Closes the wrapped activity when a dialog is cancelled, when a dialog button is clicked, or when
 * it runs as a task, because all three callbacks call run().
 */
package com.dranovio.attendee.util;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActivityFinisher implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, Runnable
{
  private final Activity activity;

  public ActivityFinisher(Activity activity)
  {
    this.activity = activity;
  }

  public final void onCancel(DialogInterface dialog)
  {
    run();
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    run();
  }

  public final void run()
  {
    this.activity.finish();
  }
}
