/*
 * Fetches attendee-to-attendee matching scores for the stored token and event and writes them into
 * the local score table through the content resolver. The constructor fills the query parameters
 * and carries forward a saved update id. onResult streams the JSON reply with Jackson, reading
 * success, updateId and the nested registrants and scores arrays, and builds one ContentValues row
 * per accepted score object in scoreValues. The table is cleared and bulk-inserted only when at
 * least one row was collected; after that the new update id is saved and the request is marked
 * successful. A parse failure sets statusCode to 1 and returns before markSuccess.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.provider.AttendeeContract.AttendeeScoreContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.util.ArrayList;

public final class A2AMatchingScoresRequest extends WebServiceBase {

	/**
	 * Static, so it is shared by every instance; onResult sets it on each call.
	 */
	private static boolean resultsReceived = false;
	private final String logTag = "A2AMatchingScoreWeb";
	/**
	 * Collects the rows from one reply and is emptied again right after the bulk insert.
	 */
	ArrayList<ContentValues> scoreValues = new ArrayList<>();
	private final ContentResolver resolver;

	public A2AMatchingScoresRequest() {
		resolver = AttendeeApp.getAppContext().getContentResolver();
		this.action = "a2aMatchingScores.jsp";
		queryParams.put("token", AttendeeApp.readStoredToken());
		queryParams.put("eventId", ServerConfig.getInstance().eventId);
		// A null saved id leaves the base class's last update id as it is.
		if (this.loadLastUpdateId() != null) {
			this.setLastUpdateId(loadLastUpdateId());
		}
		// With parseJson off, onResult casts the result to JsonWebServiceDao.ResponseHolder and
		// parses its raw stream itself.
		parseJson = false;
	}

	@Override
	public void onResult(Object result) {
		resultsReceived = true;
		if (result != null) {
			Log.e("a2aMatch", "setResultsData");
			JsonFactory mapper = LocalDataStore.newInstance().getCache();
			try  {
				JsonParser parser = mapper.createParser(
						((JsonWebServiceDao.ResponseHolder)result).stream);
				if (parser.nextToken() != JsonToken.START_OBJECT) {
					throw new IOException("Expected data to start with an Object");
				}
				String currentFieldName = null;
				JsonToken current;
				String updateId = null;
				ContentValues values = new ContentValues();
                String attendeeToken = "";
				// the success flag stays 1 unless the response sets it, and gates the registrants
				Long success = 1L;
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					currentFieldName = parser.getCurrentName();
					current = parser.nextToken();
					if(currentFieldName.equals("success")) {
					   success = parser.getValueAsLong();
					} else if(currentFieldName.equals("updateId")) {
					   // The id is kept as the text of a long, so 42 becomes "42". When the field
					   // is absent it stays null and is still passed to setLastUpdateId below.
					   updateId = "" + parser.getValueAsLong();
					} else if (currentFieldName.equals("registrants")) {
						// Fields are read in the order they arrive, so a success value that comes
						// after registrants cannot gate them.
						if (success != null && success == 1) {
							while (parser.nextToken() != JsonToken.END_ARRAY) {
								current = parser.getCurrentToken();
								// Any element that is not an object stops the walk of this array.
								if (current != JsonToken.START_OBJECT) {
									break;
								}
								while (parser.nextToken() != JsonToken.END_OBJECT) {
									currentFieldName = parser.getCurrentName();
									current = parser.nextToken();
									if (currentFieldName.equals("eventId")) {
										parser.getText();
									} else if (currentFieldName.equals("showCode")) {
									} else if (currentFieldName.equals("scores")) {
										while (parser.nextToken() != JsonToken.END_ARRAY) {
											current = parser.getCurrentToken();
											if (current != JsonToken.START_OBJECT) {
												break;
											}
											attendeeToken = "";
											values = new ContentValues();
											while (parser.nextToken() != JsonToken.END_OBJECT) {

												currentFieldName = parser.getCurrentName();
												current = parser.nextToken();

												// Each field put sets eventId again, so every kept
												// row carries an empty eventId.
												values.put(
														"eventId",
														"");
												if (currentFieldName
														.equals("token")) {
													attendeeToken = parser.getText();
													values.put(
															"attendeeToken",
															(!TextUtils
																	.isEmpty(attendeeToken) ? attendeeToken
																	: ""));
												} else if (currentFieldName
														.equals("demographicsScore")) {
													values.put(
															"demographicScore",
															parser.getDoubleValue());
												} else if (currentFieldName
														.equals("sessionsScore")) {
													values.put(
															"sessionScore",
															parser.getDoubleValue());
												} else if (currentFieldName
														.equals("productInterestScore")) {
													values.put(
															"productInterestScore",
															parser.getDoubleValue());
												}
											}
											// Rows whose token is missing, empty or "-1" are
											// dropped. For example,
											// {"token":"-1","sessionsScore":0.5} adds nothing.
											if (!TextUtils
													.isEmpty(attendeeToken)
													&& !attendeeToken
															.equals("-1"))
												scoreValues.add(values);
										}
									}
								}
							}
						}
					}
				}
				// With no rows collected, the rows already stored stay untouched.
				if (scoreValues.size() > 0) {
					Log.e("a2aMatch", "delete**" + System.currentTimeMillis());
					resolver.delete(AttendeeScoreContract.CONTENT_URI, null,
							null);
					long start = System.currentTimeMillis();
					Log.e("a2aMatch", scoreValues.size() + "***" + start);
					ContentValues[] a = scoreValues
							.toArray(new ContentValues[scoreValues.size()]);
					resolver.bulkInsert(AttendeeScoreContract.CONTENT_URI, a);
					scoreValues.clear();
					Log.e("a2aMatch",
							"time taken to update:"
									+ (System.currentTimeMillis() - start));
				}
				// The update id is saved even when no rows were written.
				setLastUpdateId(updateId);
				saveLastUpdateId();

			} catch (Exception e) {
				Log.e(logTag, "Failed to process matching scores", e);
				// Returning here skips markSuccess, but the finally block still closes the stream.
				statusCode = 1;
				return;
			}  finally {
				try {
					((JsonWebServiceDao.ResponseHolder)result).stream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Runs even for a null result.
		markSuccess();
	}
}
