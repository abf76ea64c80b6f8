package com.dranovio.attendee;

import android.content.Context;
import android.text.format.DateUtils;

import com.dranovio.csattendee.e685a.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Time related functions based on the show time zone from the raw settings file,
 * including conversion to and from US Central time.
 */
public final class TimeUtils {

    /**
     * Reads the settings file again on every call. Returns null when the showTimeZone key is
     * absent or the file could not be loaded.
     */
    public static String loadTimeZoneId() {
        // Read the show time zone from the raw settings file
        InputStream inputStream = AttendeeApp.getAppContext().getResources().openRawResource(R.raw.settings);
        Properties properties = new Properties();

        try {
            properties.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return properties.getProperty("showTimeZone");
    }

    public static String formatTime(Context context, long millis) {
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        if (getTimeZone() != null)
            timeFormat.setTimeZone(getTimeZone());
        // Without a show zone, the device's default zone applies.
        return timeFormat.format(millis);
    }

    public static Date toZonedDate(long millis) {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(millis);
        calendar.setTimeZone(getTimeZone());
        return calendar.getTime();
    }


    /**
     * Returns "" whenever anything fails, including when no show zone is configured. The daylight
     * flag chooses between the standard and daylight names for that instant.
     */
    public static String getZoneDisplayName(long millis) {
        String str = "";
        try {
            Date date = TimeUtils.toZonedDate(millis);
            str = getTimeZone().getDisplayName(getTimeZone().inDaylightTime(date), TimeZone.SHORT);
        } catch (Exception ignored){
        }
        return str;
    }
    public static String formatDateRange(Context context, long millis) {
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);
        // Start and end are the same instant, so a single date is formatted, in the show zone.
        return DateUtils.formatDateRange(context, formatter, millis, millis, DateUtils.FORMAT_ABBREV_ALL, TimeUtils.getTimeZone().getID()).toString();
    }

    /**
     * Returns null when there is no showTimeZone setting. An unknown id yields GMT from
     * TimeZone.getTimeZone rather than null.
     */
    public static TimeZone getTimeZone() {
        String zoneId = loadTimeZoneId();
        if (zoneId != null)return TimeZone.getTimeZone(zoneId);
        return null;
    }

    /**
     * The offset is the show zone's raw offset minus US Central's. For a raw offset of -8h, it is
     * -2h (-7,200,000 ms), so t becomes t + 7,200,000. fromCentralTime applies the same offset in
     * reverse.
     */
    public static long toCentralTime(long uctTime) {
        TimeZone central = TimeZone.getTimeZone("US/Central");
        TimeZone tz = getTimeZone();
        long offset = tz.getRawOffset() - central.getRawOffset();

        // This depends only on each zone's DST savings, not on the date. When both zones save 1h,
        // it adds 0.
        if (tz.getDSTSavings() > 0) {
            //if the event timezone uses daylight savings time, add the difference
            //of the two zones' DST savings (in milliseconds) to the offset
            int dstSavingsOffset = tz.getDSTSavings() - central.getDSTSavings();
            offset += dstSavingsOffset;
        }
        return uctTime - offset;
    }
    /**
     * Returns null when no show zone is configured, and the settings file is reread each time.
     */
    public static Calendar getCalendar() {
        TimeZone tz = getTimeZone();
        if (tz != null) {
            return Calendar.getInstance(tz);
        }
        return null;
    }

    // Shifts a US Central time by the offset to the show time zone
    public static long fromCentralTime(long centralTime) {
        TimeZone central = TimeZone.getTimeZone("US/Central");
        TimeZone tz = getTimeZone();
        long offset = tz.getRawOffset() - central.getRawOffset();

        if(tz.getDSTSavings() > 0){
            //if the event timezone uses daylight savings time, add the difference
            //of the two zones' DST savings (in milliseconds) to the offset
            int dstSavingsOffset = tz.getDSTSavings()
                    - central.getDSTSavings();
            offset += dstSavingsOffset;
        }
        return centralTime + offset;
    }

    /**
     * Returns null without a show zone. Each getCalendar call rereads the settings file.
     */
    public static Date getCurrentDate() {
        if(getCalendar() != null) return getCalendar().getTime();
        return null;
    }



}
