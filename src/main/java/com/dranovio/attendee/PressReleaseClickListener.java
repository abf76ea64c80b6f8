/*
 * Handles a tap on a press release row by reading that row from the activity's shared cursor and
 * building an analytics screen name from a template. It then opens a cached PDF, starts a
 * PdfDownloadTask behind a new progress dialog, or opens the link in OpenWebViewActivity. The
 * screen name is sent after whichever branch runs.
 */
package com.dranovio.attendee;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.BackgroundTask;
import com.dranovio.csattendee.e685a.R;

import java.io.File;

final class PressReleaseClickListener
      implements AdapterView.OnItemClickListener
  {

      /**
       * Supplies the activity, plus the exhibitor uid and name for the screen name.
       */
      final PressReleaseLoadHandler loadHandler;

      @Override
      public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
      {
          final ViewPressReleaseActivity activity = loadHandler.activity;
          String url;
          String pdfFilePath;
          // List positions match cursor rows because the adapter is bound to this same cursor; a
          // position the cursor cannot reach ends the tap with no navigation or analytics.
          if(!activity.cursor.moveToPosition(i))
              return;
          url = activity.cursor.getString(activity.cursor.getColumnIndex("url"));
          String title = activity.cursor.getString(activity.cursor.getColumnIndex("title"));
          String screenName = activity.getString(R.string.press_release_view_track_screen);
          // Fills the template's placeholders; the token on the next line falls back to an empty
          // string because String.replace rejects null.
          screenName = screenName.replace("(org_id)", loadHandler.uid);
          screenName = screenName.replace("(reg_uid)", AttendeeApp.getToken() == null ? "" : AttendeeApp.getToken());
          screenName = screenName.replace("(name)", loadHandler.name);
          // pdfFilePath first holds the row's uid for the (exh_url_ident) placeholder and is
          // reused for the file path below.
          pdfFilePath = activity.cursor.getString(activity.cursor.getColumnIndex("uid"));
          screenName = screenName.replace("(exh_url_ident)", pdfFilePath);
          screenName = screenName.replace("(content_name)", title);
          // Only links ending in .pdf, in any letter case, take the PDF route; every other link,
          // including an empty one, opens in the web view.
          if(!TextUtils.isEmpty(url) && url.toLowerCase().endsWith(".pdf"))
          {
              pdfFilePath = url.substring(url.lastIndexOf('/') + 1, url.length());
              pdfFilePath = (new StringBuilder()).append(File.separatorChar).append(activity.getString(R.string.app_name)).append(File.separatorChar).append(pdfFilePath).toString();
              File file = new File(Environment.getExternalStorageDirectory(), pdfFilePath);
              boolean isCached;
              Intent intent;
              // A file counts as cached only when it exists and is not empty.
              if(file.exists() && file.length() > 0L)
                  isCached = true;
              else
                  isCached = false;
              if(isCached)
                  pdfFilePath = file.getAbsolutePath();
              else
                  pdfFilePath = "";
              // An empty path means not cached; the dialog is built before the task starts because
              // PdfDownloadTask shows, updates and dismisses this activity field.
              if(TextUtils.isEmpty(pdfFilePath))
              {
                  activity.progressDialog = new ProgressDialog(activity);
                  activity.progressDialog.setMessage("Downloading PDF..");
                  activity.progressDialog.setIndeterminate(true);
                  activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                  activity.progressDialog.setCancelable(true);
                  com.dranovio.attendee.ViewPressReleaseActivity.PdfDownloadTask pdfdownloadtask = activity.new PdfDownloadTask(activity);
                  // The url is the only parameter and reaches downloadPdf as sUrl[0].
                  pdfdownloadtask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[] {
                      url
                  });
                  activity.progressDialog.setOnCancelListener(new PdfDownloadCancelListener(this, pdfdownloadtask));
                  activity.progressDialog.setOnDismissListener(new PdfDownloadDismissListener(this, pdfdownloadtask));
              } else
              {
                  Log.d("EventInfoActivity", (new StringBuilder()).append("Loading Local Cache : ").append(pdfFilePath).toString());
                  intent = new Intent(activity, com.dranovio.attendee.OpenPDFActivity.class);
                  intent.setDataAndType(Uri.parse(url), "application/pdf");
                  // The extra carries the local file path, while the data URI keeps the remote
                  // url.
                  intent.putExtra("com.dranovio.attendee.EXTRA_PATH_IN_SD", pdfFilePath);
                  activity.startActivity(intent);
              }
          } else
          {
              Intent webViewIntent = new Intent(activity.getApplicationContext(), OpenWebViewActivity.class);
              // The web view gets the exhibitor uid from this activity's own launch intent.
              webViewIntent.putExtra("uid", activity.getIntent().getStringExtra("uid"));
              webViewIntent.putExtra("URL", url);
              webViewIntent.putExtra("TITLE", title);
              activity.startActivity(webViewIntent);
          }
          AnalyticsHelper.sendScreen(activity.getTracker(), screenName);
      }

      PressReleaseClickListener(PressReleaseLoadHandler loadHandler)
      {
          this.loadHandler = loadHandler;
      }
  }
