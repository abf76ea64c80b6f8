/*
 * Date picker dialog that keeps the chosen date inside an optional minimum and maximum. It
 * enforces the range both through the widget's setMinDate and setMaxDate and again in
 * onDateChanged. It remembers the last accepted date, and on each change compares the new date
 * with the bounds. If a bound is crossed, it clamps to that bound, or falls back to the previous
 * date when clamping would undo the user's own edit, and pushes the result back into the picker. A
 * flag ignores the change callback that its own updateDate call triggers.
 */
package com.dranovio.attendee.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.Log;
import android.widget.DatePicker;

import com.dranovio.attendee.TimeUtils;

import java.util.Calendar;

/**
 * Subclass of {@link DatePickerDialog} which enables a custom restricted range to be placed on the
 * dates that may be selected.
 */
public final class BoundedDatePickerDialog
        extends DatePickerDialog
{

    // The date range
    private Calendar minCalendar, maxCalendar;
    /**
     * Parts of the minimum date used for clamping; meaningful only when minCalendar is non-null.
     */
    private int minYear, minMonth, minDay;
    /**
     * Parts of the maximum date used for clamping; meaningful only when maxCalendar is non-null.
     */
    private int maxYear, maxMonth, maxDay;

    /**
     * Last accepted date, compared with each new selection to find which of year, month and day
     * changed.
     */
    private Calendar calendar;
    /**
     * True only while this class calls picker.updateDate, so the nested onDateChanged does nothing
     * instead of clamping again.
     */
    private boolean suppressChange;

    /**
     * Kept so a missing calendar can be rebuilt in onDateChanged.
     */
    private int initialMonth;
    private int initialDay;

    public BoundedDatePickerDialog(
            Context context,
            OnDateSetListener callBack,
            int year,
            int monthOfYear,
            int dayOfMonth,
            Calendar minDate,
            Calendar maxDate) {
        super(context, callBack, year, monthOfYear, dayOfMonth);

        Log.i("V3","####In constructor 2!!");
        if (minDate != null) {
            minYear = minDate.get(Calendar.YEAR);
            minMonth = minDate.get(Calendar.MONTH);
            minDay = minDate.get(Calendar.DAY_OF_MONTH);
            // The minimum is taken at midnight of its day, ignoring its time of day.
            minCalendar = TimeUtils.getCalendar();
            minCalendar.set(minYear, minMonth, minDay, 0, 0);
            // The bound is set one second before that midnight, so midnight of the minimum day
            // itself is not below it.
            getDatePicker().setMinDate(minCalendar.getTimeInMillis() - 1000);

        }
        if (maxDate != null) {
            maxYear = maxDate.get(Calendar.YEAR);
            maxMonth = maxDate.get(Calendar.MONTH);
            maxDay = maxDate.get(Calendar.DAY_OF_MONTH);
            maxCalendar = TimeUtils.getCalendar();
            // Unlike the minimum, the maximum keeps its hour and minute. Since tested dates are
            // set to 00:00, a maximum of 18:30 on a day still admits that day.
            maxCalendar.set(maxYear, maxMonth, maxDay, maxDate.get(Calendar.HOUR_OF_DAY), maxDate.get(Calendar.MINUTE));
            getDatePicker().setMaxDate(maxCalendar.getTimeInMillis());
        }
        this.initialMonth = monthOfYear;
        this.initialDay = dayOfMonth;
        // Starts at the initial date so the first change can be compared against it.
        calendar = TimeUtils.getCalendar();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    }

    @Override
    public void onDateChanged(DatePicker picker, int year, int month, int day)
    {
        if(!suppressChange)
        {
            Log.e("OnDatechanged","--"+year+"----"+month);
            if(calendar==null)
            {
                // This fallback uses the new year but the initial month and day.
                calendar=TimeUtils.getCalendar();
                calendar.set(Calendar.YEAR,year);
                calendar.set(Calendar.MONTH,initialMonth);
                calendar.set(Calendar.DAY_OF_MONTH,initialDay);
            }
            // Work out what has changed and if the combination falls outside the date range
            int oldYear = calendar.get(Calendar.YEAR);
            int oldMonth = calendar.get(Calendar.MONTH);
            int oldDay = calendar.get(Calendar.DAY_OF_MONTH);
            boolean yearChanged = (year != oldYear);
            boolean monthChanged = (month != oldMonth);
            boolean dayChanged = (day != oldDay);
            Calendar testCal = TimeUtils.getCalendar();
            if (minCalendar != null)
            {
                // The candidate is set to 00:00 on the chosen day before comparing with the bound.
                testCal.set(year, month, day, 0, 0);
                if (testCal.before(minCalendar))
                {
                    // Disallowed change - clamp to the minimum date
                    year = minYear;
                    month = minMonth;
                    day = minDay;
                    // Example with minimum 10 Mar 2020 and current 15 Mar 2020. Changing the day
                    // to 5 clamps to 10 Mar. Changing the year to 2019 also clamps to year 2020,
                    // but yearChanged is true while the clamped year equals the old year, so all
                    // three parts revert to 15 Mar 2020.
                    if ((yearChanged && year == oldYear) ||
                            (monthChanged && month == oldMonth) ||
                            (dayChanged && day == oldDay)) {
                        // Input corresponded to something that had not itself changed, so revert all
                        year = oldYear;
                        month = oldMonth;
                        day = oldDay;
                    }
                    // Configure the related DatePicker
                    suppressChange = true;
                    // Wrapped in the flag so the callback this triggers returns at once.
                    picker.updateDate(year, month, day);
                    suppressChange = false;
                }
            }
            if (maxCalendar != null)
            {
                // testCal is reused with values that may already have been raised to the minimum,
                // so those are checked against the maximum too.
                testCal.set(year, month, day, 0, 0);
                if (testCal.after(maxCalendar))
                {
                    // Disallowed change - clamp to the maximum date
                    year = maxYear;
                    month = maxMonth;
                    day = maxDay;
                    if ((yearChanged && year == oldYear) ||
                            (monthChanged && month == oldMonth) ||
                            (dayChanged && day == oldDay)) {
                        // Input corresponded to something that had not itself changed, so revert all
                        year = oldYear;
                        month = oldMonth;
                        day = oldDay;
                    }
                    // Configure the related DatePicker
                    suppressChange = true;
                    picker.updateDate(year, month, day);
                    suppressChange = false;
                }
            }
            // Save the updated/corrected calendar value and call the super-class method
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            super.onDateChanged(picker, year, month, day);
        }
    }
}
