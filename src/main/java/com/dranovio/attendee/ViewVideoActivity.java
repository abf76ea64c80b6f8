/*
 * Lists one exhibitor's videos. onCreate reads the exhibitor uid and name from the launch intent
 * and queries exhibitor content rows of type 'vid' sorted by displaySeq then title. It passes the
 * result to VideoLoadHandler, which binds it to videoList through VideoAdapter. VideoLoadHandler
 * and VideoClickListener share the cursor and exhibitorUid fields and read them after onCreate has
 * set them.
 */
package com.dranovio.attendee;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.csattendee.e685a.R;

/**
 * Activity that displays all videos from one exhibitor.
 *
 */
public class ViewVideoActivity extends BaseToolbarActivity {

    ListView videoList;
    /**
     * Set by VideoLoadHandler when the query finishes, and null before that.
     */
    Cursor cursor;
    /**
     * Kept as a field because onStart and VideoClickListener both read it after onCreate, and
     * Android calls onCreate before onStart.
     */
    String exhibitorUid;

    @Override
    public final int getLayoutResId() {
        return R.layout.video_view;
    }

    @Override
    public final void refreshContent(String eventId) {
    }

    ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("View Videos");
        videoList = ((ListView) findViewById(R.id.video_list_view));

        // we just launched this activity using the exhibitor uid
        // in the intent extra
        exhibitorUid = getIntent().getStringExtra("uid");
        final String name = getIntent().getStringExtra("name");

        AttendeeApp.getAppContext().getContentResolver();

        // load all the content
        final CursorQuery videos = new CursorQuery(
                AttendeeContract.ExhibitorContentContract.CONTENT_URI,
                AttendeeContract.ExhibitorContentColumns.PROJECTION,
                "exhibitorUid=? AND type = 'vid'", new String[]{exhibitorUid},
                "displaySeq,title");

        // The handler runs whether the query succeeds, fails or is cancelled.
        videos.fetch().continueWith(new VideoLoadHandler(this, name));
    } // end onCreate

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item returns true, including ids not handled below.
        switch (item.getItemId()) {
            case R.id.home_menu_item:
                Intent intent = new Intent(this, HomeActivity.class);
                // CLEAR_TOP removes the activities above an existing HomeActivity in the task
                // instead of stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish(); // since we just launched activity above, we don't need this one anymore
                break;
            case R.id.settings_menu_item:
                intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
                break;
            // The toolbar up arrow goes back to the exhibitor info screen with the same uid, and
            // then this activity finishes.
            case android.R.id.home:
                intent = new Intent(this, ExhibitorInfoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                String uid = getIntent().getStringExtra("uid");
                intent.putExtra("uid", uid);
                startActivity(intent);

                finish();
                break;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem settings = menu.findItem(R.id.settings_menu_item);
        settings.setVisible(true);

        MenuItem home = menu.findItem(R.id.home_menu_item);
        home.setVisible(true);
        return true;
    }

    @Override
    protected void onStart() {
        // Passes exhibitorUid along with the screen name; it is already set because onCreate runs
        // first.
        AnalyticsHelper.sendScreenWithDimension(getTracker(), getString(R.string.video_info_screen), exhibitorUid);
        super.onStart();
    }

    public final class VideoAdapter extends CursorAdapter {

        public VideoAdapter(Context context, Cursor c) {
            // With flags 0 there is no automatic requery or content observer, so rows stay as they
            // were loaded.
            super(context, c, 0);
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View v = inflater.inflate(R.layout.video_list_item, parent, false);
            return v;
        }

        @Override
        public final void bindView(View v, Context context, Cursor cursor) {

            final TextView titleTextView = ((TextView) v.findViewById(R.id.video_title_textview));
            // Only the title is shown; the url and uid are read from the activity cursor on tap.
            titleTextView.setText(cursor.getString(cursor.getColumnIndex("title")));
        } // end bindview

    } // end adapter ***************************************************************************************************************************************


}
