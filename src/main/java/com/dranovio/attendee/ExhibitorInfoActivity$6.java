/*
 * Continuation that labels the press-release button with the row count, e.g. the
 * view-all-press-releases string followed by "  (2)". The text turns to the primary color when
 * there is at least one row.
 */
package com.dranovio.attendee;

import android.database.Cursor;

import com.dranovio.attendee.ui.FontAwesomeTextView;
import com.dranovio.csattendee.e685a.R;

final class ExhibitorInfoActivity$6 implements bolts.Continuation {
    final ExhibitorInfoActivity activity;

    ExhibitorInfoActivity$6(ExhibitorInfoActivity exhibitorinfoactivity)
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
                FontAwesomeTextView textView = (FontAwesomeTextView)activity.findViewById(R.id.view_pressrelease_button);
                textView.setText((new StringBuilder()).append(activity.getApplicationContext().getString(R.string.view_all_press_releases)).append("  (").append(cursor1.getCount()).append(")").toString());
                // With zero rows the label still shows "(0)" but keeps its default color.
                if(cursor1.getCount() > 0)
                    textView.setTextColor(activity.getResources().getColor(R.color.primary_color));
                cursor1.close();
            }
        }
        return null;
    }

}
