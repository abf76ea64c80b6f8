/*
 * Lets the user edit a speaker's notes in a dialog, with one card for each note row of the
 * speaker. onCreate first calls loadSessionNotes, which inserts an empty note for each linked
 * session that has none, and counts the speaker's notes. If there are any, it queries them again
 * in display order and builds a card with an EditText per row; otherwise it prepares a message
 * view. Each card's NoteTextWatcher copies edits into the notes map, the only source of saved
 * text. bindActions shows the cards and a Save Notes button whose handler writes the map on a
 * background thread and dismisses on the UI thread.
 */
package com.dranovio.attendee.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

public final class SpeakerNoteFragment extends FragmentBase {
    /**
     * Set from SPEAKER_UID; it is also the prefix of every session key in notes.
     */
    String speakerUid = null;
    /**
     * Edited text keyed by the speaker uid for the speaker's own note, or by
     * "speakerUid-sessionUid"; only cards the user has typed in have an entry.
     */
    HashMap<String, String> notes;
    /**
     * Rows shown as cards; kept open after onCreate because the save handler reads it again to
     * check unedited notes.
     */
    Cursor cursor;
    private String sessionUid = null;
    private ScrollView scrollView;
    private LinearLayout container;
    private TextView emptyView;
    /**
     * Number of note rows counted in onCreate, forced to 0 on failure; it decides between cards
     * and the empty message.
     */
    private int count;
    /**
     * Set from SORT_COLUMN and SORT_VALUE; rows whose column equals the value are listed first.
     */
    private String sortColumn = null;
    private String sortValue = null;

    /**
     * Returns null when the bundle lacks SPEAKER_UID, so callers must check the result.
     */
    public static SpeakerNoteFragment newInstance(Bundle arguments) {

        SpeakerNoteFragment speakerNoteFragment = null;
        if (arguments != null && arguments.containsKey("SPEAKER_UID")) {
            speakerNoteFragment = new SpeakerNoteFragment();
            speakerNoteFragment.setArguments(arguments);
        } else {
            Log.e("SpeakerNoteFragment", "Speaker Arguments invalid");
        }
        return speakerNoteFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            speakerUid = getArguments().getString("SPEAKER_UID");
            sessionUid = getArguments().getString("SESSION_UID");
            sortColumn = getArguments().getString("SORT_COLUMN");
            sortValue = getArguments().getString("SORT_VALUE");
        }

        // Created before any card exists, so every watcher has a map to write to.
        notes = new HashMap<String, String>();
        //Create speaker note for all linked sessions related to speaker
        Cursor sessionXSpeakerCursor = this.loadSessionNotes(speakerUid);
        if (sessionXSpeakerCursor != null) {
            // The returned cursor is used only for its row count and is closed right away.
            count = sessionXSpeakerCursor.getCount();
            sessionXSpeakerCursor.close();
        }

