/*
 * Shows pending connection requests in a list and sends each answer to a separate confirmation
 * screen. onCreate wires the list, reads the limit once and sets the result, while onResume calls
 * loadRequests, so the list is rebuilt each time the screen comes back to the front. loadRequests
 * fills the shared requests list, which RequestAdapter reads by position, and then tells the
 * adapter to redraw. Each row's buttons call answer with action 1 or 2, and only an accept checks
 * the limit before the confirmation screen starts.
 */
package com.dranovio.attendee;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;

/**
 * Lists the connection requests waiting for an answer (PENDING connections) with the requester's
 * name. Accept and Decline hand the request to NotificationActionActivity, which asks for
 * confirmation and writes the new status. Accept is refused once the approved connections reach
 * the friend_request_limit extra (0 means no limit). The result is RESULT_OK so the caller
 * reloads its counts.
 */
public class NotificationActivity extends BaseToolbarActivity {
    private ContentResolver contentResolver;
    /**
     * Holds {token, connectionUid, name}. The adapter shows index 2 and passes the whole array to
     * answer, so any change here must be followed by notifyDataSetChanged.
     */
    private final ArrayList<String[]> requests = new ArrayList<>();
    private RequestAdapter adapter;
    private TextView emptyView;
    /**
     * Read once in onCreate. Zero or a negative value turns the check in limitReached off.
     */
    private int friendRequestLimit;

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_notification;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setToolbarTitle(getString(R.string.notifications_title));
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        friendRequestLimit = getIntent().getIntExtra("friend_request_limit", 0);
        ListView listView = (ListView) findViewById(R.id.notification_list);
        emptyView = (TextView) findViewById(R.id.notification_empty_text);
        adapter = new RequestAdapter();
        listView.setAdapter(adapter);
        // Set before any user action, so the caller gets RESULT_OK however the screen is left,
        // whether by Back or the up button.
        setResult(Activity.RESULT_OK);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate picks up status changes made while another screen
        // was in front.
        loadRequests();
    }

    /**
     * Reads every PENDING connection and the requester's name from the attendee table. Each entry
     * holds token, connection uid and display name.
     */
    final void loadRequests() {
        requests.clear();
        // Newest first. One attendee query runs per pending row, so the work grows with the number
        // of requests.
        Cursor cursor = contentResolver.query(AttendeeContract.MyConnectionContract.CONTENT_URI, AttendeeContract.MyConnectionContract.PROJECTION, "status=?", new String[]{ImageLoader.ConnectionStatus.PENDING.name()}, "requestDate DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String token = cursor.getString(cursor.getColumnIndex("token"));
                String connectionUid = cursor.getString(cursor.getColumnIndex("connectionUid"));
                String name = "";
                // Concatenation turns a null token into the string "null" for this lookup.
                Cursor attendee = contentResolver.query(AttendeeContract.AttendeeDataContract.CONTENT_URI, AttendeeContract.AttendeeDataContract.PROJECTION, "token=?", new String[]{"" + token}, null);
                if (attendee != null) {
                    if (attendee.moveToFirst()) {
                        // For example, "Ann" and "" give "Ann" after trim. If both are empty the
                        // result is "", which the next step replaces with the unknown-attendee
                        // label.
                        name = (attendee.getString(attendee.getColumnIndex("name_first")) + " " + attendee.getString(attendee.getColumnIndex("name_last"))).trim();
                    }
                    attendee.close();
                }
                requests.add(new String[]{token, connectionUid, TextUtils.isEmpty(name) ? getString(R.string.notification_unknown_attendee) : name});
            }
            cursor.close();
        }
        // The empty text shows only when no pending rows were read, including when the query
        // returns null.
        emptyView.setVisibility(requests.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * True when accepting one more request would pass friend_request_limit.
     */
    final boolean limitReached() {
        if (friendRequestLimit <= 0) {
            return false;
        }
        int approved = 0;
        Cursor cursor = contentResolver.query(AttendeeContract.MyConnectionContract.CONTENT_URI, AttendeeContract.MyConnectionContract.PROJECTION, "status=?", new String[]{ImageLoader.ConnectionStatus.APPROVED.name()}, null);
        if (cursor != null) {
            // With a limit of 5, five approved connections refuse the accept and four allow it.
            approved = cursor.getCount();
            cursor.close();
        }
        return approved >= friendRequestLimit;
    }

    /**
     * Action 1 approves and 2 declines, as NotificationActionActivity reads them.
     */
    final void answer(String[] request, int action) {
        if (action == 1 && limitReached()) {
            Toast.makeText(this, getString(R.string.attendee_limit_msg), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, NotificationActionActivity.class);
        // The action code travels as an extra whose key is the Intent.ACTION_VIEW string, not as
        // the intent's action.
        intent.putExtra(Intent.ACTION_VIEW, action);
        // A null or empty token is sent as "-1".
        intent.putExtra("token", TextUtils.isEmpty(request[0]) ? "-1" : request[0]);
        intent.putExtra("attendeeUid", request[1]);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private final class RequestAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return requests.size();
        }

        @Override
        public Object getItem(int position) {
            return requests.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows keep their view, but the text and both listeners are set again below,
            // so a reused row answers only for its current request.
            if (view == null) {
                view = LayoutInflater.from(NotificationActivity.this).inflate(R.layout.item_notification_request, parent, false);
            }
            final String[] request = requests.get(position);
            ((TextView) view.findViewById(R.id.notification_name_text)).setText(request[2]);
            view.findViewById(R.id.notification_accept_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(request, 1);
                }
            });
            view.findViewById(R.id.notification_decline_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(request, 2);
                }
            });
            return view;
        }
    }
}
