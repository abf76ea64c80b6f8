/*
 * Continuation that stores a fetched cursor on the fragment. If the cursor has rows, it opens
 * dialog 1 at the first row and restyles both buttons of the date picker dialog.
 */
package com.dranovio.attendee.fragments;

import android.content.DialogInterface;
import android.database.Cursor;

import com.dranovio.csattendee.e685a.R;

final class MyScheduleFragment$17 implements bolts.Continuation<Cursor, Object> {
    final MyScheduleFragment fragment;

    MyScheduleFragment$17(MyScheduleFragment myScheduleFragment) {
        this.fragment = myScheduleFragment;
    }

    @Override
    public final Object then(bolts.Task<Cursor> task) {
        if (task.isCompleted()) {
            // The cursor is stored even when null or empty, replacing the fragment's previous
            // cursor.
            fragment.cursor = task.getResult();
            if (fragment.cursor != null && fragment.cursor.getCount() > 0) {
                fragment.cursor.moveToFirst();
                fragment.createDialog(1).show();
                // This styling comes after show(), because the dialog's buttons are looked up only
                // once it has been shown.
                fragment.datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.actionbar_item_background);
                fragment.datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.actionbar_item_background);
            }
        }
        return null;
    }
}
