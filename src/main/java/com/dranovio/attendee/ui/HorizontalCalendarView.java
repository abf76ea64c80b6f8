/*
 * Builds a horizontal strip of tappable text cells inside a scroll view: an All cell, then one
 * cell for each day from the minimum date to the maximum date. refresh rebuilds every cell from
 * the current dates and highlight, so changes to the range show only after the next refresh or
 * highlight change. A tap calls setHighlightedDate, which rebuilds the row, and then tells the
 * listener. Days are compared and labelled in the show's time zone when TimeUtils gives one.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A row of the show's days, from the minimum to the maximum date, led by an "All" entry. Tapping
 * an entry highlights it and reports its day, or null for All.
 */
public class HorizontalCalendarView extends HorizontalScrollView {

    public interface DateClickListener {
        void onDateSelected(Date date);
    }

    /**
     * The scroll view's single child; every cell is added here.
     */
    private final LinearLayout row;
    private Date minDate;
    private Date maxDate;
    private Date highlightedDate;
    private DateClickListener listener;

    public HorizontalCalendarView(Context context) {
        this(context, null);
    }

    public HorizontalCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    public void setMinDate(Date date) {
        minDate = date;
    }

    public void setMaxDate(Date date) {
        maxDate = date;
    }

    /** The day to highlight; null highlights All. */
    public void setHighlightedDate(Date date) {
        highlightedDate = date;
        refresh();
    }

    public void setDateClickListener(DateClickListener listener) {
        this.listener = listener;
    }

    /** Rebuilds the row of days. */
    public void refresh() {
        row.removeAllViews();
        addCell("All", null);
        // Until both ends of the range are set, only the All cell is shown.
        if (minDate == null || maxDate == null) {
            return;
        }
        // Each label is a weekday abbreviation over the month and day on a second line; Locale.US
        // keeps English names whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat("EEE\nMMM d", Locale.US);
        if (TimeUtils.getTimeZone() != null) {
            format.setTimeZone(TimeUtils.getTimeZone());
        }
        Calendar day = calendar();
        day.setTime(minDate);
        Calendar last = calendar();
        last.setTime(maxDate);
        // Steps one day at a time from minDate. The same-day test lets the last day in even when
        // maxDate's time of day is earlier than minDate's: 18:00 on one day to 09:00 two days
        // later gives three cells. A minDate on a day after maxDate gives no day cells.
        while (!day.after(last) || isSameDay(day.getTime(), maxDate)) {
            addCell(format.format(day.getTime()), day.getTime());
            if (isSameDay(day.getTime(), maxDate)) {
                break;
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void addCell(String text, final Date date) {
        TextView cell = new TextView(getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        cell.setPadding(padding, padding / 2, padding, padding / 2);
        cell.setGravity(Gravity.CENTER);
        cell.setText(text);
        // The All cell (date null) is highlighted only when no day is; a day cell is highlighted
        // when it falls on the same calendar day as the highlight, whatever the time.
        boolean highlighted = date == null ? highlightedDate == null
                : highlightedDate != null && isSameDay(date, highlightedDate);
        cell.setTextColor(highlighted ? Color.WHITE : Color.DKGRAY);
        cell.setBackgroundColor(highlighted ? Color.parseColor(AttendeeApp.getPrimaryColor()) : Color.TRANSPARENT);
        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This rebuilds the whole row, replacing the tapped cell, before the listener
                // hears of the choice.
                setHighlightedDate(date);
                if (listener != null) {
                    listener.onDateSelected(date);
                }
            }
        });
        row.addView(cell);
    }

    /** A calendar in the show's time zone, or the device's when none is set. */
    private static Calendar calendar() {
        Calendar calendar = TimeUtils.getCalendar();
        return calendar != null ? calendar : Calendar.getInstance();
    }

    /**
     * Two dates are the same day when their year and day of year match, so the check holds across
     * month and year ends.
     */
    private static boolean isSameDay(Date a, Date b) {
        Calendar ca = calendar();
        ca.setTime(a);
        Calendar cb = calendar();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}
