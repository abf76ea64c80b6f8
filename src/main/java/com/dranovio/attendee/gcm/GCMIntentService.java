/*
 * Handles incoming cloud-messaging intents on the service's worker thread and turns them into sync
 * requests, database writes and status-bar notifications. onHandleIntent reads the message type,
 * then acts on a "ding" trigger extra and on a lower-cased "type" extra, which selects chat,
 * connection, delta, cumulative or flags handling. Connection updates are stored through
 * saveConnectionRequest, which uses rowExists to choose between an update and an insert. While the
 * service is alive, MessageObserver watches the broadcast-message table and rebuilds one summary
 * notification of unread messages. Per-message notifications take their ids from
 * NotificationIdGenerator, and each handled intent ends by completing the receiver's wakeful
 * hand-off.
 */
package com.dranovio.attendee.gcm;

import android.Manifest;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.MessageViewActivity;
import com.dranovio.attendee.NotificationActionActivity;
import com.dranovio.attendee.NotificationActivity;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.BroadcastFlagUpdater;
import com.dranovio.attendee.sync2.BroadcastMessageWebAction;
import com.dranovio.attendee.sync2.MissingAttendeeSync;
import com.dranovio.attendee.util.AttendeeListDbUpdater;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.attendee.util.SyncHelper;
import com.dranovio.attendee.model2.JsonWebServiceDao;
import com.dranovio.attendee.model2.ResultListener;
import com.dranovio.attendee.model2.ServiceRequest;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * IntentService runs intents one at a time on a single worker thread, so the blocking photo load
 * and the provider queries in onHandleIntent stay off the main thread.
 */
public class GCMIntentService extends IntentService implements ResultListener {
    /**
     * Set in onCreate from the application context; shared by the queries in this class and by
     * MessageObserver, which reaches it through the outer instance. onCreate runs before any
     * intent is handled, so it is set by the time it is used.
     */
    ContentResolver contentResolver;
    /**
     * Watches unread broadcast messages; created once in onCreate, registered again on each intent
     * and unregistered in onDestroy.
     */
    MessageObserver messageObserver;
    /**
     * Fetched again in the chat and connection branches just before use; the observer looks up its
     * own manager instead of using this field.
     */
    private NotificationManager notificationManager;

    public GCMIntentService() {
        // The name passed to IntentService labels its worker thread.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        // A Handler built with no arguments binds to the calling thread's looper; onCreate runs on
        // the main thread, so the observer's onChange callbacks run there, not on the worker
        // thread.
        messageObserver = new MessageObserver(new Handler());
    }

    @Override
    public void onDestroy() {
        // After this, changes to the message table no longer rebuild the unread summary.
        AttendeeApp.getAppContext().getContentResolver().unregisterContentObserver(messageObserver);
        super.onDestroy();
    }

    @Override
    public final void onComplete(ServiceRequest request) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Registered on every intent, replacing any earlier registration, and removed in
        // onDestroy, so the observer is active only while this service is alive.
        AttendeeApp.getAppContext().getContentResolver().unregisterContentObserver(messageObserver);
        AttendeeApp.getAppContext().getContentResolver().registerContentObserver(AttendeeContract.BroadcastMessageContract.CONTENT_URI, true, messageObserver);
        Bundle extras = intent.getExtras();
        // GoogleCloudMessaging classifies the intent; only the "gcm" type is handled further,
        // while "send_error" and "deleted_messages" are only logged.
        String messageType = com.google.android.gms.gcm.GoogleCloudMessaging
                .getInstance(this).getMessageType(intent);
        Log.e("listCycleState", "msg type " + messageType + "***********************");

