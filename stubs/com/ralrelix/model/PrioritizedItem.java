// Stand-in for the vendor's proximity SDK part PrioritizedItem: an item that PriorityComparator orders.
package com.ralrelix.model;

public class PrioritizedItem {
    public long priority;
}
