// Stand-in for Twitter Kit 2.x's UserTimeline, a user's tweets page by page: each page is one
// statuses/user_timeline request of the StatusesService, as a guest.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.AppSession;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.List;

public class UserTimeline {
    final String screenName;
    final Integer maxItemsPerRequest;
    final Boolean includeRetweets;

    UserTimeline(String screenName, Integer maxItemsPerRequest, Boolean includeRetweets) {
        this.screenName = screenName;
        this.maxItemsPerRequest = maxItemsPerRequest;
        this.includeRetweets = includeRetweets;
    }

    /** The page of tweets newer than minPosition (a tweet id; null for the newest page). */
    public void next(Long minPosition, final Callback<TimelineResult<Tweet>> cb) {
        TwitterCore.getInstance().getApiClient(new AppSession()).getStatusesService().userTimeline(screenName, maxItemsPerRequest,
                minPosition, includeRetweets, new Callback<List<Tweet>>() {
                    @Override
                    public void success(Result<List<Tweet>> result) {
                        // The page holds only its tweets, whereas Twitter Kit's TimelineResult
                        // also carries a TimelineCursor with the page's min and max positions.
                        cb.success(new Result<TimelineResult<Tweet>>(new TimelineResult<Tweet>(result.data), result.response));
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        cb.failure(exception);
                    }
                });
    }

    public static class Builder {
        private String screenName;
        /**
         * This starts null, so no count is sent unless it is set, whereas Twitter Kit's Builder
         * defaults it to 30.
         */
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
