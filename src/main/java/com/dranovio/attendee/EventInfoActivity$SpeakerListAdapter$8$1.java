/*
 * Continuation that fills one speaker row in the adapter. It sets the name as HTML with a prefix
 * and suffix, loads or hides the photo, and shows the role above the description. It attaches a
 * click listener and places the row's divider. The prefix, suffix, role, holder and position come
 * from the outer SpeakerListAdapter$8 object, and the other values are captured directly.
 */
package com.dranovio.attendee;

import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranovio.attendee.util.ImageLoader;

final class EventInfoActivity$SpeakerListAdapter$8$1
        implements bolts.Continuation {
    /**
     * The outer object supplies val$prefix, val$suffix, val$role, val$holder and val$position,
     * which are read through this$2.
     */
    final EventInfoActivity$SpeakerListAdapter$8 this$2;
    final TextView val$nameView;
    final String val$firstName;
    final String val$lastName;
    final String val$imageUrl;
    final ImageView val$photoView;
    final String val$speakerId;
    final String val$description;
    final TextView val$descriptionView;
    final RelativeLayout val$container;
    final View val$divider;

    EventInfoActivity$SpeakerListAdapter$8$1(EventInfoActivity$SpeakerListAdapter$8 outer, TextView nameView, String firstName, String lastName, String imageUrl, ImageView photoView, String speakerId, String description, TextView descriptionView, RelativeLayout container, View divider) {
        this.this$2 = outer;
        this.val$nameView = nameView;
        this.val$firstName = firstName;
        this.val$lastName = lastName;
        this.val$imageUrl = imageUrl;
        this.val$photoView = photoView;
        this.val$speakerId = speakerId;
        this.val$description = description;
        this.val$descriptionView = descriptionView;
        this.val$container = container;
        this.val$divider = divider;
    }

    @Override
    public final Object then(bolts.Task task) {
        // From API 24 on, the two-argument fromHtml is called with flags 0; older versions use the
        // one-argument form. The text is prefix + first name + a space + last name + suffix.
        if (Build.VERSION.SDK_INT >= 24) {
            val$nameView.setText(Html.fromHtml((String) this$2.val$prefix.value + val$firstName + " " + val$lastName + (String) this$2.val$suffix.value, 0));
        } else {
            val$nameView.setText(Html.fromHtml((String) this$2.val$prefix.value + val$firstName + " " + val$lastName + (String) this$2.val$suffix.value));
        }

        // A null or empty URL hides the photo (8 is View.GONE). Otherwise the photo is limited to
        // 100 by 100 pixels, loaded and shown (0 is View.VISIBLE).
        if (!TextUtils.isEmpty(val$imageUrl)) {
            val$photoView.setMaxHeight(100);
            val$photoView.setMaxWidth(100);
            ImageLoader.loadImage(val$imageUrl, val$photoView);
            val$photoView.setVisibility(0);
        } else {
            val$photoView.setVisibility(8);
        }

        // toString drops any HTML styling spans, so the description is shown as plain text. For
        // example, role "Host" and description "<b>Bio</b>" give "Host\nBio".
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(Html.fromHtml(val$description).toString());
        SpannableStringBuilder descriptionText = new SpannableStringBuilder(TextUtils.concat((String) this$2.val$role.value + "\n", spannableStringBuilder));

        val$descriptionView.setText(descriptionText);
        // The click listener gets the holder's dataIndex, the row position and the speaker id.
        val$container.setOnClickListener(this$2.this$1.new SpeakerClickListener(((EventInfoActivity.SpeakerListAdapter.SpeakerViewHolder) this$2.val$holder).dataIndex, this$2.val$position, val$speakerId));

        // At position 0 the divider goes into the view holder's container, and its visibility is
        // not changed here. Other positions add it to the header holder's footer and set its
        // visibility below.
        if (this$2.val$position == 0) {
            ((EventInfoActivity.SpeakerListAdapter.SpeakerViewHolder) this$2.val$holder).container.addView(val$divider);
        } else {
            ((EventInfoActivity.SpeakerListAdapter.SpeakerHeaderHolder) this$2.val$holder).footer.addView(val$divider);
            // only the last item shows its divider
            if (this$2.val$position == this$2.this$1.itemCount - 1) {
                // The last row is itemCount - 1; for example, with itemCount 4 only position 3
                // shows the divider, and positions 1 and 2 hide it.
                val$divider.setVisibility(0);
            } else {
                val$divider.setVisibility(8);
            }
        }
        return null;
    }
}
