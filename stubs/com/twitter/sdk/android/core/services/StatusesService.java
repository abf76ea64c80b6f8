// Stand-in for Twitter Kit 2.x's StatusesService (statuses/update, and statuses/user_timeline for
// UserTimeline), a Retrofit 1 service.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.List;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface StatusesService {
    /**
     * This takes only screen_name, count, since_id and include_rts, while Twitter Kit's
     * userTimeline also takes user_id, max_id, trim_user, exclude_replies and contributor_details.
     */
    @GET("/1.1/statuses/user_timeline.json")
    void userTimeline(@Query("screen_name") String screenName, @Query("count") Integer count, @Query("since_id") Long sinceId,
                      @Query("include_rts") Boolean includeRetweets, Callback<List<Tweet>> cb);

    @FormUrlEncoded
    @POST("/1.1/statuses/update.json")
    void update(@Field("status") String status, @Field("in_reply_to_status_id") Long inReplyToStatusId,
                @Field("possibly_sensitive") Boolean possiblySensitive, @Field("lat") Double latitude, @Field("long") Double longitude,
                @Field("place_id") String placeId, @Field("display_coordinates") Boolean displayCoordinates,
                @Field("trim_user") Boolean trimUser, @Field("media_ids") String mediaIds, Callback<Tweet> cb);
}
