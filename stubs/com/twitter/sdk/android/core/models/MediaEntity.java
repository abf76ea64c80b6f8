// Stand-in for Twitter Kit 2.x's MediaEntity model: where an attached photo is served.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class MediaEntity {
    @SerializedName("media_url_https")
    public String mediaUrlHttps;
}
