/*
 * Inflates the card's layout into itself and keeps references to its text views and buttons. Every
 * constructor runs the same setup, so every setter depends on the layout having the expected ids.
 * The status setters turn integer codes into which buttons show and with what icon and label,
 * through the shared setButton helper. The exhibitor path hides editButton, while
 * setPersonalInfoEditButton controls it for personal appointments. setAddedToCalendar stores the
 * list position in the calendar button's tag for the click handler to read.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.csattendee.e685a.R;

/**
 * The card of an appointment in My Schedule: title, time, place, the people met, the status, and
 * buttons to cancel, edit and add to the calendar.
 */
public class MyScheduleCardLayout extends LinearLayout {

    private TextView titleText;
    /**
     * Unlike the other texts, this field and the four buttons are public and have no setter here;
     * the owner writes to them directly.
     */
    public TextView dateText;
    private TextView locationText;
    private TextView personNamesText;
    public AttendeeButton statusView;
    public AttendeeButton cancelButton;
    public AttendeeButton editButton;
    public AttendeeButton calendarButton;

    public MyScheduleCardLayout(Context context) {
        super(context);
        initViews(context);
    }

    public MyScheduleCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MyScheduleCardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Passing true attaches the inflated views to this card, so the findViewById calls below
        // find them.
        LayoutInflater.from(context).inflate(R.layout.my_schedule_card_layout, this, true);
        titleText = (TextView) findViewById(R.id.appointment_title_textview);
        dateText = (TextView) findViewById(R.id.appointment_date_textview);
        locationText = (TextView) findViewById(R.id.appointment_location_textview);
        personNamesText = (TextView) findViewById(R.id.appointment_person_names_textview);
        statusView = (AttendeeButton) findViewById(R.id.appointment_status_textview);
        cancelButton = (AttendeeButton) findViewById(R.id.cancelButton);
        editButton = (AttendeeButton) findViewById(R.id.editButton);
        calendarButton = (AttendeeButton) findViewById(R.id.calendarButton);
    }

    public final void setAppointmentTitle(String title) {
        titleText.setText(title);
    }

    public final void setAppointmentLocation(String location) {
        locationText.setText(location);
        // A null, empty or blank place hides the line instead of leaving an empty gap; the text is
        // still set.
        locationText.setVisibility(location == null || location.trim().isEmpty() ? GONE : VISIBLE);
    }

    public final void setPersonNames(String names) {
        personNamesText.setText(names);
    }

    /** An unread appointment (0) has its title in bold. */
    public final void setReadStatus(int read) {
        // Any value other than 0 counts as read.
        titleText.setTypeface(null, read == 0 ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Buttons of an exhibitor appointment: a new time (0) can be declined, a sent or confirmed one
     * (1, 2) cancelled, a declined or cancelled one (3 to 6) deleted. Only live ones go to the
     * calendar; they are not edited here.
     */
    public final void setAppoinmentActionButtons(int status) {
        // Hidden on every call, so a card that showed the edit button for an earlier status loses
        // it.
        editButton.setVisibility(GONE);
        if (status == 0) {
            setButton(cancelButton, R.string.fa_decline, R.string.decline);
        } else if (status == 1 || status == 2) {
            setButton(cancelButton, R.string.fa_cancel, R.string.cancel_button_text);
        } else if (status >= 3 && status <= 6) {
            setButton(cancelButton, R.string.fa_delete, R.string.remove_btn_text);
        } else {
            // Any other code, such as a negative one or 7, hides the button instead of keeping an
            // earlier label.
            cancelButton.setVisibility(GONE);
        }
        calendarButton.setVisibility(status >= 0 && status <= 2 ? VISIBLE : GONE);
    }

    /** A personal appointment is cancelled while accepted (2) and deleted once cancelled (5). */
    public final void setPersonalInfoActionButton(int status) {
        if (status == 2) {
            setButton(cancelButton, R.string.fa_cancel, R.string.cancel_button_text);
        } else if (status == 5) {
            setButton(cancelButton, R.string.fa_delete, R.string.remove_btn_text);
        } else {
            cancelButton.setVisibility(GONE);
        }
        // Only the accepted state (2) offers the calendar; the edit button is left to
        // setPersonalInfoEditButton.
        calendarButton.setVisibility(status == 2 ? VISIBLE : GONE);
    }

    /** Only an accepted personal appointment (2) can be edited. */
    public final void setPersonalInfoEditButton(int status) {
        editButton.setVisibility(status == 2 ? VISIBLE : GONE);
        // The label and icon are set on every call, even while the button is hidden.
        editButton.setText("Edit");
        editButton.setIconTopWithColor(getResources().getString(R.string.fa_note), getContext(),
                getResources().getColor(R.color.icon_color));
    }

    public final void setAddedToCalendar(int position, boolean added) {
        // The position is carried in the button's tag, so one click handler shared by all cards
        // can read which row was tapped.
        calendarButton.setTag(Integer.valueOf(position));
        calendarButton.setText(getResources().getString(R.string.calendar));
        if (added) {
            // An appointment already added shows the remove icon in the accent colour; otherwise
            // the add icon uses the normal icon colour.
            calendarButton.setIconTopWithColor(getResources().getString(R.string.fa_remove_from_calendar), getContext(),
                    Color.parseColor(AttendeeApp.getAccentColor()));
        } else {
            calendarButton.setIconTopWithColor(getResources().getString(R.string.fa_add_to_calendar), getContext(),
                    getResources().getColor(R.color.icon_color));
        }
    }

    /**
     * Shows the button and sets its label and icon from string resources, with the shared icon
     * colour; each call overwrites what an earlier status set.
     */
    private void setButton(AttendeeButton button, int icon, int label) {
        button.setVisibility(VISIBLE);
        button.setText(getResources().getString(label));
        button.setIconTopWithColor(getResources().getString(icon), getContext(), getResources().getColor(R.color.icon_color));
    }
}
