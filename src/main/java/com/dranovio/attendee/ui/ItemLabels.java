/*
 * Supplies an item's primary and secondary text labels.
 */
package com.dranovio.attendee.ui;

public interface ItemLabels {

    public String getSecondaryLabel();

    public String getPrimaryLabel();
}
