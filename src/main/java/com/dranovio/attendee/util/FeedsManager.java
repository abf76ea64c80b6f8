/*
 * Reads the configured feed rows and starts a background fetch for each supported row, keeping a
 * shared count of fetches still in flight. loadFeeds walks the feed cursor and sorts rows by type.
 * Twitter rows are collected into twitterFeeds for a later sync. RSS rows go to RssFetchTask and
 * parseRss, YouTube rows go to a playlist fetcher, and Facebook rows go to two chained Graph
 * requests. Each started fetch raises queueCount and its completion lowers it, and loadFeeds does
 * nothing while the count is above zero. RSS and Facebook items are inserted or updated by uid in
 * one content-provider batch per feed, then observers of the feed item URI are notified.
 */
package com.dranovio.attendee.util;

import android.content.Context;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.model.Notification2;
import com.dranovio.attendee.model.SocialNetwork;
import com.dranovio.attendee.provider.AttendeeContract.FeedItemContract;
import com.dranovio.attendee.provider.AttendeeContract.FeedUserContract;
import com.dranovio.csattendee.e685a.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import static com.dranovio.attendee.provider.AttendeeContract.appendSyncAdapterFlag;

/**
 * Used as a singleton through getInstance. Its public fields queueCount, queueListener and
 * twitterFeeds are read and changed by the callback classes as well as by this class.
 */
public class FeedsManager {
	static final String TAG = FeedsManager.class.getSimpleName();

	private static FeedsManager instance = null;
	private static ContentResolver resolver;

	private static ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();
	ArrayList<String> favoritesTweetList;
	/**
	 * Created on the first qualifying Twitter row and appended to on every loadFeeds pass. It
	 * stays null when no Twitter row qualifies, which also suppresses the setupTwitter call at the
	 * end of loadFeeds.
	 */
	public ArrayList<TwitterFeed> twitterFeeds = null;
	/**
	 * Number of fetches started but not yet reported back. loadFeeds refuses to start a new pass
	 * while it is above zero.
	 */
	public int queueCount = 0;
	/**
	 * Called from the YouTube completion callback right after its decrement, whatever queueCount
	 * holds at that point. It may be null, so callers check before use.
	 */
	public QueueListener queueListener;

	/**
	 * Creates the instance on first use. The static resolver is refreshed from the application
	 * context on every call, not only the first.
	 */
	public static FeedsManager getInstance() {
		if (instance == null) {
			instance = new FeedsManager();
		}
		resolver = AttendeeApp.getAppContext().getContentResolver();
		return instance;
	}

	/**
	 * Paired with decrementQueue: every fetch path raises the count before starting and lowers it
	 * when done. For example, two RSS rows and one YouTube row give 3, then 0 once all three have
	 * reported back.
	 */
	public final void incrementQueue() {
		queueCount++;
		Log.d("FeedsManager", "Increasing queueCount : " + queueCount);
	}

	public final void decrementQueue() {
		queueCount--;
		Log.d("FeedsManager", "Decreasing queueCount : " + queueCount);
	}

