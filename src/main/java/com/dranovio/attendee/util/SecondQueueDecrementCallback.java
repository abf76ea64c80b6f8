/*
 * TwitterUtils completion callback that decrements the held FeedsManager's queueCount once per
 * onComplete call, matching one earlier increment.
 */
package com.dranovio.attendee.util;

public final class SecondQueueDecrementCallback implements TwitterUtils.CompletionCallback {
    final FeedsManager feedsManager;

    public SecondQueueDecrementCallback(FeedsManager feedsManager) {

        this.feedsManager = feedsManager;
    }

    @Override
    public final void onComplete() {
        this.feedsManager.decrementQueue();
    }
}
