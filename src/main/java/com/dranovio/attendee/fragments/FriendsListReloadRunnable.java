/*
 * Restarts the fragment's attendee loader with no arguments, so the friends list queries its
 * attendees again.
 */
package com.dranovio.attendee.fragments;

final class FriendsListReloadRunnable implements Runnable {
    final FriendsListFragment fragment;

    FriendsListReloadRunnable(FriendsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.restartLoader(FriendsListFragment.ATTENDEE_LOADER_ID, null);
    }
}
