/*
 * Builds one speaker card per remaining row of the activity's cursor, as a continuation of some
 * earlier task. For each row it inflates a card, styles the rate, notes and my-speakers buttons
 * from the row's flags, wires their click listeners, and then starts a chain off parentTask. In
 * that chain, SpeakerMapCallback builds the category map in the background and
 * CategoryFillCallback fills the category view. SpeakerQueryCallback then queries the speaker's
 * additional info, SpeakerNameCallback reads title, prefix and suffix into the shared captures,
 * and SpeakerDetailCallback receives the card's views on the UI thread. The counter capture is
 * state shared by every row.
 */
package com.dranovio.attendee;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranovio.attendee.ui.AttendeeButton;
import com.dranovio.attendee.ui.CategoryClass;
import com.dranovio.csattendee.e685a.R;

final class SpeakerCardBinder implements bolts.Continuation {
    /**
     * Shared Integer count of cards built so far, read and incremented once per cursor row; the
     * value 1 decides which card gets the speakers heading.
     */
    final bolts.Capture counter;
    final RecyclerView.ViewHolder holder;
    final int position;
    /**
     * Every per-row chain is started from this task, so each row's map-building step waits for it
     * to finish.
     */
    final bolts.Task parentTask;
    /**
     * Shared by every card this binder starts: SpeakerNameCallback writes the formatted title
     * here, and prefixRef and suffixRef likewise, so each row's chain overwrites what an earlier
     * row stored.
     */
    final bolts.Capture nameRef;
    final bolts.Capture prefixRef;
    final bolts.Capture suffixRef;
    final EventInfoActivity.SpeakerListAdapter adapter;

    SpeakerCardBinder(EventInfoActivity.SpeakerListAdapter speakerListAdapter, bolts.Capture counter, RecyclerView.ViewHolder viewHolder, int position, bolts.Task task, bolts.Capture nameRef, bolts.Capture prefixRef, bolts.Capture suffixRef) {
        this.adapter = speakerListAdapter;
        this.counter = counter;
        this.holder = viewHolder;
        this.position = position;
        this.parentTask = task;
        this.nameRef = nameRef;
        this.prefixRef = prefixRef;
        this.suffixRef = suffixRef;
    }

