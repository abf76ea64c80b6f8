/*
 * Looks up one exhibitor by uid and reports whether its matchType is exactly "G". BoothAdapter
 * runs it through bolts.Task.callInBackground, so the query stays off the calling thread.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;
import android.text.TextUtils;

import com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract;

import java.util.concurrent.Callable;

final class MatchTypeCallable implements Callable<Boolean> {
    final GamificationFragment fragment;
    final String uid;

    MatchTypeCallable(GamificationFragment fragment, String uid) {
        this.fragment = fragment;
        this.uid = uid;
    }

    /**
     * Returns true for "G" and false for any other or empty value. It returns null when the query
     * returns null or no row matches. The cursor is closed on every path, with try/finally
     * guarding the read.
     */
    private Boolean queryMatchType() {
        Boolean isMatched = null;
        Cursor cursor = fragment.contentResolver.query
                (ExhibitorContract.CONTENT_URI,
                        ExhibitorContract.PROJECTION,
                        "uid=?", new String[]{uid},
                        null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                String matchType = cursor.getString(cursor.getColumnIndex("matchType"));
                if (!TextUtils.isEmpty(matchType) && matchType.equals("G"))
                    isMatched = true;
                else
                    isMatched = false;
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return isMatched;
    }

    @Override
    public Boolean call() throws Exception {
        return queryMatchType();
    }
}
