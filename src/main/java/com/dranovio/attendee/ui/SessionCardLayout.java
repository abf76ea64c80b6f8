/*
 * Builds one session list card by inflating a layout and forwarding each setter to one of three
 * child sections: SessionInfoLayout for title, times, location, description, price, image and
 * child sessions; CardActionLayout for the four action buttons; and CategoryClass for the category
 * banner. Every constructor runs initViews first, so the three section references are set before
 * any setter runs. The action setters switch each button between an on state, drawn in the accent
 * colour that Color.parseColor reads from AttendeeApp.getAccentColor, and an off state drawn in
 * R.color.icon_color. Many setters hide their view with GONE on empty input rather than leaving
 * old text in place.
 */
package com.dranovio.attendee.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.EventInfoActivity;
import com.dranovio.attendee.TimeUtils;
import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.List;
import java.util.Map;

/**
 * This layout inflates a session card made of an info section, an action section and a category banner.
 */

public class SessionCardLayout extends LinearLayout {

    /**
     * The info section. It is public so outside code can reach its views, and most setters here
     * write to it.
     */
    public SessionInfoLayout infoLayout;
    /**
     * Hosts action buttons one to four; each setXAction method below picks the icon, colour and
     * label for one of them.
     */
    private CardActionLayout actionLayout;
    private CategoryClass categoryLayout;

    public SessionCardLayout(Context context) {
        super(context);
        initViews(context);
    }

