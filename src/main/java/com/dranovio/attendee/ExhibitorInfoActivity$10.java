/*
 * Click handler for the previous button. It moves the activity's pager back one page. When the
 * pager is already on the first page, it only disables previous and enables next.
 */
package com.dranovio.attendee;

import android.support.v4.view.ViewPager;
import android.view.View;

final class ExhibitorInfoActivity$10 implements View.OnClickListener {
    final ExhibitorInfoActivity activity;

    ExhibitorInfoActivity$10(ExhibitorInfoActivity exhibitorinfoactivity)
    {
        activity = exhibitorinfoactivity;
    }

    public final void onClick(View view)
    {
        if(activity.viewPager.getCurrentItem() == 0)
        {
            activity.previousButton.setEnabled(false);
            activity.nextButton.setEnabled(true);
        } else
        {
            // Moving back always leaves a page after the current one, so next is enabled before
            // the move.
            activity.nextButton.setEnabled(true);
            ViewPager viewpager = activity.viewPager;
            viewpager.setCurrentItem(-1 + activity.viewPager.getCurrentItem());
        }
    }
}