        try {
            // count reflects the note rows that exist after the empty ones were created, so a
            // speaker with no linked session and no note gets the message view.
            if (count > 0) {
                scrollView = new ScrollView(getActivity());
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                container = new LinearLayout(getActivity());
                container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                container.setOrientation(LinearLayout.VERTICAL);

                // With sortColumn "session_uid" and sortValue "X2" this gives ORDER BY (CASE
                // a.session_uid WHEN 'X2' THEN 1 ELSE 100 END), so X2 rows come first. A null
                // sortValue becomes the text "null" through String.valueOf.
                String SpeakerNoteSortingOrder = " ORDER BY (CASE a." + sortColumn + " WHEN " + DatabaseUtils.sqlEscapeString(String.valueOf(sortValue)) + " THEN 1 ELSE 100 END) ";

                // Runs on the calling thread; the rows become cards in this order.
                cursor = contentResolver.query(AttendeeContract.SpeakerNoteContract.buildSessionNoteUri(), AttendeeContract.SpeakerNoteContract.PROJECTION,
                        "speaker_uid=? ", new String[]{this.speakerUid}, SpeakerNoteSortingOrder);

                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            View eachCard = inflater.inflate(R.layout.speaker_note_card_layout, null);

                            final EditText editText = (EditText) eachCard.findViewById(R.id.speaker_note_edit);

                            final TextView title = (TextView) eachCard.findViewById(R.id.speaker_note_name);

                            LinearLayout parentLayout = (LinearLayout) eachCard.findViewById(R.id.parent_linear_layout);
                            // The card's background takes the app's primary color, parsed by
                            // Color.parseColor.
                            int color = Color.parseColor(AttendeeApp.getPrimaryColor());
                            parentLayout.setBackgroundColor(color);

                            String speakerUid = cursor.getString(cursor.getColumnIndex("speaker_uid"));
                            // Final so the session name callback and the watcher below can capture
                            // it.
                            final String sessionUid = cursor.getString(cursor.getColumnIndex("session_uid"));
                            String noteBody = cursor.getString(cursor.getColumnIndex("body"));

                            Uri sessionUri = AttendeeContract.SessionContract.buildUidUri(sessionUid);

                            // The title is filled in when this query finishes; the name stays
                            // empty if no session row is found.
                            new CursorQuery(sessionUri, AttendeeContract.SessionContract.PROJECTION, null, null, null)
                                    .fetch()
                                    .continueWith(new bolts.Continuation<Cursor, Object>() {
                                        @Override
                                        public Object then(bolts.Task<Cursor> task) {

                                            String sessionName = "";
                                            if (task.isCompleted()) {
                                                Cursor sessionCursor;
                                                sessionCursor = task.getResult();
                                                if (sessionCursor != null) {

                                                    if (sessionCursor.getCount() > 0) {
                                                        sessionCursor.moveToFirst();
                                                        sessionName = sessionCursor.getString(sessionCursor.getColumnIndex("name"));
                                                    }
                                                    sessionCursor.close();
                                                }
                                                Log.e("SpeakerNote:name:", sessionName);
                                                title.setText("Add note to Session : " + sessionName);
                                            }
                                            return null;
                                        }
                                    });
                            // Cards without a session uid hold the speaker's own note, so the
                            // session title is hidden.
                            if (TextUtils.isEmpty(sessionUid)) {
                                title.setVisibility(View.GONE);
                            } else {
                                title.setVisibility(View.VISIBLE);
                            }

                            editText.setText(noteBody);
                            // The listener is added after setText, so loading the stored body puts
                            // no entry in notes; only real edits are saved.
                            editText.addTextChangedListener(new NoteTextWatcher(speakerUid, sessionUid));

                            container.addView(eachCard);
                        } while (cursor.moveToNext());
                        // The container is attached once, after every row has its card.
                        scrollView.addView(container);
                    }
                }
            } else {
                // In this case scrollView stays null and bindActions uses only emptyView.
                emptyView = new TextView(getActivity());
                emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                emptyView.setGravity(Gravity.CENTER);
                emptyView.setText(getResources().getString(R.string.no_valid_sessions_found));
            }
        } catch (Exception ex) {
            // Any failure while building cards ends here. count is set to 0 so bindActions shows
            // the message instead of partly built cards.
            Log.e("SpeakerNoteFragment", "Unable to load speaker notes", ex);
            count = 0;
            emptyView = new TextView(getActivity());
            emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setText(getResources().getString(R.string.no_valid_sessions_found));
        }
    }

    @Override
    public void bindActions(ViewGroup layout, TextView primaryAction, TextView secondaryAction, TextView optionalAction) {
        // Relies on the state onCreate left: scrollView when count is positive, emptyView
        // otherwise.
        if (count > 0) {

            layout.addView(scrollView);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // On KitKat and later, more than two cards give the layout a fixed height derived
                // from the screen height.
                if (cursor != null && cursor.getCount() > 2) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int height = metrics.heightPixels;
                    layout.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height - 430)));
                    layout.requestLayout();
                }
            }

            primaryAction.setText("Save Notes");
            primaryAction.setVisibility(View.VISIBLE);

            primaryAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The save work is wrapped in a Callable. The dialog is dismissed only after
                    // the batch is applied; a failed save keeps it open with a message.
                    bolts.Task.callInBackground(new Callable() {
                        @Override
                        public Object call() {
                            // Cleared first so the batch holds only this save's operations.
                            pendingOperations.clear();
                            boolean isAnyNoteAdded = false;
                            // Collects the keys saved in this pass, in the same form as the notes
                            // map, for the check after the loop.
                            HashSet<String> unsavedSessionNotes = new HashSet<String>();
                            for (Map.Entry<String, String> entry : notes.entrySet()) {

                                String key = entry.getKey();
                                String value = entry.getValue();
                                Log.e("SPK_NOTE:key:", key);
                                Log.e("SPK_NOTE:value:", value);

                                ContentValues values = new ContentValues();
                                // Any key other than the plain speaker uid marks a session note.
                                // The speaker uid is followed by "-" and the session uid, so
                                // "S1-X2" gives S1 and X2.
                                if (!key.equals(speakerUid)) {
                                    // Only the speaker uid's length is used to split, so
                                    // everything after the first "-" that follows it becomes the
                                    // session uid.
                                    String[] splittedKey = new String[]{speakerUid, key.substring(speakerUid.length() + 1)};

                                    values.put("speaker_uid", splittedKey[0]);
                                    values.put("session_uid", splittedKey[1]);
                                    values.put("body", value);
                                    values.put("dirty", true);

                                    // Any non-empty edited text means the speaker has a note.
                                    if (isAnyNoteAdded != true && value.length() > 0) {
                                        isAnyNoteAdded = true;
                                    }

                                    unsavedSessionNotes.add(splittedKey[0] + "-" + splittedKey[1]);

                                    // A row matching the speaker and session leads to an update,
                                    // none to an insert; rows with session uid "-1" never match
                                    // here.
                                    Cursor sessionCursor = contentResolver.query(AttendeeContract.SpeakerNoteContract.CONTENT_URI, AttendeeContract.SpeakerNoteContract.PROJECTION,
                                            "speaker_uid=? AND session_uid=? AND session_uid!=?", new String[]{splittedKey[0], splittedKey[1], "-1"}, null);
                                    if (sessionCursor != null && sessionCursor.getCount() > 0) {
                                        pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.SpeakerNoteContract.buildSpeakerSessionNoteUri(splittedKey[0], splittedKey[1]))
                                                .withValues(values)
                                                .build());
                                    } else {
                                        pendingOperations.add(ContentProviderOperation.newInsert(AttendeeContract.SpeakerNoteContract.buildSpeakerSessionNoteUri(splittedKey[0], splittedKey[1]))
                                                .withValues(values)
                                                .build());
                                    }

                                    if (sessionCursor != null) {
                                        sessionCursor.close();
                                    }
                                } else {
                                    // The key equals the speaker uid here, so this is the
                                    // speaker's own note.
                                    values.put("speaker_uid", key);
                                    values.put("body", value);
                                    values.put("dirty", true);
                                    // Keyed by the bare speaker uid, matching the form the check
                                    // after the loop looks for.
                                    unsavedSessionNotes.add(key);

                                    if (isAnyNoteAdded != true && value.length() > 0) {
                                        isAnyNoteAdded = true;
                                    }

                                    // The speaker's own note is looked up as the row with session
                                    // uid "-1".
                                    Cursor sessionCursor = contentResolver.query(AttendeeContract.SpeakerNoteContract.CONTENT_URI, AttendeeContract.SpeakerNoteContract.PROJECTION,
                                            "speaker_uid=? AND session_uid=? ", new String[]{key, "-1"}, null);
                                    if (sessionCursor != null && sessionCursor.getCount() > 0) {
                                        pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.SpeakerNoteContract.buildSpeakerNoteUri(key))
                                                .withValues(values)
                                                .build());
                                    } else {
                                        pendingOperations.add(ContentProviderOperation.newInsert(AttendeeContract.SpeakerNoteContract.buildSpeakerNoteUri(key))
                                                .withValues(values)
                                                .build());
                                    }
                                    if (sessionCursor != null) {
                                        sessionCursor.close();
                                    }
                                }
                            }

                            //For checking if notes for sessionXspeakers is been added or not
                            if (isAnyNoteAdded == false) {
                                // When no edit left non-empty text, stored notes still count if
                                // their card was not edited. Example: the user clears the X2 note
                                // but never touches a general note reading "Bring slides"; key S1
                                // is not in the set, so isAnyNoteAdded becomes true.
                                cursor.moveToFirst();
                                do {
                                    String speakerUid = cursor.getString(cursor.getColumnIndex("speaker_uid"));
                                    String sessionUid = cursor.getString(cursor.getColumnIndex("session_uid"));
                                    String noteBody = cursor.getString(cursor.getColumnIndex("body"));

                                    if (!TextUtils.isEmpty(noteBody)) {
                                        if (!TextUtils.isEmpty(sessionUid)) {
                                            if (!unsavedSessionNotes.contains(speakerUid + "-" + sessionUid)) {
                                                isAnyNoteAdded = true;
                                                break;
                                            }
                                        } else {
                                            if (!unsavedSessionNotes.contains(speakerUid)) {
                                                isAnyNoteAdded = true;
                                                break;
                                            }
                                        }
                                    }
                                } while (cursor.moveToNext());
                            }
                            unsavedSessionNotes.clear();
                            ContentValues contentValues = new ContentValues();
                            // The result is stored as a flag on the speaker row.
                            if (isAnyNoteAdded == true) {
                                contentValues.put("isNoteAdded", true);
                            } else {
                                contentValues.put("isNoteAdded", false);
                            }

                            // The speaker row is updated even when notes is empty, so the batch
                            // below always has at least this operation.
                            pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.SpeakerContract.buildUidUri(speakerUid))
                                    .withValues(contentValues)
                                    .build());


                            boolean saved = true;
                            if (pendingOperations.size() > 0) {
                                try {
                                    // The list is cleared and observers are notified even when
                                    // the batch fails.
                                    contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                                } catch (RemoteException | OperationApplicationException e) {
                                    e.printStackTrace();
                                    saved = false;
                                }

                                pendingOperations.clear();
                                contentResolver.notifyChange(AttendeeContract.SpeakerNoteContract.CONTENT_URI, null, false);
                                contentResolver.notifyChange(AttendeeContract.SpeakerContract.CONTENT_URI, null, false);
                            }
                            // Becomes the task's result, read by the continuation below.
                            return saved;
                        }
                    }).continueWith(new bolts.Continuation() {
                        @Override
                        public Object then(bolts.Task task) {
                            // Anything but TRUE keeps the dialog open with a message; the
                            // continuation runs on the UI thread executor passed below.
                            if (!Boolean.TRUE.equals(task.getResult())) {
                                Toast.makeText(getActivity(), "Notes could not be saved", Toast.LENGTH_SHORT).show();
                                return null;
                            }
                            dismissDialog(false);
                            return null;
                        }
                    }, bolts.Task.UI_THREAD_EXECUTOR);
                }
            });
            emptyView = primaryAction;
        } else {
            // emptyView was built in onCreate on the zero-count path or the failure path.
            layout.addView(emptyView);
        }
    }

    /* Stores edited note text keyed by speaker uid, or by speaker uid and session uid */
    private final class NoteTextWatcher implements TextWatcher {

        /**
         * Captured per card, so each watcher writes to its own key.
         */
        String speakerUid = null;
        String sessionUid = null;

        NoteTextWatcher(String speakerUid, String sessionUid) {
            this.speakerUid = speakerUid;
            this.sessionUid = sessionUid;
        }

        @Override
        public void afterTextChanged(Editable s) {
            /* Ignore */
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            /* Ignore */
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change stores the whole current text, so the last edit before saving wins.
            // Clearing a card stores an empty string rather than removing the key.
            if (TextUtils.isEmpty(sessionUid)) {
                notes.put(speakerUid, s.toString());
            } else {
                notes.put(speakerUid + "-" + sessionUid, s.toString());
            }
        }
    }

    /**
     * Creates an empty note for each session linked to the speaker that has no note yet and
     * returns the speaker's notes, or null if speakerUid is null.
     */
    private Cursor loadSessionNotes(String speakerUid) {
        Cursor cursor = null;
        if (speakerUid != null) {
            // One row per session linked to this speaker.
            Cursor sessionXspeakers = contentResolver.query(AttendeeContract.SessionXSpeakerContract.buildSpeakerUri(speakerUid), AttendeeContract.SessionXSpeakerContract.PROJECTION, null, null, null);
            if (sessionXspeakers != null) {
                if (sessionXspeakers.getCount() > 0) {
                    sessionXspeakers.moveToFirst();
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                    String sessionUid = null;

                    do {
                        sessionUid = sessionXspeakers.getString(sessionXspeakers.getColumnIndex("session_uid"));
                        Cursor notesCursor = contentResolver.query(AttendeeContract.SpeakerNoteContract.CONTENT_URI, AttendeeContract.SpeakerNoteContract.PROJECTION,
                                "speaker_uid=? AND session_uid=?", new String[]{speakerUid, sessionUid}, null);
                        // A missing or empty result counts as no note, so a new row with an empty
                        // body is queued.
                        if (notesCursor == null || notesCursor.getCount() <= 0) {
                            ContentValues values = new ContentValues();
                            values.put("speaker_uid", speakerUid);
                            values.put("session_uid", sessionUid);
                            values.put("body", "");
                            // Local entries are not marked dirty
                            operations.add(ContentProviderOperation.newInsert(AttendeeContract.SpeakerNoteContract.CONTENT_URI)
                                    .withValues(values)
                                    .build());
                        }
                        if (notesCursor != null) {
                            notesCursor.close();
                        }
                    } while (sessionXspeakers.moveToNext());
                    if (operations.size() > 0) {
                        try {
                            //Creating local entries
                            contentResolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                        } catch (RemoteException | OperationApplicationException e) {
                            e.printStackTrace();
                        }

                        // Cleared, and observers notified, even if the batch failed.
                        operations.clear();
                        contentResolver.notifyChange(AttendeeContract.SpeakerNoteContract.CONTENT_URI, null, false);
                    }
                }
                sessionXspeakers.close();
            }

            String[] projection = AttendeeContract.SpeakerNoteContract.PROJECTION;
            String selection = null;
            String[] selectionArgs = null;
            String sortOrder = null;
            // Returns every note of this speaker with no extra selection; the caller owns the
            // cursor and must close it.
            Uri queryUri = AttendeeContract.SpeakerNoteContract.buildSpeakerNoteUri(speakerUid);
            cursor = contentResolver.query(queryUri, projection, selection, selectionArgs, sortOrder);
        }
        return cursor;
    }
}
