/*
 * Compound view that inflates speaker_info_layout into itself and exposes a title, a subtitle and
 * a list of "label: value" lines. Every constructor calls init, so the child views are found
 * however the view is created. The String title setter and both subtitle setters hide their view
 * when given empty text, while the SpannableStringBuilder title setter leaves visibility
 * unchanged.
 */
package com.dranovio.attendee.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranovio.csattendee.e685a.R;


public class SpeakerInfoLayout extends RelativeLayout {

    private TextView titleView;
    private TextView subTitleView;
    public ImageView imageView;
    public LinearLayout speakersLayout;
    public LinearLayout mainLayout;
    private LinearLayout speakerNameListLayout;
    private TextView speakerTitleLabel;
    private Context context;


    public SpeakerInfoLayout(Context context) {
        super(context);
        init(context);
    }

    public SpeakerInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SpeakerInfoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    /**
     * This four-argument RelativeLayout constructor exists only from API 21.
     */
    @TargetApi(21)
    public SpeakerInfoLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {


        // Stored for creating the TextViews in addItem.
        this.context = context;
        // attachToRoot true makes the inflated views children of this layout, so the findViewById
        // calls below search them.
        LayoutInflater.from(context).inflate(R.layout.speaker_info_layout, this, true);

        // Each of these ids must exist in speaker_info_layout, or its field is null.
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        titleView = (TextView) findViewById(R.id.cardItemTitleView);
        subTitleView = (TextView) findViewById(R.id.cardItemSubTitleView);
        imageView = (ImageView) findViewById(R.id.cardItemImageView);

        speakersLayout = (LinearLayout) findViewById(R.id.speakersLayout);
        speakerNameListLayout=(LinearLayout)findViewById(R.id.speakerNameListLayout);
        speakerTitleLabel=(TextView)findViewById(R.id.speakerTitleLabel);

    }


    /** Adds a "label: value" line to the speaker's details; bold sets the label in bold. */
    public void addItem(String label, String value, boolean bold) {
        TextView item = new TextView(context);
        // For example, addItem("Room", "B12", true) shows "Room: B12" with "Room" in bold. With an
        // empty or null value only the label appears.
        SpannableStringBuilder text = new SpannableStringBuilder(label);
        if (bold) {
            text.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, label.length(), 0);
        }
        if (!TextUtils.isEmpty(value)) {
            text.append(": ").append(value);
        }
        item.setText(text);
        // Lines are added to speakersLayout and accumulate; this class never removes them.
        speakersLayout.addView(item);
    }

    public void setName(SpannableStringBuilder name) {
        // An empty or null name leaves the current text and visibility as they were.
        if (!TextUtils.isEmpty(name))
            titleView.setText(name);
    }

    public void setName(String name) {
        // Unlike the spannable overload, this one also shows or hides the title.
        if (!TextUtils.isEmpty(name)) {
            titleView.setText(name);
            titleView.setVisibility(View.VISIBLE);
            return;
        }
        titleView.setVisibility(View.GONE);
    }


    public void setSecondaryTextView(SpannableStringBuilder text) {
        // Empty or null text hides the subtitle instead of clearing it.
        if (!TextUtils.isEmpty(text)) {
            subTitleView.setText(text);
            subTitleView.setVisibility(View.VISIBLE);
            return;
        }
        subTitleView.setVisibility(View.GONE);

    }

    public void setSecondaryTextView(String text) {
        // Same show-or-hide rule as the spannable overload.
        if (!TextUtils.isEmpty(text)) {
            subTitleView.setText(text);
            subTitleView.setVisibility(View.VISIBLE);
            return;
        }
        subTitleView.setVisibility(View.GONE);

    }
}
