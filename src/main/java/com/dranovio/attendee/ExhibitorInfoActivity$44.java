package com.dranovio.attendee;

import android.database.Cursor;

final class ExhibitorInfoActivity$44 implements a.h {
    final ExhibitorInfoActivity activity;
    final Cursor cursor;

    ExhibitorInfoActivity$44(ExhibitorInfoActivity exhibitorinfoactivity, Cursor cursor1)
    {
        activity = exhibitorinfoactivity;
        cursor = cursor1;
    }

    public final Object a(a.j task)
    {
        // The section is reset to -1 and the cursor closed only on a true result. On any other
        // outcome the cursor stays open.
        if(task.b() && ((Boolean)task.e()).booleanValue())
        {
            activity.setSelectedSection(-1);
            if(cursor != null)
                cursor.close();
        }
        return null;
    }
}
