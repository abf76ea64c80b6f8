/*
 * Calls cancel on the PdfDownloadTask whenever the download progress dialog is dismissed,
 * including the dismiss that onPostExecute performs after a finished download, so the task's
 * cancel is called on either ending.
 */
package com.dranovio.attendee;

import android.content.DialogInterface;

final class PdfDownloadDismissListener implements DialogInterface.OnDismissListener {

  final PressReleaseClickListener clickListener;
  final com.dranovio.attendee.ViewPressReleaseActivity.PdfDownloadTask task;

  PdfDownloadDismissListener(PressReleaseClickListener clickListener, com.dranovio.attendee.ViewPressReleaseActivity.PdfDownloadTask task)
  {
    this.clickListener = clickListener;
    this.task = task;
  }

  @Override
  public final void onDismiss(DialogInterface dialoginterface)
  {
    task.cancel();
  }
}
