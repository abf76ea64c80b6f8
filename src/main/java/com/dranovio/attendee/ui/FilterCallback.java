/*
 * Receives a filter choice: an item selected, or the selection cleared.
 */
package com.dranovio.attendee.ui;

public interface FilterCallback {

    public void onSelect(ItemLabels item);

    public void onClear();
}
