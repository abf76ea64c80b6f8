/*
 * Runnable that asks the attendee list fragment to run its cursor loader with -5 and a null
 * argument.
 */
package com.dranovio.attendee;

public final class AttendeeListRefresher implements Runnable {
    final AttendeeListFragment fragment;

    public AttendeeListRefresher(AttendeeListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.invokeCursorLoader(-5, null);
    }
}
