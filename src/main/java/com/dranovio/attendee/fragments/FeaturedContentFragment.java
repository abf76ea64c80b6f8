/*
 * Runs an auto-rotating pager of featured content loaded by a CursorLoader in "sequence" order.
 * The loaded cursor is kept in a field that both the adapter (page views and count) and the
 * auto-scroll scheduler read. A Timer task posts each page change to a Handler and then
 * reschedules itself, waiting the number of seconds in each row's "duration" column. Manual swipes
 * reset the index the timer continues from. onPause and onDestroy stop the chain, and onResume
 * restarts it if data is present. The adapter builds each page from its row, choosing the image
 * and click action by the "type" column.
 */
package com.dranovio.attendee.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovio.attendee.LoginActivity;
import com.dranovio.attendee.OpenWebViewActivity;
import com.dranovio.attendee.VideoPlayerActivity;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.util.Timer;
import java.util.TimerTask;

public class FeaturedContentFragment extends android.support.v4.app.Fragment
    implements android.support.v4.app.LoaderManager.LoaderCallbacks {
  private static final String TAG = FeaturedContentFragment.class.getSimpleName();
  /**
   * Holds the latest non-empty loader result, shared by the adapter and the scroll scheduler.
   */
  Cursor cursor;
  ViewPager viewPager;
  PageCountListener countListener;
  Timer autoScrollTimer;
  TimerTask scrollTask;
  /**
   * Index of the next page the timer will show; onPageSelected also sets it.
   */
  int currentPage = 0;
  private FeaturedContentAdapter pagerAdapter;
  /**
   * Created with the fragment, so timer callbacks are posted to that thread's looper, where the
   * ViewPager may be touched.
   */
  final Handler handler = new Handler();

  // Shows the current page, advances the index and reschedules itself after the item's duration
  private void scheduleNextPage() {
    // Cancelling the old task and dropping already posted runnables keeps a single scroll chain
    // running.
    if (scrollTask != null) scrollTask.cancel();
    handler.removeCallbacksAndMessages(null);
    scrollTask = new TimerTask() {

      @Override
      public void run() {

        // The TimerTask runs on the Timer's background thread, so the page change is handed to the
        // handler.
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (cursor != null) {

              if (viewPager != null) {
                viewPager.setCurrentItem(currentPage);
              }
              currentPage = currentPage + 1;
              // Wraps back to the first page: with 3 rows the index goes 0, 1, 2, 0.
              if (currentPage == cursor.getCount()) currentPage = 0;
            }
            // Reschedules whether or not data exists, so the chain goes on until onPause or
            // onDestroy clears it.
            scheduleNextPage();
          }
        });

      }
    };

    // onPause cancels the Timer and sets it to null, and a cancelled Timer accepts no new tasks,
    // so a fresh one is created here.
    if (autoScrollTimer == null) autoScrollTimer = new Timer();
    int delay = 0;
    // The wait comes from the "duration" seconds of the row at currentPage, and stays 0 with no
    // open cursor. Example with durations 5 and 3: the first run fires after 5 s and keeps page 0,
    // then page 1 appears 3 s later.
    if (cursor != null && !cursor.isClosed()) {
      cursor.moveToPosition(currentPage);
      delay = cursor.getInt(cursor.getColumnIndex("duration"));
    }

    autoScrollTimer.schedule(scrollTask, delay * 1000);
  }

  @Override
  public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle data) {
    // Queries every featured row with no selection, sorted by "sequence", which fixes the page
    // order.
    android.support.v4.content.CursorLoader cursorLoader =
        new android.support.v4.content.CursorLoader(getActivity(),
            AttendeeContract.FeaturedContentContract.CONTENT_URI,
            AttendeeContract.FeaturedContentContract.PROJECTION, null, null,
            "sequence");
    return cursorLoader;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.featured_content_fragment, null);
    return view;
  }

  @Override
  public void onLoaderReset(android.support.v4.content.Loader loader) {
    // The loader is about to close its cursor, so the reference is dropped and getCount reports 0
    // pages.
    cursor = null;
    if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
  }

  @Override
  public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
    Cursor cursor = (Cursor) data;
    // Only a non-empty result replaces the stored cursor and starts auto-scroll. An empty result
    // keeps any earlier cursor and reports a count of 0 to the listener, if one is set.
    if (cursor != null && cursor.getCount() > 0) {
      this.cursor = cursor;
      pagerAdapter.notifyDataSetChanged();
      scheduleNextPage();
      if (countListener != null) countListener.onPageCountChanged(cursor.getCount());
    } else {
      if (countListener != null) countListener.onPageCountChanged(0);
    }
    Log.d(TAG, "onLoadFinished");
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    viewPager =
        (ViewPager) view
            .findViewById(R.id.featured_content_viewpager);
    pagerAdapter = new FeaturedContentAdapter(getActivity());
    viewPager.setAdapter(pagerAdapter);

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageScrollStateChanged(int position) {
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // Keeps the auto-scroll index in step with swipes, so the next tick continues from the
        // page the user chose.
        currentPage = position;
      }
    });
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Uses loader id -1: a live loader is restarted so it queries again, and otherwise one is
    // created. Nothing is loaded while the activity is finishing.
    if (!getActivity().isFinishing()) {
      android.support.v4.content.Loader<Cursor> loader = getLoaderManager().getLoader(-1);
      if (loader == null || loader.isReset()) {
        getLoaderManager().initLoader(-1, null, this);
      } else {
        getLoaderManager().restartLoader(-1, null, this);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (autoScrollTimer == null) autoScrollTimer = new Timer();
    // Restarts scrolling only when data was already loaded; otherwise onLoadFinished starts it.
    if (cursor != null) scheduleNextPage();
  }

  @Override
  public void onPause() {
    super.onPause();
    if (autoScrollTimer != null) {
      autoScrollTimer.cancel();
      autoScrollTimer = null;

    }
    // Also drops a page change the timer had already posted before it was cancelled.
    handler.removeCallbacksAndMessages(null);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (autoScrollTimer != null) {
      autoScrollTimer.cancel();
      autoScrollTimer = null;
    }
    handler.removeCallbacksAndMessages(null);
    pagerAdapter = null;
  }

  public interface PageCountListener {
    void onPageCountChanged(int count);
  }



  /**
   * Builds pages directly from the fragment's cursor field, using each page's root view as its key
   * object.
   */
  final class FeaturedContentAdapter extends android.support.v4.view.PagerAdapter {
    Context context;
    LayoutInflater inflater;

    public FeaturedContentAdapter(Context context) {
      this.context = context;

      inflater = (LayoutInflater) this.context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // instantiateItem returns the page view itself, so the key is matched by identity.
      return view == ((ViewGroup) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View itemView = null;
      // With no cursor, no view is added and null is returned. getCount() reports 0 pages in that state.
      if (cursor != null) {
        itemView = inflater.inflate(R.layout.featured_content_layout,
            container, false);

        // Values are read at this position and captured in finals because the cursor moves to
        // other rows before any click happens.
        cursor.moveToPosition(position);
        ImageView featuredImageView =
            (ImageView) itemView.findViewById(R.id.featured_image);
        TextView titleTextView =
            (TextView) itemView.findViewById(R.id.featured_content_title);
        TextView subtitleTextView =
            (TextView) itemView.findViewById(R.id.featured_content_subtitle);
        ImageView ytIcon = (ImageView) itemView
            .findViewById(R.id.youtube_icon);
        LinearLayout textLayout = (LinearLayout) itemView
            .findViewById(R.id.featured_content_text_layout);
        // The text panel is shown only when title or htmlText is non-empty.
        boolean showLayout = false;

        if (!TextUtils.isEmpty(cursor.getString(cursor
            .getColumnIndex("title")))) {
          titleTextView.setText(cursor.getString(cursor
              .getColumnIndex("title")));
          titleTextView.setVisibility(View.VISIBLE);
          showLayout = true;
        }
        if (!TextUtils.isEmpty(cursor.getString(cursor
            .getColumnIndex("htmlText")))) {
          subtitleTextView.setText(cursor.getString(cursor
              .getColumnIndex("htmlText")));
          subtitleTextView.setVisibility(View.VISIBLE);
          showLayout = true;
        }
        if (showLayout)
          textLayout.setVisibility(View.VISIBLE);

        String type = cursor
            .getString(cursor
                .getColumnIndex("type"));
        final String url = cursor.getString(cursor
            .getColumnIndex("url"));
        final String title = cursor.getString(cursor
            .getColumnIndex("title"));
        final String htmlText = cursor.getString(cursor
            .getColumnIndex("htmlText"));
        // The type chooses the image source and the click action. A type matching no case gets no
        // image and no click handler.
        switch (type) {
          case "IMAGE":
          case "SPONSOR":
            final String imagePath = cursor.getString(cursor
                .getColumnIndex("image"));
            Log.d("FeaturedContent", "im-spons:" + imagePath);
            final String id = cursor.getString(cursor
                .getColumnIndex("uid"));
            ImageLoader.loadImage(imagePath, featuredImageView);

            // The page is clickable only when a url exists; the click opens the url in the web
            // view with the title and a fade transition.
            if (!TextUtils.isEmpty(url)) {
              itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                  Intent intent = new Intent(getActivity(), OpenWebViewActivity.class);
                  intent.putExtra("URL", url);
                  intent.putExtra("TITLE", title);
                  getActivity().startActivity(intent);
                  getActivity()
                      .overridePendingTransition(R.anim.fade_in,
                          R.anim.fade_out);
                }
              });
            }
            break;
          case "SHOWLOGO":

            final String imagePathshow = cursor
                .getString(cursor
                    .getColumnIndex("image"));
            final String showid = cursor.getString(cursor
                .getColumnIndex("uid"));
            Log.d("FeaturedContent", "im-show:" + imagePathshow);
            ImageLoader.loadImage(imagePathshow, featuredImageView);


            // A non-empty url only enables the click. The url itself is not passed on; the click
            // opens LoginActivity.
            if (!TextUtils.isEmpty(url)) {
              itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                  Intent intent = new Intent(getActivity(), LoginActivity.class);
                  getActivity().startActivity(intent);
                }
              });
            }
            break;
          case "TEXT":

            final String imagePathText = cursor.getString(cursor
                .getColumnIndex("image"));
            Log.d("FeaturedContent", "im-spons:" + imagePathText);
            final String uid = cursor.getString(cursor
                .getColumnIndex("uid"));
            ImageLoader.loadImage(imagePathText, featuredImageView);
            // TEXT pages are always clickable and pass htmlText instead of a url.
            itemView.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {

                Intent intent = new Intent(getActivity(), OpenWebViewActivity.class);
                intent.putExtra("HTML", htmlText);
                intent.putExtra("TITLE", title);
                getActivity().startActivity(intent);
              }
            });
            break;
          case "VIDEO":
            if (!TextUtils.isEmpty(url)) {
              Uri uri = Uri.parse(url);

              ytIcon.setVisibility(View.VISIBLE);
              // The key is the "v" query parameter: a url ending in watch?v=abc gives abc, which
              // picks the thumbnail and is passed to the player.
              final String videoKey = uri.getQueryParameter("v");
              ImageLoader.loadImage("http://img.youtube.com/vi/"
                  + videoKey + "/sddefault.jpg", featuredImageView);
              featuredImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
              itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                  Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);

                  intent.putExtra("YOUTUBE_VIDEO_KEY", videoKey);

                  FeaturedContentFragment.this.startActivity(intent);
                }
              });
            }
            break;
        }
        container.addView(itemView);
      }

      return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Removes the same view that instantiateItem added and returned.
      container.removeView((ViewGroup) object);

    }

    @Override
    public int getCount() {
      return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public void notifyDataSetChanged() {
      super.notifyDataSetChanged();
    }


  }
}
