/*
 * Shows one personal appointment, loaded by the id in the launching intent, and lets the user
 * edit, cancel or delete it, or add it to or remove it from the device calendar. loadAppointment
 * queries the row into the shared cursor, fills the views and picks the visible actions from the
 * status. The dialog listeners and calendar callbacks read that cursor and write changes through
 * applyValues, which updates the row by uid or id and notifies observers. Two sets of action
 * buttons share one click listener: the inline ones and a copy in the app bar that appears after
 * scrolling. While the screen is resumed, a Timer rotates a sponsor banner when there is more than
 * one sponsor.
 */
package com.dranovio.attendee;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.calendar.CalendarListener;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.ui.FontAwesomeTextView;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class PersonalAppointmentInfoActivity extends BaseToolbarActivity implements CalendarListener
{
    /**
     * Sponsor banner. BannerTimerTask posts bannerRunnable through this view, so the banner update
     * runs on the UI thread.
     */
    ImageView adImageView = null;
    /**
     * Created in onResume only when there is more than one sponsor, and cancelled and dropped in
     * onPause.
     */
    private Timer timer;
    private ContentResolver contentResolver;
    /**
     * Set in onResume and cleared in onPause; BannerTimerTask posts whatever it holds at that
     * moment.
     */
    Runnable bannerRunnable = null;
    /**
     * Dialog helper for the latest delete, cancel or remove action; reset to null on every click
     * and every menu selection.
     */
    AlertDialogHelper dialog = null;
    /**
     * Pending provider updates. applyValues adds one, applies the list and clears it, so the list
     * is empty between calls.
     */
    ArrayList<ContentProviderOperation> batch = new ArrayList<>();
    /**
     * Current appointment row, replaced on each load. The dialog listeners and calendar callbacks
     * read its columns, so it must stay positioned on the row.
     */
    Cursor cursor;
    private FontAwesomeTextView editButton, deleteButton, cancelButton, addCalendarButton;
    private FontAwesomeTextView actionEditButton, actionDeleteButton, actionCancelButton, actionAddCalendarButton;
    private View actionLayout;
    /**
     * Uid read from the loaded row; applyValues uses it as the update key whenever it is not
     * empty.
     */
    String uid;
    /**
     * Local row id taken from the intent. It is used for the query and as the fallback update key.
     */
    int appointmentId;

    /**
     * Handles clicks for both the inline and the app bar buttons. Each pair shares a view id, so
     * one switch covers both copies.
     */
    public final class ActionClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Cleared first, so the null checks below always pass and every click builds a new
            // helper.
            dialog = null;
            switch (v.getId())
            {
                case R.id.personal_appointment_edit:
                {
                    Context appContext = AttendeeApp.getAppContext();
                    AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(appContext),
                            appContext.getString(R.string.myschedule_category),
                            appContext.getString(R.string.info_click),
                            appContext.getString(R.string.edit_personal_appoinment_personal_appointment_info),
                            uid);
                    Intent intent = new Intent(PersonalAppointmentInfoActivity.this, AddPersonalAppointmentActivity.class);
                    intent.putExtra("appointment_id", appointmentId);
                    // Each date task is awaited for at most 1000 ms on the click thread. On
                    // timeout or interrupt the extra stays 0; for example, a start date not ready
                    // within a second is sent as 0.
                    bolts.Task<Long> roundedTimeInMillis = AttendeeApp.observeAppointmentStartDate();
                    long roundedTime = 0;
                    try {
                        roundedTime = roundedTimeInMillis.waitForCompletion(1000, TimeUnit.MILLISECONDS) ? roundedTimeInMillis.getResult() : 0;
                    } catch (InterruptedException e) {}
                    bolts.Task<Long> endDate = AttendeeApp.observeAppointmentEndDate();
                    long endDateInMillis = 0;
                    try {
                        endDateInMillis = endDate.waitForCompletion(1000, TimeUnit.MILLISECONDS) ? endDate.getResult() : 0;
                    } catch (InterruptedException e) {}
                    intent.putExtra("prs_appt_start_date", roundedTime);
                    intent.putExtra("prs_appt_end_date", endDateInMillis);
                    // Request code 0 is the one onActivityResult checks before showing the result
                    // toast and reloading.
                    startActivityForResult(intent, 0);
                    break;
                }
                case R.id.personal_appointment_delete:
                {
                    if (dialog == null)
                    {
                        dialog = new AlertDialogHelper(PersonalAppointmentInfoActivity.this,
                                0,
                                null,
                                R.string.delete_appointment_alert_title,
                                R.string.delete_appointment_alert_message,
                                "",
                                0,
                                R.string.yes_button,
                                R.string.no_button,
                                new DeleteAppointmentListener(PersonalAppointmentInfoActivity.this),
                                null);
                    }
                    break;
                }
                case R.id.personal_appointment_cancel:
                {
                    if (dialog == null)
                    {
                        dialog = new AlertDialogHelper(PersonalAppointmentInfoActivity.this,
                                0,
                                null,
                                R.string.cancel_appt_button,
                                R.string.cancel_appointment_alert_message,
                                "",
                                0,
                                R.string.yes_button,
                                R.string.no_button,
                                new CancelAppointmentListener(PersonalAppointmentInfoActivity.this),
                                null);
                    }
                    break;
                }
                case R.id.personal_appointment_add_calendar:
                {
                    // The calendar action needs the row. With no cursor or an empty one, the click
                    // does nothing.
                    if (cursor == null || !cursor.moveToFirst())
                        break;
                    long event_id = cursor.getLong(cursor.getColumnIndex("calendarEventId"));
                    // A stored event id above 0 means the appointment is already in the calendar,
                    // so the remove dialog is offered; an id of 0 or less leads to the add dialog.
                    if (event_id > 0)
                    {
                        // The tracked label has its (opd_id) placeholder replaced by the row's
                        // uid, or by " New Appointment" when the uid is null.
                        AnalyticsHelper.sendEvent(getTracker(),
                                getString(R.string.ui_event_category),
                                getString(R.string.button_press_action),
                                getString(R.string.remove_from_calendar_track_button).replace("(opd_id)",
                                        cursor.getString(cursor.getColumnIndex("uid")) == null ?
                                                " New Appointment" : cursor.getString(cursor.getColumnIndex("uid"))));
                        // One listener serves as both button handlers and acts only on the
                        // positive button.
                        RemoveFromCalendarListener listener = new RemoveFromCalendarListener(PersonalAppointmentInfoActivity.this);
                        dialog = new AlertDialogHelper(PersonalAppointmentInfoActivity.this,
                                0,
                                null,
                                R.string.remove_appointment_alert_title,
                                R.string.remove_appointment_alert_message,
                                "",
                                0,
                                R.string.remove_btn_text,
                                R.string.cancel_button_title,
                                listener,
                                listener);
                    } else {

                        AnalyticsHelper.sendEvent(getTracker(),
                                getString(R.string.ui_event_category),
                                getString(R.string.button_press_action),
                                getString(R.string.add_to_calendar_track_button).replace("(opd_id)",
                                        cursor.getString(cursor.getColumnIndex("uid")) == null ?
                                                " New Appointment" : cursor.getString(cursor.getColumnIndex("uid"))));
                        AddToCalendarListener listener = new AddToCalendarListener(PersonalAppointmentInfoActivity.this);
                        // Stored in addCalendarDialog rather than dialog, because
                        // AddToCalendarListener passes this helper's dialog on to the calendar
                        // manager.
                        addCalendarDialog = new AlertDialogHelper(PersonalAppointmentInfoActivity.this,
                                0,
                                null,
                                R.string.add_calendar_event_alert_title,
                                R.string.add_calendar_event_alert_message,
                                "",
                                0,
                                R.string.add,
                                R.string.cancel_button_title,
                                listener,
                                listener);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Shows the current sponsor's image in the banner, or hides the banner when there is no
     * sponsor. The sponsor is set by onResume or by BannerRunnable.
     */
    final void updateAdBanner()
    {
        if (sponsor != null) {
            adImageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(sponsor.imageUrl, adImageView);
        }
        else
            adImageView.setVisibility(View.GONE);
    }

    /**
     * Writes values to the appointment row as a one-item batch. The row is addressed by uid when
     * one is known, otherwise by the local id. For example, with an empty uid and appointmentId
     * 12, the id URI built from "12" is updated.
     */
    void applyValues(ContentValues values)
    {
        if (!TextUtils.isEmpty(uid))
            batch.add(ContentProviderOperation.newUpdate(AttendeeContract.AppointmentContract.buildUidUri(uid)).withValues(values).build());
        else
            batch.add(ContentProviderOperation.newUpdate(AttendeeContract.AppointmentContract.buildIdUri("" + appointmentId)).withValues(values).build());
        if (batch.size() > 0)
        {
            try
            {
                // applyBatch routes the operations to the provider registered under this
                // authority, so it must be the authority of the AttendeeContract URIs.
                contentResolver.applyBatch("com.dranovio.csattendee.e685a", batch);
            }
            catch (RemoteException | OperationApplicationException ex)
            {
                // On failure the error is only logged. The batch is still cleared and the change
                // notification still sent.
                ex.printStackTrace();
            }
            batch.clear();
            // Observers of the appointment content URI are told about the change. The null
            // observer excludes none, and false requests no network sync from this call.
            contentResolver.notifyChange(AttendeeContract.AppointmentContract.CONTENT_URI, null, false);
        }
    }

    /**
     * Add-to-calendar dialog helper, set only by the add branch of the click listener and read by
     * AddToCalendarListener.
     */
    AlertDialogHelper addCalendarDialog;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The application context's resolver is kept for every applyValues call.
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        adImageView = (ImageView) findViewById(R.id.ad_imageview);
        final NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.personal_appointment_nestedscroll);
        cancelButton = (FontAwesomeTextView) findViewById(R.id.personal_appointment_cancel);
        addCalendarButton = (FontAwesomeTextView) findViewById(R.id.personal_appointment_add_calendar);
        editButton = (FontAwesomeTextView) findViewById(R.id.personal_appointment_edit);
        deleteButton = (FontAwesomeTextView) findViewById(R.id.personal_appointment_delete);
        // The app bar copy of the action buttons is inflated without a parent and attached to the
        // app bar further down.
        actionLayout = LayoutInflater.from(this).inflate(R.layout.personal_appointment_action_layout, null, false);
        actionCancelButton = (FontAwesomeTextView) actionLayout.findViewById(R.id.personal_appointment_cancel);
        actionAddCalendarButton = (FontAwesomeTextView) actionLayout.findViewById(R.id.personal_appointment_add_calendar);
        actionEditButton = (FontAwesomeTextView) actionLayout.findViewById(R.id.personal_appointment_edit);
        actionDeleteButton = (FontAwesomeTextView) actionLayout.findViewById(R.id.personal_appointment_delete);
        Resources r = getResources();
        // Only three of the app bar buttons get white text; the delete button keeps its layout
        // color.
        actionCancelButton.setTextColor(r.getColor(R.color.white));
        actionEditButton.setTextColor(r.getColor(R.color.white));
        actionAddCalendarButton.setTextColor(r.getColor(R.color.white));
        ActionClickListener clickListener = new ActionClickListener();
        actionCancelButton.setOnClickListener(clickListener);
        actionEditButton.setOnClickListener(clickListener);
        actionAddCalendarButton.setOnClickListener(clickListener);
        actionDeleteButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        editButton.setOnClickListener(clickListener);
        addCalendarButton.setOnClickListener(clickListener);
        // Starts hidden; the scroll listener shows it once the inline buttons have scrolled out of
        // view.
        actionLayout.setVisibility(View.GONE);
        getAppBarLayout().addView(actionLayout);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                // show the action bar buttons once the inline actions have scrolled out of view
                boolean show = scrollView.getScrollY() > findViewById(R.id._actions_layout).getHeight()
                        + 16
                        + findViewById(R.id._name_location_layout).getHeight();
                // Fade-in lasts 300 ms and decelerates.
                AlphaAnimation inAnimation = new AlphaAnimation(0, 1);
                inAnimation.setInterpolator(new DecelerateInterpolator());
                inAnimation.setDuration(300);
                AlphaAnimation outAnimation = new AlphaAnimation(1, 0);
                outAnimation.setInterpolator(new AccelerateInterpolator());
                // Fade-out waits 1000 ms, then fades over 300 ms while accelerating.
                outAnimation.setStartOffset(1000);
                outAnimation.setDuration(300);
                AnimationSet animationSet = new AnimationSet(false);
                animationSet.addAnimation(inAnimation);
                animationSet.addAnimation(outAnimation);
                // Visibility changes only when the threshold is crossed, so repeated scroll events
                // do not restart the animation. With an actions height of 48 and a name block of
                // 120, the threshold is 184: a scrollY of 185 shows the bar, and a later scrollY
                // of 184 hides it.
                if (show && actionLayout.getVisibility() == View.GONE)
                {
                    actionLayout.setAnimation(inAnimation);
                    actionLayout.setVisibility(View.VISIBLE);
                }
                else if (!show && actionLayout.getVisibility() == View.VISIBLE)
                {
                    actionLayout.setAnimation(outAnimation);
                    actionLayout.setVisibility(View.GONE);

                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Only the last loaded cursor is closed here; earlier ones are closed when loadAppointment
        // replaces them.
        if(cursor != null)
            cursor.close();
    }


    @Override
    protected void onPause() {

        // A cancelled java.util.Timer cannot schedule new tasks, so it is dropped here and
        // onResume creates a new one.
        bannerRunnable = null;
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles only the edit screen's result, request 0 with RESULT_OK. The returned intent's
        // action string is used as the toast text, and the row is reloaded to show the edits.
        if (requestCode == 0 && resultCode == RESULT_OK)
        {
            Toast toast = Toast.makeText(this, data.getAction(), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
            loadAppointment();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Settings is shown only to logged-in users; home and help are shown every time.
        if (AttendeeApp.isLoggedIn())
            menu.findItem(R.id.settings_menu_item).setVisible(true);
        menu.findItem(R.id.home_menu_item).setVisible(true);
        menu.findItem(R.id.icon_help_menu_item).setVisible(true);
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SponsorManager.getInstance();
        // A sponsor is picked on every resume, so the banner starts fresh after each pause.
        sponsor = SponsorManager.nextSponsor();
        if (sponsor != null)
        {
            bannerRunnable = new BannerRunnable(this);
            BannerTimerTask task = new BannerTimerTask(this);
            SponsorManager.getInstance();
            // With more than one sponsor, the timer starts at once and repeats every
            // banner_rotation_duration ms. With exactly one, the banner is drawn once and not
            // rotated.
            if (SponsorManager.getSponsorCount() > 1)
            {
                if (timer == null) {
                    timer = new Timer();
                    // The task runs on the Timer thread, so it only posts bannerRunnable to the
                    // banner view.
                    timer.schedule(task, 0, getResources().getInteger(R.integer.banner_rotation_duration));
                }
            }
            else
            {
                updateAdBanner();
            }
        }
        else
            adImageView.setVisibility(View.GONE);
        // Reloading on every resume refreshes the screen after returning from another activity.
        loadAppointment();
    }

    @Override
    protected void onStart()
    {
        // The screen view is reported on every start, including returns from other screens.
        AnalyticsHelper.sendScreen(getTracker(), getString(R.string.personal_event_track_screen));
        super.onStart();
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.personal_appt_info;
    }
    @Override
    public void refreshContent(String text) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Drops any dialog helper held from an earlier action.
        dialog = null;
        switch (item.getItemId())
        {
            case R.id.settings_menu_item:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.home_menu_item:
                Intent homeIntent = new Intent(this, HomeActivity.class);
                // CLEAR_TOP returns to an existing home screen by removing the activities above
                // it, and this screen is finished too.
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                finish();
                break;
            case R.id.icon_help_menu_item:
                Intent iconsHelpIntent = new Intent(this, IconsHelpActivity.class);
                // The help screen is told which drawable to display for this screen.
                iconsHelpIntent.putExtra("resourceId", R.drawable.img_help_appt_details);
                startActivity(iconsHelpIntent);
                break;
            // The toolbar up arrow only closes this screen.
            case android.R.id.home:
                finish();
                break;
        }

        // Every item, handled or not, is reported as consumed.
        return true;
    }

    /**
     * Queries the appointment row and fills the screen from it. The id comes from the
     * personal_appointment_id extra; it defaults to -1 when the extra is absent, and then the
     * "_id=?" query is run with "-1". The query result arrives in the bolts continuation, which
     * swaps it into cursor.
     */
    private void loadAppointment() {
        appointmentId = getIntent().getIntExtra("personal_appointment_id", -1);
        new CursorQuery(AttendeeContract.AppointmentContract.CONTENT_URI, AttendeeContract.AppointmentContract.PROJECTION, "_id=?", new String[]{"" + appointmentId}, null)
                .fetch().continueWith(new bolts.Continuation<Cursor, Object>() {
            @Override
            public Object then(bolts.Task<Cursor> task) {
                // Only a completed task's result is used. The old cursor is closed unless the
                // query handed back the same object.
                if (task.isCompleted()) {
                    Cursor previous = cursor;
                    cursor = task.getResult();
                    if (previous != null && previous != cursor)
                        previous.close();
                    // When the row is missing, nothing on screen is updated, and the views keep
                    // what they showed before.
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        uid = cursor.getString(cursor.getColumnIndex("uid"));
                        long date_time = cursor.getLong(cursor.getColumnIndex("dateTime"));
                        long end_date_time = cursor.getLong(cursor.getColumnIndex("endDateTime"));
                        String date_string = cursor.getString(cursor.getColumnIndex("dateString"));
                        String description = cursor.getString(cursor.getColumnIndex("description"));
                        int status = cursor.getInt(cursor.getColumnIndex("status"));
                        long calendar_event_id = cursor.getLong(cursor.getColumnIndex("calendarEventId"));
                        getSupportActionBar().setTitle("Appointment - " + title);
                        // Every load marks the row read and dirty, including reloads after edits
                        // and calendar changes, and each such write notifies the appointment URI.
                        ContentValues values = new ContentValues();
                        values.put("read", true);
                        values.put("dirty", true);
                        applyValues(values);
                        ((TextView) findViewById(R.id.event_title_text_view)).setText(title == null ? "" : title);
                        FontAwesomeTextView date_time_tv = (FontAwesomeTextView) findViewById(R.id.event_date_time_text_view);
                        TimeUtils.getCalendar().setTime(new Date(date_time));
                        // The text is the stored date string, then the formatted start and end
                        // times joined by a dash.
                        date_time_tv.setText(date_string + ", " + TimeUtils.formatTime(AttendeeApp.getAppContext(), date_time) + " - " + TimeUtils.formatTime(AttendeeApp.getAppContext(), end_date_time));
                        TextView eventDescription = (TextView) findViewById(R.id.event_description_text_view);
                        CardView descCard = (CardView) findViewById(R.id.personal_appointment_desc_card);
                        // The description card is hidden when the text is null or empty.
                        if (!TextUtils.isEmpty(description))
                        {
                            eventDescription.setText(description);
                            descCard.setVisibility(View.VISIBLE);
                        } else
                        descCard.setVisibility(View.GONE);
                        // A stored event id above 0 shows the remove icon in the accent color; 0
                        // or less shows the add icon in the normal icon color.
                        if (calendar_event_id > 0) {
                            addCalendarButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
                            addCalendarButton.setSymbol(getResources().getString(R.string.fa_remove_from_calendar));
                        } else {
                            addCalendarButton.setTextColor(getResources().getColor(R.color.icon_color));
                            addCalendarButton.setSymbol(getResources().getString(R.string.fa_add_to_calendar));
                        }
                        // only status 2 allows editing, cancelling and calendar actions
                        if (status == 2) {
                            actionEditButton.setEnabled(true);
                            editButton.setEnabled(true);
                            cancelButton.setVisibility(View.VISIBLE);
                            actionCancelButton.setVisibility(View.VISIBLE);
                            addCalendarButton.setVisibility(View.VISIBLE);
                            actionAddCalendarButton.setVisibility(View.VISIBLE);
                        } else {
                            actionEditButton.setEnabled(false);
                            editButton.setEnabled(false);
                            cancelButton.setVisibility(View.GONE);
                            actionCancelButton.setVisibility(View.GONE);
                            addCalendarButton.setVisibility(View.GONE);
                            actionAddCalendarButton.setVisibility(View.GONE);
                        }
                        // only status 5 allows deleting
                        if (status == 5) {
                            deleteButton.setVisibility(View.VISIBLE);
                            actionDeleteButton.setVisibility(View.VISIBLE);
                        } else {
                            deleteButton.setVisibility(View.GONE);
                            actionDeleteButton.setVisibility(View.GONE);
                        }
                    }
                }
                return null;
            }
        });
    }
    @Override
    public void onEventSaved(long calendarEventId, String subject) {
        Context appContext = AttendeeApp.getAppContext();
        AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(appContext),
                appContext.getString(R.string.myschedule_category),
                appContext.getString(R.string.info_click),
                appContext.getString(R.string.add_to_calendar_personal_appointment_info),
                subject);
        Toast toast = Toast.makeText(PersonalAppointmentInfoActivity.this, R.string.toast_appointment_added_to_calendar, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
        // Rebuilding the menu makes onPrepareOptionsMenu run again.
        supportInvalidateOptionsMenu();
        ContentValues values = new ContentValues();
        values.put("calendarEventId", calendarEventId);
        values.put("dirty", true);
        applyValues(values);
        loadAppointment();

        addCalendarButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
        addCalendarButton.setSymbol(getResources().getString(R.string.fa_remove_from_calendar));
    }

    @Override
    public void onSaveFailed()
    {
        Toast toast = Toast.makeText(PersonalAppointmentInfoActivity.this, R.string.unable_to_find_calendar, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
        supportInvalidateOptionsMenu();
        ContentValues values = new ContentValues();
        // clear the stored calendar event id
        values.put("calendarEventId", 0);
        values.put("dirty", true);
        applyValues(values);
    }

    @Override
    public void onEventDeleted(String subject)
    {
        Context appContext = AttendeeApp.getAppContext();
        AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(appContext),
                appContext.getString(R.string.myschedule_category),
                appContext.getString(R.string.info_click),
                appContext.getString(R.string.remove_calendar_personal_appointment_info),
                subject);
        Toast toast = Toast.makeText(this, R.string.toast_appointment_removed_from_calendar, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
        supportInvalidateOptionsMenu();
        ContentValues values = new ContentValues();
        values.put("calendarEventId", 0);
        values.put("dirty", true);
        applyValues(values);
        loadAppointment();
        addCalendarButton.setTextColor(getResources().getColor(R.color.icon_color));
        addCalendarButton.setSymbol(getResources().getString(R.string.fa_add_to_calendar));
    }
}