        // Intents with no extras, or empty ones, skip all handling and go straight to completing
        // the wakeful intent at the end.
        if (extras != null && !extras.isEmpty()) {
            if ("send_error"
                    .equals(messageType)) {
                Log.i("GCMIntentService", "Send error: " + extras.toString());
            } else if ("deleted_messages"
                    .equals(messageType)) {
                Log.i("GCMIntentService",
                        "Deleted messages on server: " + extras.toString());
            } else if ("gcm"
                    .equals(messageType)) {

                // The ding trigger is checked independently of the type extra below, so one
                // message can both start a sync here and be handled by the type switch.
                String triggers = intent
                        .getStringExtra("ding");
                String data = intent
                        .getStringExtra("data");
                String message = intent
                        .getStringExtra("message");
                String text = extras.getString("message");
                String dataText = extras.getString("data");
                Log.e("listCycleState", extras.toString() + "***********************"
                        + dataText + "***********"+ message + "************" + text);
                if (triggers != null) {
                    // Only these two exact trigger strings are acted on; any other non-null value
                    // is ignored.
                    if (triggers
                            .equals("Appointment Updates Available")) {
                        Log.i("GCMIntentService",
                                "hoooooooooooooooooooo: Received message: "
                                        + triggers);
                        // The boolean extra is handed to SyncHelper.requestInstantRefresh as the
                        // sync parameters.
                        Bundle param = new Bundle();
                        param.putBoolean(
                                "com.dranovio.attendee.EXTRA_SYNC_APPOINTMENTS_WEBACTION",
                                true);
                        SyncHelper.requestInstantRefresh(param);
                    } else if (triggers
                            .equals("Message Updates Available")) {
                        Log.i("GCMIntentService",
                                "hoooooooooooooooooooo: Received message: "
                                        + triggers);
                        // Push pending flag changes, then refresh the messages
                        BroadcastFlagUpdater updater = BroadcastFlagUpdater.newInstance();

                        // With changeCount 0 the payload is never built and no flag request is
                        // sent; only the message fetch below runs.
                        if (updater.changeCount > 0) {
                            // The payload has to be built before the updater is executed as a
                            // request.
                            updater.buildBroadcastPayload();
                            JsonWebServiceDao dao = new JsonWebServiceDao();
                            dao.executeRequest(updater);

                        }

                        // The message fetch runs whether or not flags were pushed, through its own
                        // DAO instance.
                        BroadcastMessageWebAction messageAction = new BroadcastMessageWebAction();
                        JsonWebServiceDao dao = new JsonWebServiceDao();
                        dao.executeRequest(messageAction);



                    }
                }




                // This runs after any ding handling; the value is lower-cased, so "Chat" and
                // "CHAT" both reach the chat case, and unknown values match no case and do
                // nothing.
                if (extras.containsKey("type") && extras.getString("type") != null) {


                    String type = extras.getString("type");
                    Log.e("GCMIntentService", "type-------------------" + type);
                    Log.e("GCMIntentService", "type-------------------" + extras.toString());
                    switch (type.toLowerCase()) {

                        case "chat":

                            // Chat notifications are posted only while a session is active and the
                            // messenger is connected; otherwise the push is dropped without a
                            // notification.
                            if (AttendeeApp
                                    .isSessionActive()&&(AttendeeApp.getMessenger()!=null && AttendeeApp.getMessenger().connected())) {
                                if (extras != null) {

                                    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                    Log.e("GCMIntentService", extras.toString());
                                    String source = extras.getString("source");
                                    String chatText = extras.getString("text");

                                    String sentDate = extras.getString("sentDate");

                                    // The source id is normalized before it is used as the uid
                                    // lookup key.
                                    String senderUid = ImageLoader.normalizeUserId(source);
                                    String username = null;
                                    String photo = "";
                                    // One attendee lookup supplies the sender's name and photo
                                    // URL; the notification is built only when this finds a row,
                                    // so a chat from a sender with no local row produces nothing.
                                    Cursor senderCursor = contentResolver.query(AttendeeContract.AttendeeDataContract.CONTENT_URI,
                                            AttendeeContract.AttendeeDataContract.SEARCH_PROJECTION,
                                            "uid=?",
                                            new String[]{
                                                    senderUid
                                            },
                                            null);
                                    if (senderCursor != null && senderCursor.getCount() > 0
                                            && senderCursor.moveToFirst()) {

                                        username = senderCursor.getString(senderCursor
                                                .getColumnIndex("name_first"));
                                        username = username + " " + senderCursor.getString(senderCursor
                                                .getColumnIndex("name_last"));
                                        photo = senderCursor.getString(senderCursor
                                                .getColumnIndex("comm_photo_url"));

                                        // Tapping opens HomeActivity with the chat flag; CLEAR_TOP
                                        // with SINGLE_TOP reuses an existing instance at the top
                                        // of the task instead of stacking a new one.
                                        Intent resultIntent = new Intent(this,
                                                HomeActivity.class);
                                        resultIntent.putExtra("chat",true);
                                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                        // Request code 0 with FLAG_UPDATE_CURRENT means chat
                                        // notifications share one PendingIntent, whose extras are
                                        // replaced by the latest intent.
                                        PendingIntent resultPendingIntent = PendingIntent
                                                .getActivity(this, 0, resultIntent,
                                                        PendingIntent.FLAG_UPDATE_CURRENT);


                                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                                                this)
                                                .setSmallIcon( R.drawable.icon_notification)
                                                .setContentTitle("New Message from " +username)
                                                .setStyle(new NotificationCompat.BigTextStyle().bigText(chatText))
                                                .setTicker("you have received a chat message")
                                                .setDefaults(Notification.DEFAULT_SOUND)
                                                .setOnlyAlertOnce(true)
                                                .setContentText("you have received a chat message");
                                        mBuilder.setGroup("group_key_chats");
                                        mBuilder.setGroupSummary(true);
                                        mBuilder.setAutoCancel(true);
                                        // Lollipop and later get a different small icon; the icon
                                        // set in the builder chain above is kept only below
                                        // Lollipop.
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                            mBuilder.setSmallIcon(R.drawable.gen_show_notification_icon);
                                        }else {
                                            mBuilder.setSmallIcon(R.drawable.icon_notification);
                                        }
                                        // A bundled large icon is set first so the notification
                                        // still has one when the photo load fails.
                                        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_icon));
                                        mBuilder.setColor(getResources().getColor(R.color.primary_color));

                                        Bitmap bitmap=null;

                                        try {

                                            // The blocking get() is allowed because onHandleIntent
                                            // runs on the worker thread. The signature is
                                            // currentTimeMillis divided by 3,600,000, so it
                                            // changes once an hour: for example 7,250,000 ms gives
                                            // "2", the cache key stays the same until 10,800,000
                                            // ms, and after that the photo is fetched again.
                                            bitmap = Glide.with(AttendeeApp.getAppContext()).load(photo).asBitmap().signature(new com.bumptech.glide.signature.StringSignature(Long.toString(System.currentTimeMillis() / (1000 * 60 * 60)))).into(com.bumptech.glide.request.target.Target.SIZE_ORIGINAL, com.bumptech.glide.request.target.Target.SIZE_ORIGINAL).get();

                                        }  catch (InterruptedException e) {
                                            // Either failure leaves bitmap null, so the bundled
                                            // large icon stays.
                                            e.printStackTrace();
                                        } catch (ExecutionException e) {
                                            e.printStackTrace();
                                        }
                                        if(bitmap!=null)
                                            mBuilder.setLargeIcon(bitmap);



                                        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                        // The vibrate pattern lists alternating off and on
                                        // durations in milliseconds: wait 1 s, vibrate 1 s, pause
                                        // 1 s.
                                        mBuilder.setVibrate( new long[] { 1000, 1000, 1000 });

                                        mBuilder.setSound(sound);
                                        mBuilder.setContentIntent(resultPendingIntent);
                                        Notification notification = mBuilder.build();
                                        // Each chat gets a fresh id, so chat notifications stack
                                        // instead of replacing one another.
                                        int id = NotificationIdGenerator.nextId();
                                        notificationManager.notify(id, notification);
                                    }
                                    // Runs whether or not a row was found, so the cursor is
                                    // released on both paths.
                                    if (senderCursor != null) {
                                        senderCursor.close();
                                    }





                                }
                            }
                            break;


