/*
 * Continuation that applies a freshly loaded exhibitor cursor to the list. It swaps the cursor
 * into the adapter, resets the section index, and schedules LoaderStateRunnable to rebuild the
 * index from the new cursor. When no adapter exists yet, it builds one instead and leaves the new
 * cursor unused.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

final class ExhibitorFragment$LoadCallback implements bolts.Continuation {
    final Cursor cursor;
    final ExhibitorFragment this$0;

    ExhibitorFragment$LoadCallback(ExhibitorFragment exhibitorFragment, Cursor cursor) {
        this.this$0 = exhibitorFragment;
        this.cursor = cursor;
    }

    private bolts.Task<Void> handleResult(bolts.Task<Void> task) {
        // Nothing changes unless task.isCompleted() holds; an adapter is only swapped when one already
        // exists.
        if (task.isCompleted()) {
            if (this.this$0.adapter != null) {
                // The options menu is refreshed only when no search is active.
                if (TextUtils.isEmpty(this.this$0.searchText)) {
                    this.this$0.getActivity().invalidateOptionsMenu();
                }
                try {
                    this.this$0.adapter.swapCursor(this.cursor);
                    ExhibitorFragment.LoaderState loaderState = this.this$0.loaderState;
                    // Clearing both lists together keeps sectionTitles and sectionPositions
                    // index-aligned for the rebuild.
                    loaderState.this$0.sectionTitles.clear();
                    loaderState.this$0.sectionPositions.clear();
                    loaderState.cursor = this.cursor;
                    // isActive must be true for the runnable to do anything; the runnable resets
                    // it after one rebuild.
                    loaderState.isActive = true;
                    // The handler is bound to the calling thread's looper, and the rebuild runs
                    // 500 ms later.
                    new Handler().postDelayed(new ExhibitorFragment$LoaderStateRunnable(this.this$0.loaderState), 500);
                    // The letter index is shown only for name sorting, not booth sorting.
                    this.this$0.exhibitorList.enableIndex(!ExhibitorFragment.sortByBooth);
                } catch (Exception e) {
                    Log.e("ExhibitorFragment", "Failed to apply loaded exhibitor cursor", e);
                }
            } else {
                this.this$0.setupAdapter();
            }
        }
        return null;
    }

    @Override
    public Object then(bolts.Task task) {
        return handleResult(task);
    }
}
