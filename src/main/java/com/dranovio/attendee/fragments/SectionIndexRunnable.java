/*
 * Posted by swapCursor with a 500 ms delay, it scans the attendee cursor on the thread that posted
 * it and records where each run of equal first-name initials starts. The letters and positions
 * then go to the recycler view's index scroller. It stops early once the fragment is inactive and
 * clears the indexer's running flag when done.
 */
package com.dranovio.attendee.fragments;

import android.text.TextUtils;

final class SectionIndexRunnable implements Runnable {
    final FriendsListFragment.SectionIndexer2 indexer;

    SectionIndexRunnable(FriendsListFragment.SectionIndexer2 indexer) {
        this.indexer = indexer;
    }

    @Override
    public void run() {
        // A running flag already cleared by showEmptyState or onStop cancels the scan before the
        // cursor is touched.
        if (indexer.running && indexer.cursor != null && !indexer.cursor.isClosed()) {
            indexer.cursor.moveToFirst();
            FriendsListFragment fragment = indexer.getFragment();
            if (fragment.active && indexer.cursor != null) {
                indexer.cursor.moveToFirst();
                int firstNameColumn = indexer.cursor.getColumnIndex("name_first");
                int initialPosition = 0;
                // Each row is compared with the one before it, then the cursor returns to
                // initialPosition. Example: Ann, Amy, Bob and Ben give the letters A and B at
                // positions 0 and 2.
                do {
                    if (!fragment.active) {
                        break;
                    }
                    if (initialPosition == 0) {
                        indexer.cursor.moveToFirst();
                    }
                    String name = indexer.cursor.getString(firstNameColumn);
                    if (!TextUtils.isEmpty(name) && name.trim().length() > 0) {
                        // The trimmed first character is compared exactly, so case matters: ann
                        // after Amy starts a new section a.
                        char nameChar = name.trim().charAt(0);
                        boolean isInitialCharacter = false;
                        if (initialPosition == 0) {
                            isInitialCharacter = true;
                        } else {
                            // A new section starts where the first letter differs from the previous row
                            indexer.cursor.moveToPrevious();
                            String prevName = indexer.cursor.getString(firstNameColumn);
                            prevName = prevName == null ? "" : prevName.trim();
                            // An empty previous name always starts a section: Ann, a blank name
                            // and Amy give A at 0 and A at 2.
                            if (TextUtils.isEmpty(prevName) || (prevName.charAt(0) != nameChar)) {
                                isInitialCharacter = true;
                            }
                        }
                        indexer.cursor.moveToPosition(initialPosition);
                        if (isInitialCharacter) {
                            fragment.sectionLetters.add(String.valueOf(nameChar));
                            fragment.sectionPositions.add(initialPosition);
                        }
                    }
                    initialPosition++;
                }
                while (indexer.cursor.moveToNext());
            }
            // This also runs after an early stop, passing the sections found so far.
            fragment.friendsRecyclerView.indexScroller.setSections(fragment.sectionLetters, fragment.sectionPositions);
            // Marks the scan finished. showEmptyState and onStop() also clear this flag to cancel a
            // pending scan.
            indexer.running = false;
        }
    }
}
