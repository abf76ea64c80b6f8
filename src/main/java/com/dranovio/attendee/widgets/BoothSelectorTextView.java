package com.dranovio.attendee.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The field where a booth is typed or picked from the suggestions of the route screen. Its
 * suggestions also show when the field is empty.
 */
public class BoothSelectorTextView extends AutoCompleteTextView {

    public BoothSelectorTextView(Context context) {
        super(context);
    }

    public BoothSelectorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoothSelectorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }
}
