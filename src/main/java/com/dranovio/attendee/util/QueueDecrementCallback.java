/*
 * Completion callback for TwitterUtils that lowers the held FeedsManager's pending-fetch count by
 * one, balancing an earlier incrementQueue.
 */
package com.dranovio.attendee.util;

public final class QueueDecrementCallback implements TwitterUtils.CompletionCallback {
    final FeedsManager feedsManager;

    public QueueDecrementCallback(FeedsManager feedsManager) {
        this.feedsManager = feedsManager;
    }

    @Override
	public final void onComplete() {
		this.feedsManager.decrementQueue();
	}

}
