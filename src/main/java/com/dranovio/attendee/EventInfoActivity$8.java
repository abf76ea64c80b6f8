/*
 * Continuation that loads a map of cursors into the activity's speakerAdapter and then refreshes
 * the list. It picks the parent cursor from the "parentsession_true" key, or else from
 * "parentsession_false", and takes the session cursor from "session". It sets the item count from
 * the session rows, stores the map and a snapshot of its keys, and calls two activity helpers
 * before the adapter's refresher runs.
 */
package com.dranovio.attendee;

import android.database.Cursor;

import java.util.Map;

final class EventInfoActivity$8
        implements bolts.Continuation {
    EventInfoActivity$8(EventInfoActivity activity) {
        this$0 = activity;
    }

    @Override
    public final Object then(bolts.Task task) {
        // A null result, including the one a faulted task gives, leaves the adapter untouched.
        if (task.isCompleted() && task.getResult() != null) {
            EventInfoActivity.SpeakerListAdapter speakerlistadapter = this$0.speakerAdapter;
            Map map = (Map) task.getResult();
            int i = 0;
            // A parentsession_true cursor is preferred and then removed from the map, so it does
            // not appear among the keys taken below. A parentsession_false cursor stays in the
            // map.
            if (map.get("parentsession_true") != null) {
                speakerlistadapter.parentCursor = (Cursor) map.get("parentsession_true");
                map.remove("parentsession_true");
            } else {
                speakerlistadapter.parentCursor = (Cursor) map.get("parentsession_false");
            }
            speakerlistadapter.sessionCursor = (Cursor) map.get("session");
            if (speakerlistadapter.parentCursor != null && speakerlistadapter.parentCursor.getCount() > 0) {
                speakerlistadapter.parentCursor.moveToFirst();
            } else {
                // An empty parent cursor is stored as null, so later code needs only a null check.
                // One that is no longer held by the map is closed first.
                if (speakerlistadapter.parentCursor != null && !map.containsValue(speakerlistadapter.parentCursor)) {
                    // A cursor that is still in the map is left open.
                    speakerlistadapter.parentCursor.close();
                }
                speakerlistadapter.parentCursor = null;
            }
            if (speakerlistadapter.sessionCursor != null) {
                i = speakerlistadapter.sessionCursor.getCount();
            }
            // The count is the session rows plus one; for example, 3 session rows give 4, and no
            // session cursor gives 1.
            speakerlistadapter.itemCount = i + 1;
            speakerlistadapter.dataMap = map;
            // The keys are copied after the removal above, in the map's own iteration order.
            speakerlistadapter.keys = (String[]) speakerlistadapter.dataMap.keySet().toArray(new String[speakerlistadapter.dataMap.size()]);
            EventInfoActivity.access$2100(this$0);
            EventInfoActivity.access$2200(this$0);
            // The refresh runs last, after the adapter's cursors, count and keys are all set.
            this$0.speakerAdapter.refresher.refresh();
        }
        return null;
    }

    final EventInfoActivity this$0;
}
