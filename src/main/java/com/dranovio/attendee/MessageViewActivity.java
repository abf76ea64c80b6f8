/*
 * Shows one broadcast message, chosen by the "uid" intent extra. A background task reads its read
 * flag, subject, body and date from the content provider into Capture holders. A continuation on
 * the UI thread then marks an unread message read and dirty with a batch update, notifies
 * observers and asks for an instant sync. After that it fills the toolbar title, date, subject and
 * a web view with the body. The options menu offers settings, shown only when logged in, and a
 * home item that clears the task.
 */
package com.dranovio.attendee;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.attendee.util.SyncHelper;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class MessageViewActivity extends BaseToolbarActivity {

    private ContentResolver contentResolver;
    String messageUid;
    ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();

    @Override
    public final void refreshContent(String str) {
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.messages_view;
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes, without any default back-stack handling.
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Uses a 32-bit window format with dithering, so colour gradients in the message content
        // are drawn more smoothly.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        messageUid = getIntent().getStringExtra("uid");
        // The holders carry values from the background callable to the continuation, since
        // anonymous classes can only capture final references. Subject and body start as "" so the
        // title and the empty-body check always have a value. Read and dateTime stay null when no
        // row matches, which skips both the mark-read step and the date line.
        final bolts.Capture<String> subject = new bolts.Capture<>();
        final bolts.Capture<String> body = new bolts.Capture<>();
        final bolts.Capture<Integer> read = new bolts.Capture<>();
        final bolts.Capture<Long> dateTime = new bolts.Capture<>();
        subject.set("");
        body.set("");
        // Load the message in the background, then mark it read and show it
        final bolts.Task<Boolean> findMyInfoTask = bolts.Task.callInBackground(new Callable<Boolean>() {
            @Override
            public final Boolean call() {
                // Selects by uid and uses only the first row returned.
                Cursor query = MessageViewActivity.this.contentResolver.query(AttendeeContract.BroadcastMessageContract.CONTENT_URI,
                        AttendeeContract.BroadcastMessageContract.PROJECTION, "uid=? ",
                        new String[]{MessageViewActivity.this.messageUid}, null);

                if (query != null && query.moveToFirst()) {
                    read.set(query.getInt(query.getColumnIndex("read")));
                    subject.set(query.getString(query.getColumnIndex("subject")));
                    body.set(query.getString(query.getColumnIndex("body")));
                    dateTime.set(query.getLong(query.getColumnIndex("dateTime")));
                }
                if (query != null) {
                    query.close();
                }
                return true;
            }
        });

        // continueWith runs the continuation once the task ends, whatever its outcome.
        findMyInfoTask.continueWith(new bolts.Continuation() {
            private Void handleResult(bolts.Task<Boolean> task) {
                if (task.isCompleted()) {
                    // A read value of 0 means unread. A null value means no row was found, and
                    // then nothing is written.
                    if (read.get() != null && read.get().intValue() == 0) {
                        ContentValues values = new ContentValues();
                        values.put("read", Boolean.valueOf(true));
                        values.put("dirty", Boolean.valueOf(true));
                        MessageViewActivity.this.pendingOperations.add(ContentProviderOperation.newUpdate(
                                AttendeeContract.BroadcastMessageContract.buildUidUri(MessageViewActivity.this.messageUid))
                                .withValues(values).build());
                        if (MessageViewActivity.this.pendingOperations.size() > 0) {
                            try {
                                // Failures are only printed. The list is cleared either way, so
                                // stale operations do not leak into a later batch.
                                MessageViewActivity.this.contentResolver.applyBatch("com.dranovio.csattendee.e685a", MessageViewActivity.this.pendingOperations);
                            } catch (RemoteException | OperationApplicationException e) {
                                e.printStackTrace();
                            }
                            MessageViewActivity.this.pendingOperations.clear();
                            // Passing false means this change notification does not itself ask for
                            // a network sync.
                            MessageViewActivity.this.contentResolver.notifyChange(AttendeeContract.BroadcastMessageContract.CONTENT_URI, null,
                                    false);
                        }
                        Bundle b = new Bundle();
                        // This extra asks the sync layer to push the changed broadcast-message
                        // flags right away.
                        b.putBoolean("com.dranovio.attendee.EXTRA_SYNC_SET_BROAD_CAST_MESSAGE_FLAGS_WEBACTION",
                                true);
                        SyncHelper.requestInstantRefresh(b);
                    }
                    MessageViewActivity.this.getSupportActionBar();
                    MessageViewActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    MessageViewActivity.this.getSupportActionBar().setDisplayShowTitleEnabled(true);
                    MessageViewActivity.this.getSupportActionBar().setDisplayShowHomeEnabled(true);
                    MessageViewActivity.this.getSupportActionBar().setTitle(subject.get());
                    // The date line is set only when a row was found: the formatted date, a space,
                    // then the formatted time.
                    if (dateTime.get() != null) {
                        ((TextView) MessageViewActivity.this.findViewById(R.id.message_date_text_view)).setText(
                                new StringBuilder(TimeUtils.formatDateRange(AttendeeApp.getAppContext(), dateTime.get().longValue())).append(" ").append(TimeUtils.formatTime(AttendeeApp.getAppContext(), dateTime.get().longValue())));
                    }
                    ((TextView) MessageViewActivity.this.findViewById(R.id.message_subject_text_view)).setText(subject.get());
                    // A null or empty body falls back to the "no description" string. The web view
                    // then gets a default font size of 16.
                    ImageLoader.loadDescription((WebView) MessageViewActivity.this.findViewById(R.id.message_web_view),
                            TextUtils.isEmpty(body.get()) ?
                                    MessageViewActivity.this.getResources().getString(R.string.no_description_available).toString() :
                                    body.get(),
                            null).getSettings().setDefaultFontSize(16);
                }
                return null;
            }

            @Override
            public final Object then(bolts.Task task) {
                return handleResult(task);
            }
        }, bolts.Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.settings_menu_item:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.home_menu_item:
                intent = new Intent(this, HomeActivity.class);
                // NEW_TASK with CLEAR_TOP returns to an existing home screen and drops the screens
                // above it. This screen is then finished.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
        // Every item, handled or not, still reaches the base class handler.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The settings item is only ever made visible here. When logged out, it keeps the
        // visibility the menu resource gives it.
        if(AttendeeApp.isLoggedIn()){
            menu.findItem(R.id.settings_menu_item).setVisible(true);
        }
        menu.findItem(R.id.home_menu_item).setVisible(true);
        return true;
    }

    @Override
    protected void onStart() {
        // Reports the screen view with the message uid as a dimension before the base onStart
        // runs.
        AnalyticsHelper.sendScreenWithDimension(getTracker(), getString(R.string.message_info_screen), messageUid);
        super.onStart();
    }
}
