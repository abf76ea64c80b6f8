package com.dranovio.attendee;

import android.database.Cursor;

/**
 * Adds the filter named by the three strings together with the cursor's uid values. A null cursor,
 * or isCompleted() not holding, adds nothing.
 */
final class ExhibitorFilterAdder
    implements bolts.Continuation
{

	ExhibitorFilterAdder(FilterGroupClickListener parent, String uid, String type, String name)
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
            // The result of isFaulted() is discarded, and the filter list stays unchanged.
            task.isFaulted();
        }
        return null;
    }

    final FilterGroupClickListener outer;
    private final String uid;
    private final String type;
    private final String name;
}
