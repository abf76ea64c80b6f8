/*
 * Click handler for the videos action. It logs an analytics event tagged with the exhibitor uid,
 * then opens ViewVideoActivity for that exhibitor.
 */
package com.dranovio.attendee;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.csattendee.e685a.R;

final class ExhibitorInfoActivity$3 implements View.OnClickListener {
    final ExhibitorInfoActivity activity;

    ExhibitorInfoActivity$3(ExhibitorInfoActivity exhibitorinfoactivity)
    {
        activity = exhibitorinfoactivity;
    }

    public final void onClick(View view)
    {
        String exhibitorUid = activity.exhibitorUid;
        // The application context supplies the tracker and the category, action and label strings.
        Context context = AttendeeApp.getAppContext();
        AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context),
                    context.getString(R.string.exhibitor_category),
                    context.getString(R.string.info_click),
                    context.getString(R.string.view_videos_exhibitor_info), exhibitorUid);

        Intent intent = new Intent(activity, ViewVideoActivity.class);
        // Reads the name column from the activity's current cursor row, so that cursor must be
        // open and positioned on this exhibitor when the tap happens.
        intent.putExtra("name", activity.cursor.getString(activity.cursor.getColumnIndex("name")));
        intent.putExtra("uid", activity.exhibitorUid);
        activity.startActivity(intent);
    }
}
