/*
 * Shows a screen with two swipeable tabs, the attendee list and the friends list, under the title
 * "Community" with an up button. The pager's adapter builds a fresh fragment per tab and takes the
 * tab count and titles from the shared tabTitles array. Listeners in both directions keep the
 * selected tab and the visible page in step. The options menu shows search, filter and
 * notification items, and both the notification item and its badge view open the notifications
 * screen.
 */
package com.dranovio.attendee;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dranovio.attendee.fragments.FriendsListFragment;
import com.dranovio.csattendee.e685a.R;

/**
 * The view contains two tabs, hosting the Attendee list and
 * the Friends list under {@link AttendeeListFragment} and
 * {@link FriendsListFragment} in such respective order.
 */
public class AttendeeListActivity extends BaseToolbarActivity {

    /**
     * Titles of the tabs, in respective order
     */
    static String[] tabTitles = {"All", "My Connection"};

    /**
     * Kept as a field so the tab listener created in onCreate can switch pages after onCreate
     * returns.
     */
    private ViewPager pager;

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_chat_message_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Community");
        }
        TabLayout tabs = (TabLayout) findViewById(R.id.userListTabs);
        pager = (ViewPager) findViewById(R.id.chatListPager);
        // Color.parseColor throws IllegalArgumentException if the configured primary color string
        // cannot be parsed, so onCreate fails on a bad value.
        tabs.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
        final TabPagerAdapter tabAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(tabAdapter);
        // Swiping the pager moves the tab indicator; the tab listener below does the reverse, so
        // tapping a tab moves the pager.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        // Builds one tab per adapter page, titled by getPageTitle, so the tabs read "All" and "My
        // Connection".
        tabs.setTabsFromPagerAdapter(tabAdapter);
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public final void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.notification_menu_item:
                startActivity(new Intent(this, NotificationActivity.class));
                break;
        }
        // Every item, including the notification one, still goes to the base class, whose return
        // value is passed on.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.search_menu_item).setVisible(true);
        menu.findItem(R.id.filter_menu_item).setVisible(true);
        menu.findItem(R.id.notification_menu_item).setVisible(true);
        // A menu item with its own action view takes clicks on that view itself, so
        // onOptionsItemSelected is not reached from it; the listener below opens the notifications
        // screen directly.
        View view = menu.findItem(R.id.notification_menu_item).getActionView();
        TextView tvCount = (TextView) view.findViewById(R.id.badge_txt);
        String notifCount = "77";
        tvCount.setText(String.valueOf(notifCount));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(AttendeeListActivity.this, NotificationActivity.class);
                startActivity(i);
            }
        });
        return true;
    }

    /**
     * Adapter class for the tab view pager in the view
     */
    public static final class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /** Fragment shown in the tab at the given position */
        @Override
        public final Fragment getItem(int pos) {
            Fragment fragment = null;

            // Positions run from 0 to getCount() - 1, which is 0 and 1 while tabTitles has two
            // entries; any other position would leave the fragment null.
            switch (pos) {
                case 0:
                    fragment = new AttendeeListFragment();
                    break;
                case 1:
                    fragment = new FriendsListFragment();
                    break;
            }
            // The lists' settings, at their defaults: no exhibitor matching, no request limit.
            if (fragment != null) fragment.setArguments(new Bundle());

            return fragment;
        }

        /** Number of tabs */
        @Override
        public final int getCount() {
            // The tab count follows tabTitles, so adding a title also needs a matching case in
            // getItem.
            return tabTitles.length;
        }

        /** Title of the tab at the given position */
        @Override
        public final CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
