/*
 * Pulls the speaker-filter configuration from the web service and mirrors it into the local
 * content provider. onResult streams the JSON response with a Jackson parser, hands the "adds"
 * object to processAdditionToFilter, and queues deletes of filter masters and groups itself. Both
 * paths append to the shared filterOperations list, which is applied as one batch after the whole
 * top-level object is read. Speaker filter criteria rows go through speakerOperations instead, in
 * one-entry batches applied while parsing. The update id from the response is saved only when the
 * final batch does not throw, and the constructor reloads it for the next instance.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.provider.AttendeeContract.FilterFontColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterFontContract;
import com.dranovio.attendee.provider.AttendeeContract.FilterGroupColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterGroupContract;
import com.dranovio.attendee.provider.AttendeeContract.FilterMasterColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterMasterContract;
import com.dranovio.attendee.provider.AttendeeContract.SpeakerFilterCriteriaContract;
import com.dranovio.attendee.provider.AttendeeContract.SpeakerXSpeakerFilterCriteriaContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao.ResponseHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class FilterSync extends WebServiceBase
{
	/**
	 * Sets the endpoint action, the stored update id when one exists, and the event id as a query
	 * parameter. parseJson is cleared, and onResult reads the raw stream from the ResponseHolder
	 * itself.
	 */
	public FilterSync()
	{
		this.action = "speakerFiltersV2.0.jsp";

		// Only a stored id replaces the update id; when none is stored, the base class value is
		// left as it is.
		if (loadLastUpdateId() != null)
		{
			this.setLastUpdateId(loadLastUpdateId());
		}

		this.setEventId(ServerConfig.getInstance().eventId);
		this.parseJson = false;
	}

	private final ContentResolver resolver = AttendeeApp.getAppContext().getContentResolver();
	/**
	 * Holds queued filter group, master, font, join-table and delete operations. onResult and
	 * processAdditionToFilter both append to it, and it is applied in a single batch at the end of
	 * onResult.
	 */
	ArrayList<ContentProviderOperation> filterOperations = new ArrayList<ContentProviderOperation>();
	/**
	 * Each criteria operation is applied and cleared right after it is queued, so this list never
	 * holds more than one entry between flushes.
	 */
	ArrayList<ContentProviderOperation> speakerOperations = new ArrayList<ContentProviderOperation>();


	@SuppressWarnings("deprecation")
	@Override public final void onResult(Object result)
    {
		final ResponseHolder holder = (ResponseHolder) result;
		InputStream is = holder.stream;

		if (is != null)
		{
			com.fasterxml.jackson.core.JsonFactory cache = LocalDataStore.newInstance().getCache();

			try
			{
				JsonParser parser = cache.createParser(is);

				// A response whose first token is not an object is handled like a read error: the
				// catch below skips it without saving an update id.
				if (parser.nextToken() != JsonToken.START_OBJECT)
				{
					throw new IOException("Expected data to start with an Object");
				}

				String updateId = "";
				// Stays true unless applyBatch throws. An empty queue keeps it true, so a response
				// with no changes still records its update id.
				boolean batchApplied = true;
				// Iterate through the names
				while (parser.nextToken() != JsonToken.END_OBJECT)
				{
					String name = parser.getCurrentName();
					parser.nextToken();

					// processAdditionToFilter consumes the adds object up to its END_OBJECT,
					// leaving the parser ready for the next top-level field.
					if (name.equals("adds"))
					{
						if(parser.getCurrentToken() == JsonToken.START_OBJECT)
						{
							processAdditionToFilter(parser);
						}
					} else if (name.equals("deletes"))
					{
						// deletes maps a table key to an array of uids. For example,
						// {"filterMaster":["a","b"]} queues two deletes by uid URI.
						while (parser.nextToken() != JsonToken.END_OBJECT)// removes filter masters and filter groups
						{
							String deleteChild = parser.getCurrentName();
							parser.nextToken();

							if (deleteChild.equals("filterMaster"))
							{
								while (parser.nextToken() != JsonToken.END_ARRAY)
								{
									String Uid = parser.getText();
									filterOperations.add(ContentProviderOperation.newDelete(FilterMasterContract.buildUidUri(Uid)).build());
								}
							}else if (deleteChild.equals("filterGroup"))
							{
								while (parser.nextToken() != JsonToken.END_ARRAY)
								{
									String Uid = parser.getText();
									filterOperations.add(ContentProviderOperation.newDelete(FilterGroupContract.buildUidUri(Uid)).build());
								}
							}
						}

					} else if (name.equals("updateId"))
					{
						// The id is kept as text, so an updateId of 42 becomes "42".
						updateId = "" + parser.getLongValue();
					}
				}

				// Adds and deletes share one applyBatch call in parse order, so a delete listed
				// after the adds runs after them.
				if (filterOperations.size() > 0)
				{
					try
					{
						resolver.applyBatch("com.dranovio.csattendee.e685a", filterOperations);
					} catch (RemoteException | OperationApplicationException e)
					{
						e.printStackTrace();
						batchApplied = false;
					}
					// The list is cleared even when the batch fails, so a later flush from this
					// instance does not reapply the same operations.
					filterOperations.clear();

					// Observers of groups, masters and fonts are told to reload; criteria
					// observers were already notified during parsing.
					resolver.notifyChange(FilterGroupContract.CONTENT_URI, null, false);
					resolver.notifyChange(FilterMasterContract.CONTENT_URI, null, false);
					resolver.notifyChange(FilterFontContract.CONTENT_URI, null, false);
				}
				// Reached only when the whole response was read; on an IOException or a failed
				// batch the update id is not saved.
				if (batchApplied)
				{
					this.setLastUpdateId(updateId);
					this.saveLastUpdateId();
				}
			} catch (IOException ioe)
			{
				// an unreadable response is skipped; the stream is still closed below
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

		// markSuccess is called for every response, including a null stream or one that failed to
		// parse.
		markSuccess();
    }
	/**
	 * Walks the adds object. Each filterGroup element becomes a group row and each nested
	 * filterMaster becomes a master row, while matches, displayValues and font produce criteria,
	 * join and font rows. A row is updated when existsByColumn finds its uid in the provider and
	 * inserted otherwise. Each parent is queued after its children, so a group's operation follows
	 * all of its masters. The parser must sit on the START_OBJECT of adds and is left on its
	 * END_OBJECT.
	 */
	@SuppressWarnings("deprecation")
	private void processAdditionToFilter(JsonParser parser) throws IOException
	{
		while (parser.nextToken() != JsonToken.END_OBJECT)// loop over group keys
		{
			String groupVar = parser.getCurrentName();

			parser.nextToken();

			if (groupVar.equals("filterGroup")) // start of filter group items
			{
				// A non-object element ends the walk of this array early.
				while (parser.nextToken() != JsonToken.END_ARRAY)
				{
					if (parser.getCurrentToken() != JsonToken.START_OBJECT)
					{
						break;
					}
					ContentValues groupValues = new ContentValues();
					String filterGroupUid = "";

					while (parser.nextToken() != JsonToken.END_OBJECT)//loop over filter group keys
					{
						groupVar = parser.getCurrentName();
						parser.nextToken();
						// eventId is written together with uid, and showCode together with
						// sequence, so a group lacking those keys gets neither column.
						if (groupVar.equals("uid")){
							filterGroupUid = parser.getText();
							groupValues.put("uid", filterGroupUid);
							groupValues.put("eventId", ServerConfig.getInstance().eventId);
						}else if (groupVar.equals("name")){
							groupValues.put("name", parser.getText());
						}else if (groupVar.equals("sequence")) {
							groupValues.put("sequence", parser.getIntValue());
							groupValues.put("showCode", ServerConfig.getInstance().showCodes);
						}else if (groupVar.equals("filterMaster")){// start of  filter master items
							while (parser.nextToken() != JsonToken.END_ARRAY)
							{
								if (parser.getCurrentToken() != JsonToken.START_OBJECT)
								{
									break;
								}
								ContentValues masterContentValues = new ContentValues();
								ContentValues fontContentValues = new ContentValues();
								// This stays empty until the master's uid key is read. Keys parsed
								// before uid see the empty string; for example, matches listed
								// before uid are linked to an empty master uid.
								String masterUid = "";

								while (parser.nextToken() != JsonToken.END_OBJECT)//loop over filter master keys
								{
									groupVar = parser.getCurrentName();
									parser.nextToken();

									switch (groupVar)
									{
										case "uid":
											masterUid = parser.getText();
											masterContentValues.put("uid", parser.getText());
											break;

										case "sequence":
											masterContentValues.put("sequence", parser.getIntValue());
											// groupUid is the enclosing group's uid as read so
											// far, and it is only written when the master has a
											// sequence key.
											masterContentValues.put("groupUid", filterGroupUid);
											break;

										case "isBanner":
											masterContentValues.put("isBanner", parser.getBooleanValue());
											break;

										case "isDrillDown":
											masterContentValues.put("isDrillDown", parser.getBooleanValue());
											break;

										case "name":
											masterContentValues.put("name", parser.getText());
											break;

										case "filterType":
											masterContentValues.put("type", parser.getText());
											break;

										// Each speaker uid yields a criteria row keyed by the
										// master uid and a join row linking the speaker to that
										// uid. The criteria row is applied at once, while the join
										// row waits in filterOperations.
										case "matches":
											while (parser.nextToken() != JsonToken.END_ARRAY)
											{
												final String speakerUid = parser.getText();

												ContentValues speakerValues = new ContentValues();
												speakerValues.put("uid", masterUid);

												if (existsByColumn(masterUid, "uid", SpeakerFilterCriteriaContract.CONTENT_URI, SpeakerFilterCriteriaContract.PROJECTION,resolver))
												{
													speakerOperations.add(ContentProviderOperation.newUpdate(SpeakerFilterCriteriaContract.buildSpeakerFilterUidUri(masterUid)).withValues(speakerValues).build());
												} else
												{
													speakerOperations.add(ContentProviderOperation.newInsert(SpeakerFilterCriteriaContract.CONTENT_URI).withValues(speakerValues).build());
												}

												if (speakerOperations.size() > 0)
												{
													try
													{
														resolver.applyBatch("com.dranovio.csattendee.e685a", speakerOperations);
													} catch (RemoteException | OperationApplicationException e)
													{
														e.printStackTrace();
													}
													speakerOperations.clear();
													resolver.notifyChange(SpeakerFilterCriteriaContract.CONTENT_URI, null, false);
												}

												ContentValues speakerFilterJoinValues = new ContentValues();
												speakerFilterJoinValues.put("speaker_uid", speakerUid);
												speakerFilterJoinValues.put("filterCriteria_uid", masterUid);
												filterOperations.add(ContentProviderOperation.newInsert(SpeakerXSpeakerFilterCriteriaContract.CONTENT_URI).withValues(speakerFilterJoinValues).build());
											}
											break;

										case "displayValues":
											// seq numbers display values from 1 in array order, so
											// the third object gets sequence 3. It counts every
											// object, whether or not that object has a uid.
											int seq = 0;
											while (parser.nextToken() != JsonToken.END_ARRAY)
											{
												if (parser.getCurrentToken() != JsonToken.START_OBJECT)
												{
													break;
												}
												seq++;

												// matches inside a display value use the uid read so
												// far, so uid must come before matches in the
												// object.
												String filterCriteriaUid = "";
												ContentValues filterCriteriaValues = new ContentValues();


												while (parser.nextToken() != JsonToken.END_OBJECT)//loop over display value keys
												{
													groupVar = parser.getCurrentName();
													parser.nextToken();

													if (groupVar.equals("uid"))
													{
														filterCriteriaUid = parser.getText();
														filterCriteriaValues.put("uid", filterCriteriaUid);
														filterCriteriaValues.put("sequence", seq);
														filterCriteriaValues.put("filterMasterUid", masterUid);
													}
													else if (groupVar.equals("matches"))
													{
														while (parser.nextToken() != JsonToken.END_ARRAY)
														{
															ContentValues speakerFilterJoinValues2 = new ContentValues();
															speakerFilterJoinValues2.put("speaker_uid", parser.getText());
															speakerFilterJoinValues2.put("filterCriteria_uid", filterCriteriaUid);
															filterOperations.add(ContentProviderOperation.newInsert(SpeakerXSpeakerFilterCriteriaContract.CONTENT_URI).withValues(speakerFilterJoinValues2).build());
														}
													}
													else if (groupVar.equals("name"))
													{
														filterCriteriaValues.put("name", parser.getText());
													}
												}

												// Each display value becomes a criteria row under
												// its master. It is updated or inserted by uid and
												// applied immediately.
												if(existsByColumn(filterCriteriaUid, "uid", SpeakerFilterCriteriaContract.CONTENT_URI, SpeakerFilterCriteriaContract.PROJECTION, resolver))
												{
													speakerOperations.add(ContentProviderOperation.newUpdate(SpeakerFilterCriteriaContract.buildSpeakerFilterUidUri(filterCriteriaUid)).withValues(filterCriteriaValues).build());
												}else{
													speakerOperations.add(ContentProviderOperation.newInsert(SpeakerFilterCriteriaContract.CONTENT_URI).withValues(filterCriteriaValues).build());
												}
												if (speakerOperations.size() > 0)
												{
													try
													{
														resolver.applyBatch("com.dranovio.csattendee.e685a", speakerOperations);
													} catch (RemoteException | OperationApplicationException e)
													{
														e.printStackTrace();
													}
													speakerOperations.clear();
													resolver.notifyChange(SpeakerFilterCriteriaContract.CONTENT_URI, null, false);
												}
											}

											break;

										// The font uid is copied onto the master as fontUid, and
										// an empty uid queues no font row. masterUid is written
										// into the font values on each key read.
										case "font":
											String fontUid = "";
											while (parser.nextToken() != JsonToken.END_OBJECT)
											{
												groupVar = parser.getCurrentName();
												parser.nextToken();

												if (groupVar.equals("uid")){
													fontUid = parser.getText();
													if (!fontUid.equals("")){
														masterContentValues.put("fontUid", parser.getText());
														fontContentValues.put("uid", parser.getText());
													}else{
														// continue skips the masterUid write only for this
														// key; the other keys still set it.
														continue;
													}
												}else if (groupVar.equals("fontAwesomeCode")){
													fontContentValues.put("fontAwesomeCode", parser.getText());
												}else if (groupVar.equals("colorCode")){
													fontContentValues.put("colorCode", parser.getText());
												}

												fontContentValues.put("masterUid", masterUid);
											}
											if (!fontUid.equals(""))
											{
												if (existsByColumn(fontUid, "uid", FilterFontContract.CONTENT_URI, FilterFontColumns.PROJECTION, resolver))
												{
													filterOperations.add(ContentProviderOperation.newUpdate(FilterFontContract.buildFontUidUri(fontUid)).withValues(fontContentValues).build());
												} else
												{
													filterOperations.add(ContentProviderOperation.newInsert(FilterFontContract.CONTENT_URI).withValues(fontContentValues).build());
												}
											}
											break;
									}

								}
								// The master is queued after its font and join rows, all of them
								// in filterOperations.
								if (existsByColumn(masterUid, "uid", FilterMasterContract.CONTENT_URI, FilterMasterColumns.PROJECTION, resolver))
								{
									filterOperations.add(ContentProviderOperation.newUpdate(FilterMasterContract.buildFilterMasterUidUri(masterUid)).withValues(masterContentValues).build());
								} else
								{
									filterOperations.add(ContentProviderOperation.newInsert(FilterMasterContract.CONTENT_URI).withValues(masterContentValues).build());
								}
							}
						}
					}
					// existsByColumn queries the provider now. A uid added earlier in this
					// response but not yet applied is therefore still treated as new and inserted.
					if (existsByColumn(filterGroupUid, "uid", FilterGroupContract.CONTENT_URI, FilterGroupColumns.PROJECTION, resolver))
					{
						filterOperations.add(ContentProviderOperation.newUpdate(FilterGroupContract.buildFilterGroupUidUri(filterGroupUid)).withValues(groupValues).build());
					} else
					{
						filterOperations.add(ContentProviderOperation.newInsert(FilterGroupContract.CONTENT_URI).withValues(groupValues).build());
					}
				}
			}
		}
	}

	/**
	 * The event id is sent only as a query parameter; the base class setter is not called.
	 */
	@Override public final void setEventId(final String eventId)
    {
        queryParams.put("eventId", eventId);
    }
}
