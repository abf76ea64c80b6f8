/*
 * Builds the fast-scroll letter index for the sessions list from the fragment's current cursor. It
 * walks every row once and takes the first non-blank character of the sort key. Whenever that
 * letter differs from the previous row's, it records the letter and the row position, then hands
 * both lists to the recycler's index scroller. The shared CursorState flag active gates the work
 * and is cleared at the end, so each scheduled run indexes at most once.
 */
package com.dranovio.attendee.fragments;

import android.text.TextUtils;

final class AlphabetIndexRunnable implements Runnable {
    /**
     * Shared with the fragment: holds the cursor being indexed, the fragment, and the active flag
     * that lets a run go ahead.
     */
    final CursorState cursorState;

    AlphabetIndexRunnable(CursorState state) {
        this.cursorState = state;
    }

    @Override
    public final void run() {
        if (this.cursorState.active) {
            // Only the name sort and the two orders starting with uid are indexed. Any other
            // order, or an empty or closed cursor, skips to clearing active without touching the
            // scroller.
            if ((this.cursorState.fragment.sortOrder.equals("name") || this.cursorState.fragment.sortOrder.equals("uid, a.name") || this.cursorState.fragment.sortOrder.equals("uid, a.name, a.location")) && this.cursorState.cursor != null && !this.cursorState.cursor.isClosed() && this.cursorState.cursor.getCount() > 0) {
                this.cursorState.cursor.moveToFirst();
                if (this.cursorState.fragment.resumed && this.cursorState.cursor != null) {
                    this.cursorState.cursor.moveToFirst();
                    // Row number of the current position, kept by hand because the loop steps back
                    // one row to compare and then returns.
                    int keyCursorPosition = 0;
                    do {
                        if (keyCursorPosition == 0) {
                            this.cursorState.cursor.moveToFirst();
                        }
                        // Stops early if the fragment is no longer resumed; the headers gathered
                        // so far are still passed to setSections.
                        if (!this.cursorState.fragment.resumed) {
                            break;
                        }
                        int columnIndex;
                        // For the uid-based orders the letter comes from the uid column; otherwise
                        // the sort order string itself ("name") is used as the column name.
                        if (this.cursorState.fragment.sortOrder.equals("uid, a.name") || this.cursorState.fragment.sortOrder.equals("uid, a.name, a.location")) {
                            columnIndex = this.cursorState.cursor.getColumnIndex("uid");
                        } else {
                            columnIndex = this.cursorState.cursor.getColumnIndex(this.cursorState.fragment.sortOrder);
                        }
                        String nameKey = this.cursorState.cursor.getString(columnIndex);
                        // Rows with a null or blank key get no header. The row after one always
                        // counts as a new section, even if its letter matches earlier rows.
                        if (!TextUtils.isEmpty(nameKey) && nameKey.trim().length() > 0) {
                            char cChar = nameKey.trim().charAt(0);
                            boolean newSection;
                            if (keyCursorPosition == 0) {
                                newSection = true;
                            } else {
                                // a new section starts where the previous row has another first letter
                                this.cursorState.cursor.moveToPrevious();
                                if (this.cursorState.cursor.getString(columnIndex) != null) {
                                    String prevKey = this.cursorState.cursor.getString(columnIndex).trim();
                                    newSection = TextUtils.isEmpty(prevKey) || prevKey.charAt(0) != cChar;
                                } else {
                                    // A null previous key always starts a section.
                                    newSection = true;
                                }
                            }
                            // Restores the position after the moveToPrevious peek so moveToNext
                            // continues from this row. Example: rows "Apple", "Avocado", "Banana"
                            // give header A at 0 and B at 2.
                            this.cursorState.cursor.moveToPosition(keyCursorPosition);
                            if (newSection) {
                                this.cursorState.fragment.sectionHeaders.add(String.valueOf(cChar));
                                this.cursorState.fragment.sectionPositions.add(Integer.valueOf(keyCursorPosition));
                            }
                        }
                        keyCursorPosition++;
                    } while (this.cursorState.cursor.moveToNext());
                }
                this.cursorState.fragment.sessionRecycler.indexScroller.setSections(this.cursorState.fragment.sectionHeaders, this.cursorState.fragment.sectionPositions);
            }
            // Cleared whether or not any indexing happened.
            this.cursorState.active = false;
        }
    }
}
