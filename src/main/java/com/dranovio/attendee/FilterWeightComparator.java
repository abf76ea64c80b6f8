/*
 * Sorts FilterEntry objects by weight, highest first. A larger weight returns -1 so it comes
 * earlier, and equal weights return 0.
 */
package com.dranovio.attendee;

import java.util.Comparator;

final class FilterWeightComparator
    implements Comparator
{

	FilterWeightComparator(FilterActivity filteractivity)
    {
        activity = filteractivity;
    }

    @Override
    public final int compare(Object obj, Object obj1)
    {
        FilterActivity.FilterEntry filterentry = (FilterActivity.FilterEntry)obj;
        FilterActivity.FilterEntry filterentry1 = (FilterActivity.FilterEntry)obj1;
        if (filterentry.weight == filterentry1.weight)
        {
            return 0;
        }
        // For example, weights 5 and 3 give -1, while 3 and 5 give 1.
        return (filterentry.weight <= filterentry1.weight) ? 1 : -1;
    }

    final FilterActivity activity;
}
