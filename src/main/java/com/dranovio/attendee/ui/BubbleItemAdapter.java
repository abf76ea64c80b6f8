/*
 * Bubble adapter for FilterBubble items that chooses layout and color from each item's numeric
 * type. Types 1, 3 and 5 use the bubble_item layout, type 2 rows get athens_gray text, and type 1
 * gets the primary color. Other types return 0.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dranovio.csattendee.e685a.R;

public final class BubbleItemAdapter extends BubbleAdapter{
    public BubbleItemAdapter(Context cntx) {
        super(cntx);
    }

    @Override
    public final int getItemLayout(int position) {
        // Assumes every item is a FilterBubble; for an out-of-range index getItem returns null and
        // item.type throws NullPointerException.
        FilterBubble item = (FilterBubble)getItem(position);

        switch (item.type) {
            case 1:
            case 3:
            case 5:
                return R.layout.bubble_item;
        }
        // 0 for any other type, meaning no layout resource.
        return 0;
    }

    @Override
    public final void bindItem(View row, int index) {
        FilterBubble item = (FilterBubble)getItem(index);
        switch (item.type) {
            case 2:
                // Expects the row to contain a TextView with id android.R.id.text1.
                TextView tv = (TextView) row.findViewById(android.R.id.text1);
                tv.setTextColor(getColor(R.color.athens_gray));
                break;
        }
    }

    @Override
    public final int getItemColor(int index) {
        FilterBubble item = (FilterBubble)getItem(index);

        switch (item.type) {
            case 1:
                return getColor(R.color.primary_color);
        }
        // 0 for every type other than 1.
        return 0;
    }
}
