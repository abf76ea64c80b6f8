/*
 * Links the download progress dialog to its PdfDownloadTask: cancelling the dialog, which the
 * click listener makes cancelable, calls cancel on the task.
 */
package com.dranovio.attendee;

import android.content.DialogInterface;

final class PdfDownloadCancelListener implements DialogInterface.OnCancelListener {

  final PressReleaseClickListener clickListener;
  final com.dranovio.attendee.ViewPressReleaseActivity.PdfDownloadTask task;

  PdfDownloadCancelListener(PressReleaseClickListener clickListener, com.dranovio.attendee.ViewPressReleaseActivity.PdfDownloadTask task)
  {
    this.clickListener = clickListener;
    this.task = task;
  }

  @Override
  public final void onCancel(DialogInterface dialoginterface)
  {
    task.cancel();
  }
}
