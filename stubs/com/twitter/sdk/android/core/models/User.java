// Stand-in for Twitter Kit 2.x's User model: the fields of a v1.1 user object that the app reads.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("id_str")
    public String idStr;

    @SerializedName("name")
    public String name;

    @SerializedName("profile_image_url_https")
    public String profileImageUrlHttps;

    @SerializedName("screen_name")
    public String screenName;
}
