/*
 * Handles a tap on a video row by reading the row's url, title and uid from the activity's shared
 * cursor. It sends an analytics screen built from a template, then opens the url in
 * OpenWebViewActivity. Every video link opens in the web view, unlike press releases.
 */
package com.dranovio.attendee;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.csattendee.e685a.R;

final class VideoClickListener
      implements AdapterView.OnItemClickListener
  {

      final VideoLoadHandler loadHandler;

      @Override
      public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
          final ViewVideoActivity activity = loadHandler.activity;
          // A position the cursor cannot reach returns before analytics or navigation.
          if(!activity.cursor.moveToPosition(position))
              return;
          String url = activity.cursor.getString(activity.cursor.getColumnIndex("url"));
          String title = activity.cursor.getString(activity.cursor.getColumnIndex("title"));

          String pressScreen = activity.getString(R.string.video_view_track_screen);
          // The exhibitor uid comes from the activity field set in onCreate, and a null token
          // becomes an empty string because String.replace rejects null.
          pressScreen = pressScreen.replace("(org_id)", activity.exhibitorUid);
          pressScreen = pressScreen.replace("(reg_uid)", AttendeeApp.getToken() == null ? "" : AttendeeApp.getToken());
          pressScreen = pressScreen.replace("(name)", loadHandler.name);
          String uid = activity.cursor.getString(activity.cursor.getColumnIndex("uid"));
          pressScreen = pressScreen.replace("(exh_url_ident)", uid);
          pressScreen = pressScreen.replace("(content_name)", title);
          AnalyticsHelper.sendScreen(activity.getTracker(), pressScreen);

          Intent intent = new Intent(activity.getApplicationContext(), OpenWebViewActivity.class);
          intent.putExtra("uid", activity.exhibitorUid);
          intent.putExtra("URL", url);
          intent.putExtra("TITLE", title);
          activity.startActivity(intent);
      }

       VideoClickListener(VideoLoadHandler loadHandler)
      {
          this.loadHandler = loadHandler;

      }
  }
