/*
 * Continuation for the video query: a cancelled task does nothing, and a failed one logs its
 * error. Failed, null or empty results show the no-videos label in place of the list; otherwise
 * the cursor is bound to a VideoAdapter with a VideoClickListener.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.util.Log;
import android.view.View;

import com.dranovio.csattendee.e685a.R;

final class VideoLoadHandler
      implements bolts.Continuation
  {

      final ViewVideoActivity activity;
      /**
       * Exhibitor name passed through to VideoClickListener for the screen name.
       */
      final String name;

      @Override
      public final Object then(bolts.Task task)
      {
          if(!task.isCancelled())
          {
              if(task.isFaulted())
              {
                  Log.e("VideoLoadHandler", "Video query failed", task.getError());
                  activity.findViewById(R.id.no_videos_label).setVisibility(View.VISIBLE);
                  activity.videoList.setVisibility(View.GONE);
                  return null;
              }
              // Stored on the activity so tap positions map onto the same rows the adapter shows.
              activity.cursor = (Cursor)task.getResult();
              // A null or empty result shows the no-videos label and hides the list.
              if(activity.cursor == null || activity.cursor != null && activity.cursor.getCount() == 0)
              {
                  activity.findViewById(R.id.no_videos_label).setVisibility(View.VISIBLE);
                  activity.videoList.setVisibility(View.GONE);
              } else
              {
                  activity.videoList.setAdapter(activity.new VideoAdapter(activity.getApplicationContext(), activity.cursor));
                  activity.videoList.setOnItemClickListener(new VideoClickListener(this));
                  return null;
              }
          }
          return null;
      }

      VideoLoadHandler(ViewVideoActivity activity, String name)
      {
          this.activity = activity;
          this.name = name;
      }
  }
