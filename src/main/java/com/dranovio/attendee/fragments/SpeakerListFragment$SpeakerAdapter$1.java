/*
 * Continuation that fills one speaker card once that speaker's contact rows have loaded. The
 * constructor reads first name, last name and company from the adapter's cursor straight away.
 * These values therefore come from the row the cursor points at when this object is created, not
 * when the task ends. then() gathers the title, prefix and suffix values from the contact rows,
 * builds a display name, and highlights the fragment's search text in both the name and the
 * company line.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;

import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import bolts.Continuation;
import bolts.Task;

final class SpeakerListFragment$SpeakerAdapter$1 implements Continuation {
    final /* synthetic */ SpeakerListFragment.SpeakerAdapter this$1;
    final /* synthetic */ SpeakerListFragment.SpeakerAdapter.SpeakerViewHolder val$holder;
    private final String firstName;
    private final String lastName;
    private final String company;

    SpeakerListFragment$SpeakerAdapter$1(SpeakerListFragment.SpeakerAdapter this$1, SpeakerListFragment.SpeakerAdapter.SpeakerViewHolder speakerViewHolder) {
        this.this$1 = this$1;
        this.val$holder = speakerViewHolder;
        this.firstName = this$1.cursor.getString(this$1.cursor.getColumnIndex("firstName"));
        this.lastName = this$1.cursor.getString(this$1.cursor.getColumnIndex("lastName"));
        this.company = this$1.cursor.getString(this$1.cursor.getColumnIndex("company"));
    }

    @Override
    public final Object then(Task as) {
        String posTitle = "";
        String suffix = "";
        String prfxReplace = "";
        if (!as.isCompleted()) {
            return null;
        }
        Cursor contactCursor = (Cursor) as.getResult();
        if (contactCursor == null) {
            return null;
        } else {
            // Labels are compared with localized strings. Rows with the same label are
            // concatenated: titles and suffixes with no separator, and each prefix followed by a
            // space.
            if (contactCursor.getCount() > 0) {
                contactCursor.moveToFirst();
                do {
                    String label = contactCursor.getString(contactCursor.getColumnIndex("label"));
                    String value = contactCursor.getString(contactCursor.getColumnIndex("value"));
                    if (label.equals(this.this$1.fragment.getResources().getString(R.string.title))) {
                        posTitle = posTitle + ImageLoader.formatValue(value);
                    }
                    if (label.equals(this.this$1.fragment.getResources().getString(R.string.prefix))) {
                        prfxReplace = prfxReplace + ImageLoader.formatValue(value) + " ";
                    }
                    if (label.equals(this.this$1.fragment.getResources().getString(R.string.suffix))) {
                        suffix = suffix + ImageLoader.formatValue(value);
                    }
                } while (contactCursor.moveToNext());
            }
            contactCursor.close();
            // A non-empty suffix is preceded by a comma. For example, prefix "Dr", first "A", last
            // "B" and suffix "PhD" give "Dr A B, PhD".
            if (suffix.equals("")) {
                suffix = "";
            } else {
                suffix = ", " + suffix;
            }
            String text = prfxReplace + this.firstName + " " +
                    this.lastName + suffix;
            // Html.fromHtml strips markup and decodes entities, so match positions are measured on
            // the text the card will show.
            text = Html.fromHtml(text).toString();
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            if (!TextUtils.isEmpty(this.this$1.fragment.searchText)) {
                // Only the first case-insensitive match is highlighted. For example, searching
                // "an" in "Dr Ana B" gives pos 3 and a span from 3 to 5.
                int pos = text.toLowerCase().indexOf(this.this$1.fragment.searchText.toString().toLowerCase());
                if (pos >= 0) {
                    BackgroundColorSpan what = new BackgroundColorSpan(this.this$1.fragment.getResources().getColor(R.color.gray));
                    builder.setSpan(what, pos, this.this$1.fragment.searchText.length() + pos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
            this.val$holder.cardLayout.setTitle(builder);

            // A null or empty company becomes an empty string, so the secondary text still has its
            // title line.
            if (TextUtils.isEmpty(this.company)) {
                text = "";
            } else {
                text = this.company;
            }
            builder = new SpannableStringBuilder(Html.fromHtml(text).toString());
            if (!TextUtils.isEmpty(this.this$1.fragment.searchText)) {
                // search in the displayed text so the span stays inside the builder
                int pos = builder.toString().toLowerCase().indexOf(this.this$1.fragment.searchText.toString().toLowerCase());
                if (pos >= 0) {
                    BackgroundColorSpan what = new BackgroundColorSpan(this.this$1.fragment.getResources().getColor(R.color.gray));
                    builder.setSpan(what, pos, this.this$1.fragment.searchText.length() + pos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
            // The secondary text is the title on one line with the highlighted company below it.
            // TextUtils.concat keeps the spans of builder.
            this.val$holder.cardLayout.setSecondaryText(new SpannableStringBuilder(TextUtils.concat(posTitle + "\n", builder)));
            return null;
        }
    }
}