    @Override
    public final Object then(bolts.Task task) {
        // Walks the activity's cursor from its current row to the end. The cursor must already sit
        // on a valid row, because the first pass reads it before any move.
        do {
            // counter.get() must already hold an Integer. It counts the cards built so far.
            int count = (Integer) this.counter.get();
            // A fresh view with no parent is inflated for every row, so nothing is reused between
            // cards.
            View inflate = ((LayoutInflater) this.adapter.activity.getSystemService("layout_inflater")).inflate(R.layout.event_info_additional_view, null);
            LinearLayout linearLayout = (LinearLayout) inflate.findViewById(R.id.event_info_additonal_detail_layout);
            RelativeLayout relativeLayout = (RelativeLayout) inflate.findViewById(R.id.card_info_main_layout);
            AttendeeButton rateButton = (AttendeeButton) inflate.findViewById(R.id.speaker_rateButton);
            AttendeeButton noteButton = (AttendeeButton) inflate.findViewById(R.id.speaker_noteButton);
            AttendeeButton addButton = (AttendeeButton) inflate.findViewById(R.id.speaker_addButton);
            CategoryClass categoryClass = (CategoryClass) inflate.findViewById(R.id.speakerCategoryLayout);
            // 8 is View.GONE and 0 is View.VISIBLE, so the detail layout starts hidden, and the
            // rate button shows only when the activity has rating enabled.
            linearLayout.setVisibility(8);
            ImageView imageView = (ImageView) inflate.findViewById(R.id.cardItemImageView);
            TextView titleView = (TextView) inflate.findViewById(R.id.cardItemTitleView);
            TextView subTitleView = (TextView) inflate.findViewById(R.id.cardItemSubTitleView);
            rateButton.setText(this.adapter.activity.getResources().getString(R.string.rate));
            noteButton.setText(this.adapter.activity.getResources().getString(R.string.notes));
            addButton.setText(this.adapter.activity.getResources().getString(R.string.mySpeakers));
            if (this.adapter.activity.rateEnabled) {
                rateButton.setVisibility(0);
            } else {
                rateButton.setVisibility(8);
            }
            // Values are read by column name on every row and handed to the callbacks now, because
            // the loop may advance the cursor before the chained tasks run.
            String speakerUid = this.adapter.activity.cursor.getString(this.adapter.activity.cursor.getColumnIndex("uid"));
            String firstName = this.adapter.activity.cursor.getString(this.adapter.activity.cursor.getColumnIndex("firstName"));
            String lastName = this.adapter.activity.cursor.getString(this.adapter.activity.cursor.getColumnIndex("lastName"));
            String company = this.adapter.activity.cursor.getString(this.adapter.activity.cursor.getColumnIndex("company"));
            // Integer flags count as set only when greater than zero, so 0 or a negative value
            // means off.
            boolean mine = this.adapter.activity.cursor.getInt(this.adapter.activity.cursor.getColumnIndex("mine")) > 0;
            boolean noteAdded = this.adapter.activity.cursor.getInt(this.adapter.activity.cursor.getColumnIndex("isNoteAdded")) > 0;
            boolean rateAdded = this.adapter.activity.cursor.getInt(this.adapter.activity.cursor.getColumnIndex("isRateAdded")) > 0;
            String photoUrl = this.adapter.activity.cursor.getString(this.adapter.activity.cursor.getColumnIndex("photoUrl"));
            // All three buttons follow one pattern. When the flag is set, they get the accent
            // color parsed from AttendeeApp's color string and the filled or on icon; otherwise
            // they get the icon_color resource and the hollow or off icon.
            if (mine) {
                addButton.setDrawableColor(Color.parseColor(AttendeeApp.getAccentColor()));
                addButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
                addButton.setIconTop(this.adapter.activity.getString(R.string.fa_my_session_added), this.adapter.activity.getApplicationContext());
            } else {
                addButton.setDrawableColor(this.adapter.activity.getResources().getColor(R.color.icon_color));
                addButton.setTextColor(this.adapter.activity.getResources().getColor(R.color.icon_color));
                addButton.setIconTop(this.adapter.activity.getString(R.string.fa_my_session), this.adapter.activity.getApplicationContext());
            }
            if (noteAdded) {
                noteButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
                noteButton.setDrawableColor(Color.parseColor(AttendeeApp.getAccentColor()));
                noteButton.setIconTop(this.adapter.activity.getString(R.string.fa_note), this.adapter.activity.getApplicationContext());
            } else {
                noteButton.setTextColor(this.adapter.activity.getResources().getColor(R.color.icon_color));
                noteButton.setDrawableColor(this.adapter.activity.getResources().getColor(R.color.icon_color));
                noteButton.setIconTop(this.adapter.activity.getString(R.string.fa_notes_hollow), this.adapter.activity.getApplicationContext());
            }
            if (rateAdded) {
                rateButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
                rateButton.setDrawableColor(Color.parseColor(AttendeeApp.getAccentColor()));
                rateButton.setIconTop(this.adapter.activity.getString(R.string.fa_rate_on), this.adapter.activity.getApplicationContext());
            } else {
                rateButton.setTextColor(this.adapter.activity.getResources().getColor(R.color.icon_color));
                rateButton.setDrawableColor(this.adapter.activity.getResources().getColor(R.color.icon_color));
                rateButton.setIconTop(this.adapter.activity.getString(R.string.fa_rate_off), this.adapter.activity.getApplicationContext());
            }
            // Any holder that is not a SpeakerViewHolder is cast to SpeakerHeaderHolder, so only
            // these two holder types work here. Each button gets its own listener built from the
            // same item, position and speaker uid.
            if (this.holder instanceof EventInfoActivity.SpeakerListAdapter.SpeakerViewHolder) {
                rateButton.setOnClickListener(this.adapter.new SpeakerClickListener(((EventInfoActivity.SpeakerListAdapter.SpeakerViewHolder) this.holder).item, this.position, speakerUid));
                noteButton.setOnClickListener(this.adapter.new SpeakerClickListener(((EventInfoActivity.SpeakerListAdapter.SpeakerViewHolder) this.holder).item, this.position, speakerUid));
                addButton.setOnClickListener(this.adapter.new SpeakerClickListener(((EventInfoActivity.SpeakerListAdapter.SpeakerViewHolder) this.holder).item, this.position, speakerUid));
            } else {
                rateButton.setOnClickListener(this.adapter.new SpeakerClickListener(((EventInfoActivity.SpeakerListAdapter.SpeakerHeaderHolder) this.holder).item, this.position, speakerUid));
                noteButton.setOnClickListener(this.adapter.new SpeakerClickListener(((EventInfoActivity.SpeakerListAdapter.SpeakerHeaderHolder) this.holder).item, this.position, speakerUid));
                addButton.setOnClickListener(this.adapter.new SpeakerClickListener(((EventInfoActivity.SpeakerListAdapter.SpeakerHeaderHolder) this.holder).item, this.position, speakerUid));
            }
            // The counter is checked before the increment below. With a counter starting at 0, the
            // second card built (count 1) shows the speakers heading; with a counter starting at
            // 1, the first card does.
            if (((Integer) this.counter.get()).intValue() == 1) {
                TextView otherTagView = (TextView) inflate.findViewById(R.id.session_detail_other_tag);
                otherTagView.setText(this.adapter.activity.getResources().getString(R.string.speakers));
                otherTagView.setVisibility(0);
            }
            // Stores the value read at the top plus one, which matches the current value because
            // nothing else in this loop changes the counter.
            this.counter.set(count + 1);
            // Build the category map and load additional info in the background, then fill the card on the UI thread
            this.parentTask.continueWithTask(new SpeakerMapCallback(this, mine, rateAdded, noteAdded, speakerUid), bolts.Task.BACKGROUND_EXECUTOR).continueWithTask(new CategoryFillCallback(this, categoryClass)).continueWithTask(new SpeakerQueryCallback(this, speakerUid)).continueWithTask(new SpeakerNameCallback(this), bolts.Task.BACKGROUND_EXECUTOR).continueWithTask(new SpeakerDetailCallback(this, titleView, firstName, lastName, photoUrl, imageView, speakerUid, company, subTitleView, relativeLayout, inflate), bolts.Task.UI_THREAD_EXECUTOR);
        } while (this.adapter.activity.cursor.moveToNext());
        // Returns at once, and the per-row chains started above complete later on their own
        // executors.
        return null;
    }
}
