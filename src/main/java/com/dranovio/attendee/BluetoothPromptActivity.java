/*
 * Runs a three-page tour about beacons and then asks to turn Bluetooth on. The pager's pages are
 * blank views that only give swipe positions. On each page change the captions are read from
 * tourTitleIds and tourMessageIds by position, and the fixed beacon, phone and user images are
 * animated into that page's layout. updateButtons rewires the two bottom buttons on every change:
 * previous and next on the first pages, later and turn on on the last. The turn-on path enables
 * Bluetooth, asks for coarse location on Android M and later, and requests a beacon sync when now
 * falls within the show's dates; the permission answer closes the screen.
 */
package com.dranovio.attendee;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.attendee.util.SyncHelper;
import com.dranovio.csattendee.e685a.R;

import java.util.concurrent.TimeUnit;

public class BluetoothPromptActivity extends Activity {
    /**
     * Supplies blank pages whose only role is to make the pager swipeable; the visible content
     * lives in the layout's images and captions outside the pager.
     */
    final class TourPagerAdapter extends PagerAdapter {
        /** Adds an empty page view to the container */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            View imageView = new View(BluetoothPromptActivity.this);
            container.addView(imageView);
            return imageView;
        }

        /** Removes the page view from the container */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the added view itself as the page key, so identity is the
            // whole match.
            return view == ((View) object);
        }

        /** Number of tour pages */
        @Override
        public final int getCount() {
            // Must equal the length of tourTitleIds and tourMessageIds, since onPageSelected
            // indexes both by position; a larger count would throw ArrayIndexOutOfBoundsException.
            return 3;
        }

    }

    ViewPager viewPager;
    TourPagerAdapter tourAdapter;
    ImageView userImage;
    ImageView beaconImage;
    ImageView phoneImage;
    RelativeLayout holderLayout;
    TextView titleText;
    TextView descText;
    /**
     * Screen center in pixels, used to center the beacon and phone images; set once in onCreate
     * from the display size.
     */
    float centerX;
    float centerY;
    TextView laterButton;
    TextView turnOnButton;
    private int[] tourTitleIds = {R.string.beacon_tour_title_1, R.string.beacon_tour_title_2, R.string.beacon_tour_title_3};
    private int[] tourMessageIds = {R.string.beacon_tour_message_1, R.string.beacon_tour_message_2, R.string.beacon_tour_message_3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bluetooth_prompt);
        viewPager = (ViewPager) findViewById(R.id.beacon_tour_viewpager);
        tourAdapter = new TourPagerAdapter();
        viewPager.setAdapter(tourAdapter);
        titleText = (TextView) findViewById(R.id.tour_caption_title_textview);
        descText = (TextView) findViewById(R.id.tour_caption_desc_textview);
        userImage = (ImageView) findViewById(R.id.user_imageview);
        beaconImage = (ImageView) findViewById(R.id.beacon_imageview);
        phoneImage = (ImageView) findViewById(R.id.phone_imageview);
        holderLayout = (RelativeLayout) findViewById(R.id.holder_relativelayout);
        laterButton = (TextView) findViewById(R.id.tour_later_button);
        turnOnButton = (TextView) findViewById(R.id.tour_turn_on_bluetooth_button);

        // Both animations are loaded from the app's assets through a file URI.
        ImageLoader.loadImage(ContentResolver.SCHEME_FILE + "://" + "/android_asset/bluetooth.gif", phoneImage);
        ImageLoader.loadImage(ContentResolver.SCHEME_FILE + "://" + "/android_asset/beacon.gif", beaconImage);
        laterButton.setTextColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
        turnOnButton.setTextColor(Color.parseColor(AttendeeApp.getPrimaryColor()));

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Integer halves of the display size: a 1080 by 1920 display gives 540 and 960, and an odd
        // width such as 1081 also gives 540.
        centerX = size.x / 2;
        centerY = size.y / 2;
        // The listener below fires only on page changes, so the first page's buttons are set here.
        updateButtons(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageScrollStateChanged(int state) {
            }

            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            /** Called when a tour page is selected */
            @Override
            public final void onPageSelected(int position) {
                titleText.setText(getString(tourTitleIds[position]));
                descText.setText(getString(tourMessageIds[position]));
                switch (position) {
                    case 0:
                        // Page 0: the beacon returns to the screen center at full size; with
                        // centerX 540 and a 200-pixel-wide image, x is 540 - 100 = 440. Phone and
                        // user fade out.
                        beaconImage.animate()
                                .x(centerX - (beaconImage.getWidth() / 2))
                                .scaleX(1.0f)
                                .y(centerY - (beaconImage.getHeight() / 2))
                                .scaleY(1.0f);
                        phoneImage.animate()
                                .alpha(0.0f);
                        userImage.animate()
                                .alpha(0.0f);
                        break;
                    case 1:
                        phoneImage.animate()
                                .alpha(1.0f);
                        userImage.animate()
                                .alpha(0.0f);
                        // The beacon shrinks to half and moves toward the holder's top right
                        // corner: for a holder with right 1080 and width 1080, x is 1080 - 324 =
                        // 756, and y sits 30% of the height below the top.
                        beaconImage.animate()
                                .x(holderLayout.getRight() - (holderLayout.getWidth() * 3 / 10))
                                .scaleX(0.5f)
                                .y(holderLayout.getTop() + (holderLayout.getHeight() * 3 / 10))
                                .scaleY(0.5f);
                        // The phone takes the center spot the beacon left.
                        phoneImage.animate()
                                .x(centerX - (phoneImage.getWidth() / 2))
                                .scaleX(1.0f)
                                .y(centerY - (phoneImage.getHeight() / 2))
                                .scaleY(1.0f);
                        break;
                    case 2:
                        userImage.animate()
                                .alpha(1.0f);

                        beaconImage.animate()
                                .x(holderLayout.getRight() - (holderLayout.getWidth() * 3 / 10))
                                .scaleX(0.25f)
                                .y(holderLayout.getTop() + (holderLayout.getHeight() * 3 / 10))
                                .scaleY(0.25f);
                        // Page 2 shrinks the beacon further, to a quarter, and places the phone at
                        // half size straddling the user image's right edge, 10 pixels above its
                        // top.
                        phoneImage.animate()
                                .x(userImage.getRight() - (phoneImage.getWidth() / 2))
                                .scaleX(0.5f)
                                .y(userImage.getTop() - 10)
                                .scaleY(0.5f);
                        break;
                    default:
                        break;
                }
                // The buttons are re-bound on every selection, replacing the previous click
                // listeners.
                updateButtons(position);
            }
        });
    }

    /**
     * Sets text and click handling of the two buttons for a page; the last page is the one at
     * tourTitleIds.length - 1, index 2 with three titles.
     */
    private void updateButtons(int position) {
        if (position == tourTitleIds.length - 1) {
            laterButton.setText(getString(R.string.later_label));
            // From Android M on, the button asks for location access as well, matching the
            // permission request made in the click handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                turnOnButton.setText(getString(R.string.turn_on_access_label));
            }
            else {
                turnOnButton.setText(getString(R.string.turn_on_bluetooth_label));
            }
            laterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    // Leaving via later resets the last shown time to 0, while turning on sets it
                    // 5000 ms past now.
                    AttendeeApp.setLastBeaconShownTime(0);
                }
            });
            turnOnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AttendeeApp.setLastBeaconShownTime(System.currentTimeMillis() + 5000);
                    // When there is no Bluetooth adapter or it is already on, the else branch
                    // below just closes the prompt.
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    // if bluetooth is turned off?
                    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                // Request code 1 is the one onRequestPermissionsResult handles.
                                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                            }
                        }
                        // finish() only schedules closing, so the date checks below still run.
                        // While location access is being asked for, the answer finishes instead.
                        bluetoothAdapter.enable();
                        // enable() above only starts turning the radio on and returns at once, so
                        // Bluetooth may still be switching on during the checks below.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                            finish();
                        // Each date task is waited on for at most one second; a task not finished
                        // in time, or an interrupted wait, leaves its value at 0.
                        long showStart = 0, showEnd = 0;
                        try {
                            final bolts.Task<Long> taskStartDate = AttendeeApp.observeShowStartDate();
                            if (taskStartDate.waitForCompletion(1000, TimeUnit.MILLISECONDS)) {
                                showStart = taskStartDate.getResult();
                            }
                        }
                        catch (InterruptedException e) {
                            // showStart stays 0
                        }
                        try {
                            final bolts.Task<Long> taskEndDate = AttendeeApp.observeShowEndDate();
                            if (taskEndDate.waitForCompletion(1000, TimeUnit.MILLISECONDS)) {
                                showEnd = taskEndDate.getResult();
                            }
                        }
                        catch (InterruptedException e) {
                            // showEnd stays 0
                        }
                        Log.d("BluetoothPromptActivity", "Current Date:" + System.currentTimeMillis() + "|showStart:" + showStart + "   " + ((System.currentTimeMillis() > showStart) && (showStart != -1)));
                        //to make sure that only after the show's start date, we would enable the beacon pings
                        if (showStart != -1 && System.currentTimeMillis() > showStart && showEnd != -1 && System.currentTimeMillis() <= showEnd && AttendeeApp.isBeaconsEnabled()) {
                            // Both dates must be known and now must satisfy start < now <= end:
                            // with start 1000 and end 5000, now 3000 or 5000 requests the sync and
                            // 5001 does not. An end left at 0 after a timeout always fails the
                            // test. The flag is the same one the beacon scheduler sends to
                            // SyncHelper.
                            final Bundle bundle = new Bundle();
                            bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_BEACONS_WEBACTION", true);
                            SyncHelper.requestInstantRefresh(bundle);
                        }
                    }
                    else {
                        finish();
                    }
                }
            });
        }
        else {
            // The first page has nothing to go back to, so the previous button is hidden.
            if (position == 0) {
                laterButton.setVisibility(View.GONE);
            }
            else {
                laterButton.setVisibility(View.VISIBLE);
                laterButton.setText(getString(R.string.previous_label));
                laterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewPager.getCurrentItem() >= 0)
                            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    }
                });
            }
            turnOnButton.setText(getString(R.string.next_label));
            turnOnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Next stops at the last index; from there the last-page buttons take over.
                    if (viewPager.getCurrentItem() < tourTitleIds.length - 1)
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, the location request from the turn-on button, is handled; other
        // codes only reach the base call.
        switch (requestCode) {
            case 1: {
                // An empty result, such as a cancelled request, is treated as a denial and shows
                // the warning dialog. The prompt closes on a grant or once the dialog is dismissed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("BluetoothPromptActivity", "coarse location permission granted");
                    finish();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.");
                    // OK passes no listener and simply dismisses, which still reaches the dismiss
                    // listener and closes the prompt.
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public final void onDismiss(DialogInterface dialog) {
                            finish();
                        }

                    });
                    builder.show();
                }
                return;
            }
        }
    }
}
