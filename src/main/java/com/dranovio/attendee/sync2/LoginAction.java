/*
 * Builds a login request to loginV2.jsp and then streams the JSON reply field by field into a user
 * profile row and into app-wide settings. The constructor fills the query parameters that do not
 * come from the user: event id, a fresh random device id, and the stored token and uid. The
 * setters add credentials before the request is sent. onResult parses the reply; the profile
 * ContentValues only exists after the "uid" field has been read, and the cursor from that lookup
 * decides which server values may overwrite local ones. The collected values become one insert or
 * update applied as a batch, then observers of the attendee data URI are notified and markSuccess
 * runs.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao.ResponseHolder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Each instance holds its own device id, query parameters and batch list, all set up at
 * construction and used by onResult.
 */
public class LoginAction extends WebServiceBase {
	
	private final String actionName = "AuthenticatedWebAction";
	/**
	 * Shared by all instances and written only in this class: every constructor call sets it to
	 * false, and onResult sets it to true as soon as it starts.
	 */
	private static boolean syncing;
	private final ContentResolver resolver;
	/**
	 * Profile writes built in onResult; the list is cleared after each applyBatch, so a later call
	 * on the same instance does not replay old operations.
	 */
	private ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();
	/**
	 * Stays false unless the response has a "success" field whose text is exactly "1"; a JSON true
	 * or the string "true" leaves it false.
	 */
	public boolean success = false;
	
	/**
	 * A new 8-digit device id is made on each construction and written both to the request and to
	 * AttendeeApp, so the stored id always matches the one this instance carries. The token is
	 * added only when the app is logged in, and the uid only when it is non-empty, so a first
	 * login sends neither.
	 */
	public LoginAction() {
		resolver = AttendeeApp.getAppContext().getContentResolver();
		statusCode = HttpURLConnection.HTTP_OK;
		action = "loginV2.jsp";
		setEventId(AttendeeApp.getAttendeeEventId());
		final String deviceId = randomDeviceId();
		queryParams.put("uniqueDeviceId", deviceId);
		AttendeeApp.setUniqueDeviceId(deviceId);
		if (AttendeeApp.isLoggedIn()) {
			setToken(AttendeeApp.getToken());
		}
		if (!TextUtils.isEmpty(AttendeeApp.getAttendeeUid())) {
			queryParams.put("uid", AttendeeApp.getAttendeeUid());
		}
		syncing = false;
		// onResult casts its argument to ResponseHolder and reads the raw stream itself with
		// Jackson.
		parseJson = false;
	}

	public final void setUser(final String aUser) {
		queryParams.put("user", aUser);
	}
	public final void setPassword(final String aPassword) {
		queryParams.put("password", aPassword);
	}
	/**
	 * Also called from onResult when the reply carries a token, which replaces the value held in
	 * queryParams for this instance.
	 */
	public void setToken(final String token) {
		queryParams.put("token", token);
	}
	public final void setType(final String type) {
		queryParams.put("type", type);
	}
	
	/**
	 * The event id lives only in queryParams, so getEventId returns whatever was last put there,
	 * including an attendeeEventId taken from a reply.
	 */
	@Override
	public final void setEventId(String value) {
	    queryParams.put("eventId", value);
    }

	@Override
	public final String getEventId() {
	    return (String) queryParams.get("eventId");
    }

	// random 8-digit device id
	private static String randomDeviceId() {

		// SecureRandom picks each of the 8 characters independently and uniformly from the ten
		// digits, so leading zeros are kept (for example "03917442") and there are 10^8 possible
		// ids.
		SecureRandom rand = new SecureRandom();

		StringBuffer digit = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			digit.append("0123456789".charAt(rand.nextInt("0123456789".length())));
		}

