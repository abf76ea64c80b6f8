// Stand-in for Twitter Kit 2.x's TweetEntities model: the media attached to a tweet.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TweetEntities {
    @SerializedName("media")
    public List<MediaEntity> media;
}
