/*
 * Shows one chat conversation between the current attendee and one other party. It finds that
 * party from intent extras and local provider tables, loads the conversation's messages through a
 * CursorLoader into a RecyclerView, and talks to MessengerService through a bound Messenger.
 * onCreate copies the receiver, connection and token extras into static fields, onStart binds the
 * service and onStop unbinds it, and isServiceBound gates every outgoing message in sendToService.
 * onActivityCreated runs a background lookup of the contact name, photo and connection status,
 * then on the UI thread sets the title, may hide the input bar, attaches the adapter and starts
 * the loader. Sending writes rows through one applyBatch and forwards the record to the service,
 * whose replies arrive on MessageHandler.
 */
package com.dranovio.attendee.fragments;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dranovio.attendee.AppConstants;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.MessengerService;
import com.dranovio.attendee.model.ChatEvent;
import com.dranovio.attendee.model.EventInfo;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.ConnectionListAction;
import com.dranovio.attendee.ui.AttendeeButton;
import com.dranovio.attendee.ui.FontAwesomeTextView;
import com.dranovio.attendee.util.DateUtils2;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.attendee.util.LogUtil;
import com.dranovio.csattendee.e685a.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object that is cast to
 * Cursor. Every init and restart here uses loader id -1, and onCreateLoader ignores the id it is
 * given.
 */
public class ChatConversationFragment extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks {
    private static final String logTag = LogUtil.prefixTag("ChatConversationFragment");


    /**
     * Static, so every instance of this fragment shares the value and it outlives the screen until
     * onCreate overwrites it from the ReceiverUID extra. When that extra is empty, the background
     * lookup in onActivityCreated fills it from the connection table.
     */
    public static String receiverUid = null;
    /**
     * Static token copied from the "token" extra; it is the fallback key when no contact row
     * matches receiverUid. A local Capture named token in onActivityCreated shadows this field,
     * which is why the lookup qualifies it as ChatConversationFragment.token.
     */
    public static String token = null;
    /**
     * Overwritten in onCreate from the ConUID extra, which sets it to null when the extra is
     * absent; onActivityCreated then finishes the activity. Its encodeListId form is the listId
     * that selects both message rows and chat-list rows.
     */
    public static String connectionUid ="15634321";
    private ContentResolver contentResolver;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; only sendToService uses it,
     * and only after checking isServiceBound.
     */
    Messenger serviceMessenger;
    /**
     * Grows on each send and on each 111 reply; the adapter draws rows from its cursor, not from
     * this list.
     */
    ArrayList<EventInfo> messages = new ArrayList<>();
    EditText messageInput;
    /**
     * Static batch buffer: the send handler adds the chat-list operation and the message insert,
     * applies them together and then clears the buffer.
     */
    static ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();
    Button sendButton;
    ChatAdapter adapter;
    TextView typingStatusText;
    RelativeLayout bottomLayout;
    RecyclerView chatList;
    /**
     * Set as replyTo on every outgoing Message, so the service's replies run on MessageHandler on
     * the thread that created this fragment.
     */
    Messenger replyMessenger = new Messenger(new MessageHandler());
    /**
     * Debounce flag for typing notices: set when a start event is sent and cleared by
     * typingStopTask, so each burst of keystrokes sends one start event.
     */
    private boolean isTypingSent = false;
    /**
     * Runs typingStopTask and the delayed follow-ups posted from MessageHandler on the creating
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Read once at construction and read again in onCreate.
     */
    public String currentUserUid = AttendeeApp.getAttendeeUid();
    /**
     * True only between onServiceConnected and the next onStop or onServiceDisconnected; while
     * false, sendToService drops every message.
     */
    boolean isServiceBound;
    AttendeeButton titleButton;
    /**
     * The other party's photo URL, set by the background lookup and read when incoming rows are
     * bound; a null or empty value skips the avatar load.
     */
    String photoUrl;
    /**
     * Written on the background thread; the continuation closes it after building the title, and
     * onDestroy closes it again if it is still set.
     */
    Cursor contactCursor = null;
    TextView infoText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only keeps view references here; the adapter, listeners and layout manager are wired in
        // onActivityCreated because they need the intent data and the lookup result.
        View inflatedView = inflater.inflate(R.layout.fragment_chat_conversation, container, false);
        chatList = (RecyclerView) inflatedView.findViewById(R.id.chatListView);
        messageInput = (EditText) inflatedView.findViewById(R.id.sendMsgEditText);
        sendButton = (Button) inflatedView.findViewById(R.id.msgSendButton);
        infoText = (TextView) inflatedView.findViewById(R.id.chatInfoText);
        bottomLayout = (RelativeLayout) inflatedView.findViewById(R.id.bottomLayout);
        return inflatedView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context's resolver, so queries do not hold on to the activity.
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        currentUserUid =  AttendeeApp.getAttendeeUid();
        // Each extra is copied into a static field; a missing extra stores null and replaces any
        // value left from an earlier screen.
        receiverUid=getActivity().getIntent().getStringExtra("ReceiverUID");
        connectionUid=getActivity().getIntent().getStringExtra("ConUID");
        token=getActivity().getIntent().getStringExtra("token");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding happens on every onStart and is paired with unbindService in onStop;
        // BIND_AUTO_CREATE creates the service if needed. Anything sent before onServiceConnected
        // runs is dropped by sendToService.
        getActivity().bindService(new Intent(getActivity(),MessengerService.class),serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds even if the connection has not completed yet, and clears the flag so sends stop.
        getActivity().unbindService(serviceConnection);
        isServiceBound = false;
    }

