/*
 * Callbacks through which CalendarManager reports saves, failed saves and deletions of calendar
 * events.
 */
package com.dranovio.attendee.calendar;

public interface CalendarListener {
    void onEventSaved(long eventId,String AppointmentUid);
    void onSaveFailed();
    void onEventDeleted(String AppointmentUid);
}
