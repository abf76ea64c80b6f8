/*
 * Sends the fourth password-help step and, when the reply carries a non-empty success field,
 * starts a new login with the account email and the password held in queryParams. statusCode
 * starts at 200 and becomes 0 when no success text was read. onResult then tells the listener.
 * sendAsync runs the request on the shared thread pool. If executeRequest returns false or
 * statusCode is 1, it sets statusCode to 0 and notifies the listener itself.
 */
package com.dranovio.attendee.sync2;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;

public final class PasswordHelpStep4Request extends WebServiceBase {
	private static boolean responseReceived;
	public PasswordHelpStep4Request() {
		this.statusCode = 200;
		this.action = "passwordHelpStep4.jsp";
		// Static, so constructing any instance resets the flag for all of them.
		responseReceived = false;
		parseJson = false;
	}

	@Override
	public void setEventId(String eId) {
		// The event id lives only in queryParams, which is where getEventId reads it back.
		queryParams.put("eventId", eId);
	}
	@Override
	public String getEventId() {
		return (String) queryParams.get("eventId");
	}
	@Override
	public void onResult(Object result) {
		responseReceived = true;
		InputStream streamResult = ((JsonWebServiceDao.ResponseHolder)result).stream;
		if (streamResult != null) {
			String currentFieldName;
			JsonToken current;
			String success = null;
			JsonFactory mapper = LocalDataStore.newInstance().getCache();
			try  {
				JsonParser parser = mapper.createParser(
						streamResult);
				if (parser.nextToken() != JsonToken.START_OBJECT) {
					throw new IOException("Expected data to start with an Object");
				}
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					currentFieldName = parser.getCurrentName();
					current = parser.nextToken();
					if(currentFieldName.equals("success")) {
						// getText gives the value as text, so success 1 yields "1"; only a null or
						// empty value counts as no success.
						success = parser.getText();
						if (!TextUtils.isEmpty(success)) {
							// log in again with the new password
							LoginAction loginAction = new LoginAction();
							loginAction.setEventId(ServerConfig.getInstance()
									.eventId);
							loginAction.setUser(AttendeeApp.getEmail());
							// The caller must have put the new password into queryParams before
							// sending.
							loginAction.setPassword((String) queryParams.get("password"));
							loginAction.setType("USER_PASS");
							loginAction.sendAsync();
						}
					}
				}
			} catch (IOException ignored) {
			} finally {
				try {
					streamResult.close();
					((JsonWebServiceDao.ResponseHolder)result).stream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The login screen opens the home screen on success.
			if (TextUtils.isEmpty(success)) {
				// This also covers a reply that failed to parse, because the IOException is
				// swallowed above.
				statusCode = 0;
			}
			if (listener != null) {
				listener.onComplete(this);
			}

		}
	}

	/**
	 * onResult runs only for a 200 answer, so a failed request (no connection, another status)
	 * reports to the listener here, as a failure.
	 */
	@Override
	public void sendAsync() {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// statusCode 1 is treated the same as a failed request.
				if (!new JsonWebServiceDao().executeRequest(PasswordHelpStep4Request.this) || statusCode == 1) {
					statusCode = 0;
					if (listener != null) {
						listener.onComplete(PasswordHelpStep4Request.this);
					}
				}
			}
		});
	}
}
