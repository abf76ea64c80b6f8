/*
 * Defines the content URIs, column names and projections through which the app reads and writes
 * its event data in one content provider authority, plus helpers that run those queries and writes
 * directly. Contract classes append path segments to BASE_URI, and their getUidFromUri or
 * getSegmentNFromUri methods read the same segments back by index, so a builder and its reader
 * must agree on positions. Column interfaces hold the names and PROJECTION arrays passed to
 * queries. The exhibitor helpers link a dialog on the UI thread to a batch write on a worker
 * thread, then notify observers and, for notes, request a sync.
 */
package com.dranovio.attendee.provider;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.attendee.ui.helpers.BlockDataSource;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.SyncHelper;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Holds only static members; each nested type groups the URI builders or column names for one path
 * of the provider.
 */
public final class AttendeeContract {
    /**
     * Every CONTENT_URI below is built from this URI, and its authority is the same string the
     * exhibitor helpers pass to applyBatch, so the two must change together or batches and queries
     * reach different providers.
     */
    public static final Uri BASE_URI = Uri.parse("content://com.dranovio.csattendee.e685a");

    /**
     * Runs the query through the application context's resolver and hands back the cursor only
     * when it has at least one row. A null cursor stays null, and an empty one is closed before
     * null is returned, so callers test for null instead of checking getCount. The returned cursor
     * sits before its first row; the caller must move it and close it.
     */
    public static Cursor queryOrNull(final Uri uri, final String[] projection,
                                     final String selection, final String[] selectionArgs, final String sortOrder) {
        Cursor cur = AttendeeApp.getAppContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        if (cur == null || cur.getCount() <= 0) {
            if (cur != null) cur.close();
            cur = null;
        }
        return cur;
    }

    /**
     * Same contract as queryOrNull, with no sort order and the arguments in another order:
     * selection arguments, selection, URI, projection. selectionArgs and projection are both
     * String arrays, so swapping them at a call site still compiles and sends the wrong array to
     * the resolver.
     */
    public static Cursor queryOrNullReversed(String[] selectionArgs, String selection, Uri uri, String[] projection) {
        Cursor result = null;
        Cursor cur = AttendeeApp.getAppContext().getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (cur != null && cur.getCount() > 0) {
            result = cur;
        } else if (cur != null) {
            cur.close();
        }
        return result;
    }

    /**
     * Adds the query parameter caller_is_syncadapter=true and keeps the path, so a URI ending in
     * /session comes back ending in /session?caller_is_syncadapter=true. What the flag changes is
     * decided by the provider that receives it.
     */
    public static Uri appendSyncAdapterFlag(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    }

