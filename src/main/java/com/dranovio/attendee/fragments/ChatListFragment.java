/*
 * Shows the chat lists in a RecyclerView fed by a CursorLoader over the chat message URI, each row
 * showing a name, last message, time, unread count and either a rounded photo or initials.
 * onActivityCreated sets up the list at once, or after WRITE_EXTERNAL_STORAGE is granted through
 * onRequestPermissionsResult, and onResume reloads it whenever that permission is held. setupList
 * creates the adapter before the loader starts, and onLoadFinished hands each new cursor to
 * ChatListAdapter.swapCursor, which also switches between the list and the info text. Tapping a
 * row opens ChatConversationActivity for that conversation, and the add-chat menu item opens
 * FriendsListActivity.
 */
package com.dranovio.attendee.fragments;

import android.Manifest;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ChatConversationActivity;
import com.dranovio.attendee.ClickableHolder;
import com.dranovio.attendee.FriendsListActivity;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class ChatListFragment extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks {
    RecyclerView recyclerView;
    ChatListAdapter adapter;
    TextView infoText;
    /**
     * Built in onActivityCreated with the pattern hh:mm a, so in an English locale a sentDate at
     * 14:05 local time shows as 02:05 PM; onBindViewHolder relies on it being set.
     */
    SimpleDateFormat timeFormat;
    FloatingActionButton newChatButton;
    /**
     * Set by onQueryTextChange to the latest non-empty query text; an empty query leaves the
     * previous value in place.
     */
    String searchQuery = "";
    /**
     * Application-wide resolver taken in onCreate and used by onLoadFinished for a second query
     * outside the loader.
     */
    private ContentResolver contentResolver;

    /**
     * Attaches a vertical LinearLayoutManager and a new adapter, then starts loading; the adapter
     * has to exist before the loader delivers, because onLoadFinished treats a null adapter as a
     * cue to call this method.
     */
    private void setupList() {
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        adapter = new ChatListAdapter();
        recyclerView.setAdapter(adapter);
        if (!getActivity().isFinishing()) {
            // Loader id -1 is the only id this fragment uses; onResume() takes the same branch on the
            // same id.
            android.support.v4.content.Loader loader = getLoaderManager().getLoader(-1);
            // A loader that already exists and is not reset is restarted so it queries again;
            // otherwise initLoader creates one through onCreateLoader.
            if (loader != null && !loader.isReset()) {
                getLoaderManager().restartLoader(-1, null, this);
            } else {
                getLoaderManager().initLoader(-1, null, this);
            }
        }
    }

    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The selection keeps rows whose a.status is 1 and whose a.createDate is positive, and the
        // sort argument carries both a grouping on a.listId and a descending order on
        // b.receivedDate.
        return new android.support.v4.content.CursorLoader(getActivity(), AttendeeContract.ChatListContract.buildChatMessageUri(), AttendeeContract.ChatListContract.PROJECTION, "a.status=? AND a.createDate>0 ", new String[]{"1"}, "group by a.listId order by b.receivedDate desc");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.chatMessagesList);
        infoText = (TextView) view.findViewById(R.id.chatMessagesInfo);
        newChatButton = (FloatingActionButton) view.findViewById(R.id.newchatMessage);
        return view;
    }

    @Override
    public final void onLoaderReset(android.support.v4.content.Loader loader) {
        // Drops the adapter's cursor so the list stops reading from the cursor the loader is
        // releasing; swapCursor(null) also shows the info text.
        adapter.swapCursor(null);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 222, the one used in onActivityCreated, is handled; other codes are
        // ignored.
        switch (requestCode) {
            case 222: {
                // The first result is checked because the request asks for a single permission; an
                // empty result array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupList();
                } else {
                    // On denial an AlertDialogHelper with the permission-required title and
                    // storage message is built, and setupList is not called.
                    new AlertDialogHelper(getActivity(), 0, null, R.string.permission_required, R.string.permission_storage_msg, "", 0, R.string.ok_button, 0, null, null);
                }
                break;
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
    }

    @Override
    public final void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        // With no adapter yet this cursor is not shown; setupList creates the adapter and restarts
        // or initialises the loader, so a later delivery reaches swapCursor.
        Cursor cursor = (Cursor) data;
        if (adapter != null) {
            Log.e("Chat", "***********" + cursor.getCount());
            // Counts every row of the plain chat-list URI only for the log line and closes that
            // cursor at once; the loader's cursor is the one shown.
            Cursor allLists = contentResolver.query(AttendeeContract.ChatListContract.CONTENT_URI, AttendeeContract.ChatListContract.PROJECTION, null, null, null);
            Log.e("Chat", "*******All chat mlist****" + allLists.getCount());
            allLists.close();
            adapter.swapCursor(cursor);
        } else {
            setupList();
        }
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each time the menu is prepared the search item is hidden and the add-chat item shown;
        // onResume and the close listener below both call invalidateOptionsMenu, which runs this
        // again.
        menu.findItem(R.id.search_menu_item).setVisible(false);
        menu.findItem(R.id.add_chat_menu_item).setVisible(true);
        SearchView searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.search_menu_item));
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                getActivity().invalidateOptionsMenu();
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Only non-empty text replaces searchQuery; returning false leaves the default
                // handling to the SearchView.
                if (!TextUtils.isEmpty(s)) {
                    searchQuery = s;
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEARCH);
                    intent.putExtra(SearchManager.QUERY, searchQuery);
                }
                return false;
            }
        });
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Searchable info comes from the host activity's component, so the activity's searchable
        // configuration drives the search view; this is skipped when the activity is gone or
        // finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.search_menu_item));
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Add chat starts FriendsListActivity and reports the item as handled; any other item
            // goes to the superclass.
            case R.id.add_chat_menu_item:
                Intent addChatIntent = new Intent(getActivity(), FriendsListActivity.class);
                startActivity(addChatIntent);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        timeFormat = new SimpleDateFormat("hh:mm a");
        // Below Android M the list is set up at once; from M on only when WRITE_EXTERNAL_STORAGE
        // is already granted, otherwise the permission is requested with code 222.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 222);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 222);
                    }
                } else {
                    setupList();
                }
            } else {
                setupList();
            }
        } else {
            setupList();
        }
        newChatButton.setVisibility(View.GONE);
        if (newChatButton != null) {
            // The primary colour string from AttendeeApp is parsed three times, for background,
            // ripple and tint; Color.parseColor throws IllegalArgumentException on a string it
            // cannot parse.
            newChatButton.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
            newChatButton.setRippleColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
            newChatButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(AttendeeApp.getPrimaryColor())));
        }
        // Reports the screen under the DISPLAY_NAME argument when one is given, otherwise under
        // Chat.
        if ((getArguments() != null) && getArguments().getString("DISPLAY_NAME") != null) {
            AnalyticsEvents.sendScreenName(getArguments().getString("DISPLAY_NAME"));
        } else {
            AnalyticsEvents.sendScreenName("Chat");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads only when storage permission is already held and the activity is not finishing,
        // so coming back to this screen requeries the list; without permission nothing is loaded
        // here.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && !getActivity().isFinishing()) {
            android.support.v4.content.Loader loader = getLoaderManager().getLoader(-1);
            if (loader != null && !loader.isReset()) {
                getLoaderManager().restartLoader(-1, null, this);
            } else {
                getLoaderManager().initLoader(-1, null, this);
            }
            // Invalidating the menu makes onPrepareOptionsMenu run again.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Adapter over whatever cursor swapCursor last received; each row is bound by moving that
     * cursor to the row's position and reading its columns.
     */
    public final class ChatListAdapter extends RecyclerView.Adapter {
        Cursor cursor = null;

        @Override
        public final int getItemCount() {
            // A null cursor, as before the first load or after a reset, gives an empty list.
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_list_item, parent, false);
            return new ChatViewHolder(view);
        }

        /**
         * notifyDataSetChanged runs before the visibility switch; a null or empty cursor shows
         * infoText and hides the list, while any rows show the list and hide infoText.
         */
        public final void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
            if (this.cursor != null && this.cursor.getCount() > 0) {
                infoText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                infoText.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }


        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


            // If the cursor cannot move to the position, the holder keeps whatever views an
            // earlier bind left in it.
            if (cursor.moveToPosition(position)) {
                // The listId is the fallback name and is replaced below when a first or last name
                // is present.
                String listId = cursor.getString(this.cursor.getColumnIndex("listId"));
                ((ChatViewHolder) holder).nameText.setText(listId);
                String sender = cursor.getString(this.cursor.getColumnIndex("sender"));
                String firstname = cursor.getString(this.cursor.getColumnIndex("name_first"));
                String lastName = cursor.getString(this.cursor.getColumnIndex("name_last"));

                if (AttendeeApp.isWebpEnabled()) {
                    ImageLoader
                            .prepareImageUrl(cursor.getString(this.cursor.getColumnIndex("comm_photo_url")));
                }
                String img_url = cursor.getString(this.cursor.getColumnIndex("comm_photo_url"));
                String displayName = "";
                // With no first name the last name stands alone, and with no last name the first
                // name does; otherwise first and last are joined by a space, so Ann and Lee give
                // Ann Lee.
                if (TextUtils.isEmpty(firstname))
                    displayName = lastName;
                else
                    displayName = TextUtils.isEmpty(lastName) ? firstname : firstname + " " + lastName;

                if (!TextUtils.isEmpty(displayName))
                    ((ChatViewHolder) holder).nameText.setText(displayName);
                String msg = cursor.getString(this.cursor.getColumnIndex("message"));
                long sentDate = cursor.getLong(this.cursor.getColumnIndex("sentDate"));
                ((ChatViewHolder) holder).messageText.setText(msg);
                // A count above zero shows the badge with the number, so 3 shows 3; zero or less
                // hides the badge.
                int unreadcount = cursor.getInt(this.cursor.getColumnIndex("unreadcount"));
                String unreadCount = "";
                if (unreadcount > 0) {
                    unreadCount = String.valueOf(unreadcount);
                    ((ChatViewHolder) holder).unreadCountText.setVisibility(View.VISIBLE);
                    ((ChatViewHolder) holder).unreadCountText.setText(unreadCount);

                } else {
                    ((ChatViewHolder) holder).unreadCountText.setVisibility(View.GONE);
                }
                ((ChatViewHolder) holder).timeText.setText(timeFormat.format(new Date(sentDate)));
                // A non-empty photo URL is loaded through Glide as a bitmap and the initials are
                // hidden; the cache key is the hour count since the epoch, so 7,200,000 ms divided
                // by 3,600,000 gives key 2 until the next full hour.
                if (!TextUtils.isEmpty(img_url)) {
                    // The signature changes every hour so the cached photo is refreshed
                    Glide.with(ChatListFragment.this.getActivity())
                            .load(img_url)
                            .asBitmap()
                            .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(System.currentTimeMillis() / (1000 * 60 * 60))))
                            .listener(new com.bumptech.glide.request.RequestListener() {
                                @Override
                                public final boolean onException(Exception e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                                    // Repeats the WebP preparation for the URL on whatever row the
                                    // adapter cursor sits at when the error arrives; returning
                                    // false lets Glide go on with its own error handling.
                                    if (AttendeeApp.isWebpEnabled()) {
                                        ImageLoader
                                                .prepareImageUrl(cursor.getString(cursor.getColumnIndex("comm_photo_url")));
                                    }
                                    return false;
                                }

                                @Override
                                public final boolean onResourceReady(Object resource, Object model, com.bumptech.glide.request.target.Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(((ChatViewHolder) holder).avatarImage) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    android.support.v4.graphics.drawable.RoundedBitmapDrawable drawable = android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(ChatListFragment.this.getResources(), resource);
                                    // The radius is half the smaller side, so an 80 by 60 bitmap
                                    // gets a radius of 30 and a square one turns into a circle.
                                    float radius = Math.min(drawable.getMinimumWidth(), drawable.getMinimumHeight()) / 2.0f;
                                    drawable.setCornerRadius(radius);
                                    ((ChatViewHolder) holder).avatarImage.setImageDrawable(drawable);
                                }
                            });
                    ((ChatViewHolder) holder).avatarImage.setVisibility(View.VISIBLE);
                    ((ChatViewHolder) holder).initialsText.setVisibility(View.GONE);
                } else {
                    ((ChatViewHolder) holder).avatarImage.setVisibility(View.GONE);
                    ((ChatViewHolder) holder).initialsText.setVisibility(View.VISIBLE);
                    // Initials are the upper-cased first letter of each present name, so ann and
                    // lee give AL, only lee gives L, and neither gives empty text.
                    String initalString = "";
                    if (!TextUtils.isEmpty(firstname)) {
                        String initialFname = firstname.substring(0, 1).toUpperCase();
                        initalString = initialFname;
                    }
                    if (!TextUtils.isEmpty(lastName)) {
                        String initialLname = lastName.substring(0, 1).toUpperCase();
                        initalString = initalString + initialLname;
                    }
                    ((ChatViewHolder) holder).initialsText.setText(initalString);
                }

                // The listener keeps the bind-time position and sender; when tapped it reads uid
                // and token from the cursor at that position.
                ChatItemClickListener listener = new ChatItemClickListener(((ChatViewHolder) holder).itemView, position, sender);
                ((ChatViewHolder) holder).itemView.setOnClickListener(listener);

            }
        }

        public final class ChatViewHolder extends RecyclerView.ViewHolder {
            public final View itemView;
            public ImageView avatarImage;
            public TextView initialsText;
            public TextView nameText;
            public TextView messageText;
            public TextView timeText;
            public TextView unreadCountText;


            public ChatViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                avatarImage = (ImageView) itemView.findViewById(R.id.userImageView);
                initialsText = (TextView) itemView.findViewById(R.id.profile_txt_view);
                nameText = (TextView) itemView.findViewById(R.id.chatUserName);
                messageText = (TextView) itemView.findViewById(R.id.chatUserMsg);
                timeText = (TextView) itemView.findViewById(R.id.chatTime);
                unreadCountText = (TextView) itemView.findViewById(R.id.chatUnreadCount);

            }
        }

        /**
         * Per-row click handler; ClickableHolder receives the row view and its position.
         */
        private final class ChatItemClickListener extends ClickableHolder {
            int position;
            String sender;

            public ChatItemClickListener(View itemView, int position, String sender) {
                super(itemView, position);
                this.position = position;
                this.sender = sender;
            }

            @Override
            public void onClick(View v) {
                // Move to the clicked row before reading its conversation data
                if (!cursor.moveToPosition(position)) {
                    return;
                }
                String conUID = cursor.getString(cursor.getColumnIndex("uid"));
                String conToken = cursor.getString(cursor.getColumnIndex("token"));
                // A row missing uid or token opens nothing; otherwise ChatConversationActivity
                // gets the sender as ReceiverUID, along with ConUID and token.
                if ((conUID != null) && (conToken != null)) {
                    Intent chatIntent = new Intent(ChatListFragment.this.getActivity(), ChatConversationActivity.class);
                    chatIntent.putExtra("ReceiverUID", sender);
                    chatIntent.putExtra("ConUID", conUID);
                    chatIntent.putExtra("token", conToken);
                    ChatListFragment.this.startActivity(chatIntent);
                }
            }

        }
    }


}
