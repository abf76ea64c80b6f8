package com.dranovio.attendee;

import android.database.Cursor;

/**
 * Handler for filter type 5, attached after ExhibitorCategoryQuery. It reads the exhibitor category
 * cursor.
 */
final class ExhibitorCategoryClauseFinisher
    implements bolts.Continuation
{
	ExhibitorCategoryClauseFinisher(FilterClauseBuilder parent)
    {
        outer = parent;
    }

    @Override
    public final Object then(bolts.Task task)
    {
        if (task.isCompleted())
        {
            Cursor cursor = (Cursor)task.getResult();
            if (cursor != null)
            {
                // When there are no exhibitor category rows, 'EXH_PCT' is hidden.
                if (cursor.getCount() == 0)
                {
                    outer.owner.hiddenFiltersClause = (new StringBuilder()).append(outer.owner.hiddenFiltersClause).append("'EXH_PCT',").toString();
                }
                cursor.close();
            }
            // The trim runs only when isCompleted() holds. Otherwise the clause keeps its trailing comma.
            if (outer.owner.hiddenFiltersClause.endsWith(","))
            {
                outer.owner.hiddenFiltersClause = outer.owner.hiddenFiltersClause.substring(0, outer.owner.hiddenFiltersClause.length() - 1);
            }
        }
        return null;
    }

    final FilterClauseBuilder outer;
}
