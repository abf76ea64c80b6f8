/*
 * Syncs per-session notes, ratings and schedule flags between the local content provider and a
 * JSON web service. Before each send, buildBody gathers note and rating rows marked dirty into a
 * request body under a changes key, and the inherited request code hands the response stream to
 * onResult. onResult reads the JSON as a stream and queues inserts and updates for ratings, notes,
 * sessions and session relations in the shared operations list. It applies that list as one batch
 * at the end and then notifies observers. Rows echoed under postResults are marked clean, and the
 * response's updateId is kept unless the batch fails. Existing autogen relations are deleted at
 * once in a separate batch while parsing, so this happens before the main batch runs.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.provider.AttendeeContract.SessionContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionNoteContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionRatingContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionXSessionRelationContract;
import com.dranovio.attendee.provider.AttendeeContract.ShowContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance handles one request and reply, because operations is filled while parsing and is
 * only cleared after a batch is applied.
 */
public class SessionFlagsSync extends LoginAction {
	/**
	 * Static, so it is shared by all instances: each constructor resets it and each onResult that
	 * gets a stream sets it true.
	 */
	private static boolean finished;
	private boolean resultsReady;
	/**
	 * Collects every change from one response so that all of them are applied by a single
	 * applyBatch call.
	 */
	private ArrayList<ContentProviderOperation> operations=new ArrayList<ContentProviderOperation>();
    /**
     * Scratch list for deleting one session's autogen relations; it is applied and cleared for
     * each session that has autogen entries.
     */
    private ArrayList<ContentProviderOperation> deleteOperations=new ArrayList<ContentProviderOperation>();
	private final ContentResolver resolver;

	public SessionFlagsSync() {
		action = "sessionsFlagsV2.0.jsp";
		resolver = AttendeeApp.getAppContext().getContentResolver();
		
		// A stored id is restored only when it is non-null and non-empty; otherwise the inherited
		// value is left as it is.
		if(loadLastUpdateId()!=null && !loadLastUpdateId().equals("")){
			setLastUpdateId(loadLastUpdateId());
		}
		finished = false;
		resultsReady=false;
	}
	private void buildBody() {
		Cursor cursorNote, cursorRating;
		int count = 0;
		// creating request data
		Map<String, Object> obj = new HashMap<String, Object>();
		List<Map<String, Object>> tabList = new ArrayList<Map<String, Object>>();

		// getting counts
		Cursor cursor = queryNonEmpty(ShowContract.CONTENT_URI, ShowContract.PROJECTION, null, null,null,resolver);
		if (cursor != null) {
			// Caps the loop below at one pass: with three show rows count is 1, and with none it
			// is 0, so the changes list stays empty.
			count = Math.min(cursor.getCount(), 1);
			cursor.close();
		}

		for (int i = 0; i < count; i++) {
			Map<String, Object> m = new HashMap<String, Object>();
			boolean isNules = false, isRating = false;

			// getting dirty notes
			cursorNote = queryNonEmpty(SessionNoteContract.CONTENT_URI,
					SessionNoteContract.PROJECTION, "dirty=?",
					new String[] { "1" }, null,resolver);

			if (cursorNote != null) {
				// moveToFirst must succeed before the do/while reads a row, because the loop body
				// runs once before it checks moveToNext.
				if (cursorNote.getCount() > 0 && cursorNote.moveToFirst()) {
					isNules = true;

					List<Map<String, String>> nul = new ArrayList<Map<String, String>>();
					do {
						Map<String, String> _m = new HashMap<String, String>();
						_m.put("notes", cursorNote.getString(cursorNote
								.getColumnIndex("body")));
						_m.put("uid", cursorNote.getString(cursorNote
								.getColumnIndex("session_uid")));
						nul.add(_m);
					} while (cursorNote.moveToNext());

					m.put("notes", nul);
				}
				cursorNote.close();
			}

			// getting dirty Ratings
			cursorRating = queryNonEmpty(SessionRatingContract.CONTENT_URI,
					SessionRatingContract.PROJECTION, "dirty=?",
					new String[] { "1" }, null,resolver);

			if (cursorRating != null) {
				if (cursorRating.getCount() > 0 && cursorRating.moveToFirst()) {
					isRating = true;

					List<Map<String, Object>> R = new ArrayList<Map<String, Object>>();
					do {
						Map<String, Object> _m = new HashMap<String, Object>();
						// Ratings are stored in the rating column but sent under the key rate, and
						// are read as int here.
						_m.put("rate",cursorRating.getInt(cursorRating
										.getColumnIndex("rating")));
						_m.put("uid",cursorRating.getString(cursorRating
										.getColumnIndex("session_uid")));
						R.add(_m);
					} while (cursorRating.moveToNext());

					m.put("rating", R);
				}
				cursorRating.close();
			}

			// An entry is added only when at least one dirty note or rating exists. showCode falls
			// back to an empty string when the config has none.
			if (isRating || isNules) {
				m.put("showCode", ServerConfig.getInstance().showCodes != null ? ServerConfig
						.getInstance().showCodes : "");
				m.put("eventId", AttendeeApp.getEventId());
				tabList.add(m);
			}
		}
		obj.put("changes", tabList);
		Log.e("sessionsFlagsV2:", String.valueOf(obj));
		bodyParams = obj;
	}