                        case "connection":

                            Log.e("GCMIntentService", "type-------------------connection request" + extras.toString());
                            // With token "-1" the profile lookup matches on uid; any other token
                            // is matched on the token column.
                            String uid = extras.getString("uid");
                            String token = extras.getString("token");
                            Cursor ref = null;
                            if (token.equals("-1")) {
                                ref = contentResolver.query(AttendeeContract.UserProfileContract.CONTENT_URI,
                                        AttendeeContract.UserProfileContract.PROJECTION,
                                        "uid=?",
                                        new String[]{
                                                uid
                                        },
                                        null);
                                Log.e("GCMIntentService", "type-------------------connection by uid");
                            } else {
                                ref = contentResolver.query(AttendeeContract.UserProfileContract.CONTENT_URI,
                                        AttendeeContract.UserProfileContract.PROJECTION,
                                        "token=?",
                                        new String[]{
                                                token
                                        },
                                        null);
                                Log.e("GCMIntentService", "type-------------------connection by token");
                            }
                            // Only a non-null cursor is needed to go on; its rows are not read and
                            // it is closed at once. A null cursor takes the else branch, which
                            // only logs.
                            if (ref != null) {
                                ref.close();

                                if (extras != null) {

                                    String status = extras.getString("status");
                                    String textCon = extras.getString("uid");
                                    String body = extras.getString("text");
                                    String tokenc = extras.getString("token");
                                    String connectionUid = extras.getString("connectionUid");

                                    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                    Intent resultIntent = new Intent(this,
                                            NotificationActivity.class);

                                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                    PendingIntent resultPendingIntent = PendingIntent
                                            .getActivity(this, 0, resultIntent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT);
                                    // The id is taken before the action intents are built so each
                                    // of them can carry it as NOTIFICATION_ID.
                                    int id = NotificationIdGenerator.nextId();
                                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                                            this)
                                            .setSmallIcon( R.drawable.icon_notification)
                                            .setContentTitle( "Connection Request")
                                            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                                            .setContentText(body);
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                mBuilder.setSmallIcon(R.drawable.gen_show_notification_icon);
                                            } else {
                                                mBuilder.setSmallIcon(R.drawable.icon_notification);
                                            }
                                            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_icon));
                                            mBuilder.setColor(getResources().getColor(R.color.primary_color));



                                    // Every status, including REQUESTED and unrecognized ones,
                                    // still reaches the notify call after this switch; only
                                    // PENDING adds action buttons, and only PENDING and APPROVED
                                    // write to the database.
                                    switch (status) {
                                        case "PENDING":
                                            // The request is stored before the action intents are
                                            // built; for PENDING with a non-empty token,
                                            // saveConnectionRequest also starts a
                                            // MissingAttendeeSync.
                                            saveConnectionRequest(extras);
                                            Intent acceptIntent = new Intent(this, NotificationActionActivity.class);
                                            // The ACTION_VIEW key carries an integer action code:
                                            // 1 here, 2 for decline and 3 for block.
                                            acceptIntent.putExtra(Intent.ACTION_VIEW, 1);
                                            acceptIntent.putExtra("uid", uid);
                                            acceptIntent.putExtra("token", tokenc);
                                            acceptIntent.putExtra("attendeeUid", connectionUid);
                                            acceptIntent.putExtra("NOTIFICATION_ID", id);


                                            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                            Intent declineIntent = new Intent(this, NotificationActionActivity.class);

                                            declineIntent.putExtra(Intent.ACTION_VIEW, 2);
                                            declineIntent.putExtra("uid", uid);
                                            declineIntent.putExtra("token", tokenc);
                                            declineIntent.putExtra("attendeeUid", connectionUid);

                                            declineIntent.putExtra("NOTIFICATION_ID", id);


                                            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                            Intent blockIntent = new Intent(this, NotificationActionActivity.class);
                                            blockIntent.putExtra("uid", uid);
                                            blockIntent.putExtra("token", tokenc);
                                            blockIntent.putExtra("attendeeUid", connectionUid);
                                            blockIntent.putExtra(Intent.ACTION_VIEW,3);
                                            blockIntent.putExtra("NOTIFICATION_ID", id);


                                            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                            // Distinct request codes 1, 2 and 3 keep the three
                                            // PendingIntents apart; all three target the same
                                            // activity and differ only in extras, so with one
                                            // shared code FLAG_UPDATE_CURRENT would merge them and
                                            // every button would carry the last intent's extras.
                                            PendingIntent acceptPendingIntent = PendingIntent
                                                    .getActivity(this, 1, acceptIntent,
                                                            PendingIntent.FLAG_UPDATE_CURRENT);
                                            PendingIntent declinePendingIntent = PendingIntent
                                                    .getActivity(this, 2, declineIntent,
                                                            PendingIntent.FLAG_UPDATE_CURRENT);

                                            PendingIntent blockPendingIntent = PendingIntent
                                                    .getActivity(this, 3, blockIntent,
                                                            PendingIntent.FLAG_UPDATE_CURRENT);
                                            DisplayMetrics metrics = AttendeeApp.getAppContext().getResources().getDisplayMetrics();
                                            // Buttons depend on screen density: medium and high
                                            // get CONNECT and DECLINE, extra-high and
                                            // extra-extra-high also get BLOCK, and any other
                                            // density gets no buttons.
                                            switch (metrics.densityDpi) {
                                                case DisplayMetrics.DENSITY_HIGH: // 240 dpi
                                                case DisplayMetrics.DENSITY_MEDIUM: // 160 dpi
                                                    mBuilder.addAction(R.drawable.icon_actionbar_accept_appt_off,
                                                            "CONNECT", acceptPendingIntent);
                                                    mBuilder.addAction(R.drawable.icon_actionbar_cancel_reject_off,
                                                            "DECLINE", declinePendingIntent);

                                                    break;
                                                case DisplayMetrics.DENSITY_XHIGH: // 320 dpi
                                                case DisplayMetrics.DENSITY_XXHIGH: // 480 dpi

                                                    mBuilder.addAction(R.drawable.icon_actionbar_accept_appt_off,
                                                            "CONNECT", acceptPendingIntent);
                                                    mBuilder.addAction(R.drawable.icon_actionbar_cancel_reject_off,
                                                            "DECLINE", declinePendingIntent);

                                                    mBuilder.addAction(R.drawable.ic_dnd_on_white_24dp,
                                                            "BLOCK", blockPendingIntent);


                                                    break;


                                            }

                                            break;
                                        case "REQUESTED":
                                            break;
                                        case "APPROVED":
                                            // An approval is stored, and a connection-list sync is
                                            // requested in the same pass.
                                            saveConnectionRequest(extras);
                                            Bundle paramb = new Bundle();
                                            paramb.putBoolean(
                                                    "com.dranovio.attendee.EXTRA_SYNC_CONNECTION_LIST_WEBACTION",
                                                    true);
                                            SyncHelper.requestInstantRefresh(paramb);
                                            break;
                                        default:
                                            break;
                                    }

                                    // Settings shared by all statuses, with the same vibrate
                                    // pattern as the chat notification.
                                    mBuilder.setAutoCancel(true);
                                    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    mBuilder.setVibrate(new long[]{1000, 1000, 1000});
                                    mBuilder.setSound(sound);
                                    mBuilder.setContentIntent(resultPendingIntent);
                                    Notification notification = mBuilder.build();
                                    // Posted under the same id the action intents carry as
                                    // NOTIFICATION_ID.
                                    notificationManager.notify(id, notification);
                                }


                            break;
                            } else {
                                Log.e("GCMIntentService", "type-------------------connection update webaction ");
                                break;
                            }

                        case "delta":

                            // One refresh request carries all three sync flags.
                            Bundle param = new Bundle();
                            param.putBoolean("com.dranovio.attendee.EXTRA_SYNC_A2AREGISTRANT_LIST_DELTA_WEBACTION", true);
                            param.putBoolean("com.dranovio.attendee.EXTRA_SYNC_COMMUNITY_FLAGS_WEBACTION", true);
                            param.putBoolean("com.dranovio.attendee.EXTRA_SYNC_CONNECTION_LIST_WEBACTION", true);
                            SyncHelper.requestInstantRefresh(param);
                            break;

                        case "cumulative":

                            // From Android M the storage permission is granted at runtime, so the
                            // download is skipped when it is not held; earlier versions grant it
                            // at install time and download unconditionally.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    AttendeeListDbUpdater.forceDownload();
                                }
                            }else {
                                AttendeeListDbUpdater.forceDownload();
                            }

                        break;

                        case "flags":

                            Bundle param1 = new Bundle();
                            // Only the community-flags action is requested.
                            param1.putBoolean("com.dranovio.attendee.EXTRA_SYNC_COMMUNITY_FLAGS_WEBACTION", true);
                            SyncHelper.requestInstantRefresh(param1);
                            break;


                    }
                }
            }
        }

        // Reached after every branch, including intents that were ignored or only logged, so the
        // wakeful hand-off from the receiver is completed for each intent that returns normally.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Stores a connection update in MyConnectionContract, updating an existing row or inserting a
     * new one. A match is looked for first by uid, then by token when the token is not "-1", and
     * otherwise by connectionUid. The update is addressed by the column that matched.
     */
    private void saveConnectionRequest(Bundle extras) {
        Log.e("GCMIntentService", "type-------------------connection request insert ");
        String uid = extras.getString("uid");
        String status = extras.getString("status");
        String token = extras.getString("token");
        String connectionUid = extras.getString("connectionUid");
        Log.e("GCMIntentService", "----" + uid + "_" + status + "_" + token + "_" + connectionUid);
        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();

        // This local resolver is fetched the same way as the field and shadows it; rowExists still
        // queries through the field.
        ContentResolver contentResolver = AttendeeApp.getAppContext().getContentResolver();

        boolean rowExists = false;
        String matchColumn = "uid";
        String matchValue = uid;
        // Example: uid "u1" not stored and token "t9" stored gives matchColumn "token" and an
        // update selected by token=t9; uid not stored and token "-1" falls to the connectionUid
        // lookup; no match anywhere leads to an insert.
        rowExists = rowExists(uid, "uid", AttendeeContract.MyConnectionContract.CONTENT_URI, AttendeeContract.MyConnectionContract.PROJECTION);
        if (!rowExists) {
            // When the token lookup is tried and fails, matchColumn is left as "token" but
            // rowExists is false, so an insert follows.
            if (!token.equals("-1")) {
                rowExists = rowExists(token, "token", AttendeeContract.MyConnectionContract.CONTENT_URI, AttendeeContract.MyConnectionContract.PROJECTION);
                matchColumn = "token";
                matchValue = token;


            }
            if (!rowExists) {
                if (token.equals("-1")) {
                    rowExists = rowExists(connectionUid, "connectionUid", AttendeeContract.MyConnectionContract.CONTENT_URI, AttendeeContract.MyConnectionContract.PROJECTION);
                    matchColumn = "connectionUid";
                    matchValue = connectionUid;
                }
            }

        }
        // All four columns are written in every case, so an update also overwrites uid, token and
        // connectionUid with the incoming values, not only status.
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("connectionUid", connectionUid);
        values.put("token", token);
        values.put("status", status);
        // A uid match updates through the row URI built from uid; matches on token or
        // connectionUid update by a selection on that column. Both go through a URI carrying the
        // sync-adapter flag.
        if (rowExists && matchColumn.equals("uid")) {
            contentProviderOperations
                    .add(ContentProviderOperation
                            .newUpdate(
                                    AttendeeContract
                                            .appendSyncAdapterFlag(
                                                    AttendeeContract.MyConnectionContract
                                                            .buildUidUri(uid)))
                            .withValues(values).build());

        } else if (rowExists) {
            contentProviderOperations
                    .add(ContentProviderOperation
                            .newUpdate(
                                    AttendeeContract
                                            .appendSyncAdapterFlag(
                                                    AttendeeContract.MyConnectionContract.CONTENT_URI))
                            .withSelection(matchColumn + "=?", new String[]{matchValue})
                            .withValues(values).build());

        } else {

            contentProviderOperations
                    .add(ContentProviderOperation
                            .newInsert(
                                    AttendeeContract
                                            .appendSyncAdapterFlag(
                                                    AttendeeContract.MyConnectionContract.CONTENT_URI))
                            .withValues(values).build());

        }
        // Each branch above adds exactly one operation, so this block runs on every call.
        if (contentProviderOperations
                .size() > 0) {

            try {
                // The batch is addressed to the provider by its authority string; a failure is
                // only printed, and the change notification and the follow-up sync below still
                // run.
                contentResolver
                        .applyBatch(
                                "com.dranovio.csattendee.e685a",
                                contentProviderOperations);
            } catch (RemoteException e) {

                e.printStackTrace();
            } catch (OperationApplicationException e) {

                e.printStackTrace();
            }
            contentProviderOperations.clear();
            // With syncToNetwork false, observers of the connection URI are told to reload without
            // a network sync being requested.
            contentResolver
                    .notifyChange(AttendeeContract.MyConnectionContract.CONTENT_URI,
                            null, false);
            Log.e("GCMIntentService", "type-------------------connection request insert completed");
            // Only a PENDING status with a non-empty token starts MissingAttendeeSync, passing
            // connectionUid and token as one-element sets.
            if(!TextUtils.isEmpty(status)&&status.equals(ImageLoader.ConnectionStatus.PENDING.name())) {
                HashSet<String> tokens = new HashSet<>();
                HashSet<String> uids = new HashSet<>();
                if(!TextUtils.isEmpty(token)) {
                    uids.add(connectionUid); tokens.add(token);
                    MissingAttendeeSync sync = new MissingAttendeeSync(uids,tokens);
                    sync.syncMissing();
                }

            }
        }
    }



    /**
     * Returns true when the query matches at least one row; a null cursor counts as no match. The
     * value is bound as a selection argument, while searchColumn is concatenated into the
     * selection text.
     */
    private boolean rowExists(String tableRowValue, String searchColumn, Uri contentUri, String[] projection) {
        Cursor cursorRow = contentResolver.query(contentUri, projection,
                searchColumn + "=?",
                new String[]{
                        tableRowValue
                },
                null);
        int rowCount = 0;
        boolean result = false;
        if (cursorRow != null) {
            // Read the count before closing the cursor
            rowCount = cursorRow.getCount();
            cursorRow.close();
            if (rowCount > 0)
                result = true;
        }
        return result;

    }

    /**
     * Rebuilds the unread-message notification whenever the broadcast-message URI or a descendant
     * changes; it queries through the outer service's resolver, so it depends on that service
     * instance being alive.
     */
    public final class MessageObserver extends ContentObserver {
        public MessageObserver(Handler handler) {
            super(handler);
        }

        @Override
        public final void onChange(boolean selfChange) {
            // Callers without a URI are routed to the two-argument form, which does not look at
            // the URI.
            onChange(selfChange, null);
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            GCMIntentService context = GCMIntentService.this;
            // Selects rows with read=0 and dirty=0; the empty argument array matches a selection
            // with no placeholders.
            Cursor cursor = context.contentResolver
                    .query(AttendeeContract.BroadcastMessageContract.CONTENT_URI,
                            AttendeeContract.BroadcastMessageContract.PROJECTION,
                            " read=0 AND dirty=0 ", new String[]{

                            }, null
                    );

            // With no unread rows nothing is posted and any existing summary is left in place.
            if (cursor != null && cursor.getCount() > 0) {
                int unreadMsgCount = cursor.getCount();
                cursor.moveToFirst();
                Intent resultIntent = null;

                // Several unread messages open HomeActivity with the messages flag; exactly one
                // opens MessageViewActivity for that message's uid.
                if (unreadMsgCount != 1) {
                    resultIntent = new Intent(context, HomeActivity.class);

                    resultIntent.putExtra("messages", true);
                } else if (unreadMsgCount == 1) {
                    resultIntent = new Intent(context, MessageViewActivity.class);
                    resultIntent.putExtra("uid", cursor.getString(cursor
                            .getColumnIndex("uid")));

                }
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The unread count is the request code, so for example 3 unread and 4 unread
                // produce separate PendingIntents rather than one updated in place.
                PendingIntent resultPendingIntent = PendingIntent
                        .getActivity(context, unreadMsgCount, resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                Resources res = context.getResources();
                // The package is read from a known resource id so getIdentifier searches the
                // package that owns the resources; a result of 0 means no drawable named
                // icon_notification exists there, and the generic icon is chosen.
                String packageName = res.getResourcePackageName(R.id.used_for_package_name_retrieval);
                int iconId;
                iconId = res.getIdentifier("icon_notification", "drawable", packageName);
                if (iconId == 0) {
                    iconId = R.drawable.icon_notification_generic;
                } else {
                    iconId = R.drawable.icon_notification;
                }
                // With one message the subject is that message's subject; otherwise it is a count
                // such as "5 new messages".
                String subject = unreadMsgCount == 1 ? cursor
                        .getString(cursor
                                .getColumnIndex("subject"))
                        : unreadMsgCount + " new messages";

                // get the application name
                String appName = getResources().getString(R.string.app_name);

                Notification baseNotification = null;

                // Jelly Bean and later get an expanded inbox style that lists every unread
                // subject.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setContentTitle(appName)
                            .setContentText(subject);
                    builder.setNumber(unreadMsgCount);
                    builder = builder.setTicker(subject)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setOnlyAlertOnce(true)
                            .setSmallIcon( iconId);
                    builder.setContentIntent(resultPendingIntent);
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    builder = builder.setAutoCancel(true);


                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        builder.setSmallIcon(R.drawable.gen_show_notification_icon);
                        builder.setColor(context.getResources().getColor(R.color.primary_color));
                    }else {
                        builder.setSmallIcon(R.drawable.icon_notification);
                    }
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_icon));

                    NotificationCompat.InboxStyle bigInbox = new NotificationCompat.InboxStyle(builder)
                            .setBigContentTitle(appName);

                    // Each unread row adds one line with newlines turned into spaces so a subject
                    // stays on one line; for 3 rows, positions 0 to 2 are read.
                    for (int i = 0; i < unreadMsgCount; i++) {
                        if (cursor.moveToPosition(i)) {
                            String message = cursor.getString(cursor.getColumnIndex("subject"));
                            String formattedMessage = message.replaceAll("\n", " ");
                            bigInbox.addLine(formattedMessage);
                        }
                    }

                    // Closed after the last read; the else branch at the end closes a cursor that
                    // had no rows.
                    cursor.close();

                    baseNotification = bigInbox.build();

                } else {
                    // Below Jelly Bean a plain notification with count, sound and vibration is
                    // built; the builder's setters return the same object, so settings made
                    // through configured and through builder apply to one builder.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    NotificationCompat.Builder configured = builder
                            .setContentTitle(appName)
                            .setContentText(subject)
                            .setTicker(subject);
                    configured.setNumber(unreadMsgCount);
                    configured = configured.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                            .setOnlyAlertOnce(true)
                            .setSmallIcon( iconId);
                    configured.setContentIntent(resultPendingIntent);
                    configured.getNotification();

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        builder.setSmallIcon(R.drawable.gen_show_notification_icon);
                    }else {
                        builder.setSmallIcon(R.drawable.icon_notification);
                    }
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_icon));
                    builder.setColor(context.getResources().getColor(R.color.primary_color));
                    baseNotification = builder.getNotification();

                }

                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(NOTIFICATION_SERVICE);

                // The fixed id 101 makes each rebuild replace the previous summary instead of
                // adding another notification.
                mNotificationManager.notify(101, baseNotification);
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Hands out increasing ids starting at 1, safe across threads through an AtomicInteger; the
     * counter is static, so ids are unique only within one process and start from 1 again after
     * the process restarts.
     */
    static final
    public class NotificationIdGenerator{
        private final static AtomicInteger idCounter = new AtomicInteger(0);
        static public int nextId() {
            return idCounter.incrementAndGet();
        }
    }

}
