/*
 * ListView whose getSolidColor returns white, telling the framework it sits on a solid white
 * background so its scroll fading edges are drawn in that color.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ListView;

public class AttendeeListView extends ListView {

	public AttendeeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AttendeeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public AttendeeListView(Context context) {
        super(context);
    }

	@Override
	public int getSolidColor() {
		return Color.WHITE;
	}
}