    /**
     * Tests whether any row at uri has column equal to value. The column name is concatenated into
     * the selection as column=? while the value is bound as an argument, so column must be a
     * literal column name and value may hold any text. The cursor is closed on both outcomes and a
     * null cursor counts as no match; existsRecord("abc", "uid", SessionContract.CONTENT_URI,
     * SessionColumns.UID_PROJECTION) queries with selection uid=? and argument abc.
     */
    public static boolean existsRecord(String value, String column, Uri uri, String[] projection) {
        Cursor cur = AttendeeApp.getAppContext().getContentResolver().query(uri, projection, column + "=?", new String[]{value}, null);
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.close();
                return true;
            }
            cur.close();
        }
        return false;
    }

    /**
     * Column names of the session table. ID repeats BaseColumns._ID, both being _id, and
     * UID_PROJECTION asks for the uid column alone.
     */
    public interface SessionColumns extends BaseColumns {
        String[] UID_PROJECTION = {"uid"};
        String EVENTID = "eventId";
        String ID = "_id";
        String UID = "uid";
        String CATEGORY = "category";
        String COST = "cost";
        String RATE = "rate";
        String DESC = "desc";
        String DURATION = "duration";
        String IMAGEURL = "imageURL";
        String NAME = "name";
        String TYPE = "type";
        String IS_SOLD_OUT = "isSoldOut";
        String SHOW_CODE = "showCode";
        String EXCLUDE_FROM_ALL_SESSIONS = "excludeFromAllSessions";
        String DEPENDENTID = "dependentId";
        String ELIGIBLE_TO_ADD = "eligibleToAdd";
        String SESSION_EVAL = "sessionEval";
        String ALERT_TITLE = "alertTitle";
        String ALERT_MESSAGE = "alertMessage";
        String PARENTUID = "parentUid";
        String IS_PARENT = "isParent";
        String IS_PARENT_PRIMARY = "isParentPrimary";
        String DATE_TIME = "dateTime";
        String DATE_STRING = "dateString";
        String HIDDEN = "hidden";
        String CALENDAR_EVENT_ID = "calendarEventId";
        String END_DATE_TIME = "endDateTime";
        String IS_NOTE_ADDED = "isNoteAdded";
        String IS_RATE_ADDED = "isRateAdded";
        String IS_GAMIFICATION_ADDED = "isGamificationAdded";
        String DIRTY = "dirty";
        String MINE = "mine";
        String LOCATION = "location";
        String INCART = "inCart";

        /**
         * Full session projection used by the SessionContract helpers, which find IS_PARENT, UID,
         * PARENTUID and NAME in it by getColumnIndex; dropping one of those makes getColumnIndex
         * return -1 and the read throw. It holds every constant above except ID, whose value comes
         * in through _ID.
         */
        String[] PROJECTION = {
                _ID,
                UID,
                CATEGORY,
                COST,
                RATE,
                DESC,
                DURATION,
                IMAGEURL,
                NAME,
                TYPE,
                IS_SOLD_OUT,
                SHOW_CODE,
                EVENTID,
                EXCLUDE_FROM_ALL_SESSIONS,
                DEPENDENTID,
                ELIGIBLE_TO_ADD,
                ALERT_TITLE,
                ALERT_MESSAGE,
                SESSION_EVAL,
                IS_PARENT,
                PARENTUID,
                IS_PARENT_PRIMARY,
                IS_NOTE_ADDED,
                IS_RATE_ADDED,
                IS_GAMIFICATION_ADDED,
                DATE_TIME,
                END_DATE_TIME,
                DATE_STRING,
                HIDDEN,
                MINE,
                CALENDAR_EVENT_ID,
                DIRTY,
                LOCATION,
                INCART
        };
    }

    /**
     * Exhibitor table columns. MINE, MATCH_TYPE and DIRTY are the ones written when the user adds
     * or removes an exhibitor, and IS_NOTE_ADDED with NOTE_DIRTY are written by saveExhibitorNote.
     */
    public interface ExhibitorColumns extends BaseColumns {
        String ID = "_id";
        String ADDRESS = "address";
        String APPOINTMENTS_ENABLED = "appointmentsEnabled";
        String CATEGORY = "category";
        String CITY = "city";
        String COUNTRY = "country";
        String DESC = "desc";
        String DIRTY = "dirty";
        String EMAIL = "email";
        String IMAGE_URL = "imageURL";
        String LOCATION = "location";
        String BOOTH = "sortBooth";
        String MINE = "mine";
        String NAME = "name";
        String NAME_FIRST_LETTER = "nameFirstLetter";
        String NORMALIZED_NAME = "normalizedName";
        String IS_NOTE_ADDED = "isNoteAdded";
        String NOTE_ID = "note_id";
        String NOTE_DIRTY = "noteDirty";
        String PDF_URL = "pdfURL";
        String PHONE = "phone";
        String PREMATCHED = "prematched";
        String STATE = "state";
        String UID = "uid";
        String URL = "url";
        String ZIP_CODE = "zipCode";
        String VISITED = "visited";
        String FACEBOOK_LINK = "fbLink";
        String GOOGLE_LINK = "googleLink";
        String LINKEDIN_LINK = "lnLink";
        String TWITTER_LINK = "twitterLink";
        String IS_FEATURED = "isFeatured";
        String PURCHASED_LEAD_RETRIEVAL = "purchasedLeadRetrieval";
        String CONTACTME = "contactMe";
        String CONTACTME_DATE = "contactMeDate";
        String MATCH_TYPE = "matchType";
        String SHOWCODE = "showCode";
        String EVENTID = "eventId";
        String HIDEEXH = "hide_exh";

        /**
         * Lists each exhibitor column constant above except ID, whose value _id arrives through
         * BaseColumns._ID at the front.
         */
        String[] PROJECTION = {
                BaseColumns._ID,
                ADDRESS,
                APPOINTMENTS_ENABLED,
                CATEGORY,
                CITY,
                COUNTRY,
                DESC,
                DIRTY,
                EMAIL,
                IMAGE_URL,
                LOCATION,
                BOOTH,
                MINE,
                NAME,
                NAME_FIRST_LETTER,
                NORMALIZED_NAME,
                IS_NOTE_ADDED,
                NOTE_ID,
                NOTE_DIRTY,
                PDF_URL,
                PHONE,
                PREMATCHED,
                STATE,
                UID,
                URL,
                ZIP_CODE,
                VISITED,
                FACEBOOK_LINK,
                GOOGLE_LINK,
                LINKEDIN_LINK,
                TWITTER_LINK,
                IS_FEATURED,
                PURCHASED_LEAD_RETRIEVAL,
                CONTACTME,
                CONTACTME_DATE,
                MATCH_TYPE,
                SHOWCODE,
                EVENTID,
                HIDEEXH
        };
    }

    /**
     * URIs for the exhibitor table plus the UI actions that change exhibitor rows: list
     * membership, notes and the detail popup. Its uid URIs have the shape exhibitor/uid/<uid>,
     * which getUidFromUri reads back.
     */
    public static final class ExhibitorContract implements ExhibitorColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("exhibitor").build();

        /**
         * Gives exhibitor/notify, which has only two segments, so getUidFromUri on it throws
         * IndexOutOfBoundsException.
         */
        public static Uri buildNotifyUri() {
            return CONTENT_URI.buildUpon().appendPath("notify").build();
        }

        /**
         * Gives exhibitor/uid/<uid>, the same URI as buildUidUri; the membership and note writes
         * below target exhibitor rows through this form. appendPath encodes the value, so a uid
         * containing a slash stays one segment.
         */
        public static Uri buildUidPathUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath("uid").appendPath(uid).build();
        }

        public static Uri buildUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath("uid").appendPath(uid).build();
        }


        /**
         * Reads segment 2, which is the uid in exhibitor/uid/<uid> with segments exhibitor, uid,
         * <uid>. A URI with fewer than three segments throws IndexOutOfBoundsException.
         */
        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        /**
         * Asks the user to confirm adding the exhibitor to their list or removing it: action 1
         * selects removal and any other value selects addition. The analytics event goes out while
         * the dialog is being set up, before the user answers. On confirmation the row update runs
         * on a new thread and the toast comes back through the Handler created here, so this
         * method must run on a thread with a Looper, normally the main thread, since new Handler()
         * throws without one.
         */
        public static void showExhibitorMembershipDialog(final String exhibitorUid, int action, final Context context) {

            // Bound to the calling thread's Looper. The worker threads below send it a Message
            // whose Bundle carries toastMessage, so the Toast is created and shown on that thread
            // and never on the worker.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Bundle bundle = msg.getData();
                    final String toastMessage = bundle.getString("toastMessage");
                    final Toast toast = Toast.makeText(AttendeeApp.getAppContext(), toastMessage, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();

                }
            };
            DialogInterface.OnClickListener positiveListener, negativeListener;
            if (action == 1) {
                Context appContext = AttendeeApp.getAppContext();
                AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(appContext),
                        appContext.getString(R.string.exhibitor_category),
                        appContext.getString(R.string.quick_action),
                        appContext.getString(R.string.remove_myexhibitor),
                        exhibitorUid);
                // Captured by the listener: the click adds one update operation on the UI thread,
                // and the worker applies the list and then clears it.
                final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                final ContentResolver contentResolver = AttendeeApp.getAppContext().getContentResolver();
                positiveListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a BUTTON_POSITIVE click builds and applies the update.
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            // Removal writes mine=0, matchType as an empty string and dirty=true
                            // to the row at exhibitor/uid/<uid>.
                            ContentValues values = new ContentValues();
                            values.put(ExhibitorColumns.MINE, 0);
                            values.put(ExhibitorColumns.MATCH_TYPE, "");
                            values.put(ExhibitorColumns.DIRTY, true);
                            operations.add(ContentProviderOperation.newUpdate(ExhibitorContract.buildUidPathUri(exhibitorUid)).withValues(values).build());

                            // Keeps the in-memory booth entry in BlockDataSource in step with the
                            // row: hasMatchType becomes false here and true on the add path. An
                            // exhibitor with no entry in boothDataById is skipped.
                            if (BlockDataSource.getInstance().boothDataById.get(exhibitorUid) != null)
                                BlockDataSource.getInstance().boothDataById.get(exhibitorUid).hasMatchType = false;

                            // The batch runs off the UI thread. A RemoteException or
                            // OperationApplicationException is printed and the toast is still
                            // sent; any other Throwable lands in the outer catch, which drops it
                            // and skips the toast.
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        if (operations.size() > 0) {
                                            try {
                                                contentResolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                                            } catch (RemoteException | OperationApplicationException e) {
                                                e.printStackTrace();
                                            }
                                            operations.clear();
                                            // notifyChange with syncToNetwork false wakes
                                            // observers of the exhibitor content URI without
                                            // asking the sync framework to upload anything.
                                            contentResolver.notifyChange(ExhibitorContract.CONTENT_URI, null, false);
                                        }

                                        // The message is built on the worker but handled on the
                                        // Handler's thread; obtainMessage ties it to that handler.
                                        Message msg = handler.obtainMessage();
                                        Bundle bundle = new Bundle(1);
                                        String toastMessage = AttendeeApp.getAppContext().getString(R.string.toast_exhibitor_removed);
                                        bundle.putString("toastMessage", toastMessage);
                                        msg.setData(bundle);
                                        handler.sendMessage(msg);
                                    } catch (Throwable t) {
                                    }
                                }
                            }).start();
                        }
                    }
                };
                // Cancel is wired to the same listener, and its BUTTON_POSITIVE check turns a
                // negative click into a no-op, so cancelling writes nothing.
                negativeListener = positiveListener;
                //showing dialog.
                new AlertDialogHelper(context, 0, null, R.string.remove_exhibitor_alert_title, R.string.remove_exhibitor_alert_message, "", 0, R.string.remove_btn_text, R.string.cancel_button_title, positiveListener, negativeListener);
            } else {
                // Add path: mirrors the removal branch with the add_myexhibitor analytics label,
                // the values mine=1, matchType S and dirty=true, hasMatchType set to true on the
                // booth entry, and the exhibitor-added toast.
                Context appContext = AttendeeApp.getAppContext();
                AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(appContext),
                        appContext.getString(R.string.exhibitor_category),
                        appContext.getString(R.string.quick_action),
                        appContext.getString(R.string.add_myexhibitor), exhibitorUid);
                final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                final ContentResolver contentResolver = AttendeeApp.getAppContext().getContentResolver();
                positiveListener = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            final ContentValues values = new ContentValues();
                            values.put(ExhibitorColumns.MINE, 1);
                            values.put(ExhibitorColumns.MATCH_TYPE, "S"); //'S' - Self Added
                            values.put(ExhibitorColumns.DIRTY, true);

                            if (BlockDataSource.getInstance().boothDataById.get(exhibitorUid) != null)
                                BlockDataSource.getInstance().boothDataById.get(exhibitorUid).hasMatchType = true;

                            operations.add(ContentProviderOperation.newUpdate(ExhibitorContract.buildUidPathUri(exhibitorUid)).withValues(values).build());
                            // Same worker as the removal path: apply, clear, notify the exhibitor
                            // URI, then hand the added-toast text to the Handler.
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        if (operations.size() > 0) {
                                            try {
                                                contentResolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                                            } catch (RemoteException | OperationApplicationException e) {
                                                e.printStackTrace();
                                            }
                                            operations.clear();
                                            contentResolver.notifyChange(ExhibitorContract.CONTENT_URI, null, false);
                                        }

                                        Message msg = handler.obtainMessage();
                                        Bundle bundle = new Bundle(1);
                                        String toastMessage = AttendeeApp.getAppContext().getString(R.string.toast_exhibitor_added);
                                        bundle.putString("toastMessage", toastMessage);
                                        msg.setData(bundle);
                                        handler.sendMessage(msg);
                                    } catch (Throwable t) {
                                    }
                                }
                            }).start();
                        }
                    }
                };
                negativeListener = positiveListener;
                // The add dialog uses the add title, message and button label; as in removal, both
                // buttons report to the one listener above.
                new AlertDialogHelper(context, 0, null, R.string.add_exhibitor_alert_title, R.string.add_exhibitor_alert_message, "", 0, R.string.add, R.string.cancel_button_title, positiveListener, negativeListener);
            }
        }

        /**
         * Shows a note editor for one exhibitor. The dialog is built and shown on the calling
         * thread, which must be the UI thread because it inflates views and shows an AlertDialog.
         * The stored note is fetched on a separate thread and appended to the field, and Save
         * hands the typed text to saveExhibitorNote on another new thread. resolver serves both
         * the lookup and the save's query.
         */
        public static void openNotes(final String exhibitorUid, Context context, final ContentResolver resolver) {
            LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View textEntryView = factory.inflate(R.layout.edittext_dialog, null);
            final EditText noteEditText = (EditText) textEntryView.findViewById(R.id.enter_note_edittext);
            TextView title = (TextView) textEntryView.findViewById(R.id.dialog_title);
            View dividerView = textEntryView.findViewById(R.id.dialog_divider);
            // Title text and divider take the app's primary colour. Color.parseColor throws
            // IllegalArgumentException for a string it cannot parse, and nothing here catches it.
            title.setTextColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
            dividerView.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));

            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setView(textEntryView);

            // Save reads the field at click time and writes on a new thread, because
            // saveExhibitorNote queries and applies a batch synchronously. AlertDialog closes
            // itself after a button click, so only Cancel calls dismiss.
            alertBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    new Thread(new Runnable() {
                        public void run() {
                            saveExhibitorNote(noteEditText.getText().toString(), exhibitorUid, resolver);
                        }
                    }).start();
                }
            });

            alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            // getButton returns null until the dialog has been shown and its views exist, so the
            // button backgrounds are set only after show(); the null checks cover a button that is
            // absent.
            AlertDialog alert = alertBuilder.create();
            alert.show();
            Button btnSave = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            if (btnSave != null)
                btnSave.setBackgroundResource(R.drawable.actionbar_item_background);

            Button btnCancel = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (btnCancel != null)
                btnCancel.setBackgroundResource(R.drawable.actionbar_item_background);

            // load the existing note into the edit field
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Looks up the note row with the same URI and exhibitorUid selection that
                        // saveExhibitorNote uses, and takes only the first row's body.
                        Cursor cur = resolver.query(ExhibitorNoteContract.CONTENT_URI, ExhibitorNoteColumns.PROJECTION, ExhibitorNoteColumns.EXHIBITOR_UID + "=?", new String[]{exhibitorUid}, null);
                        if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                            final String note = cur.getString(cur.getColumnIndex(ExhibitorNoteColumns.BODY));
                            if (!TextUtils.isEmpty(note)) {
                                // The EditText is touched only on the UI thread through post.
                                // append keeps whatever the user typed before the lookup finished
                                // and adds the stored note after it, while an empty or null body
                                // adds nothing.
                                noteEditText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        noteEditText.append(note);
                                    }
                                });
                            }
                        }
                        // The cursor is closed here on the normal path; any Throwable from the
                        // lookup, such as a missing body column making getString fail, is
                        // swallowed and the field keeps its contents.
                        if (cur != null)
                            cur.close();
                    } catch (Throwable t) {
                    }
                }
            }).start();
        }

        /**
         * Opens the EXHIBITOR_DETAIL popup through PopupManager, passing the uid under the
         * EXHIBITOR_UID key and the manager's current dialog id.
         */
        public static void showExhibitorDetail(String exhibitorUid, android.support.v4.app.FragmentManager mSupportFragmentManager) {
            Bundle bundle = new Bundle();
            bundle.putString("EXHIBITOR_UID", exhibitorUid);
            PopupManager pmgr = PopupManager.getInstance(mSupportFragmentManager);
            pmgr.show(PopupManager.DialogType.EXHIBITOR_DETAIL,
                    bundle,
                    null,
                    PopupManager.currentDialogId);
        }

        /**
         * Opens the visit popup (ExhibitorVisitFragment), which reads the uid under the same
         * "EXHIBITOR_UID" key and writes the visit itself.
         */
        public static void markVisited(String exhibitorUid, android.support.v4.app.FragmentManager fragmentManager) {
            // Builds the same bundle and shows the same EXHIBITOR_DETAIL dialog type with the same
            // dialog id as showExhibitorDetail.
            Bundle bundle = new Bundle();
            bundle.putString("EXHIBITOR_UID", exhibitorUid);
            PopupManager.getInstance(fragmentManager).show(PopupManager.DialogType.EXHIBITOR_DETAIL,
                    bundle,
                    null,
                    PopupManager.currentDialogId);
        }

        /**
         * Runs a query and a batch write synchronously, so it is called from a worker thread;
         * openNotes starts one. A blank or whitespace-only note clears the body of an
         * existing note row and sets isNoteAdded false. A blank note with no existing row writes
         * nothing and requests no sync. Any other note is trimmed, so "  see booth " is stored as
         * "see booth". Every exception is swallowed, including the one thrown when the note is
         * null.
         */
        public static void saveExhibitorNote(final String note, final String exhibitorUid, final ContentResolver resolver) {
            // The lookup goes through the caller's resolver, while the batch and both
            // notifications use the application context's resolver.
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            final ContentResolver contentResolver = AttendeeApp.getAppContext().getContentResolver();

            try {
                ContentValues exhNote = new ContentValues();
                ContentValues exhValues = new ContentValues();
                boolean valuesUpdated = false;
                // The lookup runs before the blank check because both branches depend on it: a
                // blank note only clears an existing row, while a non-blank note updates that row
                // or inserts one.
                Cursor cur = resolver.query(ExhibitorNoteContract.CONTENT_URI, ExhibitorNoteColumns.PROJECTION, ExhibitorNoteColumns.EXHIBITOR_UID + "=?", new String[]{exhibitorUid}, null);
                if (note.trim().equals("")) {
                    if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                        exhNote.put(ExhibitorNoteColumns.BODY, "");
                        exhNote.put(ExhibitorNoteColumns.DIRTY, true);
                        exhValues.put(ExhibitorColumns.IS_NOTE_ADDED, false);
                        valuesUpdated = true;
                    }
                } else {
                    exhNote.put(ExhibitorNoteColumns.BODY, note.trim());
                    exhNote.put(ExhibitorNoteColumns.DIRTY, true);
                    exhValues.put(ExhibitorColumns.IS_NOTE_ADDED, true);
                    valuesUpdated = true;
                }

                // noteDirty is put on every call, but the exhibitor update carrying it is queued
                // only when valuesUpdated is true.
                exhValues.put(ExhibitorColumns.NOTE_DIRTY, true);

                if (valuesUpdated) {
                    // moveToFirst on the same cursor moves it back to row 0, so repeating the
                    // check is harmless. An existing row is updated through
                    // exhibitor_note/exhibitorUid/<uid>; otherwise exhibitorUid is added to the
                    // values and a row is inserted at the table URI. Example: note "hi" with no
                    // row queues an insert of body hi, dirty true and the exhibitor uid, then the
                    // exhibitor update with isNoteAdded true and noteDirty true.
                    if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                        operations.add(ContentProviderOperation.newUpdate(ExhibitorNoteContract.buildExhibitorUidUri(exhibitorUid)).withValues(exhNote).build());
                    } else {
                        exhNote.put(ExhibitorNoteColumns.EXHIBITOR_UID, exhibitorUid);
                        operations.add(ContentProviderOperation.newInsert(ExhibitorNoteContract.CONTENT_URI).withValues(exhNote).build());
                    }
                    // Queued second so the note row is written before the exhibitor flag that
                    // reports it; the default applyBatch runs operations in list order.
                    operations.add(ContentProviderOperation.newUpdate(ExhibitorContract.buildUidPathUri(exhibitorUid)).withValues(exhValues).build());

                    // Always true at this point, since two operations were just added. A failed
                    // batch is printed, and the code still clears the list, notifies both URIs and
                    // requests the sync.
                    if (operations.size() > 0) {
                        try {
                            contentResolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                        } catch (RemoteException | OperationApplicationException e) {
                            e.printStackTrace();
                        }
                        operations.clear();
                        contentResolver.notifyChange(ExhibitorNoteContract.CONTENT_URI, null, false);
                        contentResolver.notifyChange(ExhibitorContract.CONTENT_URI, null, false);
                    }
                    // request sync
                    Bundle extras = new Bundle();
                    // The sync request carries one boolean extra keyed for exhibitor notes, and it
                    // is sent even when applyBatch threw.
                    extras.putBoolean("com.dranovio.attendee.EXTRA_SYNC_SET_EXHIBITOR_NOTES_WEBACTION", true);
                    SyncHelper.requestInstantRefresh(extras);
                }
                if (cur != null)
                    cur.close();
            } catch (Exception e) {
            }
        }

        /**
         * Gives exhibitor/product, a collection path with no value segment.
         */
        public static Uri buildProductUri() {
            return CONTENT_URI.buildUpon().appendPath("product").build();
        }

        /**
         * Gives exhibitor/category_uid/<categoryId>; the category id sits at segment 2, so
         * getUidFromUri returns it.
         */
        public static Uri buildCategoryUidUri(String categoryId) {
            return CONTENT_URI.buildUpon().appendPath("category_uid").appendPath(categoryId).build();
        }

        /**
         * Gives exhibitor/filterCriteria_id/<id>, again with the value at segment 2.
         */
        public static Uri buildFilterCriteriaIdUri(String filterCriteriaID) {
            return CONTENT_URI.buildUpon().appendPath("filterCriteria_id").appendPath(filterCriteriaID).build();
        }
    }

    /**
     * URIs for exhibitor notes; the column names come from ExhibitorNoteColumns, which the note
     * helpers above use.
     */
    public static final class ExhibitorNoteContract {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("exhibitor_note").build();

        /**
         * exhibitor_note/<id> puts the id at segment 1, so getUidFromUri, which reads segment 2,
         * fits URIs from buildExhibitorUidUri and throws on this two-segment form.
         */
        public static Uri buildExhibitorNoteUri(String exhibitorNoteUid) {
            return CONTENT_URI.buildUpon().appendPath(exhibitorNoteUid).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        /**
         * exhibitor_note/exhibitorUid/<uid>: the middle segment is the column name, and this is
         * the URI saveExhibitorNote updates an existing note through.
         */
        public static Uri buildExhibitorUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(ExhibitorNoteColumns.EXHIBITOR_UID).appendPath(uid).build();
        }
    }

    /**
     * A note row is matched by EXHIBITOR_UID; saveExhibitorNote writes BODY and DIRTY, plus
     * EXHIBITOR_UID when it inserts.
     */
    public interface ExhibitorNoteColumns extends BaseColumns {
        String EXHIBITOR_UID = "exhibitorUid";
        String BODY = "body";
        String DELETED = "deleted";
        String DIRTY = "dirty";

        String[] PROJECTION = {
                BaseColumns._ID,
                EXHIBITOR_UID,
                BODY,
                DELETED,
                DIRTY
        };
    }

    /**
     * buildExhibitorUidUri gives exhibitor_content/exhibitorUid/<uid> and buildUidUri gives
     * exhibitor_content/uid/<uid>, both with the value at segment 2 where getUidFromUri reads it;
     * buildExhibitorContentUri puts its value at segment 1.
     */
    public static final class ExhibitorContentContract implements ExhibitorContentColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("exhibitor_content").build();

        public static Uri buildExhibitorContentUri(String exhibitorContentUid) {
            return CONTENT_URI.buildUpon().appendPath(exhibitorContentUid).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static Uri buildExhibitorUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(ExhibitorContentColumns.EXHIBITOR_UID).appendPath(uid).build();
        }

        public static Uri buildUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(ExhibitorContentColumns.UID).appendPath(uid).build();
        }
    }

    /**
     * buildExhibitorUidUri gives exhibitor_additional_info/exhibitorUid/<uid>, matching
     * getUidFromUri at segment 2; buildExhibitorInfoUri puts its id at segment 1.
     */
    public static final class ExhibitorAdditionalInfoContract implements ExhibitorAdditionalInfoColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("exhibitor_additional_info").build();

        public static Uri buildExhibitorInfoUri(String exhibitorInfoUid) {
            return CONTENT_URI.buildUpon().appendPath(exhibitorInfoUid).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static Uri buildExhibitorUidUri(String exhibitorUid) {
            return CONTENT_URI.buildUpon().appendPath(ExhibitorAdditionalInfoColumns.EXHIBITOR_UID).appendPath(exhibitorUid).build();
        }
    }

    /**
     * uniqueId, fieldName and fieldValue have no constants, so code reading them must use these
     * literal names.
     */
    public interface ExhibitorAdditionalInfoColumns extends BaseColumns {
        String EXHIBITOR_UID = "exhibitorUid";

        String[] PROJECTION = {
                BaseColumns._ID,
                EXHIBITOR_UID,
                "uniqueId",
                "fieldName",
                "fieldValue"
        };
    }

    /**
     * buildUidUri and buildFilterUidUri return the same exhibitor_filtercriteria/uid/<uid>; the
     * segment name is taken from ProductFilterCriteriaColumns.UID, which is also uid.
     */
    public static final class ExhibitorFilterCriteriaContract {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("exhibitor_filtercriteria").build();

        public static Uri buildExhibitorFilterUri(String exhibitorFilterUid) {
            return CONTENT_URI.buildUpon().appendPath(exhibitorFilterUid).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static Uri buildUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(ProductFilterCriteriaColumns.UID).appendPath(uid).build();
        }
        public static Uri buildFilterUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(ProductFilterCriteriaColumns.UID).appendPath(uid).build();
        }
    }

    public interface ExhibitorFilterCriteriaColumns extends BaseColumns {
        String ID = "_id";
        String UID = "uid";
        String NAME = "name";
        String SEQUENCE = "sequence";
        String FILTERMASTERUID = "filterMasterUid";


        String[] PROJECTION = {
                BaseColumns._ID,
                UID,
                NAME,
                FILTERMASTERUID,
                SEQUENCE
        };
    }

    /**
     * Link table between exhibitors and categories; buildExhibitorCategoryUri appends one value at
     * segment 1.
     */
    public static final class ExhibitorCategoryContract {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("exhibitor_x_category").build();

        public static Uri buildExhibitorCategoryUri(String categoryId) {
            return CONTENT_URI.buildUpon().appendPath(categoryId).build();
        }
    }

    public interface ExhibitorCategoryColumns extends BaseColumns {
        String CATEGORY_UID = "category_uid";
        String EXHIBITOR_UID = "exhibitor_uid";
        String ID = "_id";

        String[] PROJECTION = {
                BaseColumns._ID,
                CATEGORY_UID,
                EXHIBITOR_UID,
        };
    }


    /**
     * Link table between exhibitors and filter criteria; the one appended value sits at segment 1.
     */
    public static final class ExhibitorFilterCriteriaXExhibitorContract implements ExhibitorFilterCriteriaXExhibitorColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("exhibitor_x_exhibitor_filtercriteria").build();

        public static Uri buildExhibitorUri(String exhibitorFilterId) {
            return CONTENT_URI.buildUpon().appendPath(exhibitorFilterId).build();
        }
    }

    public interface ExhibitorFilterCriteriaXExhibitorColumns extends BaseColumns {
        String EXHIBITOR_ID = "exhibitor_id";
        String FILTERCRITERIA_ID = "filterCriteria_id";

        String[] PROJECTION = {
                BaseColumns._ID,
                EXHIBITOR_ID,
                FILTERCRITERIA_ID
        };
    }

    public interface ExhibitorContentColumns extends BaseColumns {
        String EXHIBITOR_UID = "exhibitorUid";
        String UID = "uid";
        String TITLE = "title";
        String URL = "url";
        String DISPLAY_SEQ = "displaySeq";

        String[] PROJECTION = {
                _ID,
                EXHIBITOR_UID,
                UID,
                TITLE,
                URL,
                DISPLAY_SEQ
        };
    }

    /**
     * URIs for products. PRODUCT_UIDS holds exhibitorUid, so buildExhibitorUidsUri gives
     * product/exhibitorUid with nothing after it. buildUidPathUri, buildFilterCriteriaUri and
     * buildCategoryUidUri each put their value at segment 2 for getUidFromUri.
     */
    public static final class ProductContract implements ProductColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("product").build();
        private static final String PRODUCT_UIDS = "exhibitorUid";
        private static final String FILTERCRITERIA_ID = "filterCriteria_id";

        public static Uri buildNotifyUri() {
            return CONTENT_URI.buildUpon().appendPath("notify").build();
        }

        public static Uri buildUidPathUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(ProductColumns.UID).appendPath(uid).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static Uri buildExhibitorUidsUri() {
            return CONTENT_URI.buildUpon().appendPath(PRODUCT_UIDS).build();
        }

        public static Uri buildFilterCriteriaUri(String filterCriteriaID) {
            return CONTENT_URI.buildUpon().appendPath(FILTERCRITERIA_ID).appendPath(filterCriteriaID).build();
        }

        public static Uri buildCategoryUidUri(String exhibitorUid) {
            return CONTENT_URI.buildUpon().appendPath("category_uid").appendPath(exhibitorUid).build();
        }
    }

    /**
     * Link table between products and categories; it takes its column names from CategoryColumns.
     */
    public static final class ProductCategoryContract implements CategoryColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("product_x_category").build();

        public static Uri buildProductCategoryUri(String productId) {
            return CONTENT_URI.buildUpon().appendPath(productId).build();
        }
    }

    /**
     * buildImageUidUri gives image/uid/<uid>, read back by getUidFromUri; buildImageUri puts its
     * id at segment 1 instead.
     */
    public static final class ImageContract {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("image").build();

        public static Uri buildImageUri(String imageId) {
            return CONTENT_URI.buildUpon().appendPath(imageId).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static Uri buildImageUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath("uid").appendPath(uid).build();
        }
    }

    /**
     * One builder, giving product_additional_info/uid/<id> with the id at segment 2.
     */
    public static final class ProductAdditionalInfoContract {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("product_additional_info").build();

        public static Uri buildProductAdditionalInfoUri(String productAdditionalInfoId) {
            return CONTENT_URI.buildUpon().appendPath("uid").appendPath(productAdditionalInfoId).build();
        }
    }

    /**
     * buildUidUri and buildFilterGroupUidUri build the same filter_group/uid/<uid>, whose uid
     * getUidFromUri reads at segment 2.
     */
    public static final class FilterGroupContract implements FilterGroupColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("filter_group").build();

        public static Uri buildUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(FilterGroupColumns.UID).appendPath(uid).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static Uri buildFilterGroupUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(FilterGroupColumns.UID).appendPath(uid).build();
        }
    }

    public interface FilterGroupColumns extends BaseColumns {
        String ID = "_id";
        String UID = "uid";
        String EVENTID = "eventId";
        String NAME = "name";
        String SEQUENCE = "sequence";
        String SHOWCODE = "showCode";

        String[] PROJECTION = {
                BaseColumns._ID,
                UID,
                EVENTID,
                NAME,
                SEQUENCE,
                SHOWCODE
        };
    }

    /**
     * buildFontUidUri gives filter_font/uid/<uid> for getUidFromUri; buildFontUri puts its id at
     * segment 1.
     */
    public static final class FilterFontContract {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("filter_font").build();

        public static Uri buildFontUri(String fontId) {
            return CONTENT_URI.buildUpon().appendPath(fontId).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static Uri buildFontUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(FilterFontColumns.UID).appendPath(uid).build();
        }
    }

    /**
     * PROJECTION starts with ID, whose value _id equals BaseColumns._ID used by most other
     * projections.
     */
    public interface FilterFontColumns extends BaseColumns {
        String ID = "_id";
        String UID = "uid";
        String MASTERUID = "masterUid";
        String FONTAWESOMECODE = "fontAwesomeCode";
        String COLORCODE = "colorCode";

        String[] PROJECTION = {
                ID,
                UID,
                MASTERUID,
                FONTAWESOMECODE,
                COLORCODE
        };
    }

    /**
     * buildGroupUidUri appends only the groupUid segment with no value, so getUidFromUri on it
     * throws; buildUidUri and buildFilterMasterUidUri build the same filter_master/uid/<uid>.
     */
    public static final class FilterMasterContract implements FilterMasterColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("filter_master").build();

        public static Uri buildGroupUidUri() {
            return CONTENT_URI.buildUpon().appendPath(FilterMasterColumns.GROUPUID).build();
        }

        public static Uri buildUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(FilterMasterColumns.UID).appendPath(uid).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static Uri buildFilterMasterUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(FilterMasterColumns.UID).appendPath(uid).build();
        }
    }

    public interface FilterMasterColumns extends BaseColumns {
        String ID = "_id";
        String UID = "uid";
        String NAME = "name";
        String SEQUENCE = "sequence";
        String FONTUID = "fontUid";
        String TYPE = "type";
        String ISDRILLDOWN = "isDrillDown";
        String ISBANNER = "isBanner";
        String GROUPUID = "groupUid";

        String[] PROJECTION = {
                ID,
                UID,
                NAME,
                SEQUENCE,
                FONTUID,
                TYPE,
                ISDRILLDOWN,
                ISBANNER,
                GROUPUID
        };
    }

    public interface CategoryProductColumns extends BaseColumns {
        String ID = "_id";
        String CATEGORY_UID = "category_uid";
        String PRODUCT_UID = "product_uid";

        String[] PROJECTION = {
                ID,
                CATEGORY_UID,
                PRODUCT_UID
        };
    }

    /**
     * buildCategoryTypeUri(typeId, categoryId) gives category/uid/<typeId>/type/<categoryId>, so
     * getUidFromUri returns typeId and getSegment4FromUri returns categoryId;
     * buildCategoryTypeUri("7", "42") has segments category, uid, 7, type, 42.
     * buildExhibitorUidPathUri and buildProductUidPathUri put the category id at segment 2 after
     * exhibitor_uid or product_uid.
     */
    public static final class CategoryContract implements CategoryColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("category").build();
        private static final String PRODUCT_UIDS = "product_uid";
        private static final String EXHIBITOR_UIDS = "exhibitor_uid";
        /**
         * These are path segment names: CATEGORY_UID is the literal uid and CATEGORY_TYPE the
         * literal type.
         */
        private static final String CATEGORY_UID = "uid";
        private static final String CATEGORY_TYPE = "type";

        /**
         * Gives category/product_uid with no value; buildProductUidPathUri appends the category id
         * after the same segment, as buildExhibitorUidsUri and buildExhibitorUidPathUri do with
         * exhibitor_uid.
         */
        public static Uri buildProductUidsUri() {
            return CONTENT_URI.buildUpon().appendPath(PRODUCT_UIDS).build();
        }

        public static Uri buildCategoryUri(String categoryId) {
            return CONTENT_URI.buildUpon().appendPath(categoryId).build();
        }

        public static Uri buildCategoryTypeUri(String typeId, String categoryId) {
            return CONTENT_URI.buildUpon().appendPath(CATEGORY_UID).appendPath(typeId).appendPath(CATEGORY_TYPE).appendPath(categoryId).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static Uri buildExhibitorUidsUri() {
            return CONTENT_URI.buildUpon().appendPath(EXHIBITOR_UIDS).build();
        }

        public static Uri buildUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(CategoryColumns.UID).appendPath(uid).build();
        }

        public static String getSegment4FromUri(Uri uri) {
            return uri.getPathSegments().get(4);
        }

        public static Uri buildExhibitorUidPathUri(String categoryId) {
            return CONTENT_URI.buildUpon().appendPath(EXHIBITOR_UIDS).appendPath(categoryId).build();
        }

        public static Uri buildProductUidPathUri(String categoryId) {
            return CONTENT_URI.buildUpon().appendPath(PRODUCT_UIDS).appendPath(categoryId).build();
        }
    }


    public interface ImageColumns extends BaseColumns {
        String ID = "_id";
        String UID = "uid";
        String PRODUCTUID = "productUid";
        String SEQUENCE = "sequence";
        String URL = "url";
        String TYPE = "type";

        String[] PROJECTION = {
                ID,
                UID,
                PRODUCTUID,
                SEQUENCE,
                URL,
                TYPE
        };
    }

    /**
     * Shared by CategoryContract and ProductCategoryContract, so both expose the same PROJECTION.
     */
    public interface CategoryColumns extends BaseColumns {
        String ID = "_id";
        String NAME = "name";
        String UID = "uid";
        String TYPE = "type";
        String SEQUENCE = "sequence";


        String[] PROJECTION = {
                ID,
                NAME,
                UID,
                TYPE,
                SEQUENCE
        };
    }

    /**
     * EXHIBITORUID holds exhibitorUid, the same string ProductContract uses as a path segment in
     * buildExhibitorUidsUri.
     */
    public interface ProductColumns extends BaseColumns {
        String ID = "_id";
        String UID = "uid";
        String EXHIBITORUID = "exhibitorUid";
        String NAME = "name";
        String MINE = "mine";
        String SHOWCODE = "showCode";
        String MODELNUMBER = "modelNumber";
        String DIRTY = "dirty";
        String TYPE = "type";
        String DESC = "desc";

        String[] PROJECTION = {
                ID,
                UID,
                EXHIBITORUID,
                NAME,
                MINE,
                SHOWCODE,
                MODELNUMBER,
                DIRTY,
                TYPE,
                DESC
        };
    }


    /**
     * Declares only CONTENT_URI, with no builders or readers.
     */
    public static final class ProductFilterCriteriaXProductContract implements ProductFilterCriteriaXProductColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("product_x_product_filtercriteria").build();
    }

    /**
     * buildUidUri gives product_filtercriteria/uid/<uid>, whose uid getUidFromUri reads at segment
     * 2.
     */
    public static final class ProductFilterCriteriaContract implements ProductFilterCriteriaColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("product_filtercriteria").build();

        public static Uri buildUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(ProductFilterCriteriaColumns.UID).appendPath(uid).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

    }

    public interface ProductFilterCriteriaColumns extends BaseColumns {
        String ID = "_id";
        String UID = "uid";
        String NAME = "name";
        String SEQUENCE = "sequence";
        String FILTERMASTERUID = "filterMasterUid";

        String[] PROJECTION = {
                BaseColumns._ID,
                UID,
                NAME,
                FILTERMASTERUID,
                SEQUENCE
        };
    }

    public interface ProductFilterCriteriaXProductColumns extends BaseColumns {
        String ID = "_id";
        String PRODUCT_ID = "product_id";
        String FILTERCRITERIA_ID = "filterCriteria_id";

        String[] PROJECTION = {
                BaseColumns._ID,
                PRODUCT_ID,
                FILTERCRITERIA_ID
        };
    }

    /**
     * URIs and query helpers for sessions. Apart from hasSession2Uid, which returns a bolts Task,
     * the helpers query on the calling thread, and getParentChildSessions leaves closing its
     * cursors to the caller.
     */
    public static final class SessionContract implements SessionColumns {
        /**
         * Segment names held in non-final statics; buildSessionSessionUri, buildInnerJoinUri and
         * buildUidUri read them at each call, so reassigning one changes those URIs.
         */
        private static String SESSION_SESSION_PATH = "Session_Session";
        private static String SESSION_INNER_JOIN_PATH = "Session_InnerJoin_Session";
        private static String UID_PATH = "uid";
        private static String SHOW_CODE_PATH = "showCode";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("session").build();

        /**
         * Scans the given cursor on a bolts background thread and resolves to true when any row's
         * session2_uid equals uid; a null, closed or empty cursor resolves to false. The scan
         * moves the shared cursor, leaving it on the matching row or past the end, so the caller
         * must not move or close it until the task finishes. The column must exist and hold
         * non-null values, since equals is called on the stored value; an exception there faults
         * the returned Task.
         */
        public static bolts.Task<Boolean> hasSession2Uid(final Cursor cursor, final String uid) {
            return bolts.Task.callInBackground(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            do {
                                if (cursor.getString(cursor.getColumnIndex("session2_uid")).equals(uid))
                                    return true;
                            } while (cursor.moveToNext());
                        }
                    }
                    return false;
                }
            });
        }

        public static Uri buildNotifyUri() {
            return CONTENT_URI.buildUpon().appendPath("notify").build();
        }

        /**
         * Gives session/uid/<sessionId>, the form getUidFromUri reads and getParentChildSessions
         * queries by.
         */
        public static Uri buildUidUri(String sessionId) {
            return CONTENT_URI.buildUpon().appendPath(UID_PATH).appendPath(sessionId).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        /**
         * Collects every session with inCart=1 into a map of the form changes -> list of {uid,
         * mine: true}. Two in-cart sessions s1 and s2 give the list [{uid: s1, mine: true}, {uid:
         * s2, mine: true}]; none gives an empty list, so the changes key is always present.
         */
        public static HashMap<String, Object> buildChangesMap(ContentResolver contentResolver) {
            HashMap<String, Object> syncBundle = new HashMap<String, Object>();
            final Cursor sessionCursor = contentResolver.query(CONTENT_URI, PROJECTION, SessionColumns.INCART + "=?", new String[]{"1"}, null);
            List<Map<String, Object>> changes = new ArrayList<Map<String, Object>>();

            if (sessionCursor != null && sessionCursor.getCount() > 0 && sessionCursor.moveToFirst()) {
                do {
                    Map<String, Object> changeElementSession = new HashMap<String, Object>();
                    try {
                        changeElementSession.put(UID, sessionCursor.getString(sessionCursor.getColumnIndex(UID)));
                        changeElementSession.put("mine", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The entry is added even when reading the uid threw, so such a row appears as
                    // an empty map in the list.
                    changes.add(changeElementSession);
                } while (sessionCursor.moveToNext());
            }
            if (sessionCursor != null)
                sessionCursor.close();
            syncBundle.put("changes", changes);
            return syncBundle;
        }

        public static Uri buildSessionSessionUri() {
            return CONTENT_URI.buildUpon().appendPath(SESSION_SESSION_PATH).build();
        }

        /**
         * buildFilterCriteriaUri and buildFilterCriteriaPathUri both give
         * session/filterCriteria_uid/<uid>, with the value at segment 2.
         */
        public static Uri buildFilterCriteriaUri(String filterMasterUid) {
            return CONTENT_URI.buildUpon().appendPath("filterCriteria_uid").appendPath(filterMasterUid).build();
        }

        /**
         * Needs a URI with at least five segments; the three-segment URIs built in this class
         * throw IndexOutOfBoundsException here.
         */
        public static String getSegment4FromUri(Uri uri) {
            return uri.getPathSegments().get(4);
        }

        public static Uri buildInnerJoinUri() {
            return CONTENT_URI.buildUpon().appendPath(SESSION_INNER_JOIN_PATH).build();
        }

        public static Uri buildFilterCriteriaPathUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath("filterCriteria_uid").appendPath(uid).build();
        }

        /**
         * Gives session/dateString, using the column name as a path segment.
         */
        public static Uri buildDateStringUri() {
            return CONTENT_URI.buildUpon().appendPath(SessionColumns.DATE_STRING).build();
        }

        /**
         * Loads a session and its family into an insertion-ordered map of open cursors. Key parent
         * or child holds the session itself, chosen by isParent above 0 and left on its first row.
         * Key session holds, for a parent, its children by parentUid and, for a child, the parent
         * row by uid, ordered by dateTime then name, or null when empty. The last key holds a
         * name-only cursor for parentUid, possibly null or empty. A null uid returns null and a
         * missing row an empty map; the caller closes every cursor.
         */
        public static Map<String, Cursor> getParentChildSessions(String uid) {
            Cursor cursor;
            Map<String, Cursor> map = null;
            boolean isParent = false;
            String parentUid = "";
            if (uid != null) {
                map = new LinkedHashMap<String, Cursor>();
                ContentResolver contentResolver = AttendeeApp.getAppContext().getContentResolver();
                cursor = contentResolver.query(buildUidUri(uid), PROJECTION, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    isParent = cursor.getInt(cursor.getColumnIndex(SessionColumns.IS_PARENT)) > 0;
                    if (isParent) {
                        map.put("parent", cursor);
                        parentUid = cursor.getString(cursor.getColumnIndex(SessionColumns.UID));
                    } else {
                        map.put("child", cursor);
                        parentUid = cursor.getString(cursor.getColumnIndex(SessionColumns.PARENTUID));
                    }
                } else if (cursor != null) {
                    cursor.close();
                }
                // parentUid is the session's own uid for a parent and its parentUid column for a
                // child, so both branches share it. Example: uid C with parentUid P yields keys
                // child, session (P's row) and parentsession_false (P's name); uid P yields
                // parent, session (P's children) and parentsession_true. A child whose parentUid
                // is empty yields only the child key.
                if (!TextUtils.isEmpty(parentUid)) {
                    if (isParent) {
                        String selection = SessionColumns.PARENTUID + "=?";
                        cursor = contentResolver.query(CONTENT_URI, PROJECTION, selection, new String[]{parentUid}, SessionColumns.DATE_TIME + ", " + SessionColumns.NAME);
                        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                            map.put("session", cursor);
                        } else {
                            if (cursor != null)
                                cursor.close();
                            map.put("session", null);
                        }
                    } else {
                        String selection = SessionColumns.UID + "=?";
                        cursor = contentResolver.query(CONTENT_URI, PROJECTION, selection, new String[]{parentUid}, SessionColumns.DATE_TIME + ", " + SessionColumns.NAME);
                        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                            map.put("session", cursor);
                        } else {
                            if (cursor != null)
                                cursor.close();
                            map.put("session", null);
                        }
                    }

                    // For a parent this queries the same row as the first query, because parentUid
                    // holds its own uid.
                    cursor = contentResolver.query(buildUidUri(parentUid), new String[]{SessionColumns.NAME}, null, null, null);
                    map.put("parentsession_" + isParent, cursor);
                }
            }
            return map;
        }

        public static Uri buildSpeakerUri() {
            return CONTENT_URI.buildUpon().appendPath("speaker").build();
        }

        /**
         * Returns true when the session has a relation row with relationship_code C whose
         * session2_uid belongs to a session with mine=1. All mine=1 uids are loaded into a list,
         * then each relation row's session2_uid is compared against it, and the relation cursor is
         * closed before returning on both outcomes. No relation rows, no mine sessions or a null
         * cursor give false. Example: relations s->x and s->y with mine sessions {y} return true
         * on the second row.
         */
        public static boolean isInSessionRelation(String sessionUid) {
            Cursor cursor = AttendeeApp.getAppContext().getContentResolver().query(SessionXSessionRelationContract.CONTENT_URI, SessionXSessionRelationColumns.PROJECTION,
                    SessionXSessionRelationColumns.SESSION1UID + "=? AND " + SessionXSessionRelationColumns.RELATIONCODE + "=?", new String[]{sessionUid, "C"}, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // The mine=1 list is loaded only once at least one relation row exists, so a
                    // session without relations costs a single query.
                    List<String> mySessionUid = new ArrayList<String>();
                    Cursor myCursor = AttendeeApp.getAppContext().getContentResolver().query(CONTENT_URI, PROJECTION, SessionColumns.MINE + "=?", new String[]{"1"}, null);
                    if (myCursor != null) {
                        if (myCursor.getCount() > 0) {
                            myCursor.moveToFirst();
                            do {
                                mySessionUid.add(myCursor.getString(myCursor.getColumnIndex(SessionColumns.UID)));
                            } while (myCursor.moveToNext());
                        }
                        myCursor.close();
                    }
                    if (mySessionUid.size() > 0) {
                        do {
                            String uid1 = cursor.getString(cursor.getColumnIndex(SessionXSessionRelationColumns.SESSION2UID));
                            for (String uid2 : mySessionUid) {
                                if (uid2.equals(uid1)) {
                                    cursor.close();
                                    return true;
                                }
                            }
                        } while (cursor.moveToNext());
                    }

                }
                cursor.close();
            }
            return false;
        }

        public static Uri buildCartUri() {
            return CONTENT_URI.buildUpon().appendPath("cart").build();
        }

        /**
         * Same walk as isInSessionRelation over the same C relation rows, but the comparison set
         * is the sessions with inCart=1 instead of mine=1.
         */
        public static boolean isInCart(String sessionUid) {
            Cursor cursor = AttendeeApp.getAppContext().getContentResolver().query(SessionXSessionRelationContract.CONTENT_URI, SessionXSessionRelationColumns.PROJECTION,
                    SessionXSessionRelationColumns.SESSION1UID + "=? AND " + SessionXSessionRelationColumns.RELATIONCODE + "=?", new String[]{sessionUid, "C"}, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    List<String> mySessionUid = new ArrayList<String>();
                    Cursor myCursor = AttendeeApp.getAppContext().getContentResolver().query(CONTENT_URI, PROJECTION, SessionColumns.INCART + "=?", new String[]{"1"}, null);
                    if (myCursor != null) {
                        if (myCursor.getCount() > 0) {
                            myCursor.moveToFirst();
                            do {
                                mySessionUid.add(myCursor.getString(myCursor.getColumnIndex(SessionColumns.UID)));
                            } while (myCursor.moveToNext());
                        }
                        myCursor.close();
                    }
                    if (mySessionUid.size() > 0) {
                        do {
                            String uid = cursor.getString(cursor.getColumnIndex(SessionXSessionRelationColumns.SESSION2UID));
                            for (String uid2 : mySessionUid) {
                                if (uid2.equals(uid)) {
                                    cursor.close();
                                    return true;
                                }
                            }
                        } while (cursor.moveToNext());
                    }

                }
                cursor.close();
            }
            return false;
        }

        /**
         * Returns the names of sessions linked by relationship_code A, in relation-cursor order.
         * Each related uid costs one extra query; a uid with no session row is skipped, so the
         * list can be shorter than the relation count, and repeated relations repeat the name. No
         * relations or a null cursor give an empty list, never null.
         */
        public static ArrayList<String> getRelatedSessionNames(String sessionUid) {
            Cursor cursor = AttendeeApp.getAppContext().getContentResolver().query(SessionXSessionRelationContract.CONTENT_URI, SessionXSessionRelationColumns.PROJECTION,
                    SessionXSessionRelationColumns.SESSION1UID + "=? AND " + SessionXSessionRelationColumns.RELATIONCODE + "=?", new String[]{sessionUid, "A"}, null);
            ArrayList<String> arrayList = new ArrayList<String>();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        String sessionId = cursor.getString(cursor.getColumnIndex(SessionXSessionRelationColumns.SESSION2UID));
                        Cursor sessionCursor = AttendeeApp.getAppContext().getContentResolver().query(CONTENT_URI, PROJECTION, SessionColumns.UID + "=? ", new String[]{sessionId}, null);
                        if (sessionCursor != null) {
                            if (sessionCursor.getCount() > 0) {
                                sessionCursor.moveToFirst();
                                arrayList.add(sessionCursor.getString(sessionCursor.getColumnIndex(SessionColumns.NAME)));
                            }
                            sessionCursor.close();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return arrayList;
        }
    }

    /**
     * URIs for speakers; the uid builders put the uid at segment 2 for getUidFromUri.
     */
    public static final class SpeakerContract implements SpeakerColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("speaker").build();

        public static Uri buildNotifyUri() {
            return CONTENT_URI.buildUpon().appendPath("notify").build();
        }

        public static Uri buildUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(SpeakerColumns.UID).appendPath(uid).build();
        }

        /**
         * An empty or null showCode gives speaker/uid/<uid>; otherwise the URI continues with
         * showCode/<code>. UID and SpeakerColumns.UID both resolve to uid, so the branches share
         * their first segments. Example: ("42", "") gives segments speaker, uid, 42, and ("42",
         * "AB") adds showCode, AB.
         */
        public static Uri buildSpeakerShowUri(String uid, String showCode) {
            return TextUtils.isEmpty(showCode) ? CONTENT_URI.buildUpon().appendPath(UID).appendPath(uid).build() : CONTENT_URI.buildUpon().appendPath(SpeakerColumns.UID).appendPath(uid).appendPath(SpeakerColumns.SHOWCODE).appendPath(showCode).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static Uri buildSessionUri() {
            return CONTENT_URI.buildUpon().appendPath("session").build();
        }

        public static Uri buildFilterCriteriaUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath("filterCriteria_uid").appendPath(uid).build();
        }

        /**
         * Gives speaker/session/session, one segment longer than buildSessionUri;
         * buildFilterCriteriaUri and buildFilterCriteriaPathUri build the same
         * speaker/filterCriteria_uid/<uid>.
         */
        public static Uri buildSessionPathUri() {
            return CONTENT_URI.buildUpon().appendPath("session").appendPath("session").build();
        }

        public static Uri buildFilterCriteriaPathUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath("filterCriteria_uid").appendPath(uid).build();
        }
    }

    /**
     * Only UID and SHOWCODE have constants; the rest of PROJECTION is literal strings, so renaming
     * one of those columns means editing the string here.
     */
    public interface SpeakerColumns extends BaseColumns {
        String UID = "uid";
        String SHOWCODE = "showCode";

        String[] UID_PROJECTION = {UID};
        String[] PROJECTION = {
                BaseColumns._ID,
                UID,
                "bio",
                "firstName",
                "lastName",
                "company",
                "photoUrl",
                "mine",
                SHOWCODE,
                "eventId",
                "dirty",
                "isNoteAdded",
                "isRateAdded"
        };
    }

    /**
     * The uid sits directly after the table segment, so getSegment1FromUri is the matching reader.
     */
    public static final class SpeakerFilterCriteriaContract implements SpeakerFilterCriteriaColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("speaker_filtercriteria").build();

        public static Uri buildSpeakerFilterUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(uid).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Does not extend BaseColumns, and its PROJECTION has no _id entry.
     */
    public interface SpeakerFilterCriteriaColumns {
        String[] PROJECTION = {"uid", "name", "sequence", "filterMasterUid"};
    }

    /**
     * Gives speaker_x_speaker_filtercriteria/speaker_uid/<speaker>/filterCriteria_uid/<criteria>,
     * with the speaker at segment 2 and the criteria at segment 4.
     */
    public static final class SpeakerXSpeakerFilterCriteriaContract {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("speaker_x_speaker_filtercriteria").build();

        public static Uri buildSpeakerFilterUri(String speakerUid, String filterCriteriaUid) {
            return CONTENT_URI.buildUpon().appendPath("speaker_uid").appendPath(speakerUid).appendPath("filterCriteria_uid").appendPath(filterCriteriaUid).build();
        }
    }

    /**
     * buildSpeakerSessionNoteUri(s, t) gives speaker_note/speaker_uid/s/session_uid/t, so
     * getUidFromUri returns s and getSegment4FromUri returns t; buildSpeakerNoteUri stops after s.
     */
    public static final class SpeakerNoteContract implements SpeakerNoteColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("speaker_note").build();

        public static Uri buildSessionNoteUri() {
            return CONTENT_URI.buildUpon().appendPath("session").build();
        }

        public static Uri buildSpeakerNoteUri(String speakerUid) {
            return CONTENT_URI.buildUpon().appendPath(SPEAKER_UID).appendPath(speakerUid).build();
        }

        public static Uri buildSpeakerSessionNoteUri(String speakerUid, String sessionUid) {
            return CONTENT_URI.buildUpon().appendPath(SPEAKER_UID).appendPath(speakerUid).appendPath(SESSION_UID).appendPath(sessionUid).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static String getSegment4FromUri(Uri uri) {
            return uri.getPathSegments().get(4);
        }
    }

    /**
     * Same layout as SpeakerNoteContract, with the segment names speaker_uid and session_uid
     * written as literals.
     */
    public static final class SpeakerRatingContract implements SpeakerRatingColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("speaker_rating").build();

        public static Uri buildSessionRatingUri() {
            return CONTENT_URI.buildUpon().appendPath("session").build();
        }

        public static Uri buildSpeakerRatingUri(String speakerUid) {
            return CONTENT_URI.buildUpon().appendPath("speaker_uid").appendPath(speakerUid).build();
        }

        public static Uri buildSpeakerSessionRatingUri(String speakerUid, String sessionUid) {
            return CONTENT_URI.buildUpon().appendPath("speaker_uid").appendPath(speakerUid).appendPath("session_uid").appendPath(sessionUid).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static String getSegment4FromUri(Uri uri) {
            return uri.getPathSegments().get(4);
        }
    }

    /**
     * One value after the table segment, read back by getSegment1FromUri; the note, handout,
     * speaker info and credit hours contracts below use the same shape.
     */
    public static final class SessionRatingContract implements SessionRatingColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("session_rating").build();

        public static Uri buildSessionRatingUri(String sessionUid) {
            return CONTENT_URI.buildUpon().appendPath(sessionUid).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static final class SessionNoteContract implements SessionNoteColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("session_note").build();

        public static Uri buildSessionNoteUri(String sessionUid) {
            return CONTENT_URI.buildUpon().appendPath(sessionUid).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * buildHandoutUri gives session_handout/<uid> with the uid at segment 1.
     */
    public static final class SessionHandoutContract implements SessionHandoutColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("session_handout").build();

        public static Uri buildHandoutUri(String handoutUid) {
            return CONTENT_URI.buildUpon().appendPath(handoutUid).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static final class SpeakerAdditionalInfoContract implements SpeakerAdditionalInfoColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("speaker_additional_info").build();

        public static Uri buildSpeakerAdditionalInfoUri(String speakerUid) {
            return CONTENT_URI.buildUpon().appendPath(speakerUid).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static final class SessionCreditHoursContract implements SessionCreditHoursColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("session_credithours").build();

        public static Uri buildCreditHoursUri(String creditHoursUid) {
            return CONTENT_URI.buildUpon().appendPath(creditHoursUid).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * buildRelationshipUri puts its first argument after the session1_uid segment and the code
     * after relationship_code, giving segments session_x_session_relation, session1_uid, <uid>,
     * relationship_code, <code>; getUidFromUri and getSegment4FromUri read them back.
     * buildSession1Uri stops after the uid.
     */
    public static final class SessionXSessionRelationContract implements SessionXSessionRelationColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("session_x_session_relation").build();

        public static Uri buildSessionUri() {
            return CONTENT_URI.buildUpon().appendPath("session").build();
        }

        public static Uri buildSession1Uri(String sessionUid) {
            return CONTENT_URI.buildUpon().appendPath(SESSION1UID).appendPath(sessionUid).build();
        }

        public static Uri buildRelationshipUri(String session2Uid, String relationCode) {
            return CONTENT_URI.buildUpon().appendPath(SESSION1UID).appendPath(session2Uid).appendPath(RELATIONCODE).appendPath(relationCode).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static String getSegment4FromUri(Uri uri) {
            return uri.getPathSegments().get(4);
        }
    }

    /**
     * A relation row links session1_uid to session2_uid under relationship_code; SessionContract
     * queries it with the codes C and A.
     */
    public interface SessionXSessionRelationColumns extends BaseColumns {
        String SESSION1UID = "session1_uid";
        String SESSION2UID = "session2_uid";
        String RELATIONCODE = "relationship_code";

        String[] PROJECTION = {
                BaseColumns._ID,
                SESSION1UID,
                SESSION2UID,
                RELATIONCODE
        };
    }

    /**
     * SESSION_UID is the literal session and FILTERCRITERIA_NAME the literal name, both used as
     * path segments. buildUidMasterUri(u, f) gives session_filtercriteria/uid/u/filterMasterUid/f
     * and buildNameMasterUri(n, f) gives .../name/n/filterMasterUid/f; in both, getUidFromUri and
     * getSegment2FromUri return the first value and getSegment4FromUri the second. buildUidUri
     * puts its value at segment 1 for getSegment1FromUri.
     */
    public static final class SessionFilterCriteriaContract implements SessionFilterCriteriaColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("session_filtercriteria").build();
        private static final String SESSION_UID = "session";
        private static final String FILTERCRITERIA_NAME = "name";


        public static Uri buildSessionUri() {
            return CONTENT_URI.buildUpon().appendPath(SESSION_UID).build();
        }

        public static Uri buildUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(uid).build();
        }

        public static Uri buildUidMasterUri(String uid, String filterUid) {
            return CONTENT_URI.buildUpon().appendPath(UID).appendPath(uid).appendPath(FILTERMASTERUID).appendPath(filterUid).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static Uri buildMasterUri(String filterUid) {
            return CONTENT_URI.buildUpon().appendPath(FILTERMASTERUID).appendPath(filterUid).build();
        }

        public static Uri buildNameMasterUri(String name, String filterUid) {
            return CONTENT_URI.buildUpon().appendPath(FILTERCRITERIA_NAME).appendPath(name).appendPath(FILTERMASTERUID).appendPath(filterUid).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static String getSegment2FromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static String getSegment4FromUri(Uri uri) {
            return uri.getPathSegments().get(4);
        }
    }

    /**
     * buildSessionFilterCriteriaUri(s, c) gives session_uid at segment 1, s at 2,
     * filterCriteria_uid at 3 and c at 4. getSegmentFromUri takes any index and throws
     * IndexOutOfBoundsException past the last segment.
     */
    public static final class SessionXSessionFilterCriteriaContract implements SessionXSessionFilterCriteriaColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("session_x_session_filtercriteria").build();

        public static Uri buildSessionFilterUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(uid).build();
        }

        public static Uri buildSessionFilterCriteriaUri(String sessionUid, String filterCriteriaUid) {
            return CONTENT_URI.buildUpon().appendPath(SESSION_UID).appendPath(sessionUid).appendPath(FILTERCRITERIA_UID).appendPath(filterCriteriaUid).build();
        }

        public static String getSegmentFromUri(Uri uri, int index) {
            return uri.getPathSegments().get(index);
        }
    }

    public interface SessionFilterCriteriaColumns extends BaseColumns {
        String ID = "_id";
        String UID = "uid";
        String NAME = "name";
        String SEQUENCE = "sequence";
        String FILTERMASTERUID = "filterMasterUid";


        String[] PROJECTION = {
                BaseColumns._ID,
                UID,
                NAME,
                SEQUENCE,
                FILTERMASTERUID,
        };
    }

    public interface SessionXSessionFilterCriteriaColumns extends BaseColumns {
        String ID = "_id";
        String SESSION_UID = "session_uid";
        String FILTERCRITERIA_UID = "filterCriteria_uid";
        String FILTERMASTER_UID = "filterCriteria_masterUid";


        String[] PROJECTION = {
                BaseColumns._ID,
                SESSION_UID,
                FILTERCRITERIA_UID,
                FILTERMASTER_UID
        };
    }

    /**
     * Marker interfaces with no columns of their own; they give the note and rating column sets a
     * common supertype.
     */
    public interface BaseSyncColumns extends BaseColumns {
    }

    public interface BaseNoteColumns extends BaseSyncColumns {
    }

    /**
     * This PROJECTION, like SessionNoteColumns', has no _id entry, unlike the rating projections.
     */
    public interface SpeakerNoteColumns extends BaseNoteColumns {
        String SPEAKER_UID = "speaker_uid";
        String SESSION_UID = "session_uid";

        String[] PROJECTION = {
                "body",
                "dirty",
                SPEAKER_UID,
                SESSION_UID,
        };
    }

    public interface SpeakerRatingColumns extends BaseSyncColumns {
        String[] PROJECTION = {"_id", "rating", "dirty", "speaker_uid", "session_uid"};
    }

    public interface SessionNoteColumns extends BaseNoteColumns {
        String[] PROJECTION = {"body", "dirty", "session_uid"};
    }

    public interface SessionRatingColumns extends BaseSyncColumns {
        String[] PROJECTION = {"_id", "rating", "dirty", "session_uid"};
    }

    public interface SessionHandoutColumns extends BaseColumns {
        String[] PROJECTION = {"_id", "uid", "name", "target", "session_uid"};
    }

    public interface SessionCreditHoursColumns extends BaseColumns {
        String[] PROJECTION = {"_id", "session_id", "credit_label", "credit_value"};
    }

    /**
     * The eleven names with constants all appear in PROJECTION after four literal columns:
     * speakerUid, label, value and sequence.
     */
    public interface SpeakerAdditionalInfoColumns extends BaseColumns {
        String TEXT_ALIGN = "textAlign";
        String TEXT_SIZE = "textSize";
        String INPUT_VALUE_TYPE = "inputValueType";
        String FONT_COLOR = "fontColor";
        String LABEL_FONT_FAMILY = "labelFontFamily";
        String STATIC_FONT_FAMILY = "staticFontFamily";
        String LABEL_VISIBILITY = "labelVisibility";
        String PADDING_TOP = "paddingTop";
        String PADDING_BOTTOM = "paddingBottom";
        String PADDING_LEFT = "paddingLeft";
        String PADDING_RIGHT = "paddingRight";

        String[] PROJECTION = {"speakerUid", "label", "value", "sequence", TEXT_ALIGN, TEXT_SIZE, INPUT_VALUE_TYPE,
                FONT_COLOR, LABEL_FONT_FAMILY, STATIC_FONT_FAMILY, LABEL_VISIBILITY, PADDING_TOP, PADDING_BOTTOM,
                PADDING_LEFT, PADDING_RIGHT};
    }

    /**
     * One value after the table segment, read back by getSegment1FromUri.
     */
    public static final class UserDisplayConfigContract implements UserDisplayConfigColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("user_display_config").build();

        public static Uri buildUserDisplayConfigUri(String userDisplayConfigUid) {
            return CONTENT_URI.buildUpon().appendPath(userDisplayConfigUid).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public interface UserDisplayConfigColumns extends BaseColumns {
        String[] PROJECTION = {"_id", "uid", "configUid", "fieldName", "label", "connectionType", "sequence"};
    }

    public static final class UserConfigContract {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("user_config").build();

        public static Uri buildUserConfigUri(String userConfigUid) {
            return CONTENT_URI.buildUpon().appendPath(userConfigUid).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public interface UserSettingsColumns extends BaseColumns {
        String[] PROJECTION = {"_id", "uid", "status", "name", "fieldName", "fieldValue", "startDate", "endDate"};
    }

    /**
     * Extends a base class instead of implementing a columns interface; PROJECTION repeats the
     * five names in RxDetailBaseColumns.COLUMNS.
     */
    public static final class RxDetailContract extends RxDetailBaseColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("rxd").build();
        public static String[] PROJECTION = {"_id", "filterId", "token", "qId", "aId"};
        private static final String TOKEN = "token";
        private static final String FILTERID = "filterId";

        /**
         * Gives rxd/token/<token>/filterId/<filterId>: getSegment2FromUri reads the token and
         * getSegment4FromUri the filter id. Example: ("t1", "9") gives segments rxd, token, t1,
         * filterId, 9.
         */
        public static Uri buildRxDetailUri(String rxdToken, String rxdFilterId) {
            return CONTENT_URI.buildUpon().appendPath(TOKEN).appendPath(rxdToken).appendPath(RxDetailContract.FILTERID).appendPath(rxdFilterId).build();
        }

        public static String getSegment4FromUri(Uri uri) {
            return uri.getPathSegments().get(4);
        }

        public static String getSegment2FromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        /**
         * Passes no selection, so any row filtering comes from how the provider handles the token
         * and filterId path. Returns true when the cursor has a row and false for null or empty,
         * closing the cursor on both outcomes; it queries on the calling thread.
         */
        public static boolean hasRxDetail(String token, String filterId) {
            ContentResolver contentResolver = AttendeeApp.getAppContext().getContentResolver();
            Uri uri = buildRxDetailUri(token, filterId);
            Cursor cur = contentResolver.query(uri, RxDetailContract.PROJECTION, null, null, null);

            if (cur != null && (cur.getCount() > 0)) {
                cur.close();
                return true;
            } else {
                if (cur != null) {
                    cur.close();
                }
                return false;
            }
        }
    }

    /**
     * Same shape as RxDetailContract with opdId in place of filterId:
     * rxo/token/<token>/opdId/<opdId>.
     */
    public static final class RxOrderContract extends RxOrderBaseColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("rxo").build();
        public static String[] PROJECTION = {"_id", "token", "opdId"};
        private static final String TOKEN = "token";
        private static final String OPDID = "opdId";

        public static Uri buildRxOrderUri(String rxoToken, String rxoOpdId) {
            return CONTENT_URI.buildUpon().appendPath(TOKEN).appendPath(rxoToken).appendPath(RxOrderContract.OPDID).appendPath(rxoOpdId).build();
        }

        public static String getSegment2FromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static String getSegment4FromUri(Uri uri) {
            return uri.getPathSegments().get(4);
        }

        /**
         * Same existence test as hasRxDetail, against the rxo path.
         */
        public static boolean hasRxOrder(String token, String opdId) {
            ContentResolver contentResolver = AttendeeApp.getAppContext().getContentResolver();
            Uri uri = buildRxOrderUri(token, opdId);
            Cursor cur = contentResolver.query(uri, RxOrderContract.PROJECTION, null, null, null);

            if (cur != null && (cur.getCount() > 0)) {
                cur.close();
                return true;
            } else {
                if (cur != null) {
                    cur.close();
                }
                return false;
            }
        }
    }

    /**
     * Column names held in public static non-final fields.
     * AttendeeFilterCriteriaContract.PROJECTION copies their values when that class initialises,
     * so a later reassignment here does not change that projection.
     */
    public static class CommonFilterColumns implements BaseColumns {
        public static String UID_COLUMN = "uid";
        public static String NAME_COLUMN = "name";
        public static String SEQUENCE_COLUMN = "sequence";
        public static String FILTER_MASTER_UID_COLUMN = "filterMasterUid";
    }

    public static final class AttendeeFilterCriteriaContract extends CommonFilterColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("attendee_filtercriteria").build();
        public static String[] PROJECTION = {"_id",
                UID_COLUMN,
                NAME_COLUMN,
                SEQUENCE_COLUMN,
                FILTER_MASTER_UID_COLUMN
        };

        /**
         * Puts the filter id at segment 1, where getSegment1FromUri reads it.
         */
        public static Uri buildAttendeeFilterUri(String filterId) {
            return CONTENT_URI.buildUpon().appendPath(filterId).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * URIs for attendee data with full and search projections. buildUidUri and buildTokenUri put
     * their value at segment 2, where the index-2 readers look, and buildTokenUidUri(t, u) gives
     * attendee/token/t/uid/u with t at 2 and u at 4 for getSegment4FromUri.
     */
    public static final class AttendeeDataContract {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("attendee").build();

        public final static String[] PROJECTION = {
                "_id",
                "uid",
                "token",
                "eventId",
                "showCode",
                "name_first",
                "name_last",
                "name_alias",
                "email",
                "company",
                "comm_profile_text",
                "comm_photo_url",
                "title",
                "city",
                "state",
                "country",
                "reg_type_code",
                "regtype_evtcode",
                "membershipFlag",
                "reg_evtcode",
                "reg2_evtcode",
                "reg3_evtcode",
                "reg4_evtcode",
                "reg5_evtcode",
                "reg6_evtcode",
                "facebook_username",
                "instagram_username",
                "twitter_username",
                "linkedIn_username",
                "shareContactInfoFlag",
                "sessionScore",
                "demographicScore",
                "productInterestScore",
                "optInFlag",
                "profileDisabledFlag",
                "demoScore",
                "productScore",
                "sesScore",
                "modDate"
        };

        /**
         * Same columns in the same order as PROJECTION, minus demoScore, productScore and
         * sesScore.
         */
        public final static String[] SEARCH_PROJECTION = {
                "_id",
                "uid",
                "token",
                "eventId",
                "showCode",
                "name_first",
                "name_last",
                "name_alias",
                "email",
                "company",
                "comm_profile_text",
                "comm_photo_url",
                "title",
                "city",
                "state",
                "country",
                "reg_type_code",
                "regtype_evtcode",
                "membershipFlag",
                "reg_evtcode",
                "reg2_evtcode",
                "reg3_evtcode",
                "reg4_evtcode",
                "reg5_evtcode",
                "reg6_evtcode",
                "facebook_username",
                "instagram_username",
                "twitter_username",
                "linkedIn_username",
                "shareContactInfoFlag",
                "sessionScore",
                "demographicScore",
                "productInterestScore",
                "optInFlag",
                "profileDisabledFlag",
                "modDate"
        };

        public static Uri buildListUri() {
            return CONTENT_URI.buildUpon().appendPath("list").build();
        }

        public static Uri buildUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath("uid").appendPath(uid).build();
        }

        public static Uri buildTokenUidUri(String token, String uid) {
            return CONTENT_URI.buildUpon().appendPath("token").appendPath(token).appendPath("uid").appendPath(uid).build();
        }

        public static String getSegment2FromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static Uri buildSearchUri() {
            return CONTENT_URI.buildUpon().appendPath("search").build();
        }

        public static Uri buildTokenUri(String token) {
            return CONTENT_URI.buildUpon().appendPath("token").appendPath(token).build();
        }

        public static String getTokenFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static Uri buildMyConnectionListUri() {
            return CONTENT_URI.buildUpon().appendPath("myConnectionList").build();
        }

        public static String getConnectionFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static Uri buildFriendsChatListUri() {
            return CONTENT_URI.buildUpon().appendPath("friendsChatList").build();
        }

        public static String getSegment4FromUri(Uri uri) {
            return uri.getPathSegments().get(4);
        }

        public static Uri buildSessionsUri() {
            return CONTENT_URI.buildUpon().appendPath("session").build();
        }

        public static Uri buildCategoriesUri() {
            return CONTENT_URI.buildUpon().appendPath("category").build();
        }

        public static Uri buildDemographicsUri() {
            return CONTENT_URI.buildUpon().appendPath("rxd").build();
        }

        public static Uri buildProfileMatchUri() {
            return CONTENT_URI.buildUpon().appendPath("qa").build();
        }

        public static Uri buildSessionMatchUri() {
            return CONTENT_URI.buildUpon().appendPath("session_score").build();
        }

        public static Uri buildProductMatchUri() {
            return CONTENT_URI.buildUpon().appendPath("product_score").build();
        }
    }

    /**
     * Gives attendee_score/token/<token>, with the token read back at segment 2.
     */
    public static final class AttendeeScoreContract {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("attendee_score").build();

        public static Uri buildTokenUri(String token) {
            return CONTENT_URI.buildUpon().appendPath("token").appendPath(token).build();
        }

        public static String getSegment2FromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    public static class RxDetailBaseColumns implements BaseColumns {
        public static String[] COLUMNS = {"_id", "filterId", "token", "qId", "aId"};
    }

    public static class RxOrderBaseColumns implements BaseColumns {
        public static String[] COLUMNS = {"_id", "token", "opdId"};
    }


    /**
     * buildUidUri gives user_profile/<uid> with the uid at segment 1 for getSegment1FromUri, while
     * buildTokenUidUri and buildTokenUri start with a token segment.
     */
    public static final class UserProfileContract implements UserProfileColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("user_profile").build();

        public static Uri buildUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(uid).build();
        }

        public static Uri buildTokenUidUri(String token, String uid) {
            return CONTENT_URI.buildUpon().appendPath("token").appendPath(token).appendPath("uid").appendPath(uid).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Finds the current user's profile by the stored attendee uid, the stored token, or
         * either. With both set the selection is uid=? OR token=? with arguments [uid, token];
         * with one set only its clause is used; with neither no query runs and null is returned. A
         * found cursor is returned already on its first row and the caller closes it; an empty
         * cursor is closed, and any exception gives null.
         */
        public static Cursor getCurrentUserProfile() {
            try {
                ContentResolver contentResolver = AttendeeApp.getAppContext().getContentResolver();
                String selection = "";
                List<String> selectionArgs = new ArrayList<String>();
                if (!TextUtils.isEmpty(AttendeeApp.getAttendeeUid())) {
                    selection = "uid=?";
                    selectionArgs.add(AttendeeApp.getAttendeeUid());
                }
                if (!TextUtils.isEmpty(AttendeeApp.readStoredToken())) {
                    selection += (selection.length() > 0 ? " OR " : "") + "token=?";
                    selectionArgs.add(AttendeeApp.readStoredToken());
                }

                if (selection.length() > 0) {
                    Cursor cur = contentResolver.query(CONTENT_URI, PROJECTION, selection, selectionArgs.toArray(new String[0]), null);
                    if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                        return cur;
                    }
                    if (cur != null)
                        cur.close();
                }
            } catch (Exception ignore) {
            }
            return null;
        }

        /**
         * Looks up the profile row whose uid is the literal -1. Unlike getCurrentUserProfile, the
         * returned cursor is not moved, so the caller must call moveToFirst before reading and
         * then close it; null when no row exists or on any exception.
         */
        public static Cursor getDefaultUserProfile() {
            try {
                Cursor cur = AttendeeApp.getAppContext().getContentResolver().query(CONTENT_URI,
                        PROJECTION,
                        "uid=?",
                        new String[]{"-1"},
                        null
                );
                if (cur != null && cur.getCount() > 0) {
                    return cur;
                } else {
                    if (cur != null) {
                        cur.close();
                    }
                    return null;
                }
            } catch (Exception ignore) {
            }
            return null;
        }

        public static Uri buildTokenUri(String token) {
            return CONTENT_URI.buildUpon().appendPath("token").appendPath(token).build();
        }
    }

    public interface UserProfileColumns extends BaseColumns {

        String[] PROJECTION =
                {
                        BaseColumns._ID,
                        "uid",
                        "token",
                        "eventId",
                        "showCode",
                        "name_first",
                        "name_last",
                        "name_alias",
                        "email",
                        "company",
                        "comm_profile_text",
                        "comm_photo_url",
                        "title",
                        "city",
                        "state",
                        "country",
                        "reg_type_code",
                        "regtype_evtcode",
                        "membershipFlag",
                        "reg_evtcode",
                        "reg2_evtcode",
                        "reg3_evtcode",
                        "reg4_evtcode",
                        "reg5_evtcode",
                        "reg6_evtcode",
                        "facebook_username",
                        "instagram_username",
                        "twitter_username",
                        "linkedIn_username",
                        "shareContactInfoFlag",
                        "sessionScore",
                        "demographicScore",
                        "productInterestScore",
                        "optInFlag",
                        "profileDisabledFlag",
                        "isDirty",
                        "autoLoginUserName"
                };
    }

    /**
     * The path segment comes from MyConnectionColumns.MY_CONNECTION_PATH; the uid, token and
     * connectionUid builders each put their value at segment 2.
     */
    public static final class MyConnectionContract implements MyConnectionColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(MyConnectionColumns.MY_CONNECTION_PATH).build();

        public static Uri buildUidUri(String myConnectionUid) {
            return CONTENT_URI.buildUpon().appendPath(UID).appendPath(myConnectionUid).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static Uri buildTokenUri(String myConnectionToken) {
            return CONTENT_URI.buildUpon().appendPath(TOKEN).appendPath(myConnectionToken).build();
        }

        public static Uri buildConnectionUidUri(String myConnectionUid) {
            return CONTENT_URI.buildUpon().appendPath(MyConnectionColumns.CONNECTIONUID).appendPath(myConnectionUid).build();
        }

        /**
         * Filters connections by token and connection uid, joined with AND. A token that is empty
         * or exactly -1 adds no clause, and neither does an empty uid. Examples: ("t", "u") gives
         * token=? AND connectionUid=? with [t, u]; ("-1", "u") gives connectionUid=? with [u];
         * ("", "") passes an empty selection with no arguments. The cursor is returned as the
         * resolver gives it, possibly null or empty, and the caller closes it.
         */
        public static Cursor queryMyConnections(final String token, final String uid) {
            final ContentResolver contentResolver = AttendeeApp.getAppContext().getContentResolver();
            String selection = "";
            List<String> selectionArgs = new ArrayList<String>();
            if (!TextUtils.isEmpty(token) && !token.equals("-1")) {
                selection = MyConnectionColumns.TOKEN + "=?";
                selectionArgs.add(token);
            }
            if (!TextUtils.isEmpty(uid)) {
                selection += (selection.length() > 0 ? " AND " : "") + MyConnectionColumns.CONNECTIONUID + "=?";
                selectionArgs.add(uid);
            }
            final Cursor cursor = contentResolver.query(CONTENT_URI, PROJECTION, selection, selectionArgs.toArray(new String[0]), null);

            return cursor;
        }
    }

    public interface MyConnectionColumns extends BaseColumns {
        String MY_CONNECTION_PATH = "myconnection";
        String UID = "uid";
        String ISDIRTY = "isDirty";
        String CONNECTIONUID = "connectionUid";
        String TOKEN = "token";
        String STATUS = "status";
        String REQUESTDATE = "requestDate";
        String MOD_DATE = "modDate";

        String[] PROJECTION = {
                BaseColumns._ID,
                UID,
                ISDIRTY,
                CONNECTIONUID,
                TOKEN,
                STATUS,
                REQUESTDATE,
                MOD_DATE
        };
    }

    /**
     * Gives chat_message/chatId/<id>; getChatIdFromUri and getSegment2FromUri read the same
     * segment.
     */
    public static final class ChatMessageContract implements ChatMessageColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(ChatMessageColumns.CHAT_MESSAGE_PATH).build();

        public static Uri buildChatIdUri(String chatId) {
            return CONTENT_URI.buildUpon().appendPath(CHATID).appendPath(chatId).build();
        }

        public static String getChatIdFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static String getSegment2FromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    public interface ChatMessageColumns extends BaseColumns {
        String CHAT_MESSAGE_PATH = "chat_message";
        String CHATID = "chatId";
        String LISTID = "listId";
        String FROMUSERID = "fromUserId";
        String TOUSERID = "toUserId";
        String MESSAGE = "message";
        String STATUS = "status";
        String IS_MINE = "isMine";
        String NEEDSTOSYNC = "needsToSync";
        String SENTDATE = "sentDate";
        String RECEIVEDDATE = "receivedDate";

        String[] PROJECTION = {
                BaseColumns._ID,
                CHATID,
                LISTID,
                FROMUSERID,
                TOUSERID,
                MESSAGE,
                STATUS,
                IS_MINE,
                NEEDSTOSYNC,
                SENTDATE,
                RECEIVEDDATE
        };
    }

    /**
     * buildIdUri uses _ID, giving chat_list/_id/<value>, and buildListIdUri gives
     * chat_list/listId/<value>, though both name their parameter listId. buildChatMessageUri nests
     * chat_message under chat_list.
     */
    public static final class ChatListContract implements ChatListColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(ChatListColumns.CHAT_LIST_PATH).build();

        public static Uri buildChatMessageUri() {
            return CONTENT_URI.buildUpon().appendPath(ChatListColumns.CHAT_MESSAGE_PATH).build();
        }

        public static Uri buildListIdUri(String listId) {
            return CONTENT_URI.buildUpon().appendPath(LISTID).appendPath(listId).build();
        }

        public static Uri buildIdUri(String listId) {
            return CONTENT_URI.buildUpon().appendPath(_ID).appendPath(listId).build();
        }
    }

    public interface ChatListColumns extends BaseColumns {
        String CHAT_LIST_PATH = "chat_list";
        String CHAT_MESSAGE_PATH = "chat_message";
        String LISTID = "listId";
        String CREATEDATE = "createDate";
        String REMOVEDDATE = "removedDate";
        String OLDROOM = "oldRoom";
        String DIRTY = "dirty";


        String[] PROJECTION = {
                BaseColumns._ID,
                LISTID,
                CREATEDATE,
                REMOVEDDATE,
                OLDROOM,
                DIRTY
        };
    }

    /**
     * PROJECTION lives on the class because FeaturedContentColumns declares none, and it has no
     * _id entry.
     */
    public static final class FeaturedContentContract implements FeaturedContentColumns {
        public static String[] PROJECTION = {"uid", "htmlText", "url", "image", "title", "duration", "type", "sequence"};
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("featured_content").build();

        public static Uri buildFeaturedUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(uid).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public interface FeaturedContentColumns extends BaseColumns {
    }

    public static final class HashtagContract implements HashtagColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(HashtagColumns.HASHTAG_PATH).build();

        public static Uri buildHashtagUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(uid).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Logs the URI at debug level under the HashTagCrash tag, then builds it again to return;
         * both builds give hashtag/feedUid/<feedUid>, read back by getSegment2FromUri.
         */
        public static Uri buildFeedUidHashtagUri(String feedUid) {
            Log.d("HashTagCrash", CONTENT_URI.buildUpon().appendPath(FEEDUID).appendPath(feedUid).build().toString());

            return CONTENT_URI.buildUpon().appendPath(FEEDUID).appendPath(feedUid).build();
        }

        public static String getSegment2FromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    /**
     * HASHTAG_PATH and HASHTAG share the value hashtag: the first is the table path, the second a
     * column name.
     */
    public interface HashtagColumns extends BaseColumns {
        String HASHTAG_PATH = "hashtag";
        String FEEDUID = "feedUid";
        String UID = "uid";
        String HASHTAG = "hashtag";
        String SEQUENCE = "sequence";
        String ISFILTERED = "isFiltered";

        String[] PROJECTION = {
                BaseColumns._ID,
                UID,
                FEEDUID,
                HASHTAG,
                SEQUENCE,
                ISFILTERED
        };
    }

    public static final class FeedCommentContract implements FeedCommentColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("feed_comment").build();

        public static Uri buildFeedCommentUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(uid).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Gives feed_comment/<uid>/comments, keeping the uid at segment 1 so getSegment1FromUri
         * reads it from both builders.
         */
        public static Uri buildCommentsUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(uid).appendPath("comments").build();
        }
    }

    public interface FeedCommentColumns extends BaseColumns {
    }


    public static final class FeedUserContract implements FeedUserColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("feed_user").build();

        public static Uri buildFeedUserUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(uid).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public interface FeedUserColumns extends BaseColumns {
    }

    public static final class FeedItemContract implements FeedItemColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("feed_item").build();

        public static Uri buildFeedItemUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(uid).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public interface FeedItemColumns extends BaseColumns {
    }

    /**
     * buildFeedUri puts the uid at segment 1, matching getSegment1FromUri; buildListUri and
     * buildFilteredListUri give feed/list and feed/list/filtered, whose segment 1 is the literal
     * list.
     */
    public static final class FeedContract implements FeedColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(FeedColumns.FEED_PATH).build();

        public static Uri buildListUri() {
            return CONTENT_URI.buildUpon().appendPath("list").build();
        }

        public static Uri buildFeedUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath(uid).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static Uri buildFilteredListUri() {
            return CONTENT_URI.buildUpon().appendPath("list").appendPath("filtered").build();
        }
    }

    public interface FeedColumns extends BaseColumns {
        String FEED_PATH = "feed";
        String UID = "uid";
        String EVENTID = "eventId";
        String FEEDURL = "feedURL";
        String DESC = "desc";
        String TYPE = "type";
        String SEQUENCE = "sequence";
        String PRIORITY = "priority";
        String APIKEY = "apiKey";
        String APISECRET = "apiSecret";
        String ISDRILLDOWN = "isDrillDown";
        String ISFILTERED = "isFiltered";

        String[] PROJECTION = {
                BaseColumns._ID,
                UID,
                EVENTID,
                FEEDURL,
                DESC,
                TYPE,
                SEQUENCE,
                PRIORITY,
                APIKEY,
                APISECRET,
                ISDRILLDOWN,
                ISFILTERED
        };
    }

    /**
     * Gives pathwaypoint_x_pathwaypoint/pathwaypoint_uid/<uid>, with the uid at segment 2.
     */
    public static final class PathwayPointXPathwayPointContract implements PathwayPointXPathwayPointColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("pathwaypoint_x_pathwaypoint").build();

        public static Uri buildPathwayPointUri(String pathwayPointUid) {
            return CONTENT_URI.buildUpon().appendPath("pathwaypoint_uid").appendPath(pathwayPointUid).build();
        }
    }

    public interface PathwayPointXPathwayPointColumns extends BaseColumns {
    }

    public static final class PathwayPointContract implements PathwayPointColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("pathwaypoint").build();

        public static Uri buildPathwayUri(String pathwayPointUid) {
            return CONTENT_URI.buildUpon().appendPath(pathwayPointUid).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public interface PathwayPointColumns extends BaseColumns {
        String ID = "_id";
        String UID = "uid";
        String X = "x";
        String Y = "y";
        String MAPNAME = "map_name";

        String[] PROJECTION = {
                ID,
                UID,
                X,
                Y,
                MAPNAME
        };
    }

    public static final class CornerContract implements CornerColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("corner").build();

        public static Uri buildCornerUri(String cornerUid) {
            return CONTENT_URI.buildUpon().appendPath(cornerUid).build();
        }
    }

    public interface CornerColumns extends BaseColumns {
    }

    /**
     * buildBoothUri puts the booth uid at segment 1 for getSegment1FromUri; buildCornerPathUri
     * gives booth/corner, whose segment 1 is the literal corner.
     */
    public static final class BoothContract implements BoothColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("booth").build();

        public static Uri buildCornerPathUri() {
            return CONTENT_URI.buildUpon().appendPath("corner").build();
        }

        public static Uri buildBoothUri(String boothUid) {
            return CONTENT_URI.buildUpon().appendPath(boothUid).build();
        }

        public static String getSegment1FromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public interface BoothColumns extends BaseColumns {
        String ID = "_id";
        String UID = "uid";
        String BOOTHNUMBER = "booth_number";
        String COMPANY = "company";
        String MAPNAME = "map_name";
        String CUSTID = "cust_id";
        String ORGID = "org_id";
        String X = "x";
        String Y = "y";
        String COLOR = "color";

        String[] PROJECTION = {
                ID,
                UID,
                BOOTHNUMBER,
                COMPANY,
                MAPNAME,
                CUSTID,
                ORGID,
                X,
                Y,
                COLOR
        };
    }

    /**
     * buildSpeakerUri gives session_x_speaker/speaker_uid/<uid>, read by getSegment2FromUri;
     * getSegment4FromUri expects a URI with at least five segments.
     */
    public static final class SessionXSpeakerContract implements SessionXSpeakerColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("session_x_speaker").build();

        public static Uri buildSpeakerUri(String speakerUid) {
            return CONTENT_URI.buildUpon().appendPath("speaker_uid").appendPath(speakerUid).build();
        }

        public static String getSegment2FromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static String getSegment4FromUri(Uri uri) {
            return uri.getPathSegments().get(4);
        }
    }

    public interface SessionXSpeakerColumns extends BaseColumns {
        String[] PROJECTION = {"session_uid", "speaker_uid", "sequence"};
    }

    /**
     * PROJECTION is public, static and not final and lists show settings by literal name, since
     * ShowColumns adds nothing; buildUidUri gives show/uid/<uid> for getUidFromUri.
     */
    public static final class ShowContract implements ShowColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("show").build();
        public static String[] PROJECTION = {"_id", "uid", "showCode", "name", "location", "description", "showStartDate",
                "showEndDate", "showAppUrl", "isContactMEEnabled", "isMyExhibitorsEnabled", "isScheduleExportEnabled",
                "isSpeakerDetailsEnabled", "isSessionDetailsEnabled", "appointmentStartDate", "appointmentEndDate",
                "isAppointmentsEnabled", "isExhibitorMatchingEnabled", "isExhibitorSearchingEnabled",
                "isLiteratureEnabled", "isPressReleaseEnabled", "isVideoEnabled", "isMyScheduleEnabled",
                "isSessionRankingEnabled", "isSpeakerRankingEnabled", "isBeaconsEnabled", "shouldPrependSessionUid",
                "isParentPrimary", "rssiValue", "isPathTracingEnabled", "UUID", "isLocateMeEnabled",
                "isGimbalMonitoringEnabled", "isNPSEnabled", "listAllRegistrants", "regListDownloadInterval",
                "friendRequestLimit", "gamificationSuccessThreshold", "sessionPurchaseEnabled"};

        public static Uri buildUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath("uid").appendPath(uid).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static String getSegment4FromUri(Uri uri) {
            return uri.getPathSegments().get(4);
        }
    }

    public interface ShowColumns extends BaseColumns {
    }

    /**
     * A single fixed path, gamification/exhibitor/session, with no value segment.
     */
    public static final class GamificationContract {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("gamification").build();

        public static Uri buildExhibitorSessionUri() {
            return CONTENT_URI.buildUpon().appendPath("exhibitor").appendPath("session").build();
        }
    }

    /**
     * Gives broadcast_message/uid/<uid>, with the uid at segment 2 for getUidFromUri.
     */
    public static final class BroadcastMessageContract implements BroadcastMessageColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("broadcast_message").build();

        public static Uri buildUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath("uid").appendPath(uid).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    public interface BroadcastMessageColumns extends BaseColumns {
        String[] PROJECTION = {"_id", "uid", "body", "subject", "recipient", "sender", "dateTime", "read", "dirty", "proximity",
                "archived"};
    }

    /**
     * buildUidUri and buildIdUri put their value at segment 2, where getUidFromUri reads it;
     * buildAppointmentUri puts its value at segment 1, and buildSessionUri gives
     * appointment/session.
     */
    public static final class AppointmentContract implements AppointmentColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("appointment").build();

        public static Uri buildSessionUri() {
            return CONTENT_URI.buildUpon().appendPath("session").build();
        }

        public static Uri buildAppointmentUri(String appointmentUid) {
            return CONTENT_URI.buildUpon().appendPath(appointmentUid).build();
        }

        public static String getUidFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static Uri buildUidUri(String uid) {
            return CONTENT_URI.buildUpon().appendPath("uid").appendPath(uid).build();
        }

        public static Uri buildIdUri(String id) {
            return CONTENT_URI.buildUpon().appendPath("_id").appendPath(id).build();
        }
    }

    public interface AppointmentColumns extends BaseColumns {
        String[] PROJECTION = {"_id", "read", "status", "type", "title", "description", "dateTime", "endDateTime", "dateString",
                "dirty", "hidden", "location", "mine", "uid", "exhibitorUid", "calendarEventId"};
    }

}
