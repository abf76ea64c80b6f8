/*
 * Finishes the type 1 hidden-filter clause that FilterClauseBuilder began. It reads the cursor
 * from the preceding query step and writes its result straight back into the shared FilterActivity
 * field through outer.owner. Code that reads hiddenFiltersClause sees the finished string only
 * after this step has run.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.util.Log;

/**
 * Attached after ExhCategoryQuery for filter type 1. Hides 'EXH_PCT' when no "exh" category
 * exists, then trims the trailing comma.
 */
final class ExhCategoryClauseFinisher
    implements bolts.Continuation
{
	ExhCategoryClauseFinisher(FilterClauseBuilder parent)
    {
        outer = parent;
    }

    @Override
    public final Object then(bolts.Task task)
    {
        if (task.isCompleted())
        {
            Cursor cursor = (Cursor)task.getResult();
            // A null cursor adds nothing. 'EXH_PCT' is appended only when the query returned zero
            // rows.
            if (cursor != null && cursor.getCount() == 0)
            {
                outer.owner.hiddenFiltersClause = (new StringBuilder()).append(outer.owner.hiddenFiltersClause).append("'EXH_PCT',").toString();
            }
            if (cursor != null)
            {
                // ExhCategoryQuery leaves its cursor open, so this step closes it.
                cursor.close();
            }
        } else
        if (task.isFaulted())
        {
            // A faulted or cancelled query is only logged. The clause is left without 'EXH_PCT'
            // but is still trimmed below.
            Log.e("FilterTask", (new StringBuilder("---Task is faulted ")).append(task.getError()).toString());
        } else
        {
            Log.e("FilterTask", "---Task is cancelled");
        }
        // The trim runs whatever isCompleted() reported. For example, "'EXH_MAPS','EXH_PCT'," becomes
        // "'EXH_MAPS','EXH_PCT'".
        if (outer.owner.hiddenFiltersClause.endsWith(","))
        {
            outer.owner.hiddenFiltersClause = outer.owner.hiddenFiltersClause.substring(0, outer.owner.hiddenFiltersClause.length() - 1);
        }
        Log.e("FilterTask", "*************ContinueWith Task fore ground ");
        return null;
    }

    final FilterClauseBuilder outer;
}
