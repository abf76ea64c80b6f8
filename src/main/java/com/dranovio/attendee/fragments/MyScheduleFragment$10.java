/*
 * Positive-button handler of a dialog that exports an appointment to the device calendar. It
 * builds a CalendarManager with the fragment as listener and looks up the appointment row by _id.
 * It then looks up that appointment's exhibitor by uid and uses the exhibitor description as the
 * event text. Finally it calls addToCalendar with the appointment's fields and the export dialog.
 * The two queries are chained, so the appointment cursor stays open until the inner continuation
 * has read it.
 */
package com.dranovio.attendee.fragments;

import android.content.DialogInterface;
import android.database.Cursor;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.csattendee.e685a.R;

import java.util.TimeZone;

final class MyScheduleFragment$10 implements DialogInterface.OnClickListener {
    final MyScheduleFragment fragment;
    /**
     * Local _id of the appointment; its string form is also passed to addToCalendar as the event's
     * key.
     */
    final Long eventId;

    MyScheduleFragment$10(MyScheduleFragment myScheduleFragment, Long l) {
        this.fragment = myScheduleFragment;
        this.eventId = l;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // -1 is DialogInterface.BUTTON_POSITIVE; every other button does nothing.
        if (-1 == which) {
            final CalendarManager calendarManager = new CalendarManager(fragment.getContext());
            calendarManager.icon = fragment.getResources().getDrawable(R.drawable.icon_notification);
            calendarManager.listener = fragment;
            dialog.dismiss();
            new CursorQuery(AttendeeContract.AppointmentContract.CONTENT_URI, AttendeeContract.AppointmentColumns.PROJECTION,
                    "_id=?",
                    new String[]{"" + String.valueOf(eventId)}, null).fetch().continueWith(new bolts.Continuation<Cursor, Object>() {
                @Override
                public final Object then(bolts.Task<Cursor> task) {
                    if (!task.isCompleted()) {
                        return null;
                    }
                    // This cursor is not closed here when a row is found, because the inner
                    // continuation still reads location, dateTime, endDateTime and calendarEventId
                    // from it and closes it at the end.
                    final Cursor appointmentCursor = task.getResult();
                    if (appointmentCursor != null && appointmentCursor.moveToFirst()) {
                        final String title = appointmentCursor.getString(appointmentCursor.getColumnIndex("title"));
                        final String exhibitorUid = appointmentCursor.getString(appointmentCursor.getColumnIndex("exhibitorUid"));
                        new CursorQuery(AttendeeContract.ExhibitorContract.CONTENT_URI, AttendeeContract.ExhibitorColumns.PROJECTION,
                                "uid=?",
                                new String[]{exhibitorUid}, null).fetch().continueWith(new bolts.Continuation<Cursor, Object>() {
                            @Override
                            public final Object then(bolts.Task<Cursor> task) {
                                if (!task.isCompleted()) {
                                    return null;
                                }
                                final String exhibitorDesc;
                                final Cursor exhibitorCursor = task.getResult();
                                // A missing exhibitor leaves exhibitorDesc null, which becomes an
                                // empty description in the addToCalendar call.
                                if (exhibitorCursor != null && exhibitorCursor.moveToFirst() && exhibitorCursor.getCount() > 0) {
                                    exhibitorDesc = exhibitorCursor.getString(exhibitorCursor.getColumnIndex("desc"));
                                    exhibitorCursor.close();
                                } else {
                                    exhibitorDesc = null;
                                    if (exhibitorCursor != null) {
                                        exhibitorCursor.close();
                                    }
                                }
                                // A null calendarEventId is read as 0, and a stored "42" gives 42,
                                // so addToCalendar receives whatever id the row holds.
                                final long calendarEventId = Long.parseLong(appointmentCursor.getString(appointmentCursor.getColumnIndex("calendarEventId")) == null ? "0" : appointmentCursor.getString(appointmentCursor.getColumnIndex("calendarEventId")));
                                calendarManager.addToCalendar("" + String.valueOf(eventId),
                                        title,
                                        exhibitorDesc != null ? exhibitorDesc : "",
                                        appointmentCursor.getString(appointmentCursor.getColumnIndex("location")),
                                        appointmentCursor.getLong(appointmentCursor.getColumnIndex("dateTime")),
                                        appointmentCursor.getLong(appointmentCursor.getColumnIndex("endDateTime")),
                                        TimeZone.getTimeZone(AttendeeApp.getTimeZoneId()),
                                        fragment.exportDialog.alertDialog,
                                        calendarEventId);
                                // Closed only after every column has been read, because the outer
                                // continuation left it open for this point.
                                appointmentCursor.close();
                                return null;
                            }
                        });
                    } else if (appointmentCursor != null) {
                        // A completed query with no row just closes the cursor and exports
                        // nothing.
                        appointmentCursor.close();
                    }
                    return null;
                }
            });
        }
    }
}
