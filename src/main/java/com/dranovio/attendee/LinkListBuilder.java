/*
 * Walks every row of a link cursor and records selected banner links in the activity's
 * profileData. It keeps only links that are not drill-downs and whose font uid is found in the
 * filter-font table. Each kept link gets an entry with its type and title, then a Link built from
 * the font's icon code and colour. For a fixed set of A2A link types, it also queries attendee
 * data by the link uid and attaches that cursor's uid values as points. It returns true once the
 * loop ends and leaves the passed cursor open.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.text.TextUtils;

import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.provider.AttendeeContract;

import java.util.concurrent.Callable;

final class LinkListBuilder implements Callable {
    final ProfileActivity activity;
    /**
     * Read by absolute position, and left positioned on the last row visited.
     */
    final Cursor cursor;

    LinkListBuilder(ProfileActivity activity, Cursor cursor) {
        this.activity = activity;
        this.cursor = cursor;
    }

    @Override
    public final Object call() {
        // moveToPosition makes the walk independent of wherever the cursor was positioned before
        // call().
        for (int i = 0; i < cursor.getCount(); i++) {
            if (cursor.moveToPosition(i)) {
                String linkType = cursor.getString(cursor.getColumnIndex("type"));
                int isFun = cursor.getInt(cursor.getColumnIndex("isDrillDown"));
                int isBanner = cursor.getInt(cursor.getColumnIndex("isBanner"));
                String uid = cursor.getString(cursor.getColumnIndex("uid"));
                String title = cursor.getString(cursor.getColumnIndex("name"));
                String fontCode = cursor.getString(cursor.getColumnIndex("fontUid"));
                // A row with a null or empty fontUid is skipped entirely, so it never reaches
                // profileData even if it is a banner.
                if (!TextUtils.isEmpty(fontCode)) {
                    Cursor fontCursor = activity.contentResolver.query(
                            AttendeeContract.FilterFontContract.CONTENT_URI,
                            AttendeeContract.FilterFontColumns.PROJECTION, "uid=?",
                            new String[]{fontCode}, null);
                    if (fontCursor != null) {
                        // When the font uid matches no row, the link is skipped but the font
                        // cursor is still closed.
                        if (fontCursor.moveToFirst()) {
                            String code = fontCursor.getString(fontCursor.getColumnIndex
                                    ("fontAwesomeCode"));
                            String color = fontCursor.getString(fontCursor.getColumnIndex
                                    ("colorCode"));
                            Link link = Link.create(fontCode, uid, code, color);
                            // Only isDrillDown 0 with isBanner 1 is recorded. For example,
                            // isDrillDown 1 with isBanner 1 is dropped.
                            if (isFun == 0 && isBanner == 1) {
                                // putEntry runs before updateEntry for the same uid, and this
                                // order is kept.
                                activity.profileData.putEntry(uid, linkType, title);
                                activity.profileData.updateEntry(uid, title, link);
                                // linkType must be non-null here, or equals throws
                                // NullPointerException. Types outside this list keep the entry and
                                // its Link but get no points.
                                if (linkType.equals("A2A_TITLE") ||
                                        linkType.equals("A2A_CITY") ||
                                        linkType.equals("A2A_STATE") ||
                                        linkType.equals("A2A_COUN") ||
                                        linkType.equals("A2A_COMP") ||
                                        linkType.equals("A2A_REGEC") ||
                                        linkType.equals("A2A_REG2EC") ||
                                        linkType.equals("A2A_REG3EC") ||
                                        linkType.equals("A2A_REG4EC") ||
                                        linkType.equals("A2A_REGTC") ||
                                        linkType.equals("A2A_ALLSES") ||
                                        linkType.equals("A2A_MYSES") ||
                                        linkType.equals("A2A_MYCONN")) {
                                    final Cursor linkCursor =
                                            activity.contentResolver.query(
                                                    AttendeeContract.AttendeeDataContract.buildUidUri(uid),
                                                    AttendeeContract.AttendeeDataContract.SEARCH_PROJECTION,
                                                    AttendeeContract.CommonFilterColumns.UID_COLUMN + "=?",
                                                    new String[]{uid}, null);
                                    // A null query result adds no points entry for this link.
                                    if (linkCursor != null) {
                                        activity.profileData.addEntryWithPoints(uid, linkType, title,
                                                ProfileActivity.getColumnValues("uid", linkCursor));
                                    }
                                }
                            }
                        }
                        fontCursor.close();
                    }
                }
            }
        }
        // Reached only after every row is visited. An exception from a query propagates out
        // instead of a result.
        return true;
    }
}
