/*
 * Reads a streamed JSON session sync response with Jackson and mirrors it into the app's content
 * provider. The constructor sets the endpoint and loads the stored update id when the app is not
 * flagged as needing an update. It also turns off the base class's own JSON parsing, so onResult
 * gets the raw stream. onResult walks the top-level object: each session add becomes an insert or
 * update, with its handouts, conflict relations and credit hours replaced, and each delete becomes
 * a delete. These operations queue in batchOps and reach the provider through applyBatchOps; the
 * new update id is saved only if no batch failed.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.TimeUtils;
import com.dranovio.attendee.provider.AttendeeContract.SessionContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionCreditHoursContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionHandoutContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionXSessionRelationContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao.ResponseHolder;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SessionSyncAction extends WebServiceBase {

	private final String logTag = "SessionListWebAction";	
	private final ContentResolver resolver;
	private static boolean streamFailed ;
	//batch operations list
	private ArrayList<ContentProviderOperation> batchOps = new ArrayList<ContentProviderOperation>();
	/**
	 * Holds the single delete staged before a session's first handout, conflict or credit-hour
	 * row; it is applied at once rather than with batchOps, so old rows are gone before the new
	 * inserts queued in batchOps are applied, and it is then cleared.
	 */
	private ArrayList<ContentProviderOperation> deleteOps = new ArrayList<ContentProviderOperation>();
	/**
	 * Holds the delete of a session's "C" relations, applied as soon as a conflict field is read
	 * and emptied in its finally block.
	 */
	private  ArrayList<ContentProviderOperation> conflictOps = new ArrayList<ContentProviderOperation>();
	/**
	 * Set only when applyBatchOps gets a provider error and never reset in this class; while it is
	 * true the update id is not saved, so the stored id keeps its earlier value.
	 */
	private boolean batchFailed = false;

	/**
	 * The saved update id is loaded only when getNeedsUpdate returns false; when it returns null
	 * or true, or loadLastUpdateId returns null, no id is set here.
	 */
	public SessionSyncAction() {
		action = "sessionsListV2.0.jsp";
		resolver = AttendeeApp.getAppContext().getContentResolver();
		if (AttendeeApp.getNeedsUpdate() != null && !AttendeeApp.getNeedsUpdate()) {

			String lastUpdateId = loadLastUpdateId();
			if (lastUpdateId != null) {
				setLastUpdateId(lastUpdateId);
			}
		}
		//We need to handle streaming and parsing ourselves
		parseJson = false;
	}

	/**
	 * Sends every queued operation in one applyBatch call, then clears the queue and notifies
	 * observers of the session URI. A RemoteException or OperationApplicationException only sets
	 * batchFailed, and the queue is cleared anyway, so those operations are not retried. An empty
	 * queue sends nothing and notifies nothing.
	 */
	private void applyBatchOps() {
		if (batchOps.size() > 0){
			try {
				resolver.applyBatch("com.dranovio.csattendee.e685a", batchOps);
			} catch (RemoteException | OperationApplicationException e) {
				e.printStackTrace();
				batchFailed = true;
			}
			batchOps.clear();

			resolver.notifyChange(SessionContract.CONTENT_URI, null, false);
		}
	}

	@Override
	public final void onResult(Object result) {
		InputStream stream = ((ResponseHolder) result).stream;
		// A null stream means there is nothing to read, and it counts as success without touching
		// the provider.
		if (stream == null) {
			markSuccess();
			return;
		}
		// inserted and append record whether any add or delete has been queued; once set they stay
		// set for the rest of the response, and they decide whether batches run and whether
		// parents are recomputed.
		boolean inserted = false;
		String updatedId = "";
		boolean append = false;
		long start = System.currentTimeMillis();
		JsonFactory factory =LocalDataStore.newInstance().getCache();
		try {
			JsonParser parser = factory.createParser(stream);

			// The response must be one JSON object; anything else goes to the IOException handler,
			// which sets statusCode to 1 and returns without markSuccess.
			if (parser.nextToken() != JsonToken.START_OBJECT) {
				throw new IOException("Expected data to start with an Object");
			}

			String fieldName = "";
			String fieldvalue = "";
			String sCode = "";

			while (parser.nextToken() != JsonToken.END_OBJECT) {
				fieldName = parser.getCurrentName();
				parser.nextToken(); // move to value, or START_OBJECT/START_ARRAY

				// A numeric updateId such as 12345 is kept as the string "12345" for saving after
				// all sessions are applied.
				if (fieldName.equals("updateId")) {
					updatedId = "" + parser.getLongValue();
				} else if (fieldName.equals("sessions")) {
					// Walks the sessions array and stops at its end or at the first element that
					// is not an object.
					while (parser.nextToken() != JsonToken.END_ARRAY && parser.getCurrentToken() == JsonToken.START_OBJECT) {

						while (parser.nextToken() != JsonToken.END_OBJECT) {
							fieldName = parser.getCurrentName();
							parser.nextToken(); // move to value, or START_OBJECT/START_ARRAY

							// eventId and showCode at this level are not stored; the showCode
							// inside each add is.
							if (fieldName.equals("eventId") || fieldName.equals("showCode")) {
								// ignored
							} else if (fieldName.equals("adds")) {

								// Each object in adds is one session. Its fields fill values, and
								// uid is remembered so that handouts, conflicts and credit hours
								// can point at it, which means uid must come before those fields
								// in the object.
								while (parser.nextToken() != JsonToken.END_ARRAY && parser.getCurrentToken() == JsonToken.START_OBJECT) {
									ContentValues values = new ContentValues();
									long dateTime = 0;
									String uid = "";
									while (parser.nextToken() != JsonToken.END_OBJECT) {
										String field2Name = parser.getCurrentName();
										parser.nextToken(); // move to value, or START_OBJECT/START_ARRAY

										switch (field2Name) {


											case "parentUid":
												fieldvalue = parser.getText();
												values.put("parentUid", fieldvalue);
												break;
											case "isParentPrimary":
												values.put("isParentPrimary", parser.getBooleanValue());
												break;
											case "uid":
												fieldvalue = parser.getText();
												values.put("uid", fieldvalue);
												uid = fieldvalue;

												break;
											case "name":
												// An empty or null name or description is left out
												// of values rather than written as empty text.
												if (!TextUtils.isEmpty(parser.getText())) {
													values.put("name", parser.getText());
												}
												break;
										case "description":
											if (!TextUtils.isEmpty(parser.getText())) {
												values.put("desc", parser.getText());
											}
											break;
										case "image":
											fieldvalue = parser.getText();
											values.put("imageURL", fieldvalue);

											break;
										case "handouts":
											// count numbers this session's handouts; the first one
											// deletes all existing handouts for uid at once,
											// before the new insert is queued. An empty handouts
											// array deletes nothing, so the old handouts remain.
											int count = 0;
											while (parser.nextToken() != JsonToken.END_ARRAY && parser.getCurrentToken() == JsonToken.START_OBJECT) {
												ContentValues handoutValues = new ContentValues();
												String uidHandout = "";
												while (parser.nextToken() != JsonToken.END_OBJECT) {
													String field3Name = parser.getCurrentName();
													parser.nextToken(); // move to value, or START_OBJECT/START_ARRAY
													if (field3Name.equals("uid")) {
														uidHandout = parser.getText();
														handoutValues.put("uid", uidHandout);
														handoutValues.put("session_uid", uid);
													} else if (field3Name.equals("name")) {
														handoutValues.put("name", parser.getText());
													} else if (field3Name.equals("target")) {
														handoutValues.put("target", parser.getText());
													}
												}
												count++;
												// the session's old handouts are removed before its first new one is added
												if (count == 1) {
													try {
														deleteOps.add(ContentProviderOperation.newDelete(SessionHandoutContract.buildHandoutUri(uid)).build());
														if (deleteOps.size() > 0) {
															resolver.applyBatch("com.dranovio.csattendee.e685a", deleteOps);
														}
													} catch (RemoteException | OperationApplicationException e) {
														e.printStackTrace();
													}
													deleteOps.clear();
												}

												Log.e(logTag, "Handout count: " + count);
												Log.e(logTag, "Handout Uid: " + uidHandout);
												Log.e(logTag, "Session Uid: " + uid);
												batchOps.add(ContentProviderOperation.newInsert(SessionHandoutContract.CONTENT_URI).withValues(handoutValues).build());
											}
											break;
										case "showCode":
											sCode = parser.getText();
											// A null showCode text is stored as an empty string.
											if (sCode == null) sCode = "";
											values.put("showCode", sCode);
											break;
										case "session_type":
											// A missing or empty session_type is stored as the
											// fixed placeholder text instead.
											if (!TextUtils.isEmpty(parser.getText())) {
												values.put("type", parser.getText());
											} else {
												values.put("type", "Unkown Type");
											}
											break;
										case "location":
											values.put("location", parser.getText());
											break;
										case "datetime":
											// The epoch value is converted by
											// TimeUtils.toCentralTime; a zero result stores
											// neither dateTime nor dateString. dateString is the
											// weekday, month, day and year, formatted in the
											// TimeUtils time zone.
											long longDate = parser.getValueAsLong();
											dateTime = TimeUtils.toCentralTime(longDate);
											if (dateTime != 0){
												values.put("dateTime", dateTime);
												SimpleDateFormat dateFormatter = new SimpleDateFormat("E, MMM dd, yyyy", Locale.US);
												dateFormatter.setTimeZone(TimeUtils.getTimeZone());
												String date = dateFormatter.format(dateTime);
												values.put("dateString", date);
											}
											break;
										case "duration":
											// endDateTime is dateTime plus duration, so datetime
											// must precede duration in the object: dateTime 1000
											// and duration 3600000 give 3601000, but if datetime
											// comes later, dateTime is still 0 and endDateTime
											// equals the duration alone. Reading duration also
											// sets hidden to false.
											long duration = parser.getLongValue();

											values.put("duration", duration);
											values.put("endDateTime", dateTime + duration);
											values.put("hidden", false);
											break;
										case "cost":
											double cost = parser.getDoubleValue();
											values.put("cost", cost);
											break;
										case "exclude":
											values.put("excludeFromAllSessions", parser.getBooleanValue());
											break;
										case "isSoldOut":
											boolean soldOut = parser.getBooleanValue();
											values.put("isSoldOut", soldOut);

											// A sold-out session also gets inCart set to 0.
											if (soldOut) values.put("inCart", 0);
											break;
										case "sessionEval":
											// The first array element's text is stored. That
											// element and every later one are passed over with
											// skipChildren, so the parser ends on the closing
											// bracket; an empty array stores nothing.
											if (parser.nextToken() != JsonToken.END_ARRAY){
												values.put("sessionEval", parser.getText());
												parser.skipChildren();
												while (parser.nextToken() != JsonToken.END_ARRAY) {
													parser.skipChildren();
												}
											}

											break;
										case "alertTitle":
											values.put("alertTitle", parser.getText());
											break;
										case "alertMessage":
											values.put("alertMessage", parser.getText());
											break;
										case "conflict":
											// Before the list is read, the uid's "C" relations
											// from buildRelationshipUri are deleted at once. Each
											// array entry is another session's uid. The first
											// entry also deletes through buildSession1Uri, and
											// each entry queues a relation row: for uid s1 and
											// ["s2","s3"], rows s1-s2 and s1-s3 with code "C".
											Uri conflictsUri = SessionXSessionRelationContract.buildRelationshipUri(uid,"C");
											conflictOps.add(ContentProviderOperation.newDelete(conflictsUri).build());
											try {
												resolver.applyBatch("com.dranovio.csattendee.e685a", conflictOps);
											} catch (RemoteException | OperationApplicationException e) {
												e.printStackTrace();
											}

											finally {
												conflictOps.clear();
											}
											String relation = "";
											int conCount = 0;

											while (parser.nextToken() != JsonToken.END_ARRAY ) {
												relation = parser.getText();
												conCount++;
												ContentValues relationValues = new ContentValues();

												if (conCount == 1) {
													Uri d = SessionXSessionRelationContract.buildSession1Uri(uid);
													deleteOps.add(ContentProviderOperation.newDelete(d).build());
													try {
														if (deleteOps.size() > 0){
															resolver.applyBatch("com.dranovio.csattendee.e685a", deleteOps);
														}
													} catch (RemoteException | OperationApplicationException e) {
														e.printStackTrace();
													}
													deleteOps.clear();
												}
												relationValues.put("session1_uid", uid);
												relationValues.put("session2_uid", relation);
												relationValues.put("relationship_code", "C");
												batchOps.add(ContentProviderOperation.newInsert(SessionXSessionRelationContract.CONTENT_URI).withValues(relationValues).build());

											}
											break;
											case "creditHours":
												// Entries are "label|value" strings split on the
												// pipe: "CEU|1.5" gives label CEU and value 1.5,
												// while "CEU" alone gives an empty value. The first
												// entry deletes the session's existing credit hours
												// at once; an empty array leaves them in place.
												int chcount = 0;
												while (parser.nextToken() != JsonToken.END_ARRAY ) {
													String ch = parser.getText(); //Label|Value
													Log.e("SessList","_____Credit hours for "+uid+" is: "+ch);
													chcount++;
													String[] chArr;
													if (chcount == 1) {
														try{
															deleteOps.add(ContentProviderOperation.newDelete(SessionCreditHoursContract.buildCreditHoursUri(uid)).build());
															if (deleteOps.size() > 0){resolver.applyBatch("com.dranovio.csattendee.e685a", deleteOps);}
														} catch (RemoteException | OperationApplicationException e) {
															e.printStackTrace();
														}
														deleteOps.clear();
													}
													chArr = ch.split("\\|");
													ContentValues chValues = new ContentValues();
													chValues.put("session_id", uid);
													chValues.put("credit_label", chArr[0]);
													if(chArr.length > 1) {
														chValues.put("credit_value", chArr[1]);
													} else {
														chValues.put("credit_value", "");
													}
													batchOps.add(ContentProviderOperation.newInsert(SessionCreditHoursContract.CONTENT_URI).withValues(chValues).build());
												}
												break;
									}
								}
								// When existsByColumn finds a stored session with this uid, an
								// update by uid is queued; otherwise an insert is queued. Both set
								// inserted, which later triggers the parent pass.
								if (existsByColumn(uid, "uid", SessionContract.CONTENT_URI, SessionContract.PROJECTION, resolver)) {
									batchOps.add(ContentProviderOperation
											.newUpdate(SessionContract.buildUidUri(uid))
											.withValues(values)
											.build());
									inserted = true;

								} else {
									batchOps.add(ContentProviderOperation
											.newInsert(SessionContract.CONTENT_URI)
											.withValues(values)
											.build());
									inserted = true;

								}
							}
						} else if (fieldName.equals("deletes")) {
							String s_uid = "";
							// Each entry in deletes is a session uid that queues a delete by uid
							// and sets append, so that the batch is applied.
							while (parser.nextToken() != JsonToken.END_ARRAY) {
								s_uid = parser.getText();
								append = true;
								batchOps.add(ContentProviderOperation
										.newDelete(SessionContract.buildUidUri(s_uid))
										.build());
							}
						}
						}

						// If nothing has been queued yet, this sessions element only notifies
						// observers on the notify URI and moves on, without a batch or a parent
						// pass.
						if (!inserted && !append){
							resolver.notifyChange(SessionContract.buildNotifyUri(), null, false);
							continue;
						}


						Log.e("SessionList", " *** Batch Size: " +batchOps.size()+" applybatch start: " + new Date());
						// First batch: the session rows, handouts, relations, credit hours and
						// deletes queued so far go to the provider together.
						applyBatchOps();
						Log.e(logTag, "*** first applyBatch end: " + new Date());

						// The parent join runs after the first batch so it sees the new and
						// updated rows; the isParent updates it queues go out in a second batch.
						if (inserted){
							// flag every session returned by the parent join as a parent
							Cursor cursor = queryNonEmpty(SessionContract.buildInnerJoinUri(),
									SessionContract.PROJECTION, null, new String[]{},
									null, resolver);
							// A null cursor skips the parent pass.
							if (cursor!=null) {
								String pUid = "";
								Log.e(logTag, "PARENT" + ":" + cursor.getCount());

								if (cursor.getCount() > 0) {
									cursor.moveToFirst();
									do {
										pUid = cursor.getString(cursor.getColumnIndex("uid"));
										Log.e(logTag,"PARENT_UID"+":"+pUid);
										if(!TextUtils.isEmpty(pUid)){
											String session = cursor.getString(cursor.getColumnIndex("uid"));
											ContentValues values = new ContentValues();
											values.put("isParent",true);
											batchOps.add(ContentProviderOperation.newUpdate(SessionContract.buildUidUri(session)).withValues(values).build());
										}
									} while (cursor.moveToNext());
									Log.e(logTag, "*** Second applyBatch start: " + new Date());

									applyBatchOps();
									Log.e(logTag, "*** Second applyBatch end: " + new Date());
								}
								cursor.close();
							}
						}


					}
				}
			}
			long end = System.currentTimeMillis();
			// The time taken to parse and apply the whole response, in milliseconds, is only
			// logged.
			long duration = end - start;
			Log.e("TableIndex", "Session time Taken********" + duration);


			//update last id
			if(!TextUtils.isEmpty(updatedId) && !batchFailed){
				// The update id is stored only when the response carried one and no batch failed,
				// so a failed sync keeps the earlier id.
				setLastUpdateId(updatedId);
				saveLastUpdateId();

			}
		} catch (IOException e) {
			// the stream is closed below
			// A response cut off or malformed part way is reported as failed.
			statusCode = 1;
			// Returning here skips markSuccess.
			return;
		}
		finally {
			// Errors while closing are only printed; they do not change the result.
			try {

				stream.close();
				((ResponseHolder) result).stream.close();

				streamFailed = true;
			} catch (IOException x) {
				x.printStackTrace();
			}
		}

		// Runs only when the whole response was read.
		markSuccess();

	}
}
