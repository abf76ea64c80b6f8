/*
 * 12-hour time picker dialog that refuses times earlier than the minimum given to setMinTime. It
 * remembers the last accepted hour and minute and writes them back into the picker after every
 * change. It registers itself as the picker's listener by reading the base class's private field
 * through reflection.
 */
package com.dranovio.attendee.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Calendar;

public final class BoundedTimePickerDialog extends TimePickerDialog {
	/**
	 * -1 means no lower bound, since every hour is at least 0.
	 */
	private int minHour = -1;
	private int minMinute = -1;
	/**
	 * 25 is above every hour 0-23, so with these values no upper bound applies.
	 */
	private int maxHour = 25;
	private int maxMinute = 25;

	/**
	 * Last accepted time, restored when a change is refused.
	 */
	private int hour = 0;
	private int minute = 0;
	private Calendar calendar;

	private DateFormat timeFormat;

	public BoundedTimePickerDialog(Context context,
			OnTimeSetListener callBack, int hourOfDay, int minuteOfHour) {
		// false selects 12-hour display.
		super(context, callBack, hourOfDay, minuteOfHour,
				false);
		calendar = Calendar.getInstance();
		this.hour = hourOfDay;
		this.minute = minuteOfHour;
		timeFormat = DateFormat
				.getTimeInstance(DateFormat.SHORT);
	
		// Listen to the dialog's internal picker; if it cannot be reached, changes are not bounded
		try {
			// This is TimePickerDialog, since this class is final and extends it directly.
			Class<?> superclass = getClass().getSuperclass();
			Field mTimePickerField = superclass
					.getDeclaredField("mTimePicker");
			mTimePickerField.setAccessible(true);
			TimePicker mTimePicker = (TimePicker) mTimePickerField
					.get(this);
			mTimePicker.setOnTimeChangedListener(this);
		} catch (NoSuchFieldException nsfe) {
		} catch (IllegalArgumentException ie) {
		} catch (IllegalAccessException iae) {
		}
	}
	public final void setMinTime(int hour, int minute){
		minHour = hour;
		minMinute = minute;
	
	}
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		boolean validTime = true;
		// Example with minimum 9:30: 9:15 is refused, while 9:30 and 10:00 are accepted.
		if (hourOfDay < minHour || (hourOfDay == minHour && minute < minMinute))
			validTime = false;
		
		// Check if new time is after max time
		if (hourOfDay > maxHour || (hourOfDay == maxHour && minute > maxMinute))
			validTime = false;

		if (validTime){
			this.hour = hourOfDay;
			this.minute = minute;
		}

		// Also runs for valid changes, writing the same values back.
		updateTime(this.hour, this.minute);
	}
}
