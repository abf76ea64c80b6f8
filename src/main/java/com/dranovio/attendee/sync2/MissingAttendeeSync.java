/*
 * Finds which of a given set of attendee uids and tokens are absent from the local attendee table,
 * and asks A2ARegistrantsDeltaWebAction to fetch them. syncMissing queries uid IN (...) OR token
 * IN (...), treats rows whose token is "-1" as matched by uid and other rows as matched by token,
 * and requests only the unmatched values. If the query finds nothing, it may request every queried
 * value. The listener in callback is handed to the request that is sent, then cleared.
 */
package com.dranovio.attendee.sync2;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.provider.AttendeeContract.AttendeeDataContract;
import com.dranovio.attendee.model2.ResultListener;

import java.util.HashSet;

public final class MissingAttendeeSync {

    private final String logTag = "GetMissingAttendee";

    /**
     * Never null after construction, because a null argument becomes an empty set.
     */
    private HashSet<String> uids, tokens;

    /**
     * Passed to the delta request as its listener and cleared once that request is sent, so one
     * assignment serves one request.
     */
    public ResultListener callback;

    /**
     * @param uids   Any attendee uids that need to be fetched if not in the db copy.
     * @param tokens Any attendee tokens that need to be fetched if not in the db copy.
     */
    public MissingAttendeeSync(final HashSet<String> uids, final HashSet<String> tokens) {
        this.uids = uids != null ? uids : new HashSet<String>();
        this.tokens = tokens != null ? tokens : new HashSet<String>();
    }

