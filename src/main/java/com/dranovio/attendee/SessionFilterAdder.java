package com.dranovio.attendee;

import android.database.Cursor;

/**
 * Unlike AttendeeFilterAdder and ExhibitorFilterAdder, a null cursor still adds the filter, just
 * without any uid values.
 */
final class SessionFilterAdder
    implements bolts.Continuation
{

	SessionFilterAdder(FilterGroupClickListener parent, String uid, String type, String name)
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
            } else
            {
                outer.owner.filterList.putEntry(uid, type, name);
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
