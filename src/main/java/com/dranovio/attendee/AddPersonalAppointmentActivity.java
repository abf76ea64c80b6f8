/*
 * Lets the user create or edit a personal appointment. onCreate reads the extras, builds a default
 * time range, overwrites it from the stored row when editing, and wires the buttons. The two
 * Calendar fields are the shared state: pickDateTime changes whichever one it is given in place,
 * showDates redraws both buttons from them, and save checks them and writes them out. The buttons
 * must be found before showDates runs, because it writes their text.
 */
package com.dranovio.attendee;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.SyncHelper;
import com.dranovio.csattendee.e685a.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Creates a personal appointment, or edits the one whose local id is the "appointment_id" extra.
 * Dates can be picked between the "prs_appt_start_date" and "prs_appt_end_date" extras (0 means
 * no bound). Saving writes the appointment row (type "p", status 2, dirty), asks for an instant
 * sync of appointments, and returns RESULT_OK with the message to show as the intent's action.
 */
public class AddPersonalAppointmentActivity extends BaseToolbarActivity {
    /**
     * Taken from the application context. onCreate uses it to read the row, and save uses it to
     * write the row.
     */
    private ContentResolver contentResolver;
    /**
     * -1 means a new appointment. The value picks the toolbar title, whether the row is read, and
     * whether save updates or inserts.
     */
    private int appointmentId;
    /**
     * Millisecond bounds handed to the date picker in pickDateTime. maxDate is applied only when
     * it is not earlier than minDate.
     */
    private long minDate, maxDate;
    /**
     * start and end use the same time zone as formatDate, so the picked fields and the shown text
     * agree. Both are final and only ever changed in place.
     */
    private final Calendar start = Calendar.getInstance(TimeUtils.getTimeZone());
    private final Calendar end = Calendar.getInstance(TimeUtils.getTimeZone());
    private EditText titleEdit, descriptionEdit;
    private Button startButton, endButton;

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_add_personal_appointment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        // The intent has no id unless an existing appointment is being edited, so the default of
        // -1 is what a new appointment gets.
        appointmentId = getIntent().getIntExtra("appointment_id", -1);
        minDate = getIntent().getLongExtra("prs_appt_start_date", 0);
        maxDate = getIntent().getLongExtra("prs_appt_end_date", 0);
        titleEdit = (EditText) findViewById(R.id.personal_appointment_title_edit);
        descriptionEdit = (EditText) findViewById(R.id.personal_appointment_description_edit);
        startButton = (Button) findViewById(R.id.personal_appointment_start_button);
        endButton = (Button) findViewById(R.id.personal_appointment_end_button);