    public final void syncMissing() {
        Log.e(logTag, uids.toString());
        Log.e(logTag, tokens.toString());

        // Proceeds only when at least one of the two sets has entries.
        if (!(((null == uids || uids.size() <= 0))
                && ((null == tokens || tokens.size() <= 0)))) {
            // Build a query to check if there are any attendee info ids missing from the database.

            final StringBuilder
                    uidBuilder = new StringBuilder();

            // Each uid is quoted by sqlEscapeString and followed by a comma, and the last comma is
            // removed; for example, {"u1","u2"} becomes 'u1','u2' in set order.
            if (uids.size() > 0) {
                for (final String uid : uids) {
                    uidBuilder.append(DatabaseUtils.sqlEscapeString(String.valueOf(uid))).append(",");
                }
                if (uidBuilder.length() > 0) {
                    uidBuilder.deleteCharAt(uidBuilder.lastIndexOf(","));
                }
            }
            final StringBuilder
                    tokenBuilder = new StringBuilder();
            if (tokens.size() > 0) {
                for (final String token : tokens) {
                    // Tokens equal to "-1" are left out of the query, so a token set holding only
                    // "-1", with no uids, yields an empty where clause and no query.
                    if (!token.equals("-1")) {
                        tokenBuilder.append(DatabaseUtils.sqlEscapeString(token)).append(",");
                    }
                }
                if (tokenBuilder.length() > 0) {
                    tokenBuilder.deleteCharAt(tokenBuilder.lastIndexOf(","));
                }
            }
            Log.e(logTag, ":::" + uidBuilder.toString() + "_" + tokenBuilder.toString());
            String whereClause = "";
            // Example: uids {"u1"} and tokens {"t9"} give uid IN ('u1') OR token IN ('t9').
            if (uidBuilder.length() > 0) {
                whereClause = "uid" + " IN (" + uidBuilder + ")";
            }
            if (tokenBuilder.length() > 0) {
                if (uidBuilder.length() > 0) {
                    whereClause += " OR ";
                }
                whereClause += "token" + " IN (" + tokenBuilder + ")";
            }
            Log.e(logTag, "whereClause" + whereClause);
            if (whereClause.length() != 0) {

                final Cursor dbEntry;
                final StringBuilder
                        missingAttendeesUidBuilder = new StringBuilder();
                final StringBuilder
                        missingAttendeesTokenBuilder = new StringBuilder();

                dbEntry = AttendeeApp.getAppContext().getContentResolver().query(
                        AttendeeDataContract.CONTENT_URI,
                        AttendeeDataContract.SEARCH_PROJECTION, whereClause,
                        null,
                        null
                );

                // With a non-empty result, what was found is compared against what was asked for.
                if (dbEntry != null && dbEntry.getCount() > 0 && dbEntry.moveToFirst()) {

                    final HashSet<String>
                            uid_attendees = new HashSet<String>();

                    final HashSet<String>
                            token_attendees = new HashSet<String>();

                    dbEntry.moveToFirst();
                    do {
                        final String attendeeUid =
                                dbEntry
                                        .getString(
                                                dbEntry
                                                        .getColumnIndex("uid")
                                        );
                        final String tokenId =
                                dbEntry
                                        .getString(
                                                dbEntry
                                                        .getColumnIndex("token")
                                        );
                        // Rows with token "-1" are recorded by uid and all others by token, so a
                        // row with uid u1 and token t9 matches a requested token t9 but not a
                        // requested uid u1.
                        if (tokenId.equals("-1")) {
                            uid_attendees.add(attendeeUid);
                        } else {
                            token_attendees.add(tokenId);
                        }
                    }
                    while (dbEntry.moveToNext());
                    dbEntry.close();

                    // Example: asked for uids {u1,u2} and token {t9}, with only a row (u1, "-1")
                    // found, the missing uid list is "u2" and the token list is "t9"; these values
                    // are appended unquoted.
                    for (final String uid : uids) {
                        if (!uid_attendees.contains(uid)) {
                            missingAttendeesUidBuilder.append(uid).append(",");
                        }
                    }

                    for (final String token : tokens) {
                        if (!token_attendees.contains(token)) {
                            missingAttendeesTokenBuilder.append(token).append(",");
                        }
                    }
                    String
                            tokenListString = "";

                    if (missingAttendeesUidBuilder.length() > 0) {
                        missingAttendeesUidBuilder.deleteCharAt(missingAttendeesUidBuilder.lastIndexOf(","));
                    }

                    // When only uids are missing, the token argument becomes "-1"; when nothing is
                    // missing, both stay empty and no request is sent.
                    if (missingAttendeesTokenBuilder.length() > 0) {
                        missingAttendeesTokenBuilder.deleteCharAt(missingAttendeesTokenBuilder.lastIndexOf(","));
                        tokenListString = missingAttendeesTokenBuilder.toString();
                    } else {
                        if (missingAttendeesUidBuilder.length() > 0) {
                            tokenListString = "-1";
                        }
                    }
                    if (missingAttendeesUidBuilder.length() == 0 && tokenListString.equals("-1"))
                        tokenListString = "";

                    // The request is sent only when something is missing and
                    // AttendeeApp.isAttendeeDbCopy() is true.
                    if ((missingAttendeesUidBuilder.length() > 0 || tokenListString.length() > 0) && AttendeeApp.isAttendeeDbCopy()) {
                        // Fetch the missing registrants from the web service.
                        final A2ARegistrantsDeltaWebAction
                                deltaRegistrantsService =
                                new A2ARegistrantsDeltaWebAction(
                                        missingAttendeesUidBuilder.toString(),
                                        tokenListString
                                );
                        if (null != callback) {
                            deltaRegistrantsService.listener = callback;
                        }
                        deltaRegistrantsService.sendAsync();
                        callback = null;
                    }
                } else if (uidBuilder.length() > 0 || tokenBuilder.length() > 0) {
                    String uids = "";
                    String tokens = "";
                    if (uidBuilder.length() > 0) {
                        uids = uidBuilder.toString().replaceAll("'", "");
                    }
                    if (tokenBuilder.length() > 0) {
                        tokens = tokenBuilder.toString().replaceAll("'", "");
                    } else {
                        tokens = "-1";
                    }
                    Log.e(logTag, "FINAL:" + uids + "_" + tokens);

                    // Unlike the branch above, this one also requires network availability.
                    if (AttendeeApp.isNetworkAvailable() && AttendeeApp.isAttendeeDbCopy()) {
                        // Fetch the missing registrants from the web service.
                        final A2ARegistrantsDeltaWebAction
                                deltaRegistrantsService =
                                new A2ARegistrantsDeltaWebAction(
                                        uids,
                                        tokens
                                );
                        if (null != callback) {
                            deltaRegistrantsService.listener = callback;
                        }
                        deltaRegistrantsService.sendAsync();
                        callback = null;
                    }
                }

                // Closes the cursor on the paths where the row loop did not already close it.
                if (dbEntry != null) {
                    if (!dbEntry.isClosed()) {
                        dbEntry.close();
                    }
                }
            }
        }
    }
}