    /**
     * Callbacks for the MessengerService binding; the returned binder is wrapped in a Messenger
     * for one-way Message sends.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The flag is set before the first send because sendRecordToService goes through
            // sendToService, which checks it.
            isServiceBound = true;
            serviceMessenger = new Messenger(service);
            // Right after connecting, sends an EventInfo record to the service under code 100.
            sendRecordToService(new EventInfo("1213", "Test", "Test", "connection",
                    0, 0L, ""), 100);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs on an unexpected disconnect; clearing both fields keeps sendToService from
            // using a dead Messenger.
            isServiceBound = false;
            serviceMessenger = null;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a connection id there is nothing to load, so the host activity is closed and no
        // adapter or listener is wired.
        if(TextUtils.isEmpty(connectionUid)){
            getActivity().finish();

        }else{

            adapter = new ChatAdapter();
            titleButton = (AttendeeButton) getActivity().findViewById(R.id.toolbar_textview);
            sendButton.setTextColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
            // Capture holders carry string results from the background Callable to the UI
            // continuation; each starts as an empty string so the continuation always has a value
            // to read.
            final bolts.Capture<String> firstName = new bolts.Capture<>();
            final bolts.Capture<String> lastName = new bolts.Capture<>();
            final bolts.Capture<String> uid = new bolts.Capture<>();
            final bolts.Capture<String> token = new bolts.Capture<>();
            final bolts.Capture<String> status = new bolts.Capture<>();
            firstName.set("");
            lastName.set("");
            uid.set("");
            token.set("");
            status.set("");
            // Off the UI thread this resolves receiverUid, loads the contact row and then finds
            // the connection status. A false result makes the continuation finish the activity;
            // true lets it set up the screen.
            bolts.Task.callInBackground(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // Without a ReceiverUID extra, the receiver uid comes from the connection row
                    // whose connectionUid matches; a missing row or a null uid ends the lookup
                    // with false.
                    if (TextUtils.isEmpty(receiverUid)) {

                        Cursor cursor = contentResolver.query(
                                AttendeeContract.MyConnectionContract.CONTENT_URI,
                                AttendeeContract.MyConnectionContract.PROJECTION,
                                "connectionUid=?",
                                new String[]{"" + connectionUid},
                                null
                        );

                        try {
                        if (cursor != null && cursor.getCount() > 0)  {
                            if(cursor.moveToFirst()){
                                if(cursor.getString(cursor.getColumnIndex("uid")) !=null){

                                    receiverUid =cursor.getString(cursor.getColumnIndex("uid"));

                                }else{return  false;}
                            }else {
                                return false;
                            }
                        }else{ return false;}
                        } finally {
                            // The finally block runs on every return above, including the false
                            // ones, so this cursor is closed on every path.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    Log.e("Chat", "check 1****************");
                    // Contact lookup by receiver uid. If nothing matches and a token extra exists,
                    // the query is retried by token; if that also finds nothing,
                    // ConnectionListAction.sendAsync starts a connection list refresh and the task
                    // returns false, which closes the screen.
                    contactCursor = contentResolver.query(
                            AttendeeContract.AttendeeDataContract.CONTENT_URI,
                            AttendeeContract.AttendeeDataContract.SEARCH_PROJECTION,
                            "uid=?",
                            new String[]{"" + receiverUid},
                            null
                    );
                    if (contactCursor == null || contactCursor.getCount() == 0) {
                        if(!TextUtils.isEmpty(ChatConversationFragment.token)) {
                            // The empty first cursor is closed before the field is reassigned to
                            // the token query.
                            if (contactCursor != null) {
                                contactCursor.close();
                            }
                            contactCursor = contentResolver.query(
                                    AttendeeContract.AttendeeDataContract.CONTENT_URI,
                                    AttendeeContract.AttendeeDataContract.SEARCH_PROJECTION,
                                    "token=?",
                                    new String[]{"" + ChatConversationFragment.token},
                                    null
                            );
                            if (contactCursor == null || contactCursor.getCount() == 0)
                            {
                                ConnectionListAction con = new ConnectionListAction();
                                con.sendAsync();
                                return false;
                            }
                        }else{ return false;}
                    }
                    Log.e("Chat", "check 2****************");

                    // On this path contactCursor holds at least one row, so moveToFirst lands on
                    // the first match.
                    contactCursor.moveToFirst();
                    // Any exception while reading columns starts a connection list refresh instead
                    // of failing the task; the Captures keep whatever values were set before the
                    // failure and the lookup goes on.
                    try{
                        firstName.set(contactCursor.getString(contactCursor.getColumnIndex("name_first")));
                        lastName.set(contactCursor.getString(contactCursor.getColumnIndex("name_last")));
                        if (AttendeeApp.debugEnabled) {
                            LogUtil.debugLog("ChatConversationFragment", contactCursor.getString(contactCursor.getColumnIndex("comm_photo_url")));
                        }
                        photoUrl = contactCursor.getString(contactCursor.getColumnIndex("comm_photo_url"));
                        uid.set(contactCursor.getString(contactCursor.getColumnIndex("uid")));
                        token.set(contactCursor.getString(contactCursor.getColumnIndex("token")));
                    }catch (Exception e){
                        ConnectionListAction con = new ConnectionListAction();
                        con.sendAsync();
                    }
                    Log.e("Chat", "check 3****************");
                    // Status is looked up by the contact's token and uid. With no matching row it
                    // stays an empty string; it becomes null only when a matching row has a null
                    // status column, and only then does the token-only query below run.
                    Cursor conCursor = AttendeeContract.MyConnectionContract.queryMyConnections(token.get(), uid.get());
                    if (conCursor != null && conCursor.getCount() > 0  )  {
                        if(conCursor.moveToFirst()){
                            status.set(conCursor.getString(conCursor.getColumnIndex("status")));
                            Log.e("Chat", "Bottom layout ***con query****************"+status.get());
                        }
                    }
                    if (conCursor != null) {
                        conCursor.close();
                    }
                    // Second try keyed on the token alone; if it also finds nothing, status stays
                    // null and the continuation leaves the input bar visible.
                    if((status.get() == null)){
                        Cursor cursor = contentResolver.query(
                                AttendeeContract.MyConnectionContract.CONTENT_URI,
                                AttendeeContract.MyConnectionContract.PROJECTION,
                                "token=? ",
                                new String[]{token.get()},
                                null
                        );
                        if (cursor != null && cursor.getCount() > 0 ) {
                            if(cursor.moveToFirst()){
                                status.set(cursor.getString(cursor.getColumnIndex("status")));
                                Log.e("Chat", "Bottom layout ***con sec query****************"+status.get());
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // Returns true even when status is still empty; the continuation treats an
                    // empty status like any other status that is not APPROVED.
                    return true;
                }
            }).continueWith(new bolts.Continuation<Boolean, Object>() {
                @Override
                public Object then(bolts.Task<Boolean> task) {
                    // Runs on UI_THREAD_EXECUTOR, so views may be touched here.
                    if (task.isCompleted()) {
                        if (task.getResult()) {

                            // The title joins first and last name with a space only when both are
                            // present: "X" and "Y" give "X Y", only "Y" gives "Y", and neither
                            // gives an empty title.
                            if (contactCursor != null) {
                                String name = "";
                                if (!TextUtils.isEmpty(firstName.get()))
                                    name = firstName.get();
                                if (!TextUtils.isEmpty(lastName.get())) {
                                    if (!TextUtils.isEmpty(name))
                                        name += " ";
                                    name += lastName.get();

                                }
                                titleButton.setText(name);
                                contactCursor.close();

                            } else {
                                titleButton.setText(receiverUid);
                            }
                            // Only an APPROVED connection keeps the input bar. Any other non-null
                            // status, the empty string included, hides it and sets
                            // bottomLayoutHidden, which later keeps case 116 from recoloring the
                            // title icon.
                            if(status.get() != null) {
                                if (!status.get().equals(ImageLoader.ConnectionStatus.APPROVED.name())) {
                                    Log.e("Chat", "Bottom layout ********************GONE**status**" + status.get());
                                    bottomLayout.setVisibility(View.GONE);
                                    bottomLayoutHidden = true;
                                }
                            }
                            // With chat disabled app-wide the input bar is hidden as well, but
                            // bottomLayoutHidden stays false.
                            if(!AttendeeApp.isChatEnabled()) {
                                if(!AttendeeApp.isChatEnabled()) {


                                    Log.e("Chat", "Bottom layout ********************" + AttendeeApp.isChatEnabled() + "********" + !AttendeeApp.isChatEnabled());
                                    bottomLayout.setVisibility(View.GONE);
                                }
                            }
                            // Rows are bound on a later layout pass, so timeFormat and
                            // dateHeaderFormat, created a few lines below, exist before
                            // onBindViewHolder uses them.
                            chatList.setAdapter(adapter);
                            reloadMessages();
                            // The title dot is dark green when the encoded receiver id is a
                            // favorite and red otherwise; case 116 in MessageHandler repeats the
                            // same check.
                            if (AttendeeApp.isFavoriteId(ImageLoader.encodeUserId(receiverUid))) {
                                titleButton.setIconLeftWithSize(getResources().getString(R.string.fa_circle), getContext(),
                                        getResources().getColor(R.color.dark_green), 14.0f);
                            } else {
                                titleButton.setIconLeftWithSize(getResources().getString(R.string.fa_circle), getContext(),
                                        getResources().getColor(R.color.red), 14.0f);
                            }

                            titleButton.setTextColor(Color.WHITE);

                            // Found in the activity layout, not the fragment's; case 112 in
                            // MessageHandler shows and hides it.
                            typingStatusText = (TextView) getActivity().findViewById(R.id.typingStatusTxt);

                            // Twelve-hour times with an AM/PM marker, so 14:05 renders as "02:05
                            // PM"; headers are the full month name, the day, a comma and the year
                            // with no space after the comma.
                            timeFormat = new SimpleDateFormat("hh:mm a");
                            dateHeaderFormat = new SimpleDateFormat("MMMM d,yyyy");
                            chatList.setHasFixedSize(true);
                            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                            // stackFromEnd fills the list from the bottom, and with rows ordered
                            // by receivedDate ascending the newest message sits just above the
                            // input bar.
                            mLayoutManager.setStackFromEnd(true);
                            chatList.setLayoutManager(mLayoutManager);

                        } else {
                            // A false lookup result closes the host activity.
                            getActivity().finish();
                        }
                    }

                    return null;
                }
            }, bolts.Task.UI_THREAD_EXECUTOR);

            // Send flow: build the record, write the chat-list row and the message in one batch,
            // notify observers, forward the record to the service, then clear the input and
            // reload.
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty input is ignored; text of only spaces still counts as non-empty and is
                    // sent.
                    if (!TextUtils.isEmpty(messageInput.getText())) {

                        // The message id joins the chat id prefix and the current time in
                        // milliseconds with an underscore.
                        String msgId = ImageLoader.getChatIdPrefix() + "_" + System.currentTimeMillis();
                        // EventInfo fields carry chat data, as the ContentValues below show:
                        // eventId is the message id, title the encoded sender, description the
                        // encoded receiver, location the text, timeZoneId the encoded listId and
                        // startTime the send time. The DRAFT - 1 argument matches the draft state
                        // that setStatusSymbol checks.
                        final EventInfo record = new EventInfo(msgId, ImageLoader.encodeUserId(currentUserUid), ImageLoader.encodeUserId(receiverUid), messageInput.getText().toString(),
                                AppConstants.ChatConstants.DRAFT - 1, System.currentTimeMillis(), ImageLoader.encodeListId(connectionUid));
                        // This status value is what gets stored as needsToSync.
                        record.status = 1;
                        messages.add(record);
                        ContentValues cv = new ContentValues();
                        cv.put("listId", record.timeZoneId);
                        cv.put("createDate", record.startTime);
                        cv.put("status", 1);

                        // Exactly one existing chat-list row for this listId gives an update; zero
                        // rows, or more than one, give an insert.
                        Cursor query = contentResolver.query(AttendeeContract.ChatListContract.CONTENT_URI,
                                AttendeeContract.ChatListContract.PROJECTION,
                                "listId=? ",
                                new String[]{record.timeZoneId},
                                null);

                        if (query != null && query.getCount() == 1) {
                            pendingOperations.add(
                                    ContentProviderOperation.newUpdate(AttendeeContract.ChatListContract.buildListIdUri(record.timeZoneId))
                                            .withValues(cv)
                                            .build());
                        } else {
                            pendingOperations.add(
                                    ContentProviderOperation.newInsert(AttendeeContract.ChatListContract.buildListIdUri(record.timeZoneId))
                                            .withValues(cv)
                                            .build());
                        }
                        if (query != null) {
                            query.close();
                        }

                        // receivedDate is set equal to sentDate, so ordering by receivedDate
                        // places the new message after older ones.
                        ContentValues values = new ContentValues();
                        values.put("chatId", record.eventId);
                        values.put("listId", record.timeZoneId);
                        values.put("fromUserId", record.title);
                        values.put("toUserId", record.description);
                        values.put("isMine", record.visibility);
                        values.put("message", record.location);
                        values.put("sentDate", record.startTime);
                        values.put("receivedDate", record.startTime);
                        values.put("status", record.transparency);
                        values.put("needsToSync", record.status);

                        pendingOperations.add(
                                ContentProviderOperation.newInsert(AttendeeContract.ChatMessageContract.CONTENT_URI)
                                        .withValues(values)
                                        .build());


                        // Two operations were just added, so the batch always runs. A failed batch
                        // is only logged; the buffer is still cleared and both URIs still
                        // notified.
                        if (pendingOperations.size() > 0) {
                            try {
                                contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            } catch (OperationApplicationException e) {
                                e.printStackTrace();
                            }
                            pendingOperations.clear();
                            // Notifying both tables lets content observers of messages and of the
                            // chat list requery.
                            contentResolver.notifyChange(AttendeeContract.ChatMessageContract.CONTENT_URI, null, false);
                            contentResolver.notifyChange(AttendeeContract.ChatListContract.CONTENT_URI, null, false);

                        }

                        // The record goes to the service under code 111 whether or not the batch
                        // succeeded; if the service is not bound, sendToService drops it and only
                        // the stored row remains.
                        sendRecordToService(record, 111);
                        messageInput.setText("");
                        // Restarts the loader so the new row appears without waiting for
                        // observers.
                        reloadMessages();
                    }
                }
            });


            messageInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The first keystroke after a pause sends a ChatEvent with status 1 under code
                    // 112; later keystrokes in the same burst only push the stop task back.
                    if (!isTypingSent) {

                        isTypingSent = true;
                        String senderUid = ImageLoader.encodeUserId(currentUserUid);
                        // This local receiverUid shadows the static field, so the static one is
                        // qualified on the right-hand side.
                        String receiverUid = ImageLoader.encodeUserId(ChatConversationFragment.receiverUid);

                        final ChatEvent record = new ChatEvent(senderUid, receiverUid, 1, ImageLoader.encodeListId(connectionUid));
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("rec", record);
                        sendToService(bundle, 112);
                    }

                    // Each change cancels and reposts typingStopTask, so it fires 600 ms after the
                    // last keystroke. Keys at 0, 300 and 500 ms give one start event at 0 ms and
                    // one stop event at 1100 ms.
                    handler.removeCallbacks(typingStopTask);
                    handler.postDelayed(typingStopTask, 600);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }





    @Override
    public void onResume() {
        super.onResume();
        // The messenger starts only with chat enabled and a known attendee uid; the messages
        // reload on every resume either way.
        if(AttendeeApp.isChatEnabled() && AttendeeApp.getAttendeeUid()!= null ) {
            AttendeeApp.startMessenger();
        }
        reloadMessages();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers the paths where the continuation never closed the contact cursor, such as a
        // lookup that returned false.
        if (contactCursor != null) {
            contactCursor.close();
        }
    }

    /**
     * Ends a typing burst: sends a ChatEvent with status 0 under code 112 and resets isTypingSent
     * so the next keystroke sends a new start event.
     */
    private Runnable typingStopTask = new Runnable() {
        @Override
        public void run() {
            if (isTypingSent) {
                isTypingSent = false;
                String senderUid = ImageLoader.encodeUserId(currentUserUid);
                String receiverUid = ImageLoader.encodeUserId(ChatConversationFragment.receiverUid);
                String msgId = currentUserUid;
                final ChatEvent record = new ChatEvent(senderUid, receiverUid, 0, ImageLoader.encodeListId(connectionUid));
                Bundle bundle = new Bundle();
                bundle.putParcelable("rec", record);
                sendToService(bundle, 112);
            }
        }
    };

