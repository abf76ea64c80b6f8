package com.dranovio.attendee;

import android.database.Cursor;

/**
 * Unlike AttendeeFilterAdder and ExhibitorFilterAdder, a null cursor still adds the filter, just
 * without any uid values.
 */
final class SessionFilterAdder
    implements bolts.Continuation
{

	SessionFilterAdder(FilterGroupClickListener parent, String s, String s1, String s2)
    {
        outer = parent;
        first = s;
        second = s1;
        third = s2;
    }

    @Override
    public final Object then(bolts.Task task)
    {
        bolts.Task task1 = task;
        if (task1.isCompleted())
        {
            Cursor cursor = (Cursor)task1.getResult();
            if (cursor != null)
            {
                outer.owner.filterList.putEntry(first, second, third);
                outer.owner.filterList.addEntryWithPoints(first, second, third, FilterActivity.getColumnValues("uid", cursor));
            } else
            {
                outer.owner.filterList.putEntry(first, second, third);
            }
        } else
        {
            // The result of isFaulted() is discarded, and no filter is added.
            task1.isFaulted();
        }
        return null;
    }

    final FilterGroupClickListener outer;
    private final String first;
    private final String second;
    private final String third;
}
