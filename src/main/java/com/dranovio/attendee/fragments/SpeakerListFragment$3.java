/*
 * Background job that walks each row of the captured filter cursor and registers banner filters in
 * the fragment's bannerFilters store. For a row with a non-empty fontUid, it looks up the matching
 * filter-font row to get the icon code and colour. A row flagged as banner but not drill-down then
 * gets an entry and a Link built from those values. Rows of speaker-add and speaker-session type
 * also receive, as points, the uids of the speakers that match the filter. Every path ends by
 * returning Boolean.TRUE, so a continuation can tell the work ran to the end.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;
import android.text.TextUtils;

import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.provider.AttendeeContract;

import java.util.concurrent.Callable;

final class SpeakerListFragment$3 implements Callable {
    final /* synthetic */ SpeakerListFragment this$0;
    final /* synthetic */ Cursor val$cursor;

    SpeakerListFragment$3(SpeakerListFragment this$0, Cursor cursor) {
        this.this$0 = this$0;
        this.val$cursor = cursor;
    }

    @Override
    public final Object call() {


        // A null or empty cursor skips the loop but still returns true.
        if (this.val$cursor != null && this.val$cursor.getCount() > 0) {
            int i = 0;
            while (i < this.val$cursor.getCount()) {
                // A row the cursor cannot move to is skipped, but i still advances, so the loop
                // always ends after getCount steps.
                if (this.val$cursor.moveToPosition(i)) {


                    Link spkLink;
                    // fontUid links the row to the filter-font table, while uid is the filter's
                    // own id and the key used in bannerFilters.
                    String uid = this.val$cursor.getString(this.val$cursor.getColumnIndex("fontUid"));
                    String FilterUid = this.val$cursor.getString(this.val$cursor.getColumnIndex("uid"));
                    String name = this.val$cursor.getString(this.val$cursor.getColumnIndex("name"));
                    String type = this.val$cursor.getString(this.val$cursor.getColumnIndex("type"));
                    // A row without a fontUid registers nothing and opens no extra cursor.
                    if (!TextUtils.isEmpty(uid)) {
                        Cursor filterFontCursor = this.this$0.contentResolver.query(AttendeeContract.FilterFontContract.CONTENT_URI, AttendeeContract.FilterFontColumns.PROJECTION, "uid=?", new String[]{uid}, null);
                        if (filterFontCursor != null && filterFontCursor.moveToFirst()) {


                            int isDrillDown = this.val$cursor.getInt(this.val$cursor.getColumnIndex("isDrillDown"));
                            int isBanner = this.val$cursor.getInt(this.val$cursor.getColumnIndex("isBanner"));
                            spkLink = Link.create(uid, FilterUid, filterFontCursor.getString(filterFontCursor.getColumnIndex("fontAwesomeCode")), filterFontCursor.getString(filterFontCursor.getColumnIndex("colorCode")));
                            // Only non-drill-down banners are stored. For example, isDrillDown 0
                            // with isBanner 1 is kept, while isBanner 1 with isDrillDown 1 is
                            // ignored.
                            if (isDrillDown == 0 && isBanner == 1) {


                                // The entry is created from type and name first, then given the
                                // Link built from the font row's icon and colour.
                                this.this$0.bannerFilters.putEntry(FilterUid, type, name);
                                this.this$0.bannerFilters.updateEntry(FilterUid, name, spkLink);


                                if (type.equals("SPK_ADD") || type.equals("SPK_SES")) {
                                    // This queries speakers tied to this filter criteria uid.
                                    // Their uid column becomes the entry's point list, and an
                                    // empty result adds no points.
                                    Cursor bannerSessionCursor = this.this$0.contentResolver.query(AttendeeContract.SpeakerContract.buildFilterCriteriaUri(FilterUid), AttendeeContract.SpeakerContract.PROJECTION, "b.filterCriteria_uid='" + FilterUid + "'", new String[0], null);
                                    if (bannerSessionCursor != null) {
                                        if (bannerSessionCursor.getCount() > 0) {
                                            ConnectionStore connectionStore = this.this$0.bannerFilters;
                                            this.this$0.getActivity();
                                            connectionStore.addEntryWithPoints(FilterUid, type, name, HomeActivity.getColumnValues("uid", bannerSessionCursor));
                                        }
                                        bannerSessionCursor.close();
                                    }
                                }

                            }
                        }

                        // The font cursor is closed whether or not it had a first row.
                        if (filterFontCursor != null) {
                            filterFontCursor.close();
                        }


                    }
                }

                i++;
            }
        }
        return Boolean.TRUE;
    }
}
