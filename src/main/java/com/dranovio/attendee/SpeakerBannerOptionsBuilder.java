/*
 * Builds speaker banner entries from a cursor of filter option rows and runs as a Callable. Each
 * row with a font uid is matched to its font row, which gives the icon code and color for a Link.
 * Options flagged as banner and not drill-down go into the activity's bannerRegistry, and SPK_ADD
 * and SPK_SES options also record the uids of matching speakers. Every path that ends normally
 * returns true, and the option cursor is left open for its owner.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.text.TextUtils;

import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.provider.AttendeeContract;

import java.util.concurrent.Callable;

class SpeakerBannerOptionsBuilder implements Callable<Boolean> {
    private final SpeakerInfoActivity activity;
    private final Cursor rows;

    SpeakerBannerOptionsBuilder(SpeakerInfoActivity activity, Cursor cursor) {
        this.activity = activity;
        this.rows = cursor;
    }

    @Override
    public Boolean call() {
        // A null or empty cursor returns true without querying anything.
        if (!(this.rows == null || this.rows.getCount() <= 0)) {
            for (int i = 0; i < this.rows.getCount(); i++) {
                // A failed move skips that row instead of stopping the loop.
                if (this.rows.moveToPosition(i)) {
                    String fontUid = this.rows.getString(this.rows.getColumnIndex("fontUid"));
                    String drillOptionUid = this.rows.getString(this.rows.getColumnIndex("uid"));
                    String label = this.rows.getString(this.rows.getColumnIndex("name"));
                    String drillOptionCode = this.rows.getString(this.rows.getColumnIndex("type"));
                    // A row with no font uid is never registered, since its Link would lack icon
                    // and color.
                    if (!TextUtils.isEmpty(fontUid)) {
                        Cursor cursor = this.activity.contentResolver.query(AttendeeContract.FilterFontContract.CONTENT_URI, AttendeeContract.FilterFontColumns.PROJECTION, "uid=?", new String[]{fontUid}, null);
                        // With no matching font row the option is ignored, even if it is a banner.
                        if (cursor != null && cursor.moveToFirst()) {
                            int isDrillDown = this.rows.getInt(this.rows.getColumnIndex("isDrillDown"));
                            int isBanner = this.rows.getInt(this.rows.getColumnIndex("isBanner"));
                            String faCode = cursor.getString(cursor.getColumnIndex("fontAwesomeCode"));
                            String colorCode = cursor.getString(cursor.getColumnIndex("colorCode"));
                            Link mapLink = Link.create(fontUid, drillOptionUid, faCode, colorCode);
                            // Requires isDrillDown of 0 and isBanner of 1; for example a
                            // drill-down banner (1 and 1) is left out.
                            if (isDrillDown == 0 && isBanner == 1) {
                                // The option is first registered by uid, then given its label and
                                // link through updateEntry.
                                this.activity.bannerRegistry.putEntry(drillOptionUid, drillOptionCode, label);
                                this.activity.bannerRegistry.updateEntry(drillOptionUid, label, mapLink);
                                // Only the two speaker types query for matching speakers; any
                                // other banner type stops after the link.
                                if (drillOptionCode.equals("SPK_ADD") || drillOptionCode.equals("SPK_SES")) {
                                    Cursor cursor2 = this.activity.contentResolver.query(AttendeeContract.SpeakerContract.buildFilterCriteriaUri(drillOptionUid), AttendeeContract.SpeakerContract.PROJECTION, "b.filterCriteria_uid=?", new String[]{drillOptionUid}, null);
                                    if (cursor2 != null) {
                                        // Points are added only when at least one speaker matches;
                                        // the cursor is closed in either case.
                                        if (cursor2.getCount() > 0) {
                                            this.activity.bannerRegistry.addEntryWithPoints(drillOptionUid, drillOptionCode, label, SpeakerInfoActivity.getColumnValues("uid", cursor2));
                                        }
                                        cursor2.close();
                                    }
                                }
                            }
                        }
                        // The font cursor is closed whether or not it had a row.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }
        return Boolean.valueOf(true);
    }
}
