/*
 * Receives the press release query result. It either binds the returned cursor to the list with a
 * click listener or, on failure, a null cursor or zero rows, shows the empty label and hides the
 * list. A cancelled task changes nothing.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.dranovio.csattendee.e685a.R;

final class PressReleaseLoadHandler
        implements bolts.Continuation {

    /**
     * uid and name are kept for the click listener's analytics screen name.
     */
    final ViewPressReleaseActivity activity;
    final String uid;
    final String name;


    PressReleaseLoadHandler(ViewPressReleaseActivity pressReleaseActivity, String uid, String name) {
        activity = pressReleaseActivity;
        this.uid = uid;
        this.name = name;
    }

    @Override
    public final Object then(bolts.Task task) {
        if (!task.isCancelled()) {
            if (task.isFaulted()) {
                task.getError();
                ((TextView) activity.findViewById(R.id.no_press_releases_label)).setVisibility(View.VISIBLE);
                activity.pressReleaseList.setVisibility(View.GONE);
            } else {

                // Stored on the activity so the click listener reads the same rows the adapter
                // shows.
                activity.cursor = (Cursor) task.getResult();
                if (activity.cursor != null && (activity.cursor == null || activity.cursor.getCount() != 0)) {

                    activity.pressReleaseList.setAdapter(activity.new PressReleaseAdapter(activity.getApplicationContext(), activity.cursor));

                    activity.pressReleaseList.setOnItemClickListener(new PressReleaseClickListener(this));
                } else {
                    ((TextView) activity.findViewById(R.id.no_press_releases_label)).setVisibility(View.VISIBLE);
                    activity.pressReleaseList.setVisibility(View.GONE);
                }
            }
        }
        return null;
    }

}
