// Stand-in for Twitter Kit 2.x's UserTimeline, a user's tweets page by page. As with no network,
// each page request fails.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

public class UserTimeline {
    final String screenName;
    final Integer maxItemsPerRequest;
    final Boolean includeRetweets;

    UserTimeline(String screenName, Integer maxItemsPerRequest, Boolean includeRetweets) {
        this.screenName = screenName;
        this.maxItemsPerRequest = maxItemsPerRequest;
        this.includeRetweets = includeRetweets;
    }

    public void next(Long minPosition, Callback<TimelineResult<Tweet>> cb) {
        cb.failure(new TwitterException("Timeline of " + screenName + " failed: api.twitter.com cannot be reached"));
    }

    public static class Builder {
        private String screenName;
        private Integer maxItemsPerRequest;
        private Boolean includeRetweets;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder maxItemsPerRequest(Integer maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public Builder includeRetweets(Boolean includeRetweets) {
            this.includeRetweets = includeRetweets;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName, maxItemsPerRequest, includeRetweets);
        }
    }
}
