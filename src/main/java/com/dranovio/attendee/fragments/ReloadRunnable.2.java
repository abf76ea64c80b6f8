package com.dranovio.attendee.fragments;

/**
 * Restarts the attendee loader with no bundle, so showQuery is false.
 */
final class ReloadRunnable implements Runnable {
    final FriendsListFragment fragment;

    ReloadRunnable(FriendsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.restartLoader(FriendsListFragment.ATTENDEE_LOADER_ID, null);
    }
}
