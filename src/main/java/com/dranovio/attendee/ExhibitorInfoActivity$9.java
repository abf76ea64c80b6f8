/*
 * Click handler for the next button. It advances the pager one page. On the last page, at row
 * count minus one, it only disables next and enables previous.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;

final class ExhibitorInfoActivity$9 implements View.OnClickListener {
    final ExhibitorInfoActivity activity;
    final Cursor cursor;

    ExhibitorInfoActivity$9(ExhibitorInfoActivity exhibitorinfoactivity, Cursor cursor1)
    {
        activity = exhibitorinfoactivity;
        cursor = cursor1;
    }

    public final void onClick(View view)
    {
        if(activity.viewPager.getCurrentItem() == -1 + cursor.getCount())
        {
            activity.nextButton.setEnabled(false);
            activity.previousButton.setEnabled(true);
        } else
        {
            // Moving forward always leaves a page before the current one, so previous is enabled
            // before the move.
            activity.previousButton.setEnabled(true);
            ViewPager viewpager = activity.viewPager;
            viewpager.setCurrentItem(1 + activity.viewPager.getCurrentItem());
        }
    }

}
