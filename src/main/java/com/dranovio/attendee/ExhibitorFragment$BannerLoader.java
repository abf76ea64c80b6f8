/*
 * Callable that scans a cursor of filter rows and registers the banner-eligible ones with the
 * fragment's bannerManager. A row counts only if its fontUid resolves to a filter-font row. From
 * that font row it takes the icon code and color code to build a Link. Rows of type "EXH_ADD" also
 * attach the uids of the exhibitors that match the filter.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.provider.AttendeeContract;

import java.util.concurrent.Callable;

final class ExhibitorFragment$BannerLoader implements Callable {
    final Cursor cursor;
    final ExhibitorFragment this$0;

    ExhibitorFragment$BannerLoader(ExhibitorFragment exhibitorFragment, Cursor cursor) {
        this.this$0 = exhibitorFragment;
        this.cursor = cursor;
    }

    @Override
    public Object call() {
        // A null or empty cursor skips all work; call still returns true.
        if (!(this.cursor == null || this.cursor.getCount() <= 0)) {
            for (int i = 0; i < this.cursor.getCount(); i++) {
                Log.e("Exhibitor", "************populateBanners*****");
                // Rows are read by absolute position, so the cursor's starting position does not
                // matter.
                if (this.cursor.moveToPosition(i)) {
                    Link link;
                    String fontUid = this.cursor.getString(this.cursor.getColumnIndex("fontUid"));
                    String uid = this.cursor.getString(this.cursor.getColumnIndex("uid"));
                    String name = this.cursor.getString(this.cursor.getColumnIndex("name"));
                    String type = this.cursor.getString(this.cursor.getColumnIndex("type"));
                    // Rows without a fontUid are skipped entirely; no font lookup and no banner
                    // entry.
                    if (!TextUtils.isEmpty(fontUid)) {
                        Cursor fontCursor = this.this$0.contentResolver.query(AttendeeContract.FilterFontContract.CONTENT_URI, AttendeeContract.FilterFontColumns.PROJECTION, "uid=?", new String[]{fontUid}, null);
                        if (fontCursor != null && fontCursor.moveToFirst()) {
                            int isDrillDown = this.cursor.getInt(this.cursor.getColumnIndex("isDrillDown"));
                            int isBanner = this.cursor.getInt(this.cursor.getColumnIndex("isBanner"));
                            link = Link.create(fontUid, uid, fontCursor.getString(fontCursor.getColumnIndex("fontAwesomeCode")), fontCursor.getString(fontCursor.getColumnIndex("colorCode")));
                            // Only rows with isDrillDown 0 and isBanner 1 are registered. The
                            // entry is created with putEntry first, then updateEntry attaches the
                            // display name and Link to it.
                            if (isDrillDown == 0 && isBanner == 1) {
                                this.this$0.bannerManager.putEntry(uid, type, name);
                                this.this$0.bannerManager.updateEntry(uid, name, link);
                                if (type.equals("EXH_ADD")) {
                                    // Exhibitors are matched on filterCriteria_id equal to the
                                    // row's uid. Only a non-empty result adds an entry, with the
                                    // exhibitors' "uid" column values as its points.
                                    Cursor exhibitorCursor = this.this$0.contentResolver.query(AttendeeContract.ExhibitorContract.buildFilterCriteriaIdUri(uid), AttendeeContract.ExhibitorContract.PROJECTION, "b.filterCriteria_id=?", new String[]{uid}, null);
                                    if (exhibitorCursor != null) {
                                        if (exhibitorCursor.getCount() > 0) {
                                            this.this$0.getActivity();
                                            this.this$0.bannerManager.addEntryWithPoints(uid, type, name, HomeActivity.getColumnValues("uid", exhibitorCursor));
                                        }
                                        exhibitorCursor.close();
                                    }
                                }
                            }
                        }
                        // The font cursor is closed whether or not a banner entry was made.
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
