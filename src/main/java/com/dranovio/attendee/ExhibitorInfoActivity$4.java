/*
 * Continuation that fills in an optional phone row from a query result. When the cursor has at
 * least one row, the first row's fieldValue becomes the button text and the dial target. Otherwise
 * the layout is hidden.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

final class ExhibitorInfoActivity$4 implements bolts.Continuation {
    final ExhibitorInfoActivity activity;
    final Button button;
    final LinearLayout layout;

    ExhibitorInfoActivity$4(ExhibitorInfoActivity exhibitorinfoactivity,  LinearLayout linearlayout, Button button1)
    {
        activity = exhibitorinfoactivity;
        layout = linearlayout;
        button = button1;
    }

    public final Object then(bolts.Task task)
    {

        // When task.isCompleted() is false the layout keeps whatever visibility it had.
        if(task.isCompleted()) {
            Cursor cursor1 = (Cursor) task.getResult();
            if(cursor1 != null)
            {
                // The count is checked before moveToFirst, so an empty cursor hides the layout.
                if(cursor1.getCount() > 0 && cursor1.moveToFirst())
                {
                    final String number = cursor1.getString(cursor1.getColumnIndex("fieldValue"));
                    layout.setVisibility(View.VISIBLE);
                    button.setText(number);
                    // The number is copied into the listener, so it stays valid after the cursor
                    // below is closed.
                    button.setOnClickListener(new ExhibitorInfoActivity$4$1(this, number));
                } else
                {
                    layout.setVisibility(View.GONE);
                }
                // The cursor is closed here whether or not it had rows, so whatever produced the
                // task must not use it afterwards.
                cursor1.close();
            } else
            {
                layout.setVisibility(View.GONE);
            }
        }
        return null;
    }



}
