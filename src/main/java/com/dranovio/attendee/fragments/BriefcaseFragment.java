/*
 * Lets the user pick which saved ("mine") sessions, speakers, exhibitors and products to export,
 * writes them to a CSV file on external storage, and opens a share chooser for that file.
 * onCreateView hides sections based on feature flags and row counts, and onActivityCreated wires
 * the click handling and creates the date format. Tapping a section row toggles its checkbox and a
 * matching boolean. The share button checks the storage permission, possibly by way of
 * onRequestPermissionsResult, before calling exportBriefcase. That method gathers rows for each
 * selected section on a background thread, then writes and shares the CSV on the UI thread and
 * clears the selections.
 */
package com.dranovio.attendee.fragments;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.OpenWebViewActivity;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorColumns;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorContentContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorNoteColumns;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorNoteContract;
import com.dranovio.attendee.provider.AttendeeContract.ProductColumns;
import com.dranovio.attendee.provider.AttendeeContract.ProductContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionHandoutContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionNoteContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionRatingContract;
import com.dranovio.attendee.provider.AttendeeContract.SpeakerContract;
import com.dranovio.attendee.provider.AttendeeContract.SpeakerNoteContract;
import com.dranovio.attendee.provider.AttendeeContract.SpeakerRatingContract;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.ui.AttendeeButton;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.csattendee.e685a.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class BriefcaseFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    /**
     * Set in onCreate from the application context and used by every export query, including those
     * that run on the background thread.
     */
    private ContentResolver contentResolver;
    private LinearLayout exhibitorLayout;
    private LinearLayout sessionLayout;
    private LinearLayout speakerLayout;
    private LinearLayout productLayout;
    private RelativeLayout rootLayout;
    private TextView readMoreText;
    private WebView webView;
    private CheckBox speakerCheckBox;
    private CheckBox exhibitorCheckBox;
    private CheckBox productCheckBox;
    private CheckBox sessionCheckBox;
    /**
     * Created in onActivityCreated; exportSessions and exportExhibitors format timestamps with it,
     * so an export must not run before that callback.
     */
    private Format dateFormat;
    private final String TAG = BriefcaseFragment.class.getName();
    /**
     * These flags, not the checkboxes, decide what is exported. onClick sets them, the background
     * task in exportBriefcase reads them, and resetSelections clears them.
     */
    private boolean exhibitorSelected, sessionSelected, speakerSelected, productSelected;
    private AttendeeButton shareButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.briefcase_frag, container, false);

        sessionLayout = (LinearLayout) view.findViewById(R.id.my_session_layout);
        speakerLayout = (LinearLayout) view.findViewById(R.id.my_speaker_layout);
        productLayout = (LinearLayout) view.findViewById(R.id.my_product_layout);
        exhibitorLayout = (LinearLayout) view.findViewById(R.id.my_exhibitor_layout);
        rootLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
        exhibitorCheckBox = (CheckBox) view.findViewById(R.id.my_exhibitor_checkbox);
        speakerCheckBox = (CheckBox) view.findViewById(R.id.my_speaker_checkbox);
        sessionCheckBox = (CheckBox) view.findViewById(R.id.my_session_checkbox);
        productCheckBox = (CheckBox) view.findViewById(R.id.my_products_checkbox);
        shareButton = (AttendeeButton) view.findViewById(R.id.breifcase_share_btn);
        webView = (WebView) view.findViewById(R.id.briefcase_webview);
        readMoreText = (TextView) view.findViewById(R.id.read_more_textview);
        // Waits at most one second for the flag. If the task has not finished by then, the product
        // section keeps the visibility it was inflated with; a finished task with a null result
        // hides it. An interrupt is swallowed and leaves the visibility unchanged.
        bolts.Task<Boolean> npsTask = AttendeeApp.observeNPSEnabled();
        try {
            if (npsTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
                if (npsTask.getResult() != null) {
                    boolean nps = npsTask.getResult();
                    productLayout.setVisibility(nps ? View.VISIBLE : View.GONE);
                } else {
                    productLayout.setVisibility(View.GONE);
                }
            }
        } catch (InterruptedException npe) {

        }

        // Same one-second wait as above, here deciding whether the exhibitor section is shown.
        bolts.Task<Boolean> exhibitorTask = AttendeeApp.observeMyExhibitorsEnabled();
        try {
            if (exhibitorTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
                if (exhibitorTask.getResult() != null) {
                    boolean exhibitor = exhibitorTask.getResult();
                    exhibitorLayout.setVisibility(exhibitor ? View.VISIBLE : View.GONE);
                } else {
                    exhibitorLayout.setVisibility(View.GONE);
                }
            }
        } catch (InterruptedException npe) {

        }
        // The session section depends only on whether attendee rows exist, not on how many
        // sessions are marked mine.
        boolean scheduleArgument = AttendeeApp.hasAttendeeRows();
        sessionLayout.setVisibility(scheduleArgument ? View.VISIBLE : View.GONE);

        // The query is made only to count speaker rows, so no projection is requested and the
        // cursor is closed right away.
        Cursor speakerCursor = AttendeeApp.getAppContext().getContentResolver().query(SpeakerContract.CONTENT_URI, null, null, null, null);
        if (speakerCursor != null && speakerCursor.getCount() > 0) {
            speakerLayout.setVisibility(View.VISIBLE);
        } else {
            speakerLayout.setVisibility(View.GONE);
        }
        if (speakerCursor != null) {
            speakerCursor.close();
        }
        Cursor productCursor = AttendeeApp.getAppContext().getContentResolver().query(ProductContract.CONTENT_URI, null, null, null, null);
        // Recomputes the product section's visibility after the NPS task result above, and this
        // result is the one that stands: the section needs at least one product row and
        // isNPSEnabled to be true.
        productLayout.setVisibility((productCursor != null && productCursor.getCount() > 0 && AttendeeApp.isNPSEnabled()) ? View.VISIBLE : View.GONE);
        if (productCursor != null) {
            productCursor.close();
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 111 matches the requestPermissions calls in onClick. An empty grantResults array,
        // which is what a cancelled request gives, is treated like a denial and only shows the
        // explanation dialog.
        switch (requestCode) {
            case 111: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportBriefcase();
                } else {

                    new AlertDialogHelper(getActivity(), 0, null, R.string.permission_required, R.string.permission_storage_msg, "", 0, R.string.ok_button, 0, null, null);

                }
                return;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each section row inverts its checkbox and sets the matching flag to the new checked
        // state, so the flag and the box move together on every tap.
        switch (v.getId()) {
            case R.id.my_exhibitor_layout:
                if (exhibitorCheckBox.isChecked()) {
                    exhibitorSelected = false;
                    exhibitorCheckBox.setChecked(false);
                } else {
                    exhibitorSelected = true;
                    exhibitorCheckBox.setChecked(true);
                }
                break;
            case R.id.my_session_layout:
                if (sessionCheckBox.isChecked()) {
                    sessionSelected = false;
                    sessionCheckBox.setChecked(false);
                } else {
                    sessionSelected = true;
                    sessionCheckBox.setChecked(true);
                }
                break;
            case R.id.my_speaker_layout:
                if (speakerCheckBox.isChecked()) {
                    speakerSelected = false;
                    speakerCheckBox.setChecked(false);
                } else {
                    speakerSelected = true;
                    speakerCheckBox.setChecked(true);
                }
                break;
            case R.id.my_product_layout:
                if (productCheckBox.isChecked()) {
                    productSelected = false;
                    productCheckBox.setChecked(false);
                } else {
                    productSelected = true;
                    productCheckBox.setChecked(true);
                }
                break;
            case R.id.breifcase_share_btn:
                // Exporting needs at least one flag set. Otherwise a toast asks for a selection
                // and nothing else happens.
                if (exhibitorSelected || productSelected || sessionSelected || speakerSelected) {
                    // Below Android M, storage permission is granted at install, so the export
                    // starts directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) {
                                exportBriefcase();
                            } else {
                                // Either way the permission is requested with code 111, and the
                                // answer arrives in onRequestPermissionsResult, which starts the
                                // export only if it was granted.
                                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
                                } else {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
                                }
                            }
                        } else {
                            exportBriefcase();
                        }
                    } else {
                        exportBriefcase();
                    }
                }else {
                    Toast.makeText(getActivity(), "Select any one briefcase item", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.read_more_textview:
                Intent intent = new Intent(getActivity(), OpenWebViewActivity.class);
                // Opens the same briefcase.html page that onActivityCreated loads into the inline
                // WebView, this time full screen in OpenWebViewActivity with a title and a
                // progress indicator.
                intent.putExtra("URL", ServerConfig.getInstance().getServerBaseUrl() + "/briefcase.html");
                intent.putExtra("TITLE", "Briefcase");
                intent.putExtra("LoadProgress", true);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context's resolver, so the export queries do not go through the
        // hosting activity.
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
    }

    /**
     * The result map is keyed by each section's header array. Arrays hash by identity, so every
     * put makes its own entry, and HashMap iteration order is not insertion order, so sections can
     * appear in the CSV in any order. Sections with no rows are left out of the map.
     */
    private void exportBriefcase() {

        // All the provider queries run here, off the UI thread, and they read the selection flags
        // as they are when the task runs.
        bolts.Task.callInBackground(new Callable<HashMap<String[], ArrayList<ArrayList<String>>>>() {
            @Override
            public HashMap<String[], ArrayList<ArrayList<String>>> call() {
                HashMap<String[], ArrayList<ArrayList<String>>> hashMap = new HashMap<String[], ArrayList<ArrayList<String>>>();
                if (sessionSelected) {
                    ArrayList<ArrayList<String>> sessionsToExport = exportSessions();
                    if (sessionsToExport.size() > 0) {
                        hashMap.put(new String[]{"Type", "Title", "Notes", "Start Date", "End Date", "Handouts", "Rating"}, sessionsToExport);
                    }
                }
                if (speakerSelected) {
                    ArrayList<ArrayList<String>> speakersToExport = exportSpeakers();
                    if (speakersToExport.size() > 0) {
                        hashMap.put(new String[]{"Type", "Name", "Company", "Notes", "Rating"}, speakersToExport);
                    }
                }
                if (exhibitorSelected) {
                    ArrayList<ArrayList<String>> exhibitorsToExport = exportExhibitors();
                    if (exhibitorsToExport.size() > 0) {
                        hashMap.put(new String[]{"Type", "Name", "Notes", "Visited", "Literature", "Videos"}, exhibitorsToExport);
                    }
                }
                if (productSelected) {
                    ArrayList<ArrayList<String>> productsToExport = exportProducts();
                    if (productsToExport.size() > 0) {
                        hashMap.put(new String[]{"Type", "Name", "Exhibitor", "Model Number", "Url"}, productsToExport);
                    }
                }
                return hashMap;
            }
        }).continueWith(new bolts.Continuation<HashMap<String[], ArrayList<ArrayList<String>>>, Void>() {
            @Override
            public Void then(bolts.Task<HashMap<String[], ArrayList<ArrayList<String>>>> briefCase) {
                // The continuation runs on the UI thread. If the background work threw, for
                // example on a bad session timestamp, nothing is written, no toast is shown, and
                // the selections stay set.
                if (briefCase.isCompleted() && !briefCase.isFaulted()) {
                    if (briefCase.getResult().size() > 0) {
                        // The file is always named MyBriefCase.csv inside a folder named after the
                        // app at the root of external storage; writeCsv deletes any earlier copy
                        // first.
                        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.app_name));
                        File file = new File(Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.app_name) + File.separator + "MyBriefCase.csv");
                        writeCsv(dir, file, briefCase.getResult());
                    } else {
                        Toast.makeText(getActivity(), "No items available for selected briefcase", Toast.LENGTH_SHORT).show();
                    }
                    // Selections are cleared and the boxes synced whether or not any rows were
                    // found.
                    resetSelections();
                    updateCheckBoxes();
                }
                return null;
            }
        }, bolts.Task.UI_THREAD_EXECUTOR);


    }

    /**
     * Builds one cell holding the speaker's notes, one "name:body" line per note. For each session
     * the speaker is linked to, the note tied to that speaker and session comes first. Then, once,
     * every note of the speaker whose session_uid matched none of those sessions is added. If the
     * speaker has no session rows, no cell is added at all, so the row is one cell shorter than
     * its header.
     */
    private ArrayList<String> appendSpeakerNotes(String speakerUid, ArrayList<String> fields) {

        ArrayList<String> mFields = fields;
        if (!TextUtils.isEmpty(speakerUid)) {
            // Finds the sessions linked to this speaker through the join URI; the selection names
            // the joined table's speaker_uid column.
            Cursor sessionCursor = contentResolver.query(SessionContract.buildSpeakerUri(), SessionContract.PROJECTION, "b.speaker_uid=?", new String[]{speakerUid}, null);
            if (sessionCursor != null) {
                if (sessionCursor.getCount() > 0) {
                    ArrayList<String> sessionUids = new ArrayList<>();
                    sessionCursor.moveToFirst();
                    String speakerNotes = "";
                    do {
                        String uid = sessionCursor.getString(sessionCursor.getColumnIndex("uid"));
                        String speakerName = sessionCursor.getString(sessionCursor.getColumnIndex("name"));
                        if (!TextUtils.isEmpty(uid)) {
                            Cursor speakerNoteCursor = contentResolver.query(SpeakerNoteContract.buildSpeakerSessionNoteUri(speakerUid, uid), SpeakerNoteContract.PROJECTION, null, new String[]{}, null);
                            if (speakerNoteCursor != null) {
                                if (speakerNoteCursor.getCount() > 0) {
                                    speakerNoteCursor.moveToFirst();
                                    String noteBody = speakerNoteCursor.getString(speakerNoteCursor.getColumnIndex("body"));
                                    // The session_uid is recorded whenever a note row exists, even
                                    // one with an empty body, so that note is also skipped in the
                                    // speaker-wide pass below.
                                    sessionUids.add(speakerNoteCursor.getString(speakerNoteCursor.getColumnIndex("session_uid")));
                                    if (!TextUtils.isEmpty(noteBody)) {
                                        Log.e("SPK_111", speakerName + "_" +noteBody);
                                        speakerNotes += (speakerName + ":" + noteBody + "\n");
                                    }

                                }
                                speakerNoteCursor.close();
                            }
                        }
                        // The speaker-wide note query runs only while the cursor is on the last
                        // session row, so it happens once. Every note it adds is labelled with
                        // that last row's name column. Example: sessions A and B with notes nA and
                        // nB, plus note nC on an unlinked session C, give the cell
                        // "A:nA\nB:nB\nB:nC\n".
                        Cursor speakerNoteCursor = sessionCursor.isLast() ? contentResolver.query(SpeakerNoteContract.buildSpeakerNoteUri(speakerUid), SpeakerNoteContract.PROJECTION, null, new String[]{}, null) : null;
                        if (speakerNoteCursor != null) {
                            if (speakerNoteCursor.getCount() > 0) {
                                speakerNoteCursor.moveToFirst();
                                do {
                                    String sUid = speakerNoteCursor.getString(speakerNoteCursor.getColumnIndex("session_uid"));
                                    String noteBody = speakerNoteCursor.getString(speakerNoteCursor.getColumnIndex("body"));
                                    // The sessions matched above are skipped so their notes
                                    // are not added twice.
                                    if (!sessionUids.contains(sUid)) {
                                        if (!TextUtils.isEmpty(noteBody)) {
                                            Log.e("SPK_111", noteBody);
                                            Log.e("SPK_111", speakerName);
                                            speakerNotes += (speakerName + ":" + noteBody + "\n");
                                        }
                                    }
                                } while (speakerNoteCursor.moveToNext());
                            }
                            speakerNoteCursor.close();
                        }
                    } while (sessionCursor.moveToNext());
                    // One notes cell is added per speaker that has session rows, even when it is
                    // an empty string.
                    mFields.add(speakerNotes);
                }
                sessionCursor.close();
            }
        }
        return mFields;
    }

    /**
     * Clears only the flags; updateCheckBoxes has to run afterwards for the checkboxes to show the
     * change.
     */
    private void resetSelections() {
        exhibitorSelected = false;
        sessionSelected = false;
        speakerSelected = false;
        productSelected = false;
    }

    /**
     * Adds one "name:rating" cell per rating, so a speaker can end up with zero, one or several
     * rating cells after the notes cell. Only the first linked session row is used for the label
     * and for the session-specific lookup. Example: a rating of 4 on that first session S1 and a
     * rating of 5 on S2 give the cells "name:4" and "name:5", both labelled with S1's name column.
     */
    private ArrayList<String> appendSpeakerRatings(String speakerUid, ArrayList<String> fields) {

        ArrayList<String> mFields = fields;
        Cursor sessionCursor = contentResolver.query(SessionContract.buildSpeakerUri(), SessionContract.PROJECTION, "b.speaker_uid=?", new String[]{speakerUid}, null);
        if (sessionCursor != null && sessionCursor.getCount() > 0 && sessionCursor.moveToFirst()) {
            String uid = sessionCursor.getString(sessionCursor.getColumnIndex("uid"));
            String speakerName = sessionCursor.getString(sessionCursor.getColumnIndex("name"));
            if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(speakerUid)) {
                Cursor speakerRatingCursor = contentResolver.query(SpeakerRatingContract.buildSpeakerSessionRatingUri(speakerUid, uid), SpeakerRatingContract.PROJECTION, null, null, null);
                if (speakerRatingCursor != null && speakerRatingCursor.getCount() > 0 && speakerRatingCursor.moveToFirst()) {
                    int rating = speakerRatingCursor.getInt(speakerRatingCursor.getColumnIndex("rating"));
                    // This session-specific rating is added even when it is 0, unlike the
                    // speaker-wide pass, which keeps only ratings above 0.
                    mFields.add(speakerName + ":" + rating);
                } else {
                    // Clearing uid means the speaker-wide pass below skips no session, so a rating
                    // on the first session can still be reported there.
                    uid = "";
                }
                if (speakerRatingCursor != null) {
                    speakerRatingCursor.close();
                }
            } else {
                uid = "";
            }
            // Runs only when at least one session row exists, because a speaker with no linked
            // sessions never gets here.
            Cursor speakerRatingCursor = contentResolver.query(SpeakerRatingContract.buildSpeakerRatingUri(speakerUid), SpeakerRatingContract.PROJECTION, null, null, null);
            if (speakerRatingCursor != null && speakerRatingCursor.getCount() > 0 && speakerRatingCursor.moveToFirst()) {
                do {
                    String sUid = speakerRatingCursor.getString(speakerRatingCursor.getColumnIndex("session_uid"));
                    int rating = speakerRatingCursor.getInt(speakerRatingCursor.getColumnIndex("rating"));
                    if (!sUid.equals(uid) && rating > 0) {
                        mFields.add(speakerName + ":" + rating);
                    }
                } while (speakerRatingCursor.moveToNext());
            }
            if (speakerRatingCursor != null) {
                speakerRatingCursor.close();
            }
        }
        if (sessionCursor != null) {
            sessionCursor.close();
        }
        return mFields;
    }


    /**
     * Pushes the flags back onto the checkboxes. It runs right after resetSelections, when every
     * flag is false, so all four boxes end up unchecked.
     */
    private void updateCheckBoxes() {
        exhibitorCheckBox.setChecked(productSelected);
        speakerCheckBox.setChecked(speakerSelected);
        productCheckBox.setChecked(exhibitorSelected);
        sessionCheckBox.setChecked(sessionSelected);
    }


    /**
     * Exports the sessions marked mine, one row each, laid out as Type, Title, Notes, Start Date,
     * End Date, Handouts, Rating to match the header in exportBriefcase. A session with
     * isNoteAdded set but no note row gets an empty Notes cell. A session with no rating row
     * simply ends after Handouts.
     */
    private ArrayList exportSessions() {

        // Only sessions with mine set to 1 are exported; the rows that follow are built in the
        // cursor's order.
        Cursor cursor = contentResolver.query(SessionContract.CONTENT_URI, SessionContract.PROJECTION, "mine=?", new String[]{"1"}, null);
        ArrayList<ArrayList<String>> listOfLists = new ArrayList<ArrayList<String>>();
        if (cursor != null && cursor.getCount() > 0 && !cursor.isClosed()) {
            cursor.moveToFirst();
            do {
                ArrayList<String> fields = new ArrayList<String>();
                String uid = cursor.getString(cursor.getColumnIndex("uid"));
                fields.add("Session");
                String title = cursor.getString(cursor.getColumnIndex("name"));
                fields.add(title);
                int isNoteAdded = cursor.getInt(cursor.getColumnIndex("isNoteAdded"));
                if (isNoteAdded > 0) {
                    String notes = "";
                    // Only the first note row's body is used, even if there are several notes for
                    // the session.
                    Cursor noteCursor = contentResolver.query(SessionNoteContract.buildSessionNoteUri(uid), SessionNoteContract.PROJECTION, null, null, null);
                    if (noteCursor != null && noteCursor.getCount() > 0) {
                        noteCursor.moveToFirst();
                        notes = noteCursor.getString(noteCursor.getColumnIndex("body"));
                    }
                    fields.add(notes);
                    if (noteCursor != null) {
                        noteCursor.close();
                    }
                } else {
                    fields.add("");
                }

                // Both columns are read as epoch milliseconds stored as text. A null or
                // non-numeric value makes parseLong throw, which faults the background task, so no
                // file is written.
                String startDate = cursor.getString(cursor.getColumnIndex("dateTime"));
                String endDate = cursor.getString(cursor.getColumnIndex("endDateTime"));
                Timestamp timeStamp = new Timestamp(Long.parseLong(startDate));
                Date date = new Date(timeStamp.getTime());
                Timestamp endTimeStamp = new Timestamp(Long.parseLong(endDate));
                Date endDateTime = new Date(endTimeStamp.getTime());
                fields.add(dateFormat.format(date));
                fields.add(dateFormat.format(endDateTime));
                // Only the first handout's name goes into the Handouts cell.
                Cursor handoutCursor = contentResolver.query(SessionHandoutContract.buildHandoutUri(uid), SessionHandoutContract.PROJECTION, null, null, null);
                if (handoutCursor != null && handoutCursor.getCount() > 0 && handoutCursor.moveToFirst()) {
                    String handouts = handoutCursor.getString(handoutCursor.getColumnIndex("name"));
                    if (!TextUtils.isEmpty(handouts)) {
                        fields.add(handouts);
                    } else {
                        fields.add("");
                    }
                } else {
                    fields.add("");
                }
                if (handoutCursor != null) {
                    handoutCursor.close();
                }
                Cursor ratingCursor = contentResolver.query(SessionRatingContract.buildSessionRatingUri(uid), SessionRatingContract.PROJECTION, null, null, null);
                if (ratingCursor != null && ratingCursor.getCount() > 0 && ratingCursor.moveToFirst()) {
                    int rating = ratingCursor.getInt(ratingCursor.getColumnIndex("rating"));
                    // A rating of 0 becomes an empty cell rather than "0".
                    fields.add((rating > 0 ? String.valueOf(rating) : ""));

                }
                if (ratingCursor != null) {
                    ratingCursor.close();
                }
                listOfLists.add(fields);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // two blank rows separate this section from the next one in the CSV
        if (listOfLists.size() > 0) {
            ArrayList<String> fields = new ArrayList<String>();
            listOfLists.add(fields);
            ArrayList<String> anotherFields = new ArrayList<String>();
            listOfLists.add(anotherFields);
        }
        return listOfLists;

    }


    /**
     * Each row holds "Speaker", the full name and the company, then the notes cell from
     * appendSpeakerNotes and any rating cells from appendSpeakerRatings, so the number of cells
     * varies from speaker to speaker.
     */
    private ArrayList exportSpeakers() {
        Cursor cursor = contentResolver.query(SpeakerContract.CONTENT_URI, SpeakerContract.PROJECTION, "mine=?", new String[]{"1"}, null);
        ArrayList<ArrayList<String>> listOfLists = new ArrayList<ArrayList<String>>();
        if (cursor != null && cursor.getCount() > 0 && !cursor.isClosed()) {
            cursor.moveToFirst();
            do {
                ArrayList<String> fields = new ArrayList<String>();
                String uid = cursor.getString(cursor.getColumnIndex("uid"));
                fields.add("Speaker");
                String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
                String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
                // String concatenation turns a null first or last name into the text "null".
                String fullName = firstName + " " + lastName;
                fields.add(fullName);
                String company = cursor.getString(cursor.getColumnIndex("company"));
                fields.add(company);
                // Both helpers add to the same list and return it, so the order of these two calls
                // fixes the cell order: notes, then ratings.
                fields = appendSpeakerNotes(uid, fields);
                fields = appendSpeakerRatings(uid, fields);
                listOfLists.add(fields);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // two blank rows separate this section from the next one in the CSV
        if (listOfLists.size() > 0) {
            ArrayList<String> fields = new ArrayList<String>();
            listOfLists.add(fields);
            ArrayList<String> anotherFields = new ArrayList<String>();
            listOfLists.add(anotherFields);
        }
        return listOfLists;
    }

    /**
     * Each row holds "Exhibitor", the name, the first note, the visit time, then the literature
     * and video URLs, each list joined into a single cell.
     */
    private ArrayList exportExhibitors() {
        Cursor cursor = contentResolver.query(ExhibitorContract.CONTENT_URI, ExhibitorColumns.PROJECTION, "mine=?", new String[]{"1"}, null);
        ArrayList<ArrayList<String>> listOfLists = new ArrayList<ArrayList<String>>();
        if (cursor != null && cursor.getCount() > 0 && !cursor.isClosed()) {
            cursor.moveToFirst();
            do {
                ArrayList<String> fields = new ArrayList<String>();
                String uid = cursor.getString(cursor.getColumnIndex("uid"));
                // getLong gives a primitive that is boxed here, so visited is never null; a value
                // of 0 or less leaves the Visited cell empty.
                Long visited = cursor.getLong(cursor.getColumnIndex("visited"));
                fields.add("Exhibitor");
                String name = cursor.getString(cursor.getColumnIndex("name"));
                fields.add(name);
                // Only the first note row is used. A missing or empty note becomes a single space
                // instead of an empty string, and a null cursor adds no Notes cell at all, which
                // shifts the later columns left.
                Cursor exhibitorCursor = contentResolver.query(ExhibitorNoteContract.CONTENT_URI, ExhibitorNoteColumns.PROJECTION, "exhibitorUid=?", new String[]{uid}, null);
                if (exhibitorCursor != null) {
                    if (exhibitorCursor.getCount() > 0) {
                        exhibitorCursor.moveToFirst();
                        String notes = exhibitorCursor.getString(exhibitorCursor.getColumnIndex("body"));
                        if (!TextUtils.isEmpty(notes)) {
                            fields.add(notes);
                        } else {
                            fields.add(" ");
                        }
                    } else {
                        fields.add(" ");
                    }
                    exhibitorCursor.close();
                }
                if (visited != null && visited > 0) {
                    Timestamp timeStamp = new Timestamp(visited);
                    Date date = new Date(timeStamp.getTime());
                    fields.add(dateFormat.format(date));
                } else {
                    fields.add("");
                }
                if (true) {
                    // Literature URLs: each non-empty url is followed by a newline, so two links
                    // u1 and u2 give the cell "u1\nu2\n". Here a null cursor still adds an empty
                    // cell.
                    Cursor contentCursor = contentResolver.query(ExhibitorContentContract.CONTENT_URI, ExhibitorContentContract.PROJECTION, "exhibitorUid=? AND type=?", new String[]{uid, "lit"}, null);
                    if (contentCursor != null) {
                        String url = "";
                        if (contentCursor.getCount() > 0) {
                            contentCursor.moveToFirst();
                            do {
                                String cUrl = contentCursor.getString(contentCursor.getColumnIndex("url"));
                                if (!TextUtils.isEmpty(cUrl)) {
                                    url += cUrl + "\n";
                                }
                            } while (contentCursor.moveToNext());
                            fields.add(url);
                        } else {
                            fields.add("");
                        }
                        contentCursor.close();
                    } else {
                        fields.add("");
                    }
                }
                if (true) {
                    // Video URLs are joined the same way, using type "vid" instead of "lit".
                    Cursor contentCursor = contentResolver.query(ExhibitorContentContract.CONTENT_URI, ExhibitorContentContract.PROJECTION, "exhibitorUid=? AND type=?", new String[]{uid, "vid"}, null);
                    if (contentCursor != null && contentCursor.getCount() > 0) {
                        String videoUrl = "";
                        contentCursor.moveToFirst();
                        do {
                            String url = contentCursor.getString(contentCursor.getColumnIndex("url"));
                            if (!TextUtils.isEmpty(url)) {
                                videoUrl += url + "\n";
                            }
                        } while (contentCursor.moveToNext());
                        fields.add(videoUrl);
                    } else {
                        fields.add("");
                    }
                    if (contentCursor != null) {
                        contentCursor.close();
                    }
                }
                listOfLists.add(fields);
            } while (cursor.moveToNext());
            // The main cursor is closed in both branches, which gives the same result as the
            // single close used in the other exporters.
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        // two blank rows separate this section from the next one in the CSV
        if (listOfLists.size() > 0) {
            ArrayList<String> fields = new ArrayList<String>();
            listOfLists.add(fields);
            ArrayList<String> anotherFields = new ArrayList<String>();
            listOfLists.add(anotherFields);
        }
        return listOfLists;
    }

    /**
     * Each row holds "Products", the name, the owning exhibitor's name, the model number, then all
     * image URLs in one cell, which fills the header's Url column.
     */
    private ArrayList exportProducts() {

        Cursor cursor = contentResolver.query(ProductContract.CONTENT_URI, ProductColumns.PROJECTION, "mine=?", new String[]{"1"}, null);
        ArrayList<ArrayList<String>> listOfLists = new ArrayList<ArrayList<String>>();
        if (cursor != null && cursor.getCount() > 0 && !cursor.isClosed()) {
            cursor.moveToFirst();
            do {
                ArrayList<String> fields = new ArrayList<String>();
                String uid = cursor.getString(cursor.getColumnIndex("uid"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String modelNumber = cursor.getString(cursor.getColumnIndex("modelNumber"));
                String exhibitorUid = cursor.getString(cursor.getColumnIndex("exhibitorUid"));
                fields.add("Products");
                fields.add(name);
                // The exhibitor is looked up by uid. A missing exhibitor gives an empty cell,
                // while a null cursor adds no cell and shifts the later columns left.
                Cursor exhibitorCursor = contentResolver.query(ExhibitorContract.buildUidUri(exhibitorUid), ExhibitorColumns.PROJECTION, null, null, null);
                if (exhibitorCursor != null) {
                    if (exhibitorCursor.getCount() > 0 && exhibitorCursor.moveToFirst()) {
                        String exhibitorName = exhibitorCursor.getString(exhibitorCursor.getColumnIndex("name"));
                        fields.add(exhibitorName);
                    } else {
                        fields.add("");
                    }
                    exhibitorCursor.close();

                }
                fields.add(modelNumber);
                Cursor imageCursor = contentResolver.query(AttendeeContract.ImageContract.CONTENT_URI, AttendeeContract.ImageColumns.PROJECTION, "productUid=?", new String[]{uid}, null);
                // Every image url is followed by a newline; a null url adds the text "null". A
                // product with no images gets no Url cell, so its row ends at the model number.
                if (imageCursor != null && imageCursor.getCount() > 0) {
                    String fUrl = "";
                    imageCursor.moveToFirst();
                    do {
                        String url = imageCursor.getString(imageCursor.getColumnIndex("url"));
                        fUrl += url + "\n";
                    } while (imageCursor.moveToNext());
                    fields.add(fUrl);
                }
                if (imageCursor != null) {
                    imageCursor.close();
                }
                listOfLists.add(fields);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // two blank rows separate this section from the next one in the CSV
        if (listOfLists.size() > 0) {
            ArrayList<String> fields = new ArrayList<String>();
            listOfLists.add(fields);
            ArrayList<String> anotherFields = new ArrayList<String>();
            listOfLists.add(anotherFields);
        }
        return listOfLists;
    }

    /**
     * Runs on the UI thread from the continuation in exportBriefcase. Each map entry is written as
     * its header row followed by its data rows, so rows shorter than their header stay short, and
     * the two empty rows each exporter appends become blank records between sections.
     */
    public void writeCsv(File dir, File file, HashMap<String[], ArrayList<ArrayList<String>>> briefCaseCsv) {
        Log.d(getClass().getSimpleName(), "*****CSV generation started!!! ");
        com.evdanor.CsvWriter csvwrite = null;
        // The mounted state is checked both here and again below; either failure only logs, and
        // the share chooser is not opened.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (briefCaseCsv != null && briefCaseCsv.size() > 0) {
                Iterator<Map.Entry<String[], ArrayList<ArrayList<String>>>> it = briefCaseCsv.entrySet().iterator();
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Toast.makeText(getActivity(), "Generating briefcase CSV file", Toast.LENGTH_SHORT).show();
                    try {
                        // An old file is deleted so the new export does not append to it. The
                        // folder is created if needed, and creating the file is tried a second
                        // time if the first attempt throws.
                        if (file.exists()) {
                            file.delete();
                        }
                        dir.mkdirs();
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            try {
                                file.createNewFile();
                            } catch (IOException ee) {
                            }
                        }
                        // The CSV is written only if the file now exists. The share intent below
                        // is still sent when writing was skipped or failed partway.
                        if (file.isFile() && file.exists()) {
                            csvwrite = new com.evdanor.CsvWriter(new FileWriter(file));
                            while (it.hasNext()) {
                                Map.Entry<String[], ArrayList<ArrayList<String>>> itClient = it.next();
                                String[] over = itClient.getKey();
                                ArrayList<ArrayList<String>> all = itClient.getValue();
                                List<String> overAll = new ArrayList<String>();
                                overAll.addAll(Arrays.asList(over));
                                // Copying the header into a list and back gives an array with the
                                // same contents as the key.
                                String[] chPrn = overAll.toArray(new String[overAll.size()]);
                                csvwrite.writeNext(chPrn);
                                for (ArrayList<String> sess : all) {
                                    String[] segEventData = sess.toArray(new String[sess.size()]);
                                    csvwrite.writeNext(segEventData);
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (csvwrite != null) {
                            try {
                                // Flushing and closing in finally makes the data reach the file
                                // even when a write throws.
                                csvwrite.flush();
                                csvwrite.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    Log.e(TAG, file.getPath());
                    // Shares the file through a file URI as plain text, letting the user choose
                    // the target app.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                            "MyBriefCase ");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    startActivity(Intent.createChooser(shareIntent, "Share file"));

                    Log.d(getClass().getSimpleName(), "***** ST CSV generated successfully!! ");
                } else {
                    Log.d(getClass().getSimpleName(), "~~~~~~~~~~~~~~~~~~SD not mounted!~~~~~~~~~~~~~~~");

                }
            }
        } else {
            Log.d(getClass().getSimpleName(), "~~~~~~~~~~~~~~~~~~SD not mounted!~~~~~~~~~~~~~~~");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment must be created with an arguments Bundle; getArguments returning null would
        // throw here. The DISPLAY_NAME value is reported as the analytics screen name.
        AnalyticsEvents.sendScreenName(getArguments().getString("DISPLAY_NAME"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The background uses the app's configured primary color string, which Color.parseColor
        // must be able to parse.
        rootLayout.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
        shareButton.setIconTopDefaultFont(getResources().getString(R.string.fa_share), getContext(), getResources().getColor(R.color.white));
        shareButton.setTextColor(getResources().getColor(R.color.white));
        // Click listeners are attached only here, so taps before onActivityCreated reach no
        // handler.
        sessionLayout.setOnClickListener(this);
        speakerLayout.setOnClickListener(this);
        productLayout.setOnClickListener(this);
        exhibitorLayout.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        readMoreText.setOnClickListener(this);
        // Created before any export can be started, because exportSessions and exportExhibitors
        // use it.
        dateFormat = new SimpleDateFormat("E, MMM d, hh:mm a");
        // Clears any flags left from an earlier view of this fragment instance, so the flags match
        // the checkboxes again.
        resetSelections();

        // The briefcase page is loaded only when a network is available. Otherwise the WebView
        // keeps its inflated visibility.
        if (AttendeeApp.isNetworkAvailable()) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            webView.loadUrl(ServerConfig.getInstance().getServerBaseUrl() + "/briefcase.html");
            // Height is the screen height divided by 3.5 and truncated, so a 1920-pixel-tall
            // screen gives 548 pixels.
            webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (displayMetrics.heightPixels / 3.5)));

            webView.setVisibility(View.VISIBLE);
        }

    }


}
