/*
 * Tells whether two dates fall on the same calendar day in the default time zone, comparing era,
 * year and day of year while ignoring time of day.
 */
package com.dranovio.attendee.util;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils2 {

	public static boolean isSameDay(final Date date1, final Date date2) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);

		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
				&& cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1
				.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}
}
