/*
 * Sends one "mine" flag for a set of session rows to the server and applies the server's answer to
 * the local session table. The caller sets mine and fills dirtyCursors before calling sendSync or
 * sendAsync. buildChanges turns each cursor's first row into a change entry and becomes
 * bodyParams. onResult reads the JSON reply: accepted ids get mine written and dirty cleared, with
 * a broadcast per matching row; error entries get dirty cleared and their descriptions stored per
 * uid for getErrorMessage. All row updates go into one provider batch, followed by a change
 * notification on the session content URI.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.provider.AttendeeContract.SessionContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SetSessionFlags
  extends LoginAction
{
  private final ContentResolver resolver = AttendeeApp.getAppContext().getContentResolver();
  /**
   * One flag value for the whole batch. It is sent as 1 or 0 and written back as a boolean on
   * every accepted row.
   */
  public boolean mine;
  /**
   * Only the first row of each cursor is used. buildChanges closes every open cursor, so the same
   * list cannot build a second request.
   */
  public List<Cursor> dirtyCursors = new ArrayList<>();
  private ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
  /**
   * Created lazily by getAcceptedIds. It holds the accepted uids in response order, and duplicates
   * are kept.
   */
  ArrayList<String> ids;

  public SetSessionFlags()
  {
    this.action = "setSessionFlagsV2.0.jsp";
  }

  /**
   * An empty dirtyCursors leaves bodyParams an empty map, so the send methods skip the request. A
   * non-empty list whose cursors are all closed or empty still yields {"changes": []}, which is
   * sent. Example: two cursors with uids A and B and mine true give changes [{uid:A, mine:1},
   * {uid:B, mine:1}].
   */
  private void buildChanges()
  {
    Map params = new HashMap();
    Log.v("V3", "**** Any dirty sessions: " + this.dirtyCursors);
    if (this.dirtyCursors.size() > 0) {
      java.util.List sessions = new java.util.ArrayList();
      for (Cursor cursor : this.dirtyCursors)
      {
        int flag = this.mine ? 1 : 0;
        java.util.Map session;
        if (cursor != null && !cursor.isClosed())
        {
          if (cursor.getCount() > 0)
          {
            cursor.moveToFirst();
            session = new HashMap();
            session.put("uid", cursor.getString(cursor.getColumnIndex("uid")));
            session.put("mine", Integer.valueOf(flag));
            sessions.add(session);
          }
          cursor.close();
        }
      }
      params.put("changes", sessions);
    }
    Log.v("V3", "**** post sessions: " + params);
    this.bodyParams = params;
  }

  /**
   * Returns the description stored by onResult for a uid, "" for an accepted uid, or null for a
   * uid the response never named.
   */
  public final String getErrorMessage(String key)
  {
    return (String)this.queryParams.get(key);
  }

  private void putErrorMessage(String key, String message)
  {
    this.queryParams.put(key, message);
  }

  @Override
  public final void onResult(Object result)
  {
    // A null stream skips all parsing, yet markSuccess still runs below.
    InputStream inputStream = ((JsonWebServiceDao.ResponseHolder)result).stream;
    if (inputStream != null)
    {
      JsonFactory factory = LocalDataStore.newInstance().getCache();
      try
      {
        JsonParser parser = factory.createParser(inputStream);
        if (parser.nextToken() != JsonToken.START_OBJECT) {
          throw new IOException("Expected data to start with an Object");
        }
        while (parser.nextToken() != JsonToken.END_OBJECT)
        {
          String name = parser.getCurrentName();
          // Moves onto the field's value, so the loops below start from its opening token.
          parser.nextToken();
          if (name.equals("ids"))
          {
            Intent intent;
            while (parser.nextToken() != JsonToken.END_ARRAY)
            {
              String sessionUid = parser.getText();
              // an accepted id carries no error
              putErrorMessage(sessionUid, "");
              getAcceptedIds().add(sessionUid);
              // An accepted uid with no local row is still recorded, but it gets no update and no
              // broadcast.
              Cursor cursor = queryNonEmpty(SessionContract.buildUidUri(sessionUid), SessionContract.PROJECTION, null, null, null, this.resolver);
              if (cursor != null)
              {
                if (cursor.getCount() > 0)
                {
                  cursor.moveToFirst();
                  ContentValues values = new ContentValues();
                  values.put("mine", Boolean.valueOf(this.mine));
                  values.put("dirty", Boolean.valueOf(false));
                  this.pendingOperations.add(ContentProviderOperation.newUpdate(SessionContract.buildUidUri(sessionUid)).withValues(values).build());
                  // The broadcast goes out at once, before the batch below is applied.
                  intent = new Intent("com.dranovio.attendee.ACTION_NEW_SESSION_ADDED");
                  intent.putExtra("com.dranovio.attendee.extra.EVENT_ID", cursor.getString(cursor.getColumnIndex("uid")));
                  intent.putExtra("com.dranovio.attendee.extra.EVENT_TITLE", cursor.getString(cursor.getColumnIndex("name")));
                  intent.putExtra("com.dranovio.attendee.extra.EVENT_START", cursor.getLong(cursor.getColumnIndex("dateTime")));
                  intent.putExtra("com.dranovio.attendee.extra.EVENT_END", cursor.getLong(cursor.getColumnIndex("endDateTime")));
                  AttendeeApp.getAppContext().sendBroadcast(intent);
                }
                cursor.close();
              }
            }
            continue;
          }
          if (name.equals("error"))
          {
            ContentValues values;
            String uid;
            // Stops at the end of the array or at the first element that is not an object.
            while ((parser.nextToken() != JsonToken.END_ARRAY) && (parser.getCurrentToken() == JsonToken.START_OBJECT))
            {
              uid = "";
              values = new ContentValues();
              while (parser.nextToken() != JsonToken.END_OBJECT)
              {
                String fieldName = parser.getCurrentName();
                parser.nextToken();
                values.put("dirty", Boolean.valueOf(false));
                if (fieldName.equals("code"))
                {
                  // The "code" value serves as the uid. A "description" is stored under the code
                  // read earlier in the same object, so code must come first.
                  uid = parser.getText();
                  this.pendingOperations.add(ContentProviderOperation.newUpdate(SessionContract.buildUidUri(uid)).withValues(values).build());
                }
                else if (fieldName.equals("description"))
                {
                  putErrorMessage(uid, parser.getText());
                }
              }
            }
          }
        }
        // The batch is applied once for the whole response. Failures are only printed; the list is
        // then cleared and observers are notified either way.
        if (this.pendingOperations.size() > 0)
        {
          try
          {
            this.resolver.applyBatch("com.dranovio.csattendee.e685a", this.pendingOperations);
          }
          catch (RemoteException e)
          {
            e.printStackTrace();
          }
          catch (OperationApplicationException e)
          {
            e.printStackTrace();
          }
          this.pendingOperations.clear();
          this.resolver.notifyChange(SessionContract.CONTENT_URI, null, false);
        }
      }
      catch (IOException e)
      {
        // a malformed response is ignored
      }
      finally
      {
        try
        {
          inputStream.close();
          ((JsonWebServiceDao.ResponseHolder)result).stream.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    // Reached after a read failure or a failed batch as well, so the action is marked successful
    // in every case.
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

  public final ArrayList<String> getAcceptedIds()
  {
    if (this.ids == null) {
      this.ids = new ArrayList();
    }
    return this.ids;
  }
}
