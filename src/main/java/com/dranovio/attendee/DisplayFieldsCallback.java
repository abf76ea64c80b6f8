/*
 * Reads a cursor of field definitions, each row giving a fieldName and a label. For each
 * recognised field that the activity holds a value for, it adds a detail row to detailLayout, or
 * shows the bio card or the profile photo. Email and nickname use local flags, and company, title,
 * country, state and city use show*Filter flags on the activity, so each value gets at most one
 * row. After the loop it calls showName and then matchDemographics on profileCursor. It shows
 * detailCard only when a row was added and showSection is true. The photo is loaded through Glide
 * into a DisplayFieldsPhotoTarget.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;

final class DisplayFieldsCallback implements bolts.Continuation<Cursor, Object> {
    final ProfileActivity activity;
    /**
     * Gates detailCard at the end: when false, the card stays GONE even if detail rows were added.
     */
    final boolean showSection;

    DisplayFieldsCallback(ProfileActivity activity, boolean showSection) {
        this.activity = activity;
        this.showSection = showSection;
    }

    @Override
    public final Object then(bolts.Task<Cursor> task) {
        // Nothing happens, and the cursor is not closed here, unless task.isCompleted() is true.
        if (task.isCompleted()) {
            Cursor cursor = task.getResult();
            if (cursor != null && cursor.getCount() > 0) {
                // The result of moveToFirst is not checked, but getCount() > 0 above ensures that
                // a first row exists.
                cursor.moveToFirst();
                // Set once any detail row is added; together with showSection it decides
                // detailCard visibility.
                boolean hasContent = false;
                boolean hasNickname = false;
                boolean hasEmail = false;
                // Counts the rows processed so far and is used only to compute
                // shouldUpdateDivider.
                int i = 0;
                do {
                    final String fieldName = cursor.getString(cursor.getColumnIndex("fieldName"));
                    final String fieldLabel = cursor.getString(cursor.getColumnIndex("label"));
                    boolean shouldUpdateDivider = false;
                    // True only for rows strictly between the first and the last. With 4 rows, i=1
                    // and i=2 give true, while i=0 and i=3 give false. It follows cursor position,
                    // not the number of rows actually added.
                    if (i > 0 && i < cursor.getCount() - 1) {
                        shouldUpdateDivider = true;
                    }
                    i++;
                    // A switch on a null fieldName throws NullPointerException. Names not listed
                    // below are passed over with no effect.
                    switch (fieldName) {
                        case "name_first": {
                            // The name fields add no row here; they only set flags on the
                            // activity.
                            activity.hasFirstName = true;
                            break;
                        }
                        case "name_last": {
                            activity.hasLastName = true;
                            break;
                        }
                        case "email": {
                            // Email, country, state and city also require shareContactInfo to be
                            // true; company, title and nickname do not.
                            if (!TextUtils.isEmpty(activity.email) && activity.shareContactInfo && !hasEmail) {
                                View emailView = activity.createDetailRow(fieldLabel, activity.email, shouldUpdateDivider);
                                activity.detailLayout.addView(emailView);
                                hasEmail = true;
                                hasContent = true;
                            }
                            break;
                        }
                        case "nickname": {
                            if (!TextUtils.isEmpty(activity.nameAlias) && !hasNickname) {
                                View nicknameView = activity.createDetailRow(fieldLabel, activity.nameAlias, shouldUpdateDivider);
                                activity.detailLayout.addView(nicknameView);
                                hasNickname = true;
                                hasContent = true;
                            }
                            break;
                        }
                        case "company": {
                            // Company, title, country, state and city set their show flag once
                            // shown, so matchDemographics compares them and a repeat is skipped.
                            if (!TextUtils.isEmpty(activity.company) && !activity.showCompanyFilter) {
                                View companyView = activity.createDetailRow(fieldLabel, activity.company, shouldUpdateDivider);
                                activity.detailLayout.addView(companyView);
                                activity.showCompanyFilter = true;
                                hasContent = true;
                            }
                            break;
                        }
                        case "title": {
                            if (!TextUtils.isEmpty(activity.jobTitle) && !activity.showTitleFilter) {
                                View titleView = activity.createDetailRow(fieldLabel, activity.jobTitle, shouldUpdateDivider);
                                activity.detailLayout.addView(titleView);
                                activity.showTitleFilter = true;
                                hasContent = true;
                            }
                            break;
                        }
                        case "country": {
                            if (!TextUtils.isEmpty(activity.country) && activity.shareContactInfo && !activity.showCountryFilter) {
                                View countryView = activity.createDetailRow(fieldLabel, activity.country, shouldUpdateDivider);
                                activity.detailLayout.addView(countryView);
                                activity.showCountryFilter = true;
                                hasContent = true;
                            }
                            break;
                        }
                        case "state": {
                            if (!TextUtils.isEmpty(activity.state) && activity.shareContactInfo && !activity.showStateFilter) {
                                View stateView = activity.createDetailRow(fieldLabel, activity.state, shouldUpdateDivider);
                                activity.detailLayout.addView(stateView);
                                activity.showStateFilter = true;
                                hasContent = true;
                            }
                            break;
                        }
                        case "city": {
                            if (!TextUtils.isEmpty(activity.city) && activity.shareContactInfo && !activity.showCityFilter) {
                                View cityView = activity.createDetailRow(fieldLabel, activity.city, shouldUpdateDivider);
                                activity.detailLayout.addView(cityView);
                                activity.showCityFilter = true;
                                hasContent = true;
                            }
                            break;
                        }
                        case "comm_profile_text": {
                            // Only the card's label comes from this row; the bio text itself is
                            // not set here. An empty bio hides the whole card.
                            if (!TextUtils.isEmpty(activity.profileBio)) {
                                activity.bioLabel.setText(fieldLabel);
                                activity.bioCard.setVisibility(View.VISIBLE);
                            } else {
                                activity.bioCard.setVisibility(View.GONE);
                            }
                            break;
                        }
                        case "comm_photo_url": {
                            // With no photoUrl, the image and initials views are left as they
                            // were.
                            if (!TextUtils.isEmpty(activity.photoUrl)) {
                                Log.d("ProfileActivity", "Loading image : " + activity.photoUrl);
                                // The signature is the current time in whole hours (millis /
                                // 3,600,000). Within one hour Glide reuses its cached copy, and a
                                // new hour forces a refetch. For example, 7,200,000 ms and
                                // 10,799,999 ms both give "2".
                                Glide.with(activity)
                                        .load(activity.photoUrl).asBitmap()
                                        .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(System.currentTimeMillis() / (1000 * 60 * 60)))).into(
                                        new DisplayFieldsPhotoTarget(this)
                                );
                                // The image view is shown and the initials are hidden right away,
                                // before the bitmap arrives in the target.
                                activity.profileImage.setVisibility(View.VISIBLE);
                                activity.initialsView.setVisibility(View.GONE);
                            }
                            break;
                        }
                    }
                } while (cursor.moveToNext());
                // Runs only after every row is handled, so the name and show flags set in the loop
                // are already in place for showName and matchDemographics.
                activity.showName();
                activity.matchDemographics(activity.profileCursor);
                activity.detailLayout.setVisibility(View.VISIBLE);
                // For example, with showSection true but only name fields in the cursor,
                // hasContent stays false and the card is GONE.
                activity.detailCard.setVisibility(hasContent && showSection ? View.VISIBLE : View.GONE);
            } else {
                // A null or empty cursor hides the card. On this path showName and
                // matchDemographics are not called.
                activity.detailCard.setVisibility(View.GONE);
                Log.d("ProfileActivity-----", "Data not there");
            }
            // Closed on both the empty and non-empty paths once task.isCompleted() is true.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
}
