package com.dranovio.attendee.ui;

/**
 * One active filter shown as a bubble: its display name, the key of its entry in the selected
 * filters, and the filter's type.
 */
public final class FilterBubble implements ItemLabels {

    public final String name;
    public final String key;
    public final String filterType;
    /** The bubble's style for BubbleItemAdapter; 0 keeps the bubble view's own layout and colour. */
    public int type;

    public FilterBubble(String name, String key, String filterType) {
        this.name = name;
        this.key = key;
        this.filterType = filterType;
    }

    @Override
    public String getPrimaryLabel() {
        return name;
    }

    @Override
    public String getSecondaryLabel() {
        return key;
    }
}
