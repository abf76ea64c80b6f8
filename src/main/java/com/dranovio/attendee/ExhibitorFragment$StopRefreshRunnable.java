/*
 * Runnable that turns off the swipe-refresh spinner, so it can be posted to run later.
 */
package com.dranovio.attendee;

final class ExhibitorFragment$StopRefreshRunnable implements Runnable {
    final ExhibitorFragment this$0;

    ExhibitorFragment$StopRefreshRunnable(ExhibitorFragment exhibitorFragment) {
        this.this$0 = exhibitorFragment;
    }

    @Override
    public void run() {
        this.this$0.swipeRefreshLayout.setRefreshing(false);
    }
}
