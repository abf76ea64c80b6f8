package com.dranovio.attendee;

import android.database.Cursor;

/**
 * Adds the filter named by the three strings together with the cursor's uid values. A null cursor,
 * or isCompleted() not holding, adds nothing.
 */
final class ExhibitorFilterAdder
    implements bolts.Continuation
{

	ExhibitorFilterAdder(FilterGroupClickListener parent, String s, String s1, String s2)
    {
        outer = parent;
        first = s;
        second = s1;
        third = s2;
    }

    @Override
    public final Object then(bolts.Task task)
    {
        if (task.isCompleted())
        {
            Cursor cursor = (Cursor)task.getResult();
            if (cursor != null)
            {
                outer.owner.filterList.putEntry(first, second, third);
                outer.owner.filterList.addEntryWithPoints(first, second, third, FilterActivity.getColumnValues("uid", cursor));
            }
        } else
        {
            // The result of isFaulted() is discarded, and the filter list stays unchanged.
            task.isFaulted();
        }
        return null;
    }

    final FilterGroupClickListener outer;
    private final String first;
    private final String second;
    private final String third;
}