    public SessionCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SessionCardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SessionCardLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Inflates with attachToRoot true, so the card's views become children of this LinearLayout
     * and findViewById can find the three sections. The casts throw ClassCastException if the
     * layout uses other view types under these ids.
     */
    private void initViews(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.session_list_item_card_layout, this, true);
        infoLayout = (SessionInfoLayout) findViewById(R.id.sessionDetailCardInfoLayout);
        actionLayout = (CardActionLayout) findViewById(R.id.sessionDetailCardActionLayout);
        categoryLayout = (CategoryClass) findViewById(R.id.sessionCategoryLayout);
    }

    /**
     * Delegates to SessionInfoLayout.setSecondaryTextLabel, which also resets the colour to dark
     * gray and hides the line on empty text.
     */
    public void setSecondaryText(String str){
        infoLayout.setSecondaryTextLabel(str);

    }
    public void  setSessionLocation(String str){
        infoLayout.setLocation(str);
    }
    public  void setTitle(SpannableStringBuilder builder){
        infoLayout.setName(builder);
    }
    public  void setTitle(String str){
        infoLayout.setName(str);
    }

    /** The title drawn in the given colour. */
    public void setTitle(String str, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(str);
        builder.setSpan(new android.text.style.ForegroundColorSpan(color), 0, builder.length(), 0);
        setTitle(builder);
    }

    /**
     * descriptionText is the same view that setSpeakers and setDescription fill, so this hides
     * whichever of them was shown.
     */
    public final void hideSessionDescription(){
        infoLayout.getSessionDescription().setVisibility(GONE);
    }

    /**
     * Shows the price only for a one-item list with a positive price. The value goes through
     * Java's double-to-string conversion, so 12.5 shows "Price: $12.5" and 12 shows "Price:
     * $12.0". A zero or negative price, or any listSize other than 1, hides the label.
     */
    public final void setPrice(int listSize, double priceX){
        final SessionInfoLayout info = infoLayout;
        if(listSize == 1 && priceX > 0.0){
            info.rateText.setText("Price: $" + priceX);
            info.rateText.setVisibility(View.VISIBLE);
        }else{
            info.rateText.setVisibility(View.GONE);
        }
    }

    /**
     * Method to set the three action listener
     */
    public final void setActionThreeListener(int listSize, OnClickListener listener){
        actionLayout.setActionThreeListener(listSize,listener);
    }
    /**
     * Sets action two as a schedule status. An empty list with isColored shows the alert icon and
     * the conflicted string in the icon colour, and Title is not used. Otherwise a positive
     * listSize shows the added icon in the accent colour, and zero without colouring shows the
     * plain icon; both of these use Title as the label.
     */
    public final void setSessionStatus(int listSize, String Title,boolean isColored){
        if(listSize == 0 && isColored){
            actionLayout.setActionTwoIcon(getResources().getString(R.string.fa_alert),getResources().getColor(R.color.icon_color));
            actionLayout.setColorActionTwo(getResources().getColor(R.color.icon_color));
            actionLayout.setTextActionTwo(getResources().getString(R.string.conflicted));

        }
        else{

            if(listSize > 0) {
                actionLayout.setActionTwoIcon(getResources().getString(R.string.fa_my_session_added), Color.parseColor(AttendeeApp.getAccentColor()));
                actionLayout.setColorActionTwo(Color.parseColor(AttendeeApp.getAccentColor()));
            }
            else {
                actionLayout.setActionTwoIcon(getResources().getString(R.string.fa_my_session), getResources().getColor(R.color.icon_color));
                actionLayout.setColorActionTwo(getResources().getColor(R.color.icon_color));
            }
            actionLayout.setTextActionTwo(Title);

        }
    }
    /**
     * Fills up to three child-session rows from the cursor, reading the "uid" and "name" columns
     * of each row, then closes the cursor; a null cursor is left alone. Rows one and two get a
     * name and a click handler, and the third slot shows how many rows remain, so a five-row
     * cursor shows two names and "+3 sessions". Rows after the third are still visited but change
     * nothing.
     */
    public final void bindAttendees(Cursor mAttendeeCursor, final Activity activity){
        final SessionInfoLayout info = infoLayout;
        if(mAttendeeCursor != null) {
            if(mAttendeeCursor.getCount() > 0){
                // moveToFirst before the do-while makes the first row readable; the loop then
                // advances with moveToNext until it returns false.
                mAttendeeCursor.moveToFirst();
                info.childSessionLayout.setVisibility(View.VISIBLE);
                int ccount = 0;
                do {
                    // uid is final because the click listener built below captures it, so each
                    // row's listener keeps its own uid.
                    final String uid = mAttendeeCursor.getString(mAttendeeCursor.getColumnIndex("uid"));
                    String name = mAttendeeCursor.getString(mAttendeeCursor.getColumnIndex("name"));
                    switch (ccount) {
                        case 0:
                            info.session1Label.setText(name);
                            info.session1Label.setVisibility(View.VISIBLE);
                            info.session1Label.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Finishes the calling activity, then opens EventInfoActivity
                                    // with this child's uid in the "session_uid" extra, so the
                                    // current screen is not left behind the new one.
                                    activity.finish();
                                    Intent i = new Intent(info.context, EventInfoActivity.class);
                                    i.putExtra("session_uid", uid);
                                    info.context.startActivity(i);

                                }
                            });
                            break;
                        case 1:
                            info.session2Label.setText(name);
                            info.session2Label.setVisibility(View.VISIBLE);
                            info.session2Label.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.finish();
                                    Intent i = new Intent(info.context, EventInfoActivity.class);
                                    i.putExtra("session_uid", uid);
                                    info.context.startActivity(i);
                                }
                            });
                            break;
                        case 2:
                            // Two names are already shown, so the remainder is the row count minus
                            // two.
                            int size = mAttendeeCursor.getCount() - 2;
                            info.sessionXLabel.setText("+" + size + " sessions");
                            info.sessionXLabel.setVisibility(View.VISIBLE);
                            break;
                    }


                    ccount++;
                } while (mAttendeeCursor.moveToNext());
            }else{
                info.childSessionLayout.setVisibility(View.GONE);
            }
            // Closed here, so the caller must not read the cursor after this call.
            mAttendeeCursor.close();
        }
    }

    /**
     * Shows "label: names", and "+n" for the speakers beyond the one named: ("Speakers", "Ann Lee",
     * 3) gives "Speakers: Ann Lee +2".
     */
    public final void setSpeakers(String label, String names, int count) {
        infoLayout.descriptionText.setText(label + ": " + names + (count > 1 ? " +" + (count - 1) : ""));
        infoLayout.descriptionText.setVisibility(View.VISIBLE);
    }

    public final void hideSpeakers() {
        infoLayout.descriptionText.setVisibility(View.GONE);
    }

    /**
     * Lists child sessions by title: the first two, then a count of the rest. An empty list hides
     * the child section.
     */
    public final void setChildItems(List<String> titles) {
        final SessionInfoLayout info = infoLayout;
        info.childSessionLayout.setVisibility(titles.isEmpty() ? View.GONE : View.VISIBLE);
        info.session1Label.setVisibility(titles.size() > 0 ? View.VISIBLE : View.GONE);
        info.session2Label.setVisibility(titles.size() > 1 ? View.VISIBLE : View.GONE);
        info.sessionXLabel.setVisibility(titles.size() > 2 ? View.VISIBLE : View.GONE);
        if (titles.size() > 0) {
            info.session1Label.setText(titles.get(0));
        }
        if (titles.size() > 1) {
            info.session2Label.setText(titles.get(1));
        }
        if (titles.size() > 2) {
            info.sessionXLabel.setText("+" + (titles.size() - 2) + " sessions");
        }
    }

    /**
     * Works like setSecondaryText but with a colour chosen by the caller; empty or null text hides
     * the line.
     */
    public final void setSecondaryTextColored(String text, int color){
        final SessionInfoLayout info = infoLayout;
        if(!TextUtils.isEmpty(text)){
            info.secondaryText.setText(text);
            info.secondaryText.setTextColor(color);
            info.secondaryText.setVisibility(View.VISIBLE);
        }else {
            info.secondaryText.setVisibility(View.GONE);
        }
    }



    /**
     * Builds the description from the first string in bold, a newline and the group text. When
     * line is above 1 it also adds a newline and the "more" string, coloured with the primary
     * colour.
     */
    public final void setDescription(String string, String group, int line){
        final SessionInfoLayout info = infoLayout;
        String more_txt = info.getResources().getString(R.string.more);
        SpannableStringBuilder ss;
        if(line > 1) {
            ss = new SpannableStringBuilder(string + "\n" + group + "\n" + more_txt);

            ForegroundColorSpan foreGroundClickableText = new ForegroundColorSpan(info.getResources().getColor(R.color.primary_color));

            // start points at the newline after group, so the colour span also covers that
            // newline. Example: string "Intro" (5) and group "Track A" (7) give start 5+1+7 = 13
            // and moreStart 14; with a four-character more text the span runs from 13 to 18, the
            // end of the text.
            int start = string.length() + "\n".length() + group.length();
            int moreStart = start + "\n".length();
            ss.setSpan(foreGroundClickableText, start, moreStart + more_txt.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }else{
            ss = new SpannableStringBuilder(string + "\n" + group);
        }
        if(!TextUtils.isEmpty(ss)){
            // Bold covers only the first string, from index 0 to string.length().
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, string.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // Turns off ellipsizing on the view before the new text is set.
            info.descriptionText.setEllipsize(null);
            info.descriptionText.setText(ss);
            info.descriptionText.setVisibility(View.VISIBLE);
        }else{
            info.descriptionText.setVisibility(View.GONE);
        }
    }

    /**
     * Formats a session's time span for the two date labels. The day part uses the pattern "E, MMM
     * dd," (weekday, short month, two-digit day, trailing comma) in US locale and the TimeUtils
     * time zone, and the times come from TimeUtils.formatTime.
     */
    public final void setDateRange(Date startDate, Date endDate){
        final SessionInfoLayout info = infoLayout;

        Calendar cal = TimeUtils.getCalendar();
        cal.setTime(startDate);

        String stime = TimeUtils.formatTime(AttendeeApp.getAppContext(),startDate.getTime());
        int sd = cal.get(Calendar.DATE);

        SimpleDateFormat df = new SimpleDateFormat("E, MMM dd,", Locale.US);
        df.setTimeZone(TimeUtils.getTimeZone());

        String sstr = df.format(cal.getTime());

        cal.setTime(endDate);
        String etime = TimeUtils.formatTime(AttendeeApp.getAppContext(),endDate.getTime());

        int end_date = cal.get(Calendar.DATE);
        // Only the day-of-month fields are compared. When they differ, start and end go on
        // separate labels, each with its own day text. When they match, one label shows the day
        // followed by "start-end" times and the end label is hidden.
        if (sd != end_date) {
            // df formats endDate directly; the calendar was only needed to read its day of month.
            String estr = df.format(endDate);
            info.startDateLabel.setText(sstr + " " + stime);
            info.endDateLabel.setText(estr + " " + etime);
        } else {
            info.startDateLabel.setText(sstr + " " + stime + "-" + etime);
            info.endDateLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Action three shows a filled note icon in the accent colour when is_added is true, otherwise
     * a hollow one in the icon colour; the label is Title either way.
     */
    public final void setNoteAction(boolean is_added,String Title) {
        if(is_added){
            actionLayout.setActionThreeIcon(getResources().getString(R.string.fa_note), Color.parseColor(AttendeeApp.getAccentColor()));
            actionLayout.setColorActionThree(Color.parseColor(AttendeeApp.getAccentColor()));
        }else{
            actionLayout.setActionThreeIcon(getResources().getString(R.string.fa_notes_hollow),getResources().getColor(R.color.icon_color));
            actionLayout.setColorActionThree(getResources().getColor(R.color.icon_color));
        }
        actionLayout.setTextActionThree(Title);
    }

    /**
     * Action one is the rate button. When show is false it is hidden, and its icon and label keep
     * their earlier values.
     */
    public final void setRateAction(boolean is_added,String Title,boolean show){
        if(show){
            actionLayout.setTextActionOne(Title);
            if(is_added){
                actionLayout.setActionOneIcon(getResources().getString(R.string.fa_rate_on),Color.parseColor(AttendeeApp.getAccentColor()));
                actionLayout.setColorActionOne(Color.parseColor(AttendeeApp.getAccentColor()));
            }else{
                actionLayout.setActionOneIcon(getResources().getString(R.string.fa_rate_off),getResources().getColor(R.color.icon_color));
                actionLayout.setColorActionOne(getResources().getColor(R.color.icon_color));
            }
            actionLayout.actionOne.setVisibility(VISIBLE);
        }else{
            actionLayout.actionOne.setVisibility(GONE);
        }

    }
    /**
     * Action two adds the session to or removes it from My Schedule; added is 1 when it is in. When
     * show is false, action two is hidden.
     */
    public final void setMyScheduleAction(int added, String title, boolean show) {
        if (show) {
            actionLayout.setTextActionTwo(title);
            if (added == 1) {
                actionLayout.setActionTwoIcon(getResources().getString(R.string.fa_my_session_added), Color.parseColor(AttendeeApp.getAccentColor()));
                actionLayout.setColorActionTwo(Color.parseColor(AttendeeApp.getAccentColor()));
            } else {
                actionLayout.setActionTwoIcon(getResources().getString(R.string.fa_add), getResources().getColor(R.color.icon_color));
                actionLayout.setColorActionTwo(getResources().getColor(R.color.icon_color));
            }
            actionLayout.actionTwo.setVisibility(VISIBLE);
        } else {
            actionLayout.actionTwo.setVisibility(GONE);
        }
    }

    /**
     * The banner keeps the visibility the layout gives it until this call makes it visible.
     */
    public final void showCategory() {
        categoryLayout.setVisibility(VISIBLE);
    }
    public final void setActionOneListener(int listSize, OnClickListener listener){
        actionLayout.setActionOneListener(listSize, listener);
    }
    /**
     * Passes the first four map entries, in the map's iteration order, to banner slots one to
     * four; later entries are skipped because the switch has no case for them. A key with a null
     * Link gets the fixed string "#0B365E" as url and a null image url. An empty map changes
     * nothing.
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
    /**
     * Action four shows the remove-from-calendar icon in the accent colour when is_added is true,
     * otherwise the add-to-calendar icon in the icon colour; Title is always the label.
     */
    public final void setCalendarAction(boolean is_added,String Title) {
        if(is_added){
            actionLayout.setActionFourIcon(getResources().getString(R.string.fa_remove_from_calendar), Color.parseColor(AttendeeApp.getAccentColor()));
            actionLayout.setColorActionFour(Color.parseColor(AttendeeApp.getAccentColor()));
        }else{
            actionLayout.setActionFourIcon(getResources().getString(R.string.fa_add_to_calendar),getResources().getColor(R.color.icon_color));
            actionLayout.setColorActionFour(getResources().getColor(R.color.icon_color));
        }
        actionLayout.setTextActionFour(Title);
    }

    public final void setActionTwoListener(int listSize, OnClickListener listener) {
        actionLayout.setActionTwoListener(listSize, listener);
    }
    public final void setActionFourListener(int listSize, OnClickListener listener) {
        actionLayout.setActionFourListener(listSize, listener);
    }
    /**
     * Loads the image through ImageLoader only for a non-empty url; otherwise the image view is
     * hidden so the card keeps no space for it.
     */
    public final void setImage(String imageUrl) {
        final SessionInfoLayout info = infoLayout;
        if(!TextUtils.isEmpty(imageUrl)){
            ImageLoader.loadImage(imageUrl, info.sessionImage);
            info.sessionImage.setVisibility(View.VISIBLE);
        }else{
            info.sessionImage.setVisibility(View.GONE);
        }
    }
    /**
     * Stores listSize as the main layout's tag, so the shared listener can read it back with
     * getTag on the clicked view.
     */
    public final void setMainLayoutClickListener(int listSize, OnClickListener listener){
        final SessionInfoLayout info = infoLayout;
        info.mainLayout.setTag(listSize);
        info.mainLayout.setOnClickListener(listener);
    }
    public ImageView getImageView(){
        return infoLayout.getImageView();
    }
    public TextView getSecondaryText(){
        return infoLayout.getSecondaryTextLabel();
    }


}
