/*
 * Positive-button handler that removes an appointment's event from the device calendar. It reads
 * the appointment row by _id, parses its calendarEventId, and asks a CalendarManager to delete
 * that event, keyed by the appointment id, with the fragment as listener. A result of zero or less
 * shows a long toast saying the event can't be found. The cursor is closed in a finally block on
 * every path.
 */
package com.dranovio.attendee.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.Gravity;
import android.widget.Toast;

import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.csattendee.e685a.R;

final class MyScheduleFragment$11 implements DialogInterface.OnClickListener {
    final MyScheduleFragment fragment;
    final Long eventId;

    MyScheduleFragment$11(MyScheduleFragment myScheduleFragment, Long l) {
        this.fragment = myScheduleFragment;
        this.eventId = l;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (-1 == which) {
            new CursorQuery(AttendeeContract.AppointmentContract.CONTENT_URI, AttendeeContract.AppointmentColumns.PROJECTION,
                    "_id=?",
                    new String[]{"" + String.valueOf(eventId)}, null).fetch().continueWith(new bolts.Continuation<Cursor, Object>() {
                @Override
                public final Object then(bolts.Task<Cursor> task) {
                    // A task that did not complete returns before any CalendarManager is created.
                    if (!task.isCompleted()) {
                        return null;
                    }
                    final CalendarManager calendarManager = new CalendarManager(fragment.getContext());
                    calendarManager.listener = fragment;
                    final Cursor cursor = task.getResult();
                    boolean notFound = false;
                    try {
                    if (cursor != null && cursor.moveToFirst()) {
                        final long calendarEventId = Long.parseLong(cursor.getString(cursor.getColumnIndex("calendarEventId")));
                        final String str = "";
                        // The return value is treated as a count: any result of 0 or less sets
                        // notFound and leads to the toast below.
                        if (calendarManager.deleteEvent(calendarEventId, str + String.valueOf(eventId)) <= 0) {
                            notFound = true;
                        }
                        if (notFound) {
                            final Toast makeText = Toast.makeText(fragment.getContext(), R.string.add_calendar_event_error_cant_find_event, Toast.LENGTH_LONG);
                            // The toast is pinned to the bottom edge with no x or y offset.
                            makeText.setGravity(Gravity.BOTTOM, 0, 0);
                            makeText.show();
                        }
                    }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    return null;
                }
            });
        }
    }
}
