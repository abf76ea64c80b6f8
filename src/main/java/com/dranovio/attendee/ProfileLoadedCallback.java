/*
 * Runs when the profile query task finishes. It stores the cursor on the activity, looks up the
 * score bars, score texts, progress layouts, recycler view and no-match layout, and attaches a new
 * ProfileAdapter to the recycler. The product and session sections are shown and made clickable
 * only when both the app-wide setting and the activity flag allow them, while the demographic
 * section is always made clickable. The recycler is fixed at 400 pixels tall with its own nested
 * scrolling off, and the outer scroll view has nested scrolling on. Last of all, it calls
 * bindProfile.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranovio.csattendee.e685a.R;

final class ProfileLoadedCallback implements bolts.Continuation<Cursor, Object> {
    final ProfileActivity activity;

    ProfileLoadedCallback(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object then(bolts.Task<Cursor> task) {
        // Nothing below runs unless task.isCompleted() is true. In that case none of the views are bound.
        if (task.isCompleted()) {
            // Stored before any view setup, because bindProfile at the end runs after this
            // assignment.
            activity.profileCursor = task.getResult();
            // These lookups need the activity's content view to be set already; otherwise they
            // return null and setLayoutManager below throws.
            activity.demoScoreBar = (ProgressBar) activity.findViewById(R.id.progress_first);
            activity.productScoreBar = (ProgressBar) activity.findViewById(R.id.progress_second);
            activity.sessionScoreBar = (ProgressBar) activity.findViewById(R.id.progress_third);
            activity.demoScoreView = (TextView) activity.findViewById(R.id.progress_txt_first);
            activity.productScoreView = (TextView) activity.findViewById(R.id.progress_txt_second);
            activity.sessionScoreView = (TextView) activity.findViewById(R.id.progress_txt_third);
            activity.demoProgressLayout = (LinearLayout) activity.findViewById(R.id.progress_layout_first);
            activity.productProgressLayout = (LinearLayout) activity.findViewById(R.id.progress_layout_second);
            activity.sessionProgressLayout = (LinearLayout) activity.findViewById(R.id.progress_layout_third);
            activity.recyclerView = (RecyclerView) activity.findViewById(R.id.profile_recycler_view);
            activity.noMatchLayout = (LinearLayout) activity.findViewById(R.id.recommeded_layout);
            LinearLayoutManager llm = new LinearLayoutManager(activity);
            activity.recyclerView.setLayoutManager(llm);
            // Declares that adapter changes do not resize the recycler, which fits the fixed
            // height set below.
            activity.recyclerView.setHasFixedSize(true);
            // The adapter is attached before bindProfile so a refresh can reach it.
            activity.adapter = activity.new ProfileAdapter();
            activity.recyclerView.setAdapter(activity.adapter);
            activity.scrollView.setNestedScrollingEnabled(true);
            // For example, with product matching on app-wide but exhMatchingEnabled false, the
            // product layout is hidden and gets no click listener.
            if (AttendeeApp.isAttendeeProductEnabled() && activity.exhMatchingEnabled) {
                activity.productProgressLayout.setVisibility(View.VISIBLE);
                activity.productProgressLayout.setOnClickListener(activity);
            } else
                activity.productProgressLayout.setVisibility(View.GONE);
            if (AttendeeApp.isAttendeeSessionEnabled() && activity.sessionListEnabled) {
                activity.sessionProgressLayout.setVisibility(View.VISIBLE);
                activity.sessionProgressLayout.setOnClickListener(activity);
            } else
                activity.sessionProgressLayout.setVisibility(View.GONE);
            // The activity itself is the click listener for every section that is shown.
            activity.demoProgressLayout.setOnClickListener(activity);
            ViewGroup.LayoutParams layoutParams = activity.recyclerView.getLayoutParams();
            // The height is in raw pixels, not dp, so its size on screen varies with display
            // density.
            layoutParams.height = 400;
            activity.recyclerView.setLayoutParams(layoutParams);
            // With nested scrolling off on the recycler, scrolling is left to the outer
            // scrollView, which was enabled above.
            activity.recyclerView.setNestedScrollingEnabled(false);
            activity.bindProfile();
        }
        return null;
    }
}
