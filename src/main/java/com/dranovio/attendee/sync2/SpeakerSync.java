/*
 * Downloads the speaker list, applies its adds and deletes to the local content provider, and then
 * removes speakers that have no session link. onResult streams the JSON with Jackson and builds
 * speaker, session-link and extra-info operations into pendingOperations. It flushes them through
 * applyPendingOperations after each adds or deletes array. The static syncFailed flag is reset at
 * the start of each result and set by a failed batch or a read error; it gates both saving the
 * update id and calling markSuccess. A stored update id is reused only when the app reports that
 * no update is needed.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.provider.AttendeeContract.SessionContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionXSpeakerContract;
import com.dranovio.attendee.provider.AttendeeContract.SpeakerAdditionalInfoContract;
import com.dranovio.attendee.provider.AttendeeContract.SpeakerContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao.ResponseHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SpeakerSync extends WebServiceBase
{
	/**
	 * The flag is static, so every instance shares it; onResult resets it before parsing.
	 */
	private static boolean syncFailed;

	public SpeakerSync()
	{
		this.action = "speakersListV2.0.jsp";

		// A null or true flag leaves the update id at the base class value instead of the stored
		// one.
		final Boolean needsUpdate = AttendeeApp.getNeedsUpdate();
		if (needsUpdate != null && !needsUpdate.booleanValue())
		{
			if (loadLastUpdateId() != null)
			{
				this.setLastUpdateId(loadLastUpdateId());
			}
		}

		this.parseJson = false;
	}

	private ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();
	private final ContentResolver resolver = AttendeeApp.getAppContext().getContentResolver();

	@SuppressWarnings("deprecation")
	@Override public final void onResult(Object result)
	{
		final ResponseHolder holder = (ResponseHolder) result;
		InputStream is = holder.stream;
		// The flag is cleared as soon as any result arrives, before parsing. A later instance will
		// therefore load the stored id even if this sync fails.
		AttendeeApp.setNeedsUpdate(false);
		syncFailed = false;

		if (is != null)
		{
			com.fasterxml.jackson.core.JsonFactory cache = LocalDataStore.newInstance().getCache();

			try
			{
				JsonParser parser = cache.createParser(is);

				if (parser.nextToken() != JsonToken.START_OBJECT)
				{
					throw new IOException("Expected data to start with an Object");
				}

				String updateId = "";
				// Iterate through the names
				while (parser.nextToken() != JsonToken.END_OBJECT)
				{
					final String name = parser.getCurrentName();
					parser.nextToken();

					if (name.equals("speakers"))
					{
						while (parser.nextToken() != JsonToken.END_ARRAY)
						{
							if (parser.getCurrentToken() != JsonToken.START_OBJECT)
							{
								break;
							}

							// showCode applies to every speaker in an adds array that follows it.
							// If adds comes before showCode in the object, those speakers get an
							// empty show code.
							String childName = "";
							String showCode = "";

							// Iterate through the names
							while (parser.nextToken() != JsonToken.END_OBJECT)
							{
								childName = parser.getCurrentName();
								parser.nextToken();

								if (childName.equals("eventId"))
								{
									continue;

								} else if (childName.equals("showCode"))
								{
									showCode = parser.getText();
									continue;

								} else if (childName.equals("adds"))
								{
									while (parser.nextToken() != JsonToken.END_ARRAY)
									{
										String SpeakerUid = "";

										if (parser.getCurrentToken() != JsonToken.START_OBJECT)
										{
											break;
										}

										ContentValues values = new ContentValues();

										// Iterate through the names
										while (parser.nextToken() != JsonToken.END_OBJECT)
										{
											childName = parser.getCurrentName();
											parser.nextToken();

											switch (childName)
											{
												case "uid":
													SpeakerUid = parser.getText();
													values.put("uid", SpeakerUid);
													values.put("showCode", showCode);
													break;

												case "lastName":
													values.put("lastName", parser.getText());
													break;

												case "firstName":
													values.put("firstName", parser.getText());
													Log.e("SpkWebAction", "_____SPK name: " + parser.getText());
													break;

												case "bio":
													values.put("bio", parser.getText());
													break;

												case "company":
													values.put("company", parser.getText());
													break;

												// The email row uses SpeakerUid as read so far, so
												// it is tagged with an empty uid when email comes
												// before uid.
												case "email":
													final String email = parser.getText();
													if (!TextUtils.isEmpty(email))
													{
														final ContentValues additionalInfoValues = new ContentValues();
														additionalInfoValues.put("speakerUid", SpeakerUid);
														additionalInfoValues.put("label", "email");
														additionalInfoValues.put("value", email);
														pendingOperations.add(ContentProviderOperation.newInsert(SpeakerAdditionalInfoContract.CONTENT_URI).withValues(additionalInfoValues).build());
													}
													break;

												case "image":
													values.put("photoUrl", parser.getText());
													break;

												case "speaker_x_session":

													// Existing links for the speaker are deleted
													// immediately, before the new ones are queued. An
													// empty array leaves the speaker with no links, and
													// the removal step below then deletes that speaker.
													resolver.delete(SessionXSpeakerContract.CONTENT_URI, "speaker_uid=?", new String[] { SpeakerUid });
													while (parser.nextToken() != JsonToken.END_ARRAY)
													{
														if (parser.getCurrentToken() != JsonToken.START_OBJECT)
														{
															break;
														}

														ContentValues ssSpeakers = new ContentValues();

														String sessionUid = "";
														while (parser.nextToken() != JsonToken.END_OBJECT)
														{
															childName = parser.getCurrentName();
															parser.nextToken();
															if (childName.equals("ses_uid"))
															{
																sessionUid = parser.getText();
																ssSpeakers.put("session_uid", parser.getText());
																ssSpeakers.put("speaker_uid", SpeakerUid);
															} else if (childName.equals("sequence"))
															{
																ssSpeakers.put("sequence", parser.getIntValue());
															}
														}

														// only link sessions that already exist
														if (existsByColumn(sessionUid, "uid", com.dranovio.attendee.provider.AttendeeContract.SessionContract.CONTENT_URI, new String[] { "uid" }, resolver))
														{
															pendingOperations.add(ContentProviderOperation.newInsert(com.dranovio.attendee.provider.AttendeeContract.SessionXSpeakerContract.CONTENT_URI).withValues(ssSpeakers).build());
														}
													}
													break;

												case "additionalInfo":
													// The delete runs immediately while the inserts stay
													// queued. Existing rows for the speaker are removed,
													// but an email row queued earlier in this object
													// survives and is inserted afterwards.
													resolver.delete(SpeakerAdditionalInfoContract.CONTENT_URI, "speakerUid=?", new String[] { SpeakerUid });
													while (parser.nextToken() != JsonToken.END_ARRAY)
													{
														if (parser.getCurrentToken() != JsonToken.START_OBJECT)
														{
															break;
														}

														ContentValues additionalInfo = new ContentValues();

														while (parser.nextToken() != JsonToken.END_OBJECT)
														{
															childName = parser.getCurrentName();
															parser.nextToken();

															if (childName.equals("value"))
															{
																additionalInfo.put("speakerUid", SpeakerUid);
																additionalInfo.put("value", parser.getText());
															} else if (childName.equals("label"))
															{
																additionalInfo.put("label", parser.getText());
															}
														}

														pendingOperations.add(ContentProviderOperation.newInsert(SpeakerAdditionalInfoContract.CONTENT_URI).withValues(additionalInfo).build());
													}
													break;

												default:
											}
										}
										// Speakers are matched by uid alone but updated through a
										// URI that also carries the show code.
										if (existsByColumn(SpeakerUid, "uid", SpeakerContract.CONTENT_URI, SpeakerContract.PROJECTION, resolver))
										{
											pendingOperations.add(ContentProviderOperation.newUpdate(SpeakerContract.buildSpeakerShowUri(SpeakerUid, showCode)).withValues(values).build());
										} else
										{
											pendingOperations.add(ContentProviderOperation.newInsert(SpeakerContract.CONTENT_URI).withValues(values).build());
										}
									}
									// Flushes this block's adds before the deletes or the removal
									// step read the provider.
									applyPendingOperations();

								} else if (childName.equals("deletes"))
								{
									while (parser.nextToken() != JsonToken.END_ARRAY)
									{
										String Id = parser.getText();
										pendingOperations.add(ContentProviderOperation.newDelete(SpeakerContract.buildUidUri(Id)).build());
									}
									applyPendingOperations();
								}
							}

						}

						// remove speakers that are not linked to any session
						{
							// This step runs after the whole speakers array is applied, so
							// speakers from this response without a link are deleted too.
							Cursor cursor = queryNonEmpty(SpeakerContract.CONTENT_URI, SpeakerContract.PROJECTION, null, null, null, resolver);
							if (cursor != null && cursor.getCount() > 0)
							{
								cursor.moveToFirst();
								do
								{
									final String speakerUid = cursor.getString(cursor.getColumnIndex("uid"));
									if (!existsByColumn(speakerUid, "speaker_uid", SessionXSpeakerContract.CONTENT_URI,
											SessionXSpeakerContract.PROJECTION, resolver))
									{
										pendingOperations.add(ContentProviderOperation.newDelete(SpeakerContract.buildUidUri(speakerUid)).build());
									}
								}
								while (cursor.moveToNext());
								applyPendingOperations();
							}
							if (cursor != null)
							{
								cursor.close();
							}
						}
					} else if (name.equals("updateId"))
					{
						updateId = "" + parser.getLongValue();
					}
				}

				// A missing updateId or any failed batch keeps the previously stored id.
				if (!TextUtils.isEmpty(updateId) && !syncFailed)
				{
					this.setLastUpdateId(updateId);
					this.saveLastUpdateId();
				}
			} catch (IOException e)
			{
				// an unreadable response is not reported as a success; the stream is still closed below
				e.printStackTrace();
				syncFailed = true;
			} finally
			{
				try
				{
					is.close();
					holder.stream.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!syncFailed)
		{
			markSuccess();
		} else
		{
			// statusCode is set to 1 in place of markSuccess. A null stream skips parsing and,
			// because syncFailed was reset, still counts as success.
			statusCode = 1;
		}
	}

	/**
	 * Applies and clears the queue in one batch, and the queue is cleared whether or not the batch
	 * succeeds. A thrown batch error sets syncFailed. Only session observers are notified, not
	 * speaker observers.
	 */
	private void applyPendingOperations()
	{
		if (pendingOperations.size() > 0)
		{
			try
			{
				resolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
			} catch (RemoteException | OperationApplicationException e)
			{
				e.printStackTrace();
				syncFailed = true;
			}
			pendingOperations.clear();
			resolver.notifyChange(SessionContract.CONTENT_URI, null, false);
		}
	}
}
