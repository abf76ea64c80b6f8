/*
 * Dialog list-item handler. It moves the choices cursor to the tapped position, stores that row's
 * _id in the shared one-slot selectedIds array, and exports eventCursor with that id through
 * fragment.exportToCalendar.
 */
package com.dranovio.attendee.fragments;

import android.content.DialogInterface;
import android.database.Cursor;

import com.dranovio.attendee.calendar.CalendarManager;

final class MyScheduleFragment$5 implements DialogInterface.OnClickListener {
    final MyScheduleFragment fragment;
    final Cursor choicesCursor;
    /**
     * One-element array written on each click, so the chosen id is visible to any holder of the
     * same array.
     */
    final String[] selectedIds;
    final CalendarManager calendarManager;
    final Cursor eventCursor;

    MyScheduleFragment$5(MyScheduleFragment myScheduleFragment, Cursor cursor, String[] strArr, CalendarManager calendarManager, Cursor cursor2) {
        this.fragment = myScheduleFragment;
        this.choicesCursor = cursor;
        this.selectedIds = strArr;
        this.calendarManager = calendarManager;
        this.eventCursor = cursor2;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the index of the tapped item, so the list items must follow the cursor's row
        // order.
        this.choicesCursor.moveToPosition(which);
        this.selectedIds[0] = this.choicesCursor.getString(this.choicesCursor.getColumnIndex("_id"));
        this.fragment.exportToCalendar(this.calendarManager, this.selectedIds[0], this.eventCursor);
        dialog.dismiss();
    }
}