    /**
     * Wraps an EventInfo as the "rec" parcelable and sends it under the given code.
     */
    public void sendRecordToService(EventInfo record,int reccode) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("rec", record);
        sendToService(bundle,reccode);

    }

    /**
     * Every outgoing message passes through here. When the service is not bound the message is
     * silently dropped, and a RemoteException is only logged. arg1 and arg2 are both 1, and
     * replyTo routes answers to MessageHandler.
     */
    private void sendToService(Bundle bundle,int reccode) {
        if (isServiceBound) {
            try {
                Message msg = Message.obtain(null, reccode, 1, 1);
                msg.replyTo = replyMessenger;
                msg.setData(bundle);
                serviceMessenger.send(msg);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends the raw receiver uid and connection id under code 113; it is called after each load
     * finishes and one second after each 111 reply.
     */
    public  void requestConversationInfo() {

        Bundle bundle = new Bundle();
        bundle.putString("rec", receiverUid);
        bundle.putString("conId", connectionUid);

        sendToService(bundle, 113);
    }

    // Starts the message loader, or restarts it if it is already running
    private void reloadMessages() {
    // Skipped while getActivity() reports isFinishing, so no loader starts on a closing screen.
    if(!getActivity().isFinishing()) {
        // A loader that is missing or already reset is initialized again; a live one is restarted
        // so it runs a fresh query.
        android.support.v4.content.Loader<Cursor> cl = getLoaderManager().getLoader(-1);
        if (cl == null || cl != null && cl.isReset()) {
            getLoaderManager().initLoader(-1, null, this);
        } else {
            getLoaderManager().restartLoader(-1, null, this);
        }
    }
    }

    /**
     * Binds rows of the loader cursor. The view type depends on whether a row is the user's own
     * and whether its day differs from the previous row's, so the first message of each day gets a
     * date header.
     */
    public final class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Types 1 and 2 are own messages, plain and with a date header; types 3 and 4 are the
         * other party's, with a header for 4.
         */
        private int viewTypeMine = 1;
        private int viewTypeMineTime = 2;
        private int viewTypeOther = 3;
        private int viewTypeOtherTime = 4;
        /**
         * swapCursor replaces this reference without closing the old cursor; closing delivered
         * cursors is left to the loader.
         */
        public Cursor cursor = null;

        /**
         * Holder for own messages: text, time and delivery status icon.
         */
        public class SourceViewHolder extends RecyclerView.ViewHolder {
            public View rootView;
            public TextView messageText;
            public TextView timeText;
            public FontAwesomeTextView statusIcon;

            public SourceViewHolder(View v) {
                super(v);
                this.rootView = v;
                this.messageText = (TextView) v.findViewById(R.id.chatUserMsg);
                this.timeText = (TextView) v.findViewById(R.id.chatMsgDate);
                this.statusIcon = (FontAwesomeTextView) v.findViewById(R.id.chatMessageStatus);

            }
        }

        /**
         * Adds the day header view; the shared views are looked up again after super has already
         * set them.
         */
        public final class SourceTimeViewHolder extends SourceViewHolder {
            public TextView headerDateText;

            public SourceTimeViewHolder(View v) {
                super(v);
                this.rootView = v;
                this.messageText = (TextView) v.findViewById(R.id.chatUserMsg);
                this.timeText = (TextView) v.findViewById(R.id.chatMsgDate);
                this.headerDateText = (TextView) v.findViewById(R.id.chatMsgDateHeader);
                this.statusIcon = (FontAwesomeTextView) v.findViewById(R.id.chatMessageStatus);
            }
        }

        /**
         * Holder for the other party's messages, with an avatar image; its status icon is hidden
         * when bound.
         */
        public class TargetViewHolder extends RecyclerView.ViewHolder {
            public View rootView;
            public TextView messageText;
            public TextView timeText;
            public ImageView avatarImage;
            public FontAwesomeTextView statusIcon;

            public TargetViewHolder(View v) {
                super(v);
                this.rootView = v;
                this.messageText = (TextView) v.findViewById(R.id.chatUserMsg);
                this.timeText = (TextView) v.findViewById(R.id.chatMsgDate);
                this.avatarImage = (ImageView) v.findViewById(R.id.chatUserImg);
                this.statusIcon = (FontAwesomeTextView) v.findViewById(R.id.chatMessageStatus);

            }
        }

        public final class TargetTimeViewHolder extends TargetViewHolder {
            public TextView headerDateText;

            public TargetTimeViewHolder(View v) {
                super(v);
                this.rootView = v;
                this.messageText = (TextView) v.findViewById(R.id.chatUserMsg);
                this.timeText = (TextView) v.findViewById(R.id.chatMsgDate);
                this.avatarImage = (ImageView) v.findViewById(R.id.chatUserImg);
                this.headerDateText = (TextView) v.findViewById(R.id.chatMsgDateHeader);
                this.statusIcon = (FontAwesomeTextView) v.findViewById(R.id.chatMessageStatus);

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;
            // Any view type not matched above, viewTypeOther included, falls through to the plain
            // incoming layout.
            if (viewType == viewTypeMine) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_source_view_item, parent, false);
                vh = new SourceViewHolder(v);
            } else if (viewType == viewTypeMineTime) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_source_time_view_item, parent, false);
                vh = new SourceTimeViewHolder(v);
            } else if (viewType == viewTypeOtherTime) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_target_time_view_item, parent, false);
                vh = new TargetTimeViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_target_view_item, parent, false);
                vh = new TargetViewHolder(v);
            }
            return vh;
        }

        /**
         * Replaces the cursor, redraws every row and scrolls to the last one. An empty or null
         * cursor shows infoText; chatList is made visible only when rows exist and is not hidden
         * here otherwise.
         */
        public void swapCursor(Cursor newCursor) {

            cursor = newCursor;
            notifyDataSetChanged();
            if (cursor != null) {
                chatList.scrollToPosition(cursor.getCount() - 1);
            }
            if (cursor != null && cursor.getCount() > 0) {
                infoText.setVisibility(View.GONE);
                chatList.setVisibility(View.VISIBLE);
            } else {
                infoText.setVisibility(View.VISIBLE);

            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // getItemViewType has already chosen the holder class. The instanceof checks test each
            // header holder before its plain parent, because the header holders extend the plain
            // ones and would otherwise match the plain branch.
            if (cursor.moveToPosition(position)) {
                String message = cursor.getString(cursor.getColumnIndex("message"));
                long sentDate = cursor.getLong(cursor.getColumnIndex("sentDate"));
                long receivedDate = cursor.getLong(cursor.getColumnIndex("receivedDate"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                if (holder instanceof SourceTimeViewHolder) {
                    ((SourceTimeViewHolder) holder).messageText.setText(message);
                    ((SourceTimeViewHolder) holder).timeText.setText(timeFormat.format(new Date(sentDate)));
                    // The header reads "Today" when sentDate falls on the current day per
                    // DateUtils2.isSameDay, and the dateHeaderFormat text otherwise.
                    if (DateUtils2.isSameDay(new Date(sentDate), new Date(System.currentTimeMillis()))) {
                        ((SourceTimeViewHolder) holder).headerDateText.setText("Today");
                    } else {
                        ((SourceTimeViewHolder) holder).headerDateText.setText(dateHeaderFormat.format(new Date(sentDate)));
                    }
                    setStatusSymbol(((SourceTimeViewHolder) holder).statusIcon, status);
                } else if (holder instanceof SourceViewHolder) {
                    ((SourceViewHolder) holder).messageText.setText(message);
                    ((SourceViewHolder) holder).timeText.setText(timeFormat.format(new Date(sentDate)));
                    setStatusSymbol(((SourceViewHolder) holder).statusIcon, status);
                } else if (holder instanceof TargetTimeViewHolder) {
                    // The avatar loads as a bitmap and is rounded into a circle. The signature is
                    // the current hour count (milliseconds / 3,600,000), so cached images for the
                    // same URL are keyed anew each hour: 7,200,000 ms and 10,799,999 ms both give
                    // "2", while 10,800,000 ms gives "3".
                    if (!TextUtils.isEmpty(photoUrl)) {
                        String mUrl = photoUrl;
                        Glide.with(ChatConversationFragment.this.getActivity())
                                .load(mUrl)
                                .asBitmap()
                                .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(System.currentTimeMillis() / (1000 * 60 * 60))))
                                .listener(new com.bumptech.glide.request.RequestListener() {
                                    // The listener only logs the URL on failure; returning false
                                    // leaves Glide's default handling in place.
                                    @Override
                                    public boolean onException(Exception e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                                        if (AttendeeApp.debugEnabled) {
                                            LogUtil.debugLog("ChatConversationFragment", photoUrl);
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Object model, Object source, com.bumptech.glide.request.target.Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        return false;
                                    }
                                })
                                .into(new com.bumptech.glide.request.target.SimpleTarget() {
                                    @Override
                                    public void onResourceReady(Object resource, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {

                                        Bitmap bitmap = (Bitmap) resource;
                                        android.support.v4.graphics.drawable.RoundedBitmapDrawable mDrawable = android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(ChatConversationFragment.this.getResources(), bitmap);
                                        // A corner radius of half the smaller side makes a circle:
                                        // a 96 by 80 drawable gets radius 40.
                                        mDrawable.setCornerRadius(Math.min(mDrawable.getMinimumWidth(), mDrawable.getMinimumHeight()) / 2.0f);
                                        ((TargetViewHolder) holder).avatarImage.setImageDrawable(mDrawable);
                                    }

                                });
                    }
                    ((TargetTimeViewHolder) holder).messageText.setText(message);
                    ((TargetTimeViewHolder) holder).timeText.setText(timeFormat.format(new Date(sentDate)));
                    if (DateUtils2.isSameDay(new Date(sentDate), new Date(System.currentTimeMillis()))) {
                        ((TargetTimeViewHolder) holder).headerDateText.setText("Today");
                    } else {
                        ((TargetTimeViewHolder) holder).headerDateText.setText(dateHeaderFormat.format(new Date(sentDate)));
                    }
                    ((TargetTimeViewHolder) holder).statusIcon.setVisibility(View.GONE);
                } else if (holder instanceof TargetViewHolder) {
                    // Same avatar load as the header holder, without the logging listener.
                    if (!TextUtils.isEmpty(photoUrl)) {
                        String mUrl = photoUrl;
                        Glide.with(ChatConversationFragment.this.getActivity())
                                .load(mUrl)
                                .asBitmap().signature(new com.bumptech.glide.signature.StringSignature(Long.toString(System.currentTimeMillis() / (1000 * 60 * 60))))
                                .into(new com.bumptech.glide.request.target.SimpleTarget() {
                                    @Override
                                    public void onResourceReady(Object resource, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
                                        Bitmap bitmap = (Bitmap) resource;
                                        android.support.v4.graphics.drawable.RoundedBitmapDrawable mDrawable = android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(ChatConversationFragment.this.getResources(), bitmap);
                                        mDrawable.setCornerRadius(Math.min(mDrawable.getMinimumWidth(), mDrawable.getMinimumHeight()) / 2.0f);
                                        ((TargetViewHolder) holder).avatarImage.setImageDrawable(mDrawable);
                                    }
                                });
                    }
                    ((TargetViewHolder) holder).messageText.setText(message);
                    ((TargetViewHolder) holder).timeText.setText(timeFormat.format(new Date(sentDate)));
                    ((TargetViewHolder) holder).statusIcon.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Picks the status glyph: a stored status of DRAFT - 1 shows the draft glyph, SENT - 1 the
         * sent glyph in light gray, ACKNOWLEDGED - 1 the sent glyph in icon color, and any other
         * value the delivered glyph.
         */
        private void setStatusSymbol(FontAwesomeTextView statusIcon, int status) {
            if (status == AppConstants.ChatConstants.DRAFT - 1) {
                statusIcon.setSymbol(ChatConversationFragment.this.getString(R.string.message_draft));
                statusIcon.setTextColor(ChatConversationFragment.this.getResources().getColor(R.color.light_gray));

            } else if (status == AppConstants.ChatConstants.SENT - 1) {
                statusIcon.setSymbol(ChatConversationFragment.this.getString(R.string.message_sent));
                statusIcon.setTextColor(ChatConversationFragment.this.getResources().getColor(R.color.light_gray));

            } else if (status == AppConstants.ChatConstants.ACKNOWLEDGED - 1) {
                statusIcon.setSymbol(ChatConversationFragment.this.getString(R.string.message_sent));
                statusIcon.setTextColor(ChatConversationFragment.this.getResources().getColor(R.color.icon_color));

            } else {
                statusIcon.setSymbol(ChatConversationFragment.this.getString(R.string.message_delivered));
                statusIcon.setTextColor(ChatConversationFragment.this.getResources().getColor(R.color.session_hasfee));

            }
        }

        @Override
        public int getItemViewType(int position) {


            // Defaults to viewTypeMine, which is also the result when the cursor cannot move to
            // the position.
            int viewType = viewTypeMine;
            if (cursor.moveToPosition(position)) {
                String fromUserId = cursor.getString(cursor.getColumnIndex("fromUserId"));
                // A receivedDate of 0 falls back to sentDate, for this row and for the previous
                // one, so rows without a receive time still compare by day.
                long receivedTime = cursor.getLong(cursor.getColumnIndex("receivedDate"));
                if (receivedTime == 0) {
                    receivedTime = cursor.getLong(cursor.getColumnIndex("sentDate"));
                }
                int isMine = cursor.getInt(cursor.getColumnIndex("isMine"));
                long lastReceivedTime = 0;
                if (position - 1 >= 0) {
                    // The cursor is moved back to position after reading the previous row, because
                    // the caller and onBindViewHolder() also move this shared cursor.
                    if (cursor.moveToPosition(position - 1)) {
                        lastReceivedTime = cursor.getLong(cursor.getColumnIndex("receivedDate"));
                        if (lastReceivedTime == 0) {
                            lastReceivedTime = cursor.getLong(cursor.getColumnIndex("sentDate"));
                        }
                        cursor.moveToPosition(position);
                    }
                }
                // Own messages: the first row always gets a header, and a later row gets one only
                // when its day differs from the previous row's, otherwise the type stays
                // viewTypeMine. Rows at 23:50 and at 00:10 the next day give the second row a
                // header.
                if (isMine == 1) {
                    if ((position - 1) < 0) {
                        viewType = viewTypeMineTime;
                    } else if ((position - 1) >= 0) {
                        if (!DateUtils2.isSameDay(new Date(receivedTime), new Date(lastReceivedTime))) {
                            viewType = viewTypeMineTime;
                        }
                    }
                } else {
                    // Incoming messages follow the same rule and pick between viewTypeOtherTime
                    // and viewTypeOther explicitly.
                    if ((position - 1) < 0) {
                        viewType = viewTypeOtherTime;
                    } else if ((position - 1) >= 0) {
                        if (!DateUtils2.isSameDay(new Date(receivedTime), new Date(lastReceivedTime))) {
                            viewType = viewTypeOtherTime;
                        } else {
                            viewType = viewTypeOther;
                        }
                    }
                }
            }

            return viewType;
        }

        @Override
        public int getItemCount() {
            // A null cursor, before the first load or after a reset, yields no rows.
            return cursor == null ? 0 : cursor.getCount();
        }

    }



    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects messages whose listId equals the encoded connection id, ordered by receivedDate
        // ascending, the SQL default order.
        String[] selectionArgs = new String[]{ImageLoader.encodeListId(connectionUid)};
        return new android.support.v4.content.CursorLoader(getActivity(),
                AttendeeContract.ChatMessageContract.CONTENT_URI,
                AttendeeContract.ChatMessageContract.PROJECTION,
                "listId=?",
                selectionArgs,
                "receivedDate");
    }


    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        // After each load the new cursor is swapped in, conversation info is requested under code
        // 113, and the encoded list id is sent under code 117.
        adapter.swapCursor((Cursor) data);
        requestConversationInfo();
        Bundle bundle = new Bundle();
        bundle.putString("chatListId", ImageLoader.encodeListId(connectionUid));
        sendToService(bundle, 117);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // Drops the adapter's cursor reference when the loader resets, so no row is bound from it
        // afterwards.
        adapter.swapCursor((Cursor) null);
    }

    /**
     * Both formats are created in the lookup continuation and read only when the adapter binds
     * rows.
     */
    SimpleDateFormat timeFormat;
    SimpleDateFormat dateHeaderFormat;
    /**
     * Set when a status other than APPROVED hides the input bar; while true, case 116 skips the
     * title recolor.
     */
    boolean bottomLayoutHidden;
    /**
     * Handles the service's replies by msg.what, on the thread whose looper this handler was
     * created with.
     */
    final class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Replies are dropped when getActivity() is null or isAdded() is false, so no view is touched then.
            if (getActivity() == null || !isAdded())
                return;

            switch (msg.what) {
                case 111:
                    // Case 111 expects an EventInfo in msg.obj, adds it to messages, redraws and
                    // scrolls to the last row. One second later it requests conversation info and
                    // sends a ChatEvent with status 0 under code 112.
                    EventInfo sentRecord = (EventInfo) msg.obj;
                    messages.add(sentRecord);
                    adapter.notifyDataSetChanged();
                    chatList.invalidate();
                    chatList.scrollToPosition(adapter.getItemCount() - 1);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            requestConversationInfo();
                            String senderUid = ImageLoader.encodeUserId(currentUserUid);
                            String receiverUid = ImageLoader.encodeUserId(ChatConversationFragment.receiverUid);

                            final ChatEvent record = new ChatEvent(senderUid, receiverUid, 0, ImageLoader.encodeListId(connectionUid));
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("rec", record);
                            sendToService(bundle, 112);
                        }
                    }, 1000);
                    break;
                // Case 115 only redraws the rows from the current cursor.
                case 115:
                    adapter.notifyDataSetChanged();
                    chatList.invalidate();

                    break;
                case 112:
                    // Case 112 shows the typing text for two seconds when a status-1 event comes
                    // from a source other than the current user's uid; any other event hides it at
                    // once.
                    ChatEvent chatEvent = (ChatEvent) msg.obj;
                    if (chatEvent.status == 1 && !chatEvent.source.equals(currentUserUid)) {
                        typingStatusText.setVisibility(View.VISIBLE);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                typingStatusText.setVisibility(View.GONE);
                            }
                        }, 2000);
                    } else {
                        typingStatusText.setVisibility(View.GONE);
                    }
                    break;
                case 116:
                    // Case 116 recomputes the favorite dot and title color unless
                    // bottomLayoutHidden is set.
                    if(!bottomLayoutHidden) {
                        if (AttendeeApp.isFavoriteId(ImageLoader.encodeUserId(receiverUid))) {
                            titleButton.setIconLeftWithSize(getResources().getString(R.string.fa_circle), getContext(),
                                    getResources().getColor(R.color.dark_green), 14.0f);
                        } else {
                            titleButton.setIconLeftWithSize(getResources().getString(R.string.fa_circle), getContext(),
                                    getResources().getColor(R.color.red), 14.0f);
                        }
                        titleButton.setTextColor(Color.WHITE);
                    }
                    break;
            }
        }
    }

}
