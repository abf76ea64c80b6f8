/*
 * SQLiteCursor subclass whose instances share one static list of open cursors, so logColumnNames()
 * can log the column names of each listed cursor with its index.
 */
package com.dranovio.attendee.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * close() drops this cursor from openCursors and closes it.
 */
public final class TrackedCursor extends SQLiteCursor {
    private static List<Cursor> openCursors = new LinkedList<>();
    protected TrackedCursor() {
        super(null, null, null);
    }

    @Override
    public void close() {
        openCursors.remove(this);
        super.close();
    }

    public static void logColumnNames(String tag) {
        for (int i = 0; i < openCursors.size(); i++) {
            Log.e(tag,  "----Coulmn names at : "+i + "\n"+
                    Arrays.asList(openCursors.get(i).getColumnNames()));
        }
    }
}
