/*
 * Confirms adding a speaker to, or removing it from, the user's own speakers, tracked by the
 * speaker row's "mine" column. onCreate starts an asynchronous query for the row named by
 * SPEAKER_UID and stores its cursor and current mine value in fields. bindActions reads that value
 * for the prompt. The Yes handler reuses the cursor to write the inverted value through
 * pendingOperations and contentResolver, then sends an analytics event. The cursor is closed in
 * onDetach.
 */
package com.dranovio.attendee.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.csattendee.e685a.R;

public final class SpeakerAdditionFragment extends FragmentBase {
    /**
     * Set by the query callback and read by the Yes handler; stays null until the query finishes.
     */
    private Cursor cursor;
    /**
     * Defaults to false, so if bindActions runs before the query finishes, the add prompt is
     * shown.
     */
    private boolean isMine;
    private String speakerUid = null;

    /**
     * Returns null when the bundle lacks SPEAKER_UID, so callers must check the result.
     */
    public static SpeakerAdditionFragment newInstance(Bundle arguments) {

        SpeakerAdditionFragment speakerAdditionFragment = null;
        if (arguments != null && arguments.containsKey("SPEAKER_UID")) {
            speakerAdditionFragment = new SpeakerAdditionFragment();
            speakerAdditionFragment.setArguments(arguments);
        } else {
            Log.e("SpeakerAdditionFragment", "Speaker Arguments invalid");
        }
        return speakerAdditionFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            speakerUid = getArguments().getString("SPEAKER_UID");

            Uri rootUri = AttendeeContract.SpeakerContract.buildUidUri(speakerUid);
            new CursorQuery(rootUri, AttendeeContract.SpeakerContract.PROJECTION, null, null, null)
                    .fetch()
                    .continueWith(new bolts.Continuation<Cursor, Object>() {
                        @Override
                        public Object then(bolts.Task<Cursor> task) {
                            if (task.isCompleted()) {
                                cursor = task.getResult();
                                if (cursor != null && cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    // A stored value above zero counts as mine.
                                    isMine = cursor.getInt(cursor.getColumnIndex("mine")) > 0;
                                }
                            }
                            return null;
                        }
                    });
        }
    }

    @Override
    public void onDetach() {

        if (cursor != null) {
            cursor.close();
        }
        super.onDetach();
    }

    @Override
    public void bindActions(ViewGroup layout, TextView primaryAction, TextView secondaryAction, TextView optionalAction) {

        TextView textView = new TextView(getActivity());
        // The prompt is picked from the state before any change: remove when the speaker is
        // already mine, add otherwise.
        textView.setText((isMine ? R.string.remove_speaker_prompt : R.string.add_speaker_prompt));
        textView.setTextSize(16);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.CENTER);
        layout.addView(textView);

        primaryAction.setText(R.string.yes_button);
        primaryAction.setVisibility(View.VISIBLE);
        secondaryAction.setText(R.string.no_button);
        secondaryAction.setVisibility(View.VISIBLE);

        primaryAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no cursor or no row, Yes only dismisses the dialog.
                if (cursor != null && cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    // Writes the opposite of the current state, with dirty set to true on the row.
                    values.put("mine", !isMine);
                    values.put("dirty", true);
                    // Reads the uid from the cursor row. This local hides the field of the same
                    // name, which the analytics calls below reach through
                    // SpeakerAdditionFragment.this.
                    String speakerUid = cursor.getString(cursor.getColumnIndex("uid"));

                    // Checks whether a row with this uid exists, which picks an update or an
                    // insert below.
                    bolts.Task<Boolean> booleanTask = queryHasRows(contentResolver, AttendeeContract.SpeakerContract.CONTENT_URI, AttendeeContract.SpeakerContract.PROJECTION, "uid=?", new String[]{speakerUid});

                    boolean result = false;
                    try {
                        // This waits on the click thread until the query completes. On interrupt,
                        // result stays false and an insert is queued instead of an update.
                        booleanTask.waitForCompletion();
                        result = booleanTask.getResult();
                    } catch (InterruptedException e) {
                        /* Ignore */
                    }
                    if (result) {
                        // Both branches target the uid URI with the sync adapter flag appended.
                        pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.SpeakerContract.buildUidUri(speakerUid)))
                                .withValues(values)
                                .build());
                    } else {
                        pendingOperations.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.SpeakerContract.buildUidUri(speakerUid)))
                                .withValues(values)
                                .build());
                    }
                    if (pendingOperations.size() > 0) {
                        try {
                            contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                        } catch (RemoteException | OperationApplicationException e) {
                            e.printStackTrace();
                        }

                        // Cleared after the batch whether or not it failed, so a failed operation
                        // is not applied again on a later click.
                        pendingOperations.clear();
                        contentResolver.notifyChange(AttendeeContract.SpeakerContract.CONTENT_URI, null, false);
                    }
                    // isMine still holds the value from before this click, so true means the
                    // speaker was just removed and the remove event is sent.
                    if (isMine) {
                        String argumentUid = SpeakerAdditionFragment.this.speakerUid;
                        Context context = AttendeeApp.getAppContext();
                        AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context),
                                context.getString(R.string.speaker_category),
                                context.getString(R.string.quick_action),
                                context.getString(R.string.remove_speaker),
                                argumentUid);
                    } else {
                        String argumentUid = SpeakerAdditionFragment.this.speakerUid;
                        Context context = AttendeeApp.getAppContext();
                        AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context),
                                context.getString(R.string.speaker_category),
                                context.getString(R.string.quick_action),
                                context.getString(R.string.add_speaker),
                                argumentUid);
                    }
                }
                // Runs on every Yes, whether or not anything was written.
                dismissDialog(false);
            }
        });

        secondaryAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(false);
            }
        });
    }
}
