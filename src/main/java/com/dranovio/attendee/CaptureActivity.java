/*
 * Handles the text decoded by the scanner in one of three modes, chosen by intent extras read in
 * onCreate: attendee connection requests, session check-in, or exhibitor and session booth visits.
 * onResult splits the text into fields and checks the leading field. It then looks up local
 * content provider rows and shows a dialog whose buttons write, open another screen or finish.
 * Writes go through the shared pendingOperations batch, are applied at once and are followed by a
 * notifyChange on the touched URI. Connection status changes take a separate path:
 * updateConnectionStatus queries the token's row and ConnectionStatusSaver does the write.
 * onCreate must run first, since it sets contentResolver, the mode flags and the charging monitor
 * that the other methods use.
 */
package com.dranovio.attendee;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.dranovio.attendee.feedback.callback.StringCallback;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract;
import com.dranovio.attendee.provider.AttendeeContract.GamificationContract;
import com.dranovio.attendee.provider.AttendeeContract.MyConnectionContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionContract;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.ChargingScheduler;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public final class CaptureActivity
    extends BaseToolbarActivity
    implements StringCallback
{
    /**
     * Tag for the Log calls in the session branch; it is assigned once in the static initializer
     * at the end of the class.
     */
    static final String logTag;
    ContentResolver contentResolver;
    /**
     * Maximum number of APPROVED connections. It is loaded in onCreate only in attendee-list mode
     * and stays 0 otherwise or when the lookup times out; 0 or less turns the limit check off.
     */
    private int attendeeLimit;
    private boolean cameFromGamification;
    /**
     * Session uids passed in by the caller. In exhibitor mode, a uid with no exhibitor row is
     * accepted as a session only if it is in this list, and checkGamificationProgress quotes every
     * entry into its SQL selections. It is null when the intent has no extras or no such list.
     */
    ArrayList<String> sessionIds;
    BarcodeScanFragment scannerFragment;
    /**
     * Exhibitor uids that are stored with matchType G instead of Q. Whether this is null also
     * decides what follows a successful booth scan: with orgIds the activity finishes or checks
     * progress, without them ExhibitorInfoActivity opens.
     */
    String[] orgIds;
    /**
     * Mode flags read from the intent. onResult tests cameFromAttendeeList first and always
     * returns from that branch, so it wins over scanSession; with both false the text is handled
     * as an exhibitor code.
     */
    boolean cameFromAttendeeList;
    boolean scanSession;
    private ChargingScheduler batteryMonitor;
    /**
     * Shared batch for every write on this screen, including the one in ConnectionStatusSaver. Each
     * writer adds to it, applies it and clears it in one go. An operation left in the list would
     * be applied again by the next batch.
     */
    final ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
    /**
     * Set to true just before each batch is applied in onResult, whether or not applyBatch then
     * succeeds, and never reset to false.
     */
    boolean resultOk = false;

    // Looks up the connection for the token and stores it with the given status.
    final void updateConnectionStatus(final String token, final String status) {
        // The token's row is read first so that ConnectionStatusSaver can keep its uid and original
        // requestDate. The write happens in that callback, which also finishes this activity.
        new CursorQuery(MyConnectionContract.CONTENT_URI, MyConnectionContract.PROJECTION, "token=?",
                new String[]{token}, null).fetch()
                .continueWith(new ConnectionStatusSaver(this, token, status));
    }

    /**
     * Returns true, after showing a long toast, when the count of connections with status APPROVED
     * has reached attendeeLimit. Example: a limit of 50 with 50 approved rows gives true, and 49
     * rows gives false. A limit of 0 or less, or a null or closed cursor, gives false, so a failed
     * query never blocks a request. It is called from the UI-thread continuation in onResult, so
     * the query runs on the UI thread.
     */
    final boolean checkAttendeeLimit()
    {
        boolean limitReached = false;
        if (attendeeLimit > 0) {
            ContentResolver cr = AttendeeApp.getAppContext().getContentResolver();
            String[] selectionArgs = {ImageLoader.ConnectionStatus.APPROVED.name()};
            String sortOrderById = null;
            Cursor cursor = cr.query(MyConnectionContract.CONTENT_URI,
                MyConnectionContract.PROJECTION,
                "status=?",
                selectionArgs,
                sortOrderById);
            if (cursor == null || cursor.isClosed()) return limitReached;
            try {
                int approvedCount = cursor.getCount();
                if (approvedCount >= attendeeLimit) {
                    limitReached = true;
                    Toast.makeText(this, getResources().getString(R.string.attendee_limit_msg),
                            Toast.LENGTH_LONG).show();
                }
            } finally {
                // The finally block closes the cursor even if building or showing the toast
                // throws.
                cursor.close();
            }
        }
        return limitReached;
    }

    @Override
    public final void refreshContent(final String content) {
        super.refreshContent(content);
    }

    /**
     * Parses one scanned text and runs exactly one of three flows. Each flow ends in a dialog, an
     * activity start, a finish, or in a few cases nothing visible at all. Most parsing failures
     * end in an invalid-scan dialog whose OK button finishes the activity, so the user returns to
     * the previous screen instead of scanning again.
     */
    @Override
    public final void onResult(final String result) {
        batteryMonitor.start();
        List<String> userData;
        String qrAuthenticator = "";

        // Session codes are split on '~' and the fields are kept only when there are at least
        // three. Example: 'CSI42 ~ x ~ S7' gives [CSI42, x, S7]. 'CSI42~S7' leaves the list empty,
        // so qrAuthenticator stays '' and the code is rejected.
        if (scanSession) {
            String[] userDataArray = result.split("\\~");
            userData = new ArrayList<>();
            if (userDataArray.length > 2) {
                for (int i = 0; i < userDataArray.length; i++) {
                    userData.add(userDataArray[i].trim());
                }
            }
        } else {
            // Other codes are split on '|' and every field is trimmed. Empty fields between
            // adjacent bars are kept, but String.split drops trailing empty ones. Example:
            // 'CSI42|a|b|c|U7' gives five fields with the uid at index 4.
            String[] userDataArray = result.toString().split("\\|");
            userData = new ArrayList<>();

            for (int i = 0; i < userDataArray.length; i++) {
                userData.add(userDataArray[i].trim());
            }
        }
        // The first field authenticates the code. It stays '' for an empty list, and '' fails
        // every later check, because it neither equals CSICSI, nor contains a digit, nor matches
        // the session prefix.
        if (userData.size() > 0)
            qrAuthenticator = userData.get(0).trim();
        if (cameFromAttendeeList) {
            // A code is accepted when its first field is CSICSI, ignoring case, or contains any
            // digit at all.
            final boolean hasDigits = qrAuthenticator.matches(".*\\d+.*");

            if (qrAuthenticator.equalsIgnoreCase("CSICSI") || hasDigits) {
                try {
                    if (hasDigits) {
                        // All digits in the field are joined into one event id, so 'CSI-4-2' gives
                        // 42. That id must equal ServerConfig's eventId, otherwise the scan is
                        // rejected and OK finishes the activity.
                        final int scannedEventId = Integer.valueOf(qrAuthenticator.replaceAll("\\D+", ""));
                        final int eventId = Integer.valueOf(ServerConfig.getInstance().eventId);
                        if (scannedEventId != eventId) {
                            new AlertDialogHelper(this, 0, null, R.string.invalid_scan,
                                R.string.invalid_scan_message, "", 0, R.string.ok_button,
                                0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int n) {
                                        CaptureActivity.this.finish();
                                    }
                                }, null);
                            return;
                        }
                    }
                } catch (Exception ignored) {
                }
                // Index 1 holds the other attendee's token. A code holding only the authenticator
                // gets the invalid-attendee dialog instead.
                if (userData.size() > 1) {
                    // The attendee flow starts from an empty batch.
                    pendingOperations.clear();
                    try {
                        final String attendeeToken = userData.get(1);
                        if (!TextUtils.isEmpty(attendeeToken)) {
                            // A user scanning their own code is refused. The comparison is made
                            // only when someone is logged in.
                            if (AttendeeApp.isLoggedIn() && attendeeToken.equals(AttendeeApp.getToken())) {
                                new AlertDialogHelper(this, 0, null,
                                    R.string.invalid_scan, R.string.same_attendee_scan_message,
                                    "", 0, R.string.ok_button, 0,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialogInterface, final int n) {
                                            CaptureActivity.this.finish();
                                        }
                                    }, null);
                            } else {
                                // The background query hands the row's status to the UI-thread
                                // continuation through this holder. It starts as '', and '' means
                                // the token has no connection row.
                                final bolts.Capture<String> status = new bolts.Capture<>();
                                status.set("");
                                // The lookup runs off the UI thread, and all dialogs are built in
                                // the continuation, which runs on UI_THREAD_EXECUTOR.
                                bolts.Task.callInBackground(new Callable<Object>() {
                                    @Override
                                    public Object call() {
                                        final Cursor query = contentResolver.query(MyConnectionContract.CONTENT_URI,
                                            MyConnectionContract.PROJECTION, "token=? ",
                                            new String[]{attendeeToken}, null);
                                        if (query != null) {
                                            // Only the first matching row's status is used.
                                            if (query.getCount() > 0 && query.moveToFirst()) {
                                                status.set(query.getString(query.getColumnIndex("status")));
                                            }
                                            query.close();
                                        }
                                        return true;
                                    }
                                }).continueWith(new bolts.Continuation() {
                                    @Override
                                    public Object then(final bolts.Task task) {
                                        // No dialog appears unless task.isCompleted() is true.
                                        if (task.isCompleted()) {
                                            // Empty, CANCELLED, IDENIED and UNBLOCKED all count as
                                            // no live connection and fall through to the
                                            // new-request branch. APPROVED, REQUESTED, PENDING,
                                            // YDENIED, YBLOCKED and IBLOCKED each get their own
                                            // handling. Any other status shows nothing.
                                            if (!status.get().equals("") &&
                                                    !status.get().equals(ImageLoader.ConnectionStatus.CANCELLED.name()) &&
                                                    !status.get().equals(ImageLoader.ConnectionStatus.IDENIED.name()) &&
                                                    !status.get().equals(ImageLoader.ConnectionStatus.UNBLOCKED.name())) {
                                                // Already connected: Yes only closes the dialog and
                                                // No finishes; nothing is written either way.
                                                if (status.get().equals(ImageLoader.ConnectionStatus.APPROVED.name())) {
                                                    new AlertDialogHelper(CaptureActivity.this, 0, null,
                                                        R.string.request_already_approved_title,
                                                        R.string.approved_friend_request_message_title,
                                                        null, 0, R.string.yes_button, R.string.no_button,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                                                dialogInterface.dismiss();
                                                            }
                                                        }, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                                                CaptureActivity.this.finish();
                                                            }
                                                        });
                                                } else if (status.get().equals(ImageLoader.ConnectionStatus.REQUESTED.name())) {
                                                    // A request was already sent: Yes closes the dialog
                                                    // and restarts the scanner fragment so another code
                                                    // can be read, and No finishes.
                                                    new AlertDialogHelper(CaptureActivity.this, 0, null,
                                                        R.string.request_already_send_title,
                                                        R.string.request_already_send_msg, null, 0,
                                                        R.string.yes_button, R.string.no_button,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                                                dialogInterface.dismiss();
                                                                CaptureActivity.this.scannerFragment.startScanning();
                                                            }
                                                        }, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                                                CaptureActivity.this.finish();
                                                            }
                                                        });
                                                } else if (status.get().equals(ImageLoader.ConnectionStatus.PENDING.name())) {
                                                    // The other attendee asked first. Accept stores
                                                    // APPROVED through updateConnectionStatus, and No
                                                    // only dismisses the dialog.
                                                    new AlertDialogHelper(CaptureActivity.this, 0, null,
                                                        R.string.request_already_received_title,
                                                        R.string.request_already_received_msg, null, 0,
                                                        R.string.accept_button, R.string.no_button,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                                                CaptureActivity.this.updateConnectionStatus(attendeeToken, ImageLoader.ConnectionStatus.APPROVED.name());
                                                            }
                                                        }, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                                                dialogInterface.dismiss();
                                                            }
                                                        });
                                                } else if (status.get().equals(ImageLoader.ConnectionStatus.YDENIED.name())) {
                                                    // A denied request can be sent again as REQUESTED,
                                                    // but only while below the limit. At the limit, the
                                                    // toast from checkAttendeeLimit is the only
                                                    // feedback.
                                                    if (!CaptureActivity.this.checkAttendeeLimit()) {
                                                        new AlertDialogHelper(CaptureActivity.this, 0, null,
                                                            R.string.add_friend_request_message_title,
                                                            R.string.denied_friend_request_message_title,
                                                            null, 0, R.string.yes_button,
                                                            R.string.no_button,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(final DialogInterface dialogInterface, final int n) {
                                                                    CaptureActivity.this.updateConnectionStatus(attendeeToken, ImageLoader.ConnectionStatus.REQUESTED.name());
                                                                }
                                                            }, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(final DialogInterface dialogInterface, final int n) {
                                                                    CaptureActivity.this.finish();
                                                                }
                                                            });
                                                    }
                                                } else if (status.get().equals(ImageLoader.ConnectionStatus.YBLOCKED.name())) {
                                                    // Blocked case with no write: Yes only dismisses the
                                                    // dialog and No finishes.
                                                    new AlertDialogHelper(CaptureActivity.this, 0, null,
                                                        R.string.add_friend_request_message_title,
                                                        R.string.blocked_friend_request_message_title,
                                                        null, 0, R.string.yes_button,
                                                        R.string.no_button,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                                                dialogInterface.dismiss();
                                                            }
                                                        }, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                                                CaptureActivity.this.finish();
                                                            }
                                                        });
                                                } else if (status.get().equals(ImageLoader.ConnectionStatus.IBLOCKED.name())) {
                                                    // Yes stores UNBLOCKED for the token through
                                                    // updateConnectionStatus, and No finishes.
                                                    new AlertDialogHelper(CaptureActivity.this, 0, null,
                                                        R.string.unblock_attendee_message_title,
                                                        R.string.you_blocked_request_message_title,
                                                        null, 0, R.string.yes_button,
                                                        R.string.no_button,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                                                CaptureActivity.this.updateConnectionStatus(attendeeToken, ImageLoader.ConnectionStatus.UNBLOCKED.name());
                                                            }
                                                        }, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                                                CaptureActivity.this.finish();
                                                            }
                                                        });
                                                }
                                            } else {
                                                // New request: the limit is checked first. Then the
                                                // attendee's first and last name are read from the
                                                // attendee data table, on the UI thread, to fill the
                                                // prompt.
                                                if (!CaptureActivity.this.checkAttendeeLimit()) {
                                                    final Cursor query = AttendeeApp.getAppContext().getContentResolver().query(AttendeeContract.AttendeeDataContract.CONTENT_URI,
                                                        AttendeeContract.AttendeeDataContract.SEARCH_PROJECTION, "token=?",
                                                        new String[]{attendeeToken}, null);
                                                    String attendeeName = "";
                                                    if (query != null && query.getCount() > 0) {
                                                        query.moveToFirst();
                                                        attendeeName = query.getString(query.getColumnIndex("name_first")) + " ";
                                                        attendeeName += query.getString(query.getColumnIndex("name_last"));
                                                    }
                                                    if (query != null) {
                                                        query.close();
                                                    }
                                                    // The name is empty only when no row matched,
                                                    // because a found row always adds the space between
                                                    // its two parts. The padded fallback fits into the
                                                    // sentence below.
                                                    if (TextUtils.isEmpty(attendeeName)) {
                                                        attendeeName = " this user ";
                                                    }
                                                    // The prompt is a literal English string rather than
                                                    // a resource, built around attendeeName. Yes stores
                                                    // REQUESTED and No finishes.
                                                    new AlertDialogHelper(CaptureActivity.this, 0, null,
                                                        R.string.add_friend_request_message_title, 0,
                                                        "Do you want to add " + attendeeName + " as your friend?", 0,
                                                        R.string.yes_button,
                                                        R.string.no_button,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                                                CaptureActivity.this.updateConnectionStatus(attendeeToken, ImageLoader.ConnectionStatus.REQUESTED.name());
                                                            }
                                                        }, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                                                CaptureActivity.this.finish();
                                                            }
                                                        });
                                                }
                                            }
                                        }
                                        return null;
                                    }
                                }, bolts.Task.UI_THREAD_EXECUTOR);
                            }
                        } else {
                            // The token at index 1 is empty.
                            new AlertDialogHelper(this, 0, null, R.string.invalid_attendee_message_title,
                                R.string.scan_invalid_attendee_message, "", 0,
                                R.string.ok_button, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int n) {
                                        CaptureActivity.this.finish();
                                    }
                                }, null);
                        }
                    } catch (Exception e) {
                        // Any exception thrown while starting the lookup falls back to the
                        // invalid-attendee dialog. Failures inside the background task or its
                        // continuation are not caught here.
                        e.printStackTrace();
                        new AlertDialogHelper(this, 0, null, R.string.invalid_attendee_message_title,
                            R.string.scan_invalid_attendee_message, "", 0,
                            R.string.ok_button, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, final int n) {
                                    CaptureActivity.this.finish();
                                }
                            }, null);
                    }
                } else {
                    // Only one field was parsed, so there is no token.
                    new AlertDialogHelper(this, 0, null, R.string.invalid_attendee_message_title,
                        R.string.scan_invalid_attendee_message, "", 0,
                        R.string.ok_button, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                CaptureActivity.this.finish();
                            }
                        }, null);
                }
            } else {
                // The authenticator is neither CSICSI nor contains a digit.
                new AlertDialogHelper(this, 0, null, R.string.invalid_scan,
                    R.string.invalid_scan_message, "", 0, R.string.ok_button, 0,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int n) {
                            CaptureActivity.this.finish();
                        }
                    }, null);
            }
            // The attendee flow never falls through to the session or exhibitor handling.
            return;
        }
        if (scanSession) {
            try {
                // A session code must start with CSI plus the attendee's event id, compared
                // ignoring case. With event id 42, 'csi42' passes and 'CSI43' fails. The session
                // uid is at index 2.
                final String sessionCode = "CSI" + AttendeeApp.getAttendeeEventId();
                if (userData.size() > 2 && qrAuthenticator.equalsIgnoreCase(sessionCode)) {
                    Log.e(CaptureActivity.logTag, "" + qrAuthenticator + "_" + userData.get(2));
                    final String sessionUid = userData.get(2);
                    final Cursor query = contentResolver.query(SessionContract.CONTENT_URI,
                        SessionContract.PROJECTION, "uid=? ",
                        new String[]{sessionUid}, null);
                    // A null cursor shows no dialog and leaves the screen as it is.
                    if (query != null) {
                        Log.e(CaptureActivity.logTag, "" + query.getCount());
                        if (query.getCount() > 0 && query.moveToFirst()) {
                            // Each flag waits up to 1000 ms on the calling thread. A timeout, a
                            // null result or an interruption leaves it false, and the flags are
                            // passed to the session screen as extras.
                            final bolts.Task<Boolean> prependTask = AttendeeApp.observeShouldPrependSessionUid();
                            boolean shouldPrependUid = false;
                            try {
                                if (prependTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS) &&
                                        prependTask.getResult() != null) {
                                    shouldPrependUid = prependTask.getResult();
                                }
                            } catch (InterruptedException ignored) {
                            }
                            final bolts.Task<Boolean> rankingEnabledTask = AttendeeApp.observeSessionRankingEnabled();
                            boolean rankingEnabled = false;
                            try {
                                if (rankingEnabledTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS) &&
                                        rankingEnabledTask.getResult() != null) {
                                    rankingEnabled = rankingEnabledTask.getResult();
                                }
                            } catch (InterruptedException ignored) {
                            }
                            // The session screen is started for result with request code 100, and
                            // this activity stays open underneath it.
                            Intent intent = new Intent(this, EventInfoActivity.class);
                            intent.putExtra("session_uid", sessionUid);
                            intent.putExtra("should_prepend_uid", shouldPrependUid);
                            intent.putExtra("session_rating_enabled", rankingEnabled);
                            startActivityForResult(intent, 100);
                            query.close();
                        } else {
                            // No session row has that uid.
                            query.close();
                            new AlertDialogHelper(this, 0, null, R.string.invalid_scan,
                                R.string.invalid_scan_message, "", 0, R.string.ok_button, 0,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int n) {
                                        CaptureActivity.this.finish();
                                    }
                                }, null);
                        }
                    }
                } else {
                    // Either the prefix is wrong or fewer than three fields were parsed.
                    new AlertDialogHelper(this, 0, null, R.string.invalid_scan,
                        R.string.invalid_scan_message, "", 0, R.string.ok_button,
                        0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                CaptureActivity.this.finish();
                            }
                        }, null);
                }
            } catch (Exception e2) {
                // Any other failure in the session flow is only logged, and no dialog is shown.
                e2.printStackTrace();
            }
        } else {
            // Exhibitor mode uses the same authenticator test as the attendee flow, but without
            // the event-id comparison, and reads the uid from index 4.
            Log.e("ScanSuccessful", result.toString());
            try {
                if (qrAuthenticator.equalsIgnoreCase("CSICSI") || qrAuthenticator.matches(".*\\d+.*")) {
                    // A list of exactly four fields passes this test and then throws at get(4).
                    // The IndexOutOfBoundsException handler at the end turns that into the
                    // invalid-exhibitor dialog.
                    if (userData.size() > 3) {
                        if (!TextUtils.isEmpty(userData.get(4))) {
                            final String uid = userData.get(4).trim();
                            final Cursor query = contentResolver.query(ExhibitorContract.CONTENT_URI,
                                ExhibitorContract.PROJECTION, "uid=? ",
                                new String[]{uid}, null);
                            // These three flags default to 0 when no row is found, and they pick
                            // one of four branches below. Values other than 0 and 1 match no
                            // branch, so that scan just closes the cursor and shows nothing; for
                            // example, mine 1 with contactMe 2.
                            int mine = 0;
                            int exhDbContactMe = 0;
                            int leadRetrivalOrder = 0;
                            if (query != null) {
                                if (query.moveToFirst()) {
                                    mine = query.getInt(query.getColumnIndex("mine"));
                                    exhDbContactMe = query.getInt(query.getColumnIndex("contactMe"));
                                    leadRetrivalOrder = query.getInt(query.getColumnIndex("purchasedLeadRetrieval"));
                                    Log.e("ScanSuccessful", "record found******************");
                                    Log.e("ScanSuccessful", "record found******************Mine***" + mine);
                                    Log.e("ScanSuccessful", "record found******************exhContactMe***" + exhDbContactMe);
                                    Log.e("ScanSuccessful", "record found******************leadRetrivalOrder***" + leadRetrivalOrder);
                                }
                            }
                            // A null exhibitor cursor, or one with no row, leads to the session
                            // lookup. The uid must also be in sessionIds, otherwise the exhibitor
                            // is reported as invalid.
                            if (query == null || query.getCount() == 0) {
                                if (sessionIds != null && sessionIds.contains(uid)) {
                                    final Cursor sessionQuery = contentResolver.query(SessionContract.CONTENT_URI,
                                        SessionContract.PROJECTION, "uid=? ",
                                        new String[]{uid}, null);
                                    // A session row not yet added to gamification is flagged
                                    // isGamificationAdded=1 and dirty, and the change is applied
                                    // at once. The success dialog's OK then runs
                                    // checkGamificationProgress.
                                    if (sessionQuery != null && sessionQuery.moveToFirst() &&
                                            sessionQuery.getInt(sessionQuery.getColumnIndex("isGamificationAdded")) ==
                                                    0) {
                                        final String msg = getResources().getString(R.string.add_gamification_booth);
                                        String sessionName = sessionQuery.getString(sessionQuery.getColumnIndex("name"));
                                        // '#' is stripped before the name replaces the [exhibitor
                                        // name] placeholder, so 'Hall #3' becomes 'Hall 3'.
                                        if (sessionName.contains("#")) {
                                            sessionName = sessionName.replace("#", "");
                                        }
                                        final String toDisplay = msg.replace("[exhibitor name]", sessionName);
                                        final ContentValues values = new ContentValues();
                                        values.put("isGamificationAdded", 1);
                                        values.put("dirty", true);
                                        pendingOperations.add(ContentProviderOperation.newUpdate(SessionContract.buildUidUri(uid))
                                                              .withValues(values)
                                                              .build());
                                        resultOk = true;

                                        try {
                                            // The batch is applied on the calling thread. A
                                            // RemoteException or OperationApplicationException is
                                            // only logged; the list is still cleared and observers
                                            // are still notified.
                                            contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                                        } catch (RemoteException | OperationApplicationException e4) {
                                            e4.printStackTrace();
                                        }
                                        pendingOperations.clear();
                                        // notifyChange, with syncToNetwork false, tells observers
                                        // of the session URI to reload.
                                        contentResolver.notifyChange(SessionContract.CONTENT_URI, null, false);
                                        new AlertDialogHelper(this, 0, null,
                                            R.string.add_session_success_message_title, 0,
                                            toDisplay, 0, R.string.ok_button, 0,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialogInterface, final int n) {
                                                    checkGamificationProgress();
                                                }
                                            }, null);
                                    } else if (sessionQuery != null) {
                                        // Reached when the session cursor is non-null but failed
                                        // the test above. The dialog's OK does nothing, so the
                                        // scanner screen stays.
                                        final String msg = getResources().getString(R.string.add_gamification_booth);
                                        String sessionName = sessionQuery.getString(sessionQuery.getColumnIndex("name"));
                                        if (sessionName.contains("#")) {
                                            sessionName = sessionName.replace("#", "");
                                        }
                                        final String toDisplay = msg.replace("[exhibitor name]", sessionName);
                                        new AlertDialogHelper(this, 0, null, R.string.session_already_added_message_title, 0, toDisplay, 0, R.string.ok_button, 0, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                            }
                                        }, null);
                                    } else {
                                        // The session cursor is null.
                                        new AlertDialogHelper(this, 0, null, R.string.invalid_session_message_title,
                                            R.string.scan_invalid_session_message, "", 0,
                                            R.string.ok_button, 0,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialogInterface, final int n) {
                                                    CaptureActivity.this.finish();
                                                }
                                            }, null);
                                    }
                                    if (sessionQuery != null) {
                                        sessionQuery.close();
                                    }
                                } else {
                                    // The uid has no exhibitor row and is not among sessionIds.
                                    new AlertDialogHelper(this, 0, null, R.string.invalid_exhibitor_message_title, R.string.scan_invalid_exhibitor_message, "", 0, R.string.ok_button, 0, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialogInterface, final int n) {
                                            CaptureActivity.this.finish();
                                        }
                                    }, null);
                                }
                            } else if (mine == 1 && (exhDbContactMe == 1 || (exhDbContactMe == 0 && leadRetrivalOrder == 0))) {
                                // The exhibitor is already in the list and no contact offer
                                // applies. The row update waits for OK. It sets matchType Q, or G
                                // when the uid is in orgIds, plus the visit time and the dirty
                                // flag. After the write, the activity finishes when orgIds is set,
                                // and otherwise opens ExhibitorInfoActivity.
                                String msg = getResources().getString(R.string.existing_exhibitor_without_contactme_message);
                                String exhibitorName = query.getString(query.getColumnIndex("name"));
                                final String exhibitorUid = query.getString(query.getColumnIndex("uid"));
                                query.getString(query.getColumnIndex("matchType"));
                                if (exhibitorName.contains("#")) {
                                    exhibitorName = exhibitorName.replace("#", "");
                                }
                                msg = msg.replace("[exhibitor name]", exhibitorName);
                                new AlertDialogHelper(this, 0, null,
                                    R.string.existing_exhibitor_message_title, 0,
                                    msg, 0, R.string.ok_button, 0,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialogInterface, final int n) {
                                            final ContentValues values = new ContentValues();
                                            values.put("matchType", "Q");
                                            if (orgIds != null && Arrays.asList(orgIds).contains(exhibitorUid)) {
                                                values.put("matchType", "G");
                                            }
                                            values.put("visited", TimeUtils.getCurrentDate().getTime());
                                            values.put("dirty", true);
                                            pendingOperations.add(ContentProviderOperation
                                                                  .newUpdate(ExhibitorContract
                                                                             .buildUidPathUri(exhibitorUid))
                                                                  .withValues(values).build());
                                            resultOk = true;

                                            try {
                                                contentResolver.applyBatch("com.dranovio.csattendee.e685a",
                                                    pendingOperations);
                                            } catch (RemoteException | OperationApplicationException e) {
                                                e.printStackTrace();
                                            }
                                            pendingOperations.clear();
                                            contentResolver.notifyChange(ExhibitorContract.CONTENT_URI, null, false);
                                            if (orgIds != null) {
                                                CaptureActivity.this.finish();
                                            } else {
                                                final Intent intent = new Intent(CaptureActivity.this, ExhibitorInfoActivity.class);
                                                intent.putExtra("uid", userData.get(4));
                                                CaptureActivity.this.startActivity(intent);
                                            }
                                        }
                                    }, null);
                            } else if (mine == 1 && exhDbContactMe == 0 && leadRetrivalOrder == 1) {
                                // Already in the list, contact not yet requested, lead retrieval
                                // purchased. Yes sets contactMe with its date plus the visit
                                // fields, then opens ExhibitorInfoActivity whether or not orgIds
                                // is set. No only dismisses the dialog and writes nothing.
                                String msg = getResources().getString(R.string.existing_exhibitor_with_contactme_message);
                                String exhibitorName = query.getString(query.getColumnIndex("name"));
                                final String exhibitorUid = query.getString(query.getColumnIndex("uid"));
                                if (exhibitorName.contains("#")) {
                                    exhibitorName = exhibitorName.replace("#", "");
                                }
                                msg = msg.replace("[exhibitor name]",
                                    exhibitorName);
                                new AlertDialogHelper(this, 0, null,
                                    R.string.existing_exhibitor_message_title, 0,
                                    msg, 0, R.string.yes_button, R.string.no_button,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialogInterface, final int n) {
                                            final ContentValues values = new ContentValues();
                                            values.put("contactMe", 1);
                                            values.put("contactMeDate", TimeUtils.getCurrentDate().getTime());
                                            if (orgIds != null &&
                                                    Arrays.asList(orgIds).contains(exhibitorUid)) {
                                                values.put("matchType", "G");
                                            } else {
                                                values.put("matchType", "Q");
                                            }
                                            values.put("visited", TimeUtils.getCurrentDate().getTime());
                                            values.put("dirty", true);
                                            pendingOperations.add(ContentProviderOperation
                                                                  .newUpdate(ExhibitorContract.buildUidPathUri(exhibitorUid))
                                                                  .withValues(values).build());
                                            resultOk = true;

                                            try {
                                                contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                                            } catch (RemoteException | OperationApplicationException e2) {
                                                e2.printStackTrace();
                                            }
                                            pendingOperations.clear();
                                            contentResolver.notifyChange(ExhibitorContract.CONTENT_URI, null, false);
                                            final Intent intent = new Intent(CaptureActivity.this, ExhibitorInfoActivity.class);
                                            intent.putExtra("uid", userData.get(4));
                                            CaptureActivity.this.startActivity(intent);
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialogInterface, final int n) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                            } else if (mine == 0 && (exhDbContactMe == 1 || (exhDbContactMe == 0 && leadRetrivalOrder == 0))) {
                                // The exhibitor is not yet in the list. Unlike the mine == 1
                                // cases, the row is marked mine and written before the dialog
                                // appears, so the write does not depend on the button.
                                Log.e("ScanSuccessful", "record found******************0 0 0***");
                                String myExhibitorName = query.getString(query.getColumnIndex("name"));
                                final String exhibitorUid = query.getString(query.getColumnIndex("uid"));
                                String msg;
                                // For a uid in orgIds, the booth message is used instead of the
                                // exhibitor one.
                                if (orgIds != null && Arrays.asList(orgIds).contains(exhibitorUid)) {
                                    msg = getResources().getString(R.string.add_gamification_booth);
                                } else {
                                    msg = getResources().getString(R.string.add_exhibitor_without_contactme_message);
                                }
                                if (myExhibitorName.contains("#")) {
                                    myExhibitorName = myExhibitorName.replace("#", "");
                                }
                                final String toDisplay = msg.replace("[exhibitor name]", myExhibitorName);
                                final ContentValues values = new ContentValues();
                                values.put("mine", 1);
                                if (orgIds != null &&
                                        Arrays.asList(orgIds).contains(exhibitorUid)) {
                                    values.put("matchType", "G");
                                } else {
                                    values.put("matchType", "Q");
                                }
                                values.put("visited", TimeUtils.getCurrentDate().getTime());
                                values.put("dirty", true);
                                pendingOperations.add(ContentProviderOperation
                                                      .newUpdate(ExhibitorContract.buildUidPathUri(exhibitorUid))
                                                      .withValues(values)
                                                      .build());
                                resultOk = true;

                                try {
                                    contentResolver.applyBatch("com.dranovio.csattendee.e685a",
                                        pendingOperations);
                                } catch (RemoteException | OperationApplicationException e2) {
                                    e2.printStackTrace();
                                }
                                pendingOperations.clear();
                                contentResolver.notifyChange(ExhibitorContract.CONTENT_URI, null, false);
                                new AlertDialogHelper(this, 0, null,
                                    R.string.add_exhibitor_success_message_title, 0,
                                    toDisplay, 0, R.string.ok_button, 0,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialogInterface, final int n) {
                                            // With orgIds, OK checks gamification progress;
                                            // without them, it opens ExhibitorInfoActivity.
                                            if (orgIds != null) {
                                                checkGamificationProgress();
                                            } else {
                                                final Intent intent = new Intent(CaptureActivity.this, ExhibitorInfoActivity.class);
                                                intent.putExtra("uid", userData.get(4));
                                                CaptureActivity.this.startActivity(intent);
                                            }
                                        }
                                    }, null);
                            } else if (mine == 0 && exhDbContactMe == 0 && leadRetrivalOrder == 1) {
                                // New exhibitor with lead retrieval purchased. contactMe, mine and
                                // the visit fields are written at once, before the Yes/No dialog,
                                // so No only closes the dialog and the write stays. Yes finishes
                                // when orgIds is set, and otherwise opens ExhibitorInfoActivity.
                                String msg = getResources().getString(R.string.add_exhibitor_with_contactme_message);
                                String exhibitorName = query.getString(query.getColumnIndex("name"));
                                final String exhibitorUid = query.getString(query.getColumnIndex("uid"));
                                if (exhibitorName.contains("#")) {
                                    exhibitorName = exhibitorName.replace("#", "");
                                }
                                msg = msg.replace("[exhibitor name]", exhibitorName);
                                final ContentValues values = new ContentValues();
                                values.put("contactMe", 1);
                                values.put("contactMeDate", TimeUtils.getCurrentDate().getTime());
                                values.put("mine", 1);
                                values.put("visited", TimeUtils.getCurrentDate().getTime());
                                values.put("dirty", true);
                                if (orgIds != null && Arrays.asList(orgIds).contains(exhibitorUid)) {
                                    values.put("matchType", "G");
                                } else {
                                    values.put("matchType", "Q");
                                }
                                pendingOperations.add(ContentProviderOperation.newUpdate(ExhibitorContract.buildUidPathUri(exhibitorUid)).withValues(values).build());
                                resultOk = true;
                                try {
                                    contentResolver.applyBatch("com.dranovio.csattendee.e685a",
                                        pendingOperations);
                                } catch (RemoteException | OperationApplicationException e) {
                                    e.printStackTrace();
                                }
                                pendingOperations.clear();
                                contentResolver.notifyChange(ExhibitorContract.CONTENT_URI, null, false);
                                new AlertDialogHelper(
                                    this, 0, null, R.string.add_exhibitor_success_message_title,
                                    0, msg, 0, R.string.yes_button, R.string.no_button,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialogInterface, final int n) {
                                            if (orgIds != null) {
                                                CaptureActivity.this.finish();
                                            } else {
                                                final Intent intent = new Intent(CaptureActivity.this, ExhibitorInfoActivity.class);
                                                intent.putExtra("uid", userData.get(4));
                                                CaptureActivity.this.startActivity(intent);
                                            }
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialogInterface, final int n) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                            }
                            // The exhibitor cursor stays open through the branches above because
                            // they read name and uid from its current row.
                            if (query != null) {
                                query.close();
                            }
                        } else {
                            // The field at index 4 is empty.
                            new AlertDialogHelper(this, 0, null, R.string.invalid_exhibitor_message_title, R.string.scan_invalid_exhibitor_message, "", 0, R.string.ok_button, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, final int n) {
                                    CaptureActivity.this.finish();
                                }
                            }, null);
                        }
                    } else {
                        // Fewer than four fields were parsed.
                        new AlertDialogHelper(this, 0, null, R.string.invalid_exhibitor_message_title,
                            R.string.scan_invalid_exhibitor_message, "", 0,
                            R.string.ok_button, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, final int n) {
                                    CaptureActivity.this.finish();
                                }
                            }, null);
                    }
                } else {
                    // The authenticator is neither CSICSI nor contains a digit.
                    new AlertDialogHelper(this, 0, null, R.string.invalid_exhibitor_message_title, R.string.scan_invalid_exhibitor_message, "", 0, R.string.ok_button, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int n) {
                            CaptureActivity.this.finish();
                        }
                    }, null);
                }
            } catch (IndexOutOfBoundsException ignored) {
                // Also catches CursorIndexOutOfBoundsException, a subclass, from cursor reads in
                // this branch. The same invalid-exhibitor dialog is shown either way.
                new AlertDialogHelper(this, 0, null, R.string.invalid_exhibitor_message_title,
                    R.string.scan_invalid_exhibitor_message, "", 0,
                    R.string.ok_button, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int n) {
                            CaptureActivity.this.finish();
                        }
                    }, null);
            }
        }
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.scan_exhibitor;
    }

    /**
     * Compares visited gamification entries with a target. On the UI thread, it then either shows
     * an all-visited dialog whose OK finishes, or finishes at once. Both counts are computed in a
     * background task and passed to the continuation through Capture holders.
     */
    public final void checkGamificationProgress() {
        final bolts.Capture<Integer> visitedCount = new bolts.Capture<>();
        final bolts.Capture<Integer> totalCount = new bolts.Capture<>();
        final bolts.Capture<String> sessionIdList = new bolts.Capture<>();
        visitedCount.set(0);
        sessionIdList.set("");
        bolts.Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                // Builds a quoted, comma-separated list for the SQL IN clause: ids a and b give
                // 'a','b' once the trailing comma is cut. The ids go into the selection text
                // itself, not into arguments. sessionIds must be non-null here.
                for (String sessionId : sessionIds) {
                    sessionIdList.set(sessionIdList.get() + "'" + sessionId + "',");
                }
                if (sessionIdList.get().endsWith(",")) {
                    sessionIdList.set(sessionIdList.get().substring(0, sessionIdList.get().length() - 1));
                }
                // A nonzero threshold from the app is the target as it stands. Only when the
                // threshold is 0 does the row count of the first query become the target.
                totalCount.set(AttendeeApp.getGamificationSuccessThreshold());
                if (totalCount.get() == 0) {
                    final Cursor query = contentResolver.query(GamificationContract.buildExhibitorSessionUri(),
                        null, " c.fieldName LIKE '%game%' -" + ("uid IN (" + sessionIdList.get() + ")"), new String[0], " name COLLATE NOCASE");
                    if (query != null) {
                        totalCount.set(query.getCount());
                        query.close();
                    }
                }
                // The visited count comes from a second query on the same URI, with visited and
                // isGamificationAdded conditions added.
                final Cursor visitedQuery = contentResolver.query(GamificationContract.buildExhibitorSessionUri(),
                    null, "a.visited!= 0" + " AND b.fieldName LIKE '%game%' " + "-" + ("uid IN (" + sessionIdList.get() + ") AND (isGamificationAdded=1)"), new String[0], " name COLLATE NOCASE");
                if (visitedQuery != null) {
                    visitedCount.set(visitedQuery.getCount());
                    visitedQuery.close();
                }
                return true;
            }
        }).continueWith(new bolts.Continuation() {
            @Override
            public Object then(final bolts.Task task) {
                if (task.isCompleted()) {
                    Log.e("Gamification", "allVisited: " + String.valueOf(visitedCount.get()) + "-----------" + String.valueOf(totalCount.get()));
                    // Reaching the target shows the dialog. With a target of 0 and no visited
                    // rows, 0 >= 0 also shows it. Below the target, the activity just finishes.
                    if (visitedCount.get() >= totalCount.get()) {
                        new AlertDialogHelper(
                            CaptureActivity.this, 0, null, R.string.all_booths_visited_title,
                            R.string.all_booth_visited_msg, "", 0, R.string.ok_button, 0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, final int n) {
                                    CaptureActivity.this.finish();
                                }
                            }, null);
                    } else {
                        CaptureActivity.this.finish();
                    }
                }
                return null;
            }
        }, bolts.Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public final void onBackPressed() {
        // Reports RESULT_OK when any scan queued a write.
        if (resultOk) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    /**
     * Sets up the toolbar, the scanner fragment, the mode extras and the charging monitor.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while scanning.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (getIntent().getStringExtra("HOME_TITLE") != null) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("HOME_TITLE"));
        }
        scannerFragment = BarcodeScanFragment.newInstance(this);
        // The fragment is added 20 ms later through a Handler. The isFinishing check skips the
        // commit when the activity has already started finishing in that gap.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    getSupportFragmentManager()
                        .beginTransaction().replace(R.id.scanner_fragment, scannerFragment).commit();
                }
            }
        }, 20L);
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        if (getIntent().getExtras() != null) {
            final Bundle extras = getIntent().getExtras();
            // With no extras, orgIds and sessionIds stay null and every flag stays false, which
            // selects exhibitor mode.
            orgIds = extras.getStringArray("orgIds");
            sessionIds = extras.getStringArrayList("sessionIds");
            cameFromGamification = extras.getBoolean("CAME_FROM_GAMIFICATION");
            cameFromAttendeeList = extras.getBoolean("CAME_FROM_ATTENDEE_LIST");
            scanSession = extras.getBoolean("scan_session", false);
            if (cameFromAttendeeList) {
                // Waits up to 1000 ms on the UI thread for the limit. On timeout, attendeeLimit
                // stays 0 and the limit check is skipped.
                final bolts.Task<Integer> limitTask = AttendeeApp.observeFriendRequestLimit();
                try {
                    if (limitTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
                        attendeeLimit = limitTask.getResult();
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }
        // The monitor must exist before onResume, onResult, onPause, onLowMemory and onDestroy use
        // it.
        batteryMonitor = new ChargingScheduler(this);
    }

    @Override
    protected final void onDestroy() {
        batteryMonitor.stop();
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // The hardware focus and camera keys are consumed, so the default handling for them does
        // not run while scanning.
        if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public final void onLowMemory() {
        // Low memory stops the monitor and ends the scan screen.
        super.onLowMemory();
        batteryMonitor.stop();
        finish();
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        // Both the Up arrow and the home menu item just finish this activity.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.settings_menu_item:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.home_menu_item:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }

    @Override
    protected final void onPause() {
        // Unregisters the power receiver directly through the monitor's fields and clears the
        // static flag. onResume registers it again only while that flag is false.
        final ChargingScheduler monitor = batteryMonitor;
        ChargingScheduler.active = false;
        monitor.activity.unregisterReceiver(monitor.powerReceiver);
        super.onPause();
    }

    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (AttendeeApp.isLoggedIn()) {
            // Settings is shown only for a logged-in user; home is always shown. Returning true
            // lets the menu appear.
            menu.findItem(R.id.settings_menu_item).setVisible(true);
        }
        menu.findItem(R.id.home_menu_item).setVisible(true);
        return true;
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // ChargingScheduler.active is static, so every instance shares it. Registration is skipped
        // while the flag is true.
        if (!ChargingScheduler.isActive()) {
            final ChargingScheduler monitor = batteryMonitor;
            ChargingScheduler.active = true;
            monitor.activity.registerReceiver(monitor.powerReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        }
    }

    /**
     * Saves nothing. Since super is not called, the framework's default view and fragment state is
     * not written to the bundle either.
     */
    @Override
    protected final void onSaveInstanceState(final Bundle bundle) {
    }

    @Override
    protected final void onStart() {
        // The screen view is reported before super.onStart.
        AnalyticsHelper.sendScreen(getTracker(), this.getString(R.string.capture_exhibitor_screen));
        super.onStart();
    }

    static {
        logTag = CaptureActivity.class.getSimpleName();
    }
}
