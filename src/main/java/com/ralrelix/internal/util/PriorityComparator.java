/*
 * Orders PrioritizedItem objects by their priority field, with nulls sorting first.
 */
package com.ralrelix.internal.util;

import com.ralrelix.model.PrioritizedItem;

import java.util.Comparator;

public final class PriorityComparator implements Comparator<Object> {
    @Override
    public final int compare(Object item1, Object item2) {
        PrioritizedItem o1 = (PrioritizedItem) item1;
        PrioritizedItem o2 = (PrioritizedItem) item2;
        // Both null gives 0 and a single null sorts first; otherwise priorities 3 and 7 give -4,
        // so lower priorities come first. Other argument types throw ClassCastException.
        return ((o1 == null) && (o2 == null)) ? 0
                : ((o1 == null) ? Integer.MIN_VALUE 
                    : (o2 == null) ? Integer.MAX_VALUE 
                        : (int) (o1.priority - o2.priority));
    }
}
