/*
 * Turns a Twitter API response holding a JSON array of tweets into a list of tweet ids. It reads
 * the whole body into a string, decodes it with the supplied Gson into Tweet objects, and takes
 * one id per tweet; for a retweet that has its original attached, the original's id is used. The
 * list replaces the favorites list on the FeedsManager singleton, and then the completion callback
 * runs.
 */
package com.dranovio.attendee.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.client.Response;

public final class TwitterIdsCallback extends com.twitter.sdk.android.core.Callback<Response> {
	/**
	 * Decoder for the response body, supplied by the caller.
	 */
	final com.google.gson.Gson gson;
	final TwitterUtils.CompletionCallback callback;

	public TwitterIdsCallback(final com.google.gson.Gson gson, final TwitterUtils.CompletionCallback callback) {
		this.gson = gson;
		this.callback = callback;
	}

	@Override
	public void success(final com.twitter.sdk.android.core.Result<Response> result) {
		String jsonString = null;
		BufferedReader reader = null;
		StringBuilder out = new StringBuilder();
		try {
			try {
				reader =
						new BufferedReader(new InputStreamReader(result.data.getBody().in()));
				String line;
				// Lines are joined with no separator, which leaves the JSON meaning unchanged
				// because raw line breaks in JSON can only be whitespace between tokens.
				while ((line = reader.readLine()) != null) {
					out.append(line);
				}
				jsonString = out.toString();
				final List<com.twitter.sdk.android.core.models.Tweet> tweets = gson.fromJson(jsonString,
						new com.google.gson.reflect.TypeToken<List<com.twitter.sdk.android.core.models.Tweet>>() {}.getType());
				final ArrayList<String> uids = new ArrayList<>();

				for (final com.twitter.sdk.android.core.models.Tweet tweet : tweets) {
					Date date = new Date();

					DateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);
					try {
						date = formatter.parse(tweet.createdAt);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// for a retweet, the id of the original tweet is stored
					if (tweet.retweeted && tweet.retweetedStatus != null) {
						uids.add(String.valueOf(tweet.retweetedStatus.id));
					} else {
						uids.add(String.valueOf(tweet.id));
					}
				}

				// The whole list is replaced, not merged; syncUserTimeline reads this list to set
				// each stored tweet's liked flag.
				FeedsManager.getInstance().favoritesTweetList = uids;

				// Reached only after the list is stored; the IOException path and failure() both
				// end without calling it.
				callback.onComplete();
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		} catch (final IOException e) {
			Log.e("TwitterUtils", "Unable to write to stream");
		}
	}

	@Override
	public void failure(final com.twitter.sdk.android.core.TwitterException exception) {
		Log.e("TwitterUtils", "Twitter API exception", exception);
	}
}
