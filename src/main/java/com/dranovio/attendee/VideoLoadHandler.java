package com.dranovio.attendee;

import android.database.Cursor;
import android.util.Log;
import android.widget.TextView;

import com.dranovio.csattendee.e685a.R;

/**
 * Receives the video query result and stores the cursor on the activity for the adapter and the
 * click listener.
 */
final class VideoLoadHandler
      implements bolts.Continuation
  {

      final ViewVideoActivity activity;
      final String name;

      @Override
      public final Object then(bolts.Task task)
      {
          if(!task.isCancelled())
          {
              if(task.isFaulted())
              {
                  Log.e("VideoLoadHandler", "Video query failed", task.getError());
                  ((TextView)activity.findViewById(R.id.no_videos_label)).setVisibility(0);
                  activity.videoList.setVisibility(8);
                  return null;
              }
              activity.cursor = (Cursor)task.getResult();
              // A null or empty result shows the no-videos label and hides the list (0 is VISIBLE,
              // 8 is GONE).
              if(activity.cursor == null || activity.cursor != null && activity.cursor.getCount() == 0)
              {
                  ((TextView)activity.findViewById(R.id.no_videos_label)).setVisibility(0);
                  activity.videoList.setVisibility(8);
              } else
              {
                  activity.videoList.setAdapter(activity.new VideoAdapter(activity.getApplicationContext(), activity.cursor));
                  activity.videoList.setOnItemClickListener(new VideoClickListener(this));
                  return null;
              }
          }
          return null;
      }

      VideoLoadHandler(ViewVideoActivity videoactivity, String s)
      {
          activity = videoactivity;
          name = s;
      }
  }
