/*
 * Runs once after a cursor swap and builds the list's fast-scroll index. It walks the cursor from
 * the start and adds a title and a position for every change of first letter. Featured rows are
 * gathered under a single "*" entry. The result is passed to the list's indexScroller.
 */
package com.dranovio.attendee;

import android.text.TextUtils;
import android.util.Log;

final class ExhibitorFragment$LoaderStateRunnable implements Runnable {
    private final ExhibitorFragment.LoaderState state;

    ExhibitorFragment$LoaderStateRunnable(ExhibitorFragment.LoaderState loaderState) {
        this.state = loaderState;
    }

    @Override
    public void run() {
        // moveToNext from the current position must succeed, so an empty or exhausted cursor
        // builds nothing and leaves isActive set.
        if (this.state.isActive && this.state.cursor != null && !this.state.cursor.isClosed() && !this.state.cursor.isAfterLast() && this.state.cursor.moveToNext()) {
            this.state.cursor.moveToFirst();
            ExhibitorFragment fragment = this.state.this$0;
            // Builds the section index: one entry per first letter, featured rows share a single "*" entry
            if (fragment.isViewActive && this.state.cursor != null) {
                this.state.cursor.moveToFirst();
                boolean featuredAdded = false;
                int position = 0;
                do {
                    // The walk stops early if the view goes away, and the sections gathered so far
                    // are still applied.
                    if (!fragment.isViewActive) {
                        break;
                    }
                    if (position == 0) {
                        this.state.cursor.moveToFirst();
                    }
                    // The sort key column follows the current sort mode: "sortBooth" when sorting
                    // by booth, otherwise "name".
                    int columnIndex = this.state.cursor.getColumnIndex(ExhibitorFragment.sortByBooth ? "sortBooth" : "name");
                    String string = this.state.cursor.getString(columnIndex);
                    if (!TextUtils.isEmpty(string)) {
                        char charAt = string.trim().charAt(0);
                        boolean isNewSection;
                        if (position == 0) {
                            isNewSection = true;
                        } else {
                            // The previous row is compared by the first character of its trimmed
                            // value. A blank previous value never starts a new section. For
                            // "Acme", "Apex", "Beta" this gives A at 0 and B at 2.
                            this.state.cursor.moveToPrevious();
                            String previous = this.state.cursor.getString(columnIndex);
                            previous = previous == null ? null : previous.trim();
                            isNewSection = !TextUtils.isEmpty(previous) && previous.charAt(0) != charAt;
                        }
                        Log.e("Exhibitor", "************findSections*****");
                        // Repositions to the current row after looking back, so moveToNext in the
                        // loop condition continues from the right place.
                        this.state.cursor.moveToPosition(position);
                        boolean isFeatured = this.state.cursor.getInt(this.state.cursor.getColumnIndex("isFeatured")) == 1;
                        // Featured rows never get a letter entry. Only the first featured row adds
                        // "*", at its own position.
                        if (isNewSection && !isFeatured) {
                            fragment.sectionTitles.add(String.valueOf(charAt));
                            fragment.sectionPositions.add(Integer.valueOf(position));
                        } else if (isFeatured && !featuredAdded) {
                            fragment.sectionTitles.add("*");
                            fragment.sectionPositions.add(Integer.valueOf(position));
                            featuredAdded = true;
                        }
                    }
                    position++;
                } while (this.state.cursor.moveToNext());
            }
            this.state.this$0.exhibitorList.indexScroller.setSections(this.state.this$0.sectionTitles, this.state.this$0.sectionPositions);
            // Clearing isActive makes later runs of the same state do nothing until LoadCallback
            // arms it again.
            this.state.isActive = false;
        }
    }
}
