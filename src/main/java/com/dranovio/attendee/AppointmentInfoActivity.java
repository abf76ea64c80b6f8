/*
 * Shows one appointment, read by the row id passed in the intent, together with its exhibitor's
 * name and booth, and lets the user accept, reschedule, cancel, decline or hide it, or add it to
 * or remove it from the device calendar. Each resume runs loadAppointment, which queries the
 * appointment row and then its exhibitor row. It then calls populateViews, which turns the stored
 * status code into labels and action flags, and updateActionButtons, which shows the matching
 * buttons in both the inline row and a floating copy in the app bar. Every action writes
 * ContentValues through updateAppointment, and most also request an immediate sync and then either
 * reload the row or finish with a result that carries an icon color. Rescheduling chains three
 * dialogs (date, then time, then duration) through the shared selected* fields. While the screen
 * is resumed, a timer rotates sponsor banners.
 */
package com.dranovio.attendee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dranovio.attendee.calendar.CalendarListener;
import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.model.UpdateTask;
import com.dranovio.attendee.provider.AttendeeContract.AppointmentColumns;
import com.dranovio.attendee.provider.AttendeeContract.AppointmentContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorColumns;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.ui.BoundedDatePickerDialog;
import com.dranovio.attendee.ui.BoundedTimePickerDialog;
import com.dranovio.attendee.ui.FontAwesomeTextView;
import com.dranovio.attendee.ui.IconDrawable;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.attendee.util.LogUtil;
import com.dranovio.attendee.util.SyncHelper;
import com.dranovio.csattendee.e685a.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

/**
 * Receives calendar outcomes through the CalendarListener callbacks, and each callback writes the
 * resulting event id back to the appointment row.
 */
public class AppointmentInfoActivity extends BaseToolbarActivity implements CalendarListener {
    /**
     * Banner slot at the top of the screen; it is hidden whenever there is no sponsor to show.
     */
    ImageView adImageView = null;
    /**
     * Built in onResume only when a sponsor exists, and cleared again in onPause.
     */
    Runnable bannerUpdater = null;
    /**
     * Non-null only from an onResume that found more than one sponsor until the next onPause; the
     * null check in onResume keeps a single timer running.
     */
    private Timer bannerTimer;
    final static String TAG = LogUtil.prefixTag("AppointmentInfoActivity");
    /**
     * Null until the first appointment query returns a row; until then updateAppointment addresses
     * the row by appointmentId instead.
     */
    String appointmentUid;
    /**
     * Replaced on each load and left on its first row, which populateViews, the dialog builders
     * and the click handlers all read without moving it.
     */
    Cursor appointmentCursor;
    /**
     * May be null or empty when the exhibitor has no local row; every reader checks moveToFirst
     * before reading a column.
     */
    Cursor exhibitorCursor;
    /**
     * Assigned in loadAppointment and used by updateAppointment to send change notifications, so a
     * load must have started before any update succeeds.
     */
    private ContentResolver contentResolver;

    /**
     * When true, accept, reschedule and the calendar actions finish this screen and hand back an
     * icon color for the caller.
     */
    boolean fromExhibitorInfo;
    /**
     * Left at -1 when the intent carries no appointment_id extra.
     */
    private int appointmentId;
    /**
     * These six flags are written only by populateViews and read by updateActionButtons. declined
     * drives the delete buttons and removable drives the reject buttons.
     */
    private boolean reschedulable;
    private boolean acceptable;
    private boolean cancellable;
    private boolean removable;
    private boolean declined;
    private boolean confirmed;

    /**
     * Floating copy of the action buttons, added to the app bar and shown by the scroll listener.
     * Its buttons share their ids with the inline ones, so one listener serves both sets.
     */
    private View actionsLayout;
    private FontAwesomeTextView actionReschedule;
    private FontAwesomeTextView actionAccept;
    private FontAwesomeTextView actionCancel;
    private FontAwesomeTextView actionDelete;
    private FontAwesomeTextView actionReject;
    private FontAwesomeTextView actionCalendar;
    private FontAwesomeTextView rescheduleButton;
    private FontAwesomeTextView acceptButton;
    private FontAwesomeTextView cancelButton;
    private FontAwesomeTextView deleteButton;
    private FontAwesomeTextView rejectButton;
    private FontAwesomeTextView calendarButton;
    /**
     * Both dialogs are created in onCreateDialog, and the listeners style their buttons right
     * after showing them.
     */
    private AlertDialog durationDialog;
    private BoundedTimePickerDialog timePickerDialog;

