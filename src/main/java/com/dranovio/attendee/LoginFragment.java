/*
 * Login screen that offers sign-in by last name or email, skip and register actions, and a
 * rotating feature tour. onViewCreated binds the views and the pager, onActivityCreated starts a
 * cursor loader over user config rows, and onLoadFinished turns the rows valid today into the
 * app's profile and community switches. onResume starts a timer that advances the tour every four
 * seconds and registers an observer on the show table that refreshes the title; onPause and onStop
 * undo both. Clicks go to the host activity through LoginButtonListener, which onAttach requires
 * the host to implement.
 */
package com.dranovio.attendee;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bolts.Task;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.ui.FontAwesomeTextView;
import com.dranovio.attendee.util.AttendeeListDbUpdater;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public final class LoginFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    TextView tourText;
    ViewPager featuredViewPager;
    TextView loginByLastnameButton, loginByEmailButton;
    TextView skipLoginButton;
    TextView registerNowLink;
    TextView showTitle;
    /**
     * Index of the tour page on screen; advanced and wrapped by the timer task scheduled in
     * onResume.
     */
    int featuredIndex = 0;
    FeaturedPagerAdapter featuredAdapter;

    LoginButtonListener loginListener;
    /**
     * Read from the securelogin boolean resource in onViewCreated; when false the email button is
     * hidden and the last name button becomes the single sign-in button.
     */
    boolean secureLogin;
    /**
     * Created in onResume when null and cancelled and cleared in onStop, so one timer lives across
     * pause/resume pairs while each resume schedules a new task on it.
     */
    Timer refreshTimer;
    TimerTask refreshTask;
    /**
     * Registered in onResume and unregistered in onPause against the show content URI.
     */
    private ContentChangeObserver contentObserver;
    private ContentResolver contentResolver;

    /**
     * Tour captions indexed by pager position; must keep the same length as featuredSymbolIds
     * because the adapter's page count comes from that array.
     */
    private int[] tourTitleIds = {R.string.login_tour_title_1,
            R.string.login_tour_title_2,
            R.string.login_tour_title_3,
            R.string.login_tour_title_4};
    /**
     * One icon per tour page; its length is both the pager's page count and the point where the
     * timer wraps back to page 0.
     */
    int[] featuredSymbolIds = {R.string.fa_devices, R.string.fa_add_to_calendar, R.string.fa_scan, R.string.fa_ticket};

    /**
     * Implemented by the host activity; onAttach casts the context to it and onClick calls it for
     * the sign-in and skip buttons.
     */
    public interface LoginButtonListener {

        public void loginByName(boolean secureLogin);

        public void skipLogin(boolean showInfo);
    }

    /**
     * Blocks the calling thread for up to one second waiting for the show name task; if the task
     * has not finished by then the title is left as it was. A non-empty name is rendered as HTML,
     * an empty or null one falls back to the app name, and an interrupt while waiting is ignored.
     */
    private void updateShowTitle() {
        Task<String> task = AttendeeApp.observeShowName();
        try {
            if (task.waitForCompletion(1000, TimeUnit.MILLISECONDS)) {
                String title = task.getResult();
                if (!TextUtils.isEmpty(title)) {
                    showTitle.setText(Html.fromHtml(title));
                } else {
                    showTitle.setText(R.string.app_name);
                }

            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Loader id -1, started in onActivityCreated. Selects config rows whose name is PROFILE,
     * COMMUNITY or ENABLE_ALL.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The three placeholders are bound in order to the config names below, so adding a name
        // means adding both a ? and an argument.
        String selection = "name IN (?,?,?)";
        String[] selectionArgs = new String[]{"PROFILE", "COMMUNITY", "ENABLE_ALL"};
        return new CursorLoader(getActivity(),
                AttendeeContract.UserConfigContract.CONTENT_URI,
                AttendeeContract.UserSettingsColumns.PROJECTION,
                selection,
                selectionArgs,
                null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onAttach(Context activity) {
        // Fails at attach time with a message naming the host if it does not implement
        // LoginButtonListener, instead of on the first click.
        super.onAttach(activity);
        try {
            loginListener = (LoginButtonListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LoginButtonListener");
        }
    }

    /**
     * Two passes over the cursor: the first only records whether any PROFILE or COMMUNITY row is
     * active today, so that ENABLE_ALL rows can consult hasProfile wherever they sit in the
     * cursor; the second applies each active row to AttendeeApp. A null or empty cursor changes
     * nothing.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        Boolean lastProfileStatus = null;
        boolean profileStatus;
        Boolean lastCommunityStatus = null;
        boolean communityStatus;
        boolean hasProfile = false;
        boolean hasCommunity = false;
        if (cursor != null && cursor.getCount() > 0) {
            Date theDate = TimeUtils.getCurrentDate();
            cursor.moveToFirst();
            //check which of PROFILE and COMMUNITY are currently configured
            do {
                String userFlag = cursor.getString(cursor.getColumnIndex("name"));
                int userStatus = cursor.getInt(cursor.getColumnIndex("status"));
                Date sd = new Date(cursor.getLong(cursor.getColumnIndex("startDate")));
                Date ed = new Date(cursor.getLong(cursor.getColumnIndex("endDate")));

                // Keeps only rows whose window contains now, both ends inclusive: with startDate
                // 1000 and endDate 2000, now 1000, 1500 or 2000 pass while 999 or 2001 skip the
                // row. Inside a do-while, continue still runs moveToNext, so the loop advances.
                if (!(theDate.after(sd) || theDate.equals(sd)) ||
                        !(theDate.before(ed) || theDate.equals(ed))) {
                    continue;
                }
                if (!TextUtils.isEmpty(userFlag)) {
                    switch (userFlag) {
                        case "PROFILE":
                            hasProfile = true;
                            break;
                        case "COMMUNITY":
                            hasCommunity = true;
                            break;
                    }
                }
            } while (cursor.moveToNext());

            // Rewinds for the second pass now that hasProfile and hasCommunity are known.
            cursor.moveToFirst();

            do {
                String userFlag = cursor.getString(cursor.getColumnIndex("name"));
                int userStatus = cursor.getInt(cursor.getColumnIndex("status"));
                Date sd = new Date(cursor.getLong(cursor.getColumnIndex("startDate")));
                Date ed = new Date(cursor.getLong(cursor.getColumnIndex("endDate")));

                if (!(theDate.after(sd) || theDate.equals(sd)) ||
                        !(theDate.before(ed) || theDate.equals(ed))) {
                    continue;
                }

                if (!TextUtils.isEmpty(userFlag)) {
                    switch (userFlag) {
                        case "PROFILE":
                            //conflicting rows disable the profile
                            profileStatus = userStatus > 0;
                            // Once two active PROFILE rows disagree the result stays false: rows
                            // with status 1, 0, 1 give true, then false, then false again, because
                            // lastProfileStatus is set to false on a conflict and every later row
                            // differs from it or equals false.
                            if (lastProfileStatus != null && lastProfileStatus != profileStatus) {
                                AttendeeApp.setProfileEnabled(false);
                                lastProfileStatus = false;
                            } else {
                                AttendeeApp.setProfileEnabled(profileStatus);
                                lastProfileStatus = profileStatus;
                            }
                            //do not block appcommunity
                            AttendeeApp.setAppCommunityEnabled(true);

                            break;

                        case "COMMUNITY":
                            //conflicting rows disable the community
                            communityStatus = userStatus > 0;
                            // Same rule as for PROFILE: status 1 then 0 leaves the community
                            // disabled, and every later active COMMUNITY row keeps it disabled.
                            if (lastCommunityStatus != null && lastCommunityStatus != communityStatus) {
                                AttendeeApp.setCommunityEnabled(false);
                                lastCommunityStatus = false;
                            } else {
                                AttendeeApp.setCommunityEnabled(communityStatus);
                                lastCommunityStatus = communityStatus;
                            }

                            break;

                        case "ENABLE_ALL":
                            // ENABLE_ALL decides the profile switch only when no active PROFILE
                            // row exists; with one, the PROFILE rows alone decide.
                            if (!hasProfile) {
                                AttendeeApp.setProfileEnabled(userStatus > 0);
                            }
                            break;
                    }
                }

            } while (cursor.moveToNext());
            // With no active COMMUNITY row the community defaults to enabled.
            if (!hasCommunity) {
                AttendeeApp.setCommunityEnabled(true);
            }
            // Once the community is enabled and no attendee database copy is present, the attendee
            // list database download is started from here.
            if(AttendeeApp.isCommunityEnabled() && !AttendeeApp.isAttendeeDbCopy()) {
                AttendeeListDbUpdater.downloadAttendeeListDb();
            }
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tourText = (TextView) view.findViewById(R.id.tour_text);
        loginByLastnameButton = (TextView) view.findViewById(R.id.login_by_lastname_button);
        loginByEmailButton = (TextView) view.findViewById(R.id.login_by_email_button);
        skipLoginButton = (TextView) view.findViewById(R.id.skip_login_button);
        registerNowLink = (TextView) view.findViewById(R.id.register_now_link);

        showTitle = (TextView) view.findViewById(R.id.show_title);
        featuredViewPager = (ViewPager) view.findViewById(R.id.featured_content_viewpager);
        featuredAdapter = new FeaturedPagerAdapter();
        featuredViewPager.setAdapter(featuredAdapter);
        secureLogin = getResources().getBoolean(R.bool.securelogin);

        // Color.parseColor throws IllegalArgumentException if the accent color string is not a
        // color format it recognizes.
        loginByEmailButton.setBackgroundColor(Color.parseColor(AttendeeApp.getAccentColor()));
        loginByLastnameButton.setBackgroundColor(Color.parseColor(AttendeeApp.getAccentColor()));
        //set content observer
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        // The Handler is created here on the main thread, so observer callbacks run on the UI
        // thread where updateShowTitle touches views.
        contentObserver = new ContentChangeObserver(new Handler());
        featuredViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The pager can report a selection while the fragment is detached, when getString
                // would fail; the position indexes tourTitleIds, which has one entry per page.
                if (isAdded()) {
                    tourText.setText(getString(tourTitleIds[position]));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        loginByLastnameButton.setOnClickListener(this);

        // The register link is shown only when a register URL is set; onClick checks the URL again
        // before opening it.
        if (!TextUtils.isEmpty(DashboardManager.registerNowUrl)) {
            String registerNowString = getString(R.string.register_now_label);
            AttendeeApp.getPrimaryColor();
            registerNowLink.setText(ImageLoader.styleLink(registerNowString));
            registerNowLink.setOnClickListener(this);
        } else {
            //make it invisible, do not gone make the ui look dull
            registerNowLink.setVisibility(View.INVISIBLE);
        }
        if (secureLogin) {
            loginByEmailButton.setOnClickListener(this);

        } else {
            //hide email login button
            loginByEmailButton.setVisibility(View.GONE);
            // Without secure login the last name button becomes the only sign-in button and is
            // stretched to the display width.
            loginByLastnameButton.setText(getString(R.string.sign_in_label));
            loginByLastnameButton.setWidth((int) ImageLoader.getDisplayWidth(getActivity()));
            TextView labelText = (TextView) view.findViewById(R.id.login_using_label);
            labelText.setText(getString(R.string.get_started_using_label));

        }

        skipLoginButton.setOnClickListener(this);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared with the view, since the click handlers that use it belong to the destroyed
        // view.
        loginListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isAdded()) {
            // Loader id -1 matches onCreateLoader; an existing loader that is not started is
            // restarted to requery, otherwise initLoader reuses or creates it and delivers any
            // result it already has.
            Loader<Cursor> loader = getLoaderManager().getLoader(-1);
            if (loader != null && !loader.isStarted()) {
                getLoaderManager().restartLoader(-1, null, this);
            } else {
                getLoaderManager().initLoader(-1, null, this);
            }
        }
        // When the launching intent carries loginVersionUpdated, the last name sign-in is
        // triggered at once, reaching loginListener.loginByName(true) through onClick.
        boolean isLoginVersionUpdated = getActivity().getIntent().getBooleanExtra("loginVersionUpdated", false);
        if (isLoginVersionUpdated) {
            loginByLastnameButton.performClick();
        }

        // Runs last so the title is filled on first display; later show changes arrive through
        // contentObserver.
        updateShowTitle();
    }

    @Override
    public void onClick(View v) {
        // The view id picks the action; the last name button passes true and the email button
        // passes false to loginByName.
        switch (v.getId()) {
            case R.id.login_by_lastname_button:
                loginListener.loginByName(true);
                break;
            case R.id.login_by_email_button:
                loginListener.loginByName(false);
                break;
            case R.id.register_now_link:
                if (!TextUtils.isEmpty(DashboardManager.registerNowUrl)) {
                    Intent intent = new Intent(getActivity(), OpenWebViewActivity.class);
                    intent.putExtra("URL", DashboardManager.registerNowUrl);
                    intent.putExtra("TITLE", getString(R.string.enter_register_now));
                    startActivity(intent);
                }
                break;
            // skipLogin receives true only when the profile module is enabled and no attendee uid
            // is stored yet.
            case R.id.skip_login_button:
                //check if Profile module is enabled
                loginListener.skipLogin(AttendeeApp.isProfileEnabled() && TextUtils.isEmpty(AttendeeApp.getAttendeeUid()));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //start the tour
        final Handler handler = new Handler();
        // The handler above is bound to the main thread, so the timer thread only posts and the
        // pager is moved on the UI thread.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
        }
        // A new task on each resume because a cancelled TimerTask cannot be scheduled again;
        // onPause cancels the previous one.
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // Wraps at the page count: with four pages the index goes 1, 2, 3, 0, 1.
                        // The first run fires at once, so the tour moves from page 0 to page 1 as
                        // soon as the fragment resumes.
                        featuredIndex++;
                        if (featuredIndex == featuredSymbolIds.length) {
                            featuredIndex = 0;
                        }
                        featuredViewPager.setCurrentItem(featuredIndex);

                    }
                });
            }
        };

        // First run with no delay, then every 4000 ms.
        refreshTimer.schedule(refreshTask, 0, 4000);

        //observe show
        contentResolver.registerContentObserver(AttendeeContract.ShowContract.CONTENT_URI, true, contentObserver);
    }

    @Override
    public void onPause() {

        // Relies on onResume having set refreshTask; cancelling stops further ticks while the
        // shared timer stays alive until onStop.
        refreshTask.cancel();
        refreshTask = null;
        super.onPause();
        // Pairs with the registration in onResume so no show change callbacks arrive while paused.
        contentResolver.unregisterContentObserver(contentObserver);
    }

    @Override
    public void onStop() {

        super.onStop();
        // Cancelling the timer ends its thread; onResume creates a new one because refreshTimer is
        // then null.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Builds one icon view per page from featuredSymbolIds; the view itself is the page key, so
     * isViewFromObject is an identity test.
     */
    final class FeaturedPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            //fontAwesomeImage
            FontAwesomeTextView fontAwesomeTextView = new FontAwesomeTextView(getActivity());
            fontAwesomeTextView.setSymbolRelativeSize(3.0f);
            fontAwesomeTextView.setTextSize(18.0f);
            fontAwesomeTextView.setAlpha(0.9f);
            fontAwesomeTextView.setTextColor(Color.WHITE);
            fontAwesomeTextView.setGravity(Gravity.CENTER);
            fontAwesomeTextView.setSymbol(getString(featuredSymbolIds[position]));
            fontAwesomeTextView.setText("");
            container.addView(fontAwesomeTextView);
            return fontAwesomeTextView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added for this position.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public int getCount() {
            return featuredSymbolIds.length;
        }
    }

    /**
     * Registered for the show URI with descendants included, but onChange refreshes only on an
     * exact match with ShowContract.CONTENT_URI.
     */
    public final class ContentChangeObserver extends ContentObserver {

        public ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The single-argument callback passes a null URI, which the two-argument version
            // ignores, so this path never refreshes the title.
            this.onChange(selfChange, null);

        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri != null && uri.equals(AttendeeContract.ShowContract.CONTENT_URI)) {
                updateShowTitle();
            }

        }
    }
}
