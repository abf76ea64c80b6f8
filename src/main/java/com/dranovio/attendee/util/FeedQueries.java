/*
 * Reads feed, hashtag-item and featured-content rows through the app's ContentResolver, and reads
 * the feed-filter setting. The Cursor-returning methods catch any exception and return null in
 * that case, and the caller owns and must close any cursor returned. isFeedFiltered and
 * isFeedFilterSelected answer yes-or-no questions, and the former closes its own cursor.
 */
package com.dranovio.attendee.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.provider.AttendeeContract.FeaturedContentContract;
import com.dranovio.attendee.provider.AttendeeContract.FeedContract;
import com.dranovio.attendee.provider.AttendeeContract.HashtagContract;

public final class FeedQueries {

	/**
	 * Callback that receives a Facebook Graph API response.
	 */
	public interface FacebookResultCallback {
		void onResult(com.facebook.GraphResponse response);
	}

	public static Cursor queryFeeds() {
		Cursor cursor = null;
		try {
			final ContentResolver contentResolver = AttendeeApp.getAppContext()
					.getContentResolver();
			// Sorts by type descending; the count is logged only when a cursor came back.
			cursor = contentResolver.query(FeedContract.buildListUri(),
					FeedContract.PROJECTION, null, null, "type DESC");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			Log.d("FeedsManager---", "" + cursor.getCount());
		}
		return cursor;
	}

	public static Cursor queryFeedItems(final String uid) {
		Cursor cursor = null;
		try {
			final ContentResolver contentResolver = AttendeeApp.getAppContext()
					.getContentResolver();
			// Items of one feed, ordered by their sequence column.
			cursor = contentResolver.query(
					HashtagContract.buildFeedUidHashtagUri(uid),
					HashtagContract.PROJECTION, null, null, "sequence");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	public static Cursor queryAllFeeds() {
		Cursor cursor = null;
		try {
			final ContentResolver contentResolver = AttendeeApp.getAppContext()
					.getContentResolver();
			cursor = contentResolver.query(FeedContract.CONTENT_URI,
					FeedContract.PROJECTION, null, null, null);
			Log.d("FeedsManager---", "" + cursor.getCount());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	public static Cursor queryFilteredItems(final String feedUid) {
		Cursor cursor = null;
		try {
			final ContentResolver contentResolver = AttendeeApp.getAppContext()
					.getContentResolver();
			// Binds feedUid and "1" into the selection, so only items flagged as filtered for that
			// feed are returned, in sequence order.
			cursor = contentResolver.query(HashtagContract.CONTENT_URI,
					HashtagContract.PROJECTION, "feedUid =? AND isFiltered=? ",
					new String[]{feedUid, "1" }, "sequence");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	public static Cursor queryFeaturedContentUids() {
		Cursor cursor = null;
		try {
			final ContentResolver contentResolver = AttendeeApp.getAppContext()
					.getContentResolver();
			// Fetches only the uid column, in sequence order.
			cursor = contentResolver.query(
					FeaturedContentContract.CONTENT_URI,
					new String[] { "uid" }, null,
					null, "sequence");
			Log.d("FeaturedContent---", "" + cursor.getCount());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;

	}

	/**
	 * True when the filtered-list URI yields at least one row; unlike the queries above,
	 * exceptions from the query are not caught here.
	 */
	public static boolean isFeedFiltered() {
		boolean isFeedFiltered = false;
		final ContentResolver contentResolver = AttendeeApp.getAppContext()
				.getContentResolver();
		Cursor cursor = contentResolver.query(
				FeedContract.buildFilteredListUri(), FeedContract.PROJECTION,
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			Log.d("FeedsManager---", "isFeedFiltered:" + cursor.getCount());
			isFeedFiltered = true;
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}

		return isFeedFiltered;
	}

	public static boolean isFeedFilterSelected() {
		// MODE_MULTI_PROCESS asks for the file to be reloaded across processes; a missing key
		// reads as false.
		final SharedPreferences settings = AttendeeApp.getAppContext()
				.getSharedPreferences(
						"Settings",
						Context.MODE_MULTI_PROCESS);
		return settings.getBoolean("feedFilterSelected", false);
	}
}
