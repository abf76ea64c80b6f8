/*
 * Builds a speaker list card. It inflates the card layout and keeps references to the info
 * section, the category banner and three AttendeeButton views. Title and secondary-text setters
 * are forwarded to SpeakerInfoLayout. The buttons are public, so callers attach listeners and set
 * their state directly, and this class only recolours the add button. setBannerCategory fills the
 * banner the same way as the session card.
 */
package com.dranovio.attendee.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.dranovio.attendee.model.Link;
import com.dranovio.csattendee.e685a.R;

import java.util.Map;

/**
 * This class will inflate a layout for a speaker card
 */
public class SpeakerCardLayout extends LinearLayout {

    public SpeakerInfoLayout infoLayout;
    public AttendeeButton rateButton,noteButton,addButton;
    /**
     * Stored in initViews before inflation; no other method here reads it.
     */
    private Context context;
    private CategoryClass categoryLayout;

    public SpeakerCardLayout(Context context) {
        super(context);
        initViews(context);
    }

    public SpeakerCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SpeakerCardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SpeakerCardLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Inflates with attachToRoot true, then looks up views by id; the casts require the layout to
     * use these view types under these ids.
     */
    private void initViews(final Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.speaker_list_item_card_layout, this, true);
        infoLayout = (SpeakerInfoLayout) findViewById(R.id.speakerDetailCardInfoLayout);
        categoryLayout = (CategoryClass) findViewById(R.id.speakerCategoryLayout);
        addButton = (AttendeeButton) findViewById(R.id.addButton);
        rateButton = (AttendeeButton) findViewById(R.id.rateButton);
        noteButton = (AttendeeButton) findViewById(R.id.noteButton);
    }


    public void setSecondaryText(String str){
        infoLayout.setSecondaryTextView(str);
    }
    public void setSecondaryText(SpannableStringBuilder stringBuilder){
        infoLayout.setSecondaryTextView(stringBuilder);
    }
    public  void setTitle(String str){
        infoLayout.setName(str);
    }
    public  void setTitle(SpannableStringBuilder builder){
        infoLayout.setName(builder);
    }


    /**
     * Passes n to the add button's setDrawableColor; the text colour is set separately through
     * setAddButtonTextColor.
     */
    public void setAddButtonIconColor(int n) {
        this.addButton.setDrawableColor(n);
    }

    public void setAddButtonTextColor(int n) {
        this.addButton.setTextColor(n);
    }


    /**
     * Passes the first four entries, in the map's iteration order, to banner slots one to four,
     * and drops later entries. A null Link gets "#0B365E" as url and a null image url. An empty
     * map changes nothing.
     */
    public void setBannerCategory(Map<String,Link> category) {
        int count = 1;
        for(String key : category.keySet()){
            switch (count){
                case 1:
                    categoryLayout.setOne(key,category.get(key)==null?"#0B365E":category.get(key).url,category.get(key) == null?null:category.get(key).imageUrl);
                    break;
                case 2:
                    categoryLayout.setTwo(key,category.get(key)==null?"#0B365E":category.get(key).url,category.get(key) == null?null:category.get(key).imageUrl);
                    break;
                case 3:
                    categoryLayout.setThree(key,category.get(key)==null?"#0B365E":category.get(key).url,category.get(key) == null?null:category.get(key).imageUrl);
                    break;
                case 4:
                    categoryLayout.setFour(key,category.get(key)==null?"#0B365E":category.get(key).url,category.get(key) == null?null:category.get(key).imageUrl);
                    break;
            }
            count++;
        }
    }

}
