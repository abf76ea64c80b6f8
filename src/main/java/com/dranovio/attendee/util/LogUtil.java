package com.dranovio.attendee.util;

import android.util.Log;

import com.dranovio.attendee.AttendeeApp;

public final class LogUtil {

    /**
     * Log TAGs start with these letters. {@link Log} expects tags no greater than 23 chars.
     */
    private static final String TAG_PREFIX = "connectmeV4_";

    /**
     * Maximum tag length accepted by {@link Log} is 23. {@link #TAG_PREFIX} is prepended to the given
     * name, which is cut short when it is longer than ({@link #MAX_TAG_LENGTH} - {@link #PREFIX_LENGTH}).
     */
    private static final int MAX_TAG_LENGTH = 23;
    /**
     * 12 characters, which leaves 11 for the name.
     */
    private static final int PREFIX_LENGTH = TAG_PREFIX.length();


    /**
     * Returns a simple formatted TAG for use in {@link Log}, built from the simple name of the class.
     */
    public static String tagFor(final Class aClass) {
        String simpleName = aClass.getSimpleName();
        return prefixTag(simpleName);
    }

    public static String prefixTag(final String string) {
        int maxLength = MAX_TAG_LENGTH - PREFIX_LENGTH;
        // Names of up to 11 characters are kept whole. Longer names keep their first 10
        // characters, e.g. a 15-character name gives a 22-character tag.
        return TAG_PREFIX+ (string.length() > maxLength ? string.substring(0, maxLength - 1) : string);
    }

    // Logs at debug level when verbose logging is on or the tag is loggable.
    public static void debugLog(String tag, String message) {
        if (AttendeeApp.verboseLogging || Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message);
        }
    }

}
