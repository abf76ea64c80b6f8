package com.dranovio.attendee.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dranovio.attendee.AppConstants;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.CaptureActivity;
import com.dranovio.attendee.ClickableHolder;
import com.dranovio.attendee.DashboardManager;
import com.dranovio.attendee.EditProfileActivity;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.LoginActivity;
import com.dranovio.attendee.MyProfileActivity;
import com.dranovio.attendee.OpenWebViewActivity;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.model.MenuItem2;
import com.dranovio.attendee.model.ScreenConfig;
import com.dranovio.attendee.model.Section;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.ui.AttendeeButton;
import com.dranovio.attendee.ui.IconDrawable;
import com.dranovio.attendee.ui.helpers.CustomGridLayoutManager;
import com.dranovio.attendee.ui.helpers.CustomLinearLayoutManager;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SlideMenuFragment extends android.support.v4.app.Fragment implements
        View.OnClickListener, DashboardManager.DashboardListener {
    private MenuItemListener menuItemListener;
    private RefreshListener refreshListener;
    private ContentResolver contentResolver;
    private ImageView userImageView;
    private ImageView showLogoView;
    private TextView profileTextView;
    private StringBuilder versionText;
    public RecyclerView rootRecyclerView;
    public MenuRootAdapter rootAdapter;
    TextView userName;
    TextView userBadgeNumber;
    TextView versionTextView;
    ProfileObserver profileObserver;
    MenuDataObserver menuObserver;
    ImageButton loginButton;
    RelativeLayout profileViewLayout;
    private RelativeLayout userProfileLayout;
    private LinearLayout slideMenuNavParent;
    LinearLayout labelLayout;
    public ScreenConfig menuData;
    boolean isTablet;
    private long selectedItemId = 0;
    private long selectedItemPosition = 0;
    private int selectedItemType = 0;
    public LinearLayoutManager layoutManager;
    public static int lastScrollPosition;
    Handler handler = new Handler();
    private final int requestCode = 100;
    boolean hasSelectedItem = false;
    private String showName;

    public SlideMenuFragment() {
        Log.e("Dashboard", "Initiaize***********on slidemenu constructor**********");
    }

    private void openMyProfile() {
        ((HomeActivity) getActivity()).initLoader();
        Intent intent = new Intent(getActivity(), MyProfileActivity.class);
        startActivity(intent);
    }

    private void checkStoragePermission() {
        boolean notGranted = (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED);
        if (notGranted) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
            } else {
                //And finally ask for the permission
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
            }
        } else {
            openMyProfile();
        }
    }

    private BroadcastReceiver barcodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == "com.dranovio.attendee.EXPRESS_BARCODE_CHECK") {
                DashboardManager.getInstanceWithListener(SlideMenuFragment.this).load();
            }
        }
    };

    /**
     * Show download options for the lead capture app
     */
    private void showDownloadDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            boolean purchase = false;

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (purchase) {
                    String urlString = getResources().getString(R.string.purchaseURL) +
                            "?evt_uid=" + ServerConfig.getInstance().eventId +
                            "&exhib_login=" + AttendeeApp.getExhibUser() +
                            "&exhib_pwd=" + AttendeeApp.getExhibPassword();
                    Intent intent = new Intent(getContext(), OpenWebViewActivity.class);
                    intent.putExtra("URL", urlString);
                    intent.putExtra("TITLE", "Example Corp");
                    startActivityForResult(intent, requestCode);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "market://details?id=com.dranovio.exhibitor")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.dranovio.exhibitor")));
                    }

                }

            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fetch user info
     */
    public void refreshUserInfo() {
        final Cursor profileCursor = AttendeeContract.UserProfileContract.getCurrentUserProfile();
        if (getActivity() != null && getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).resizeSlideMenu();
        }

        new CursorQuery(AttendeeContract.FeaturedContentContract.CONTENT_URI,
                AttendeeContract.FeaturedContentContract.PROJECTION,
                "type=?",
                new String[]{"SHOWLOGO"},
                null)
                .fetch()
                .continueWithTask(new bolts.Continuation() {
                    @Override
                    public Object then(bolts.Task task) {
                        // get the cursor
                        Cursor cursor = (Cursor) task.getResult();
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                if (cursor.moveToFirst()) {
                                    String logoUrl = cursor.getString(cursor.getColumnIndex("image"));
                                    cursor.getString(cursor.getColumnIndex("uid"));
                                    ImageLoader.loadImage(logoUrl, showLogoView);
                                    cursor.close();
                                }
                            }
                            cursor.close();
                        }
                        return null;
                    }
                });

        if (profileCursor != null && profileCursor.getCount() > 0) {
            if (profileCursor.moveToFirst()) {
                String userNameString = "";
                String nameFirst = profileCursor.getString(profileCursor.getColumnIndex("name_first"));
                String nameLast = profileCursor.getString(profileCursor.getColumnIndex("name_last"));
                if (!TextUtils.isEmpty(nameFirst)) {
                    userNameString += nameFirst + " ";
                }
                if (!TextUtils.isEmpty(nameLast)) {
                    userNameString += nameLast;
                }
                userName.setText(userNameString);
                userBadgeNumber.setText(profileCursor.getString(profileCursor.getColumnIndex("token")));
                String userProfileUrl = profileCursor.getString(profileCursor.getColumnIndex("comm_photo_url"));
                if (!TextUtils.isEmpty(userProfileUrl)) {
                    if (AttendeeApp.isWebpEnabled()) {
                        ImageLoader.prepareImageUrl(profileCursor.getString(profileCursor.getColumnIndex("comm_photo_url")));
                    }
                    String profile = profileCursor.getString(profileCursor.getColumnIndex("comm_photo_url"));
                    // signature changes every hour so the cached photo gets reloaded
                    String signature = Long.toString(System.currentTimeMillis() / 3600000L);
                    Glide.with(getActivity()).load(profile).asBitmap()
                            .signature(new com.bumptech.glide.signature.StringSignature(signature)).listener(new com.bumptech.glide.request.RequestListener() {
                        @Override
                        public boolean onException(Exception e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                            Cursor user = AttendeeContract.UserProfileContract.getCurrentUserProfile();
                            if (user != null) {
                                if (profileCursor.getCount() > 0) {
                                    if (AttendeeApp.isWebpEnabled()) {
                                        ImageLoader.prepareImageUrl(user.getString(user.getColumnIndex("comm_photo_url")));
                                    }
                                }
                                profileCursor.close();
                            }

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, com.bumptech.glide.request.target.Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    }).into(new com.bumptech.glide.request.target.SimpleTarget() {

                        @Override
                        public void onResourceReady(Object resource, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
                            Bitmap icon = (Bitmap) resource;
                            android.support.v4.graphics.drawable.RoundedBitmapDrawable roundedBitmapDrawable = android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(SlideMenuFragment.this.getResources(), icon);
                            roundedBitmapDrawable.setCornerRadius(Math.min(roundedBitmapDrawable.getMinimumWidth(), roundedBitmapDrawable.getMinimumHeight()) / 2.0f);
                            userImageView.setImageDrawable(roundedBitmapDrawable);
                        }
                    });
                    userImageView.setVisibility(View.VISIBLE);
                    profileTextView.setVisibility(View.GONE);
                } else {
                    userImageView.setVisibility(View.GONE);
                    profileTextView.setVisibility(View.VISIBLE);
                    String profileTextString = "";
                    if (!TextUtils.isEmpty(nameFirst)) {
                        profileTextString += nameFirst.substring(0, 1).toUpperCase();
                    }
                    if (!TextUtils.isEmpty(nameLast)) {
                        profileTextString += nameLast.substring(0, 1).toUpperCase();
                    }
                    profileTextView.setText(profileTextString);
                }
            }
            labelLayout.setVisibility(View.VISIBLE);
            profileViewLayout.setVisibility(View.VISIBLE);
        } else {
            labelLayout.setVisibility(View.INVISIBLE);
            profileViewLayout.setVisibility(View.INVISIBLE);
        }

        if (profileCursor != null) {
            profileCursor.close();
        }

        onLoaded();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slide_menu, container, false);
        slideMenuNavParent = (LinearLayout) view.findViewById(R.id.slide_menu_nav_parent);
        rootRecyclerView = (RecyclerView) view.findViewById(R.id.menuRootView);
        userProfileLayout = (RelativeLayout) view.findViewById(R.id.user_profile_layout);
        userImageView = (ImageView) view.findViewById(R.id.userImageView);
        showLogoView = (ImageView) view.findViewById(R.id.show_logo);
        profileTextView = (TextView) view.findViewById(R.id.profile_txt_view);
        userName = (TextView) view.findViewById(R.id.userName);
        profileViewLayout = (RelativeLayout) view.findViewById(R.id.profile_view_layout);
        labelLayout = (LinearLayout) view.findViewById(R.id.label_layout);
        userBadgeNumber = (TextView) view.findViewById(R.id.userBadgeNumber);
        versionTextView = (TextView) view.findViewById(R.id.versionTextView);
        loginButton = (ImageButton) view.findViewById(R.id.loginButton);
        return view;
    }

    @Override
    public void onLoaded() {
        if (refreshListener != null) {
            refreshListener.refresh();
        }
        if (getView() != null && getView().findViewById(R.id.menuRootView) != null) {
            if (layoutManager != null) {
                lastScrollPosition = layoutManager.findFirstVisibleItemPosition();
            }
            menuData = DashboardManager.getInstance().config;
            rootRecyclerView = (RecyclerView) getView().findViewById(R.id.menuRootView);
            Log.e("Dashboard", "*********" + selectedItemId + "***********" + selectedItemPosition);
            boolean isNeedRebuild = false;
            if (rootAdapter != null && rootAdapter.getItemCount() != menuData.sections.size()) {
                isNeedRebuild = true;
            } else if (rootAdapter != null && rootAdapter.getItemCount() > 0 && menuData.sections.size() > 0) {
                if (rootAdapter.getSection(0).items.size() != menuData.sections.get(0).items.size()) {
                    isNeedRebuild = true;
                } else if (rootAdapter.getItemCount() > 1 && (rootAdapter.getSection(1).items.size() != menuData.sections.get(1).items.size())) {
                    isNeedRebuild = true;
                } else {
                    isNeedRebuild = false;
                }
            }

            if (rootAdapter != null && !isNeedRebuild) {
                rootAdapter.sections = menuData.sections;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() instanceof HomeActivity) {
                            ((HomeActivity) getActivity()).resizeSlideMenu();
                        }
                        rootAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                rootAdapter = new MenuRootAdapter(menuData.sections, getContext());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rootRecyclerView.setAdapter(rootAdapter);
                        if (layoutManager != null) {
                            int lastPosition = layoutManager.findLastVisibleItemPosition();
                            if (lastScrollPosition != -1 && lastScrollPosition < lastPosition) {
                                layoutManager.scrollToPosition(lastScrollPosition);
                            }
                        }
                        if (getActivity() instanceof HomeActivity) {
                            ((HomeActivity) getActivity()).resizeSlideMenu();
                        }
                        rootAdapter.notifyDataSetChanged();
                    }
                });

            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 111:
                //If permission is granted returned 0 easy enough
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openMyProfile();
                } else {
                    new AlertDialogHelper(getActivity(), 0, null, R.string.permission_required, R.string.permission_storage_msg, "", 0, R.string.ok_button, 0, null, null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MenuItemListener) {
            menuItemListener = (MenuItemListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        if (context instanceof RefreshListener) {
            refreshListener = (RefreshListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        isTablet = getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        menuItemListener = null;
        refreshListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootRecyclerView.setHasFixedSize(true);
        menuData = DashboardManager.getInstance().config;
        if (!AttendeeApp.isLoggedIn()) {
            loginButton.setVisibility(View.VISIBLE);
            loginButton.setOnClickListener(this);
        }
        slideMenuNavParent.setBackgroundColor(Color.parseColor(AttendeeApp.getDashboardBgColor()));
        userProfileLayout.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
        userProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // permission not granted yet
                        checkStoragePermission();
                        return;
                    }
                }
                if (AttendeeApp.isProfileEnabled()) {
                    //Check profile exists or not
                    Cursor userProfile = null;
                    userProfile = AttendeeContract.queryOrNull(AttendeeContract.UserProfileContract.CONTENT_URI,
                            AttendeeContract.UserProfileContract.PROJECTION, "uid=?",
                            new String[]{TextUtils.isEmpty(AttendeeApp.getAttendeeUid()) ? "-2" : AttendeeApp.getAttendeeUid()}, null);
                    if (userProfile != null && userProfile.getCount() > 0) {
                        //If profile exists load profile
                        openMyProfile();
                    } else {
                        //If profile not exists create one
                        Intent i = new Intent(getActivity(), EditProfileActivity.class);
                        SlideMenuFragment.this.startActivity(i);
                    }
                    if (userProfile != null) {
                        userProfile.close();
                    }
                }
            }
        });

        if (DashboardManager.getInstance().getSelectedItem() != null) {
            selectedItemId = DashboardManager.getInstance().getSelectedItem().displayOrder;
        } else {
            selectedItemId = 1;
        }
        if (menuData.sections.size() > 1) {
            selectedItemType = 1;
        } else {
            selectedItemType = 0;
        }
        layoutManager = new LinearLayoutManager(getActivity());
        rootRecyclerView.setLayoutManager(layoutManager);

        profileObserver = new ProfileObserver(handler);
        menuObserver = new MenuDataObserver(handler);
        rootAdapter = new MenuRootAdapter(menuData.sections, getContext());
        rootRecyclerView.setAdapter(rootAdapter);

        versionText = new StringBuilder();
        versionText.append(getString(R.string.version_number));
        versionTextView.setText(versionText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginButton:
                AnalyticsEvents.sendDashboardEvent();
                Intent loginIntent = new Intent(getContext(), LoginActivity.class);
                startActivity(loginIntent);

                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUserInfo();
        DashboardManager.listener = this;
        // notifications
        contentResolver.registerContentObserver(AttendeeContract.UserConfigContract.CONTENT_URI, true, profileObserver);
        contentResolver.registerContentObserver(AttendeeContract.UserDisplayConfigContract.CONTENT_URI, true, profileObserver);
        contentResolver.registerContentObserver(AttendeeContract.ShowContract.CONTENT_URI, true, profileObserver);
        contentResolver.registerContentObserver(AttendeeContract.MyConnectionContract.CONTENT_URI, true, menuObserver);
        contentResolver.registerContentObserver(AttendeeContract.BroadcastMessageContract.CONTENT_URI, true, menuObserver);
        AttendeeApp.registerLocalReceiver(barcodeReceiver, new IntentFilter("com.dranovio.attendee.EXPRESS_BARCODE_CHECK"));

        bolts.Task<String> task = AttendeeApp.observeShowName();
        try {
            if (task.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
                showName = task.getResult();
            }
        } catch (InterruptedException ignored) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        contentResolver.unregisterContentObserver(profileObserver);
        contentResolver.unregisterContentObserver(menuObserver);
        AttendeeApp.unregisterLocalReceiver(barcodeReceiver);
    }


    public final class MenuDataObserver extends ContentObserver {

        public MenuDataObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (rootAdapter != null) {
                rootAdapter.notifyDataSetChanged();
            }
        }
    }

    public final class ProfileObserver extends ContentObserver {

        public ProfileObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (!AttendeeApp.isLoggedIn()) {
                loginButton.setVisibility(View.VISIBLE);
                loginButton.setOnClickListener(SlideMenuFragment.this);
            }
            menuData = DashboardManager.getInstance().config;
            if (rootAdapter == null) {
                rootAdapter = new MenuRootAdapter(menuData.sections, getContext());
                rootRecyclerView.setAdapter(rootAdapter);
            }
            rootAdapter.notifyDataSetChanged();
        }
    }


    public interface MenuItemListener {
        void onItemSelected(MenuItem2 menuItem, String showName);
    }

    public interface RefreshListener {
        void refresh();
    }

    public final class MenuRootAdapter extends RecyclerView.Adapter {
        List<Section> sections;
        HashMap<Integer, Parcelable> scrollStates = new HashMap<>();
        private Context context;


        public MenuRootAdapter(List<Section> sections, Context context) {
            this.sections = sections;
            this.context = context;

        }

        @Override
        public int getItemCount() {
            return sections.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.menu_root_item, parent, false);
            return new MenuRootViewHolder(v);
        }

        public Section getSection(int position) {
            return sections.get(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            final MenuRootViewHolder holder = (MenuRootViewHolder) viewHolder;
            final Section sectionItem = sections.get(position);
            holder.sectionTitle.setText(sectionItem.displayName);
            ChildMenuAdapter childMenuAdapter = new ChildMenuAdapter(sectionItem.items, context,
                    sectionItem.style, position);
            holder.childRecyclerView.setAdapter(childMenuAdapter);
            if (sectionItem.style.equals("grid")) {
                int span = 2;
                if (menuData.fullScreen) {

                    span = SlideMenuFragment.this.getResources().getInteger(R.integer.menu_column);
                    Log.e("Dashboard", "Initiaize*********isfullscreen************" + span);                }
                holder.childRecyclerView.setLayoutManager(new CustomGridLayoutManager(holder.childRecyclerView, span));
            } else {
                holder.childRecyclerView.setLayoutManager(new CustomLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            }
            holder.childRecyclerView.setHasFixedSize(true);
            holder.scrollPosition = position;
            if (scrollStates.containsKey(position)) {
                holder.childRecyclerView.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // disable listener
                                holder.childRecyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                                // restore scroll position
                                holder.childRecyclerView.getLayoutManager().onRestoreInstanceState(scrollStates.get(position));
                                return false;
                            }
                        });
            }
        }

        public final class MenuRootViewHolder extends RecyclerView.ViewHolder {
            public TextView sectionTitle;
            public RecyclerView childRecyclerView;
            public LinearLayout parentLayout;
            public int scrollPosition;

            public MenuRootViewHolder(final View itemView) {
                super(itemView);
                parentLayout = (LinearLayout) itemView.findViewById(R.id.menu_root_parent);
                sectionTitle = (TextView) itemView.findViewById(R.id.sectionTitle);
                childRecyclerView = (RecyclerView) itemView.findViewById(R.id.childMenuView);
                childRecyclerView.setBackgroundColor(Color.parseColor(AttendeeApp.getDashboardBgColor()));
                parentLayout.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
                childRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            // save scroll postion on scroll state idle
                            scrollStates.put(scrollPosition, recyclerView.getLayoutManager().onSaveInstanceState());
                        }
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }
                });
            }
        }
    }

    public final class ChildMenuAdapter extends RecyclerView.Adapter {
        private List<MenuItem2> items;
        private Context context;
        int countViewType = 1;
        public String menuStyle;
        int sectionIndex;

        public ChildMenuAdapter(List<MenuItem2> items, Context context, String menuStyle, int sectionIndex) {
            this.items = items;
            this.context = context;
            this.menuStyle = menuStyle;
            this.sectionIndex = sectionIndex;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemViewHolder vh;
            if (menuStyle.equals("list")) {
                if (viewType == countViewType) {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.child_menu_item_count, parent, false);
                    vh = new ListCountViewHolder(v);
                } else {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.child_menu_item, parent, false);
                    vh = new ItemViewHolder(v);
                }
            } else {
                if (viewType == countViewType) {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.child_menu_grid_item_count, parent, false);
                    vh = new GridCountViewHolder(v);
                } else {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.child_menu_grid_item, parent, false);
                    vh = new GridItemViewHolder(v);
                }
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            MenuItem2 item = items.get(position);
            holder.button.setText(item.displayName);
            holder.button.setDuplicateParentStateEnabled(true);
            if (!hasSelectedItem && selectedItemId == item.displayOrder) {
                selectedItemPosition = position;
                hasSelectedItem = true;
                Log.e("Dashboard","*onbind************"+selectedItemId+"****"+selectedItemPosition);            }
            if (selectedItemType == sectionIndex && selectedItemId == item.displayOrder && position == selectedItemPosition) {
                holder.button.setSelected(true);
                ((ViewGroup) holder.button.getParent()).setBackgroundColor(Color.parseColor(AttendeeApp.getDashboardSelectedItemColor()));
            } else if (menuStyle.equals("grid")) {
                ((ViewGroup) holder.button.getParent()).setBackgroundResource(R.drawable.grid_border);
            }
            int colorCode;
            if (!TextUtils.isEmpty(item.colorCode)) {
                colorCode = Color.parseColor(item.colorCode);
            } else {
                colorCode = Color.parseColor(AttendeeApp.getDashboardIconColor());
            }
            if (menuStyle.equals("list")) {
                if (!TextUtils.isEmpty(item.fontFamily)) {
                    if (item.fontFamily.equals("smart_fontello")) {
                            Typeface plain = Typeface.createFromAsset(SlideMenuFragment.this.getActivity().getAssets(),
                                    "fonts/"+item.fontFamily+".ttf");
                            IconDrawable drawable = new IconDrawable(context);
                            float size = 26;
                            Spanned spanned = Html.fromHtml(item.fontAwesomeCode);
                            drawable.setText(spanned);
                            drawable.setTextSize(size);
                            if (colorCode != 0) {
                                drawable.setTextColor(colorCode);
                            }
                            if (plain != null) {
                                drawable.setTypeface(plain);
                            }
                            holder.button.setTextColor(colorCode);
                            holder.button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                            holder.button.invalidate();
                    }else {
                        Typeface menuItemFont = Typeface.createFromAsset(SlideMenuFragment.this.getActivity().getAssets(),
                                "fonts/"+item.fontFamily+".ttf");
                        holder.button.setIconLeftStyled(item.fontAwesomeCode, context, colorCode, menuItemFont);
                    }
                } else {
                    holder.button.setIconTopDefaultFont(item.fontAwesomeCode, context, colorCode);
                }
            } else {
                if (!TextUtils.isEmpty(item.fontFamily)) {
                    Typeface menuItemFont = Typeface.createFromAsset(SlideMenuFragment.this.getActivity().getAssets(),
                            "fonts/"+item.fontFamily+".ttf");
                    holder.button.setIconTopStyled(item.fontAwesomeCode, context, colorCode, 16, 30, menuItemFont);
                } else {
                    holder.button.setIconTopStyled(item.fontAwesomeCode, context, colorCode, 16, 30, null);
                }
            }
            if (holder instanceof ListCountViewHolder || holder instanceof GridCountViewHolder) {
                int totalCount = 0;
                switch (item.identifier) {
                    case "chat":
                        Cursor cursor = AttendeeContract.queryOrNull(AttendeeContract.ChatMessageContract.CONTENT_URI, AttendeeContract.ChatMessageContract.PROJECTION, "(fromUserId!=? AND status=? )",
                                new String[]{ImageLoader.encodeUserId(AttendeeApp.getAttendeeUid()), String.valueOf(AppConstants.InvitationStatus.NEW - 1)}, null);
                        if (cursor != null) {
                            totalCount = cursor.getCount();
                            cursor.close();
                        }
                        break;
                    case "appcommunity":
                        String[] projValues = new String[]{ImageLoader.ConnectionStatus.PENDING.name()};
                        Cursor listCursor = AttendeeContract.queryOrNull(AttendeeContract.MyConnectionContract.CONTENT_URI, DemographicFilterFragment.queryColumns, "status=? ", projValues, "status");
                        if (listCursor != null) {
                            totalCount = listCursor.getCount();
                            listCursor.close();
                        }
                        break;
                    case "messages":
                        Cursor cursorCount = AttendeeContract.queryOrNull(AttendeeContract.BroadcastMessageContract.CONTENT_URI, AttendeeContract.BroadcastMessageContract.PROJECTION, " read=0 AND dirty=0 ", new String[]{}, null);
                        if (cursorCount != null && cursorCount.getCount() > 0) {
                            totalCount = cursorCount.getCount();
                        }
                        if (cursorCount != null) {
                            cursorCount.close();
                        }
                        break;
                }
                if (totalCount > 0) {
                    String countValue = String.valueOf(totalCount);
                    if (holder instanceof ListCountViewHolder) {
                        ((ListCountViewHolder) holder).countBadge.setVisibility(View.VISIBLE);
                        ((ListCountViewHolder) holder).countBadge.setText(countValue);
                    } else {
                        ((GridCountViewHolder) holder).countBadge.setVisibility(View.VISIBLE);
                        ((GridCountViewHolder) holder).countBadge.setText(countValue);
                    }
                } else {
                    if (holder instanceof ListCountViewHolder) {
                        ((ListCountViewHolder) holder).countBadge.setVisibility(View.GONE);
                    } else {
                        ((GridCountViewHolder) holder).countBadge.setVisibility(View.GONE);
                    }
                }
            }
            holder.button.setOnClickListener(new ChildMenuClickListener(holder.button, item, position, sectionIndex));
        }

        @Override
        public int getItemViewType(int position) {
            if (items.get(position).identifier.equals("chat") || items.get(position).identifier.equals("messages") || items.get(position).identifier.equals("appcommunity")) {
                return countViewType;
            }

            return 0;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public AttendeeButton button;


            public ItemViewHolder(View itemView) {
                super(itemView);
                button = (AttendeeButton) itemView.findViewById(R.id.menuTitle);
            }
        }

        public final class ListCountViewHolder extends ItemViewHolder {

            public AttendeeButton menuButton;
            public TextView countBadge;


            public ListCountViewHolder(View itemView) {
                super(itemView);
                menuButton = (AttendeeButton) itemView.findViewById(R.id.menuTitle);
                countBadge = (TextView) itemView.findViewById(R.id.badge_count);
            }
        }

        public final class GridItemViewHolder extends ItemViewHolder {
            public GridItemViewHolder(View itemView) {
                super(itemView);
                button = (AttendeeButton) itemView.findViewById(R.id.menuTitle);
            }
        }

        public final class GridCountViewHolder extends ItemViewHolder {

            public AttendeeButton menuButton;
            public TextView countBadge;


            public GridCountViewHolder(View itemView) {
                super(itemView);
                menuButton = (AttendeeButton) itemView.findViewById(R.id.menuTitle);
                countBadge = (TextView) itemView.findViewById(R.id.badge_count);
            }
        }

        private final class ChildMenuClickListener extends ClickableHolder {
            MenuItem2 item;
            int sectionIndex;
            private int itemPosition;

            ChildMenuClickListener(View view, MenuItem2 item, int position, int sectionIndex) {
                super(view, position);
                this.item = item;
                itemPosition = position;
                this.sectionIndex = sectionIndex;
            }

            @Override
            public void onClick(View v) {
                if (item.identifier.equals("express_reg")) {
                    if (AttendeeApp.isLoggedIn()) {
                        BarcodeDialogFragment dialog = BarcodeDialogFragment.newInstance();
                        dialog.setCancelable(false);
                        dialog.show(SlideMenuFragment.this.getChildFragmentManager(), "expressReg");
                    } else {
                        new AlertDialogHelper(SlideMenuFragment.this.getActivity(), 0, null, R.string.guest_login_title, R.string.guest_login_message, "", 0, R.string.login, R.string.cancel_button_text, null, null);
                    }
                } else if (item.identifier.equals("survey")) {
                    if (!AttendeeApp.isLoggedIn()) {
                        new AlertDialogHelper(SlideMenuFragment.this.getActivity(), 0, null, R.string.guest_login_title, R.string.guest_login_message, "", 0, R.string.login, R.string.cancel_button_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                Intent login = new Intent(SlideMenuFragment.this.getActivity(), LoginActivity.class);
                                login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                SlideMenuFragment.this.startActivity(login);
                            }
                        }, null);
                    } else {
                        selectedItemType = sectionIndex;
                        selectedItemId = item.displayOrder;
                        selectedItemPosition = itemPosition;
                        rootAdapter.notifyDataSetChanged();
                        rootAdapter.notifyDataSetChanged();
                        menuItemListener.onItemSelected(item, showName);


                    }
                } else if (item.identifier.equals("scan_exhibitor")) {
                    if (item.displayName.equals("CompuLead Smart")) {
                        if (AttendeeApp.isLoggedIn()) {
                            if (ImageLoader.isAppInstalled(SlideMenuFragment.this.getContext())) {
                                Intent launchIntent = SlideMenuFragment.this.getActivity().getPackageManager().getLaunchIntentForPackage("com.dranovio.exhibitor");
                                if (launchIntent != null) {
                                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    SlideMenuFragment.this.startActivity(launchIntent);
                                }
                            } else {
                                showDownloadDialog(SlideMenuFragment.this.getResources().getString(R.string.download_compulead_title), SlideMenuFragment.this.getResources().getString(R.string.download_compulead_msg));
                            }
                        } else {
                            new AlertDialogHelper(SlideMenuFragment.this.getActivity(), 0, null, R.string.guest_login_title, R.string.guest_login_message, "", 0, R.string.login, R.string.cancel_button_text, null, null);
                        }
                    } else {
                        if (AttendeeApp.isLoggedIn()) {
                            Intent i = new Intent(SlideMenuFragment.this.getActivity(), CaptureActivity.class);
                            i.putExtra("HOME_TITLE", item.displayName);
                            SlideMenuFragment.this.startActivity(i);
                        } else {
                            new AlertDialogHelper(SlideMenuFragment.this.getActivity(), 0, null, R.string.guest_login_title, R.string.guest_login_message, "", 0, R.string.login, R.string.cancel_button_text, null, null);
                        }
                    }
                } else if (item.identifier.equals("scan_session")) {
                    if (AttendeeApp.isLoggedIn()) {
                        Intent i = new Intent(SlideMenuFragment.this.getActivity(), CaptureActivity.class);
                        i.putExtra("HOME_TITLE", item.displayName);
                        i.putExtra("scan_session", true);
                        SlideMenuFragment.this.startActivity(i);
                    } else {
                        new AlertDialogHelper(SlideMenuFragment.this.getActivity(), 0, null, R.string.guest_login_title, R.string.guest_login_message, "", 0, R.string.login, R.string.cancel_button_text, null, null);
                    }
                } else {
                    selectedItemType = sectionIndex;
                    selectedItemId = item.displayOrder;
                    selectedItemPosition = itemPosition;
                    rootAdapter.notifyDataSetChanged();
                    rootAdapter.notifyDataSetChanged();

                    menuItemListener.onItemSelected(item, showName);
                }
            }
        }
    }
}
