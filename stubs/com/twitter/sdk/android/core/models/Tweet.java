// Stand-in for Twitter Kit 2.x's Tweet model: the fields of a v1.1 tweet object that the app reads.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Tweet {
    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("entities")
    public TweetEntities entities;

    @SerializedName("id")
    public long id;

    @SerializedName("id_str")
    public String idStr;

    @SerializedName("retweeted")
    public boolean retweeted;

    @SerializedName("retweeted_status")
    public Tweet retweetedStatus;

    @SerializedName("text")
    public String text;

    @SerializedName("user")
    public User user;
}