    /**
     * Carry the date and the time chosen in the first two reschedule dialogs through to the
     * duration dialog's save. The month is zero-based as DatePicker reports it, which matches
     * Calendar.MONTH.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private int selectedHour;
    private int selectedMinute;

    AlertDialog alertDialog = null;

    @Override
    public int getLayoutResId() {
        return R.layout.appointment_info_2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No appointment data is read here; onResume starts the load, so views and flags stay
        // unset until the first query returns.
        super.onCreate(savedInstanceState);

        adImageView = (ImageView) findViewById(R.id.ad_imageview);
        NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.appointment_nested_scrollview);

        rescheduleButton = (FontAwesomeTextView) findViewById(R.id.exhibitor_appointment_reschedule);
        acceptButton = (FontAwesomeTextView) findViewById(R.id.exhibitor_appointment_accept);
        cancelButton = (FontAwesomeTextView) findViewById(R.id.exhibitor_appointment_cancel);
        deleteButton = (FontAwesomeTextView) findViewById(R.id.exhibitor_appointment_delete);
        rejectButton = (FontAwesomeTextView) findViewById(R.id.exhibitor_appointment_reject);
        calendarButton = (FontAwesomeTextView) findViewById(R.id.exhibitor_appointment_calendar);

        // Inflated without a parent, then hidden and attached to the app bar below.
        actionsLayout = LayoutInflater.from(this).inflate(R.layout.exhibitor_appointment_action_layout, null, false);
        actionReschedule = (FontAwesomeTextView) actionsLayout.findViewById(R.id.exhibitor_appointment_reschedule);
        actionAccept = (FontAwesomeTextView) actionsLayout.findViewById(R.id.exhibitor_appointment_accept);
        actionCancel = (FontAwesomeTextView) actionsLayout.findViewById(R.id.exhibitor_appointment_cancel);
        actionDelete = (FontAwesomeTextView) actionsLayout.findViewById(R.id.exhibitor_appointment_delete);
        actionReject = (FontAwesomeTextView) actionsLayout.findViewById(R.id.exhibitor_appointment_reject);
        actionCalendar = (FontAwesomeTextView) actionsLayout.findViewById(R.id.exhibitor_appointment_calendar);

        Resources resources = getResources();
        actionAccept.setTextColor(resources.getColor(R.color.white));
        actionCancel.setTextColor(resources.getColor(R.color.white));
        actionDelete.setTextColor(resources.getColor(R.color.white));
        actionReject.setTextColor(resources.getColor(R.color.white));

        // A single listener handles all twelve buttons by switching on the view id, which is the
        // same in the inline layout and the floating layout.
        ActionClickListener actionListener = new ActionClickListener();
        actionReschedule.setOnClickListener(actionListener);
        actionAccept.setOnClickListener(actionListener);
        actionCancel.setOnClickListener(actionListener);
        actionDelete.setOnClickListener(actionListener);
        actionReject.setOnClickListener(actionListener);
        actionCalendar.setOnClickListener(actionListener);

        rescheduleButton.setOnClickListener(actionListener);
        acceptButton.setOnClickListener(actionListener);
        cancelButton.setOnClickListener(actionListener);
        deleteButton.setOnClickListener(actionListener);
        rejectButton.setOnClickListener(actionListener);
        calendarButton.setOnClickListener(actionListener);

        // Starts hidden so that only the inline buttons show while the top of the content is on
        // screen.
        actionsLayout.setVisibility(View.GONE);
        getAppBarLayout().addView(actionsLayout);

        // The floating bar appears once the scroll passes the inline actions block, the name and
        // location block and a 16 px gap. For example, with heights of 120 and 80 px the threshold
        // is 216, so a scrollY of 217 shows the bar and 216 hides it.
        ViewTreeObserver observer = scrollView.getViewTreeObserver();
        observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                int scrollY = scrollView.getScrollY();

                // show the floating action bar once the inline actions have scrolled out of view
                boolean visible = scrollY > findViewById(R.id._actions_layout).getHeight()
                        + 16 + findViewById(R.id._name_location_layout).getHeight();

                // Fade in lasts 300 ms with a decelerating curve; fade out waits 1000 ms, then
                // lasts 300 ms with an accelerating curve.
                Animation fadeInAnimation = new AlphaAnimation(0, 1);
                fadeInAnimation.setInterpolator(new DecelerateInterpolator());
                fadeInAnimation.setDuration(300);

                Animation fadeOutAnimation = new AlphaAnimation(1, 0);
                fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
                fadeOutAnimation.setStartOffset(1000);
                fadeOutAnimation.setDuration(300);

                AnimationSet animation = new AnimationSet(false);

                animation.addAnimation(fadeInAnimation);
                animation.addAnimation(fadeOutAnimation);

                // Visibility changes only on a real transition, so the fade is not restarted on
                // every scroll event while the bar keeps its state.
                if (visible && actionsLayout.getVisibility() == View.GONE) {
                    actionsLayout.setAnimation(fadeInAnimation);
                    actionsLayout.setVisibility(View.VISIBLE);
                } else if (!visible && actionsLayout.getVisibility() == View.VISIBLE) {
                    actionsLayout.setAnimation(fadeOutAnimation);
                    actionsLayout.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    protected void onStart() {
        // The screen view is reported to analytics before the base class starts.
        AnalyticsHelper.sendScreen(getTracker(), getString(R.string.exhibitor_appt_track_screen));
        super.onStart();
    }

    /**
     * Reloads the appointment row and its exhibitor row, then refreshes the date, name, status and
     * buttons. It runs on every resume and after accept, a reschedule save and each saved or
     * deleted calendar event.
     */
    private void loadAppointment() {
        appointmentId = getIntent().getIntExtra("appointment_id", -1);
        fromExhibitorInfo = getIntent().getBooleanExtra("fromExhInfo", false);
        contentResolver = AttendeeApp.getAppContext().getContentResolver();

        // Selects by primary key, with the int id turned into the single string argument.
        new CursorQuery(AppointmentContract.CONTENT_URI, AppointmentColumns.PROJECTION, "_id=?",
                new String[]{"" + appointmentId}, null).fetch().continueWith(new bolts.Continuation() {
            @Override
            public Object then(bolts.Task task) {
                // A cancelled or faulted query is only logged, and the screen keeps whatever it
                // showed before.
                if (task.isCancelled()) {
                    Log.e(TAG, "---Task is cancelled");
                } else if (task.isFaulted()) {
                    Exception e = task.getError();
                    Log.e(TAG, "---Task is faulted " + e);
                } else {
                    appointmentCursor = (Cursor) task.getResult();
                    Log.e(TAG, "---Task is successful " + String.valueOf(appointmentCursor));

                    // The exhibitor lookup needs an actual first row, because exhibitorUid and uid
                    // are read from it.
                    if (appointmentCursor != null && appointmentCursor.getCount() > 0 &&
                            appointmentCursor.moveToFirst()) {
                        String exhibitorUid = appointmentCursor.getString(appointmentCursor.getColumnIndex("exhibitorUid"));
                        appointmentUid = appointmentCursor.getString(appointmentCursor.getColumnIndex("uid"));
                        new CursorQuery(ExhibitorContract.CONTENT_URI, ExhibitorColumns.PROJECTION, "uid=?",
                                new String[]{exhibitorUid}, null).fetch().continueWith(new bolts.Continuation<Cursor, Object>() {
                            @Override
                            public Object then(bolts.Task<Cursor> exhibitorTask) {
                                // isCompleted also holds for faulted and cancelled tasks, whose
                                // result is null, so the row is marked read whenever the exhibitor
                                // query ends, whatever its outcome.
                                if (exhibitorTask.isCompleted()) {
                                    exhibitorCursor = exhibitorTask.getResult();
                                    ContentValues values = new ContentValues();
                                    values.put("read", true);
                                    updateAppointment(values);
                                    // The booth label and the toolbar title are set only when the
                                    // exhibitor row exists; otherwise they stay as the layout
                                    // defines them.
                                    if (exhibitorCursor != null && exhibitorCursor.getCount() > 0 &&
                                            exhibitorCursor.moveToFirst()) {
                                        String location = exhibitorCursor.getString(exhibitorCursor.getColumnIndex("location"));
                                        FontAwesomeTextView locationLabel = (FontAwesomeTextView) findViewById(R.id.appointment_location_label);
                                        locationLabel.setText(getString(R.string.booth_number_label) + " " + location);
                                        locationLabel.setSymbol(getString(R.string.fa_location));
                                        getSupportActionBar().setTitle("Appointment Detail");
                                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                    }
                                }
                                return null;
                            }
                        });
                    }

                    // This runs without waiting for the exhibitor query started above.
                    // populateViews must come first because it sets the flags that
                    // updateActionButtons reads.
                    if (appointmentCursor != null) {
                        populateViews();
                        updateActionButtons();
                    }
                }
                return null;
            }
        });
    }

