/*
 * Page-change listener that keeps the previous and next buttons in step with the selected page of
 * the activity's pager. It uses the cursor's row count as the page count and ignores scroll
 * callbacks.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.support.v4.view.ViewPager;

final class ExhibitorInfoActivity$11 implements ViewPager.OnPageChangeListener {
    final ExhibitorInfoActivity activity;
    final Cursor cursor;

    ExhibitorInfoActivity$11(ExhibitorInfoActivity exhibitorinfoactivity, Cursor cursor1)
    {
        activity = exhibitorinfoactivity;
        cursor = cursor1;
    }

    @Override
    public final void onPageScrollStateChanged(int i)
    {
    }

    @Override
    public final void onPageScrolled(int i, float f, int j)
    {
    }

    // Enables or disables the paging buttons for the selected page position.
    @Override
    public final void onPageSelected(int i)
    {
        if(i == 0)
        {
            activity.previousButton.setEnabled(false);
            // With a single row, page 0 is also the last page, so next is left as it was instead
            // of being enabled.
            if(cursor.getCount() > 1)
                activity.nextButton.setEnabled(true);
        } else
        if(i == cursor.getCount() - 1)
        {
            activity.nextButton.setEnabled(false);
            activity.previousButton.setEnabled(true);
        } else
        {
            // A middle page, e.g. page 2 of 5 rows, can move in both directions.
            activity.nextButton.setEnabled(true);
            activity.previousButton.setEnabled(true);
        }
    }
}
