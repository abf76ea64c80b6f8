/*
 * After the Twitter setup step completes, starts one sync per collected TwitterFeed, raising
 * queueCount for each and lowering it again in that sync's own callback.
 */
package com.dranovio.attendee.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sync callback for the twitter feed
 */
final public class TwitterSyncCallback implements TwitterUtils.CompletionCallback {
    final FeedsManager feedsManager;

    public TwitterSyncCallback(FeedsManager feedsManager) {

        this.feedsManager = feedsManager;
    }

    @Override
    public final void onComplete() {
        // Iterates over a copy, so feeds that loadFeeds appends during the loop are not visited.
        // twitterFeeds must be non-null here, because the copy constructor requires a collection.
        CopyOnWriteArrayList<FeedsManager.TwitterFeed> twitterFeeds = new CopyOnWriteArrayList<FeedsManager.TwitterFeed>(this.feedsManager.twitterFeeds);
        for (FeedsManager.TwitterFeed twitterFeed : twitterFeeds) {
            this.feedsManager.incrementQueue();
            // Hashtag feeds go to a tweet search, and all others go to a user timeline sync.
            if (twitterFeed.isHashtag)
                TwitterUtils.syncSearchTweets(twitterFeed, new TwitterUtils.CompletionCallback() {
                            @Override
                            public final void onComplete() {
                                feedsManager.decrementQueue();
                            }
                        });
            else
                TwitterUtils.syncUserTimeline(twitterFeed, new TwitterUtils.CompletionCallback() {
                            @Override
                            public final void onComplete() {
                                feedsManager.decrementQueue();
                            }
                        });
        }
    }
}
