/*
 * Wraps each tracked user action in the attendee app as a one-call static helper that sends a
 * Google Analytics hit. Each event method takes the application context from AttendeeApp, fetches
 * the shared tracker from AnalyticsHelper, resolves its category, action and label from string
 * resources, and hands them to AnalyticsHelper, which adds the user dimension. Methods that take a
 * dimension argument pass it on as custom dimension 2. sendScreenName sends a screen view instead
 * of an event. No state is kept here beyond what AnalyticsHelper caches.
 */
package com.dranovio.attendee.util;

import android.content.Context;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.csattendee.e685a.R;
import com.google.android.gms.analytics.Tracker;

public final class AnalyticsEvents {

    /**
     * Sends the dashboard menu pick as a plain event under the dashboard category, menu-selection
     * action and dashboard menu-item label, with no second dimension.
     */
    public static void sendDashboardEvent() {
        Context context = AttendeeApp.getAppContext();
        Tracker tracker = AnalyticsHelper.getTracker(context);
        AnalyticsHelper.sendEvent(tracker, context.getString(R.string.dashboard_category),
                context.getString(R.string.menu_selection), context.getString(R.string.login_menu_item_dashboard));
    }

    /**
     * Logs a session quick action; the caller's string becomes custom dimension 2, while
     * AnalyticsHelper fills dimension 1 with the user value.
     */
    public static void sendAddToCalendarEvent(String dimension) {
        Context context = AttendeeApp.getAppContext();
        Tracker tracker = AnalyticsHelper.getTracker(context);

        AnalyticsHelper.sendEventWithDimension(tracker, context.getString(R.string.session_category),
                context.getString(R.string.quick_action), context.getString(R.string.add_to_calendar_session), dimension);
    }

    /**
     * Shares its category and action with sendSortByAlphaEvent, so the two sort choices differ in
     * reports only by label.
     */
    public static void sendSortByBoothEvent() {
        Context context = AttendeeApp.getAppContext();
        Tracker tracker = AnalyticsHelper.getTracker(context);
        AnalyticsHelper.sendEvent(tracker, context.getString(R.string.exhibitor_category),
                context.getString(R.string.menu_selection), context.getString(R.string.sort_by_booth_exhibitor));
    }

    /**
     * Uses the same category and action as sendAddToCalendarEvent, so add and remove differ only
     * by label.
     */
    public static void sendRemoveFromCalendarEvent(String dimension) {
        Context context = AttendeeApp.getAppContext();
        Tracker tracker = AnalyticsHelper.getTracker(context);

        AnalyticsHelper.sendEventWithDimension(tracker, context.getString(R.string.session_category),
                context.getString(R.string.quick_action), context.getString(R.string.remove_from_calendar_session), dimension);
    }

    public static void sendSortByAlphaEvent() {
        Context context = AttendeeApp.getAppContext();
        Tracker tracker = AnalyticsHelper.getTracker(context);
        AnalyticsHelper.sendEvent(tracker, context.getString(R.string.exhibitor_category),
                context.getString(R.string.menu_selection), context.getString(R.string.sort_by_alpha_exhibitor));
    }

    /**
     * Exhibitor info click that shares its action with sendViewAppointmentEvent; the dimension
     * string is forwarded unchanged.
     */
    public static void sendScheduleAppointmentEvent(String dimension) {
        Context context = AttendeeApp.getAppContext();
        Tracker tracker = AnalyticsHelper.getTracker(context);
        AnalyticsHelper.sendEventWithDimension(tracker, context.getString(R.string.exhibitor_category),
                context.getString(R.string.info_click), context.getString(R.string.schedule_appointment_exhibitor_info), dimension);
    }

    /**
     * Records the beacon popup under the beacon category and notify action, with no caller input.
     */
    public static void sendBeaconPopupEvent() {
        Context context = AttendeeApp.getAppContext();
        Tracker tracker = AnalyticsHelper.getTracker(context);

        AnalyticsHelper.sendEvent(tracker, context.getString(R.string.beacon_category),
                context.getString(R.string.notify_action), context.getString(R.string.beacon_popup));
    }

    public static void sendViewAppointmentEvent(String dimension) {
        Context context = AttendeeApp.getAppContext();
        Tracker tracker = AnalyticsHelper.getTracker(context);
        AnalyticsHelper.sendEventWithDimension(tracker, context.getString(R.string.exhibitor_category),
                context.getString(R.string.info_click), context.getString(R.string.view_appointment_exhibitor_info), dimension);
    }

    public static void sendClearFilterMapEvent() {
        Context context = AttendeeApp.getAppContext();
        Tracker tracker = AnalyticsHelper.getTracker(context);

        AnalyticsHelper.sendEvent(tracker, context.getString(R.string.filter_category),
                context.getString(R.string.button_click), context.getString(R.string.clear_filter_map));
    }

    /**
     * Appends " Screen", so "Agenda" is reported as "Agenda Screen"; because sendScreen sets the
     * name on the tracker, later hits carry it too.
     */
    public static void sendScreenName(String screenName) {
        Context context = AttendeeApp.getAppContext();
        Tracker tracker = AnalyticsHelper.getTracker(context);
        AnalyticsHelper.sendScreen(tracker, screenName + " Screen");
    }

    /**
     * Exhibitor login-button click; it shares the click action with sendLoginProductsEvent, which
     * differs in category and label.
     */
    public static void sendLoginExhibitorsEvent() {
        Context context = AttendeeApp.getAppContext();
        Tracker tracker = AnalyticsHelper.getTracker(context);

        AnalyticsHelper.sendEvent(tracker, context.getString(R.string.exhibitor_category),
                context.getString(R.string.click), context.getString(R.string.login_button_exhibitors));
    }

    /**
     * Profile button click whose dimension goes out as dimension 2; sendChatProfileEvent uses the
     * same category and action.
     */
    public static void sendDeclineConnectionEvent(String dimension) {
        Context context = AttendeeApp.getAppContext();
        Tracker tracker = AnalyticsHelper.getTracker(context);
        AnalyticsHelper.sendEventWithDimension(tracker, context.getString(R.string.profile_category),
                context.getString(R.string.button_click), context.getString(R.string.decline_connection_profile_info), dimension);
    }

    public static void sendLoginProductsEvent() {
        Context context = AttendeeApp.getAppContext();
        Tracker tracker = AnalyticsHelper.getTracker(context);
        AnalyticsHelper.sendEvent(tracker, context.getString(R.string.products_category),
                context.getString(R.string.click), context.getString(R.string.login_button_products));
    }

    public static void sendChatProfileEvent(String dimension) {
        Context context = AttendeeApp.getAppContext();
        Tracker tracker = AnalyticsHelper.getTracker(context);
        AnalyticsHelper.sendEventWithDimension(tracker, context.getString(R.string.profile_category),
                context.getString(R.string.button_click), context.getString(R.string.chat_profile_info), dimension);
    }

    /**
     * Chat started from the connections list, filed under the friend category and sent without a
     * second dimension.
     */
    public static void sendChatConnectionsEvent() {
        Context context = AttendeeApp.getAppContext();
        Tracker tracker = AnalyticsHelper.getTracker(context);
        AnalyticsHelper.sendEvent(tracker, context.getString(R.string.friend_category),
                context.getString(R.string.button_click), context.getString(R.string.chat_connections));
    }
}
