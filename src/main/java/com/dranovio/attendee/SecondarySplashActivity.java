/*
 * Shows sponsor splash images in a pager that moves on one page every three seconds and then
 * leaves for the home or login screen. onCreate loads the sponsor list, swaps in SplashScroller by
 * reflection, blocks swiping and posts the slide runnable that startAutoSlide builds.
 * onPageScrolled shifts each page's image for a parallax effect and, once the last page shows,
 * schedules the exit. The navigating flag is shared by the slide runnable, the exit runnable, the
 * click listeners and the lifecycle methods. While it is true nothing slides or navigates, and
 * onResume restarts the cycle when it finds it set.
 */
package com.dranovio.attendee;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.dranovio.attendee.ui.CustomViewPager;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecondarySplashActivity extends android.support.v7.app.AppCompatActivity implements ViewPager.OnPageChangeListener {
    ViewPager viewPager;
    private List<AdBanner> sponsors;
    /**
     * Set when the screen is being left or paused; the slide and exit runnables check it, so
     * neither acts after a skip, a sponsor tap or onPause.
     */
    boolean navigating = false;
    private Handler handler;
    private Runnable slideRunnable;
    /**
     * Duration in ms that SplashScroller uses for every scroll; it stays 0 until the slide
     * runnable first sets it to 1000.
     */
    private int scrollDuration;
    private SplashPagerAdapter adapter;
    /**
     * Display width in px, the distance one page moves; onPageScrolled halves it for the parallax
     * offset.
     */
    private int pageWidth;

    /**
     * Only builds a fresh handler and runnable; callers must post the runnable themselves, as
     * onCreate and onResume do, before any sliding starts.
     */
    private void startAutoSlide() {
        SplashSponsorsManager.getSplashCount();
        this.handler = new Handler();
        this.slideRunnable = new Runnable() {
            @Override
            public final void run() {
                if (!SecondarySplashActivity.this.navigating) {
                    SecondarySplashActivity.this.scrollDuration = 1000;
                    // ViewPager animates this change through SplashScroller, so the slide takes
                    // the 1000 ms just set.
                    SecondarySplashActivity.this.viewPager.setCurrentItem(SecondarySplashActivity.this.viewPager.getCurrentItem() + 1);
                    // Reposting itself gives one slide every 3 s until onPause or onDestroy
                    // removes it or navigating is set.
                    SecondarySplashActivity.this.handler.postDelayed(SecondarySplashActivity.this.slideRunnable, 3000L);
                }
            }
        };
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Parallax: shift each page image by half of the scroll distance
        for (Map.Entry<Integer, View> entry : this.adapter.pageViews.entrySet()) {
            // Images move at half the page speed. Example with pageWidth 1080, position 0 and
            // positionOffsetPixels 540: image 0 gets 0 + 270 = 270 and image 1 gets -540 + 270 =
            // -270, all in integer arithmetic.
            entry.getValue().setX((-((entry.getKey().intValue() - position) * this.pageWidth / 2)) + (positionOffsetPixels / 2));
        }
        // This holds on each scroll callback while the last page shows, so several delayed exits
        // can be posted; the navigating check inside lets only the first to run start an activity.
        if (position >= SecondarySplashActivity.this.sponsors.size() - 1 && !SecondarySplashActivity.this.isFinishing()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (!SecondarySplashActivity.this.navigating) {
                        SecondarySplashActivity.this.navigating = true;
                        if (AttendeeApp.isLoggedIn()) {
                            Intent intent = new Intent(SecondarySplashActivity.this, HomeActivity.class);
                            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                            // The home screen is asked to show the Bluetooth alert only when the
                            // device has an adapter, it is off, a beacon prompt is due and a
                            // session is active.
                            intent.putExtra("EXTRA_SHOW_BLUETOOTH_ALERT", adapter != null && !adapter.isEnabled() && AttendeeApp.isBeaconShownDue() && AttendeeApp.isSessionActive());
                            SecondarySplashActivity.this.startActivity(intent);
                        } else {
                            Intent intent = new Intent(SecondarySplashActivity.this, LoginActivity.class);
                            SecondarySplashActivity.this.startActivity(intent);
                        }
                        SecondarySplashActivity.this.finish();
                    }
                }
            }, 3000L);
        }
    }

    @Override
    public final void onPageSelected(int i) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.secondary_splash);
        this.sponsors = SplashSponsorsManager.getSplashes();
        // With no sponsors the screen closes at once and viewPager, adapter and handler stay null,
        // which the null checks in the lifecycle methods cover.
        if (this.sponsors != null && this.sponsors.size() > 0) {
            this.viewPager = (CustomViewPager) findViewById(R.id.splash_viewpager);
            this.adapter = new SplashPagerAdapter(this);
            this.viewPager.setAdapter(this.adapter);
            this.viewPager.setOnPageChangeListener(this);
            // Swap the pager's scroller so the slide duration can be controlled
            try {
                // Any failure in the reflective lookup or set is swallowed, leaving ViewPager's
                // own scroller and its default timing.
                Field mScroller = ViewPager.class.getDeclaredField("mScroller");
                mScroller.setAccessible(true);
                // AccelerateInterpolator starts each slide slowly and speeds it up toward the end.
                AccelerateInterpolator AccelerateInterpolator = new AccelerateInterpolator();
                SplashScroller SplashScroller = new SplashScroller(this.viewPager.getContext(), AccelerateInterpolator);
                mScroller.set(this.viewPager, SplashScroller);
            } catch (Exception e) {
            }
            // Swiping is disabled; pages advance automatically
            this.viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View v, MotionEvent event) {
                    // Consuming every event that reaches the pager itself keeps its drag handling
                    // from running, while taps on the skip button and image still reach their own
                    // listeners.
                    return true;
                }
            });
            startAutoSlide();
            // The first slide comes 3 s after creation.
            this.handler.postDelayed(this.slideRunnable, 3000L);
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            this.viewPager.getWidth();
            // Display.getSize is unavailable before API 13, so the older getWidth is used there.
            if (Build.VERSION.SDK_INT < 13) {
                this.pageWidth = display.getWidth();
            } else {
                display.getSize(size);
                this.pageWidth = size.x;
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // handler is null when onCreate closed the screen early for lack of sponsors.
        if (this.handler != null && this.slideRunnable != null) {
            this.handler.removeCallbacks(this.slideRunnable);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Setting navigating makes any pending exit runnable do nothing and marks the cycle for a
        // restart in onResume.
        this.navigating = true;
        if (this.handler != null && this.slideRunnable != null) {
            this.handler.removeCallbacks(this.slideRunnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The sponsor list is reloaded, so getCount may change and the adapter must be told.
        this.sponsors = SplashSponsorsManager.getSplashes();
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
        // navigating is false on the first resume after onCreate, so the slide posted there is not
        // doubled; it is true after onPause or after a sponsor tap opened the web view.
        if (this.navigating) {
            this.navigating = false;
            startAutoSlide();
            this.handler.postDelayed(this.slideRunnable, 3000L);
            // Reapplying the parallax at offset 0 also schedules the exit again when the pager is
            // already on the last page.
            onPageScrolled(this.viewPager.getCurrentItem(), 0f, 0);
        }
    }

    /**
     * Builds one page per sponsor and records each page's image in pageViews so onPageScrolled can
     * move it.
     */
    public final class SplashPagerAdapter extends android.support.v4.view.PagerAdapter {
        /**
         * Keyed by page position; entries are written in instantiateItem and left in place when a
         * page is destroyed.
         */
        Map<Integer, View> pageViews = new HashMap();
        private final Activity activity;

        public SplashPagerAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public final boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the inflated page view as its key, so identity comparison
            // matches a page to its view.
            return arg0 == arg1;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of the secondary_splash_adapter layout to be a
            // RelativeLayout.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public final int getCount() {
            return SecondarySplashActivity.this.sponsors != null ? SecondarySplashActivity.this.sponsors.size() : 0;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            ImageView splashImage;
            TextView skipButton;
            View view = this.activity.getLayoutInflater().inflate(R.layout.secondary_splash_adapter, null);
            splashImage = (ImageView) view.findViewById(R.id.secondary_splash_image);
            skipButton = (TextView) view.findViewById(R.id.secondary_splash_skip_btn);
            // A bundled drawable named like the image file serves as placeholder
            String drawableName = SecondarySplashActivity.this.sponsors.get(position).imageUrl.substring(SecondarySplashActivity.this.sponsors.get(position).imageUrl.lastIndexOf('/') + 1).replace(".9", "");
            int dotPosition = drawableName.lastIndexOf(".");
            // The name is kept whole when it has no dot or its last dot is its first character.
            if (dotPosition > 0) {
                drawableName = drawableName.substring(0, dotPosition);
            }
            // getIdentifier returns 0 when the app's resource package, found through
            // R.id.used_for_package_name_retrieval, has no drawable of that name.
            boolean drawableExists = SecondarySplashActivity.this.getResources().getIdentifier(drawableName, "drawable", SecondarySplashActivity.this.getResources().getResourcePackageName(R.id.used_for_package_name_retrieval)) != 0;
            if (drawableExists) {
                // The matching drawable id is passed for both of loadImage's resource arguments;
                // otherwise placeholder is passed for both.
                ImageLoader.loadImage(SecondarySplashActivity.this.sponsors.get(position).imageUrl, splashImage, SecondarySplashActivity.this.getResources().getIdentifier(drawableName, "drawable", SecondarySplashActivity.this.getResources().getResourcePackageName(R.id.used_for_package_name_retrieval)), SecondarySplashActivity.this.getResources().getIdentifier(drawableName, "drawable", SecondarySplashActivity.this.getResources().getResourcePackageName(R.id.used_for_package_name_retrieval)));
            } else {
                ImageLoader.loadImage(SecondarySplashActivity.this.sponsors.get(position).imageUrl, splashImage, R.drawable.placeholder, R.drawable.placeholder);
            }
            container.addView(view);
            this.pageViews.put(Integer.valueOf(position), splashImage);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // navigating is set first so the slide runnable and any pending exit do
                    // nothing once the skip is taken.
                    SecondarySplashActivity.this.navigating = true;
                    SecondarySplashActivity.this.finish();
                    if (AttendeeApp.isLoggedIn()) {
                        Intent intent = new Intent(SecondarySplashActivity.this, HomeActivity.class);
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        intent.putExtra("EXTRA_SHOW_BLUETOOTH_ALERT", adapter != null && !adapter.isEnabled() && AttendeeApp.isBeaconShownDue() && AttendeeApp.isSessionActive());
                        SecondarySplashActivity.this.startActivity(intent);
                    } else {
                        Intent intent = new Intent(SecondarySplashActivity.this, LoginActivity.class);
                        SecondarySplashActivity.this.startActivity(intent);
                    }
                }
            });
            // Each listener keeps the position it was built for.
            splashImage.setOnClickListener(new SponsorClickListener(position));
            return view;
        }

        private final class SponsorClickListener implements View.OnClickListener {
            int position;

            SponsorClickListener(int position) {
                this.position = position;
            }

            @Override
            public final void onClick(View v) {
                // sponsors may have been reloaded with fewer entries in onResume, so the position
                // is checked before indexing.
                if (this.position < SecondarySplashActivity.this.sponsors.size()) {
                    // Setting navigating stops further slides and the pending exit while the web
                    // view is open; onResume then restarts the cycle.
                    SecondarySplashActivity.this.navigating = true;
                    Intent intent = new Intent(SecondarySplashActivity.this, OpenWebViewActivity.class);
                    intent.putExtra("TITLE", "Sponsor");
                    intent.putExtra("URL", SecondarySplashActivity.this.sponsors.get(this.position).target);
                    SecondarySplashActivity.this.startActivity(intent);
                }
            }
        }
    }

    /**
     * Both startScroll overloads replace the requested duration with scrollDuration, so every
     * pager scroll, automatic or not, takes that long.
     */
    public final class SplashScroller extends Scroller {
        public SplashScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, SecondarySplashActivity.this.scrollDuration);
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, SecondarySplashActivity.this.scrollDuration);
        }
    }
}