    /**
     * Gives a button an icon drawn above its label, with the icon at text size 16 and the label at
     * 12 sp, and sets both the icon and the label to the given color.
     */
    private static final void applyIcon(FontAwesomeTextView textView, String symbol, Context context, int color) {
        IconDrawable iconDrawable = new IconDrawable(context);
        iconDrawable.setText(Html.fromHtml(symbol));
        iconDrawable.setTextSize(16);
        iconDrawable.setTextColor(color);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
    }

    /**
     * Shows each inline button and its floating twin together, or hides both, according to the
     * flags from populateViews. The icon is applied only when the button is shown.
     */
    void updateActionButtons() {
        if (reschedulable) {
            applyIcon(rescheduleButton, getResources().getString(R.string.fa_clock_off), this, getResources().getColor(R.color.icon_color));
            applyIcon(actionReschedule, getResources().getString(R.string.fa_clock_off), this, getResources().getColor(R.color.icon_color));
            rescheduleButton.setVisibility(View.VISIBLE);
            actionReschedule.setVisibility(View.VISIBLE);
        } else {
            rescheduleButton.setVisibility(View.GONE);
            actionReschedule.setVisibility(View.GONE);
        }

        if (acceptable) {
            applyIcon(acceptButton, getResources().getString(R.string.fa_accept), this, getResources().getColor(R.color.icon_color));
            applyIcon(actionAccept, getResources().getString(R.string.fa_accept), this, getResources().getColor(R.color.icon_color));
            acceptButton.setVisibility(View.VISIBLE);
            actionAccept.setVisibility(View.VISIBLE);
        } else {
            acceptButton.setVisibility(View.GONE);
            actionAccept.setVisibility(View.GONE);
        }

        if (cancellable) {
            applyIcon(cancelButton, getResources().getString(R.string.fa_cancel), this, getResources().getColor(R.color.icon_color));
            applyIcon(actionCancel, getResources().getString(R.string.fa_cancel), this, getResources().getColor(R.color.icon_color));
            cancelButton.setVisibility(View.VISIBLE);
            actionCancel.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
            actionCancel.setVisibility(View.GONE);
        }

        // The delete buttons follow declined, which populateViews sets for both declined and
        // cancelled codes (3 to 6).
        if (declined) {
            applyIcon(deleteButton, getResources().getString(R.string.fa_delete), this, getResources().getColor(R.color.icon_color));
            applyIcon(actionDelete, getResources().getString(R.string.fa_delete), this, getResources().getColor(R.color.icon_color));
            deleteButton.setVisibility(View.VISIBLE);
            actionDelete.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
            actionDelete.setVisibility(View.GONE);
        }

        // The reject buttons follow removable, which only status 0 sets.
        if (removable) {
            applyIcon(rejectButton, getResources().getString(R.string.fa_remove), this, getResources().getColor(R.color.icon_color));
            applyIcon(actionReject, getResources().getString(R.string.fa_remove), this, getResources().getColor(R.color.icon_color));
            rejectButton.setVisibility(View.VISIBLE);
            actionReject.setVisibility(View.VISIBLE);
        } else {
            rejectButton.setVisibility(View.GONE);
            actionReject.setVisibility(View.GONE);
        }

        // A calendarEventId above 0 means an event exists: the button then shows the remove icon
        // in the accent color, and otherwise the add icon in the normal icon color. Only the
        // inline calendar button gets an icon here, and that only while the cursor is open.
        if (confirmed) {
            if(appointmentCursor != null && !appointmentCursor.isClosed()) {
                boolean addedToCalendar = appointmentCursor.getInt(appointmentCursor.getColumnIndex("calendarEventId")) > 0;

                if (addedToCalendar)
                    applyIcon(calendarButton, getResources().getString(R.string.fa_remove_from_calendar), this, Color.parseColor(AttendeeApp.getAccentColor()));
                else
                    applyIcon(calendarButton, getResources().getString(R.string.fa_add_to_calendar), this, getResources().getColor(R.color.icon_color));
            }

            calendarButton.setVisibility(View.VISIBLE);
            actionCalendar.setVisibility(View.VISIBLE);
        } else {
            calendarButton.setVisibility(View.GONE);
            actionCalendar.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the stored status code to a label, an icon and the action flags. 0 needs approval and
     * allows reschedule, reject and accept. 1 is pending and allows cancel and reschedule, with
     * the awaiting-response label left visible. 2 is confirmed and allows cancel, reschedule and
     * calendar. 3 and 4 show as declined, and 5 and 6 as cancelled, and both allow delete only.
     * Any other code leaves the label and icon as they were and allows no action.
     */
    void populateViews() {
        // Shows the stored date text, then the formatted start and end times, in the form
        // "<dateString>, <start> - <end>".
        FontAwesomeTextView dateLabel = (FontAwesomeTextView) findViewById(R.id.appointment_date_time);
        dateLabel.setText(appointmentCursor.getString(appointmentCursor.getColumnIndex("dateString")) + ", " +
                TimeUtils.formatTime(AttendeeApp.getAppContext(), appointmentCursor.getLong(appointmentCursor.getColumnIndex("dateTime"))) +
                " - " + TimeUtils.formatTime(AttendeeApp.getAppContext(), appointmentCursor.getLong(appointmentCursor.getColumnIndex("endDateTime"))));
        TextView nameText = (TextView)findViewById(R.id.appointment_name_text_view);
        // An empty or null exhibitor name leaves whatever text the layout already holds.
        // So does an exhibitor with no local row, whose query gives an empty cursor (or none).
        if(exhibitorCursor != null && exhibitorCursor.moveToFirst() &&
                !TextUtils.isEmpty(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("name"))))
            nameText.setText(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("name")));
        TextView statusTextView = (TextView)findViewById(R.id.appointment_status_text);
        ImageView confirmationIcon = (ImageView) findViewById(R.id.appointment_confirmation_icon);
        TextView awaitingResponseTextView = (TextView)findViewById(R.id.awaiting_response_label);
        // The flags of an earlier status (before a reschedule or accept) do not carry over.
        reschedulable = acceptable = cancellable = removable = declined = confirmed = false;
        // The status column decides both the visible labels and the action flags; see the doc
        // comment above.
        switch (appointmentCursor.getInt(appointmentCursor.getColumnIndex("status"))) {
            case 0:
                reschedulable = true;
                removable = true;
                acceptable = true;
                statusTextView.setText(R.string.appointment_status_needs_approval);
                confirmationIcon.setImageResource(R.drawable.ico_question_mark);
                awaitingResponseTextView.setVisibility(View.GONE);
                break;
            case 1:
                cancellable = true;
                reschedulable = true;
                statusTextView.setText(R.string.appointment_status_pending);
                confirmationIcon.setImageResource(R.drawable.ico_question_mark);
                awaitingResponseTextView.setVisibility(View.GONE);
                awaitingResponseTextView.setVisibility(View.VISIBLE);
                break;
            case 2:
                cancellable = true;
                reschedulable = true;
                confirmed = true;
                statusTextView.setText(R.string.appointment_status_confirmed);
                confirmationIcon.setImageResource(R.drawable.ico_checkmark_green);
                awaitingResponseTextView.setVisibility(View.GONE);
                break;
            case 3:
            case 4:
                declined = true;
                statusTextView.setText(R.string.appointment_status_declined);
                confirmationIcon.setImageResource(R.drawable.ico_x_red);
                awaitingResponseTextView.setVisibility(View.GONE);
                break;
            case 5:
            case 6:
                declined = true;
                statusTextView.setText(R.string.appointment_status_cancelled);
                confirmationIcon.setImageResource(R.drawable.ico_x_red);
                awaitingResponseTextView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the new event id and marks the row dirty, then reloads so the calendar button
     * switches to the remove icon.
     */
    @Override
    public void onEventSaved(long eventID, String eventUid) {
        Toast toast = Toast.makeText(this, R.string.toast_appointment_added_to_calendar, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
        setSupportProgressBarIndeterminateVisibility(false);
        ContentValues values=new ContentValues();
        values.put("calendarEventId", eventID);
        values.put("dirty", true);
        updateAppointment(values);
        loadAppointment();
    }

    @Override
    public void onEventDeleted(String appointmentUid) {
        Toast toast = Toast.makeText(this, R.string.toast_appointment_removed_from_calendar, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
        setSupportProgressBarIndeterminateVisibility(false);
        ContentValues values=new ContentValues();
        values.put("calendarEventId", 0);
        values.put("dirty", true);
        updateAppointment(values);
        loadAppointment();
    }

    @Override
    public void onSaveFailed() {
        Toast toast = Toast.makeText(this, R.string.unable_to_find_calendar, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
        setSupportProgressBarIndeterminateVisibility(false);
        ContentValues values=new ContentValues();
        values.put("calendarEventId", 0);
        values.put("dirty", true);
        updateAppointment(values);
    }

    /**
     * Dispatches every action button press, inline or floating, by view id.
     */
    public final class ActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            // Clearing pendingDialog first means each press of cancel, delete or reject builds a
            // new AlertDialogHelper.
            pendingDialog = null;
            switch (view.getId()) {
                case R.id.exhibitor_appointment_reschedule:
                    // Opens the date dialog, the first step of the date, time and duration chain.
                    // getButton only returns the buttons once the dialog is shown, which is why
                    // the styling follows showDialog.
                    showDialog(1);
                    datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.actionbar_item_background);
                    datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.actionbar_item_background);
                    break;
                // Accepting sets status 2 (confirmed), marks the row dirty for upload and asks for
                // an immediate sync carrying the appointments web-action flag. The screen is then
                // redrawn from the row reloaded after the update.
                case R.id.exhibitor_appointment_accept:
                    ContentValues values=new ContentValues();
                    values.put("status", 2);
                    values.put("dirty", true);
                    updateAppointment(values);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_SET_APPOINTMENTS_WEBACTION", true);
                    SyncHelper.requestInstantRefresh(bundle);
                    loadAppointment();
                    // When opened from exhibitor info, the screen closes at once with the accent
                    // color as the result extra; the result code is RESULT_CANCELED, but the extra
                    // is still delivered.
                    if (fromExhibitorInfo) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(iconColorKey, Color.parseColor(AttendeeApp.getAccentColor()));
                        setResult(Activity.RESULT_CANCELED, resultIntent);
                        finish();
                    }
                    break;
                case R.id.exhibitor_appointment_cancel:
                    // The status change happens only in the positive-button listener passed to the
                    // helper; the negative listener is null.
                    if (pendingDialog==null) {
                        pendingDialog = new AlertDialogHelper(AppointmentInfoActivity.this, 0, null, R.string.cancel_appt_button,
                            R.string.cancel_appointment_alert_message, "", 0, R.string.yes_button, R.string.no_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // a confirmed appointment gets cancelled, any other one declined
                                    int newStatus;
                                    // For example, status 2 becomes 5, while status 0 or 1 becomes
                                    // 3.
                                    if (appointmentCursor.getInt(appointmentCursor.getColumnIndex("status")) == 2)
                                        newStatus = 5;
                                    else
                                        newStatus = 3;
                                    ContentValues values=new ContentValues();
                                    values.put("status", newStatus);
                                    values.put("dirty", true);
                                    updateAppointment(values);
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_SET_APPOINTMENTS_WEBACTION", true);
                                    SyncHelper.requestInstantRefresh(bundle);
                                    Intent resultIntent = new Intent();
                                    // The caller receives icon_color for a cancelled appointment
                                    // (5) and gray for a declined one (3). Unlike accept, this
                                    // path finishes whether or not the screen was opened from
                                    // exhibitor info.
                                    resultIntent.putExtra(iconColorKey, getResources().getColor(newStatus == 5 ? R.color.icon_color : R.color.gray));
                                    setResult(Activity.RESULT_CANCELED, resultIntent);
                                    finish();
                                }
                            }, null);
                    }

                    break;
                // Deleting only sets hidden and dirty on the row; it keeps the row and requests no
                // sync here.
                case R.id.exhibitor_appointment_delete:
                    if (pendingDialog==null) {
                        pendingDialog = new AlertDialogHelper(AppointmentInfoActivity.this, 0, null, R.string.delete_appointment_alert_title,
                            R.string.delete_appointment_alert_message, "", 0, R.string.yes_button, R.string.no_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    ContentValues values=new ContentValues();
                                    values.put("hidden", true);
                                    values.put("dirty", true);
                                    updateAppointment(values);
                                    if (fromExhibitorInfo) {
                                        Intent resultIntent = new Intent();
                                        resultIntent.putExtra(iconColorKey, getResources().getColor(R.color.icon_color));
                                        setResult(Activity.RESULT_CANCELED, resultIntent);
                                        finish();
                                    }
                                    finish();
                                }
                            }, null);
                    }
                    break;
                // Applies the same status rule and the same result as cancel, but with the decline
                // title and message.
                case R.id.exhibitor_appointment_reject:
                    if (pendingDialog==null) {
                        pendingDialog = new AlertDialogHelper(AppointmentInfoActivity.this, 0, null, R.string.decline_appointment_alert_title,
                            R.string.decline_appointment_alert_message, "", 0, R.string.yes_button, R.string.no_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // a confirmed appointment gets cancelled, any other one declined
                                    int newStatus;
                                    if (appointmentCursor.getInt(appointmentCursor.getColumnIndex("status")) == 2)
                                        newStatus = 5;
                                    else
                                        newStatus = 3;
                                    ContentValues values=new ContentValues();
                                    values.put("status", newStatus);
                                    values.put("dirty", true);
                                    updateAppointment(values);
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_SET_APPOINTMENTS_WEBACTION", true);
                                    SyncHelper.requestInstantRefresh(bundle);
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra(iconColorKey, getResources().getColor(newStatus == 5 ? R.color.icon_color : R.color.gray));
                                    setResult(Activity.RESULT_CANCELED, resultIntent);
                                    finish();
                                }
                            }, null);
                    }
                    break;
                case R.id.exhibitor_appointment_calendar:
                    // A stored calendarEventId above 0 selects the remove flow, and anything else
                    // selects the add flow. Before either dialog, the analytics label has its
                    // "(opd_id)" token replaced by the appointment uid, or by " New Appointment"
                    // when the uid is null.
                    if (appointmentCursor.getInt(appointmentCursor.getColumnIndex("calendarEventId")) > 0) {

                        AnalyticsHelper.sendEvent(getTracker(), getString(R.string.ui_event_category), getString(R.string.button_press_action),
                                getString(R.string.remove_from_calendar_track_button).replace("(opd_id)", appointmentCursor.getString(
                                        appointmentCursor.getColumnIndex("uid")) == null ? " New Appointment" :
                                        appointmentCursor.getString(appointmentCursor.getColumnIndex("uid"))));
                        // The same listener is given for both buttons; onRemoveRequested and
                        // onAddRequested act only on the positive button.
                        confirmDialog = new AlertDialogHelper(AppointmentInfoActivity.this, 0, null,
                                R.string.remove_appointment_alert_title, R.string.remove_appointment_alert_message, "",
                                0, R.string.remove_btn_text, R.string.cancel_button_title, onRemoveRequested, onRemoveRequested);
                    } else {
                        AnalyticsHelper.sendEvent(getTracker(), getString(R.string.ui_event_category), getString(R.string.button_press_action),
                                getString(R.string.add_to_calendar_track_button).replace("(opd_id)", appointmentCursor.getString(
                                        appointmentCursor.getColumnIndex("uid")) == null ? " New Appointment" :
                                        appointmentCursor.getString(appointmentCursor.getColumnIndex("uid"))));
                        confirmDialog = new AlertDialogHelper(AppointmentInfoActivity.this, 0, null,
                                R.string.add_calendar_event_alert_title, R.string.add_calendar_event_alert_message, "",
                                0, R.string.add, R.string.cancel_button_title, onAddRequested, onAddRequested);
                    }


                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes the given columns to this appointment's row through a queued UpdateTask. On success
     * it notifies observers of both the appointment and exhibitor content URIs; on failure it
     * shows a toast.
     */
    void updateAppointment(final ContentValues values) {
        Uri updateDatabaseApptUri = null;
        // The uid URI is preferred once loadAppointment has read a non-empty uid; before that, the
        // row id is used, and that id is -1 if the intent lacked it.
        if (!TextUtils.isEmpty(appointmentUid))
            updateDatabaseApptUri=AppointmentContract.buildUidUri(appointmentUid);
        else
            updateDatabaseApptUri=AppointmentContract.buildIdUri("" + appointmentId);
        if(updateDatabaseApptUri != null) {
            CursorQuery cursorQuery = new CursorQuery();
            cursorQuery.executor.enqueue(new UpdateTask(cursorQuery, updateDatabaseApptUri, values)).continueWith(
                    new bolts.Continuation() {
                        @Override
                        public Object then(bolts.Task task) {
                            // A cancelled task is logged and then falls through to the failure
                            // toast at the end, the same as an update that matched 0 rows. A
                            // faulted task shows the toast and returns.
                            if (task.isCancelled()) {
                                Log.e(TAG, "---Task is cancelled");
                            } else if (task.isFaulted()) {
                                Exception e = task.getError();
                                Toast.makeText(AttendeeApp.getAppContext(), "Unable to save your edits", Toast.LENGTH_LONG).show();
                                Log.e(TAG, "---Task is faulted " + e);
                                return null;
                            } else if (((Integer) task.getResult()).intValue() > 0) {
                                // notifyChange is called with syncToNetwork false, and the
                                // exhibitor URI is notified too so that exhibitor screens can
                                // refresh their appointment state.
                                contentResolver.notifyChange(AppointmentContract.CONTENT_URI, null, false);
                                contentResolver.notifyChange(ExhibitorContract.CONTENT_URI, null, false);
                                return null;
                            }
                            Toast.makeText(AttendeeApp.getAppContext(), "Unable to save your edits", Toast.LENGTH_LONG).show();
                            return null;
                        }
                    });
        }
    }

    /**
     * Created in onCreateDialog for id 1; the reschedule click styles its buttons.
     */
    BoundedDatePickerDialog datePickerDialog;
    
    /**
     * Second step of rescheduling: keeps the picked date and opens the time dialog.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(final DatePicker view, final int selectedYear, final int selectedMonth, final int selectedDay) {
            AppointmentInfoActivity.this.selectedYear = selectedYear;
            AppointmentInfoActivity.this.selectedMonth = selectedMonth;
            AppointmentInfoActivity.this.selectedDay = selectedDay;
            showDialog(0);
            timePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.actionbar_item_background);
            timePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.actionbar_item_background);
        }
    };

    /**
     * Third step: keeps the picked hour and minute and opens the duration dialog.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
            AppointmentInfoActivity.this.selectedHour = hourOfDay;
            AppointmentInfoActivity.this.selectedMinute = minute;
            showDialog(2);
            durationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.actionbar_item_background);
            durationDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.actionbar_item_background);
        }
    };

    /**
     * Saves a reschedule on the positive button only. The picked date and time become the start,
     * and the start plus the chosen duration becomes the end. The row goes to status 1 and dirty,
     * and a sync is requested.
     */
    DialogInterface.OnClickListener durationListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialogInterface, final int i) {
            if (Dialog.BUTTON_POSITIVE==i) {
                // The picker value is an index from 0 to 3 into durationOptions; for example,
                // index 2 gives "45".
                durationMinutes = durationOptions[durationPicker.getValue()];
                // Seconds and milliseconds are not set here, so they keep whatever the calendar
                // from TimeUtils.getCalendar held.
                Calendar newDate = TimeUtils.getCalendar();
                newDate.set(Calendar.HOUR_OF_DAY, selectedHour);
                newDate.set(Calendar.MINUTE, selectedMinute);
                newDate.set(Calendar.DAY_OF_MONTH, selectedDay);
                newDate.set(Calendar.MONTH, selectedMonth);
                newDate.set(Calendar.YEAR, selectedYear);
                ContentValues values=new ContentValues();
                values.put("dateTime", newDate.getTime().getTime());
                // Minutes become milliseconds: "30" adds 30 × 60000 = 1,800,000 ms to the start.
                // The sum passes through TimeUtils.toZonedDate before its millis are stored.
                values.put("endDateTime", TimeUtils.toZonedDate(newDate.getTime().getTime() +
                        Integer.parseInt(durationMinutes) * 60000).getTime());
                // Status 1 is the pending state, so after a reschedule the other side has to
                // respond again.
                values.put("status", 1);
                values.put("dirty", true);
                // Stored as the day name, abbreviated month, two-digit day and four-digit year;
                // populateViews shows this text ahead of the times.
                values.put("dateString", DateFormat.format("E, MMM dd, yyyy", newDate.getTime()).toString());
                updateAppointment(values);
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_SET_APPOINTMENTS_WEBACTION", true);
                SyncHelper.requestInstantRefresh(bundle);
                // Reloads the row so the new date, the pending status and its buttons appear.
                loadAppointment();
                if (fromExhibitorInfo) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(iconColorKey, Color.parseColor(AttendeeApp.getAccentColor()));
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    finish();
                }
            }
        }
    };

    private NumberPicker durationPicker;

    /**
     * Builds the three reschedule dialogs: 0 is time, 1 is date, 2 is duration. Activity calls
     * this only the first time each id is shown and reuses the dialog afterwards, so the initial
     * values come from the appointment as it was then. An unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 0: // time
                Calendar today = TimeUtils.getCalendar();
                // Starts the time picker at the appointment's current start hour and minute.
                today.setTime(new Date(appointmentCursor.getLong(appointmentCursor.getColumnIndex("dateTime"))));
                timePickerDialog = new BoundedTimePickerDialog(this, timeSetListener,
                    today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE));
                dialog = timePickerDialog;
                break;
            case 1: // date
                long currentTime = appointmentCursor.getLong(appointmentCursor.getColumnIndex("dateTime"));
                Calendar currentAppointmentDate = TimeUtils.getCalendar();
                currentAppointmentDate.setTimeInMillis(currentTime);
                Calendar now = TimeUtils.getCalendar();
                Calendar endDate = TimeUtils.getCalendar();
                Date date = new Date();
                date.setTime(appointmentCursor.getLong(appointmentCursor.getColumnIndex("dateTime")));
                endDate.setTime(date);
                // Starts the picker on the appointment's current date and passes the current time
                // and null as the two bounds arguments.
                datePickerDialog = new BoundedDatePickerDialog(this, dateSetListener, endDate.get(Calendar.YEAR),
                    endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH), now, null);
                dialog = datePickerDialog;
                break;
            case 2: // duration
                LayoutInflater factory = (LayoutInflater)getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
                final View durationView = factory.inflate(R.layout.duration_number_picker, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(durationView);
                builder.setPositiveButton("Save", durationListener);
                builder.setNegativeButton("Cancel", durationListener);
                durationDialog = builder.create();
                durationDialog.setTitle("Duration");
                durationPicker = (NumberPicker)durationView.findViewById(R.id.duration_minutes);
                // The wheel shows the minute strings, while its value is the index, limited to 0
                // through durationOptions.length - 1.
                durationPicker.setDisplayedValues(durationOptions);
                durationPicker.setMaxValue(durationOptions.length - 1);
                durationPicker.setMinValue(0);
                dialog = durationDialog;
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * Holds the chosen option as a string; it is parsed to an int when the end time is computed.
     */
    protected String durationMinutes;
    /**
     * The four durations offered, in minutes, in the order the picker shows them.
     */
    String[] durationOptions = {"15", "30", "45", "60"};

    /**
     * Holds the last add or remove calendar dialog; its dialog is passed to addToCalendar.
     */
    AlertDialogHelper confirmDialog;
    /**
     * Reset to null on every button press and menu selection.
     */
    AlertDialogHelper pendingDialog = null;

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if(AttendeeApp.isLoggedIn())
            menu.findItem(R.id.settings_menu_item).setVisible(true);
        menu.findItem(R.id.home_menu_item).setVisible(true);
        menu.findItem(R.id.icon_help_menu_item).setVisible(true);
        return true;
    }

    /**
     * Result-intent extra key for the color that the caller applies to its appointment icon.
     */
    static String iconColorKey = "iconColor";
    /**
     * On the positive button, creates an event for this appointment through CalendarManager. Its
     * outcome comes back through this activity's onEventSaved or onSaveFailed, since the activity
     * is set as the listener.
     */
    final DialogInterface.OnClickListener onAddRequested = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (Dialog.BUTTON_POSITIVE==which) {
                CalendarManager mCalendarManager = new CalendarManager(AppointmentInfoActivity.this);
                Drawable icon = getResources().getDrawable(R.drawable.icon_notification);
                mCalendarManager.icon = icon;
                mCalendarManager.listener = AppointmentInfoActivity.this;
                // The confirmation dialog is dismissed before the event is written.
                dialog.dismiss();
                // An exhibitor with no local row leaves the event's title, description and
                // location empty.
                final boolean hasExhibitor = exhibitorCursor != null && exhibitorCursor.moveToFirst();
                // Runs synchronously on the current thread. The arguments are the uid, the
                // exhibitor name, description and location, the start and end millis, the app's
                // time zone, the confirm dialog and the event id currently stored.
                new Runnable() {
                    @Override
                    public void run() {
                        if (mCalendarManager.addToCalendar(appointmentCursor.getString(
                                appointmentCursor.getColumnIndex("uid")), !hasExhibitor ? "" : exhibitorCursor
                                .getString(exhibitorCursor.getColumnIndex("name")), !hasExhibitor ? "" : exhibitorCursor
                                .getString(exhibitorCursor.getColumnIndex("desc")), !hasExhibitor ? "" : exhibitorCursor
                                .getString(exhibitorCursor.getColumnIndex("location")), appointmentCursor
                                .getLong(appointmentCursor.getColumnIndex("dateTime")), appointmentCursor
                                .getLong(appointmentCursor.getColumnIndex("endDateTime")), TimeZone.getTimeZone(
                                        AttendeeApp.getTimeZoneId()), confirmDialog.dialog, appointmentCursor.getInt(
                                                appointmentCursor.getColumnIndex("calendarEventId"))) > 0L) {
                            appointmentCursor.getInt(appointmentCursor.getColumnIndex("calendarEventId"));
                        }
                    }
                }.run();
                // As with accept, opening from exhibitor info closes the screen with the accent
                // color as the result.
                if (fromExhibitorInfo) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(iconColorKey, Color.parseColor(AttendeeApp.getAccentColor()));
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    finish();
                }
            }
        }
    };


    /**
     * On the positive button, deletes the stored calendar event by its id and the appointment uid;
     * onEventDeleted then clears the id on the row.
     */
    final DialogInterface.OnClickListener onRemoveRequested = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (Dialog.BUTTON_POSITIVE==which) {
                CalendarManager mCalendarManager = new CalendarManager(AppointmentInfoActivity.this);
                mCalendarManager.listener = AppointmentInfoActivity.this;
                mCalendarManager.deleteEvent(appointmentCursor.getInt(appointmentCursor.getColumnIndex("calendarEventId")),
                    appointmentCursor.getString(appointmentCursor.getColumnIndex("uid")));
                if (fromExhibitorInfo) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(iconColorKey, Color.parseColor(AttendeeApp.getAccentColor()));
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    finish();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (appointmentCursor != null) {
            appointmentCursor.close();
        }
    }

    /**
     * Shows sponsor's image, or hides the banner when there is none.
     */
    void showBanner(){
        if (sponsor != null) {
            adImageView.setVisibility(View.VISIBLE);
            // Loads the current sponsor's image into the banner view.
            ImageLoader.loadImage(sponsor.imageUrl, adImageView);
        }
        else {
            adImageView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        SponsorManager sponsorManager = SponsorManager.getInstance();
        sponsor = sponsorManager.nextSponsor();
        if (sponsor != null) {
            bannerUpdater = new Runnable() {
                @Override
                public void run() {
                    SponsorManager sponsorManager = SponsorManager.getInstance();
                    sponsor = sponsorManager.nextSponsor();
                    showBanner();
                }
            };
            // The timer runs on its own thread, so it posts bannerUpdater to the banner view,
            // which moves the sponsor change onto the UI thread.
            final TimerTask updateTask = new TimerTask() {
                @Override
                public void run() {
                    adImageView.post(bannerUpdater);
                }
            };
            // With more than one sponsor, the banner rotates: the first change runs right away
            // (delay 0) and then repeats every banner_rotation_duration ms. With exactly one
            // sponsor, it is shown once and never rotated.
            if (SponsorManager.getInstance().getSponsorCount() > 1) {
                if (bannerTimer == null) {
                    bannerTimer = new Timer();
                    bannerTimer.schedule(updateTask, 0, getResources().getInteger(R.integer.banner_rotation_duration));
                }
            } else {
                showBanner();
            }
        }
        else {
            adImageView.setVisibility(View.GONE);
        }

        // The load runs after the banner setup on every resume, including the first.
        loadAppointment();
    }

    @Override
    protected void onPause() {
        bannerUpdater = null;

        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        pendingDialog = null;
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.settings_menu_item: {
                Intent outIntent = new Intent(this, SettingsActivity.class);
                startActivity(outIntent);
                break;
            }
            case R.id.home_menu_item: {
                Intent outIntent = new Intent(this, HomeActivity.class);
                // CLEAR_TOP removes the screens above an existing home screen, and this screen is
                // also finished.
                outIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(outIntent);
                finish();
                break;
            }
            case R.id.icon_help_menu_item: {
                Intent outIntent = new Intent(this, IconsHelpActivity.class);
                // The help screen receives the drawable to show as its resourceId extra.
                outIntent.putExtra("resourceId", R.drawable.img_help_appt_details);
                startActivity(outIntent);
                break;
            }
            default:
                break;
        }
        return true;
    }
}
