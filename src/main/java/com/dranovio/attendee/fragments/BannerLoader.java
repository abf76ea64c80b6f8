/*
 * Callable that onLoadFinished runs in the background with the banner loader's cursor; it walks
 * every row and records banner categories in the fragment's connectionCache. For each row it looks
 * up the filter font by fontUid and builds a Link from the icon code and colour. For the listed
 * A2A_ types it also queries the exhibitor rows tied to that filter and passes their uid values to
 * addEntryWithPoints. The input cursor is neither closed nor kept; the continuation registered in
 * onLoadFinished receives the same cursor.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;
import android.util.Log;

import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.provider.AttendeeContract;

import java.util.concurrent.Callable;

final class BannerLoader implements Callable {
    final FriendsListFragment fragment;
    final Cursor cursor;

    BannerLoader(FriendsListFragment fragment, Cursor cursor) {
        this.fragment = fragment;
        this.cursor = cursor;
    }

    @Override
    public Object call() {
        Log.e("FriendsListFragment2", "getBannerCount:" + cursor.getCount());
        // Rows are visited by absolute position, and a row the cursor cannot move to is skipped.
        for (int i = 0; i < cursor.getCount(); i++) {
            if (cursor.moveToPosition(i)) {
                String type = cursor.getString(cursor.getColumnIndex("type"));
                int isDrillDown = cursor.getInt(cursor.getColumnIndex("isDrillDown"));
                int isBanner = cursor.getInt(cursor.getColumnIndex("isBanner"));
                String uid = cursor.getString(cursor.getColumnIndex("uid"));
                String label = cursor.getString(cursor.getColumnIndex("name"));
                String fontUid = cursor.getString(cursor.getColumnIndex("fontUid"));
                Cursor filterFonts = fragment.contentResolver.query(AttendeeContract.FilterFontContract.CONTENT_URI,
                        AttendeeContract.FilterFontColumns.PROJECTION, "uid=?", new String[]{fontUid}, null);
                // A row whose fontUid has no filter-font match adds nothing to the cache, whatever
                // its type.
                if (filterFonts != null && filterFonts.moveToFirst()) {
                    String link = filterFonts.getString(filterFonts.getColumnIndex("fontAwesomeCode"));
                    String color = filterFonts.getString(filterFonts.getColumnIndex("colorCode"));
                    Link linkObject = Link.create(fontUid, uid, link, color);
                    if (fragment.connectionCache != null) {
                        // Drill-down rows and rows not flagged as banners are skipped; the banner
                        // query already requires isBanner=1.
                        if (isDrillDown == 0 && isBanner == 1) {
                            fragment.connectionCache.putEntry(uid, type, label);
                            fragment.connectionCache.updateEntry(uid, label, linkObject);
                            if (type.equals("A2A_TITLE") || type.equals("A2A_CITY") || type.equals("A2A_STATE") ||
                                    type.equals("A2A_COUN") || type.equals("A2A_COMP")
                                    || type.equals("A2A_REGEC") || type.equals("A2A_REG2EC") || type.equals("A2A_REG3EC")
                                    || type.equals("A2A_REG4EC") || type.equals("A2A_REGTC")
                                    || type.equals("A2A_ALLSES") || type.equals("A2A_MYSES") ||
                                    type.equals("A2A_MYCONN")) {
                                Cursor childCursor = fragment.contentResolver.query(AttendeeContract.ExhibitorContract.buildFilterCriteriaIdUri(uid),
                                        AttendeeContract.ExhibitorColumns.PROJECTION, "filterCriteria_id=?", new String[]{uid}, null);
                                // A null or empty child cursor leaves only the entry made by
                                // putEntry and updateEntry; any non-null child cursor is closed
                                // either way.
                                if (childCursor != null && childCursor.getCount() > 0) {
                                    fragment.getActivity();
                                    fragment.connectionCache.addEntryWithPoints(uid, type, label,
                                            HomeActivity.getColumnValues("uid", childCursor));
                                }
                                if (childCursor != null) {
                                    childCursor.close();
                                }
                            }
                        }
                    }
                }
                if (filterFonts != null) {
                    filterFonts.close();
                }
            }
        }
        // The result is always true and says nothing about how many rows were cached.
        return true;
    }
}
