package com.dranovio.attendee;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.a.a.g_2;

final class ProfileActivity$19 implements a.h<Cursor, Object> {
    final ProfileActivity activity;
    final boolean showSection;

    ProfileActivity$19(ProfileActivity activity, boolean showSection) {
        this.activity = activity;
        this.showSection = showSection;
    }

    @Override
    public final Object a(a.j<Cursor> task) {
        // Nothing happens, and the cursor is not closed here, unless task.b() is true.
        if (task.b()) {
            Cursor cursor = task.e();
            // A null or empty cursor hides the whole section and adds no rows.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // hasContent tracks whether any row view was added. It decides the section's
                // visibility at the end.
                boolean hasContent = false;
                // These flags keep the nickname and email from being added twice if the cursor
                // repeats those field names.
                boolean hasNickname = false;
                boolean hasEmail = false;
                int i = 0;
                do {
                    final String fieldName = cursor.getString(cursor.getColumnIndex("fieldName"));
                    final String fieldLabel = cursor.getString(cursor.getColumnIndex("label"));
                    boolean shouldUpdateDivider = false;
                    // Only rows strictly between the first and last cursor rows get true. With 4
                    // rows the values are false, true, true, false. The index counts cursor rows,
                    // not views actually added.
                    if (i > 0 && i < cursor.getCount() - 1) {
                        shouldUpdateDivider = true;
                    }
                    i++;
                    switch (fieldName) {
                        case "name_first": {
                            activity.showFirstName();
                            break;
                        }
                        case "name_last": {
                            activity.showLastName();
                            break;
                        }
                        case "email": {
                            // Email and the location fields also need showFields. Nickname,
                            // company and title do not.
                            if (!TextUtils.isEmpty(activity.email) && activity.showFields && !hasEmail) {
                                View emailView = activity.createFieldRow(fieldLabel, activity.email, shouldUpdateDivider);
                                activity.fieldsContainer.addView(emailView);
                                hasEmail = true;
                                hasContent = true;
                            }
                            break;
                        }
                        case "nickname": {
                            if (!TextUtils.isEmpty(activity.nickname) && !hasNickname) {
                                View nicknameView = activity.createFieldRow(fieldLabel, activity.nickname, shouldUpdateDivider);
                                activity.fieldsContainer.addView(nicknameView);
                                hasNickname = true;
                                hasContent = true;
                            }
                            break;
                        }
                        case "company": {
                            // Company, title, country, state and city have no duplicate guard. A
                            // repeated field name adds another row.
                            if (!TextUtils.isEmpty(activity.company) && !activity.companyHidden) {
                                View companyView = activity.createFieldRow(fieldLabel, activity.company, shouldUpdateDivider);
                                activity.fieldsContainer.addView(companyView);
                                activity.onCompanyShown();
                                hasContent = true;
                            }
                            break;
                        }
                        case "title": {
                            if (!TextUtils.isEmpty(activity.title) && !activity.titleHidden) {
                                View titleView = activity.createFieldRow(fieldLabel, activity.title, shouldUpdateDivider);
                                activity.fieldsContainer.addView(titleView);
                                activity.onTitleShown();
                                hasContent = true;
                            }
                            break;
                        }
                        case "country": {
                            if (!TextUtils.isEmpty(activity.country) && activity.showFields && !activity.countryHidden) {
                                View countryView = activity.createFieldRow(fieldLabel, activity.country, shouldUpdateDivider);
                                activity.fieldsContainer.addView(countryView);
                                activity.onCountryShown();
                                hasContent = true;
                            }
                            break;
                        }
                        case "state": {
                            if (!TextUtils.isEmpty(activity.state) && activity.showFields && !activity.stateHidden) {
                                View stateView = activity.createFieldRow(fieldLabel, activity.state, shouldUpdateDivider);
                                activity.fieldsContainer.addView(stateView);
                                activity.onStateShown();
                                hasContent = true;
                            }
                            break;
                        }
                        case "city": {
                            if (!TextUtils.isEmpty(activity.city) && activity.showFields && !activity.cityHidden) {
                                View cityView = activity.createFieldRow(fieldLabel, activity.city, shouldUpdateDivider);
                                activity.fieldsContainer.addView(cityView);
                                activity.onCityShown();
                                hasContent = true;
                            }
                            break;
                        }
                        case "comm_profile_text": {
                            if (!TextUtils.isEmpty(activity.commProfileText)) {
                                // The label is shown here, not commProfileText. The text only
                                // decides whether the layout is visible.
                                activity.commProfileTextView.setText(fieldLabel);
                                activity.commProfileLayout.setVisibility(View.VISIBLE);
                            } else {
                                activity.commProfileLayout.setVisibility(View.GONE);
                            }
                            break;
                        }
                        case "comm_photo_url": {
                            if (!TextUtils.isEmpty(activity.photoUrl)) {
                                Log.d("ProfileActivity", "Loading image : " + activity.photoUrl);
                                // The value passed changes once per hour. It is hours since the
                                // epoch, so 7,200,000 ms gives "2".
                                g_2.a(activity)
                                        .a(activity.photoUrl).e()
                                        .a(new com.a.a.i.b_2(Long.toString(System.currentTimeMillis() / (1000 * 60 * 60)))).a(
                                        new ProfileActivity$19$1(this)
                                );
                                // The photo view is shown right away, before the image has
                                // arrived.
                                activity.photoView.setVisibility(View.VISIBLE);
                                activity.placeholderView.setVisibility(View.GONE);
                            }
                            break;
                        }
                    }
                } while (cursor.moveToNext());
                // Runs after every field row has been handled. The cursor has been fully walked.
                activity.finishFields();
                activity.bindProfileCursor(activity.profileCursor);
                activity.fieldsContainer.setVisibility(View.VISIBLE);
                // Visible only if at least one row was added and the caller asked for the section.
                activity.sectionLayout.setVisibility(hasContent && showSection ? View.VISIBLE : View.GONE);
            } else {
                activity.sectionLayout.setVisibility(View.GONE);
                Log.d("ProfileActivity-----", "Data not there");
            }
            // Closed on both the empty and non-empty paths once task.b() is true.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
}
