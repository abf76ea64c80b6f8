/*
 * Helpers for bitmap loading: a power-of-two decode sample size, EXIF data read from a URI's path,
 * and closing a stream while ignoring errors.
 */
package com.dranovio.attendee.util;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public final class BitmapLoadUtils {

	/**
	 * Example: a 4000x3000 image with a 1000x1000 request goes 1, 2 (2000x1500), 4 (1000x750) and
	 * returns 4.
	 */
	public static int calculateInSampleSize(final BitmapFactory.Options options,
			final int reqWidth, final int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Double inSampleSize until the scaled height and width both fit
			// within the requested height and width.
			while ((height / inSampleSize) > reqHeight || (width / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	public static ExifInterface getExif(final Uri uri) {
		ExifInterface exif = null;
		try {
			// Uses only the URI path, so it reads a local file; on IOException it logs and returns
			// null.
			exif = new ExifInterface(uri.getPath());
		} catch (IOException e) {
			Log.w("BitmapLoadUtils", "getExif: ", e);
		}
		return exif;
	}

	public static void closeQuietly(final Closeable closeable) {
		try {
			if (closeable != null && closeable instanceof Closeable) {
				closeable.close();
			}
		} catch (IOException ignored) {
			// do nothing
		}
	}

}
