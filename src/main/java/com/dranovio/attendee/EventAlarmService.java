/*
 * Schedules and delivers reminders for the user's sessions and appointments. Intents reach
 * onHandleIntent on the IntentService worker thread. The schedule-all action reads the user's own
 * sessions and the appointments with status 2 from the content provider and calls scheduleAlarm
 * for each, while the single-event schedule actions call it directly. scheduleAlarm registers an
 * AlarmManager alarm whose PendingIntent comes back into this service with a notify action and the
 * same extras. notifyEvent then stores the reminder as a broadcast-message row through a provider
 * batch and either opens a dialog activity, when the app is in the foreground, or posts
 * notification 100.
 */
package com.dranovio.attendee;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EventAlarmService extends IntentService{
    /**
     * scheduleAlarm writes these extra keys onto the alarm intent, and onHandleIntent reads them
     * back when the alarm fires, so the two sides must keep using the same constants.
     */
    private static final String EXTRA_EVENT_ID = "com.dranovio.attendee.extra.EVENT_ID";
    private static final String EXTRA_EVENT_START = "com.dranovio.attendee.extra.EVENT_START";
    private static final String EXTRA_EVENT_END = "com.dranovio.attendee.extra.EVENT_END";
    private static final String EXTRA_EVENT_TITLE = "com.dranovio.attendee.extra.EVENT_TITLE";
    /**
     * scheduleAlarm puts one of the two notify actions on the alarm intent; the three schedule
     * actions below are only read in onHandleIntent.
     */
    private static final String NOTIFY_SESSION = "com.dranovio.attendee.action.NOTIFY_SESSION";
    private static final String NOTIFY_APPOINTMENT = "com.dranovio.attendee.action.NOTIFY_APPOINTMENT";
    private static final String SCHEDULE_ALARM_ALL_MYSCHEDULE = "com.dranovio.attendee.action.ACTION_SCHEDULE_ALL_MYSCHEDULE";
    private static final String SCHEDULE_ALARM_SESSION = "com.dranovio.attendee.action.ACTION_SCHEDULE_SESSION";
    private static final String SCHEDULE_ALARM_APPOINTMENT = "com.dranovio.attendee.action.ACTION_SCHEDULE_APPOINTMENT";
    /**
     * An offset of -1, which is also the default when the extra is missing, means the standard
     * ten-minute-before reminder; any other value is milliseconds from the moment of scheduling.
     */
    private static final String EXTRA_EVENT_ALARM_OFFSET = "com.dranovio.attendee.extra.EVENT_ALARM_OFFSET";


    /**
     * Batch buffer shared by both branches of notifyEvent; it is cleared after every applyBatch,
     * so each batch carries the single operation built for one row.
     */
    ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();

    private ContentResolver resolver;

    /**
     * IntentService builds its worker thread from the name passed to super; the resolver comes
     * from AttendeeApp's context, so it exists as soon as the service object does.
     */
    public EventAlarmService() {
        super("V3");
        resolver =  AttendeeApp.getAppContext().getContentResolver();
    }

    /**
     * Drops events that have already started, works out the trigger time from the offset, then
     * registers a one-shot alarm that sends a notify intent back to this service. For example, an
     * event at 10:00 with offset -1 triggers at 9:50, while an offset of 300000 triggers five
     * minutes after this call, whatever the event start.
     */
    private void scheduleAlarm(String uid, String title, String type, long eventStart, long eventEnd, long alarmOffset) {
        Log.w("V3", "^^^^^^^^^^^^^^^^^ Scheduling alarm!!!! " + title+ " uid: " + uid);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any reminder notification already posted, which notifyEvent always posts under
        // id 100.
        notificationManager.cancel(100);

        Log.w("V3", "^^^^^^^^^^^^^^^^^ In here!!");
        long alarmTime = 0;
        Calendar calendar = TimeUtils.getCalendar();

        Log.w("V3", "^^^^^^^^^^^^^^^^^ current time: " + calendar.getTimeInMillis() + " & eventStart: " + eventStart +" so: " +(calendar.getTimeInMillis() > eventStart));
        // Only a start strictly before now is skipped, so an event starting at this exact
        // millisecond is still scheduled.
        if(calendar.getTimeInMillis() > eventStart) {
            Log.w("V3", "^^^^^^^^^^^^^^^^^ Returning, current time: " + calendar.getTimeInMillis() + " & eventStart: " + eventStart);
            return;
        }
        // Without an explicit offset the alarm fires ten minutes before the event starts
        if(alarmOffset == -1) {
            // 1000 * 60 * 10 = 600000 ms. If the event is less than ten minutes away, alarmTime is
            // already past, and AlarmManager fires such an alarm right away.
            alarmTime = eventStart - 1000 * 60 * 10;
        } else {
            // An explicit offset counts from now, not from eventStart, so it can place the alarm
            // after the event has started; notifyEvent then drops it in its own time check.
            alarmTime = calendar.getTimeInMillis() + alarmOffset;
        }

        Log.w("V3", "^^^^^^^^^^^^^^^^^ currentTime!!!! " + calendar.getTime());

        calendar.setTimeInMillis(alarmTime);

        Log.w("V3", "^^^^^^^^^^^^^^^^^ alarmTime!!!! " + alarmTime);
        Log.w("V3", "^^^^^^^^^^^^^^^^^ alarmTime equals current time? " + (calendar.getTimeInMillis() >= alarmTime));

        // Only the exact type "session" maps to the session notify action; any other type string
        // is treated as an appointment.
        Intent alarmIntent = new Intent(type.equals("session")? NOTIFY_SESSION: NOTIFY_APPOINTMENT, null, this, EventAlarmService.class);
        // The MIME type is part of Intent.filterEquals, so setting it to the uid gives each event
        // its own PendingIntent even though the request code is always 1. Scheduling the same uid
        // again matches the existing PendingIntent, and AlarmManager.set replaces that alarm.
        alarmIntent.setType(uid);
        alarmIntent.putExtra(EXTRA_EVENT_ID, uid);
        alarmIntent.putExtra(EXTRA_EVENT_TITLE, title);
        alarmIntent.putExtra(EXTRA_EVENT_START, eventStart);
        alarmIntent.putExtra(EXTRA_EVENT_END, eventEnd);
        alarmIntent.putExtra(EXTRA_EVENT_ALARM_OFFSET, alarmOffset);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            try {
                // RTC uses wall-clock time and does not wake a sleeping device; FLAG_ONE_SHOT lets
                // the PendingIntent be sent only once.
                alarmManager.set(AlarmManager.RTC, alarmTime, PendingIntent.getService(this, 1, alarmIntent, PendingIntent.FLAG_ONE_SHOT));

            } catch(SecurityException e) {
                // When the platform refuses with a SecurityException, the alarm is logged and
                // dropped, and the method still returns normally.
                Log.e("V3", "Could not schedule alarm on samsung device running >5.0");
            }

        Log.w("V3", "^^^^^^^^^^^^^^^^^ Done schedule alarm for  " + uid);



    }

    /**
     * Walks the running processes and reports true only if one with this app's uid has foreground
     * importance; a process of this app running in the background alone gives false.
     */
    private boolean isAppInForeground() {

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningProcesses) {
            if( runningAppProcessInfo.uid == this.getApplicationInfo().uid) {
                if( runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts the rows of uri whose column equals value; the value is bound as a selection
     * argument, but columnName goes into the SQL text as is. A null cursor counts as no match.
     */
    private boolean hasMatchingRow(String value, String columnName, Uri uri, String[] projection) {
        Cursor cursor = resolver.query(uri, projection, columnName + "=?", new String[]{value}, null);
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count > 0;
        }
        return false;
    }

    /**
     * Reschedules every reminder with the default offset: first sessions marked mine and not
     * hidden, then appointments with status 2 and not hidden, each ordered by dateTime. An empty
     * cursor simply schedules nothing. The end time computed here later becomes part of
     * notifyEvent's once-only key.
     */
    private void scheduleAllAlarms() {
        Cursor cursor = resolver.query(AttendeeContract.AppointmentContract.CONTENT_URI, AttendeeContract.AppointmentContract.PROJECTION, " status=2 AND hidden=0 ", new String[]{}, "dateTime");
        Cursor sessionCursor = resolver.query(AttendeeContract.SessionContract.CONTENT_URI, AttendeeContract.SessionContract.PROJECTION, " mine=1 AND hidden=0 ", new String[]{}, "dateTime");
        try {
            if (sessionCursor != null) {
                for (int i = 0; i < sessionCursor.getCount(); i++) {
                    if (sessionCursor.moveToPosition(i)) {
                        String uid = sessionCursor.getString(sessionCursor.getColumnIndex("uid"));
                        long eventStartTime = sessionCursor.getLong(sessionCursor.getColumnIndex("dateTime"));
                        long dateTime = sessionCursor.getLong(sessionCursor.getColumnIndex("dateTime"));
                        long duration = sessionCursor.getLong(sessionCursor.getColumnIndex("duration"));
                        // duration is added to dateTime as is, so it must use the same millisecond
                        // unit; a dateTime of 1000000 with duration 3600000 gives an end of
                        // 4600000.
                        long eventEndTime = dateTime + duration;
                        String eventTitle = sessionCursor.getString(sessionCursor.getColumnIndex("name"));
                        scheduleAlarm(uid, eventTitle, "session", eventStartTime, eventEndTime, -1);
                    }
                }
                sessionCursor.close();
            }

            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (cursor.moveToPosition(i)) {
                        String uid = cursor.getString(cursor.getColumnIndex("uid"));
                        long eventStartTime = cursor.getLong(cursor.getColumnIndex("dateTime"));
                        // Appointments carry no duration, so the end is fixed at 30 minutes
                        // (1800000 ms) after the start; 14:00 gives 14:30.
                        long eventEndTime = cursor.getLong(cursor.getColumnIndex("dateTime")) + 1000 * 60 * 30;
                        String eventTitle = cursor.getString(cursor.getColumnIndex("title"));
                        scheduleAlarm(uid, eventTitle, "appointment", eventStartTime, eventEndTime, -1);
                    }

                }
                cursor.close();
            }
        }catch(NullPointerException e) {}

    }

    /**
     * Runs when an alarm fires. It checks, in order, the notification setting, whether the event
     * has started, and the once-only flag. It then writes a broadcast-message row for each
     * matching event row and shows either the in-app dialog or the system notification. The dialog
     * and notification are skipped when no row matched.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void notifyEvent(String sessionUid, String eventTitle, String type, long eventStart, long eventEnd, long alarmOffset) {
        Log.w("V3", "^^^^^^^^^^^^^^^^^ notifySession:  " + sessionUid);
        // With reminders turned off, the method returns before the once-only flag is written, so
        // turning them back on lets a later alarm for the same slot still show.
        if(!AttendeeApp.isNotificationSettingsEnabled()) {
            return;
        }
        Log.e("V3", "^^^^^^^^^^^^ notify Session: " + sessionUid + " eventTitle: " + eventTitle);

        Calendar calendar = TimeUtils.getCalendar();
        // Unlike scheduleAlarm, an event starting exactly now passes here; only starts strictly in
        // the past are dropped.
        if(eventStart < calendar.getTimeInMillis()) {
            Log.e("V3", "^^^^^^^^^^^^ notify Session: " + sessionUid + " returned due to time");
            return;
        }
        // Default reminders are shown only once per event and time slot
        if(alarmOffset == -1) {
            // Start and end are cut to whole seconds, so uid abc with start 1700000000000 and end
            // 1700003600000 gives abc-1700000000-1700003600. Moving the event gives a new key and
            // a new reminder.
            String notificationIdentifier = sessionUid + "-" + eventStart/1000 + "-" + eventEnd/1000;
            SharedPreferences preferences = getSharedPreferences("Settings", Context.MODE_PRIVATE);
            String key = (String.format("notification_fired_%s", notificationIdentifier));
            boolean alreadyFired = preferences.getBoolean(key, false);
            // The flag is saved synchronously before it is tested, so only the first call for a
            // key goes on. Reminders with an explicit offset skip this check and can repeat.
            preferences.edit().putBoolean(key, true).commit();
            if (alreadyFired) {
                Log.e("V3", "^^^^^^^^^^^^ notify Session: " + sessionUid + " returned because notification already fired");
                return;
            }
        }
        // count tracks how many event rows were found. alertMessage comes from the last row, and
        // messageId is set only in the session branch, so it stays null for appointments.
        int count = 0;
        String alertMessage = null;
        String messageId = null;
        if(type.equals("session")) {
            // The query also requires mine=1, so a session taken off the user's schedule after its
            // alarm was set finds no row and shows nothing.
            Cursor cursor = resolver.query(AttendeeContract.SessionContract.CONTENT_URI, AttendeeContract.SessionContract.PROJECTION, " uid=? AND mine=1 ", new String[]{String.valueOf(sessionUid)}, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    for (int i = 0; i < cursor.getCount(); i++) {
                            if (cursor.moveToPosition(i)) {
                                long time = cursor.getLong(cursor.getColumnIndex("dateTime"));
                                long duration = cursor.getLong(cursor.getColumnIndex("duration"));
                                String name = cursor.getString(cursor.getColumnIndex("name"));
                                String dateString = cursor.getString(cursor.getColumnIndex("dateString"));
                                String location = cursor.getString(cursor.getColumnIndex("location"));
                                messageId = sessionUid;

                                alertMessage = name + ", " + dateString + " " + TimeUtils.formatTime(AttendeeApp.getAppContext(), time) + ", " + location;
                                ++count;

                                // The message row is keyed by the event uid, so each event keeps
                                // one reminder message that is rewritten on each firing; dirty is
                                // set to true.
                                ContentValues values = new ContentValues();
                                values.put("subject", "Session Reminder");
                                String body = name + System.getProperty("line.separator") + dateString + " " + TimeUtils.formatTime(AttendeeApp.getAppContext(), time) + System.getProperty("line.separator") + location;
                                values.put("body", body);
                                values.put("read", false);
                                values.put("dateTime", calendar.getTime().getTime());
                                values.put("dirty", true);
                                values.put("uid", sessionUid);

                                // An existing row with this uid is updated in place; archived is
                                // set only on insert, so an existing row keeps its archived state.
                                if (hasMatchingRow(sessionUid, "uid", AttendeeContract.BroadcastMessageContract.CONTENT_URI, AttendeeContract.BroadcastMessageContract.PROJECTION)) {
                                    pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.BroadcastMessageContract.buildUidUri(sessionUid)).withValues(values).build());
                                } else {
                                    values.put("archived", false);
                                    pendingOperations.add(ContentProviderOperation.newInsert(AttendeeContract.BroadcastMessageContract.CONTENT_URI).withValues(values).build());
                                }
                                if (pendingOperations.size() > 0) {
                                    try {
                                        // The batch is applied right away for this one row. On
                                        // failure the trace is printed, yet the list is still
                                        // cleared and observers are still notified.
                                        resolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                                    } catch (RemoteException | OperationApplicationException e) {
                                        e.printStackTrace();
                                    }
                                    pendingOperations.clear();
                                    // Notifies observers of the message table so open message
                                    // lists reload; passing false asks for no network sync.
                                    resolver.notifyChange(AttendeeContract.BroadcastMessageContract.CONTENT_URI, null, false);

                                }

                        }
                    }
                }
                cursor.close();
            }
        } else {
            // Only the appointment branch needs a uid and a nonzero start; onHandleIntent only
            // drops an empty uid, so a null one can reach this point.
            if (sessionUid == null || eventStart == 0) {
                return;
            }
            Cursor cursor = resolver.query(AttendeeContract.AppointmentContract.CONTENT_URI, AttendeeContract.AppointmentContract.PROJECTION, " uid=? AND hidden=0 ", new String[]{sessionUid}, null);
            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (cursor.moveToPosition(i)) {
                        long time = cursor.getLong(cursor.getColumnIndex("dateTime"));
                        String appointmentType = cursor.getString(cursor.getColumnIndex("type"));
                        String dateString = cursor.getString(cursor.getColumnIndex("dateString"));
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        String location = cursor.getString(cursor.getColumnIndex("location"));
                        // alertMessage is reset for each row, so after the loop only the last
                        // appointment's text is left.
                        alertMessage = "";

                        ++count;

                            ContentValues values = new ContentValues();
                            values.put("subject", "Appointment Reminder");
                            String body = "";
                            // Type e, in either case, marks an exhibitor appointment. The
                            // exhibitor's name replaces the title in both texts, and the body also
                            // gets the location. If no exhibitor row is found, the name is an
                            // empty string.
                            if (appointmentType.equalsIgnoreCase("e")) {
                                String exhibitorUid = cursor.getString(cursor.getColumnIndex("exhibitorUid"));
                                Cursor exhibitorCursor = resolver.query(AttendeeContract.ExhibitorContract.CONTENT_URI, AttendeeContract.ExhibitorContract.PROJECTION, "uid=?", new String[]{exhibitorUid},null);
                                alertMessage = "Appointment with ";
                                String exhibitorName = "";
                                if (exhibitorCursor != null) {
                                    if (exhibitorCursor.moveToFirst()) {
                                        exhibitorName = exhibitorCursor.getString(exhibitorCursor.getColumnIndex("name"));
                                    }
                                    exhibitorCursor.close();
                                }
                                alertMessage += exhibitorName  + " at " + dateString + " " + TimeUtils.formatTime(AttendeeApp.getAppContext(), time);
                                body =  exhibitorName + System.getProperty("line.separator") + dateString + " " + TimeUtils.formatTime(AttendeeApp.getAppContext(), time) + System.getProperty("line.separator") + location;
                            } else {
                                // Other appointment types use their own title, and their body
                                // leaves out the location.
                                alertMessage = title + " at " + dateString + " " + TimeUtils.formatTime(AttendeeApp.getAppContext(), time);
                                body = title + System.getProperty("line.separator") + dateString + " " + TimeUtils.formatTime(AttendeeApp.getAppContext(), time);
                            }
                            values.put("body", body);
                            values.put("read", false);
                            Calendar sentTime = TimeUtils.getCalendar();
                            // The sent time reuses the time read at the start of the method, not
                            // the moment the row is written.
                            sentTime.setTimeInMillis(calendar.getTime().getTime());
                            values.put("dateTime", sentTime.getTime().getTime());
                            values.put("dirty", true);
                            values.put("uid", sessionUid);

                            if (hasMatchingRow(sessionUid, "uid", AttendeeContract.BroadcastMessageContract.CONTENT_URI, AttendeeContract.BroadcastMessageContract.PROJECTION)) {
                                pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.BroadcastMessageContract.buildUidUri(sessionUid)).withValues(values).build());
                            } else {
                                values.put("archived", false);
                                pendingOperations.add(ContentProviderOperation.newInsert(AttendeeContract.BroadcastMessageContract.CONTENT_URI).withValues(values).build());
                            }
                            if (pendingOperations.size() > 0) {
                                try {
                                    resolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                                } catch (RemoteException | OperationApplicationException e) {
                                    e.printStackTrace();
                                }
                                pendingOperations.clear();
                                resolver.notifyChange(AttendeeContract.BroadcastMessageContract.CONTENT_URI, null, false);

                            }

                    }

                }
                cursor.close();
            }
        }

        // When no event row matched, nothing is shown, but a default reminder's once-only flag has
        // already been saved.
        if(count == 0) {
            return;
        }
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK; the dialog
        // receives the type, text and message id built above.
        if(isAppInForeground()) {
            Intent intent = new Intent(this, EventRemainderDialogActivity.class);
            intent.putExtra("eventType", type);
            intent.putExtra("alertMessage", alertMessage);
            intent.putExtra("messageId", messageId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for
            // HomeActivity before a new one is made.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            Resources resources = getResources();

            // The notification lists unread messages with dirty=0, so the reminder row just
            // written with dirty=true is not among them.
            Cursor cursor = resolver.query(AttendeeContract.BroadcastMessageContract.CONTENT_URI, AttendeeContract.BroadcastMessageContract.PROJECTION, " read=0 AND dirty=0 ", new String[]{}, null);
            int unreadMailCount = 0;
            String subject = "";
            String body = "";
            ArrayList<String> lines = new ArrayList<String>();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    unreadMailCount = cursor.getCount();
                    // With exactly one unread message, its subject and body are shown; with more,
                    // the body becomes a count such as 3 new messages; with none, the body stays
                    // empty and the count is 0.
                    while (cursor.moveToNext()) {
                        String line = cursor.getString(cursor.getColumnIndex("subject"));
                        lines.add(line == null ? "" : line);
                        if (unreadMailCount == 1) {
                            subject = cursor.getString(cursor.getColumnIndex("subject"));
                            body = cursor.getString(cursor.getColumnIndex("body"));
                        } else {
                            body = unreadMailCount + " new messages";
                        }
                    }
                }
                cursor.close();
            }

            // The notification title is always the app name; the per-message subjects appear only
            // as inbox lines.
            String contentTitle = getResources().getString(R.string.app_name);

            Notification notification;

            // From Jelly Bean on, the platform builder with InboxStyle is used; older versions
            // fall back to NotificationCompat without the inbox lines.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                String packageName = resources.getResourcePackageName(R.id.used_for_package_name_retrieval);
                Notification.Builder builder = new Notification.Builder(this)
                        .setContentTitle(contentTitle)
                        .setContentText(body)
                        .setNumber(unreadMailCount)
                        .setTicker(body)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setLights(0xff0088ff, 2000, 500)

                        .setSmallIcon(resources.getIdentifier("icon_notification", "drawable", packageName) == 0 ? R.drawable.icon_notification_generic : R.drawable.icon_notification)
                        .setContentIntent(pendingIntent)

                        .setPriority(Notification.PRIORITY_MAX)
                        .setAutoCancel(true);

                        // Calling setSmallIcon again replaces the icon chosen in the chain above,
                        // so on Lollipop and later the dedicated notification icon and the accent
                        // color win.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder.setSmallIcon(R.drawable.gen_show_notification_icon);
                            builder.setColor(getResources().getColor(R.color.primary_color));
                        } else {
                            builder.setSmallIcon(R.drawable.icon_notification);
                        }

                        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_icon));

                Notification.InboxStyle inboxStyle = new Notification.InboxStyle(builder)
                        .setBigContentTitle(contentTitle);

                // lines holds one subject per unread row, so it has exactly unreadMailCount
                // entries; line separators inside a subject become spaces to keep each line on one
                // row.
                for (int currentMail = 0; currentMail < unreadMailCount; currentMail++) {
                    inboxStyle.addLine(lines.get(currentMail).replaceAll(System.getProperty("line.separator"), " "));
                }

                notification = inboxStyle.build();
            } else {

                String packageName = resources.getResourcePackageName(R.id.used_for_package_name_retrieval);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                NotificationCompat.Builder contentBuilder = builder
                        .setContentTitle(contentTitle)
                        .setContentText(body)
                        .setSmallIcon(R.drawable.icon_notification)
                        .setTicker(body);
                contentBuilder.setNumber(unreadMailCount);
                NotificationCompat.Builder iconBuilder = contentBuilder
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(resources.getIdentifier("icon_notification", "drawable", packageName) == 0 ? R.drawable.icon_notification_generic : R.drawable.icon_notification);
                iconBuilder.setContentIntent(pendingIntent);
                iconBuilder.getNotification();

                        // As in the branch above, this later setSmallIcon overrides the icon set
                        // in the builder chain.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder.setSmallIcon(R.drawable.gen_show_notification_icon);
                        } else {
                            builder.setSmallIcon(R.drawable.icon_notification);

                        }

                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_icon));
                builder.setColor(getResources().getColor(R.color.primary_color));
                notification = builder.build();

            }
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under id 100 replaces any earlier reminder, and it is the same id that
            // scheduleAlarm cancels.
            notificationManager.notify(100, notification);
        }
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time. Schedule-all needs no
     * extras. Every other action needs a non-empty uid plus start and end extras, and the offset
     * defaults to -1. An action that matches none of the four names is ignored after those checks.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();

        Log.e("V3", "**** Action: " + action);
        if (SCHEDULE_ALARM_ALL_MYSCHEDULE.equals(action)) {
            scheduleAllAlarms();
        } else {
            final String sessionUid = intent.getStringExtra(EXTRA_EVENT_ID);
            // "".equals(null) is false, so an intent without a uid extra is not stopped here.
            if("".equals(sessionUid)) {
                return;
            }
            long eventStart = intent.getLongExtra(EXTRA_EVENT_START, -1);
            // -1 marks a missing extra, so a real start or end time of -1 would be treated as
            // absent too.
            if(eventStart == -1) {
                return;
            }

            long eventEnd = intent.getLongExtra(EXTRA_EVENT_END, -1);
            if(eventEnd == -1) {
                return;
            }
            String eventTitle = intent.getStringExtra(EXTRA_EVENT_TITLE);
            long alarmOffset = intent.getLongExtra(EXTRA_EVENT_ALARM_OFFSET, -1);

            if (NOTIFY_SESSION.equals(action)) {
                String type = "session";
                notifyEvent(sessionUid, eventTitle, type, eventStart, eventEnd, alarmOffset);
            } else if (SCHEDULE_ALARM_SESSION.equals(action)) {
                String type = "session";
                scheduleAlarm(sessionUid, eventTitle, type, eventStart, eventEnd, alarmOffset);
            } else if (NOTIFY_APPOINTMENT.equals(action)) {
                String type = "appointment";
                notifyEvent(sessionUid, eventTitle, type, eventStart, eventEnd, alarmOffset);
            } else if (SCHEDULE_ALARM_APPOINTMENT.equals(action)) {
                String type = "appointment";
                scheduleAlarm(sessionUid, eventTitle, type, eventStart, eventEnd, alarmOffset);
            }
        }
    }
}
