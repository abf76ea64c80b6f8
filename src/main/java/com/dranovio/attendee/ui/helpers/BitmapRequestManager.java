/*
 * Loads remote images through Glide, shrinks each to a 240-pixel width and keeps them in a static
 * map keyed by caller-chosen strings. BitmapLoadTask is a Runnable whose run blocks until Glide
 * finishes, so it belongs on a worker thread. Results are read back through getBitmapCache.
 */
package com.dranovio.attendee.ui.helpers;

import android.graphics.Bitmap;
import android.os.Process;

import com.bumptech.glide.Glide;
import com.dranovio.attendee.AttendeeApp;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public final class BitmapRequestManager {

    /**
     * Shared by every task and by getBitmapCache callers; a later load with the same key replaces
     * the earlier bitmap.
     */
    static HashMap<String, Bitmap> bitmapCache = new HashMap<>();
    private static BitmapRequestManager instance;
    private static boolean initialized = false;
    private String tag = "BitmapRequestManager";


    /**
     * Scales to exactly 240 pixels wide while keeping the aspect ratio, and enlarges images
     * narrower than that. A 480x320 bitmap gives ratio 1.5 and height round(240/1.5) = 160.
     * Filtering is off, so pixels are sampled without smoothing.
     */
    public static Bitmap scaleBitmap(Bitmap mybitmap)
    {
        final float aspectRatio = mybitmap.getWidth() /
                (float) mybitmap.getHeight();

        final int maxWidth = 240;
        final int width = maxWidth;
        final int height = Math.round(maxWidth / aspectRatio);

        mybitmap = Bitmap.createScaledBitmap(mybitmap, width, height, false);

        return mybitmap;
    }

    public final class BitmapLoadTask implements Runnable {

        String key;
        String url;

        public BitmapLoadTask(String movkey, String movurl) {
            key = movkey;
            url = movurl;
        }

        @Override
        public final void run () {
            // Lowers this worker thread's priority so decoding competes less with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            try {
                // into(SIZE_ORIGINAL, SIZE_ORIGINAL) asks for the full-size bitmap as a future,
                // and get() blocks until it finishes while the listener stores the scaled copy as
                // the result arrives. Failures end in the catch blocks and leave the cache
                // untouched.
                Glide.with(AttendeeApp.getAppContext())
                        .load(url)
                        .asBitmap()
                        .listener(new com.bumptech.glide.request.RequestListener() {
                            @Override
                            public final boolean onException(Exception e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public final boolean onResourceReady(Object o, Object model, com.bumptech.glide.request.target.Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                                Bitmap bitmap = (Bitmap) o;

                                bitmapCache.put(key, scaleBitmap(bitmap));
                                // Returning false lets Glide go on delivering the bitmap to the
                                // future.
                                return false;
                            }
                        })
                        .into(com.bumptech.glide.request.target.Target.SIZE_ORIGINAL, com.bumptech.glide.request.target.Target.SIZE_ORIGINAL)
                        .get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

        }
    }

    public static BitmapRequestManager getInstance() {
        if (instance == null) {
            instance = new BitmapRequestManager();
        }
        return instance;
    }

    public static HashMap<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }


}
