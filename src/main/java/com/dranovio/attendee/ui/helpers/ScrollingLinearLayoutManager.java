/*
 * A LinearLayoutManager that also stores a fixed scroll padding value given at construction.
 */
package com.dranovio.attendee.ui.helpers;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class ScrollingLinearLayoutManager extends LinearLayoutManager {
    private final int scrollPadding;

    public ScrollingLinearLayoutManager(Context context, int orientation, boolean reverseLayout, int scrollPadding) {
        super(context, orientation, reverseLayout);
        this.scrollPadding = scrollPadding;
    }

}
