/*
 * Fills the fragment's bannerCategories from a cursor of filter rows and runs as a Callable. For
 * each row with a fontUid, it looks up that font's icon code and color and builds a Link. Rows
 * that are banners and not drill-downs are recorded with their link, and SES_CAT or SES_ADD rows
 * also get the uids of sessions matching that filter. It returns true in every case, including a
 * null or empty cursor.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;
import android.text.TextUtils;

import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.provider.AttendeeContract;

import java.util.concurrent.Callable;

final class FontRowsLoader implements Callable {
    final Cursor cursor;
    final SessionsFragment fragment;

    FontRowsLoader(SessionsFragment fragment, Cursor cursor) {
        this.fragment = fragment;
        this.cursor = cursor;
    }

    @Override
    public final Object call() {
        Cursor fontCursor;
        if (this.cursor != null && this.cursor.getCount() > 0) {
            // Walks by absolute position, so the incoming cursor ends on its last row; it is not
            // closed here.
            for (int i = 0; i < this.cursor.getCount(); i++) {
                if (this.cursor.moveToPosition(i)) {
                    String fontUid = this.cursor.getString(this.cursor.getColumnIndex("fontUid"));
                    String uid = this.cursor.getString(this.cursor.getColumnIndex("uid"));
                    String name = this.cursor.getString(this.cursor.getColumnIndex("name"));
                    String type = this.cursor.getString(this.cursor.getColumnIndex("type"));
                    // Rows without a fontUid are skipped entirely, even if flagged as banners.
                    if (!TextUtils.isEmpty(fontUid)) {
                        // One synchronous font query per row, so the cost grows with the row
                        // count.
                        fontCursor = this.fragment.contentResolver.query(AttendeeContract.FilterFontContract.CONTENT_URI, AttendeeContract.FilterFontColumns.PROJECTION, "uid=?", new String[]{fontUid}, null);
                        if (fontCursor != null && fontCursor.moveToFirst()) {
                            int isDrillDown = this.cursor.getInt(this.cursor.getColumnIndex("isDrillDown"));
                            int isBanner = this.cursor.getInt(this.cursor.getColumnIndex("isBanner"));
                            Link link = Link.create(fontUid, uid, fontCursor.getString(fontCursor.getColumnIndex("fontAwesomeCode")), fontCursor.getString(fontCursor.getColumnIndex("colorCode")));
                            // Only isDrillDown 0 with isBanner 1 is recorded; for example, a
                            // drill-down banner (1, 1) is left out.
                            if (isDrillDown == 0 && isBanner == 1) {
                                this.fragment.bannerCategories.putEntry(uid, type, name);
                                this.fragment.bannerCategories.updateEntry(uid, name, link);
                                if (type.equals("SES_CAT") || type.equals("SES_ADD")) {
                                    // Finds sessions linked to this uid through the
                                    // filter-criteria path.
                                    Cursor query = this.fragment.contentResolver.query(AttendeeContract.SessionContract.buildFilterCriteriaPathUri(uid), AttendeeContract.SessionContract.PROJECTION, "b.filterCriteria_uid=?", new String[]{uid}, null);
                                    if (query != null) {
                                        if (query.getCount() > 0) {
                                            ConnectionStore connectionStore = this.fragment.bannerCategories;
                                            this.fragment.getActivity();
                                            // Adds the uid column of every matching session; a
                                            // query with no rows adds nothing.
                                            connectionStore.addEntryWithPoints(uid, type, name, HomeActivity.getColumnValues("uid", query));
                                        }
                                        query.close();
                                    }
                                }
                            }
                        }
                        // Closed whether or not its first row was found.
                        if (fontCursor != null) {
                            fontCursor.close();
                        }
                    }
                }
            }
        }
        return Boolean.valueOf(true);
    }
}
