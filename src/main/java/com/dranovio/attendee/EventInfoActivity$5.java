/*
 * Callable that walks a cursor of filter rows and fills the activity's iconCache for the ones
 * shown as banners. For each row with a fontUid, it looks up the matching font row and builds a
 * Link from its fontAwesomeCode and colorCode. It registers the filter and icon only when
 * isDrillDown is 0 and isBanner is 1. For SES_CAT and SES_ADD types it also adds the uids of the
 * sessions that match the filter. It returns Boolean true and does not close the row cursor it
 * walks.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.concurrent.Callable;

import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.provider.AttendeeContract;

final class EventInfoActivity$5
        implements Callable {
    EventInfoActivity$5(EventInfoActivity activity, Cursor cursor) {
        this$0 = activity;
        val$cursor = cursor;
    }

    @Override
    public final Object call() {
        // A null or empty cursor skips all work and still returns true.
        if (val$cursor != null && val$cursor.getCount() > 0) {
            for (int i = 0; i < val$cursor.getCount(); i++) {
                // A row that cannot be reached is skipped without stopping the loop.
                if (val$cursor.moveToPosition(i)) {
                    String fontUid = val$cursor.getString(val$cursor.getColumnIndex("fontUid"));
                    String uid = val$cursor.getString(val$cursor.getColumnIndex("uid"));
                    String name = val$cursor.getString(val$cursor.getColumnIndex("name"));
                    String type = val$cursor.getString(val$cursor.getColumnIndex("type"));
                    // Rows with a null or empty fontUid have no icon and are skipped.
                    if (!TextUtils.isEmpty(fontUid)) {
                        // One font query runs per row, matching uid against the row's fontUid.
                        Cursor cursor = this$0.contentResolver.query(AttendeeContract.FilterFontContract.CONTENT_URI,
                                AttendeeContract.FilterFontColumns.PROJECTION, "uid=?", new String[]{fontUid}, null);
                        // If no font row matches, nothing is added for this row, but the cursor is
                        // still closed below.
                        if (cursor != null && cursor.moveToFirst()) {
                            // The two flags come from the outer filter row, not from the font row.
                            int isDrillDown = val$cursor.getInt(val$cursor.getColumnIndex("isDrillDown"));
                            int isBanner = val$cursor.getInt(val$cursor.getColumnIndex("isBanner"));
                            // The Link is built before the flag check, so it is made even for rows
                            // that are then skipped.
                            Link link = Link.create(fontUid, uid,
                                    cursor.getString(cursor.getColumnIndex("fontAwesomeCode")),
                                    cursor.getString(cursor.getColumnIndex("colorCode")));
                            // Only the pair isDrillDown 0 and isBanner 1 is taken; for example,
                            // isBanner 1 with isDrillDown 1 adds nothing.
                            if (isDrillDown == 0 && isBanner == 1) {
                                this$0.iconCache.addFilter(uid, type, name);
                                this$0.iconCache.addIcon(uid, name, link);
                                // Only these two session filter types get a list of items; other
                                // banner types keep just the filter and the icon.
                                if (type.equals("SES_CAT") || type.equals("SES_ADD")) {
                                    // Sessions are selected through the filter-criteria path with
                                    // b.filterCriteria_uid equal to this filter's uid.
                                    Cursor sessionCursor = this$0.contentResolver.query(AttendeeContract.SessionContract.buildFilterCriteriaPathUri(uid),
                                            AttendeeContract.SessionContract.PROJECTION,
                                            "b.filterCriteria_uid=?", new String[]{uid}, null);
                                    if (sessionCursor != null) {
                                        if (sessionCursor.getCount() > 0) {
                                            // getColumnValues gathers the uid column of every
                                            // matching session into the filter's items.
                                            this$0.iconCache.addFilterItems(uid, type, name, EventInfoActivity.getColumnValues("uid", sessionCursor));
                                        }
                                        // The session cursor is closed whether or not it had rows.
                                        sessionCursor.close();
                                    }
                                }
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }

        }
        // true is returned whether or not any row matched.
        return Boolean.valueOf(true);
    }

    final Cursor val$cursor;
    final EventInfoActivity this$0;

}
