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

final class ProfileActivity$14 implements a.h<Cursor, Object> {
    final ProfileActivity activity;

    ProfileActivity$14(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object a(a.j<Cursor> task) {
        // Nothing below runs unless task.b() is true. In that case none of the views are bound.
        if (task.b()) {
            // Stored before any view setup, because refreshProfileView at the end runs after this
            // assignment.
            activity.profileCursor = task.e();
            activity.progressFirst = (ProgressBar) activity.findViewById(R.id.progress_first);
            activity.progressSecond = (ProgressBar) activity.findViewById(R.id.progress_second);
            activity.progressThird = (ProgressBar) activity.findViewById(R.id.progress_third);
            activity.progressTextFirst = (TextView) activity.findViewById(R.id.progress_txt_first);
            activity.progressTextSecond = (TextView) activity.findViewById(R.id.progress_txt_second);
            activity.progressTextThird = (TextView) activity.findViewById(R.id.progress_txt_third);
            activity.progressLayoutFirst = (LinearLayout) activity.findViewById(R.id.progress_layout_first);
            activity.progressLayoutSecond = (LinearLayout) activity.findViewById(R.id.progress_layout_second);
            activity.progressLayoutThird = (LinearLayout) activity.findViewById(R.id.progress_layout_third);
            activity.profileRecyclerView = (RecyclerView) activity.findViewById(R.id.profile_recycler_view);
            activity.recommendedLayout = (LinearLayout) activity.findViewById(R.id.recommeded_layout);
            LinearLayoutManager llm = new LinearLayoutManager(activity);
            activity.profileRecyclerView.setLayoutManager(llm);
            activity.profileRecyclerView.setHasFixedSize(true);
            // The adapter is attached before refreshProfileView so a refresh can reach it.
            activity.recyclerAdapter = activity.new RecyclerAdapter();
            activity.profileRecyclerView.setAdapter(activity.recyclerAdapter);
            activity.nestedScrollView.setNestedScrollingEnabled(true);
            // The second and third rows need both the app-wide switch and the activity flag.
            // Otherwise they are GONE and take no space and get no click listener.
            if (AttendeeApp.isSecondProgressEnabled() && activity.showSecondLayout) {
                activity.progressLayoutSecond.setVisibility(View.VISIBLE);
                activity.progressLayoutSecond.setOnClickListener(activity);
            } else
                activity.progressLayoutSecond.setVisibility(View.GONE);
            if (AttendeeApp.isThirdProgressEnabled() && activity.showThirdLayout) {
                activity.progressLayoutThird.setVisibility(View.VISIBLE);
                activity.progressLayoutThird.setOnClickListener(activity);
            } else
                activity.progressLayoutThird.setVisibility(View.GONE);
            // The first row is always clickable. The activity itself receives clicks from all
            // shown rows.
            activity.progressLayoutFirst.setOnClickListener(activity);
            ViewGroup.LayoutParams layoutParams = activity.profileRecyclerView.getLayoutParams();
            // A fixed height of 400 pixels. Combined with disabling its own nested scrolling, the
            // list sits at a set size inside the nested scroll view.
            layoutParams.height = 400;
            activity.profileRecyclerView.setLayoutParams(layoutParams);
            activity.profileRecyclerView.setNestedScrollingEnabled(false);
            activity.refreshProfileView();
        }
        return null;
    }
}