		return digit.toString();
	}

	/**
	 * A null result skips all parsing and writing but still reaches markSuccess. The stream is
	 * read once, top to bottom, and field order matters: profile values that arrive before "uid"
	 * are dropped because userCV is still null then, while token, event id and most AttendeeApp
	 * flags take effect wherever they appear.
	 */
	@Override
	public void onResult(Object aResult) {
		// Set before the null check, so it turns true even when there is no result.
		syncing = true;
		if (null != aResult) {
            ContentValues userCV = null;
            // The factory comes from LocalDataStore; a new parser is built over this response
            // stream on each call.
            JsonFactory jfactoryGetInstances = LocalDataStore.newInstance().getCache();
			JsonParser jParser;
            String uid = null;
            String uidLocal = null;
			// Cursor over the local profile row found while handling "uid"; the fill-if-empty
			// fields read it afterwards to see whether a local value already exists.
			Cursor temp = null;
			try {
			    jParser = jfactoryGetInstances.createParser(((ResponseHolder) aResult).stream);
			    //check the first token
                if (jParser.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }

                // Iterate over object fields
                while (jParser.nextToken() != JsonToken.END_OBJECT) {

                    String fieldName = jParser.getCurrentName();
                    // Advances from the field name to its value, so each case reads the value
                    // token with getText or getValueAsBoolean.
                    jParser.nextToken();
					// Reset to true for each field; the fill-if-empty cases set it to false when
					// there is no local row or the row's column is empty.
					boolean dataAvailable = true;
                    switch (fieldName) {
                        case "token":
                            setToken(jParser.getText());
                            if (userCV != null) {
                                userCV.put("token", jParser.getText());
                            }
                            break;
                        case "attendeeEventId":
                            setEventId(jParser.getText());
                            if(userCV != null) {
                                userCV.put("eventId", jParser.getText());
                            }
                            break;
                        case "firstName":
                            // The server value is taken only when there is no local row, or when
                            // the first row's name_first is empty. For example, a local "Ann" is
                            // kept even if the server sends "Anna", while a local "" becomes
                            // "Anna". The same rule is repeated for lastName, company, city,
                            // state, country, email, title, twitter, ln, instagram and photoURL.
                            if(userCV != null) {
								if (temp == null || temp.getCount() == 0) {
									dataAvailable = false;
								} else if (temp.getCount() > 0) {
									if (temp.moveToFirst()) {
										if (TextUtils.isEmpty(temp.getString(temp.getColumnIndex("name_first")))) {
											dataAvailable = false;
										} else {
											dataAvailable = true;
										}
									} else {
										// The count is above zero here, so a failed moveToFirst
										// counts as having data and the server value is skipped.
										dataAvailable = true;
									}
								}
								if (!dataAvailable) {
									userCV.put("name_first", jParser.getText());
								}
							}
                            break;
                        case "lastName":
                            if(userCV != null) {
                                if (temp == null || temp.getCount() == 0) {
                                    dataAvailable = false;
                                } else if (temp.getCount() > 0) {
                                    if (temp.moveToFirst()) {
                                        if (TextUtils.isEmpty(temp.getString(temp.getColumnIndex("name_last")))) {
                                            dataAvailable = false;
                                        } else {
                                            dataAvailable = true;
                                        }
                                    } else {
                                        dataAvailable = true;
                                    }
                                }
                                if (!dataAvailable) {
                                    userCV.put("name_last", jParser.getText());
                                }
                            }
                            break;
                        // Unlike the fill-if-empty fields, the alias is overwritten whenever
                        // userCV exists, as are autoLoginUserName, bio and fb.
                        case "nickName":
                            if(userCV != null) {
                                userCV.put("name_alias", jParser.getText());
                            }
                            break;
                        case "company":
                            if(userCV != null) {
                                if (temp == null || temp.getCount() == 0) {
                                    dataAvailable = false;
                                } else if (temp.getCount() > 0) {
                                    if (temp.moveToFirst()) {
                                        if (TextUtils.isEmpty(temp.getString(temp.getColumnIndex("company")))) {
                                            dataAvailable = false;
                                        } else {
                                            dataAvailable = true;
                                        }
                                    } else {
                                        dataAvailable = true;
                                    }
                                }
                                if (!dataAvailable) {
                                    userCV.put("company", jParser.getText());
                                }
                            }
                            break;
                        case "city":
                            if(userCV != null) {
                                if (temp == null || temp.getCount() == 0) {
                                    dataAvailable = false;
                                } else if (temp.getCount() > 0) {
                                    if (temp.moveToFirst()) {
                                        if (TextUtils.isEmpty(temp.getString(temp.getColumnIndex("city")))) {
                                            dataAvailable = false;
                                        } else {
                                            dataAvailable = true;
                                        }
                                    } else {
                                        dataAvailable = true;
                                    }
                                }
                                if (!dataAvailable) {
                                    userCV.put("city", jParser.getText());
                                }
                            }
                            break;
                        case "autoLoginUserName":
                            if(userCV != null) {
                                userCV.put("autoLoginUserName", jParser.getText());
                            }
                            break;
                        case "state":
                            if(userCV != null) {
                                if (temp == null || temp.getCount() == 0) {
                                    dataAvailable = false;
                                } else if (temp.getCount() > 0) {
                                    if (temp.moveToFirst()) {
                                        if (TextUtils.isEmpty(temp.getString(temp.getColumnIndex("state")))) {
                                            dataAvailable = false;
                                        } else {
                                            dataAvailable = true;
                                        }
                                    } else {
                                        dataAvailable = true;
                                    }
                                }
                                if (!dataAvailable) {
                                    userCV.put("state", jParser.getText());
                                }
                            }
                            break;
                        case "country":
                            if(userCV != null) {
                                if (temp == null || temp.getCount() == 0) {
                                    dataAvailable = false;
                                } else if (temp.getCount() > 0) {
                                    if (temp.moveToFirst()) {
                                        if (TextUtils.isEmpty(temp.getString(temp.getColumnIndex("country")))) {
                                            dataAvailable = false;
                                        } else {
                                            dataAvailable = true;
                                        }
                                    } else {
                                        dataAvailable = true;
                                    }
                                }
                                if (!dataAvailable) {
                                    userCV.put("country", jParser.getText());
                                }
                            }
                            break;
                        case "email":
                            if(userCV != null) {
                                if (temp == null || temp.getCount() == 0) {
                                    dataAvailable = false;
                                } else if (temp.getCount() > 0) {
                                    if (temp.moveToFirst()) {
                                        if (TextUtils.isEmpty(temp.getString(temp.getColumnIndex("email")))) {
                                            dataAvailable = false;
                                        } else {
                                            dataAvailable = true;
                                        }
                                    } else {
                                        dataAvailable = true;
                                    }
                                }
                                if (!dataAvailable) {
                                    userCV.put("email", jParser.getText());
                                }
                            }
                            break;
                        case "title":
                            if(userCV != null) {
                                if (temp == null || temp.getCount() == 0) {
                                    dataAvailable = false;
                                } else if (temp.getCount() > 0) {
                                    if (temp.moveToFirst()) {
                                        if (TextUtils.isEmpty(temp.getString(temp.getColumnIndex("title")))) {
                                            dataAvailable = false;
                                        } else {
                                            dataAvailable = true;
                                        }
                                    } else {
                                        dataAvailable = true;
                                    }
                                }
                                if (!dataAvailable) {
                                    userCV.put("title", jParser.getText());
                                }
                            }
                            break;
                        case "twitter":
                            if(userCV != null) {
                                if (temp == null || temp.getCount() == 0) {
                                    dataAvailable = false;
                                } else if (temp.getCount() > 0) {
                                    if (temp.moveToFirst()) {
                                        if (TextUtils.isEmpty(temp.getString(temp.getColumnIndex("twitter_username")))) {
                                            dataAvailable = false;
                                        } else {
                                            dataAvailable = true;
                                        }
                                    } else {
                                        dataAvailable = true;
                                    }
                                }
                                if (!dataAvailable) {
                                    userCV.put("twitter_username", jParser.getText());
                                }
                            }
                            break;
                        case "bio":
                            if(userCV != null) {
                                userCV.put("comm_profile_text", jParser.getText());
                            }
                            break;
                        // getValueAsBoolean maps JSON true, a non-zero integer or the text "true"
                        // to true, and anything else, including null, to false.
                        case "membershipFlag":
                            if(userCV != null) {
                                userCV.put("membershipFlag", jParser.getValueAsBoolean());
                            }
                            break;
                        case "fb":
                            if(userCV != null) {
                                userCV.put("facebook_username", jParser.getText());
                            }
                            break;
                        case "ln":
                            if(userCV != null) {
                                if (temp == null || temp.getCount() == 0) {
                                    dataAvailable = false;
                                } else if (temp.getCount() > 0) {
                                    if (temp.moveToFirst()) {
                                        if (TextUtils.isEmpty(temp.getString(temp.getColumnIndex("linkedIn_username")))) {
                                            dataAvailable = false;
                                        } else {
                                            dataAvailable = true;
                                        }
                                    } else {
                                        dataAvailable = true;
                                    }
                                }
                                if (!dataAvailable) {
                                    userCV.put("linkedIn_username", jParser.getText());
                                }
                            }
                            break;
                        case "instagram":
                            if(userCV != null) {
                                if (temp == null || temp.getCount() == 0) {
                                    dataAvailable = false;
                                } else if (temp.getCount() > 0) {
                                    if (temp.moveToFirst()) {
                                        if (TextUtils.isEmpty(temp.getString(temp.getColumnIndex("instagram_username")))) {
                                            dataAvailable = false;
                                        } else {
                                            dataAvailable = true;
                                        }
                                    } else {
                                        dataAvailable = true;
                                    }
                                }
                                if (!dataAvailable) {
                                    userCV.put("instagram_username", jParser.getText());
                                }
                            }
                            break;
                        // The registration codes, like the flags further down, are copied as sent,
                        // with no check against the local row.
                        case "reg_type_code":
                            if(userCV != null) {
                                userCV.put("reg_type_code", jParser.getText());
                            }
                            break;
                        case "regtype_evtcode":
                            if(userCV != null) {
                                userCV.put("regtype_evtcode", jParser.getText());
                            }
                            break;
                        case "reg_evtcode":
                            if(userCV != null) {
                                userCV.put("reg_evtcode", jParser.getText());
                            }
                            break;
                        case "reg2_evtcode":
                            if(userCV != null) {
                                userCV.put("reg2_evtcode", jParser.getText());
                            }
                            break;
                        case "reg3_evtcode":
                            if(userCV != null) {
                                userCV.put("reg3_evtcode", jParser.getText());
                            }
                            break;
                        case "reg4_evtcode":
                            if(userCV != null) {
                                userCV.put("reg4_evtcode", jParser.getText());
                            }
                            break;
                        case "reg5_evtcode":
                            if(userCV != null) {
                                userCV.put("reg5_evtcode", jParser.getText());
                            }
                            break;
                        case "reg6_evtcode":
                            if(userCV != null) {
                                userCV.put("reg6_evtcode", jParser.getText());
                            }
                            break;
                        case "optInFlag":
                            if(userCV != null) {
                                userCV.put("optInFlag", jParser.getValueAsBoolean());
                            }
                            break;
                        case "shareContactInfoFlag":
                            if(userCV != null) {
                                userCV.put("shareContactInfoFlag", jParser.getValueAsBoolean());
                            }
                            break;
                        case "profileDisabledFlag":
                            if(userCV != null) {
                                userCV.put("profileDisabledFlag", jParser.getValueAsBoolean());
                            }
                            break;
                        // The same value is stored in the profile and also switches gamification
                        // in AttendeeApp; the app setting is applied even while userCV is still
                        // null.
                        case "isValidRegTypeForExpressBarcode":
                            if(userCV != null) {
                                userCV.put("isValidRegTypeForExpressBarcode", jParser.getValueAsBoolean());
                            }
                            AttendeeApp.setGamificationEnabled(jParser.getValueAsBoolean());
                            break;
                        case "exprsBarCode":
                            // Only the app-wide setting changes; this field is never stored in the
                            // profile row.
                            AttendeeApp.setExpressBarCodeEnabled(jParser.getValueAsBoolean());
                            break;
                        case "hasPurchasedSMART":
                            if(userCV != null) {
                                userCV.put("hasPurchasedSMART", jParser.getValueAsBoolean());
                            }
                            // The app flag is set whatever the field order, unlike the profile
                            // copy above it.
                            AttendeeApp.setHasPurchasedSmart(jParser.getValueAsBoolean());
                            break;
                        case "secureLogin":
                            if(userCV != null) {
                                userCV.put("secureLogin", jParser.getValueAsBoolean());
                            }
                            break;
                        case "photoURL":
                            if(userCV != null) {
                                if (temp == null || temp.getCount() == 0) {
                                    dataAvailable = false;
                                } else if (temp.getCount() > 0) {
                                    if (temp.moveToFirst()) {
                                        if (TextUtils.isEmpty(temp.getString(temp.getColumnIndex("comm_photo_url")))) {
                                            dataAvailable = false;
                                        } else {
                                            dataAvailable = true;
                                        }
                                    } else {
                                        dataAvailable = true;
                                    }
                                }
                                if (!dataAvailable) {
                                    userCV.put("comm_photo_url", jParser.getText());
                                }
                            }
                            break;
                        // Recognised and left without effect.
                        case "attendeeShowCode":
                            break;
                        case "success":
                            // Compared as text, so both the number 1 and the string "1" count as
                            // success.
                            success = jParser.getText().equals("1");
                	        break;
                        case "error":
                            // error entries are read through but not used
                            while (jParser.nextToken() != JsonToken.END_ARRAY) {
                                // Each array element must be an object; anything else throws, and
                                // through the outer catch this cancels the whole profile write.
                                if (jParser.getCurrentToken() != JsonToken.START_OBJECT) {
                                    throw new IOException("Expected data to start with an Object");
                                }
                                // Each inner nextToken call steps over either a field name or its
                                // value token; names are looked at but nothing is kept.
                                while (jParser.nextToken() != JsonToken.END_OBJECT) {
                                    String errName = jParser.getCurrentName();
                                    if (errName.equals("Message")) {
                                    } else if (errName.equals("code")) {
                                    }
                                }
                            }
                            break;
                        case "isExhibitor":
                            // Unlike exhibUser and exhibPassword, the app-wide exhibitor flag is
                            // only set when userCV exists, so an isExhibitor that arrives before
                            // "uid" changes nothing.
                            if (userCV != null) {
								boolean isExhibitor = jParser.getValueAsBoolean();
								userCV.put("isExhibitor", isExhibitor);
								AttendeeApp.setExhibitor(isExhibitor);
							}
					    break;
                        case "exhibUser":
                            // Stored in AttendeeApp wherever the field appears, but copied to the
                            // profile only after "uid".
                            AttendeeApp.setExhibUser(jParser.getText());
                            if(userCV != null) {
                                userCV.put("exhibUser", jParser.getText());
                            }
                            break;
                        case "exhibPassword":
                            AttendeeApp.setExhibPassword(jParser.getText());
                            if(userCV != null) {
                                userCV.put("exhibPassword", jParser.getText());
                            }
                            break;
				        case "uid":
                            uid = jParser.getText();
                            // Starts a fresh ContentValues, discarding any values gathered after
                            // an earlier "uid" field in the same response.
                            userCV = new ContentValues();
                            // Selects a local profile row that matches the stored token, the
                            // current uid, or the placeholder uid -1.
                            String queryString = "token=? OR ";
                            queryString += "uid=? OR ";
                            queryString += "uid='-1'";
                            // String.valueOf turns a null token or uid into the text "null", so
                            // the query never receives a null argument.
                            String[] queryArgs = {String.valueOf(AttendeeApp.readStoredToken()), String.valueOf(AttendeeApp.getAttendeeUid())};
				            // Saved before setAttendeeUid below can change it; later it decides
				            // whether the batch updates that uid's row or inserts a new one.
				            uidLocal = AttendeeApp.getAttendeeUid();
                            AttendeeApp.debugEnabled = true;
				            // A connection list request is started in the background each time a
				            // "uid" field is read; this method does not wait for it.
				            ConnectionListAction action = new ConnectionListAction();
				            action.sendAsync();
				            // Closes the cursor from any earlier "uid" field before it is
				            // replaced.
				            if (temp != null) {
				                temp.close();
				            }
				            // No sort order is given, so when several rows match, the first row
				            // the provider returns supplies existingUid and every later
				            // fill-if-empty check.
				            temp = AttendeeApp.getAppContext().getContentResolver().query(AttendeeContract.UserProfileContract.CONTENT_URI, AttendeeContract.UserProfileColumns.PROJECTION, queryString, queryArgs, null);
                            String existingUid = "";
                            if (temp != null && temp.getCount() > 0) {
                                if (temp.moveToFirst()) {
                                    existingUid = temp.getString(temp.getColumnIndex("uid"));
                                }
                            }
				            // An empty server uid becomes the placeholder "-1", which also makes
				            // the row dirty after the loop.
				            if (TextUtils.isEmpty(uid)) {
				                uid = "-1";
                            }
                            // An existing real uid wins: when the app already has a uid and the
                            // matched row holds a uid other than -1, neither the app nor the row
                            // takes the server's uid. For example, local "123", row "123" and
                            // server "456" keep "123"; with no local uid, "456" is stored in
                            // AttendeeApp and in userCV.
                            if (!TextUtils.isEmpty(uidLocal) && !TextUtils.isEmpty(existingUid) && !existingUid.equals("-1")) {
                                // keep the uid already stored
                            } else {
                                AttendeeApp.setAttendeeUid(uid);
                                userCV.put("uid", uid);
                            }
                            break;
                    }
                }
					
				// The fill-if-empty checks are over once the loop ends, so the cursor is released
				// here.
				if (temp != null) {
			        temp.close();
		        }
					
				// uid is only non-empty here after a "uid" field, and that case turns empty into
				// "-1", so isDirty is set exactly when the server sent an empty uid or "-1".
				if ((userCV != null) && (TextUtils.isEmpty(uid) || uid.equals("-1"))) {
	                userCV.put("isDirty", true);
                }

				// Reached whenever the JSON parsed without error, even when no "uid" came and
				// nothing will be written.
				AttendeeApp.markLoginVersionUpdated();
                if (userCV != null) {
                    // The row for the uid held before this login is updated if it exists;
                    // otherwise a new row is inserted. If userCV carries a new server uid, that
                    // row's uid column is changed rather than a second row being made.
                    if (!TextUtils.isEmpty(uidLocal) && existsByColumn(uidLocal, "uid", AttendeeContract.UserProfileContract.CONTENT_URI, AttendeeContract.UserProfileColumns.PROJECTION, resolver)) {
                        pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.UserProfileContract.buildUidUri(uidLocal)))
                                .withValues(userCV).build());
                    } else {
                        pendingOperations.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.UserProfileContract.CONTENT_URI))
                                .withValues(userCV).build());
                    }
                }
                try {
                    // A failed batch is only printed; execution still clears the list and notifies
                    // observers.
                    resolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                } catch (RemoteException | OperationApplicationException e) {
                    e.printStackTrace();
                }
                pendingOperations.clear();
                // Observers of the attendee data URI are told of the change, with no observer to
                // skip and syncToNetwork false.
                resolver.notifyChange(AttendeeContract.AttendeeDataContract.CONTENT_URI, null, false);
			} catch (IOException e) {
				// unreadable response; the stream is closed below
            } finally {
                // Runs on every path, including the IOException one, so both the cursor and the
                // response stream are released.
                if (temp != null) {
                    temp.close();
                }
                try {
                    ((ResponseHolder) aResult).stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
    		}
		}

        // Runs after every onResult call, whatever the result was and whether or not parsing
        // failed; the success field is what holds the server's answer.
        markSuccess();
	}
}
