/*
 * Shows one rating bar per stored rating row of a single speaker and saves the user's changes
 * through the content provider. onCreate blocks while prepareRatings runs on a background thread.
 * That call inserts zero-rated rows for sessions that lack one and yields the row count, and the
 * count decides whether bindActions shows the list or a "no sessions" text. A second background
 * query fills the shared cursor that RatingAdapter reads, and each row's RatingChangeListener
 * records user edits in pendingRatings. The save button turns those edits into an insert-or-update
 * batch plus an isRateAdded flag on the speaker, then closes the dialog on success.
 */
package com.dranovio.attendee.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public final class SpeakerRatingFragment extends FragmentBase
{

  private ListView ratingList;
  private RatingAdapter adapter;
  private TextView emptyView;

  /**
   * Shared between the adapter on the UI thread and the save task on a background thread; both
   * lock on it while moving its position.
   */
  private Cursor cursor;
  /**
   * Number of the speaker's rating rows found after prepareRatings; stays 0 if that query returned
   * null or onCreate was interrupted.
   */
  private int sessionCount;
  /**
   * Unsaved edits, keyed by the speaker uid alone for speaker-level rows or by
   * speakerUid-sessionUid for session rows; a later change to the same row overwrites the earlier
   * value.
   */
  private HashMap<String, Float> pendingRatings;
  private String speakerUid = null, sessionUid = null, sortColumn = null, sortValue = null;

  /**
   * Returns null instead of a fragment when args are null or lack SPEAKER_UID, so callers must
   * check the result.
   */
  public static SpeakerRatingFragment newInstance(Bundle args)
  {
    SpeakerRatingFragment f = null;
    if (null == args || !args.containsKey
        ("SPEAKER_UID"))
    {
      Log.e(SpeakerRatingFragment.class.getSimpleName(),
            "Speaker Arguments invalid");
    } else
    {
      f = new SpeakerRatingFragment();
      f.setArguments(args);
    }

    return f;
  }

  /**
   * Inserts an empty rating row for every session of the speaker that has
   * none yet and returns the speaker's rating rows.
   */
  public Cursor prepareRatings(String speakerUid)
  {
    // Stays null when speakerUid is null; onCreate then treats it as zero rows.
    Cursor cursor = null;

    if (null != speakerUid)
    {
      Cursor speakerSession = contentResolver.query(
          AttendeeContract.SessionXSpeakerContract.buildSpeakerUri(speakerUid),
          AttendeeContract.SessionXSpeakerContract.PROJECTION, null, null,
          null);
      if (null != speakerSession)
      {
        // The count check must come before moveToFirst because the do-while below reads the first
        // row without testing it.
        if (speakerSession.getCount() > 0)
        {
          speakerSession.moveToFirst();
          ArrayList<ContentProviderOperation> batch
              = new ArrayList<>();
          String sessionUid;
          do
          {
            sessionUid = speakerSession
                .getString(
                    speakerSession
                        .getColumnIndex("session_uid"));
            // One existence query per session, so sessions that already have a row keep their
            // stored rating instead of being reset to 0.
            Cursor query = contentResolver.query(
                AttendeeContract.SpeakerRatingContract.CONTENT_URI,
                AttendeeContract.SpeakerRatingContract.PROJECTION,
                "speaker_uid=? AND session_uid=?",
                new String[]{speakerUid, sessionUid}, null);
            if (query == null || query.getCount() <= 0)
            {
              ContentValues values = new ContentValues();
              values.put("speaker_uid", speakerUid);
              values.put("session_uid", sessionUid);
              values.put("rating", 0);
              ContentProviderOperation.Builder opBuilder = ContentProviderOperation
                  .newInsert(
                      AttendeeContract.SpeakerRatingContract.CONTENT_URI)
                  .withValues(values);
              batch.add(opBuilder.build());
            }
            if (null != query)
            {
              query.close();
            }
          } while (speakerSession.moveToNext());

          // The batch is applied only when something is missing; a failed batch is just logged and
          // the method still runs the final query.
          if (batch.size() > 0)
          {
            try
            {
              contentResolver.applyBatch(
                  "com.dranovio.csattendee.e685a", batch);
            } catch (RemoteException | OperationApplicationException e)
            {
              e.printStackTrace();
            }

            batch.clear();
            // Tells observers of the rating URI to reload after the inserts.
            contentResolver.notifyChange(AttendeeContract
                .SpeakerRatingContract.CONTENT_URI, null, false);
          }
        }

        speakerSession.close();
      }

      // Runs after the inserts, so its count includes the new rows: a speaker with 3 sessions, one
      // already rated, gets 2 inserts and at least 3 rows here.
      cursor = contentResolver.query(AttendeeContract
                                         .SpeakerRatingContract
                                         .buildSpeakerRatingUri(
                                             speakerUid),
                                     AttendeeContract
                                         .SpeakerRatingContract
                                         .PROJECTION,
                                     null, null, null);
    }
    return cursor;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (null != args)
    {
      speakerUid = args.getString("SPEAKER_UID");
      sessionUid = args.getString("SESSION_UID");
      sortColumn = args.getString("SORT_COLUMN");
      sortValue = args.getString("SORT_VALUE");
    }

    pendingRatings = new HashMap<>();
    // prepareRatings runs off the calling thread, but the result is needed before the view is
    // built.
    Task<Cursor> prefetchTask = Task.callInBackground(new Callable<Cursor>()
    {
      @Override
      public Cursor call()
      {
        return prepareRatings(speakerUid);
      }
    });
    try
    {
      // Blocks the thread that calls onCreate until prepareRatings finishes, so sessionCount is
      // set before bindActions reads it; an interrupt leaves sessionCount at 0 and emptyView
      // unset.
      prefetchTask.waitForCompletion();
      if (prefetchTask.isCompleted())
      {
        Cursor sCursor = prefetchTask.getResult();

        if (null != sCursor)
        {
          sessionCount = sCursor.getCount();
          // Only the count of this cursor is used, so it is closed at once.
          sCursor.close();
        }

        if (sessionCount > 0)
        {
          ratingList = new ListView(getActivity());
          adapter = new RatingAdapter();
          // The list query runs in the background and the adapter is attached only afterwards on
          // the UI thread; until then the ListView has no adapter.
          Task.callInBackground(new Callable<Boolean>()
          {
            @Override
            public Boolean call()
            {
              // rows whose sort column matches the sort value come first
              String sortOrder = " ORDER BY (CASE a." + sortColumn
                  + " WHEN " + "'" + String.valueOf(sortValue).replace("'", "''")
                  + "'" + " THEN 1 ELSE 100 END) ";
              // Example of the order clause: sortColumn "track" and sortValue "Dev's" give ORDER
              // BY (CASE a.track WHEN 'Dev''s' THEN 1 ELSE 100 END), and a null sortValue becomes
              // the text "null" through String.valueOf.
              cursor = contentResolver.query(AttendeeContract
                                                 .SpeakerRatingContract
                                                 .buildSessionRatingUri(),
                                             AttendeeContract
                                                 .SpeakerRatingContract
                                                 .PROJECTION,
                                             "speaker_uid=?",
                                             new String[]{speakerUid},
                                             sortOrder);
              return true;
            }
          }).continueWith(new Continuation<Boolean, Object>()
          {
            @Override
            public Object then(Task<Boolean> task)
            {
              if (task.isCompleted() && task.getResult())
              {
                ratingList.setAdapter(adapter);
              }


              return null;
            }
          }, Task.UI_THREAD_EXECUTOR);
        } else
        {
          emptyView = new TextView(getActivity());
          LinearLayout.LayoutParams lp = new LinearLayout
              .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
          emptyView.setLayoutParams(lp);
          emptyView.setGravity(Gravity.CENTER);
          emptyView.setText(getResources().getString(
              R.string
                  .no_valid_sessions_found));
        }
      }
    } catch (InterruptedException ignore)
    {
    }
  }

  @Override
  public void onDetach()
  {
    // The adapter and the save task both read this cursor, so it is released only when the
    // fragment leaves its activity.
    if (null != cursor)
    {
      cursor.close();
    }
    super.onDetach();
  }

  @Override
  public void bindActions(ViewGroup containerBg,
                          TextView buttonRight, TextView buttonLeft,
                          TextView message)
  {
    // Uses the same sessionCount that onCreate used to build either ratingList or emptyView.
    if (sessionCount > 0)
    {
      containerBg.addView(ratingList);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      {
        // Only lists with more than two rows resize the container, to the display height minus 430
        // px, for example 1920 becomes 1490; getCount is 0 until the background query has set the
        // cursor.
        if (null != adapter && adapter.getCount() > 2)
        {
          DisplayMetrics displayMetrics = new DisplayMetrics();
          getActivity().getWindowManager().getDefaultDisplay()
              .getMetrics(displayMetrics);
          int displayHeight = displayMetrics.heightPixels;

          LinearLayout.LayoutParams updatedParams
              = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, displayHeight - 430);
          // Copies the computed size into a fresh params object before applying it to the
          // container.
          LinearLayout.LayoutParams layoutParams = new LinearLayout.
              LayoutParams(updatedParams);
          containerBg.setLayoutParams(layoutParams);
          containerBg.requestLayout();
        }
      }
      buttonRight.setText("Save Rating");
      buttonRight.setVisibility(View.VISIBLE);
      buttonRight.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Task.callInBackground(new Callable<Boolean>()
          {
            @Override
            public Boolean call()
            {
              // Cleared first so operations left from an earlier save attempt do not go into this
              // batch.
              pendingOperations.clear();
              HashSet<String> updatedSessions = new HashSet<>();
              // Holds the first nonzero rating met. Example: entries with values 0 and then 3.5
              // end at 3.5. HashMap order is unspecified, so which value wins is not fixed, but
              // only whether it is above 0 matters below.
              float speakerRating = 0;
              Set<Map.Entry<String, Float>>
                  pendingEntries = pendingRatings
                  .entrySet();
              for (Map.Entry<String, Float>
                  pendingRating : pendingEntries)
              {
                String key = pendingRating.getKey();
                float value = pendingRating.getValue();
                Log.e("SPK_RATE:key:", key);
                Log.e("SPK_RATE:value:", String.valueOf
                    (value));
                ContentValues values = new ContentValues();
                // keys are either "speakerUid" or "speakerUid-sessionUid"
                if (!key.equals(speakerUid))
                {
                  // The key is built by RatingChangeListener as speakerUid + "-" + sessionUid, so
                  // the session uid is everything after the speaker uid and its '-'.
                  String[] splitStr = new String[]{speakerUid, key.substring(speakerUid.length() + 1)};
                  values.put("speaker_uid", splitStr[0]);
                  values.put("session_uid", splitStr[1]);
                  values.put("rating", value);
                  values.put("dirty", true);
                  speakerRating = (speakerRating == 0 ? value :
                      speakerRating);
                  // Records the rows edited now so the stored-rating fallback below ignores their
                  // old values: if the user set session 42 to 0 while its stored row held 4,
                  // "s1-42" is in this set and 4 is skipped.
                  updatedSessions.add(splitStr[0] + "-" +
                                          splitStr[1]);
                  ContentProviderOperation.Builder cBuilder = null;
                  // This lookup decides between update and insert; both target the same
                  // speaker/session URI.
                  Cursor query = contentResolver.query(
                      AttendeeContract.SpeakerRatingContract.CONTENT_URI,
                      AttendeeContract.SessionRatingContract.PROJECTION,
                      "speaker_uid=? AND session_uid=? AND session_uid!=?",
                      new String[]{splitStr[0], splitStr[1]
                          , "-1"}, null);
                  if (query != null && query.getCount() > 0)
                  {
                    cBuilder = ContentProviderOperation
                        .newUpdate(AttendeeContract.SpeakerRatingContract
                                       .buildSpeakerSessionRatingUri(
                                           splitStr[0],
                                           splitStr[1]
                                       ))
                        .withValues(values);
                  } else
                  {
                    cBuilder = ContentProviderOperation
                        .newInsert(AttendeeContract.
                            SpeakerRatingContract
                            .buildSpeakerSessionRatingUri(
                                splitStr[0], splitStr[1]))
                        .withValues(values);
                  }
                  pendingOperations.add(cBuilder.build());
                  if (null != query)
                  {
                    query.close();
                  }
                } else
                {
                  // Speaker-level row: no session_uid is written, and an existing row is
                  // recognised by session_uid "-1".
                  values.put("speaker_uid", key);
                  values.put("rating", value);
                  values.put("dirty", true);
                  speakerRating = (speakerRating == 0 ? value :
                      speakerRating);
                  updatedSessions.add(key);
                  ContentProviderOperation.Builder cBuilder = null;
                  Cursor query = contentResolver.query(
                      AttendeeContract.SpeakerRatingContract.CONTENT_URI,
                      AttendeeContract.SessionRatingContract.PROJECTION,
                      "speaker_uid=? AND session_uid=? "
                      , new String[]{key, "-1"}, null);
                  if (query != null && query.getCount() > 0)
                  {
                    cBuilder = ContentProviderOperation
                        .newUpdate(AttendeeContract.
                            SpeakerRatingContract
                            .buildSpeakerRatingUri(key))
                        .withValues(values);
                  } else
                  {
                    cBuilder = ContentProviderOperation
                        .newInsert(AttendeeContract.
                            SpeakerRatingContract
                            .buildSpeakerRatingUri(key))
                        .withValues(values);
                  }
                  pendingOperations.add(cBuilder.build());
                  if (null != query)
                  {
                    query.close();
                  }
                }
              }

              // no new rating given: look for an existing stored rating
              synchronized (cursor)
              {
              if (speakerRating == 0)
              {
                // The cursor holds the ratings as loaded when the list opened, so this finds a
                // positive rating on a row the user did not touch in this save.
                cursor.moveToFirst();
                do
                {
                  // The first stored positive rating on an unedited row is taken and the loop
                  // stops.
                  int nextRating = cursor.getInt(cursor.getColumnIndex("rating"));
                  if (nextRating > 0)
                  {
                    String nextSpeakerUID = cursor.getString(cursor
                                                       .getColumnIndex("speaker_uid"));
                    String nextSession = cursor.getString(cursor
                                                   .getColumnIndex("session_uid"));
                    // An empty session uid marks a speaker-level row, which updatedSessions tracks
                    // by speaker uid alone.
                    if (!TextUtils.isEmpty(nextSession))
                    {
                      if (!updatedSessions.contains(nextSpeakerUID
                                                        + "-" + nextSession))
                      {
                        speakerRating = cursor.getInt(cursor
                                                          .getColumnIndex("rating"));
                        break;
                      }
                    } else
                    {
                      if (!updatedSessions.contains(nextSpeakerUID))
                      {
                        speakerRating = cursor.getInt(cursor
                                                          .getColumnIndex("rating"));
                        break;
                      }
                    }

                  }
                } while (cursor.moveToNext());
              }
              }

              updatedSessions.clear();
              ContentProviderOperation.Builder builder;
              // isRateAdded becomes true when any positive rating remains after the edits; both
              // branches update the same speaker URI and differ only in the flag.
              if (speakerRating > 0)
              {
                ContentValues values = new ContentValues();
                values.put("isRateAdded", true);
                builder = ContentProviderOperation
                    .newUpdate(AttendeeContract.SpeakerContract.buildUidUri(speakerUid))
                    .withValues(values);
              } else
              {
                ContentValues values = new ContentValues();
                values.put("isRateAdded", false);
                builder = ContentProviderOperation
                    .newUpdate(AttendeeContract.SpeakerContract.buildUidUri(speakerUid))
                    .withValues(values);
              }
              pendingOperations.add(builder.build());
              // The speaker update was just added, so this batch is never empty; on success both
              // rating and speaker observers are notified.
              if (pendingOperations.size() > 0)
              {
                try
                {
                  contentResolver
                      .applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                } catch (RemoteException | OperationApplicationException e)
                {
                  // On failure the batch is dropped and false is returned so the dialog stays
                  // open.
                  e.printStackTrace();
                  pendingOperations.clear();
                  return false;
                }

                pendingOperations.clear();
                contentResolver.
                    notifyChange(AttendeeContract.SpeakerRatingContract.CONTENT_URI, null, false);
                contentResolver.
                    notifyChange(AttendeeContract.SpeakerContract.CONTENT_URI, null, false);
              }

              return true;
            }
          }).continueWith(new Continuation<Boolean, Object>()
          {
            @Override
            public Object then(Task<Boolean> task)
            {
              // Only a TRUE result closes the dialog; false or a failed task with a null result
              // leaves it open.
              if (Boolean.TRUE.equals(task.getResult()))
              {
                dismissDialog(false);
              }
              return null;
            }
          }, Task.UI_THREAD_EXECUTOR);
        }
      });

      emptyView = buttonRight;
    } else
    {
      containerBg.addView(emptyView);
    }
  }

  /**
   * Captures the uid pair of one row, so a recycled row view writes its edits to that row's key in
   * pendingRatings.
   */
  private final class RatingChangeListener implements RatingBar.OnRatingBarChangeListener
  {

    private String speakerUid;
    private String sessionUid;

    RatingChangeListener(String speakerUid, String sessionUid)
    {
      this.speakerUid = speakerUid;
      this.sessionUid = sessionUid;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
    {
      // setRating in getView reports fromUser as false, so filling rows from stored values adds no
      // pending entries.
      if (fromUser)
      {
        if (TextUtils.isEmpty(sessionUid))
        {
          pendingRatings.put(speakerUid, rating);
        } else
        {
          pendingRatings.put(speakerUid + "-" + sessionUid, rating);
        }
      }
    }
  }

  /**
   * Builds one row per row of the shared cursor; getItem returns null and the item id is the
   * position.
   */
  final class RatingAdapter extends BaseAdapter
  {

    private LayoutInflater inflater;

    public RatingAdapter()
    {
      inflater = (LayoutInflater) getActivity().
          getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
      // Reports 0 until the background query in onCreate has assigned the cursor.
      return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position)
    {
      return null;
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ViewHolder holder;
      if (convertView == null)
      {
        holder = new ViewHolder();
        convertView = inflater.inflate(R.layout.speaker_rating_card_layout, null);
        holder.ratingBar = (RatingBar) convertView.findViewById(R.id.speaker_rating_bar);
        holder.sessionName = (TextView) convertView.findViewById(R.id.speaker_note_name);
        LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.parent_linear_layout);
        linearLayout.
            setBackgroundColor(Color.
                                   parseColor(AttendeeApp.getPrimaryColor()));
        convertView.setTag(holder);
      } else
      {
        holder = (ViewHolder) convertView.getTag();
      }

      String speakerUid;
      String sessionUid;
      int storedRating;
      // Locks against the save task and reads all three columns while holding the lock, so the
      // position cannot move between the reads.
      synchronized (cursor)
      {
        cursor.moveToPosition(position);
        speakerUid = cursor.getString(cursor.getColumnIndex("speaker_uid"));
        sessionUid = cursor.getString(cursor.getColumnIndex("session_uid"));
        storedRating = cursor.getInt(cursor.getColumnIndex("rating"));
      }

      // Lollipop and later tint through the progress tint list; older versions tint the progress
      // drawable through DrawableCompat, and any error there is only logged.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        holder.ratingBar.setProgressTintList(ColorStateList.valueOf(Color.
                                                                        parseColor(AttendeeApp.getAccentColor())));
      } else
      {
        try
        {
          Drawable progress = holder.ratingBar.getProgressDrawable();
          if (progress != null)
          {
            android.support.v4.graphics.drawable.DrawableCompat.setTint(progress, Color.parseColor
                (AttendeeApp.getAccentColor()));
          }
        } catch (Exception e)
        {
          e.printStackTrace();
        }
      }

      // Speaker-level rows have no session, so their session title is hidden.
      if (TextUtils.isEmpty(sessionUid))
      {
        holder.sessionName.setVisibility(View.GONE);
      } else
      {
        holder.sessionName.setVisibility(View.VISIBLE);
      }
      // The stored rating is set before the new listener is attached; a recycled view's old
      // listener gets this change with fromUser false and ignores it.
      holder.ratingBar.setRating(storedRating);
      holder.ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(speakerUid, sessionUid));

      // Final copy of the holder for use inside the continuation.
      final ViewHolder currentHolder = holder;
      // Each bind looks up the session by uid; when no row is found the label reads "Rate Session
      // : " followed by an empty name.
      CursorQuery cursorQuery = new CursorQuery(
          AttendeeContract.SessionContract.buildUidUri(sessionUid),
          AttendeeContract.SessionContract.PROJECTION,
          null, null, null);
      cursorQuery.fetch().continueWith(new Continuation<Cursor, Object>()
      {
        @Override
        public Object then(Task<Cursor> task)
        {
          if (task.isCompleted())
          {
            Cursor resultCursor = task.getResult();
            String name = "";
            if (null != resultCursor)
            {
              if (resultCursor.getCount() > 0)
              {
                resultCursor.moveToFirst();
                name = resultCursor.getString(
                    resultCursor.getColumnIndex("name"));
              }
              resultCursor.close();
            }
            Log.e("SpeakerRating:name:", name);
            currentHolder.sessionName.setText("Rate Session : " + name);
          }
          return null;
        }
      });
      return convertView;
    }

    public final class ViewHolder
    {

      public RatingBar ratingBar;
      public TextView sessionName;
    }
  }
}
