/*
 * Bridges the app's Socket.IO chat connection with the local chat content provider and with a
 * bound client that talks to it through Messenger messages. In onStartCommand it attaches
 * listeners to the socket and sends c_adduser. Server events are then parsed into EventInfo
 * objects, written to the provider by saveMessages or updateMessageStatus in batches, and
 * announced to the client through dispatchMessage. Client messages handled by IncomingHandler, and
 * local broadcasts handled by chatEventReceiver, trigger outgoing emits: typing, pending sends,
 * read receipts, online-list refreshes and room joins. The static contentResolver, replyMessenger
 * and pendingOperations are shared by all of these paths, and onCreate must assign contentResolver
 * before any of them runs.
 */
package com.dranovio.attendee;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.model.ChatEvent;
import com.dranovio.attendee.model.EventInfo;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessengerService extends Service {

    /**
     * Its binder is what onBind returns, so every Message a bound client sends arrives in
     * IncomingHandler. The handler is built without an explicit Looper, so it runs on the looper
     * of the thread that constructs the service.
     */
    Messenger messenger = new Messenger(new IncomingHandler());
    /**
     * Never assigned anywhere in this class, so onStartCommand returns the int default 0, which is
     * Service.START_STICKY_COMPATIBILITY.
     */
    int startFlags;
    /**
     * Server event names that onStartCommand attaches listeners to and onDestroy detaches them
     * from. onlineStatusEvent carries two listeners, onlineStatusListener and userStatusListener.
     */
    public final String onlineStatusEvent = "s_onlinestatus",
            addUserEvent = "s_adduser",
            updateOnlineListEvent = "s_updateOnlineList",
            messageEvent = "s_message",
            typingEvent = "s_typing",
            deliveryStatusEvent = "s_deliverystatus";
    /**
     * Replaced by IncomingHandler with the replyTo of every message a client sends, so the most
     * recent sender receives all later updates. It stays null until the first client message
     * arrives, and it becomes null again if a message arrives without replyTo.
     */
    static Messenger replyMessenger;

    /**
     * Handler on the main looper whose handleMessage is empty. Messages posted to it by
     * dispatchMessage are consumed and have no further effect.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Delivers a status update to the bound client. With no client recorded, only code 111 (new
     * messages saved) is turned into a code 114 message carrying a text and posted to mainHandler,
     * and every other code is dropped. If the client's process has died, send throws
     * RemoteException, which is printed, and the update is lost.
     */
    private static void dispatchMessage(Message message) {
        try {
            if (replyMessenger == null) {
                if (message.what == 111) {
                    mainHandler.obtainMessage(114, "New message received").sendToTarget();
                }
            } else {
                // The client receives its own messenger back as replyTo on every update sent to
                // it.
                message.replyTo = replyMessenger;
                replyMessenger.send(message);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }


    /**
     * Runs on both "connect" and "reconnect". After either one the service starts again from a
     * known state: the online set is cleared, the client is told, the user is registered again
     * with every room, and outgoing messages that are still unsent are pushed again.
     */
    private Emitter.Listener reconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String message = "Server reconnect***********";

            Log.e("listCycleState", message);

            // The server's online list is unknown at this point. The set stays empty until
            // addUserAck fills it again from the c_adduser reply, and code 116 makes the client
            // redraw in the meantime.
            AttendeeApp.setFavoriteIds(new ArrayList<String>());
            Message update = new Message();
            update.what = 116;
            dispatchMessage(update);

            //send adduser event when reconnect
            registerUser();


            // Selects rows still marked pending and flagged needsToSync=1, ordered by sentDate so
            // the server receives them in the order they were written. The same query is used by
            // case 111 in IncomingHandler.
            ArrayList<EventInfo> pendingMessages = new ArrayList<>();
            Cursor cursor = contentResolver.query(AttendeeContract.ChatMessageContract.CONTENT_URI,
                    AttendeeContract.ChatMessageContract.PROJECTION,
                    "status=? AND needsToSync=?",
                    new String[]{(AppConstants.ChatConstants.STATUS_PENDING - 1) + "", "1"},
                    "sentDate");
            // A null cursor skips the resend entirely. The cursor is closed only on the non-null
            // branch, and it is closed after sendMessages, which may have re-keyed rows through
            // the resolver in the meantime.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        if (cursor.moveToPosition(i)) {
                            pendingMessages.add(new EventInfo(cursor.getString(cursor.getColumnIndex("chatId")), cursor.getString(cursor.getColumnIndex("fromUserId")), cursor.getString(cursor.getColumnIndex("toUserId")),
                                    cursor.getString(cursor.getColumnIndex("message")), cursor.getInt(cursor.getColumnIndex("status")), cursor.getLong(cursor.getColumnIndex("sentDate")), cursor.getString(cursor.getColumnIndex("listId"))));
                        }
                    }
                    //send pending messages to server
                    sendMessages("c_message", pendingMessages);
                }
                cursor.close();
            }
        }
    };

    /**
     * Attached for both connect_error and connect_timeout. It only empties the online set and
     * tells the client with code 116. Reconnecting is left to the socket, and reconnectListener
     * refills the state when the socket comes back.
     */
    private Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            AttendeeApp.setFavoriteIds(new ArrayList<String>());
            Message update = new Message();
            update.what = 116;
            dispatchMessage(update);
        }
    };

    /**
     * Empty listener on the same event as userStatusListener. Only userStatusListener has any
     * effect.
     */
    private Emitter.Listener onlineStatusListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
        }
    };


    /**
     * Only logs the server's reply to c_adduser. The reply is read by addUserAck instead.
     */
    private Emitter.Listener addUserListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Assumes the first argument is a JSONObject; any other type throws ClassCastException
            // here. A reply without isAddedSuccessfully throws JSONException, which is printed,
            // and logging still happens.
            JSONObject response = (JSONObject) args[0];
            try {
                response.getBoolean("isAddedSuccessfully");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String message = "successLogin***********";
            message += response.toString();

            Log.e("listCycleState", message);
        }
    };

    /**
     * Replaces the whole online set with the server's list, then sends code 116. For example
     * ["u1","u2"] leaves exactly u1 and u2 online.
     */
    private Emitter.Listener onlineUsersListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONArray onlineArr = (JSONArray) args[0];
            // An anonymous TypeToken subclass keeps the generic type List<String> at runtime, so
            // Gson builds a list of strings rather than a raw list.
            Type listType = new TypeToken<List<String>>() {
            }.getType();
            List<String> onlineUsers = new Gson().fromJson(onlineArr.toString(), listType);
            AttendeeApp.setFavoriteIds(onlineUsers);
            Message update = new Message();
            update.what = 116;
            dispatchMessage(update);

            String message = "Online Users***********";
            message += onlineArr.toString();

            Log.e("listCycleState", message);
        }
    };

    /**
     * Applies a change for a single user rather than replacing the whole list. A status of 1 adds
     * the user to the set and any other value removes them; for example {"userId":"u7","status":0}
     * removes u7. Code 116 is sent only when userId is non-empty, and arguments that are not a
     * JSONObject are ignored.
     */
    private Emitter.Listener userStatusListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args[0] instanceof JSONObject) {
                JSONObject userStatus = (JSONObject) args[0];
                try {
                    String userId = (String) userStatus.get("userId");
                    // The cast requires status to arrive as a JSON integer. A string or double
                    // value throws ClassCastException, which the JSONException handler does not
                    // catch.
                    int status = (int) userStatus.get("status");
                    if (!TextUtils.isEmpty(userId)) {
                        if (status == 1)
                            AttendeeApp.addFavoriteId(userId);
                        else
                            AttendeeApp.removeFavoriteId(userId);
                        Message update = new Message();
                        update.what = 116;
                        dispatchMessage(update);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Handles live incoming messages. For each one, the sender's normalized id must match a
     * connectionUid in MyConnectionContract. That row's uid, run through encodeListId, gives the
     * chat list the message belongs to. Messages from senders with no connection row are dropped,
     * and so are messages whose raw target is not the local user's encoded uid. The messages that
     * remain are saved, and saveMessages also acknowledges their delivery to the server.
     */
    private Emitter.Listener messageListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONArray msgArr = (JSONArray) args[0];
            try {
                ArrayList<EventInfo> incomingMessages = new ArrayList<>();
                for (int i = 0; i < msgArr.length(); i++) {
                    JSONObject userMessage = (JSONObject) msgArr.get(i);
                    String from = ImageLoader.normalizeUserId(userMessage.getString("source"));
                    ImageLoader.normalizeUserId(userMessage.getString("target"));
                    Cursor cursor = contentResolver.query(AttendeeContract.MyConnectionContract.CONTENT_URI,
                            AttendeeContract.MyConnectionContract.PROJECTION,
                            "connectionUid=?",
                            new String[]{from},
                            null);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            if (cursor.moveToFirst()) {
                                String uid = cursor.getString(cursor.getColumnIndex("uid"));
                                String listId = ImageLoader.encodeListId(uid);
                                EventInfo info = new EventInfo(userMessage.getString("chatId"),
                                        userMessage.getString("source"),
                                        userMessage.getString("target"),
                                        userMessage.getString("message"),
                                        AppConstants.ChatConstants.STATUS_RECEIVED - 1,
                                        userMessage.getLong("sentDate"),
                                        listId);
                                // The sender's sentDate and the local arrival time are kept apart:
                                // endTime later becomes receivedDate and also the chat list's
                                // createDate.
                                info.endTime = System.currentTimeMillis();//received date same as system date
                                // visibility becomes the isMine column in saveMessages, so 0 marks
                                // these rows as written by the peer. status becomes needsToSync,
                                // so 0 means nothing about these rows has to be sent again.
                                info.visibility = 0;
                                info.status = 0;
                                // Compares the raw target as sent by the server, not its
                                // normalized form, against the encoded local uid.
                                if (info.description.equals(ImageLoader.encodeUserId(AttendeeApp.getAttendeeUid()))) {
                                    incomingMessages.add(info);
                                }
                            }
                        }
                        cursor.close();
                    }
                }
                // saveMessages reads the list's first element, so it must only be called with a
                // non-empty list.
                if (incomingMessages.size() > 0)
                    saveMessages(incomingMessages);
                // The history flag is set whenever the server sent at least one message, even if
                // every message was filtered out above.
                if (msgArr.length() > 0)
                    AttendeeApp.markChatHistoryEnabled();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Typing notices are not stored. Each one is turned into a ChatEvent with normalized ids and
     * passed to the client as code 112 in Message.obj.
     */
    private Emitter.Listener typingListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject typingArr = (JSONObject) args[0];
            try {
                ChatEvent typingEvent = new ChatEvent(ImageLoader.normalizeUserId(typingArr.getString("source")),
                        ImageLoader.normalizeUserId(typingArr.getString("target")),
                        typingArr.getInt("status"),
                        typingArr.getString("room"));
                Message update = new Message();
                update.obj = typingEvent;
                update.what = 112;
                dispatchMessage(update);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The server reports new statuses for messages this device sent. Each entry becomes an update
     * keyed by chatId that writes the server's status and sets needsToSync to 0. The broad
     * Exception handler also catches cast failures, so a malformed entry aborts the whole batch
     * before any row is written.
     */
    private Emitter.Listener deliveryStatusListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONArray deliveryArr = (JSONArray) args[0];
            try {
                ArrayList<EventInfo> events = new ArrayList<>();
                for (int i = 0; i < deliveryArr.length(); i++) {
                    JSONObject deliverStatus = (JSONObject) deliveryArr.get(i);
                    EventInfo info = new EventInfo(deliverStatus.getString("chatId"), deliverStatus.getString("source"), deliverStatus.getString("target"),
                            "", deliverStatus.getInt("status"), deliverStatus.getLong("sentDate"), "");
                    info.status = 0;
                    info.endTime = System.currentTimeMillis();
                    events.add(info);
                }
                MessengerService.this.updateMessageStatus(events);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Reply to c_adduser. It clears the restart flag, so later registrations omit newUser,
     * replaces the online set, and then rebuilds history from messageList. For each message the
     * peer is whichever side is not the local user: if source is the local uid, the connection row
     * is looked up by target and the message is marked as the user's own (visibility 1); otherwise
     * the row is looked up by source and visibility is 0.
     */
    Ack addUserAck = new Ack() {
        @Override
        public void call(Object... args) {
            JSONObject response = (JSONObject) args[0];
            try {
                AttendeeApp.setChatRestartFlag(false);
                // getJSONArray throws instead of returning null, so a reply without onlineUsers
                // jumps to the catch block and skips messageList as well.
                JSONArray onlineUsersJsonArr = response.getJSONArray("onlineUsers");//get online users to chatflow
                if (onlineUsersJsonArr != null) {
                    Type listType = new TypeToken<List<String>>() {
                    }.getType();
                    List<String> onlineUsers = new Gson().fromJson(onlineUsersJsonArr.toString(), listType);
                    AttendeeApp.setFavoriteIds(onlineUsers);
                    Message update = new Message();
                    update.what = 116;
                    dispatchMessage(update);
                }
                JSONArray incomingMessages = response.getJSONArray("messageList");
                if (incomingMessages != null && incomingMessages.length() > 0) {
                    ArrayList<EventInfo> incomingEvents = new ArrayList<>();
                    for (int i = 0; i < incomingMessages.length(); i++) {
                        JSONObject userMessage = (JSONObject) incomingMessages.get(i);
                        String from = ImageLoader.normalizeUserId(userMessage.getString("source"));
                        String to = ImageLoader.normalizeUserId(userMessage.getString("target"));

                        Cursor cursor = from.equals(AttendeeApp.getAttendeeUid()) ? contentResolver.query(AttendeeContract.MyConnectionContract.CONTENT_URI,
                                AttendeeContract.MyConnectionContract.PROJECTION,
                                "connectionUid=?",
                                new String[]{to},
                                null) : contentResolver.query(AttendeeContract.MyConnectionContract.CONTENT_URI,
                                AttendeeContract.MyConnectionContract.PROJECTION,
                                "connectionUid=?",
                                new String[]{from},
                                null);
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                if (cursor.moveToFirst()) {
                                    String uid = cursor.getString(cursor.getColumnIndex("uid"));
                                    String listId = ImageLoader.encodeListId(uid);

                                    EventInfo info = new EventInfo(userMessage.getString("chatId"), userMessage.getString("source"), userMessage.getString("target"),
                                            userMessage.getString("message"), userMessage.getInt("status"), userMessage.getLong("sentDate"), listId);
                                    if (from.equals(AttendeeApp.getAttendeeUid())) {
                                        info.visibility = 1;
                                    } else {
                                        info.visibility = 0;
                                    }
                                    // For history, receivedDate is set to the sender's sentDate
                                    // rather than the local time, so every replayed message
                                    // carries its original timestamp.
                                    info.endTime = userMessage.getLong("sentDate");
                                    info.status = 0;
                                    incomingEvents.add(info);
                                }
                            }
                            cursor.close();
                        }
                    }
                    if (incomingEvents.size() > 0)
                        saveMessages(incomingEvents);
                    // Evaluated only when messageList was non-empty, so a reply without history
                    // leaves the flag untouched.
                    if (response.length() > 0)
                        AttendeeApp.markChatHistoryEnabled();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reply to c_joinRooms; nothing is done with it.
     */
    Ack joinRoomsAck = new Ack() {
        @Override
        public void call(Object... args) {
        }
    };

    /**
     * Reply to c_message. The server returns one entry per accepted message, with its status and
     * receivedDate. Those values, with needsToSync set to 0, are written back by chatId, so rows
     * sent successfully no longer match the pending query. A null array changes nothing.
     */
    Ack messageAck = new Ack() {
        @Override
        public void call(Object... args) {
            JSONArray received = (JSONArray) args[0];
            if (received != null) {
                try {
                    ArrayList<EventInfo> sentEvents = new ArrayList<>();
                    for (int i = 0; i < received.length(); i++) {
                        JSONObject deliverStatus = (JSONObject) received.get(i);
                        EventInfo info = new EventInfo(deliverStatus.getString("chatId"), deliverStatus.getString("source"), deliverStatus.getString("target"),
                                "", deliverStatus.getInt("status"), deliverStatus.getLong("receivedDate"), "");
                        info.status = 0;
                        info.endTime = System.currentTimeMillis();//received date for client sent messages
                        sentEvents.add(info);
                    }
                    MessengerService.this.updateMessageStatus(sentEvents);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Reply to c_deliverystatus; nothing is done with it.
     */
    Ack deliveryAck = new Ack() {
        @Override
        public void call(Object... args) {
        }
    };

    /**
     * Reply to c_updateOnlineList. Like onlineUsersListener, it replaces the whole online set and
     * sends code 116 to the client.
     */
    Ack updateOnlineListAck = new Ack() {
        @Override
        public void call(Object... args) {
            JSONArray onlineUsers = (JSONArray) args[0];
            Type listType = new TypeToken<List<String>>() {
            }.getType();
            List<String> onlineUserList = new Gson().fromJson(onlineUsers.toString(), listType);
            AttendeeApp.setFavoriteIds(onlineUserList);
            Message update = new Message();
            update.what = 116;
            dispatchMessage(update);
        }
    };


    /**
     * Handles the requests a bound client sends. The reply target is recorded before the switch,
     * so even codes that send nothing back, or codes the switch does not handle, redirect later
     * updates to this sender.
     */
    final class IncomingHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            replyMessenger = msg.replyTo;
            switch (msg.what) {
                // The bundle must carry a ChatEvent parcelable under "rec". Without it,
                // typingEvent is null and reading its fields throws NullPointerException. The
                // typing state is emitted with no ack.
                case 112:
                    ChatEvent typingEvent = bundle.getParcelable("rec");
                    JSONObject typing = new JSONObject();
                    try {
                        typing.put("source", typingEvent.source);
                        typing.put("target", typingEvent.target);
                        typing.put("status", typingEvent.status);
                        typing.put("room", typingEvent.room);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AttendeeApp.getMessenger().emit("c_typing", typing);
                    break;

                // The same resend that reconnectListener performs, started by the client. Rows
                // stay pending until messageAck updates them, so calling this twice before the
                // server answers sends the same rows twice.
                case 111:
                    {
                        Cursor cursor = contentResolver.query(AttendeeContract.ChatMessageContract.CONTENT_URI,
                                AttendeeContract.ChatMessageContract.PROJECTION,
                                "status=? AND needsToSync=?",
                                new String[]{(AppConstants.ChatConstants.STATUS_PENDING - 1) + "", "1"},
                                "sentDate");
                        if (cursor != null) {
                            ArrayList<EventInfo> pendingMessages = new ArrayList<>();
                            if (cursor.getCount() > 0) {
                                for (int i = 0; i < cursor.getCount(); i++) {
                                    if (cursor.moveToPosition(i)) {
                                        pendingMessages.add(new EventInfo(cursor.getString(cursor.getColumnIndex("chatId")), cursor.getString(cursor.getColumnIndex("fromUserId")), cursor.getString(cursor.getColumnIndex("toUserId")),
                                                cursor.getString(cursor.getColumnIndex("message")), cursor.getInt(cursor.getColumnIndex("status")), cursor.getLong(cursor.getColumnIndex("sentDate")), cursor.getString(cursor.getColumnIndex("listId"))));
                                    }
                                }
                                //send pending messages to server
                                sendMessages("c_message", pendingMessages);
                            }
                            cursor.close();
                        }
                    }
                    break;
                // Asks the server for the current online list. The answer arrives in
                // updateOnlineListAck, which replaces the set and sends code 116 back to the
                // client.
                case 116:
                    JSONObject updateOnlineListObj = new JSONObject();
                    try {
                        updateOnlineListObj.put("source", ImageLoader.encodeUserId(AttendeeApp.getAttendeeUid()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AttendeeApp.getMessenger().emit("c_updateOnlineList", updateOnlineListObj, updateOnlineListAck);
                    break;
                // Marks a conversation as read. "rec" holds the peer's user id, which is encoded
                // before being matched against fromUserId, and "conId" holds the list id, which is
                // encoded before being matched against listId. Only rows still in the received
                // state are selected, newest receivedDate first. Each row gets the read status and
                // needsToSync 0 and keeps its receivedDate. The rows are updated locally first and
                // then reported to the server with c_deliverystatus.
                case 113:
                    String msgId = bundle.getString("rec"),
                            listId = bundle.getString("conId");
                    AttendeeApp.getAttendeeUid();
                    msgId = ImageLoader.encodeUserId(msgId);
                    Cursor cursor = contentResolver.query(AttendeeContract.ChatMessageContract.CONTENT_URI,
                            AttendeeContract.ChatMessageContract.PROJECTION,
                            "listId=? AND fromUserId=? AND status=?",
                            new String[]{ImageLoader.encodeListId(listId), msgId, (AppConstants.ChatConstants.STATUS_RECEIVED - 1) + ""},
                            "receivedDate DESC");
                    ArrayList<EventInfo> pendingMessages = new ArrayList<>();
                    if (cursor != null && cursor.getCount() > 0) {
                        for (int i = 0; i < cursor.getCount(); i++) {
                            if (cursor.moveToPosition(i)) {
                                EventInfo info = new EventInfo(cursor.getString(cursor.getColumnIndex("chatId")), cursor.getString(cursor.getColumnIndex("fromUserId")),
                                        cursor.getString(cursor.getColumnIndex("toUserId")), cursor.getString(cursor.getColumnIndex("message")),
                                        cursor.getInt(cursor.getColumnIndex("status")), cursor.getLong(cursor.getColumnIndex("sentDate")),
                                        cursor.getString(cursor.getColumnIndex("listId")));
                                // transparency is what updateMessageStatus writes to the status
                                // column and what sendMessages sends as "status".
                                info.transparency = AppConstants.ChatConstants.STATUS_READ - 1;
                                info.endTime = cursor.getLong(cursor.getColumnIndex("receivedDate"));
                                info.status = 0;
                                pendingMessages.add(info);
                            }
                        }
                        //mark messages received
                        MessengerService.this.updateMessageStatus(pendingMessages);

                        MessengerService.this.sendDeliveryStatus(pendingMessages);
                    }
                    if (cursor != null)
                        cursor.close();
                    break;
                // Joins the rooms of a single list named by "chatListId". Each row yields
                // {oldRoom, newRoom}, with a null oldRoom sent as an empty string. If no row
                // matches, an empty array is still emitted.
                case 117:
                    String scribeListId = bundle.getString("chatListId");
                    JSONArray legitimateUser = new JSONArray();
                    try {
                        Cursor cursorCheckScribeListId = contentResolver.query(AttendeeContract.ChatListContract.CONTENT_URI,
                                AttendeeContract.ChatListContract.PROJECTION,
                                "listId=? ",
                                new String[]{scribeListId},
                                null);
                        if (cursorCheckScribeListId != null) {
                            cursorCheckScribeListId.moveToFirst();
                            for (int index = 0; index < cursorCheckScribeListId.getCount(); index++) {
                                if (cursorCheckScribeListId.moveToPosition(index)) {
                                    JSONObject object = new JSONObject();
                                    object.put("oldRoom", cursorCheckScribeListId.getString(cursorCheckScribeListId.getColumnIndex("oldRoom")) != null ? cursorCheckScribeListId.getString(cursorCheckScribeListId.getColumnIndex("oldRoom")) : "");
                                    object.put("newRoom", cursorCheckScribeListId.getString(cursorCheckScribeListId.getColumnIndex("listId")));
                                    legitimateUser.put(object);
                                }
                            }
                            cursorCheckScribeListId.close();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AttendeeApp.getMessenger().emit("c_joinRooms", legitimateUser, joinRoomsAck);
                    break;
                // Same payload as case 117, but built from every chat list row in createDate
                // order. It matches the rooms array that registerUser sends.
                case 118:
                    JSONArray legitimateChatRoom = new JSONArray();
                    try {
                        Cursor cursorCheckAllLists = contentResolver.query(AttendeeContract.ChatListContract.CONTENT_URI,
                                AttendeeContract.ChatListContract.PROJECTION,
                                null, new String[0],
                                "createDate");
                        if (cursorCheckAllLists != null) {
                            cursorCheckAllLists.moveToFirst();
                            for (int index = 0; index < cursorCheckAllLists.getCount(); index++) {
                                if (cursorCheckAllLists.moveToPosition(index)) {
                                    JSONObject object = new JSONObject();
                                    object.put("oldRoom", cursorCheckAllLists.getString(cursorCheckAllLists.getColumnIndex("oldRoom")) != null ? cursorCheckAllLists.getString(cursorCheckAllLists.getColumnIndex("oldRoom")) : "");
                                    object.put("newRoom", cursorCheckAllLists.getString(cursorCheckAllLists.getColumnIndex("listId")));
                                    legitimateChatRoom.put(object);
                                }
                            }
                            cursorCheckAllLists.close();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AttendeeApp.getMessenger().emit("c_joinRooms", legitimateChatRoom, joinRoomsAck);
                    break;
                // Registers the user again with the current rooms, without setting the restart
                // flag.
                case 119:
                    registerUser();
                    break;
            }
        }
    }

    /**
     * Shared by every saveMessages call. It is filled and then cleared within a single call, and
     * it must be empty when a call starts, because anything left in it would be applied again in
     * the next batch.
     */
    static ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
    /**
     * Assigned in onCreate from the application context. Every query, update and batch in the
     * service goes through it.
     */
    private static ContentResolver contentResolver;

    /**
     * s is the event name. c_message gets messageAck, and any other name gets deliveryAck. An
     * empty list emits nothing. Only c_message rewrites the stored chatId after a placeholder has
     * been replaced; other events send the rewritten id but leave the rows unchanged.
     */
    private void sendMessages(String s, ArrayList<EventInfo> pendingMessages) {
        JSONArray jsonArray = new JSONArray();
        if (pendingMessages.size() > 0) {
            for (EventInfo eventI : pendingMessages) {
                JSONObject obj = new JSONObject();
                try {
                    // Before the socket has an id, ids are sent exactly as stored, placeholder
                    // text included.
                    if(AttendeeApp.getMessenger().id() != null) {
                        String oldId = eventI.eventId;
                        // Every occurrence of "null" in the id is replaced with the socket id. For
                        // example, with socket id "abc", "null-5" becomes "abc-5". The row stored
                        // under "null-5" is then re-keyed to "abc-5", so later status updates by
                        // chatId find it.
                        eventI.eventId = eventI.eventId.replace("null", AttendeeApp.getMessenger().id());
                        if (s.equals("c_message") && !oldId.equals(eventI.eventId)) {
                            ContentValues idValues = new ContentValues();
                            idValues.put("chatId", eventI.eventId);
                            contentResolver.update(AttendeeContract.ChatMessageContract.buildChatIdUri(oldId), idValues, null, null);
                        }
                    }
                    obj.put("chatId", eventI.eventId);
                    obj.put("room", eventI.timeZoneId);
                    obj.put("source", eventI.title);
                    obj.put("target", eventI.description);
                    obj.put("message", eventI.location);
                    // Status and receivedDate are only included above 1. A transparency of 2 adds
                    // both fields, while 0 or 1 sends only id, room, parties, text and sentDate.
                    if (eventI.transparency > 1) {
                        obj.put("status", eventI.transparency);
                        obj.put("receivedDate", eventI.endTime);
                    }
                    obj.put("sentDate", eventI.startTime);
                    jsonArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (s.equals("c_message"))
                AttendeeApp.getMessenger().emit(s, jsonArray, messageAck);
            else
                AttendeeApp.getMessenger().emit(s, jsonArray, deliveryAck);
        }
    }

    /**
     * Builds one update per event, keyed by its chatId URI, that writes transparency to status and
     * status to needsToSync. All updates are applied as a single batch, followed by one change
     * notification. Code 115 is sent to the client even for an empty list or a failed batch.
     * synchronized serializes calls from socket callbacks and from the handler on this instance.
     */
    private synchronized void updateMessageStatus(ArrayList<EventInfo> sentEvents) {
        ArrayList<ContentProviderOperation> bulkOperations = new ArrayList<>();
        for (EventInfo eventInfo : sentEvents) {
            ContentValues ordinaryMsgValues = new ContentValues();
            ordinaryMsgValues.put("status", eventInfo.transparency);
            ordinaryMsgValues.put("needsToSync", eventInfo.status);
            bulkOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.ChatMessageContract.buildChatIdUri(eventInfo.eventId)).withValues(ordinaryMsgValues).build());
        }
        if (bulkOperations.size() > 0) {
            try {
                // If the batch throws, the exception is printed, the list is still cleared and
                // observers are still notified, so callers cannot tell that the write failed.
                contentResolver.applyBatch("com.dranovio.csattendee.e685a", bulkOperations);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
            bulkOperations.clear();
            contentResolver.notifyChange(AttendeeContract.ChatMessageContract.CONTENT_URI, null, false);
        }

        Message update = new Message();
        update.what = 115;
        dispatchMessage(update);
    }

    /**
     * Builds and emits the c_adduser payload: the encoded local uid, the platform, newUser true
     * only while the restart flag is set, and every chat list as {oldRoom, newRoom} in createDate
     * order. A JSONException stops the payload from being filled in further, but the partly built
     * object is still emitted.
     */
    private void registerUser() {
        JSONObject user = new JSONObject();
        try {
            user.put("userId", ImageLoader.encodeUserId(AttendeeApp.getAttendeeUid()));
            user.put("platform", "Android");
            if (AttendeeApp.isChatRestartFlag())
                user.put("newUser", true);
            JSONArray legitimateChatRoom = new JSONArray();
            Cursor cursorCheckAllLists = contentResolver.query(AttendeeContract.ChatListContract.CONTENT_URI,
                    AttendeeContract.ChatListContract.PROJECTION,
                    null, new String[0],
                    "createDate");
            if (cursorCheckAllLists != null) {
                cursorCheckAllLists.moveToFirst();
                for (int index = 0; index < cursorCheckAllLists.getCount(); index++) {
                    if (cursorCheckAllLists.moveToPosition(index)) {
                        JSONObject object = new JSONObject();
                        object.put("oldRoom", cursorCheckAllLists.getString(cursorCheckAllLists.getColumnIndex("oldRoom")) != null ? cursorCheckAllLists.getString(cursorCheckAllLists.getColumnIndex("oldRoom")) : "");
                        object.put("newRoom", cursorCheckAllLists.getString(cursorCheckAllLists.getColumnIndex("listId")));
                        legitimateChatRoom.put(object);
                    }
                }
                cursorCheckAllLists.close();
            }
            user.put("rooms", legitimateChatRoom);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AttendeeApp.getMessenger().emit("c_adduser", user, addUserAck);
    }

    /**
     * Delivery receipts share sendMessages with outgoing messages. Only the event name differs,
     * and that name selects deliveryAck.
     */
    private void sendDeliveryStatus(ArrayList<EventInfo> eventInfoArrayList) {
        //send delivery status messages to server
        sendMessages("c_deliverystatus", eventInfoArrayList);
    }

    /**
     * Sends delivery receipts for the batch first, then stages changes in pendingOperations and
     * applies them as a single provider batch. Each message upserts its chat list row, setting
     * createDate to the message's endTime and status to 1, and is inserted only if no row with
     * that chatId exists yet. Code 111 is then sent with the first event in obj. A message whose
     * chat list query returns a null cursor is skipped entirely.
     */
    public final void saveMessages(ArrayList<EventInfo> eventInfoArrayList) {
        //send delivery status messages to server
        sendMessages("c_deliverystatus", eventInfoArrayList);
        ArrayList<String> queuedListIds = new ArrayList<>();
        for (EventInfo eventInfo : eventInfoArrayList) {
            Cursor chatListCursor = contentResolver.query(AttendeeContract.ChatListContract.CONTENT_URI,
                    AttendeeContract.ChatListContract.PROJECTION,
                    "listId=? ",
                    new String[]{eventInfo.timeZoneId},
                    null);
            if (chatListCursor != null) {
                // update or insert the chat list entry of this message
                ContentValues listValues = new ContentValues();
                listValues.put("listId", eventInfo.timeZoneId);
                // With two messages for the same list, the later one in the batch decides the
                // list's final createDate.
                listValues.put("createDate", eventInfo.endTime);//updating to last message date
                listValues.put("status", 1);
                // Exactly one matching list row, or an insert already queued in this call, means
                // update. Otherwise zero rows, or more than one, means insert.
                if (chatListCursor.getCount() == 1 || queuedListIds.contains(eventInfo.timeZoneId)) {
                    pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.ChatListContract.buildListIdUri(eventInfo.timeZoneId)).withValues(listValues).build());
                } else {
                    pendingOperations.add(ContentProviderOperation.newInsert(AttendeeContract.ChatListContract.buildListIdUri(eventInfo.timeZoneId)).withValues(listValues).build());
                    queuedListIds.add(eventInfo.timeZoneId);
                }

                /*insert the message only if it is not stored yet, never update*/
                ContentValues messageValues = new ContentValues();
                messageValues.put("chatId", eventInfo.eventId);
                messageValues.put("fromUserId", eventInfo.title);
                messageValues.put("toUserId", eventInfo.description);
                messageValues.put("listId", eventInfo.timeZoneId);
                messageValues.put("message", eventInfo.location);
                messageValues.put("isMine", false);
                messageValues.put("sentDate", eventInfo.startTime);
                messageValues.put("isMine", eventInfo.visibility);
                messageValues.put("receivedDate", eventInfo.endTime);
                messageValues.put("status", eventInfo.transparency);
                messageValues.put("needsToSync", eventInfo.status);

                // The check runs against the provider before the batch is applied, so duplicate
                // chatIds within one call would both be queued for insert.
                Cursor messageCursor = contentResolver.query(AttendeeContract.ChatMessageContract.CONTENT_URI,
                        AttendeeContract.ChatMessageContract.PROJECTION,
                        "chatId=? ",
                        new String[]{eventInfo.eventId},
                        null);
                if (messageCursor == null || messageCursor.getCount() <= 0) {
                    pendingOperations.add(ContentProviderOperation.newInsert(AttendeeContract.ChatMessageContract.CONTENT_URI).withValues(messageValues).build());
                }
                if (messageCursor != null)
                    messageCursor.close();
                chatListCursor.close();
            }
        }
        if (pendingOperations.size() > 0) {
            try {
                // If the batch fails, the exception is printed and execution continues: the list
                // is still cleared, observers are notified and the client is told about new
                // messages.
                contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
            pendingOperations.clear();
            contentResolver.notifyChange(AttendeeContract.ChatMessageContract.CONTENT_URI, null, false);
        }
        if (eventInfoArrayList.size() > 0)
            AttendeeApp.markChatHistoryEnabled();
        Message update = new Message();
        // get(0) throws IndexOutOfBoundsException on an empty list. The callers in this file only
        // pass non-empty lists.
        update.obj = eventInfoArrayList.get(0);
        update.what = 111;
        dispatchMessage(update);
    }


    /**
     * Receives local broadcasts with action com.dranovio.attendee.CHAT_EVENTS, selected by the
     * "chatEventType" extra. A missing extra reads as 0 and matches no case. 119 and 118 mirror
     * the handler's cases of the same number. 120 sets the restart flag first, so the registration
     * carries newUser true until addUserAck clears the flag.
     */
    private final BroadcastReceiver chatEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int chatType = intent.getIntExtra("chatEventType", 0);
            JSONArray legitimateChatRoom;
            switch (chatType) {
                case 119:
                    // emit rooms joined information to server
                    registerUser();
                    break;
                case 120:
                    // register again as a new user with the rooms joined
                    AttendeeApp.setChatRestartFlag(true);
                    registerUser();
                    break;
                case 118:
                    //emit rooms joined information to server
                    legitimateChatRoom = new JSONArray();
                    try {
                        Cursor cursorCheckAllLists = contentResolver.query(AttendeeContract.ChatListContract.CONTENT_URI,
                                AttendeeContract.ChatListContract.PROJECTION,
                                null,
                                new String[0],
                                "createDate");
                        if (cursorCheckAllLists != null) {
                            cursorCheckAllLists.moveToFirst();
                            for (int i = 0; i < cursorCheckAllLists.getCount(); i++) {
                                if (cursorCheckAllLists.moveToPosition(i)) {
                                    JSONObject object = new JSONObject();
                                    object.put("oldRoom", cursorCheckAllLists.getString(cursorCheckAllLists.getColumnIndex("oldRoom")) != null ? cursorCheckAllLists.getString(cursorCheckAllLists.getColumnIndex("oldRoom")) : "");
                                    object.put("newRoom", cursorCheckAllLists.getString(cursorCheckAllLists.getColumnIndex("listId")));
                                    legitimateChatRoom.put(object);
                                }
                            }
                            cursorCheckAllLists.close();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AttendeeApp.getMessenger().emit("c_joinRooms", legitimateChatRoom, joinRoomsAck);
                    break;
            }
        }
    };

    /**
     * Assigns the static resolver before anything else can use it, then registers the receiver
     * through AttendeeApp, which onDestroy unregisters.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        IntentFilter chatLogicsFilter = new IntentFilter("com.dranovio.attendee.CHAT_EVENTS");
        AttendeeApp.registerLocalReceiver(chatEventReceiver,chatLogicsFilter);
    }

    /**
     * Listeners are attached on every start command rather than in onCreate. registerUser is
     * emitted before the message, typing and delivery listeners are attached; history arrives in
     * the c_adduser ack rather than through those listeners.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AttendeeApp.getMessenger().on("connect_error", connectErrorListener);
        AttendeeApp.getMessenger().on("connect_timeout", connectErrorListener);

        AttendeeApp.getMessenger().on("connect", reconnectListener);
        AttendeeApp.getMessenger().on("reconnect", reconnectListener);
        AttendeeApp.getMessenger().on(onlineStatusEvent, onlineStatusListener);
        AttendeeApp.getMessenger().on(addUserEvent, addUserListener);

        AttendeeApp.getMessenger().on(updateOnlineListEvent, onlineUsersListener);
        AttendeeApp.getMessenger().on(onlineStatusEvent, userStatusListener);
        //add user
        registerUser();
        AttendeeApp.getMessenger().on(messageEvent, messageListener);
        AttendeeApp.getMessenger().on(typingEvent, typingListener);
        AttendeeApp.getMessenger().on(deliveryStatusEvent, deliveryStatusListener);

        return startFlags;
    }

    /**
     * Detaches each listener by the same instance that was attached and unregisters the broadcast
     * receiver. The shared socket itself is left connected.
     */
    @Override
    public void onDestroy() {
        AttendeeApp.getMessenger().off("connect_error", connectErrorListener);
        AttendeeApp.getMessenger().off("connect_timeout", connectErrorListener);
        AttendeeApp.getMessenger().off("connect", reconnectListener);
        AttendeeApp.getMessenger().off("reconnect", reconnectListener);
        AttendeeApp.getMessenger().off(onlineStatusEvent, onlineStatusListener);
        AttendeeApp.getMessenger().off(addUserEvent, addUserListener);
        AttendeeApp.getMessenger().off(updateOnlineListEvent, onlineUsersListener);
        AttendeeApp.getMessenger().off(onlineStatusEvent, userStatusListener);
        AttendeeApp.getMessenger().off(messageEvent, messageListener);
        AttendeeApp.getMessenger().off(typingEvent, typingListener);
        AttendeeApp.getMessenger().off(deliveryStatusEvent, deliveryStatusListener);
        AttendeeApp.unregisterLocalReceiver(chatEventReceiver);

    }

    /**
     * Returns the superclass default, which is false, so onRebind is not called when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