	/**
	 * Dispatches one fetch per feed row. A call made while any earlier fetch is still pending
	 * returns without doing anything, so passes never overlap.
	 */
	public final void loadFeeds() {
		if (queueCount <= 0) {

			Cursor cursor = FeedQueries.queryFeeds();
			if (cursor != null) {
				cursor.moveToFirst();
				// Keep the credentials of the last Twitter row that had both values set. After the
				// loop they decide whether Twitter gets configured.
				String apiKey = "";
				String apiSecret = "";

				if (cursor.getCount() > 0) {
					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToPosition(i);

						// A row counts as Twitter when its type matches TWITTER ignoring case and
						// either hashtag or feedURL is non-empty. The RSS, YOUTUBE and FACEBOOK
						// checks below are case-sensitive.
						if (cursor.getString(cursor
								.getColumnIndex("type"))
								.equalsIgnoreCase("TWITTER")
								&& (!TextUtils.isEmpty(cursor.getString(cursor
										.getColumnIndex("hashtag"))) || !TextUtils
										.isEmpty(cursor
												.getString(cursor
														.getColumnIndex("feedURL"))))) {

							if (twitterFeeds == null)
								twitterFeeds = new ArrayList<TwitterFeed>();

							// Rows lacking either apiKey or apiSecret add no TwitterFeed, even
							// when they carry a hashtag.
							if ((!TextUtils.isEmpty(cursor.getString(cursor
									.getColumnIndex("apiKey"))) && (!TextUtils
									.isEmpty(cursor.getString(cursor
											.getColumnIndex("apiSecret"))))))

							{
								apiKey = cursor.getString(cursor
										.getColumnIndex("apiKey"));
								apiSecret = cursor.getString(cursor
										.getColumnIndex("apiSecret"));

								if (!TextUtils.isEmpty(cursor
										.getString(cursor
												.getColumnIndex("hashtag")))) {
									// The first character decides the sync mode: "#conf" gives
									// true, which means a hashtag search, while "acme" gives
									// false, which means a user timeline in TwitterSyncCallback.
									boolean isHashtag = cursor
											.getString(
													cursor.getColumnIndex("hashtag"))
											.charAt(0) == '#' ? true : false;

									twitterFeeds
											.add(new TwitterFeed(
													cursor.getInt(cursor
															.getColumnIndex("sequence")),
													cursor.getString(cursor
															.getColumnIndex("hashtag")),
													cursor.getString(cursor
															.getColumnIndex("uid")),
													isHashtag));
								} else {
									// With no hashtag, the last path segment of feedURL becomes
									// the name. For "a/b/acme" this gives "#acme" with isHashtag
									// false, so the feed is still synced as a user timeline.
									String[] split = cursor.getString(
											cursor.getColumnIndex("feedURL")).split("/");
									String fullHashTag = "#" + split[split.length - 1];

									twitterFeeds
											.add(new TwitterFeed(
													cursor.getInt(cursor
															.getColumnIndex("sequence")),
													fullHashTag,
													cursor.getString(cursor
															.getColumnIndex("uid")),
													false));
								}

							}

						} else if (cursor.getString(
								cursor.getColumnIndex("type"))
								.equals("RSS")) {
							
							// No incrementQueue here, because RssFetchTask raises the count itself
							// in onPreExecute.
							int sequence = cursor.getInt(cursor
									.getColumnIndex("sequence"));
									final String feedUrl=cursor.getString(cursor
											.getColumnIndex("feedURL"));
									
							final String uid=cursor
											.getString(cursor
													.getColumnIndex("uid"));
							new RssFetchTask().execute(new FeedSource(uid,sequence, feedUrl));
						} else if (cursor.getString(
								cursor.getColumnIndex("type"))
								.equals("YOUTUBE")) {
							// The URL needs at least one '/', since the last two segments are
							// read. For "x/user/acme", playListId is "acme" and isUser is true;
							// for "x/list/abc", isUser is false.
							final String[] split = cursor.getString(
									cursor.getColumnIndex("feedURL"))
									.split("/");
							final String playListId = split[split.length - 1];
							final String uid = cursor.getString(cursor
									.getColumnIndex("uid"));

							final int sequence = cursor.getInt(cursor
									.getColumnIndex("sequence"));

							final String playListSegment = split[split.length - 2];
							final boolean isUser = playListSegment
									.equals("user");

							final String googleApiKey = AttendeeApp.getAppContext().getString(
									R.string.google_api_key);

							// Raised before the fetch starts and lowered in the FetchCallback's
							// onComplete.
							incrementQueue();

							// A token request is made only when a Google username is already
							// stored.
							if (!TextUtils.isEmpty(GoogleAuthManager
									.getInstance().getUsername())) {
								GoogleAuthManager.getInstance().requestToken(
										null);
							}

							// YouTubePlaylistFetcherTask is an inner class, so it has to be
							// created through a YouTubeSync instance.
							YouTubeSync youTubeSync = new YouTubeSync();
							YouTubeSync.PlaylistFetchRequest playlistFetchRequest = new YouTubeSync.PlaylistFetchRequest(
									new YouTubeSync.FetchCallback() {
										@Override
										public void onComplete() {
											decrementQueue();
											if (queueListener != null)
												queueListener.onQueueEmpty();
										}

									}, uid, playListId, googleApiKey, isUser);
							youTubeSync.new YouTubePlaylistFetcherTask()
									.execute(playlistFetchRequest);

						} else if (cursor.getString(
								cursor.getColumnIndex("type"))
								.equals("FACEBOOK")) {
							// The last path segment of feedURL is used both as the Graph API path
							// for the picture and posts requests and as the username on the stored
							// user rows.
							final String[] split = cursor.getString(
									cursor.getColumnIndex("feedURL"))
									.split("/");
							final String username = split[split.length - 1];
							final String uid = cursor.getString(
									cursor.getColumnIndex("uid"));
							final int sequence = cursor.getInt(cursor
									.getColumnIndex("sequence"));
							// Facebook needs no URL in the FeedSource, only the uid and sequence
							// that are copied onto every stored post.
							final FeedSource feed = new FeedSource(
									sequence, uid);

							Bundle parameters = new Bundle();
							// With redirect set to false, the Graph API answers the picture
							// request with JSON that describes the image instead of redirecting to
							// the image itself.
							parameters.putBoolean("redirect", false);

							// Balanced by the decrementQueue at the end of the posts callback, or in
							// the picture callback when no picture response came back.
							incrementQueue();

							/*
							 * Get facebook profile pic: url
							 */
							Log.d("Feedstable", "Getting facebook posts");
							final com.facebook.AccessToken session;
							// Reuses the existing AccessToken.getCurrentAccessToken() value when present.
							// Otherwise it builds one from the facebook_app_id and
							// facebook_app_secret resources joined with '|'.
							if (com.facebook.AccessToken.getCurrentAccessToken() == null) 
							{
								session = new com.facebook.AccessToken(
										AttendeeApp.getAppContext().getResources().getString(R.string.facebook_app_id)
												+ "|"
												+ AttendeeApp.getAppContext().getResources()
														.getString(
																R.string.facebook_app_secret),
										AttendeeApp.getAppContext().getResources().getString(R.string.facebook_app_id),
										AttendeeApp.getAppContext().getResources().getString(R.string.facebook_app_id),null, null, null, null, null);
							} else {
								session = com.facebook.AccessToken.getCurrentAccessToken();
							}

							if (session != null) {
							/*
							 * get profile url
							 */
							com.facebook.GraphRequest pictureRquest = new com.facebook.GraphRequest(
									session, "/" + username + "/picture",
									parameters, com.facebook.HttpMethod.GET,
									new com.facebook.GraphRequest.Callback() {
										@Override
										public final void onCompleted(
												com.facebook.GraphResponse pictureResponse) {
											Log.d(TAG,
													"Facebook got pictresponse");
											// The posts request is only issued from inside this
											// branch. When there is no JSON body, the else branch
											// below does the decrement instead.
											if (pictureResponse != null&&pictureResponse.getJSONObject()!=null) {
												/*
												 * save the picture response to an internal file
												 */
												String profilePictureUrl = "";

												// likes.limit(50) caps the likers returned per post,
												// so the liked flag reflects only those first 50
												// likers.
												Bundle parameters = new Bundle();
												parameters
														.putString("fields",
																"actions,caption,created_time,from,story,description,link,name,full_picture,picture,message,admin_creator,message_tags,status_type,story_tags,likes.limit(50)");
												try 
												{
													// The file is named "<feed uid>~picture" and is
													// overwritten on each pass. A write failure is only
													// logged, and URL extraction still goes ahead.
													String filename = feed.uid + "~picture";
													String pictureJson = pictureResponse.getJSONObject()
															.toString();
													FileOutputStream outputStream;
													Context applicationContext = AttendeeApp
															.getAppContext();
													try {
														outputStream = applicationContext
																.openFileOutput(
																		filename,
																		Context.MODE_PRIVATE);
														outputStream
																.write(pictureJson
																		.getBytes());
														outputStream.close();
													} catch (Exception e) {
														e.printStackTrace();
													}

													// The redirect=false response carries the image
													// address under data.url. If that lookup throws
													// JSONException, profilePictureUrl stays "" and the
													// posts are still fetched.
													profilePictureUrl = (String) pictureResponse.getJSONObject()
															.getJSONObject(
																	"data").get(
																	"url");

												} catch (JSONException e) {
													e.printStackTrace();
												}

												// Copied into a final local so the nested posts
												// callback can capture it.
												final String finalProfilePic = profilePictureUrl;
												com.facebook.GraphRequest request = new com.facebook.GraphRequest(
														session, "/"
																+ username
																+ "/posts",
														parameters,
														com.facebook.HttpMethod.GET,
														new com.facebook.GraphRequest.Callback() {
															@Override
															public final void onCompleted(
																	com.facebook.GraphResponse response) {
																Log.d(TAG,
																		"Facebook got data");
																if (response != null) {
																	String rawResponse = response.getRawResponse();
																	String feedUid = feed.uid;
																	String profileImageUrl = finalProfilePic;
																	int sequence = feed.sequence;
																	com.fasterxml.jackson.core.JsonFactory factory = LocalDataStore
																			.newInstance()
																			.getCache();

																	// Parallel lists: entry n of each comes from the
																	// same post, so their sizes always match.
																	final ArrayList<ContentValues> valuesArrayList = new ArrayList<ContentValues>();
																	final ArrayList<ContentValues> userValuesArrayList = new ArrayList<ContentValues>();

																	ArrayList<ContentProviderOperation> opArray = new ArrayList<ContentProviderOperation>();

																	if (rawResponse != null) {
																		try {
																			com.fasterxml.jackson.core.JsonParser parser = factory
																					.createParser(rawResponse);
																			// A body that does not open with an object goes
																			// straight to the IOException handler. No rows are
																			// collected, and an empty batch is applied.
																			if (parser.nextToken() != com.fasterxml.jackson.core.JsonToken.START_OBJECT) {
																				throw new IOException(
																						"Expected data to start with an Object");
																			}

																			while (parser
																					.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
																				String fieldName = parser
																						.getCurrentName();

																				parser.nextToken(); // move to value, or START_OBJECT/START_ARRAY

																				// "data" holds the array of posts. Each nextToken of
																				// the loop below lands on one post's START_OBJECT,
																				// until the END_ARRAY.
																				if (fieldName
																						.equals("data")) {
																					while (parser
																							.nextToken() != com.fasterxml.jackson.core.JsonToken.END_ARRAY) {
																						String postUid = null;
																						String field_created_time = null;
																						String field_story = null;
																						String field_message = null;
																						String field_description = null;
																						String field_link = null;
																						String field_title = null;
																						String field_fullPicUrl = null;
																						boolean liked = false;
																						String field_fullname = null;
																						String field_userId = null;

																						// For each post, the field name is read first and
																						// then the parser is advanced onto its value before
																						// the value is checked.
																						while (parser
																								.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
																							String fieldName2 = parser
																									.getCurrentName();
																							parser.nextToken();
																							// Scalar fields are kept through getText. "name",
																							// "picture" and "status_type" are matched but not
																							// stored.
																							if (fieldName2
																									.equals("caption")) {
																								field_title = parser
																										.getText();
																							} else if (fieldName2
																									.equals("description")) {
																								field_description = parser
																										.getText();
																							} else if (fieldName2
																									.equals("created_time")) {
																								field_created_time = parser
																										.getText();
																							} else if (fieldName2
																									.equals("link")) {
																								field_link = parser
																										.getText();
																							} else if (fieldName2
																									.equals("name")) {
																								
																							} 
																							else if (fieldName2
																									.equals("full_picture")) {
																								field_fullPicUrl = parser
																										.getText();
																							} else if (fieldName2
																									.equals("picture")) {
																								
																							} else if (fieldName2
																									.equals("message")) {
																								field_message = parser
																										.getText();
																							} else if (fieldName2
																									.equals("status_type")) {
																							} else if (fieldName2
																									.equals("story")) {
																								field_story = parser
																										.getText();
																							} else if (fieldName2
																									.equals("id")) {
																								postUid = parser
																										.getText();
																							}

																							else if (fieldName2
																									.equals("actions")) {
																								// skipChildren jumps past a nested array or object,
																								// so its inner fields are not misread as post
																								// fields.
																								parser.skipChildren();
																							} else if (fieldName2
																									.equals("message_tags")) {
																								parser.skipChildren();
																							} else if (fieldName2
																									.equals("from")) {
																								// "from" is a nested object that gives the poster's
																								// display name and id. The id becomes the userId on
																								// the post and the uid of the user row.
																								while (parser
																										.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
																									String fieldName4 = parser
																											.getCurrentName();
																									parser.nextToken();
																									if (fieldName4
																											.equals("name"))
																										field_fullname = parser
																												.getText();
																									else if (fieldName4
																											.equals("id"))
																										field_userId = parser
																												.getText();
																								}
																							}

																							else if (fieldName2
																									.equals("likes")) {
																								// Walks likes.data. The post is marked liked when
																								// any liker id equals
																								// AttendeeApp.getFacebookUserId(). The "paging"
																								// object is skipped.
																								while (parser
																										.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
																									String fieldName5 = parser
																											.getCurrentName();
																									parser.nextToken();
																									if (fieldName5
																											.equals("data")) {
																										while (parser
																												.nextToken() != com.fasterxml.jackson.core.JsonToken.END_ARRAY) {
																											while (parser
																													.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
																												String fieldName6 = parser
																														.getCurrentName();
																												parser.nextToken();
																												if (fieldName6
																														.equals("id")) {
																													String likerId = parser
																															.getText();
																													if (likerId
																															.equals(AttendeeApp
																																	.getFacebookUserId()))
																														liked = true;
																												} else if (fieldName6
																														.equals("name")) {
																												}
																											}
																										}
																									} else if (fieldName5
																											.equals("paging")) {
																										parser.skipChildren();
																									}
																								}
																								parser.skipChildren();
																							} else if (fieldName2
																									.equals("story_tags") || fieldName2.equals("admin_creator")) {
																								parser.skipChildren();
																							}
																						}

																						// The pattern reads the zone offset, so the time is
																						// interpreted in the zone the server gives. An
																						// unparseable or missing created_time leaves the
																						// post dated now.
																						SimpleDateFormat sdf = new SimpleDateFormat(
																								"yyyy-MM-dd'T'HH:mm:ssZ",
																								Locale.ENGLISH);
																						Date date_created = new Date(); // initialize date_created to NOW
																						if (field_created_time != null) {
																							try {
																								date_created = sdf
																										.parse(field_created_time);
																							} catch (ParseException e) {
																								e.printStackTrace();
																							}
																						}

																						// A post without an id is dropped, because uid is
																						// the key used for the insert-or-update decision.
																						// date_created is always set by this point.
																						if ((postUid != null)
																								&& (date_created != null)) {

																							ContentValues values = new ContentValues();
																							// The title prefers the caption and falls back to
																							// the story. With neither, no title key is written.
																							if (!TextUtils.isEmpty(field_title))
																								values.put(
																										"title",
																										field_title);
																							else if (!TextUtils
																									.isEmpty(field_story))
																								values.put(
																										"title",
																										field_story);

																							// Non-empty parts are joined with "<br/><br/>" in
																							// the order story, description, message, link. For
																							// example, story "A" and link "L" give
																							// "A<br/><br/>Link : L".
																							StringBuilder stringBuilder = new StringBuilder();

																							if ((field_story != null)
																									&& (!TextUtils.isEmpty(field_story
																											.trim())))
																								stringBuilder
																										.append(field_story);
																							if (!TextUtils
																									.isEmpty(field_description)) {
																								if (!TextUtils
																										.isEmpty(stringBuilder
																												.toString()))
																									stringBuilder
																											.append("<br/><br/>");
																								stringBuilder
																										.append(field_description);
																							}

																							if ((field_message != null)
																									&& (!TextUtils.isEmpty(field_message
																											.trim()))) {
																								if (!TextUtils
																										.isEmpty(stringBuilder
																												.toString()))
																									stringBuilder
																											.append("<br/><br/>");
																								stringBuilder
																										.append(field_message);
																							}

																							if ((field_link != null)
																									&& (!TextUtils.isEmpty(field_link
																											.trim()))) {
																								if (!TextUtils
																										.isEmpty(stringBuilder
																												.toString()))
																									stringBuilder
																											.append("<br/><br/>");
																								stringBuilder
																										.append("Link : "
																												+ field_link);
																							}

																							/*
																							 * building
																							 * feed
																							 * values
																							 */
																							values.put(
																									"uid",
																									postUid);
																							// The whole joined text is HTML-encoded, so the
																							// break markers are stored as
																							// "&lt;br/&gt;&lt;br/&gt;".
																							values.put(
																									"message",
																									TextUtils.htmlEncode(stringBuilder
																											.toString()));
																							values.put(
																									"feedUid",
																									feedUid);
																							values.put(
																									"userId",
																									field_userId);
																							values.put(
																									"mediaImageUrl",
																									field_fullPicUrl);
																							values.put(
																									"sourceURL",
																									field_link);
																							values.put(
																									"liked",
																									liked);
																							values.put(
																									"sequence",
																									sequence);
																							values.put(
																									"createdDate",
																									date_created
																											.getTime());
																							values.put(
																									"type",
																									SocialNetwork.FACEBOOK
																											.name());

																							// One user row is built per post, keyed by the
																							// poster id. The username and profileImageUrl come
																							// from the page, so every user row from this feed
																							// carries the same values for them.
																							ContentValues userValues = new ContentValues();

																							userValues
																									.put("uid",
																											field_userId);

																							/*
																							 * building
																							 * user
																							 * values
																							 */
																							userValues
																									.put("name",
																											field_fullname);
																							userValues
																									.put("username",
																											username);
																							userValues
																									.put("profileImageUrl",
																											profileImageUrl);

																							valuesArrayList
																									.add(values);

																							userValuesArrayList
																									.add(userValues);
																						}
																					}
																				}
																			}
																		} catch (com.fasterxml.jackson.core.JsonParseException e) {
																			e.printStackTrace();
																		} catch (IOException e) {
																			e.printStackTrace();
																		}
																		// Each post's uid is looked up in the feed item
																		// table. Absent uids become inserts, and present
																		// ones become updates through buildFeedItemUri. The
																		// lookups run before the batch, so they see only
																		// rows stored earlier.
																		for (int j = 0; j < valuesArrayList
																				.size(); j++) {
																			ContentValues value = valuesArrayList
																					.get(j);
																			String itemUid = value
																					.getAsString("uid");
																			Cursor cursor = AttendeeApp
																					.getAppContext()
																					.getContentResolver()
																					.query(FeedItemContract.CONTENT_URI,
																							new String[] { "uid" },
																							"uid=?",
																							new String[] { itemUid },
																							null);
																			boolean existing = cursor != null
																					&& cursor.getCount() > 0;
																			if (cursor != null)
																				cursor.close();

																			if (!existing)
																				opArray.add(ContentProviderOperation
																						.newInsert(
																								appendSyncAdapterFlag(FeedItemContract.CONTENT_URI))
																						.withValues(
																								value)
																						.build());
																			else
																				opArray.add(ContentProviderOperation
																						.newUpdate(
																								appendSyncAdapterFlag(FeedItemContract
																										.buildFeedItemUri(value
																												.getAsString("uid"))))
																						.withValues(
																								value)
																						.build());
																		}

																		// Same insert-or-update choice for user rows, keyed
																		// by the poster id in the feed user table.
																		for (int k = 0; k < userValuesArrayList
																				.size(); k++) {
																			ContentValues value = userValuesArrayList
																					.get(k);
																			Cursor cursor = AttendeeApp
																					.getAppContext()
																					.getContentResolver()
																					.query(FeedUserContract.CONTENT_URI,
																							new String[] { "uid" },
																							"uid=?",
																							new String[] { value.getAsString("uid") },
																							null);
																			boolean existing = cursor != null
																					&& cursor.getCount() > 0;
																			if (cursor != null)
																				cursor.close();
																			if (!existing)
																				opArray.add(ContentProviderOperation
																						.newInsert(
																								appendSyncAdapterFlag(FeedUserContract.CONTENT_URI))
																						.withValues(
																								value)
																						.build());
																			else
																				opArray.add(ContentProviderOperation
																						.newUpdate(
																								appendSyncAdapterFlag(FeedUserContract
																										.buildFeedUserUri(value
																												.getAsString("uid"))))
																						.withValues(
																								value)
																						.build());
																		}
																		// All item and user operations for this feed go in a
																		// single applyBatch call. Errors are logged, and the
																		// change notification below still runs.
																		try {
																			AttendeeApp
																					.getAppContext()
																					.getContentResolver()
																					.applyBatch(
																							"com.dranovio.csattendee.e685a",
																							opArray);
																		} catch (RemoteException e) {
																			e.printStackTrace();
																		} catch (OperationApplicationException e) {
																			e.printStackTrace();
																		}
																		opArray.clear();
																		// Passing false for syncToNetwork notifies local
																		// observers without requesting a sync.
																		AttendeeApp
																				.getAppContext()
																				.getContentResolver()
																				.notifyChange(
																						FeedItemContract.CONTENT_URI,
																						null,
																						false);
																	}

																}
																// Runs after every posts response, including a null
																// one, so the increment made before the picture
																// request is always balanced on this path.
																decrementQueue();
															}

														});

												request.executeAsync();

											} else {
												// Without a picture JSON, the posts request is never
												// made, so the count is lowered here instead.
												decrementQueue();
											}

										}

									});
							pictureRquest.executeAsync();
							}

						}

					}
				}

				cursor.close();
				// Twitter is configured only when credentials were found and twitterFeeds exists,
				// including when it was left over from an earlier pass.
				if (!TextUtils.isEmpty(apiKey) || !TextUtils.isEmpty(apiSecret)) {
					if (twitterFeeds != null) {
						AttendeeApp.setupTwitter(apiKey, apiSecret);
					}
				}
			}
		}
	}

	/**
	 * Fetches one RSS feed off the main thread. The count is raised in onPreExecute and lowered in
	 * onPostExecute, so each execute changes queueCount by +1 and then -1.
	 */
	public class RssFetchTask extends AsyncTask<FeedSource, Void, ArrayList<Notification2>> {
		private final String tag = RssFetchTask.class.getSimpleName();
		/**
		 * Set in doInBackground and read in onPostExecute, which runs after the background step
		 * finishes.
		 */
		private FeedSource feedSource;

		@Override
		protected ArrayList<Notification2> doInBackground(FeedSource... params) {
			return downloadRss(params);
		}
		@Override
		protected void onPostExecute(ArrayList<Notification2> openTextNotifications) {
			super.onPostExecute(openTextNotifications);
			decrementQueue();
			if (openTextNotifications != null) {
				for (int i = 0; i < openTextNotifications.size(); i++) {
					Notification2 notification = openTextNotifications.get(i);
					ContentValues values = new ContentValues();
					values.put("uid", notification.body);
					values.put("sequence", feedSource.sequence);
					values.put("createdDate", notification.sentAt.getTime());
					values.put("feedUid", feedSource.uid);
					values.put("type", SocialNetwork.RSSFEED.name());
					values.put("message", notification.title);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the calling thread before the background work, so the count is already
			// raised when loadFeeds moves on to the next row.
			incrementQueue();
		}

		/**
		 * Downloads the whole response body and passes it to parseRss, which stores the items. It
		 * returns null when there are no params, no stream, an empty body or an I/O error.
		 */
		private ArrayList<Notification2> downloadRss(final FeedSource... params) {
			if (params.length == 0)
				return null;
			this.feedSource = params[0];
			Log.d("FeedsManager", "RSSFeedManager :" + feedSource.feedURL);
			HttpURLConnection conn = null;
			ArrayList<Notification2> list = null;
			try {
				conn = (HttpURLConnection) (new URL(feedSource.feedURL)).openConnection();
				conn.setRequestMethod("GET");
				conn.connect();
				InputStream inputStream = conn.getInputStream();
				StringBuffer buffer = new StringBuffer();
				if (inputStream == null) {
					return null;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

				String line;
				while ((line = reader.readLine()) != null) {
					// readLine strips line terminators, so "\n" is added back to keep the XML text
					// intact.
					buffer.append(line + "\n");
				}

				if (buffer.length() == 0) {
					return null;
				}
				String jsonString = buffer.toString();
				// The text is turned back into UTF-8 bytes, because parseRss reads its input as
				// UTF-8.
				list = parseRss(feedSource, new ByteArrayInputStream(jsonString.getBytes("UTF-8")));

			} catch (final IOException e) {
				Log.e(tag, "Error ", e);
				return null;
			} finally {
				// The connection is closed on every path, including the early returns and the
				// error return.
				if (conn != null) {
					conn.disconnect();
				}
			}
			return list;

		}

	}

	/**
	 * Pulls item elements out of an RSS document and writes them to the feed item table in one
	 * batch, keyed by a uid derived from the feed uid and parser position.
	 */
	private static ArrayList<Notification2> parseRss(final FeedSource feedSource, final InputStream stream) {
		ContentValues values = null;
		final ArrayList<ContentValues> valuesArrayList = new ArrayList<ContentValues>();
		final ArrayList<ContentProviderOperation> opArray = new ArrayList<ContentProviderOperation>();
		
		// Counts the parser events visited by the main loop. Its value at an item's start tag
		// becomes part of that item's uid.
		int i = 0;

		try {
			final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespaces off, tag names are compared exactly as written, so a prefixed tag
			// such as "dc:date" never matches "pubDate".
			factory.setNamespaceAware(false);
			final XmlPullParser parser = factory.newPullParser();

			parser.setInput(stream, "UTF-8");
			int eventType = parser.getEventType();
			boolean inside_item = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {

					if (parser.getName().equalsIgnoreCase("item")) {
						values = new ContentValues();
						// If an item starts at loop event 4 of feed "F", its uid is "rss_F_4". The
						// same document yields the same uids on a later fetch, so those rows are
						// updated instead of inserted again.
						values.put("uid", "rss_" + feedSource.uid + "_" + String.valueOf(i));
						inside_item = true;
					} else if (parser.getName().equalsIgnoreCase("title")) {
						// A title outside an item, such as the channel title, is ignored.
						if (inside_item && values != null) {
							values.put("title", parser.nextText().trim());
						}

					} else if (parser.getName().equalsIgnoreCase("link")) {
						if (inside_item && values != null) {
							values.put("sourceURL", parser.nextText().trim());
						}

					} else if (parser.getName().equalsIgnoreCase("description")) {
						// The description is HTML-encoded before storage, the same way as Facebook
						// messages.
						if (inside_item && values != null)
							values.put("message", TextUtils.htmlEncode(parser.nextText().trim()));

					} else if (parser.getName().equalsIgnoreCase("pubDate") && inside_item) {
						// The pattern expects RFC 822 style dates, with day and month names read
						// in English. A value that fails to parse leaves the item dated at the
						// moment of parsing.
						DateFormat originalFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
						Date dateCreated = new Date();
						try {
							dateCreated = originalFormat.parse(parser.nextText().trim());
						} catch (final ParseException e) {
							e.printStackTrace();
						}
						if (values != null)
							values.put("createdDate", dateCreated.getTime());

					}

				} else if (eventType == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("item")) {
					// The finished item gets its feed uid and RSS type and is queued. Items that
					// never reach their end tag are not stored.
					inside_item = false;
					Log.d("FeedsManager", "RSSFeedManager :" + feedSource.feedURL);
					if (values != null) {
						values.put("feedUid", feedSource.uid);
						values.put("type", SocialNetwork.RSSFEED.name());

						valuesArrayList.add(values);

					}

				}
				// nextText has already consumed a field's text and end tag, so those events are
				// not counted in i.
				eventType = parser.next();
				i++;
			}

		} catch (final XmlPullParserException e1) {
			// A parse error stops reading, but the items collected so far are still written below.
			e1.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		
		
		
		/*
		 * Inserting in db
		 */
		for (int j = 0; j < valuesArrayList.size(); j++) {
			// Same insert-or-update choice by uid as for Facebook posts, made against rows stored
			// before this batch.
			ContentValues value = valuesArrayList.get(j);
			Cursor cursor = AttendeeApp
					.getAppContext()
					.getContentResolver()
					.query(FeedItemContract.CONTENT_URI,
							new String[] { "uid" }, "uid=?",
							new String[] { value.getAsString("uid") },
							null);
			boolean existing = cursor != null && cursor.getCount() > 0;
			if (cursor != null)
				cursor.close();

			if (!existing)
				opArray.add(ContentProviderOperation.newInsert(
						appendSyncAdapterFlag(FeedItemContract.CONTENT_URI))
						.withValues(value).build());
			else
				opArray.add(ContentProviderOperation.newUpdate(
						appendSyncAdapterFlag(FeedItemContract.buildFeedItemUri(value
										.getAsString("uid"))))
						.withValues(value).build());
		}

		// All items of this feed are applied in one batch. Errors are logged, and the change
		// notification still follows.
		try {
			AttendeeApp
					.getAppContext()
					.getContentResolver()
					.applyBatch(
							"com.dranovio.csattendee.e685a",
							opArray);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		opArray.clear();
		AttendeeApp
				.getAppContext()
				.getContentResolver()
				.notifyChange(
						FeedItemContract.CONTENT_URI,
						null,
						false);

		return null;
	}

	/**
	 * One Twitter source collected by loadFeeds. isHashtag selects between a hashtag search and a
	 * user timeline sync.
	 */
	public static final class TwitterFeed {
		int sequence;
		String hashtag;
		String uid;
		public boolean isHashtag;

		public TwitterFeed(final int sequence, final String hashtag, final String uid, boolean isHashtag) {
			this.sequence = sequence;
			this.hashtag = hashtag;
			this.uid = uid;
			this.isHashtag = isHashtag;
		}

	}

	/**
	 * Identifies a feed's rows by uid and ordering by sequence.
	 */
	public final static class FeedSource {
		int sequence;
		String uid;
		String feedURL;

		/**
		 * Used for Facebook, where the request path comes from the username instead of a URL.
		 */
		public FeedSource(final int sequence, final String uid) {
			this.sequence = sequence;
			this.uid = uid;
		}

		/**
		 * Used for RSS, where downloadRss opens feedURL directly.
		 */
		public FeedSource(final String uid, final int sequence, final String feedURL) {

			this.sequence = sequence;
			this.uid = uid;
			this.feedURL = feedURL;
		}

	}

	/**
	 * Receives the callback that the YouTube completion path fires after its decrement.
	 */
	public static interface QueueListener {
		public void onQueueEmpty();
	}

}
