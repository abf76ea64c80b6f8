/*
 * Handles failed profile photo loads: when image caching is enabled, it invalidates the cached
 * image for the comm_photo_url value in the activity's profileCursor.
 */
package com.dranovio.attendee;

import com.dranovio.attendee.util.ImageLoader;

final class PhotoFailureListener implements com.bumptech.glide.request.RequestListener {
    final ProfileActivity activity;

    PhotoFailureListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onException(Exception e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
        // When a failure arrives, profileCursor must be non-null and positioned on a row, or
        // reading the column throws.
        if (AttendeeApp.isImageCachingEnabled())
            ImageLoader.invalidate(activity.profileCursor.getString(activity.profileCursor.getColumnIndex(
                    "comm_photo_url")));
        // Returning false leaves Glide to carry on with its default handling of the failure.
        return false;
    }

    @Override
    public final boolean onResourceReady(Object resource, Object model, com.bumptech.glide.request.target.Target target, boolean isFromMemoryCache, boolean isFirstResource) {

        return false;
    }
}
