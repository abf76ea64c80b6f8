/*
 * Continuation that ignores its task, refreshes the session list adapter, then calls two activity
 * accessors in that order.
 */
package com.dranovio.attendee;

class SpeakerInfoActivity_5 implements bolts.Continuation {
    private final SpeakerInfoActivity activity;

    SpeakerInfoActivity_5(SpeakerInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object then(bolts.Task task) {
        activity.sessionList.adapter.refresh();
        SpeakerInfoActivity.access$2200(activity);
        SpeakerInfoActivity.access$2300(activity);
        return null;
    }
}
