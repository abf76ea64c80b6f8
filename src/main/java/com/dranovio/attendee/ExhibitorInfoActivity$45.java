/*
 * Background job that walks a cursor of filter-criteria rows and registers banner entries with the
 * activity's item adapter. For each row with a fontUid, it looks up that font's icon code and
 * color and builds a Link. For top-level banner rows it adds the banner and its link, and for
 * EXH_ADD rows also the uids of the matching exhibitors. It returns true whenever it finishes.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.text.TextUtils;

import com.dranovio.attendee.model.Link;

import java.util.concurrent.Callable;

final class ExhibitorInfoActivity$45 implements java.util.concurrent.Callable {
    final ExhibitorInfoActivity activity;
    final Cursor cursor;

    ExhibitorInfoActivity$45(ExhibitorInfoActivity exhibitorinfoactivity, Cursor cursor1)
    {
        activity = exhibitorinfoactivity;
        cursor = cursor1;
    }

    public final Object call()
    {
        // A null or empty cursor skips the loop and still returns true.
        if(cursor != null && cursor.getCount() > 0)
        {
            int i = 0;
            do
            {
                // An index loop is used instead of moveToNext, so a row whose moveToPosition fails
                // is skipped rather than ending the walk.
                if(i >= cursor.getCount())
                    break;
                if(cursor.moveToPosition(i))
                {
                    String s = cursor.getString(cursor.getColumnIndex("fontUid"));
                    String s1 = cursor.getString(cursor.getColumnIndex("uid"));
                    String s2 = cursor.getString(cursor.getColumnIndex("name"));
                    String s3 = cursor.getString(cursor.getColumnIndex("type"));
                    // Rows without a fontUid are skipped entirely, because the Link needs the font
                    // lookup.
                    if(!TextUtils.isEmpty(s))
                    {
                        android.database.Cursor cursor1 = activity.contentResolver.query(com.dranovio.attendee.provider.AttendeeContract.FilterFontContract.CONTENT_URI, com.dranovio.attendee.provider.AttendeeContract.FilterFontColumns.PROJECTION, "uid=?", new String[] {
                            s
                        }, null);
                        if(cursor1 != null && cursor1.moveToFirst())
                        {
                            // isDrillDown and isBanner are read from the outer filter-criteria
                            // row, not from the font row.
                            int j = cursor.getInt(cursor.getColumnIndex("isDrillDown"));
                            int k = cursor.getInt(cursor.getColumnIndex("isBanner"));
                            Link link = Link.create(s, s1, cursor1.getString(cursor1.getColumnIndex("fontAwesomeCode")), cursor1.getString(cursor1.getColumnIndex("colorCode")));
                            // Only top-level banner entries are added; exhibitor lists also get their exhibitor uids.
                            if(j == 0 && k == 1)
                            {
                                activity.itemAdapter.addBanner(s1, s3, s2);
                                activity.itemAdapter.addBannerLink(s1, s2, link);
                                // Only rows of type EXH_ADD trigger the exhibitor query, which is
                                // joined on filterCriteria_id equal to this row's uid.
                                if(s3.equals("EXH_ADD"))
                                {
                                    android.database.Cursor cursor2 = activity.contentResolver.query(com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract.buildFilterCriteriaIdUri(s1), com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract.PROJECTION, "b.filterCriteria_id=?", new String[] {
                                        s1
                                    }, null);
                                    if(cursor2 != null)
                                    {
                                        // Exhibitor uids are added only when the query returns
                                        // rows, and the cursor is closed either way.
                                        if(cursor2.getCount() > 0)
                                            activity.itemAdapter.addBannerExhibitors(s1, s3, s2, ExhibitorInfoActivity.getColumnValues("uid", cursor2));
                                        cursor2.close();
                                    }
                                }
                            }
                        }
                        // The font cursor is closed even when moveToFirst failed on an empty
                        // result.
                        if(cursor1 != null)
                            cursor1.close();
                    }
                }
                i++;
            } while(true);
        }
        return Boolean.valueOf(true);
    }
}
