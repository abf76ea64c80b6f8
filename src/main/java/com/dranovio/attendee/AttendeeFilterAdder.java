package com.dranovio.attendee;

import android.database.Cursor;

/**
 * Adds the filter named by the three strings, with uid values from the cursor. This happens only
 * when isCompleted() holds and the cursor is non-null.
 */
final class AttendeeFilterAdder
    implements bolts.Continuation
{

	AttendeeFilterAdder(FilterGroupClickListener parent, String uid, String type, String name)
    {
        outer = parent;
        this.uid = uid;
        this.type = type;
        this.name = name;
    }

    @Override
    public final Object then(bolts.Task task)
    {
        if (task.isCompleted())
        {
            Cursor cursor = (Cursor)task.getResult();
            if (cursor != null)
            {
                outer.owner.filterList.putEntry(uid, type, name);
                outer.owner.filterList.addEntryWithPoints(uid, type, name, FilterActivity.getColumnValues("uid", cursor));
            }
        } else
        {
            // The result of isFaulted() is discarded, and no filter is added.
            task.isFaulted();
        }
        return null;
    }

    final FilterGroupClickListener outer;
    private final String uid;
    private final String type;
    private final String name;
}
