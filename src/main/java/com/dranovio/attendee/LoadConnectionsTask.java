/*
 * Callable that walks a cursor of filter criteria and fills the fragment's matchingSettings store.
 * For each row that has a font uid, it looks up that font's code and colour and builds a Link from
 * them. For top-level banner rows it then registers the entry and attaches the link. For a fixed
 * set of A2A types it also adds, as points, the uids of the attendee data rows that match the
 * criterion. It returns true once every row has been visited.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.text.TextUtils;

import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.provider.AttendeeContract;

import java.util.concurrent.Callable;

final class LoadConnectionsTask implements Callable<Boolean> {
    final AttendeeListFragment fragment;
    final Cursor cursor;

    LoadConnectionsTask(AttendeeListFragment fragment, Cursor cursor) {
        this.fragment = fragment;
        this.cursor = cursor;
    }

    @Override
    public final Boolean call() {
        Cursor fontCursor;
        // Rows are read by absolute position. The cursor is neither reset nor closed here, so it
        // stays with the caller.
        for (int i = 0; i < cursor.getCount(); i++) {
            if (cursor.moveToPosition(i)) {
                String type = cursor.getString(cursor.getColumnIndex("type"));
                int isDrillDown = cursor.getInt(cursor.getColumnIndex("isDrillDown"));
                int isBanner = cursor.getInt(cursor.getColumnIndex("isBanner"));
                String uid = cursor.getString(cursor.getColumnIndex("uid"));
                String reference = cursor.getString(cursor.getColumnIndex("name"));
                String fontUid = cursor.getString(cursor.getColumnIndex("fontUid"));

                // Rows without a font uid are skipped, even when they are top-level banners.
                if (!TextUtils.isEmpty(fontUid)) {
                    fontCursor = fragment.contentResolver.query(AttendeeContract.FilterFontContract.CONTENT_URI, AttendeeContract.FilterFontColumns.PROJECTION, "uid=?", new String[]{fontUid}, null);

                    // Without a matching font row, no Link is built and the criterion is not
                    // registered.
                    if (fontCursor != null && fontCursor.moveToFirst()) {
                        Link link = Link.create(fontUid, uid, fontCursor.getString(fontCursor.getColumnIndex("fontAwesomeCode")), fontCursor.getString(fontCursor.getColumnIndex("colorCode")));
                        // only top-level banner criteria are registered
                        if (isDrillDown == 0 && isBanner == 1) {
                            fragment.matchingSettings.putEntry(uid, type, reference);
                            fragment.matchingSettings.updateEntry(uid, reference, link);
                            // Only these types get a point list. Other banner types stay
                            // registered with their link alone.
                            if (type.equals("A2A_TITLE") || type.equals("A2A_CITY") || type.equals("A2A_STATE")
                                    || type.equals("A2A_COUN") || type.equals("A2A_COMP")
                                    || type.equals("A2A_REGEC") || type.equals("A2A_REG2EC")
                                    || type.equals("A2A_REG3EC") || type.equals("A2A_REG4EC") || type.equals("A2A_REGTC")
                                    || type.equals("A2A_ALLSES") || type.equals("A2A_MYSES")
                                    || type.equals("A2A_MYCONN")) {
                                Cursor entryCursor = fragment.contentResolver.query(AttendeeContract.AttendeeDataContract.buildUidUri(uid), AttendeeContract.AttendeeDataContract.SEARCH_PROJECTION, AttendeeContract.AttendeeFilterCriteriaContract.UID_COLUMN + "=?", new String[]{uid}, null);
                                if (entryCursor != null) {
                                    ConnectionStore connectionStore = fragment.matchingSettings;
                                    fragment.getActivity();
                                    // getColumnValues collects the uid column of every matching
                                    // row and closes entryCursor.
                                    connectionStore.addEntryWithPoints(uid, type, reference, HomeActivity.getColumnValues("uid", entryCursor));
                                }
                            }
                        }

                    }
                    // The font cursor is closed whether or not it had a row.
                    if (fontCursor != null) {
                        fontCursor.close();
                    }
                }
            }
        }
        return true;
    }

}
