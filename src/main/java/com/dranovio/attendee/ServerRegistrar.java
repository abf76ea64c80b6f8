/*
 * Registers and unregisters this device with the server by posting form-encoded parameters to
 * servlets under ServerConfig.baseUrl. Results go to the "Settings" shared preferences and to
 * AttendeeApp's registration flag, and progress is shown through MessageDisplayer. registerDevice
 * retries up to five times with a doubling delay, while unregisterDevice tries once; both rely on
 * postParams, which treats only HTTP 200 as success. The calls block on network I/O and
 * Thread.sleep, so they must run off the main thread.
 */
package com.dranovio.attendee;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dranovio.csattendee.e685a.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Utiities for device registration.
 */
public final class ServerRegistrar {

	/**
	 * Adds jitter to the first retry delay.
	 */
	private static final Random random = new Random();

	/**
	 * Sent with every register and unregister request.
	 */
	private static String protocolVersion = "4";

	/**
	 * Stores whether this device is registered on the server.
	 */
	private static void setRegisteredOnServer(Context context, boolean registered) {
		// Both keys always receive the same value.
		SharedPreferences.Editor editor = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
		editor.putBoolean("isRegisteredOnServer", registered);
		editor.putBoolean("isRegisteredOnServerFlag", registered);
		editor.commit();
	}

	/**
	 * Register this account/device pair within the server.
	 * 
	 * @return whether the registration succeeded or not.
	 */
	public static boolean registerDevice(Context context, final String regId) {
		Log.i("GCMDemo", "registering device (regId = " + regId + ")");
		String serverUrl = ServerConfig.getInstance().baseUrl + "/RegisterServlet";

		String activeUid = AttendeeApp.getAttendeeUid();
		String eventId = AttendeeApp.getEventId();
		// The token falls back to "-1", but profileUid below gets the raw uid; postParams turns a
		// null value into the text "null".
		if (activeUid == null) {
			activeUid = "-1";
		}
		if (eventId == null) {
			eventId = ServerConfig.getInstance().eventId;
		}
		final Map<String, String> params = new HashMap<String, String>();
		params.put("regId", regId);
		params.put("token", activeUid);
		params.put("eventId", eventId);
		params.put("devicePlatform", "Android");
		params.put("profileUid", AttendeeApp.getAttendeeUid());
		params.put("protocolVersion", protocolVersion);

		Log.d("ServerUtitlies", "registering device");
		// Starts between 2000 and 2999 ms and doubles after each sleep: 2500 gives waits of 2500,
		// 5000, 10000 and 20000 ms before attempts two to five.
		long backoff = random.nextInt(1000) + 2000;

		for (int i = 1; i <= 5; i++) {
			Log.d("GCMDemo", "Attempt #" + i + " to register");
			try {
				// Shows attempt i of 5 before each post.
				MessageDisplayer.display(context, context.getString(R.string.server_registering, i, 5));
				postParams(serverUrl, params);
				setRegisteredOnServer(context, true);
				MessageDisplayer.display(context, context.getString(R.string.server_registered));
				return true;
			} catch (IOException e) {
				// Any error is retried.
				Log.e("GCMDemo", "Failed to register on attempt " + i, e);
				// No sleep after the fifth attempt; the loop ends and the error message is shown.
				if (i != 5) {
					try {
						Log.d("GCMDemo", "Sleeping for " + backoff + " ms before retry");
						Thread.sleep(backoff);
					} catch (InterruptedException e1) {
						// Restores the interrupt flag and returns false without the error message.
						Log.d("GCMDemo", "Thread interrupted: abort remaining retries!");
						Thread.currentThread().interrupt();
						return false;
					}
					// increase backoff exponentially
					backoff *= 2;
				} else {
					break;
				}
			}
		}
		MessageDisplayer.display(context, context.getString(R.string.server_register_error, 5));
		return false;
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	static void unregisterDevice(Context context, final String regId) {
		// Single attempt; on failure the exception text is shown and the stored flags are left
		// unchanged.
		Log.i("GCMDemo", "unregistering device (regId = " + regId + ")");
		String serverUrl = ServerConfig.getInstance().baseUrl + "/UnregisterServlet";
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", regId);
		params.put("token", AttendeeApp.getAttendeeUid());
		params.put("eventId", AttendeeApp.getEventId());
		params.put("protocolVersion", protocolVersion);
		try {
			postParams(serverUrl, params);
			// postParams sets the registered flag to true on a 200, so this false must come after
			// it.
			AttendeeApp.setGcmRegistered(false);
			setRegisteredOnServer(context, false);
			MessageDisplayer.display(context, context.getString(R.string.server_unregistered));
		} catch (IOException e) {
			MessageDisplayer.display(context, context.getString(R.string.server_unregister_error, e.getMessage()));
		}
	}

	/**
	 * Issue a POST request to the server.
	 * 
	 * @param endpoint
	 *            POST address.
	 * @param params
	 *            request parameters.
	 * 
	 * @throws IOException
	 *             propagated from POST.
	 */
	private static void postParams(String endpoint, Map<String, String> params) throws IOException {
		URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			// Rethrown as unchecked, so registerDevice does not catch or retry a bad URL.
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		// constructs the POST body using the parameters
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			bodyBuilder.append(param.getKey()).append('=')
					.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		String body = bodyBuilder.toString();
		Log.v("GCMDemo", "Posting to " + url);
		byte[] bytes = body.getBytes();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// The declared length must equal the bytes written below.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// post the request
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// handle the response
			int status = conn.getResponseCode();
			Log.e("AtttendeeToken", "***************GCM" + status);
			// Any other status, including other 2xx codes, becomes an IOException that
			// registerDevice retries.
			if (status == 200) {
				Log.e("AtttendeeToken", "***************update true");
				AttendeeApp.setGcmRegistered(true);
				return;
			}
			throw new IOException("Post failed with error code " + status);
		} finally {
			// Disconnects on success and on failure.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
