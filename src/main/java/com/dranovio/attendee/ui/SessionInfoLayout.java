/*
 * Holds the views of a session's info section. It inflates the session info layout into itself and
 * looks up the title, price, secondary line, description, image, date, location and child-session
 * views once. It exposes them through package-private fields, which SessionCardLayout writes
 * directly, and through a few getters and setters. The location and secondary-text setters hide
 * their view on empty input, while the title setters leave the earlier title in place.
 */
package com.dranovio.attendee.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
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

public class SessionInfoLayout extends RelativeLayout{
    LinearLayout mainLayout;
    private TextView titleText;
    TextView descriptionText,rateText,secondaryText;
    FontAwesomeTextView startDateLabel,endDateLabel;
    private FontAwesomeTextView locationLabel;
    ImageView sessionImage;
    /**
     * Kept so that click handlers built in SessionCardLayout.bindAttendees can create intents and
     * start activities.
     */
    Context context;
    public LinearLayout childSessionLayout;
    TextView session1Label,session2Label,sessionXLabel;

    public SessionInfoLayout(Context context) {
        super(context);
        initViews(context);
    }

    public SessionInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SessionInfoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SessionInfoLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Stores the context, then inflates with attachToRoot true so the lookups below find the
     * inflated views inside this layout.
     */
    private void initViews(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.session_info_layout, this, true);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        titleText = (TextView) findViewById(R.id.primary_session_title_textview);
        rateText = (TextView) findViewById( R.id.rate_txt);
        secondaryText = (TextView) findViewById(R.id.session_detail_part_session);
        descriptionText = (TextView) findViewById(R.id.secondary_session_title_textview);
        sessionImage = (ImageView) findViewById(R.id.session_imageview);
        startDateLabel = (FontAwesomeTextView) findViewById( R.id.session_date_label);
        endDateLabel= (FontAwesomeTextView) findViewById(R.id.session_end_date_label);
        locationLabel = (FontAwesomeTextView) findViewById(R.id.session_location_label);
        childSessionLayout = (LinearLayout) findViewById(R.id.child_session_layout);
        session1Label = (TextView) findViewById( R.id.session_1_label);
        session2Label = (TextView) findViewById(R.id.session_2_label);
        sessionXLabel = (TextView) findViewById( R.id.session_x_label );
    }

    public ImageView getImageView(){
        return sessionImage;
    }

    public TextView getSecondaryTextLabel(){
        return secondaryText;
    }

    public TextView getSessionDescription(){
        return descriptionText;
    }

    public void  setLocation(String location){
        if(!TextUtils.isEmpty(location)){
            locationLabel.setText(location);
            locationLabel.setVisibility(View.VISIBLE);
        }else {
            locationLabel.setVisibility(View.GONE);
        }
    }

    /**
     * An empty or null builder is ignored, so the view keeps whatever title it already had.
     */
    public void setName(SpannableStringBuilder stringBuilder){
        if(!TextUtils.isEmpty(stringBuilder))
            titleText.setText(stringBuilder);
    }

    public void setName(String text){
        if(!TextUtils.isEmpty(text))
            titleText.setText(text);
    }

    /**
     * Resets the colour to dark gray on each non-empty call, replacing any colour set through
     * SessionCardLayout.setSecondaryTextColored on the same view.
     */
    public void setSecondaryTextLabel(String name){
        if(!TextUtils.isEmpty(name)){
            secondaryText.setText(name);
            secondaryText.setTextColor(getResources().getColor(R.color.dark_gray));
            secondaryText.setVisibility(View.VISIBLE);
        }else {
            secondaryText.setVisibility(View.GONE);
        }
    }


}
