/*
 * Runnable that hands a finished loader's cursor to the activity's handler for one section, chosen
 * by the loader id. Id -1 goes to the overview, -2 to products, -3 to the president and -4 to
 * press.
 */
package com.dranovio.attendee;

import android.database.Cursor;

final class ExhibitorInfoActivity$43 implements Runnable {
    final ExhibitorInfoActivity activity;
    final android.support.v4.content.Loader loader;
    final Cursor cursor;

    ExhibitorInfoActivity$43(ExhibitorInfoActivity exhibitorinfoactivity, android.support.v4.content.Loader loader, Cursor cursor)
    {
        this.activity = exhibitorinfoactivity;
        this.loader = loader;
        this.cursor = cursor;
    }

    // Hands the loaded cursor to the section matching the loader id.
    public final void run()
    {
        // Any other id is ignored and the cursor is passed nowhere.
        int id = loader.getId();
        if(id == -1)
        {
            activity.handleOverview(cursor);
        } else
        {
            if(id == -2)
            {
                activity.handleProducts(cursor);
                return;
            }
            if(id == -3)
            {
                activity.handlePresident(cursor);
                return;
            }
            if(id == -4)
            {
                activity.handlePress(cursor);
                return;
            }
        }
    }
}
