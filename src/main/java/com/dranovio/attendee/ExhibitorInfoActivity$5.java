/*
 * Continuation that labels the literature button with its item count. For example, three rows give
 * the view-all-literature string followed by "  (3)". The text turns to the primary color when the
 * count is above zero.
 */
package com.dranovio.attendee;

import android.database.Cursor;

import com.dranovio.attendee.ui.FontAwesomeTextView;
import com.dranovio.csattendee.e685a.R;

final class ExhibitorInfoActivity$5 implements bolts.Continuation {
    final ExhibitorInfoActivity activity;

    ExhibitorInfoActivity$5(ExhibitorInfoActivity exhibitorinfoactivity)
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
                FontAwesomeTextView textView = (FontAwesomeTextView)activity.findViewById(R.id.view_literature_button);
                textView.setText((new StringBuilder()).append(activity.getApplicationContext().getString(R.string.view_all_literature)).append("  (").append(cursor1.getCount()).append(")").toString());
                if(cursor1.getCount() > 0)
                    textView.setTextColor(activity.getResources().getColor(R.color.primary_color));
                // The cursor is only counted and then closed. A null result leaves the label
                // unchanged.
                cursor1.close();
            }
        }
        return null;
    }



}