    @Override
    public final void onResult(Object obj) {
        // obj must be a ResponseHolder. Any other type throws ClassCastException before saveLastUpdateId
        // runs.
        JsonWebServiceDao.ResponseHolder results = (JsonWebServiceDao.ResponseHolder) obj;
        // The same stream is reached through both iS and results.stream, and the finally block
        // closes it through each.
        InputStream iS = results.stream;
        Log.e("sessionsFlagsV2", "setResultsData");
        if (iS != null) {
            boolean amountDue=false;
            boolean multipleAdded=false;
            JsonFactory mapper = LocalDataStore.newInstance().getCache();
            try {
                String lastUpdateId= "";
                JsonParser jp = mapper.createParser(iS);

                /* expecting json object */
                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }
                String name;
                // Each pass reads one top-level field name, and the nextToken call below moves
                // onto its value before the name is checked.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String field_name = jp.getCurrentName();
                    jp.nextToken();

                    if (field_name.equals("changes")) {
                        /* expected array of objects */
                        while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                            /* getting data */
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                name = jp.getCurrentName();
                                jp.nextToken();
                                System.out.println("Field_name: " + name);
                                // The value token has already been consumed, so continue moves
                                // straight on to the next field of the entry.
                                if(name.equals("eventId") || name.equals("showCode")){
                                    continue;
                                }
                                if (name.equals("amount_due")) {
                                    // amountDue keeps its value for the rest of the response, so
                                    // it only affects mine fields in mySessions entries that are
                                    // parsed after it.
                                    amountDue=jp.getIntValue()>0;
                                }else if (name.equals("rating")){
                                    while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                        ContentValues tabValues = new ContentValues();
                                        ContentValues values=new ContentValues();
                                        String sessionUid="";
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            name = jp.getCurrentName();
                                            jp.nextToken();
                                            if (name.equals("uid")) {
                                                sessionUid=jp.getText();
                                                tabValues.put("session_uid",sessionUid);
                                                values.put("uid", sessionUid);
                                            }else if (name.equals("rate")) {
                                                int rating=jp.getIntValue();
                                                tabValues.put("rating", rating);
                                                values.put("isRateAdded", rating > 0);
                                            }
                                        }
                                        // The check chooses the operation: true queues an update
                                        // on that session's rating uri, and false queues an insert
                                        // into the rating table.
                                        boolean isTabExists = existsByColumn(sessionUid,"session_uid",SessionRatingContract.CONTENT_URI,SessionRatingContract.PROJECTION,resolver);
                                        if(isTabExists){
                                            operations.add(ContentProviderOperation.newUpdate(
                                                    SessionRatingContract.buildSessionRatingUri(sessionUid))
                                                    .withValues(tabValues).build());
                                        }else{
                                            operations.add(ContentProviderOperation.newInsert(SessionRatingContract.CONTENT_URI)
                                                    .withValues(tabValues).build());
                                        }
                                        // The session row is also updated: rate 0 gives
                                        // isRateAdded false, and rate 4 gives true.
                                        operations.add(ContentProviderOperation.newUpdate(SessionContract.buildUidUri(sessionUid))
                                                .withValues(values).build());
                                    }
                                }else if (name.equals("notes")){
                                    while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                        // Any notes entry also sets multipleAdded, so the
                                        // broadcast in the finally block fires.
                                        multipleAdded=true;
                                        ContentValues tabValues = new ContentValues();
                                        ContentValues values=new ContentValues();
                                        String notes="", sessionId = "";
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            name = jp.getCurrentName();
                                            jp.nextToken();
                                            if (name.equals("uid")) {
                                                sessionId=jp.getText();
                                                tabValues.put("session_uid",sessionId);
                                                values.put("uid", sessionId);
                                            }else if (name.equals("notes")) {
                                                notes=jp.getText();
                                                // An empty note leaves body out of tabValues, so an
                                                // update keeps the stored body, and isNoteAdded is
                                                // set to false.
                                                if(!TextUtils.isEmpty(notes)){
                                                    tabValues.put("body", jp.getText());
                                                    values.put("isNoteAdded", true);
                                                }else{
                                                    values.put("isNoteAdded", false);
                                                }
                                            }
                                        }
                                        boolean isTabExists = existsByColumn(sessionId,"session_uid",SessionNoteContract.CONTENT_URI,SessionNoteContract.PROJECTION,resolver);
                                        if(isTabExists){
                                            operations.add(ContentProviderOperation.newUpdate(SessionNoteContract.buildSessionNoteUri(sessionId))
                                                    .withValues(tabValues).build());
                                        }else{
                                            operations.add(ContentProviderOperation.newInsert(SessionNoteContract.CONTENT_URI)
                                                    .withValues(tabValues).build());
                                        }
                                        operations.add(ContentProviderOperation.newUpdate(SessionContract.buildUidUri(sessionId))
                                                .withValues(values).build());
                                    }//end notes
                                }else if (name.equals("mySessions")){
                                    while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                        multipleAdded=true;
                                        ContentValues values = new ContentValues();
                                        // cond keeps the rate so that a cost field read later in
                                        // the same object can use it.
                                        double cond=0;
                                        String sessionUid="",dependentId="";
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            name = jp.getCurrentName();
                                            jp.nextToken();
                                            if (name.equals("uid")) {
                                                sessionUid = jp.getText();
                                                values.put("uid", sessionUid);
                                            }else if (name.equals("rate")) {
                                            	double rating=jp.getDoubleValue();
                                                cond=rating;
                                                values.put("rate", rating);
                                            }else if(name.equals("mine")){
                                            	boolean mine=false;
                                            	
                                        		// The query uses sessionUid, so the right row is
                                        		// matched only when uid comes before mine in the
                                        		// object; otherwise the empty default is used.
                                        		String selection = "uid=? AND inCart=?";
    									        String[] selectionArgs = new String[]{
    									                sessionUid, "1"
    									        };
    									        Cursor cur = resolver.query(SessionContract.CONTENT_URI, 
    									                new String[]{"uid"}, selection, selectionArgs, null);
    									        boolean isInCart = false;
    									        if(cur != null){
    									            if(cur.getCount() > 0){
    									            	isInCart = true;
    									            }
    									            cur.close();
    									        }
    									        Log.e("sessionsFlags_**::", sessionUid+"_"+amountDue+"_"+isInCart);
    									        
    									        // with an amount due, sessions still in the cart keep their state
    									        if(amountDue && isInCart) 
    									        	continue;
                                        		
                                                mine=jp.getBooleanValue();
                                                values.put("mine", mine);
                                                // mine true takes the session out of the cart. mine
                                                // false does not touch inCart.
                                                if(mine){
                                                    values.put("inCart",false);
                                                }
                                            }else if(name.equals("eligibleToAdd")){
                                                values.put("eligibleToAdd", jp.getBooleanValue());
                                            }else if(name.equals("dependentId")){
                                                dependentId=jp.getText();
                                                values.put("dependentId", dependentId);
                                            }else if (name.equals("cost")) {
                                                try{
                                                    // The cost is parsed from the token's text, so a
                                                    // string or a numeric JSON value is accepted.
                                                    double cost=Double.parseDouble(jp.getText());
                                                    if(!Double.isNaN(cost)){
                                                        values.put("cost", cost);
                                                    }
                                                    // Example: rate -1 and then cost 10 sets
                                                    // eligibleToAdd false. An eligibleToAdd field later
                                                    // in the object replaces it, because put overwrites
                                                    // the key.
                                                    if(cost < 0 || cond < 0){
                                                        values.put("eligibleToAdd", false);
                                                    }
                                                }catch (NumberFormatException nfe){
                                                    // A cost that cannot be parsed leaves cost and
                                                    // eligibility unchanged in values.
                                                    multipleAdded=true;
                                                }
                                            }else if(name.equals("autogen")){

                                                // i only marks the first entry, so an empty autogen
                                                // array leaves the session's existing relations in
                                                // place.
                                                int i=0;
                                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                    i++;
                                                    // before the first entry, drop the existing autogen relations of this session
                                                    if(i==1) {
                                                        if(!TextUtils.isEmpty(sessionUid)){
                                                            try {
                                                                // This delete runs now, outside the main batch, so
                                                                // the old relations are gone before the inserts
                                                                // queued below are applied.
                                                                deleteOperations.add(ContentProviderOperation.newDelete(SessionXSessionRelationContract.buildRelationshipUri(sessionUid, "A")).build());
                                                                if (deleteOperations.size() > 0)
                                                                    resolver.applyBatch("com.dranovio.csattendee.e685a", deleteOperations);
                                                            } catch (RemoteException | OperationApplicationException e) {
                                                                e.printStackTrace();
                                                            }
                                                            // Cleared after every attempt, whether it succeeded
                                                            // or failed, so the next session starts with an
                                                            // empty list.
                                                            deleteOperations.clear();
                                                        }

                                                    }
                                                    ContentValues opValues = new ContentValues();

                                                    opValues.put("session1_uid", sessionUid);
                                                    // Each array element is the uid of the related
                                                    // session, and it is stored as an A relation from
                                                    // the current session.
                                                    opValues.put("session2_uid", jp.getText());
                                                    opValues.put("relationship_code", "A");

                                                    operations.add(ContentProviderOperation.newInsert(SessionXSessionRelationContract.CONTENT_URI)
                                                            .withValues(opValues).build());
                                                }
                                            }
                                        }
                                        // One session update is queued for each mySessions object,
                                        // built from whatever fields it carried; if uid was
                                        // absent, the empty default is used in the uri.
                                        operations.add(ContentProviderOperation.newUpdate(SessionContract.buildUidUri(sessionUid))
                                                .withValues(values).build());
                                    } // end multi session
                                }
                            } // end of fields
                        }
                    }else if (field_name.equals("postResults")){
                        // Rows listed here get dirty=0, so buildBody stops sending them. A uid
                        // missing from this list stays dirty and is sent again next time.
                        while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                            while(jp.nextToken() != JsonToken.END_OBJECT){
                                field_name = jp.getCurrentName();
                                jp.nextToken();
                                if(field_name.equals("rating")){
                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                        ContentValues values=new ContentValues();
                                        // The array elements are session uids, and each one
                                        // addresses its note or rating row through that uid.
                                        values.put("dirty",false);
                                        operations.add(ContentProviderOperation.newUpdate(SessionRatingContract
                                                .buildSessionRatingUri(jp.getText()))
                                                .withValues(values).build());
                                    }
                                }
                                if(field_name.equals("notes")){
                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                        ContentValues values=new ContentValues();
                                        values.put("dirty",false);
                                        operations.add(ContentProviderOperation.newUpdate(SessionNoteContract
                                                .buildSessionNoteUri(jp.getText()))
                                                .withValues(values).build());
                                    }
                                }
                            }
                        }
                    }else if(field_name.equals("updateId")){
                        // Example: updateId 42 becomes the string 42; a response without this
                        // field leaves it empty.
                        lastUpdateId="" + jp.getLongValue();
                    }
                }
                /* save the data */
                if (operations.size() > 0) {
                    try{
                        // All queued changes are applied as one batch. A failure is printed.
                        // The list is still cleared, but the update id is not saved.
                        resolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                    }catch ( RemoteException | OperationApplicationException e){
                        e.printStackTrace();
                        lastUpdateId = "";
                    }
                    operations.clear();
                    //notify providers
                    resolver.notifyChange(SessionNoteContract.CONTENT_URI, null,false);
                    resolver.notifyChange(SessionRatingContract.CONTENT_URI, null,false);
                    resolver.notifyChange(SessionXSessionRelationContract.CONTENT_URI, null,false);
                    resolver.notifyChange(SessionContract.CONTENT_URI, null,false);

                }
                // Example: id 42 and a successful batch leads to set and save; a failed batch set
                // it to empty, so the stored id stays as it was.
                if(!TextUtils.isEmpty(lastUpdateId)) {
                    setLastUpdateId(lastUpdateId);
                    saveLastUpdateId();
                }
            } catch (IOException e) {
                // an unreadable response is ignored
            } finally{
                try {
                    iS.close();
                    results.stream.close();
                    finished = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Set again here, so finished is true even when closing the stream throws.
                finished = true;
                // This still fires when parsing stopped with an IOException after a notes or
                // mySessions entry had been read.
                if(multipleAdded){
                	Intent intent = new Intent("com.dranovio.attendee.ACTION_MULTIPLE_EVENTS_ADDED");
			        AttendeeApp.getAppContext().sendBroadcast(intent);
                }
            }
        }
        // Runs on every call, including a null stream, and saves whatever update id is currently
        // set.
        saveLastUpdateId();
    }

    /* sync methods */
	@Override
	public final void sendAsync() {
		// making data
		buildBody();
		// buildBody must run first because it replaces bodyParams, which the inherited send uses
		// as the request body.
		if(bodyParams.size()>0)
			super.sendAsync();
	}

	@Override
	public final void sendSync() {
		// making data
		buildBody();
		// Same order as sendAsync: the body is rebuilt from the current dirty rows before each
		// blocking send.
		if(bodyParams.size()>0)
			super.sendSync();
	}
}
