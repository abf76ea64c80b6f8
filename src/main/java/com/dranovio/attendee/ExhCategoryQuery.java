/*
 * Fetches the category rows whose type is "exh" and returns the cursor as this task's result, so
 * the next continuation receives it. The incoming task's result is ignored.
 */
package com.dranovio.attendee;

import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract.CategoryColumns;
import com.dranovio.attendee.provider.AttendeeContract.CategoryContract;

/**
 * Query step for filter type 1. ExhCategoryClauseFinisher reads this cursor and closes it.
 */
final class ExhCategoryQuery
    implements bolts.Continuation
{
	ExhCategoryQuery(FilterClauseBuilder parent)
    {
        outer = parent;
    }

    @Override
    public final Object then(bolts.Task task)
        throws Exception
    {
        // The selection "type=?" binds the single argument "exh". No sort order is given.
        return (new CursorQuery(CategoryContract.CONTENT_URI, CategoryColumns.PROJECTION, "type=?", new String[] {
		"exh"
        }, null)).fetch();
    }

    final FilterClauseBuilder outer;
}
