package com.dranovio.attendee;

/**
 * An entry of a dashboard category: its name as shown, and the page or file it opens.
 */
public final class AdditionalItem {

    public final String target;
    public final String displayName;
    public final String category;

    public AdditionalItem(String target, String displayName, String category) {
        this.target = target;
        this.displayName = displayName;
        this.category = category;
    }
}
