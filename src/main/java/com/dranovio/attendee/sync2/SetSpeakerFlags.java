/*
 * Syncs speaker flags, notes and ratings between the local provider and the server in both
 * directions. buildChanges gathers the dirty rows of the speaker, speaker note and speaker rating
 * tables into one change entry tagged with the show code and event id. onResult reads a JSON reply
 * with three kinds of top-level fields. "changes" holds server state that is updated or inserted
 * locally. "postResults" acknowledges uploaded rows, whose dirty flag is then cleared. "updateId"
 * is a marker. All writes go into one shared batch; on success the update id is stored and saved
 * and the action is marked successful, and on failure statusCode is set to 1 and nothing is saved.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.provider.AttendeeContract.MyConnectionContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionRatingContract;
import com.dranovio.attendee.provider.AttendeeContract.ShowContract;
import com.dranovio.attendee.provider.AttendeeContract.SpeakerContract;
import com.dranovio.attendee.provider.AttendeeContract.SpeakerNoteContract;
import com.dranovio.attendee.provider.AttendeeContract.SpeakerRatingContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SetSpeakerFlags
  extends LoginAction
{
  private final ContentResolver resolver = AttendeeApp.getAppContext().getContentResolver();
  /**
   * Collects operations from every section of one response. It is cleared after the batch is
   * applied or when reading fails.
   */
  private ArrayList<ContentProviderOperation> pendingOperations = new ArrayList();

  /**
   * Restores the last saved update id when one exists, so a new instance continues from the
   * previous successful sync.
   */
  public SetSpeakerFlags()
  {
    this.action = "speakersFlagsV2.0.jsp";
    if (loadLastUpdateId() != null) {
      setLastUpdateId(loadLastUpdateId());
    }
  }

  private void buildChanges()
  {
    java.util.Map postbody = new HashMap();
    java.util.List superResults = new ArrayList();
    int showCount = 0;
    int i = 0;
    String selection;
    String showCode;
    HashMap superResult;
    boolean isSpeaker;
    boolean hasNotes;
    boolean hasRatings;
    Cursor speakerCursor;
    Cursor noteCursor;
    Cursor ratingCursor;
    // Only the row count matters here; it decides whether the loop below runs at all.
    Cursor allCursor = queryNonEmpty(ShowContract.CONTENT_URI, ShowContract.PROJECTION, null, null, null, this.resolver);
    if (allCursor != null)
    {
      showCount = allCursor.getCount();
      allCursor.close();
    }
    // the dirty rows are gathered once when any show is stored
    for (i=0;i<Math.min(showCount, 1);i++)
    {
      superResult = new HashMap();
      isSpeaker = false;
      hasNotes = false;
      selection = "dirty=1";
      // The show filter is added only when a show code is set, and only to the speaker query:
      // speaker_note and speaker_rating have no showCode column, so every dirty row of theirs
      // matches.
      String speakerSelection = selection;
      if (!TextUtils.isEmpty(ServerConfig.getInstance().showCodes))
        speakerSelection = selection + " AND showCode=" + DatabaseUtils.sqlEscapeString(ServerConfig.getInstance().showCodes);
      // Each dirty speaker becomes {spk_uid, mine}, with mine read as an int from the row.
      speakerCursor = queryNonEmpty(SpeakerContract.CONTENT_URI, SpeakerContract.PROJECTION, speakerSelection, null, null, this.resolver);
      if ((speakerCursor != null) && (speakerCursor.getCount() > 0)){
        ArrayList mySpeakers = new ArrayList();
        speakerCursor.moveToFirst();
        do
        {
            String uid = speakerCursor.getString(speakerCursor.getColumnIndex("uid"));
            int mine = speakerCursor.getInt(speakerCursor.getColumnIndex("mine"));
            HashMap speakerId = new HashMap();
            speakerId.put("spk_uid", uid);
            speakerId.put("mine", mine);
            mySpeakers.add(speakerId);
        }
        while (speakerCursor.moveToNext());
        superResult.put("mySpeakers", mySpeakers);
        isSpeaker = true;
      }
      // Each dirty note becomes {spk_uid, notes, ses_uid}, taken from the row's speaker_uid, body
      // and session_uid columns.
      noteCursor = queryNonEmpty(SpeakerNoteContract.CONTENT_URI, SpeakerNoteContract.PROJECTION, selection, null, null, this.resolver);
      if ((noteCursor != null) && (noteCursor.getCount() > 0))
      {
        ArrayList notes = new ArrayList();
        noteCursor.moveToFirst();
        do
        {
            String uid = noteCursor.getString(noteCursor.getColumnIndex("speaker_uid"));
            String sesUid = noteCursor.getString(noteCursor.getColumnIndex("session_uid"));
            String notesStr = noteCursor.getString(noteCursor.getColumnIndex("body"));
            HashMap notesObj = new HashMap();
            notesObj.put("spk_uid", uid);
            notesObj.put("notes", notesStr);
            notesObj.put("ses_uid", sesUid);
            notes.add(notesObj);
        }
        while (noteCursor.moveToNext());
        superResult.put("notes", notes);
        hasNotes = true;
      }
      // The rating column is read as a string and sent under the key "rate".
      ratingCursor = queryNonEmpty(SpeakerRatingContract.CONTENT_URI, SpeakerRatingContract.PROJECTION, selection, null, null, this.resolver);
      if ((ratingCursor != null) && (ratingCursor.getCount() > 0))
      {
        hasRatings = true;
        ArrayList ratings = new ArrayList();
        ratingCursor.moveToFirst();
        do
        {
            String uid = ratingCursor.getString(ratingCursor.getColumnIndex("speaker_uid"));
            String sesUid = ratingCursor.getString(ratingCursor.getColumnIndex("session_uid"));
            String rating = ratingCursor.getString(ratingCursor.getColumnIndex("rating"));
            HashMap ratingsObj = new HashMap();
            ratingsObj.put("spk_uid", uid);
            ratingsObj.put("rate", rating);
            ratingsObj.put("ses_uid", sesUid);
            ratings.add(ratingsObj);
        }
        while (ratingCursor.moveToNext());
        superResult.put("rating", ratings);
      }
      else
      {
        hasRatings = false;
      }

      // The entry is added only when at least one of the three tables had dirty rows. Example: two
      // dirty speakers and no notes or ratings give one entry with a two-item mySpeakers list,
      // showCode ("" when unset) and eventId.
      if (isSpeaker || hasRatings || hasNotes)
      {
        showCode = "";
        if (ServerConfig.getInstance().showCodes != null)
          showCode = ServerConfig.getInstance().showCodes;
        superResult.put("showCode", showCode);
        superResult.put("eventId", AttendeeApp.getEventId());
        superResults.add(superResult);
      }
      if (speakerCursor != null)
        speakerCursor.close();
      if (noteCursor != null)
        noteCursor.close();
      if (ratingCursor != null)
        ratingCursor.close();
    }
    // "changes" is always put, even as an empty list, so bodyParams always holds one key and the
    // size check in the send methods always passes.
    postbody.put("changes", superResults);
    Log.e("SetSpeakers:", String.valueOf(postbody));
    this.bodyParams = postbody;
  }

  @Override
  public final void onResult(Object result)
  {
    InputStream inputStream = ((JsonWebServiceDao.ResponseHolder)result).stream;
    Log.e("SetSpeakers", "setResultsData");
    // Stays empty when there is no stream or no "updateId" field. That empty
    // value is still passed to setLastUpdateId.
    String updateId = "";
    // Set when reading the response or applying the batch fails. It decides between saving the
    // update id and reporting failure.
    boolean failed = false;
    if (inputStream != null)
    {
      JsonFactory factory = LocalDataStore.newInstance().getCache();
      try
      {
        JsonParser parser = factory.createParser(inputStream);
        if (parser.nextToken() != JsonToken.START_OBJECT)
          throw new IOException("Expected data to start with an Object");
        Log.e("SpeakerFlags", "In here BEGIN!!");
        String showCode = "";
        updateId = "";
        // Becomes 1 once any change or acknowledgement entry has been queued. It controls the
        // notification at the end of each top-level field.
        int changed = 0;
        while (parser.nextToken() != JsonToken.END_OBJECT)
        {
          String fieldName = parser.getCurrentName();
          parser.nextToken();
          // Each object in "changes" may hold rating, notes and mySpeakers arrays, and each one is
          // turned into local writes.
          if (fieldName.equals("changes"))
          {
            while (parser.nextToken() != JsonToken.END_ARRAY)
            {
              Log.e("SpeakerFlags", "In here BEGIN CHANGES ARRAY!!");
              // A non-object element ends the reading of the changes array.
              if (parser.getCurrentToken() != JsonToken.START_OBJECT)
                break;
              while (parser.nextToken() != JsonToken.END_OBJECT)
              {
                fieldName = parser.getCurrentName();
                parser.nextToken();
                Log.e("SpeakerFlags", "Field_name: " + fieldName);
                // showCode is kept across objects and used by the mySpeakers branch, so within an
                // object it must come before mySpeakers or the previous value is used.
                if (fieldName.equals("eventId"))
                  parser.getText();
                else if (fieldName.equals("showCode"))
                  showCode = parser.getText();
                else if (fieldName.equals("rating"))
                {
                  while ((parser.nextToken() != JsonToken.END_ARRAY) && (parser.getCurrentToken() == JsonToken.START_OBJECT))
                  {
                    ContentValues values = new ContentValues();
                    int rate = 0;
                    String speakerId = "";
                    String sessionId = "";
                    while (parser.nextToken() != JsonToken.END_OBJECT)
                    {
                      String fieldName2 = parser.getCurrentName();
                      parser.nextToken();
                      if (fieldName2.equals("ses_uid"))
                      {
                        sessionId = parser.getText();
                        values.put("session_uid", sessionId);
                      }
                      else if (fieldName2.equals("spk_uid"))
                      {
                        speakerId = parser.getText();
                        values.put("speaker_uid", speakerId);
                      }
                      else if (fieldName2.equals("rate"))
                      {
                        rate = parser.getIntValue();
                        values.put("rating", Integer.valueOf(rate));
                      }
                    }
                    // Updates the row for this speaker and session pair if one exists, or inserts
                    // it otherwise. An insert carries only the fields present in the object.
                    Cursor cursor = queryNonEmpty(SpeakerRatingContract.buildSpeakerSessionRatingUri(speakerId, sessionId), SessionRatingContract.PROJECTION, null, null, null, this.resolver);
                    if ((cursor != null) && (cursor.getCount() > 0))
                    {
                      Log.e("SpeakerFlags", "Update speakerRating fpr uid: " + speakerId + " sesUid: " + sessionId);
                      this.pendingOperations.add(ContentProviderOperation.newUpdate(SpeakerRatingContract.buildSpeakerSessionRatingUri(speakerId, sessionId)).withValues(values).build());
                    }
                    else
                    {
                      Log.e("SpeakerFlags", "Insert speakerRating fpr uid: " + speakerId + " sesUid: " + sessionId);
                      this.pendingOperations.add(ContentProviderOperation.newInsert(SpeakerRatingContract.CONTENT_URI).withValues(values).build());
                    }
                    if (cursor != null)
                      cursor.close();
                    // Touches only speakers that exist locally. isRateAdded is true only for a
                    // positive rate: rate 3 gives true, and 0 or a missing rate gives false.
                    if (existsByColumn(speakerId, "uid", SpeakerContract.CONTENT_URI, SpeakerContract.PROJECTION, this.resolver))
                    {
                      ContentValues speakerValues = new ContentValues();
                      Log.e("SpeakerFlags", "Update speaker fpr uid: " + speakerId + " rating added");
                      speakerValues.put("isRateAdded", Boolean.valueOf(rate > 0));
                      this.pendingOperations.add(ContentProviderOperation.newUpdate(SpeakerContract.buildUidUri(speakerId)).withValues(speakerValues).build());
                    }
                    changed = 1;
                  }
                }
                else if (fieldName.equals("notes"))
                {
                  while ((parser.nextToken() != JsonToken.END_ARRAY) && (parser.getCurrentToken() == JsonToken.START_OBJECT))
                  {
                    ContentValues values = new ContentValues();
                    String body = "";
                    String speakerId = "";
                    String sessionId = "";
                    while (parser.nextToken() != JsonToken.END_OBJECT)
                    {
                      String fieldName2 = parser.getCurrentName();
                      parser.nextToken();
                      if (fieldName2.equals("ses_uid"))
                      {
                        sessionId = parser.getText();
                        values.put("session_uid", sessionId);
                      }
                      else if (fieldName2.equals("spk_uid"))
                      {
                        speakerId = parser.getText();
                        values.put("speaker_uid", speakerId);
                      }
                      else if (fieldName2.equals("notes"))
                      {
                        body = parser.getText();
                        values.put("body", body);
                      }
                    }
                    Log.e("SetSpeakers", speakerId + "_" + sessionId);
                    // Notes follow the same update-or-insert rule as ratings, keyed by the speaker
                    // and session pair.
                    Cursor cursor = queryNonEmpty(SpeakerNoteContract.buildSpeakerSessionNoteUri(speakerId, sessionId), SpeakerNoteContract.PROJECTION, null, null, null, this.resolver);
                    if ((cursor != null) && (cursor.getCount() > 0))
                    {
                      Log.e("SpeakerFlags", "Update speakerNotes fpr uid: " + speakerId + " sesUid: " + sessionId);
                      this.pendingOperations.add(ContentProviderOperation.newUpdate(SpeakerNoteContract.buildSpeakerSessionNoteUri(speakerId, sessionId)).withValues(values).build());
                    }
                    else
                    {
                      Log.e("SpeakerFlags", "Insert speakerNotes fpr uid: " + speakerId + " sesUid: " + sessionId);
                      this.pendingOperations.add(ContentProviderOperation.newInsert(SpeakerNoteContract.CONTENT_URI).withValues(values).build());
                    }
                    if (cursor != null)
                      cursor.close();
                    // isNoteAdded is true when the note body is non-empty. A missing or empty
                    // "notes" field gives false.
                    if (existsByColumn(speakerId, "uid", SpeakerContract.CONTENT_URI, SpeakerContract.PROJECTION, this.resolver))
                    {
                      ContentValues speakerValues = new ContentValues();
                      Log.e("SpeakerFlags", "Update speaker fpr uid: " + speakerId + " notes added");
                      speakerValues.put("isNoteAdded", Boolean.valueOf(!TextUtils.isEmpty(body)));
                      this.pendingOperations.add(ContentProviderOperation.newUpdate(SpeakerContract.buildUidUri(speakerId)).withValues(speakerValues).build());
                    }
                    changed = 1;
                  }
                }
                else if (fieldName.equals("mySpeakers"))
                {
                  // Each object names a speaker uid and its mine flag. getBooleanValue needs a
                  // JSON true or false here.
                  while ((parser.nextToken() != JsonToken.END_ARRAY) && (parser.getCurrentToken() == JsonToken.START_OBJECT))
                  {
                    String speakerId = "";
                    ContentValues speakerValues = new ContentValues();
                    while (parser.nextToken() != JsonToken.END_OBJECT)
                    {
                      String fieldName2 = parser.getCurrentName();
                      parser.nextToken();
                      if (fieldName2.equals("uid"))
                      {
                        speakerId = parser.getText();
                      }
                      else if (fieldName2.equals("mine"))
                      {
                        boolean mine = parser.getBooleanValue();
                        speakerValues.put("mine", Boolean.valueOf(mine));
                      }
                    }
                    Log.e("SpeakerFlags", "Update speaker fpr uid: " + speakerId);
                    // The target is the speaker row for the current showCode. Only mine is
                    // written; dirty is left as it is.
                    this.pendingOperations.add(ContentProviderOperation.newUpdate(SpeakerContract.buildSpeakerShowUri(speakerId, showCode)).withValues(speakerValues).build());
                    changed = 1;
                  }
                }
              }
            }
          }
          else if (fieldName.equals("postResults"))
          {
            while ((parser.nextToken() != JsonToken.END_ARRAY) && (parser.getCurrentToken() == JsonToken.START_OBJECT))
            {
              while (parser.nextToken() != JsonToken.END_OBJECT)
              {
                String fieldName2 = parser.getCurrentName();
                parser.nextToken();
                if (fieldName2.equals("rating"))
                {
                  // Unlike the "changes" branch, these loops do not check that each element is an
                  // object before reading it.
                  while (parser.nextToken() != JsonToken.END_ARRAY)
                  {
                    ContentValues values = new ContentValues();
                    String sessionId = "";
                    String speakerId = "";
                    while (parser.nextToken() != JsonToken.END_OBJECT)
                    {
                      String fieldName3 = parser.getCurrentName();
                      parser.nextToken();
                      if (fieldName3.equals("ses_uid"))
                        sessionId = parser.getText();
                      else if (fieldName3.equals("spk_uid"))
                        speakerId = parser.getText();
                    }
                    values.put("dirty", Boolean.valueOf(false));
                    Log.e("SpeakerFlags", "Post Results: Update speakerRating for uid: " + speakerId + " rating added");
                    this.pendingOperations.add(ContentProviderOperation.newUpdate(SpeakerRatingContract.buildSpeakerSessionRatingUri(speakerId, sessionId)).withValues(values).build());
                  }
                }
                else if (fieldName2.equals("notes"))
                {
                  while (parser.nextToken() != JsonToken.END_ARRAY)
                  {
                    ContentValues values = new ContentValues();
                    String sessionId = "";
                    String speakerId = "";
                    while (parser.nextToken() != JsonToken.END_OBJECT)
                    {
                      String fieldName3 = parser.getCurrentName();
                      parser.nextToken();
                      if (fieldName3.equals("ses_uid"))
                        sessionId = parser.getText();
                      else if (fieldName3.equals("spk_uid"))
                        speakerId = parser.getText();
                    }
                    values.put("dirty", Boolean.valueOf(false));
                    Log.e("SpeakerFlags", "Post Results: Update speakerNotes for uid: " + speakerId + " notes added");
                    this.pendingOperations.add(ContentProviderOperation.newUpdate(SpeakerNoteContract.buildSpeakerSessionNoteUri(speakerId, sessionId)).withValues(values).build());
                  }
                }
                else if (fieldName2.equals("mySpeakers"))
                {
                  while (parser.nextToken() != JsonToken.END_ARRAY)
                  {
                    ContentValues values = new ContentValues();
                    values.put("dirty", Boolean.valueOf(false));
                    String speakerId = parser.getText();
                    Log.e("SpeakerFlags", "Post Results: Update speaker for uid: " + speakerId);
                    this.pendingOperations.add(ContentProviderOperation.newUpdate(SpeakerContract.buildUidUri(speakerId)).withValues(values).build());
                  }
                }
                // Set after any field of a postResults object, including fields that are not
                // recognised.
                changed = 1;
              }
            }
          }
          else if (fieldName.equals("updateId"))
            updateId = "" + parser.getLongValue();
          // Runs after each top-level field until something has been queued. Example: with fields
          // in the order updateId then changes, the notification fires after updateId only.
          if (changed == 0)
            this.resolver.notifyChange(SpeakerContract.buildNotifyUri(), null, false);
        }

        // Updates from both "changes" and "postResults" are applied together once the whole
        // response is read. A failed batch is logged and stops the sync from being marked
        // successful; the list is cleared and observers are notified either way.
        if (this.pendingOperations.size() > 0)
        {
          Log.e("SpeakerFlags", "**batch size: " + this.pendingOperations.size());
          try
          {
            this.resolver.applyBatch("com.dranovio.csattendee.e685a", this.pendingOperations);
          }
          catch (RemoteException e)
          {
            e.printStackTrace();
            failed = true;
          }
          catch (OperationApplicationException e)
          {
            e.printStackTrace();
            failed = true;
          }
          this.pendingOperations.clear();
          // Observers of the connection content URI are notified after the batch, whether or not
          // it succeeded.
          this.resolver.notifyChange(MyConnectionContract.CONTENT_URI, null, false);
        }
      }
      catch (IOException e)
      {
        Log.e("SetSpeakerFlags","First catch!");
        e.printStackTrace();
        // Operations queued before the read failed are discarded, so a partial response writes
        // nothing.
        this.pendingOperations.clear();
        failed = true;
      }
      finally
      {
        try
        {
          inputStream.close();
          Log.e("SetSpeakerFlags","Second catch!");
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    // Skipped, and the sync reported as failed, when the response could not be read or its batch
    // could not be applied.
    if (failed)
    {
      // Returns before saving, so the stored update id stays at its previous value for the next
      // sync.
      statusCode = 1;
      return;
    }
    // The id is stored and saved before success is marked.
    setLastUpdateId(updateId);
    saveLastUpdateId();
    markSuccess();
  }

  @Override
  public final void sendSync()
  {
    buildChanges();
    if (this.bodyParams.size() > 0) {
      super.sendSync();
    }
  }

  @Override
  public final void sendAsync()
  {
    buildChanges();
    if (this.bodyParams.size() > 0) {
      super.sendAsync();
    }
  }
}
