/*
 * Builds a five-star rating control for one session inside a header container supplied by the
 * caller. It loads the session row to title the header, adds a RatingBar tinted with the app
 * accent colour, fills it from any stored rating, and turns the config button into a save action.
 * Saving waits on existence checks to decide between updating and inserting the rating row. When
 * the session row is found, it also queues an update of the session's isRateAdded flag. It then
 * applies all queued operations as one batch and dismisses on success.
 */
package com.dranovio.attendee.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract.SessionContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionRatingContract;
import com.dranovio.csattendee.e685a.R;

import bolts.Continuation;
import bolts.Task;

import java.util.concurrent.TimeUnit;

public final class SessionRatingFragment extends FragmentBase {
	/**
	 * Null until onCreate reads it from the arguments; every lookup and write below is keyed by
	 * it.
	 */
	private String sessionUid = null;

	/**
	 * Returns null when args lack SESSION_UID, so callers must check before showing the fragment.
	 */
	public static SessionRatingFragment newInstance(Bundle args) {
		SessionRatingFragment fragment;
		if (args != null && args.containsKey("SESSION_UID")) {
			fragment = new SessionRatingFragment();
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
		// Looks the session up through its uid URI rather than a selection; the header is built
		// only when a row comes back.
		CursorQuery sessionQuery = new CursorQuery(
				SessionContract.buildUidUri(sessionUid),
				SessionContract.PROJECTION, null, null, null);
		sessionQuery.fetch().continueWith(new Continuation<Cursor, Object>() {
			@Override
			public Object then(Task<Cursor> task) {
				if (task.isCompleted()) {
					Cursor c = task.getResult();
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
						txtDetail.setTextColor(getResources().getColor(R.color.white));
						txtDetail.setText("Rate Session : "
								+ c.getString(c
										.getColumnIndex("name")));
						txtDetail.setSingleLine(true);
						txtDetail.setSelected(true);
						txtDetail.setEllipsize(TextUtils.TruncateAt.MARQUEE);
						txtDetail.setFreezesText(true);
						// The last setEllipsize call is the one in effect, so a long title ends
						// with an ellipsis.
						txtDetail.setEllipsize(TextUtils.TruncateAt.END);
						txtDetail.setPadding(20, 20, 20, 20);

						headerViews.setMinimumHeight(0);
						headerViews.addView(txtDetail);

						final RatingBar bar = new RatingBar(getActivity());
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.LEFT;
						params.setMargins(20, 20, 20, 20);
						// Five stars with whole-star steps, so getRating later yields 0.0 to 5.0
						// in steps of 1 and the int cast in onClick loses nothing.
						bar.setNumStars(5);
						bar.setStepSize(1.0f);
						bar.setLayoutParams(params);

						// Lollipop and later tint the progress layer directly. Older versions tint
						// the progress drawable through DrawableCompat, and any exception there,
						// such as an unparseable accent colour, is only logged and leaves the
						// default look.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							bar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(AttendeeApp.getAccentColor())));
						} else {
							try {
								Drawable progressDrawable = bar.getProgressDrawable();
								if (progressDrawable != null) {
									android.support.v4.graphics.drawable.DrawableCompat.setTint(progressDrawable, Color.parseColor(AttendeeApp.getAccentColor()));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						headerViews.addView(bar);
						// The session cursor is no longer needed once the title is set, so it is
						// closed before the nested query; the else branch below closes it when no
						// row came back.
						c.close();

						// Restores a saved rating; with no row the bar stays at zero.
						CursorQuery rateQuery = new CursorQuery(
								SessionRatingContract.CONTENT_URI,
								SessionRatingContract.PROJECTION, "session_uid=?", new String[]{sessionUid}, null);
						rateQuery.fetch().continueWith(new Continuation<Cursor, Object>() {
							@Override
							public Object then(Task<Cursor> task) {
								if (task.isCompleted()) {
									Cursor c = task.getResult();
									if (c != null) {
										if (c.getCount() > 0) {
											c.moveToFirst();
											int rate = c
													.getInt(c
															.getColumnIndex("rating"));
											// The stored int goes straight into setRating, so a
											// stored 4 shows four filled stars.
											bar.setRating(rate);
										}
										c.close();
									}
								}
								return null;
							}
						});
						configButton.setText("Save Rating");
						configButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String uid = sessionUid;
								int rating = (int) bar.getRating();
								ContentValues values = new ContentValues();
								values.put("session_uid", uid);
								values.put("rating", Integer.valueOf(rating));
								values.put("dirty", Boolean.valueOf(true));

								// The rating check is waited for until it completes. The session
								// check waits briefly; a timeout counts as "not found".
								Task<Boolean> ratingExists = queryHasRows(contentResolver,
										SessionRatingContract.CONTENT_URI,
										SessionRatingContract.PROJECTION, "session_uid=?",
										new String[] { uid });
								// An interrupt while waiting leaves hasRating false, so an insert
								// is queued instead of an update.
								boolean hasRating;
								try {
									ratingExists.waitForCompletion();
									hasRating = ratingExists.getResult().booleanValue();
								} catch (InterruptedException e) {
									hasRating = false;
								}
								// An existing rating is updated through the session-specific
								// rating URI. Otherwise a new row is inserted at the table's
								// content URI and links to the session through its session_uid
								// value.
								if (hasRating) {
									pendingOperations.add(ContentProviderOperation
											.newUpdate(SessionRatingContract.buildSessionRatingUri(uid))
											.withValues(values).build());
								} else {
									pendingOperations.add(ContentProviderOperation
											.newInsert(SessionRatingContract.CONTENT_URI)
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
									// Example: three stars give rating 3 and isRateAdded true, and
									// an untouched bar gives 0 and false. If the session check
									// found no row or did not finish within 1000 ms, no session
									// update is queued.
									if (rating > 0) {
										sessionValues.put("isRateAdded", Boolean.valueOf(true));
									} else {
										sessionValues.put("isRateAdded", Boolean.valueOf(false));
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
									// Both notifications fire whether the batch succeeded or
									// failed, after the queue has been cleared for the next save.
									contentResolver.notifyChange(SessionContract.CONTENT_URI, null, false);
									contentResolver.notifyChange(SessionRatingContract.CONTENT_URI, null, false);
								}
								// On failure a toast is shown and the fragment stays up so the
								// user can retry; success closes it with dismiss.
								if (!saved) {
									Toast.makeText(getActivity(), "Rating could not be saved", Toast.LENGTH_SHORT).show();
									return;
								}
								dismiss();
							}
						});
						configButton.setVisibility(View.VISIBLE);
					} else if (c != null) {
						c.close();
					}
				}

				return null;
			}
		});
	}

}
