/*
 * Lists the hashtags of one feed with a checkbox on each row and reports every tap to the host
 * activity through HashtagSelectionListener. Each hashtag is keyed as feedUid + "_" + hashtag. The
 * host supplies selectedHashtags, which the fragment only reads to decide checkbox states and
 * whether a tap selects or deselects. The list loads 300 ms after the activity is created and
 * reloads on onDataChanged. checkedItems keeps per-position flags across state saves.
 */
package com.dranovio.attendee.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovio.attendee.FilterActivity;
import com.dranovio.attendee.ui.SectionedCursorAdapter;
import com.dranovio.attendee.ui.SwipeDismissTouchListener;
import com.dranovio.attendee.ui.helpers.BlockDataSource;
import com.dranovio.attendee.util.FeedQueries;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;

public final class HashtagFilterFragment extends android.support.v4.app.Fragment
    implements AbsListView.OnScrollListener, BlockDataSource.BlockDataListener {
  private static final String[] PROJECTION = new String[] {

  "_id", "uid", "hashtag", "sequence"
  };
  public ArrayList<String> selectedHashtags;
  private String feedId;
  public String filterType;
  ListView listView;
  /**
   * Per-position checked flags, saved under "itemChecked" and restored in onActivityCreated.
   */
  boolean[] checkedItems;
  HashtagSelectionListener listener;
  private ProgressDialog progressDialog;
  HashtagAdapter adapter;

  /**
   * feedId and filterType go into the arguments so they survive recreation; selectedHashtags is
   * only set on the field.
   */
  public static HashtagFilterFragment newInstance(String feedId, String filterType,
      ArrayList<String> selectedHashtags) {
    HashtagFilterFragment fragment = new HashtagFilterFragment();
    Bundle args = new Bundle();
    args.putString("feedId", feedId);
    args.putString("filterType", filterType);
    fragment.setArguments(args);
    fragment.feedId = feedId;
    fragment.filterType = filterType;
    fragment.selectedHashtags = selectedHashtags;
    return fragment;
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {

  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.exhibitorfilterlayout, null);
    listView = (ListView) view.findViewById(R.id.exhibitorFilterListView);
    view.findViewById(R.id.infoLayout).setVisibility(View.GONE);
    view.findViewById(R.id.infoLayout).setVisibility(View.GONE);
    listView.setVisibility(View.VISIBLE);
    return view;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Verify that the host activity implements the callback interface
    try {
      listener = (HashtagSelectionListener) activity;
    } catch (ClassCastException e) {
      // The activity doesn't implement the interface, throw exception
      throw new ClassCastException(activity.toString()
          + " must implement OnFiltersSelectedListener");
    }
  }

  /**
   * Arguments override the fields set in newInstance. The host must be a FilterActivity, because
   * it is cast here and in onDestroy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      feedId = args.getString("feedId");
      filterType = args.getString("filterType");
    }
    setHasOptionsMenu(true);
    ((FilterActivity) getActivity()).setFilterActive(false);
  }

  /**
   * Replaces the list reference and redraws the rows so the checkboxes reflect the new selection.
   */
  public void setSelectedHashtags(ArrayList<String> selectedHashtags) {
    this.selectedHashtags = selectedHashtags;
    if (adapter != null)
      adapter.notifyDataSetChanged();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    listView.setItemsCanFocus(true);
    listView.setOnTouchListener(new SwipeDismissTouchListener(listView, (FilterActivity) getActivity()));
    // The first load runs 300 ms later on this thread's queue rather than inline.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        updateListView();
      }
    }, 300);

    if (savedInstanceState != null) {
      checkedItems = savedInstanceState.getBooleanArray("itemChecked");
    }
  }

  // Loads the hashtags of the feed into the list, reusing the adapter when it exists
  private void updateListView() {
    // Only the "FEEDS" filter type loads data; any other value leaves the list as it is.
    switch (filterType) {
      case "FEEDS":
        if (adapter == null) {
          // The first call creates the adapter with no column mapping and "sequence" as its last
          // argument. Later calls close the old cursor and swap in a fresh query.
          adapter = new HashtagAdapter(getActivity(), FeedQueries.queryFeedItems(feedId),
              new String[] {}, new int[] {}, "sequence");
        } else {
          adapter.getCursor().close();
          adapter.changeCursor(FeedQueries.queryFeedItems(feedId));
        }
        // Reallocated to the row count on each reload, with every flag false.
        checkedItems = new boolean[adapter.getCursor().getCount()];
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = adapter.getCursor();
            if (cursor.moveToPosition(position)) {
              final int _id = cursor.getInt(cursor
                  .getColumnIndex("_id"));
              // Example key: feed "f1" and tag "news" give "f1_news".
              final String uid =
                  cursor.getString(cursor
                      .getColumnIndex("feedUid"))
                      + "_"
                      + cursor.getString(cursor
                          .getColumnIndex("hashtag"));

              checkedItems[position] = !checkedItems[position];
              // Whether a tap selects or deselects depends on selectedHashtags, not checkedItems,
              // and the redraw then reads that list again.
              if (selectedHashtags.contains(uid)) {
                listener.onHashtagDeselected(uid);
              } else {
                listener.onHashtagSelected(uid);
              }
              adapter.notifyDataSetChanged();
            }
          }
        });

        break;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBooleanArray("itemChecked", checkedItems);
  }

  @Override
  public void onDataChanged() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    // The reload is posted to the UI thread, so this callback may arrive on another thread.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        updateListView();
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    // Closes the adapter's current cursor; each reload already closed the one it replaced.
    if (adapter != null && adapter.getCursor() != null) {
      adapter.getCursor().close();
    }
    ((FilterActivity) getActivity()).setFilterActive(false);
    super.onDestroy();
  }

  final class HashtagAdapter extends SectionedCursorAdapter {
    public HashtagAdapter(Context context, Cursor c, String[] from, int[] to, String sep) {
      super(context, c, from, to, sep);
      // Clears a flag for each row when the array exists; on the first construction checkedItems
      // may still be null.
      for (int i = 0; i < getCount(); i++) {
        if (checkedItems != null)
          checkedItems[i] = false;
      }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // The base adapter builds the row, and this method binds the checkbox and name from the
      // cursor row at position.
      View view = super.getView(position, convertView, parent);
      Log.d("Hashtags---", "View Generated");
      TextView nameTextView = null;
      Cursor cursor = getCursor();
      if (cursor.moveToPosition(position)) {

        final int _id =
            cursor.getInt(cursor.getColumnIndex("_id"));
        final String feedUid =
            cursor.getString(cursor
                .getColumnIndex("feedUid"));
        final String hashtag =
            cursor.getString(cursor
                .getColumnIndex("hashtag"));
        final String uid = feedUid + "_" + hashtag;
        CheckBox cb = ((CheckBox) view.findViewById(R.id.filter_checkbox));
        // The listener is attached again on every bind because recycled row views move between
        // positions and uids.
        cb.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            CheckBox cb =
                ((CheckBox) (v)
                    .findViewById(R.id.filter_checkbox));

            // isChecked already reflects the tap, so a newly checked box selects and an unchecked
            // one deselects.
            if (cb.isChecked()) {
              checkedItems[position] = true;
              listener.onHashtagSelected(uid);
            } else {
              checkedItems[position] = false;
              listener.onHashtagDeselected(uid);
            }

          }
        });
        // Set after the listener is attached. setChecked does not fire an OnClickListener, so
        // binding causes no selection callback.
        cb.setChecked(selectedHashtags != null
            && selectedHashtags.contains(uid));
        nameTextView =
            (TextView) view.findViewById(R.id.filter_name_text_view);
        // The results-count label is hidden, so each row shows only its checkbox and hashtag name.
        view.findViewById(R.id.filter_results_count_label).setVisibility(View.GONE);
        nameTextView.setText(hashtag);
      }

      return view;
    }
  }

  /**
   * Both callbacks receive the feedUid_hashtag key built by the adapter.
   */
  public interface HashtagSelectionListener {

    void onHashtagSelected(String hashtagUid);

    void onHashtagDeselected(String hashtagUid);
  }
}