        // A new appointment starts at the next full hour, or at the first allowed day, and lasts
        // one hour.
        long now = TimeUtils.getCurrentDate().getTime();
        // Example: at 10:25 with no minDate, the start becomes 10:00 once the smaller fields are
        // cleared, then 11:00, and the end becomes 12:00. If minDate is later than now, that bound
        // is used instead, so a minDate at midnight gives a start of 01:00.
        start.setTimeInMillis(minDate > now ? minDate : now);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.add(Calendar.HOUR_OF_DAY, 1);
        // 3600000 ms is one hour.
        end.setTimeInMillis(start.getTimeInMillis() + 3600000L);
        setToolbarTitle(getString(appointmentId != -1 ? R.string.personal_appointment_edit_title : R.string.personal_appointment_add_title));
        if (appointmentId != -1) {
            // Looks up the row by its local _id and reads only the first match. If no row matches,
            // the default times and empty texts stay in place.
            Cursor cursor = contentResolver.query(AttendeeContract.AppointmentContract.CONTENT_URI, AttendeeContract.AppointmentContract.PROJECTION, "_id=?", new String[]{"" + appointmentId}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    titleEdit.setText(cursor.getString(cursor.getColumnIndex("title")));
                    descriptionEdit.setText(cursor.getString(cursor.getColumnIndex("description")));
                    // The stored start and end replace the computed defaults.
                    start.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("dateTime")));
                    end.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("endDateTime")));
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field itself is passed, so the dialogs write straight into start or end.
                // Changing the start does not move the end.
                pickDateTime(start);
            }
        });
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDateTime(end);
            }
        });
        findViewById(R.id.personal_appointment_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // Called after the possible load, so the buttons show the stored times when editing.
        showDates();
    }

    final void showDates() {
        // Each button shows the day in formatDate's format, then the time as formatted by
        // TimeUtils.
        startButton.setText(formatDate(start.getTimeInMillis()) + ", " + TimeUtils.formatTime(this, start.getTimeInMillis()));
        endButton.setText(formatDate(end.getTimeInMillis()) + ", " + TimeUtils.formatTime(this, end.getTimeInMillis()));
    }

    /**
     * The day format stored in dateString, as the appointment sync writes it.
     */
    static String formatDate(long time) {
        // Locale.US keeps day and month names in English whatever the device language is. A new
        // formatter is made on each call.
        SimpleDateFormat formatter = new SimpleDateFormat("E, MMM dd, yyyy", Locale.US);
        formatter.setTimeZone(TimeUtils.getTimeZone());
        return formatter.format(time);
    }

    /**
     * A date picker, limited to the event's days when they are known, then a time picker.
     */
    final void pickDateTime(final Calendar calendar) {
        DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // set(year, month, day) keeps the hour and minute already held. The month is
                // zero-based, as the DatePicker reports it. The time dialog then opens at the
                // current hour and minute, with false meaning a 12-hour display.
                calendar.set(year, month, day);
                new TimePickerDialog(AddPersonalAppointmentActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // Seconds and milliseconds are left as they were.
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        showDates();
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // A bound is applied only when it is positive.
        if (minDate > 0) {
            datePicker.getDatePicker().setMinDate(minDate);
        }
        if (maxDate > 0 && maxDate >= minDate) {
            datePicker.getDatePicker().setMaxDate(maxDate);
        }
        datePicker.show();
    }

    /**
     * A title is required and the end must come after the start.
     */
    final void save() {
        // Trimming first means a title of only spaces counts as empty and is rejected.
        String title = titleEdit.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(this, getString(R.string.personal_appointment_title_required), Toast.LENGTH_SHORT).show();
            return;
        }
        // An end equal to the start is rejected too, so a zero-length appointment is never saved.
        if (end.getTimeInMillis() <= start.getTimeInMillis()) {
            Toast.makeText(this, getString(R.string.personal_appointment_end_before_start), Toast.LENGTH_SHORT).show();
            return;
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("description", descriptionEdit.getText().toString().trim());
        values.put("dateTime", start.getTimeInMillis());
        values.put("endDateTime", end.getTimeInMillis());
        // The stored day comes from the start only.
        values.put("dateString", formatDate(start.getTimeInMillis()));
        values.put("type", "p");
        values.put("status", 2);
        // dirty marks the row for upload by the appointment sync requested below.
        values.put("dirty", true);
        String message;
        if (appointmentId != -1) {
            // The update goes through the local-id URI, and leaves hidden and read as they were.
            contentResolver.update(AttendeeContract.AppointmentContract.buildIdUri("" + appointmentId), values, null, null);
            message = getString(R.string.personal_appointment_updated);
        } else {
            // hidden and read are set only for new rows.
            values.put("hidden", false);
            values.put("read", true);
            contentResolver.insert(AttendeeContract.AppointmentContract.CONTENT_URI, values);
            message = getString(R.string.personal_appointment_added);
        }
        // Tells observers of the appointment list to reload the new data.
        contentResolver.notifyChange(AttendeeContract.AppointmentContract.CONTENT_URI, null, false);
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_SET_APPOINTMENTS_WEBACTION", true);
        SyncHelper.requestInstantRefresh(bundle);
        // The caller reads the message to show from the result intent's action.
        setResult(Activity.RESULT_OK, new Intent(message));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow simply closes the screen without saving.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
