/*
 * Continuation that labels the video button with the row count, e.g. the view-all-videos string
 * followed by "  (4)". The text turns to the primary color when there is at least one row.
 */
package com.dranovio.attendee;

import android.database.Cursor;

import com.dranovio.attendee.ui.FontAwesomeTextView;
import com.dranovio.csattendee.e685a.R;

final class ExhibitorInfoActivity$7 implements bolts.Continuation {
    final ExhibitorInfoActivity activity;

    ExhibitorInfoActivity$7(ExhibitorInfoActivity exhibitorinfoactivity)
    {
        activity = exhibitorinfoactivity;
    }

    public final Object then(bolts.Task task)
    {
        if(task.isCompleted())
        {
            Cursor cursor1 = (Cursor)task.getResult();
            if(cursor1 != null)
            {
                FontAwesomeTextView textView = (FontAwesomeTextView)activity.findViewById(R.id.view_video_button);
                textView.setText((new StringBuilder()).append(activity.getApplicationContext().getString(R.string.view_all_Videos)).append("  (").append(cursor1.getCount()).append(")").toString());
                if(cursor1.getCount() > 0)
                    textView.setTextColor(activity.getResources().getColor(R.color.primary_color));
                // The cursor is used only for its count and is closed here, so the task's producer
                // must not use it later.
                cursor1.close();
            }
        }
        return null;
    }

}
