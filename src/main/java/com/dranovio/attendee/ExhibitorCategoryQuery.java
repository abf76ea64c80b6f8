package com.dranovio.attendee;

import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorCategoryColumns;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorCategoryContract;

/**
 * Query step for filter type 5. It fetches every exhibitor category row, with no selection,
 * arguments or sort order. ExhibitorCategoryClauseFinisher closes the cursor.
 */
final class ExhibitorCategoryQuery
    implements bolts.Continuation
{
	ExhibitorCategoryQuery(FilterClauseBuilder parent)
    {
        outer = parent;
    }

    @Override
    public final Object then(bolts.Task task)
        throws Exception
    {
        return (new CursorQuery(ExhibitorCategoryContract.CONTENT_URI, ExhibitorCategoryColumns.PROJECTION, null, null, null)).fetch();
    }

    final FilterClauseBuilder outer;
}
