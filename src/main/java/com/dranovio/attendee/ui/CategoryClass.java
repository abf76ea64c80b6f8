/*
 * Shows up to five colored category cells inside one inflated layout: a status cell and four
 * numbered cells. Each setter looks up three views by id: its text button, a color column and an
 * outer container. It passes them through styleBanner, which sets the text, color and optional
 * icon, then shows or hides the button and container together based on the label's length. The
 * inflated card_category_layout must contain every one of these ids, because each setter casts and
 * uses the looked-up views directly.
 */
package com.dranovio.attendee.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dranovio.csattendee.e685a.R;

/**
 * Reusable looks for Banner Category
 *
 */
public class CategoryClass extends LinearLayout {
    /**
     * Each field is assigned only by its matching setter, so it stays null until that setter has
     * run once and then holds the button it last styled.
     */
    AttendeeButton statusButton,oneButton,twoButton,threeButton,fourButton;
    public CategoryClass(Context context) {
        super(context);
        inflateLayout(context);
    }

    public CategoryClass(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public CategoryClass(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CategoryClass(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateLayout(context);
    }

    /**
     * Applies the label, text color and font padding to the button. The icon is added only for a
     * non-empty icon string. The column background is painted only when the label has two or more
     * characters, so a hidden cell keeps whatever background it had before. The color must be a
     * string Color.parseColor accepts, such as "#0B365E", or parsing throws
     * IllegalArgumentException.
     */
    private AttendeeButton styleBanner(AttendeeButton title,View layout,String row,String color,String icon){
        title.setText(row);
        title.setTextColor(Color.parseColor(color));
        title.setIncludeFontPadding(false);
        if (!TextUtils.isEmpty(icon))
            title.setIconLeftWithHexColor(icon, getContext(),color);
        if (row.length()>1)
            layout.setBackgroundColor(Color.parseColor(color));
        return title;
    }

    /**
     * Attaches the inflated children directly to this view (attachToRoot is true), which is why
     * the setters' findViewById calls on this view can reach them.
     */
    private void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.card_category_layout, this, true);
    }

    /**
     * The status cell never gets an icon, because null is passed for it. row must be non-null,
     * since both styleBanner and this method read its length.
     */
    public final void setStatus(String row,String color){
        AttendeeButton title=(AttendeeButton)findViewById(R.id.BannerCategoryStatusTxt);
        View layout=findViewById(R.id.BannerCategoryStatusCol);
        statusButton=styleBanner(title,layout,row,color,null);
        // Labels shorter than two characters count as absent. "" or "X" hides both the button and
        // its container, while "VIP" shows both.
        if (row.length()>1) {
            statusButton.setVisibility(VISIBLE);
            View browse=findViewById(R.id.BannerCategoryStatus);
            browse.setVisibility(VISIBLE);
        }
        else {
            statusButton.setVisibility(GONE);
            View browse=findViewById(R.id.BannerCategoryStatus);
            browse.setVisibility(GONE);
        }
    }

    /**
     * Follows the same pattern as setStatus for the first numbered cell, but with an optional
     * icon. setTwo through setFour repeat it with their own ids.
     */
    public final void setOne(String row,String color,String icon){
        AttendeeButton button=(AttendeeButton)findViewById(R.id.BannerCategoryOneTxt);
        View layout=findViewById(R.id.BannerCategoryOneCol);
        oneButton=styleBanner(button,layout,row,color,icon);
        if (row.length()>1) {
            oneButton.setVisibility(VISIBLE);
            View browse=findViewById(R.id.BannerCategoryOne);
            browse.setVisibility(VISIBLE);
        }else {
            oneButton.setVisibility(GONE);
            View browse=findViewById(R.id.BannerCategoryOne);
            browse.setVisibility(GONE);
        }
    }

    public final void setTwo(String row,String color,String icon){
        AttendeeButton button=(AttendeeButton)findViewById(R.id.BannerCategoryTwoTxt);
        View layout=findViewById(R.id.BannerCategoryTwoCol);
        twoButton=styleBanner(button,layout,row,color,icon);
        if (row.length()>1) {
            twoButton.setVisibility(VISIBLE);
            View browse=findViewById(R.id.BannerCategoryTwo);
            browse.setVisibility(VISIBLE);
        }else {
            twoButton.setVisibility(GONE);
            View browse=findViewById(R.id.BannerCategoryTwo);
            browse.setVisibility(GONE);
        }
    }

    public final void setThree(String row,String color,String icon){
        AttendeeButton button=(AttendeeButton)findViewById(R.id.BannerCategoryThreeTxt);
        View layout=findViewById(R.id.BannerCategoryThreeCol);
        threeButton=styleBanner(button,layout,row,color,icon);

        if (row.length()>1) {
            threeButton.setVisibility(VISIBLE);
            View browse=findViewById(R.id.BannerCategoryThree);
            browse.setVisibility(VISIBLE);
        }else {
            threeButton.setVisibility(GONE);
            View browse=findViewById(R.id.BannerCategoryThree);
            browse.setVisibility(GONE);
        }
    }

    public final void setFour(String row,String color,String icon){
        AttendeeButton button=(AttendeeButton)findViewById(R.id.BannerCategoryFourTxt);
        View layout=findViewById(R.id.BannerCategoryFourCol);
        fourButton=styleBanner(button,layout,row,color,icon);
        if (row.length()>1) {
            fourButton.setVisibility(VISIBLE);
            View browse=findViewById(R.id.BannerCategoryFour);
            browse.setVisibility(VISIBLE);
        } else {
            fourButton.setVisibility(GONE);
            View browse=findViewById(R.id.BannerCategoryFour);
            browse.setVisibility(GONE);
        }
    }

}
