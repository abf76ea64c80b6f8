/*
 * Builds an editor for one session's note inside a header container supplied by the caller. It
 * looks up the session by uid to title the header, adds a text field, fills it from any stored
 * note, and turns the config button into a save action. Saving runs inside the click handler. It
 * waits on existence checks to choose between inserting and updating the note and, when the
 * session row is found, queues an update of its isNoteAdded flag. It then applies all queued
 * operations as one batch and dismisses on success.
 */
package com.dranovio.attendee.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract.SessionContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionNoteContract;
import com.dranovio.csattendee.e685a.R;

import bolts.Continuation;
import bolts.Task;

import java.util.concurrent.TimeUnit;

public final class SessionNoteFragment extends FragmentBase {
	/**
	 * Null until onCreate reads it from the arguments; every query and write below is keyed by it.
	 */
	private String sessionUid = null;

	/**
	 * Returns null instead of a fragment when args lack SESSION_UID, so callers must check the
	 * result before showing it.
	 */
	public static SessionNoteFragment newInstance(Bundle args) {
		SessionNoteFragment fragment;
		if (args != null && args.containsKey("SESSION_UID")) {
			fragment = new SessionNoteFragment();
			fragment.setArguments(args);
		} else {
			android.util.Log.e("SessionAdditionFragment",
					"Session Arguments invalid");
			fragment = null;
		}

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null) {
			sessionUid = arguments.getString("SESSION_UID");
		}

	}

	@Override
	public void bindActions(final ViewGroup headerViews,
			final TextView configButton, final TextView startButton,
			final TextView removeButton) {
		CursorQuery sessionQuery = new CursorQuery(
				SessionContract.CONTENT_URI,
				SessionContract.PROJECTION, "uid=?",
				new String[] { sessionUid }, null);
		sessionQuery.fetch().continueWith(new Continuation<Cursor, Object>() {
			@Override
			public Object then(Task<Cursor> task) {
				if (task.isCompleted()) {
					Cursor c = task.getResult();
					// The header is built only when the session row arrives; for a null or empty
					// cursor nothing is added and the config button is left untouched.
					if (c != null && c.getCount() > 0 && c.moveToFirst()) {
						TextView txtDetail = new TextView(getActivity());
						txtDetail
								.setLayoutParams(new LinearLayout.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.WRAP_CONTENT));
						txtDetail.setTextSize(14);
						txtDetail.setTypeface(null, Typeface.BOLD);
						txtDetail.setBackgroundColor(getActivity().getResources()
								.getColor(R.color.primary_color));
						txtDetail.setTextColor(getActivity().getResources()
								.getColor(R.color.white));
						txtDetail.setText("Add Notes to Session : "
								+ c.getString(c
										.getColumnIndex("name")));
						txtDetail.setSingleLine(true);
						txtDetail.setEllipsize(TextUtils.TruncateAt.END);
						txtDetail.setPadding(20, 20, 20, 20);
						// Clears the container's minimum height so it wraps the title and editor
						// added below.
						headerViews.setMinimumHeight(0);
						headerViews.addView(txtDetail);

						final EditText editNote = new EditText(getActivity());
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						params.setMargins(20, 20, 20, 20);
						editNote.setLayoutParams(params);
						editNote.setHint("Enter notes..");
						editNote.setTextSize(14);
						editNote.setGravity(Gravity.LEFT);
						editNote.setTextColor(getResources().getColor(R.color.black));
						headerViews.addView(editNote);

						// The nested query runs after the field exists, so setText has a target; a
						// null or empty stored body leaves the hint showing.
						CursorQuery noteQuery = new CursorQuery(
								SessionNoteContract
										.buildSessionNoteUri(sessionUid),
								SessionNoteContract.PROJECTION, null, null,
								null);
						noteQuery.fetch().continueWith(new Continuation<Cursor, Object>() {
							@Override
							public Object then(Task<Cursor> task) {
								if (task.isCompleted()) {
									Cursor c = task.getResult();
									if (c != null) {
										Log.e("NOTE:", c.getCount() + "_"
												+ sessionUid);
										if (c.getCount() > 0) {
											c.moveToFirst();
											String body = c
													.getString(c
															.getColumnIndex("body"));
											Log.e("NOTE:", body);
											if (body != null && body.length() > 0) {
												editNote.setText(body);
											}
										}
										c.close();
									}
								}
								return null;
							}
						});
						// The click handler queues operations on the shared pendingOperations list
						// and clears it once the batch has been attempted.
						configButton.setText("Save Note");
						configButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String uid = sessionUid;
								// Whitespace is trimmed, so a body of "   " is stored as an empty
								// string and later counts as no note.
								String body = editNote.getText()
										.toString().trim();
								ContentValues values = new ContentValues();
								values.put("session_uid", uid);
								values.put("body", body);
								values.put("dirty", Boolean.valueOf(true));

								// The note check is waited for until it completes. The session check
								// waits briefly; a timeout counts as "not found".
								Task<Boolean> noteExists = queryHasRows(contentResolver,
										SessionNoteContract.CONTENT_URI,
										SessionNoteContract.PROJECTION, "session_uid=?",
										new String[] { uid });
								boolean hasNote;
								// An interrupt leaves hasNote false, so the note is inserted rather
								// than updated.
								try {
									noteExists.waitForCompletion();
									hasNote = noteExists.getResult().booleanValue();
								} catch (InterruptedException e) {
									hasNote = false;
								}
								// An existing row is updated through the session's note URI;
								// otherwise a new row carrying session_uid and dirty is inserted
								// at that same URI.
								if (hasNote) {
									pendingOperations.add(ContentProviderOperation
											.newUpdate(SessionNoteContract.buildSessionNoteUri(uid))
											.withValues(values).build());
								} else {
									pendingOperations.add(ContentProviderOperation
											.newInsert(SessionNoteContract.buildSessionNoteUri(uid))
											.withValues(values).build());
								}

								Task<Boolean> sessionExists = queryHasRows(contentResolver,
										SessionContract.CONTENT_URI,
										SessionContract.PROJECTION, "uid=?",
										new String[] { uid });
								boolean hasSession;
								try {
									if (sessionExists.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
										hasSession = sessionExists.getResult().booleanValue();
									} else {
										hasSession = false;
									}
								} catch (InterruptedException e) {
									hasSession = false;
								}
								ContentValues sessionValues = new ContentValues();
								if (hasSession) {
									// Example: a body trimmed to "" sets isNoteAdded false, while
									// "Bring slides" sets it true. If the session check found
									// nothing or did not finish within 1000 ms, no session update
									// is queued.
									if (!TextUtils.isEmpty(body) && body.length() > 0) {
										sessionValues.put("isNoteAdded", Boolean.valueOf(true));
									} else {
										sessionValues.put("isNoteAdded", Boolean.valueOf(false));
									}
									pendingOperations.add(ContentProviderOperation
											.newUpdate(SessionContract.buildUidUri(uid))
											.withValues(sessionValues).build());
								}
								boolean saved = true;
								if (pendingOperations.size() > 0) {
									try {
										contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
									} catch (RemoteException | OperationApplicationException e) {
										e.printStackTrace();
										saved = false;
									}
									pendingOperations.clear();
									// Both change notifications fire whether or not the batch
									// succeeded.
									contentResolver.notifyChange(SessionNoteContract.CONTENT_URI, null, false);
									contentResolver.notifyChange(SessionContract.CONTENT_URI, null, false);
								}
								// On failure the fragment stays up with the typed text so the user
								// can retry; on success dismiss closes it.
								if (!saved) {
									Toast.makeText(getActivity(), "Note could not be saved", Toast.LENGTH_SHORT).show();
									return;
								}
								dismiss();
							}
						});
						configButton.setVisibility(View.VISIBLE);
					}
					// Closes the session cursor in both the found and the empty case; the nested
					// note query closes its own cursor in its own callback.
					if (c != null) {
						c.close();
					}
				}

				return null;
			}
		});
	}

}
