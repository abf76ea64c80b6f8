/*
 * An OkHttp callback that parses the social media response into SocialMediaManager.socialJson and
 * then calls parseSocialMedia. If parsing fails and no JSON is held yet, or the request fails, it
 * loads the bundled copy first.
 */
package com.dranovio.attendee;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the social media JSON response into {@link SocialMediaManager}, falling
 * back to the bundled copy.
 */
public final class SocialMediaCallback implements okhttp3.Callback {

	final SocialMediaManager manager;

	public SocialMediaCallback(SocialMediaManager managerObject) {
		manager = managerObject;
	}

	@Override
	public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
		String responseBody = response.body().string();
		Log.d("OKHTTPDEBUG", "Running SocialManager: OK");
		try {
			manager.socialJson = new JSONObject(responseBody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A parse failure keeps any JSON loaded earlier; the bundled copy is used only when none
		// is held.
		if(manager.socialJson ==null)
		{
			manager.socialJson = SocialMediaManager.loadLocalSocialJson();
		}
		manager.parseSocialMedia();
	}

	@Override
	public void onFailure(okhttp3.Call call, IOException ioe) {
		if(manager.socialJson ==null)
		{
			manager.socialJson = SocialMediaManager.loadLocalSocialJson();
		}
		manager.parseSocialMedia();
	}

}
