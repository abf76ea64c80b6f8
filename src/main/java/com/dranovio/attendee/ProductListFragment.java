/*
 * Shows products from the content provider in a RecyclerView, with a search box, a sort dialog, a
 * filter screen, removable filter bubbles, a rotating sponsor banner and a toggle to a web page.
 * On start, loader -3 reads banner filter labels into activeFilters, and when that finishes it
 * starts loader -2 (one category) or -1 (all products), whose cursor goes to ProductAdapter.
 * Search text, sortField, selectedUidsSql and mineOnly are shared fields that onCreateLoader reads
 * to build SQL, so every change sets them first and then calls loadCursor. Filter results and
 * bubble clicks rebuild selectedUids in a background bolts task, then apply it on the UI thread.
 * Content observers registered in onResume reload the list while the fragment is resumed.
 */
package com.dranovio.attendee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranovio.csattendee.e685a.R;
import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.model.MenuItem2;
import com.dranovio.attendee.model.ScreenConfig;
import com.dranovio.attendee.model.Section;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.NpsSyncer;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.ui.BubbleAdapter;
import com.dranovio.attendee.ui.BubbleItemAdapter;
import com.dranovio.attendee.ui.BubbleView;
import com.dranovio.attendee.ui.CardInfoLayout;
import com.dranovio.attendee.ui.CategoryClass;
import com.dranovio.attendee.ui.FilterBubble;
import com.dranovio.attendee.ui.FilterCallback;
import com.dranovio.attendee.ui.FontAwesomeTextView;
import com.dranovio.attendee.ui.ItemLabels;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.attendee.ui.WrapContentLinearLayoutManager;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.BackgroundTask;
import com.dranovio.attendee.util.BubbleAnimator;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.attendee.util.SyncHelper;
import com.dranovio.attendee.widgets.IndexableRecylerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ProductListFragment displays a list of products with an option to specify
 * a search filter. It also includes an option to swipe down to refresh the current list.
 */
public final class ProductListFragment extends android.support.v4.app.Fragment implements
        android.support.v4.app.LoaderManager.LoaderCallbacks,
        SwipeRefreshLayout.OnRefreshListener,
        FilterCallback
{
    /**
     * Bound in onActivityCreated; updateAdImage shows or hides it, and the banner timer posts its
     * rotation runnable through this view so the update runs on the UI thread.
     */
    ImageView adImageView = null;
    private FontAwesomeTextView bubbleToggle;
    /**
     * Built in onResume when a banner exists; each tick of bannerTimer posts it to adImageView,
     * where it advances currentBanner and redraws the ad.
     */
    Runnable bannerRunnable = null;
    /**
     * Non-null only while banner rotation is scheduled; onPause cancels and nulls it, so the null
     * check in onResume can start a new timer.
     */
    private Timer bannerTimer;
    /**
     * The banner shown in adImageView; onResume and the rotation runnable replace it, and the ad
     * click hands it to HomeActivity.
     */
    protected AdBanner currentBanner;

    /**
     * The application context's resolver, set in onCreate; the background filter tasks and the
     * observer registrations use it.
     */
    ContentResolver contentResolver;
    /**
     * The latest product cursor, set through swapCursor and onLoadFinished; the scroll listener
     * reads it for the sticky header letter, and onDestroy closes it.
     */
    private Cursor cursor;

    /**
     * Set true in onResume and false in onPause and onDestroy.
     */
    private boolean resumed;

    private LinearLayout emptyLayout;
    private ProductChangeObserver  changeObserver;
    private TextView  emptyText;

    /**
     * Found in the activity hierarchy in onActivityCreated; its letter index is turned off during
     * a non-blank search and for non-name sort orders.
     */
    IndexableRecylerView recyclerView;
    WebView webView;
    private TextView learnMoreText;

    private TextView stickyHeader;
    private FrameLayout bubbleContainer;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private BubbleView bubbleView;
    private BubbleAdapter bubbleAdapter;
    /**
     * True while the bubble strip shows its full height; the toggle flips it, and scrolling or an
     * orientation change collapses the strip and resets it.
     */
    private boolean bubblesExpanded = false;
    /**
     * mineOnly adds "mine = 1" to the product query; both flags are reset on each filter result
     * before the entries are read again.
     */
    private boolean mineOnly, hasExhibitorFilter;
    private BackgroundTask activeLoader = null;
    /**
     * sectionLetters and sectionPositions are parallel: the letter at index i starts at the row
     * count in sectionPositions at index i; the delayed runnable in onLoadFinished fills both.
     */
    List<String> sectionLetters = new ArrayList<>();
    List<Integer> sectionPositions = new ArrayList<>();
    private SectionState sectionState = new SectionState();
    /**
     * The text pasted into the LIKE clause of onCreateLoader; it already has its single quotes
     * doubled.
     */
    public CharSequence searchText = "";
    private ProductAdapter adapter;
    /**
     * The latest search text; the scroll listener only re-enables pull-to-refresh while it is
     * blank.
     */
    private String searchQuery = "";
    /**
     * Product uids matching the combined filters; they are turned into selectedUidsSql for the IN
     * clause.
     */
    private ArrayList<String> selectedUids = new ArrayList<>();
    /**
     * selectedUidsSql is a comma-joined list of SQL-quoted uids, such as 'p1','p2'. Empty means no
     * uid restriction, and a non-empty value also switches the filter icon to its reset form.
     */
    private String categoryUid, selectedUidsSql= "";
    /**
     * listMode takes one of these two values; it decides whether loader -2 or -1 feeds the list
     * and which URI the observer watches.
     */
    public static int MODE_ALL_PRODUCTS = 0;
    public static int MODE_CATEGORY = 1;
    public int listMode = MODE_ALL_PRODUCTS;
    /**
     * One of "name", "company" or "location"; it picks the ORDER BY column, and only "name" turns
     * on the letter index and the sticky header.
     */
    String sortField = "name";
    /**
     * Filters chosen on the filter screen; they are sent back to that screen as an extra, and
     * bubble clicks remove entries from it.
     */
    private ConnectionStore selectedFilters;
    /**
     * Banner filter entries built from loader -3; onBindViewHolder reads them to draw the category
     * labels on each card.
     */
    ConnectionStore activeFilters;

    /**
     * Shows the current banner in the ad view, or hides the view when there is no banner
     * or no host activity.
     */
    final void updateAdImage(){
        // Called on the UI thread by onResume and by the rotation runnable; the activity check
        // avoids loading an image after the fragment has been detached.
        if(currentBanner != null && this.getActivity() != null) {
            this.adImageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(currentBanner.imageUrl, this.adImageView);
        } else {
            this.adImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onClear() {
        // The 500 ms delay gives the bubble view time to lay out, so its height can be read.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A height of 0 means no bubbles remain, so the whole strip is hidden.
                if(bubbleView.getHeight()>0) {
                    if(!bubblesExpanded) {

                        // Grows the strip from one bubble row to its full height plus 60, and
                        // turns off pull-to-refresh so the drag does not fight the strip.
                        // bubblesExpanded is left unchanged here.
                        BubbleAnimator.animateHeight(bubbleContainer, bubbleView.getBubbleItemHeight(), bubbleView.getHeight() + 60);
                        refreshLayout.setEnabled(false);
                    }
                }else{
                    bubbleContainer.setVisibility(View.GONE);
                }
            }
        }, 500);

    }
    /**
     * This method initializes product filter states.
     */
    private void resetFilterState()
    {
        // selectedUids and hasExhibitorFilter are not touched here; callers that clear every
        // filter also clear selectedUids themselves.
        mineOnly = false;
        selectedUidsSql = "";
    }


    // Creates the fragment's view
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// Views are not looked up here; onActivityCreated finds them through the activity once the
    	// layout is attached.
    	View parent = inflater.inflate(R.layout.product_list, container, false);
        // Both stores start empty with each new view, so loader -3 must run again to refill
        // activeFilters.
        selectedFilters = new ConnectionStore();
        activeFilters = new ConnectionStore();

        return parent;
    }

    /**
     * A count above 0 shows the list. A count of 0 shows the empty message only when
     * NpsSyncer.isIdle() is true, and the spinner otherwise. A negative count shows the
     * empty message.
     */
    private void showResultState(int count)
    {
        // Called by swapCursor with the cursor count, and with 0 when a product load finishes
        // before the adapter exists. For example, a count of 0 during a sync shows the spinner
        // rather than the empty message.
        if (count > 0)
        {
            progressBar.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        else if (count == 0)
        {
            // While a sync is still running, an empty result may only mean the data has not
            // arrived yet, so the spinner stays up.
            if(NpsSyncer.isIdle()){
                emptyText.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }else {
                emptyText.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
            // The list stays hidden for any count of 0 or below.
            recyclerView.setVisibility(View.GONE);
        }
        else
        {
        	emptyText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /* ---------------------------------- *
     * k Lifecycle
     * ---------------------------------- */

    // Reads the category from the arguments and picks the list mode
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The application context's resolver is used so that background queries do not depend on
        // the activity.
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        // Arguments must be set before this runs, as getArguments() is read without a null check;
        // a missing or empty category uid selects all products.
        categoryUid = getArguments().getString(AppConstants.EXTRA_CATEGORY_UID, "");
        if(TextUtils.isEmpty(categoryUid))
            listMode = MODE_ALL_PRODUCTS;
        else
            listMode = MODE_CATEGORY;
           
        mineOnly = false;
        hasExhibitorFilter = false;
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);

    }
    
    /**
     * This method is called as a follow up from the filter UI. It reads
     * the selections contained in the filter and uses them on the product
     * list.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, final Intent filterData) {  
        // Only RESULT_OK is handled, so backing out of the filter screen leaves the current
        // filters as they are.
        if(resultCode == Activity.RESULT_OK) {
            // Process the filter data
            
            final bolts.Capture<List<FilterBubble>> filterBinder = new bolts.Capture<>();
            final bolts.Capture<List<String>> nps_add = new bolts.Capture<>();
            final bolts.Capture<List<String>> nps_prd = new bolts.Capture<>();
            final bolts.Capture<List<String>> nps_exh = new bolts.Capture<>();
            final bolts.Capture<Boolean> returnVal = new bolts.Capture<>(false);
            // Each Capture is shared between the background callable and the UI continuation, and
            // each starts as an empty list, so get() never returns null in either place.
            filterBinder.set(new ArrayList<>());
            nps_prd.set(new ArrayList<>());
            nps_add.set(new ArrayList<>());
            nps_exh.set(new ArrayList<>());
            // 3333 is the request code sent by onOptionsItemSelected for the filter screen.
            switch(requestCode) { 
                case (3333) :    
                    // Runs off the main thread because the category and exhibitor name lookups
                    // query the content provider; the continuation below applies the results.
                    bolts.Task t = bolts.Task.callInBackground(new Callable<Object>() {
                        @Override
                        public Object call() {
                            // State is cleared before the entries are read, so a result with no
                            // selections ends with no filters.
                            selectedUids.clear();
                            mineOnly = false;
                            hasExhibitorFilter = false;

                            // The returned store replaces the old selections, so later bubble
                            // removals work on exactly what the filter screen returned.
                            selectedFilters = (ConnectionStore)filterData.getSerializableExtra("selectedFilters");

                            // Each map key is a filter uid and entry.key is the filter type; the
                            // bubbles store the uid, or "uid-pointUid", as their secondary label
                            // so onSelect can find the entry again.
                            for(String key : selectedFilters.getEntries().keySet()) {
                                ConnectionStore.ConnectionEntry entry = selectedFilters.getEntry(key);
                                // Handle each of the possible filter cases
                                switch (entry.key) {
                                    // One bubble for the whole entry, with the filter uid as its
                                    // secondary label.
                                    case "NPS_MINE":
                                        mineOnly = true;
                                         // Update the filterbinder for displaying the bubble
                                        if( filterBinder.get() == null){
                                            ArrayList<FilterBubble> items = new ArrayList<>();
                                            FilterBubble filterBubble = new FilterBubble(entry.label, key, entry.key);
                                            items.add(filterBubble);
                                            filterBinder.set(items);
                                        } else {
                                            ArrayList<FilterBubble> items = (ArrayList) filterBinder.get();
                                            FilterBubble filterBubble = new FilterBubble(entry.label, key, entry.key);
                                            items.add(filterBubble);
                                            filterBinder.set(items);
                                        }
                                        break;
                                    // pendingConnections holds product uids and connections holds
                                    // category uids; each category gets its own bubble named after
                                    // the category.
                                    case "NPS_PCT":
                                        ArrayList<String> val= selectedFilters.getEntry(key).pendingConnections;
                                        ArrayList<String> points= selectedFilters.getEntry(key).connections;
                                        Log.e("ProductsFilter","*********nps prd val"+val.size());
                                        // An entry with no pending product uids adds neither a
                                        // restriction nor a bubble.
                                        if( val.size()>0) {
                                            // nps_prd starts as an empty list, so the uids are
                                            // appended to that list, and several product-category
                                            // entries add up to their union.
                                            if( nps_prd.get() == null) {
                                                nps_prd.set(val);
                                            }
                                            else{
                                                ((ArrayList) nps_prd.get()).addAll(val);
                                            }
                                            // Each category uid is looked up by uid to get its
                                            // display name; the bubble's secondary label is
                                            // "filterUid-categoryUid", which onSelect splits on
                                            // "-". Each cursor is closed after its row is read.
                                            for(int i = 0;i<points.size();i++) {
                                                Cursor prdCursor = contentResolver.query(AttendeeContract.CategoryContract.CONTENT_URI, AttendeeContract.CategoryColumns.PROJECTION, "uid=? ", new String[]{points.get(i)}, null);
                                                if (prdCursor != null && prdCursor.getCount() > 0 && prdCursor.moveToFirst()) {
                                                    if (filterBinder.get() == null) {
                                                        ArrayList<FilterBubble> items = new ArrayList<>();
                                                        FilterBubble filterBubble = new FilterBubble(prdCursor.getString(prdCursor.getColumnIndex("name")), key + "-" + points.get(i), entry.key);
                                                        items.add(filterBubble);
                                                        filterBinder.set(items);
                                                    } else {
                                                        ArrayList<FilterBubble> items = (ArrayList) filterBinder.get();
                                                        FilterBubble filterBubble = new FilterBubble(prdCursor.getString(prdCursor.getColumnIndex("name")), key + "-" + points.get(i), entry.key);
                                                        items.add(filterBubble);
                                                        filterBinder.set(items);
                                                    }

                                                }
                                                if (prdCursor != null) {
                                                    prdCursor.close();
                                                }
                                            }
                                        }
                                        break;
                                    // Built like the product-category case, but the bubble is
                                    // named after each exhibitor and labelled
                                    // "filterUid-exhibitorUid".
                                    case "NPS_EXH":
                                        hasExhibitorFilter = true;

                                        ArrayList<String> exhVal= selectedFilters.getEntry(key).pendingConnections;
                                        ArrayList<String> exhpoints= selectedFilters.getEntry(key).connections;
                                        Log.e("ProductsFilter","*********nps exh val"+exhVal.size());
                                        if(exhVal.size()>0){

                                            if( nps_exh.get() == null){
                                                nps_exh.set(exhVal);
                                            } else{
                                                ((ArrayList) nps_exh.get()).addAll(exhVal);
                                            }
                                            for(int i = 0;i<exhpoints.size();i++) {
                                                Cursor exhCursor = contentResolver.query(AttendeeContract.ExhibitorContract.CONTENT_URI, AttendeeContract.ExhibitorContract.PROJECTION, "uid=? ", new String[]{exhpoints.get(i)}, null);
                                                if (exhCursor != null && exhCursor.getCount() > 0 && exhCursor.moveToFirst()) {
                                                    if (filterBinder.get() == null) {
                                                        ArrayList<FilterBubble> items = new ArrayList<>();
                                                        FilterBubble filterBubble = new FilterBubble(exhCursor.getString(exhCursor.getColumnIndex("name")), key + "-" + exhpoints.get(i), entry.key);
                                                        items.add(filterBubble);
                                                        filterBinder.set(items);
                                                    } else {
                                                        ArrayList<FilterBubble> items = (ArrayList) filterBinder.get();
                                                        FilterBubble filterBubble = new FilterBubble(exhCursor.getString(exhCursor.getColumnIndex("name")), key + "-" + exhpoints.get(i), entry.key);
                                                        items.add(filterBubble);
                                                        filterBinder.set(items);
                                                    }
                                                }
                                                if (exhCursor != null) {
                                                    exhCursor.close();
                                                }
                                            }
                                        }
                                        break;
                                    // Only one bubble is added for this entry, labelled with its
                                    // filter uid, and only when it has pending product uids.
                                    case "NPS_ADD":
                                        ArrayList<String> dwnPoints = selectedFilters.getEntry(key).pendingConnections;
                                        if (dwnPoints.size() > 0) {
                                            if(nps_add.get() == null){
                                               nps_add.set(dwnPoints);
                                            } else{
                                                ((ArrayList)  nps_add.get()).addAll(dwnPoints);
                                            }
                                            if (filterBinder.get() == null) {
                                                ArrayList<FilterBubble> items = new ArrayList<>();
                                                FilterBubble filterBubble = new FilterBubble(selectedFilters.getEntry(key).label, key, entry.key);
                                                items.add(filterBubble);
                                                filterBinder.set(items);
                                            } else {
                                                ArrayList<FilterBubble> items = (ArrayList) filterBinder.get();
                                                FilterBubble filterBubble = new FilterBubble(selectedFilters.getEntry(key).label, key, entry.key);
                                                items.add(filterBubble);
                                                filterBinder.set(items);
                                            }
                                        }
                                    break;
                                }
                            }
                            return null;
                        }
                    });
            // Runs on the UI thread and intersects the collected lists. For example, category uids
            // {p1,p2,p3}, exhibitor uids {p2,p3,p4} and added uids {p3}: addAll gives {p1,p2,p3},
            // retainAll gives {p2,p3}, then retainAll gives {p3}.
            t.continueWith(new bolts.Continuation() {
                @Override
                public Object then(bolts.Task task) {
                // Skipped once the fragment is detached, because the steps below touch views and
                // the activity.
                if(task.isCompleted() && getActivity() != null) {
                    boolean hasProductFilter = false;
                    if( nps_prd.get() !=null && ((ArrayList) nps_prd.get()).size()>0) {
                        hasProductFilter = true;
                        // The background task cleared selectedUids, so this normally takes the
                        // addAll branch and seeds the set.
                        if (selectedUids.size()>0) {
                            ProductListFragment.this.selectedUids.retainAll((ArrayList) nps_prd.get());
                        } else{
                            ProductListFragment.this.selectedUids.addAll((ArrayList) nps_prd.get());
                        }
                    }

                    // The exhibitor uids are intersected with any earlier product-category uids,
                    // or they seed the set.
                    if( nps_exh.get() !=null && ((ArrayList) nps_exh.get()).size()>0) {
                        if(hasProductFilter)
                            ProductListFragment.this.selectedUids.retainAll((ArrayList) nps_exh.get());
                        else
                            ProductListFragment.this.selectedUids.addAll((ArrayList) nps_exh.get());
                        hasProductFilter = true;
                    }
                     // hasProductFilter is not set here, but a non-empty added list always leaves
                     // selectedUids non-empty when it seeds the set.
                     if( nps_add.get() !=null && ((ArrayList) nps_add.get()).size()>0) {
                        if (hasProductFilter)
                            ProductListFragment.this.selectedUids.retainAll((ArrayList) nps_add.get());
                         else
                            ProductListFragment.this.selectedUids.addAll((ArrayList) nps_add.get());
                     }

                    // Each uid is quoted with sqlEscapeString, which wraps it in single quotes and
                    // doubles inner quotes; for example O'Neil becomes 'O''Neil'.
                    if(ProductListFragment.this.selectedUids.size()>0){
                        selectedUidsSql = "";
                        for(int i=0;i < selectedUids.size();i++){
                            selectedUidsSql = selectedUidsSql+DatabaseUtils.sqlEscapeString(String.valueOf(selectedUids.get(i)))+",";
                        }
                    }else{
                        // When filters were chosen but the intersection is empty, the 'NOPRODUCT'
                        // literal keeps the IN clause, so later reloads from search or sort still
                        // apply the restriction instead of dropping it.
                        selectedUidsSql = hasProductFilter?"'NOPRODUCT',":"";
                    }
                    // Strips the trailing comma: "'p1','p2'," becomes "'p1','p2'".
                    selectedUidsSql = selectedUidsSql.length()>0?selectedUidsSql.substring(0, selectedUidsSql.length() - 1):"";
                    Log.e("ProductsFilter","*********"+selectedUidsSql);
                    // Rebuilds the menu so onPrepareOptionsMenu can switch the filter icon to its
                    // reset form.
                    if(getActivity() != null)
                        getActivity().supportInvalidateOptionsMenu();
                    // An empty intersection shows the empty text directly without reloading the
                    // list.
                    if(hasProductFilter && selectedUids.size()==0){
                        recyclerView.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                    }else if(listMode == MODE_CATEGORY)
                        loadCursor(-2);
                    else
                        loadCursor(-1);

                    // The bubble strip shows only when at least one bubble was built.
                    // filterBinder.get() starts as an empty list, so it is never null here.
                    if(((ArrayList) filterBinder.get()).size()>0){
                        // The bubbles call back into onSelect when clicked.
                        final ArrayList<FilterBubble> items =(ArrayList) filterBinder.get();
                        bubbleView.setBubbleList((ArrayList) items);
                        bubbleView.setOnBubbleClickListener(ProductListFragment.this);
                        bubbleContainer.setVisibility(View.VISIBLE);
                        bubbleContainer.clearAnimation();
                    }else{
                        bubbleContainer.setVisibility(View.GONE);
                    }

                }
                return null;
                }
            }, bolts.Task.UI_THREAD_EXECUTOR);
            }


        }
    }


    // Prepares the filter, search and sort menu items
    @Override
    public final void onPrepareOptionsMenu(final Menu menu)
    {
        // The filter, search and sort items are all shown for this list.
        super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.filter_menu_item).setVisible(true);
        menu.findItem(R.id.search_menu_item).setVisible(true);
        menu.findItem(R.id.sort_order).setVisible(true);
        // The reset icon shows whenever the mine-only flag or a uid restriction is active.
        int icon = (mineOnly || selectedUidsSql.length()>0)? R.drawable.icon_actionbar_filter_reset_off : R.drawable.icon_actionbar_filter_off;
        menu.findItem(R.id.filter_menu_item).setIcon(icon);
        // Reset the search when the search item collapses

        final MenuItem searchItem = menu.findItem(R.id.search_menu_item);
        // Collapsing the search item clears the query and reloads the list. The Intent below only
        // carries the query string and is never started.
        android.support.v4.view.MenuItemCompat.setOnActionExpandListener(searchItem, new android.support.v4.view.MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, "");
                if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                    AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(getActivity()),
                            ProductListFragment.this.getString(R.string.ui_event_category),
                            ProductListFragment.this.getString(R.string.button_press_action),ProductListFragment.this.getString(R.string.search_exhibitor_track_button));

                    // Single quotes are doubled because onCreateLoader(int, Bundle) pastes the text inside a
                    // quoted LIKE literal, so "Joe's" becomes "Joe''s".
                    searchQuery = intent.getStringExtra(SearchManager.QUERY).replaceAll("'", "''");

                    // A blank query turns the letter index and pull-to-refresh back on, and a
                    // non-blank one turns both off; the same rule repeats in each search handler
                    // below.
                    if (searchQuery != null) {
                        if(searchQuery.trim().length() > 0){
                            recyclerView.enableIndex(false);
                            refreshLayout.setEnabled(false);
                        }else {       
                            recyclerView.enableIndex(true);
                            refreshLayout.setEnabled(true);
                        }

                        // onCreateLoader reads searchText, so it must be set before loadCursor
                        // runs.
                        searchText = searchQuery;

                        if(listMode == MODE_CATEGORY)
                            loadCursor(-2);
                        else
                            loadCursor(-1);
                    }
                }
                return true;
            }
        });

        // The action view is cast to the support SearchView, so the menu item must declare that
        // class.
        final SearchView search = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.search_menu_item));



        // The close button of the SearchView resets the query the same way; returning false keeps
        // the SearchView's default close handling.
        search.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // Create a new intent
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, "");
                if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                    AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(getActivity()),
                            ProductListFragment.this.getString(R.string.ui_event_category),
                            ProductListFragment.this.getString(R.string.button_press_action),ProductListFragment.this.getString(R.string.search_exhibitor_track_button));

                    searchQuery = intent.getStringExtra(SearchManager.QUERY).replaceAll("'", "''");

                    if (searchQuery != null) {
                        if(searchQuery.trim().length() > 0){
                            recyclerView.enableIndex(false);
                            refreshLayout.setEnabled(false);
                        }else {
                            recyclerView.enableIndex(true);
                            refreshLayout.setEnabled(true);
                        }
                        searchText = searchQuery;

                        if(listMode == MODE_CATEGORY)
                            loadCursor(-2);
                        else
                            loadCursor(-1);
                    }
                }
                return false;
            }
        });
        // Replaces the close button's own handler: the query is cleared without a submit, the list
        // reloads, and collapsing the item then also runs the collapse listener above, which
        // reloads again.
        ImageView closeSearchImage = (ImageView)search.findViewById(R.id.search_close_btn);
        closeSearchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search.setQuery("",false);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, "");
                if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                    AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(getActivity()),
                            ProductListFragment.this.getString(R.string.ui_event_category),
                            ProductListFragment.this.getString(R.string.button_press_action),ProductListFragment.this.getString(R.string.search_exhibitor_track_button));

                    searchQuery = intent.getStringExtra(SearchManager.QUERY).replaceAll("'", "''");

                    if (searchQuery != null) {
                        if(searchQuery.trim().length() > 0){
                            recyclerView.enableIndex(false);
                            refreshLayout.setEnabled(false);
                        }else {
                            recyclerView.enableIndex(true);
                            refreshLayout.setEnabled(true);
                        }
                        searchText = searchQuery;

                        if(listMode == MODE_CATEGORY)
                            loadCursor(-2);
                        else
                            loadCursor(-1);
                    }
                }
                searchItem.collapseActionView();
            }
        });

        // Every change to the text reloads the list, so the results follow typing rather than a
        // submit.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) { return false; }

            @Override
            public boolean onQueryTextChange(String newText) {
                // A non-empty text becomes the search; for example "Joe's" is stored as "Joe''s"
                // before it reaches the LIKE clause.
                if (!TextUtils.isEmpty(newText))
                {
                    searchQuery = newText;
                   
                    // Create a new intent
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEARCH);
                    intent.putExtra(SearchManager.QUERY, searchQuery);
                    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                        AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(getActivity()),
                                ProductListFragment.this.getString(R.string.ui_event_category),
                                ProductListFragment.this.getString(R.string.button_press_action),ProductListFragment.this.getString(R.string.search_exhibitor_track_button));

                        searchQuery = intent.getStringExtra(SearchManager.QUERY).replaceAll("'", "''");

                        if (searchQuery != null) {
                            if(searchQuery.trim().length() > 0){
                                recyclerView.enableIndex(false);
                                refreshLayout.setEnabled(false);
                            }else {
                                recyclerView.enableIndex(true);
                                refreshLayout.setEnabled(true);
                            }
                            searchText = searchQuery;

                            if(listMode == MODE_CATEGORY)
                                loadCursor(-2);
                            else
                                loadCursor(-1);
                        }
                    }
                } else {
                    // Create a new intent
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEARCH);
                    intent.putExtra(SearchManager.QUERY, "");

                    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                        AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(getActivity()),
                                ProductListFragment.this.getString(R.string.ui_event_category),
                                ProductListFragment.this.getString(R.string.button_press_action),ProductListFragment.this.getString(R.string.search_exhibitor_track_button));

                        searchQuery = intent.getStringExtra(SearchManager.QUERY).replaceAll("'", "''");

                        if (searchQuery != null) {
                            if(searchQuery.trim().length() > 0){
                                recyclerView.enableIndex(false);
                                refreshLayout.setEnabled(false);
                            }else {
                                recyclerView.enableIndex(true);
                                refreshLayout.setEnabled(true);
                            }
                            searchText = searchQuery;

                            if(listMode == MODE_CATEGORY)
                                loadCursor(-2);
                            else
                                loadCursor(-1);
                        }
                    }
                }
                // Returning false keeps the SearchView's default behaviour for the text change.
                return false;
            }
        });

    }

    // Handles the filter and sort menu items
    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the filter and sort items are handled here; any other item goes to the superclass.
        switch (item.getItemId())
        {
            case R.id.filter_menu_item:
                Intent filterIntent = new Intent(getActivity(), FilterActivity.class);
                // The current selections go to the filter screen so it opens with them already
                // chosen.
                filterIntent.putExtra("selectedFilters", selectedFilters);
                filterIntent.putExtra("filterPageType", 4);
                // This must match the 3333 case in onActivityResult(int, int, Intent), which applies the result.
                startActivityForResult(filterIntent, 3333);
                return true;

            case R.id.sort_order:
                // The dialog is a single-choice list of the three sort fields.
                android.support.v7.app.AlertDialog.Builder dialog =
                        new android.support.v7.app.AlertDialog.Builder(getActivity());
                dialog.setTitle(R.string.sort_products_by_label);
                
                // The index must match the order of values below and the which switch in the click
                // listener; an unknown sortField checks the first entry.
                int field = 0;
                switch (sortField)
                {
                    case "name":
                        field = 0;
                        break;
                    case "company":
                        field = 1;
                        break;
                    case "location":
                        field = 2;
                        break;
                }

                String[] values = new String[]
                { getString(R.string.name_label),
                  getString(R.string.company_label),
                  getString(R.string.location_label)
                };
                
                // The reload runs in the dismiss listener, so it also runs when the dialog is
                // cancelled without a new choice.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // Update when the dialog is dismissed
                        if (adapter != null)
                            if(listMode == MODE_CATEGORY)
                                loadCursor(-2);
                            else
                                loadCursor(-1);
                    }
                });

                dialog.setSingleChoiceItems(values, field, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The dialog is dismissed first; the chosen field is set below in the same
                        // click.
                        dialog.dismiss();

                        // Only name order shows the sticky letter header, since the letters come
                        // from product names.
                        switch (which)
                        {
                            case 0:
                                sortField = "name";
                                stickyHeader.setVisibility(View.VISIBLE);
                                break;
                            case 1:
                                sortField = "company";
                                stickyHeader.setVisibility(View.GONE);
                                break;
                            case 2:
                                sortField = "location";
                                stickyHeader.setVisibility(View.GONE);
                                break;
                        }
                    }
                });
                
                dialog.show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Destroys the product and filter loaders
    @Override
    public final void onDetach()
    {
        // All three loader ids used by this fragment are destroyed before super.onDetach().
        getLoaderManager().destroyLoader(-1);
        // Destroys the filter loader (-3) and both product loaders before super.onDetach().
        getLoaderManager().destroyLoader(-2);
        getLoaderManager().destroyLoader(-3);
        super.onDetach();
    }

    /**
     * Shown as the positive action of the guest dialog in ProductClickListener; it sends an
     * analytics event, then opens the login screen.
     */
    private final DialogInterface.OnClickListener loginClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            AnalyticsEvents.sendLoginProductsEvent();

            // Create a new intent
            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            // Add the new task flag and the clear top flag
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            // CLEAR_TOP with NEW_TASK brings up the login screen and clears the activities above
            // it when it is already in the task.
            startActivity(loginIntent);
        }
    };
    
    /**
     * id is -1, -2 or -3, the ids built by onCreateLoader(int, Bundle). Nothing is loaded once getActivity() is
     * finishing.
     */
    public final void loadCursor(int id) {
        // getActivity() is called without a null check, so callers must only run this while the
        // fragment is attached.
        if (!getActivity().isFinishing())
        {
            android.support.v4.content.Loader loader = getLoaderManager().getLoader(id);
            // A live loader is restarted so onCreateLoader builds a new query from the current
            // search, sort and filter fields; initLoader alone would keep an existing loader's old
            // query.
            if(loader != null && !loader.isReset())
                getLoaderManager().restartLoader(id, null, this);
            else
                getLoaderManager().initLoader(id, null, this);
        }
    }

    // Binds the views once the host activity has been created
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) 
    {
        // Views are found through the activity, so the fragment's layout must already be in the
        // activity hierarchy when this runs.
        super.onActivityCreated(savedInstanceState); 
        // Log a screen view
        AnalyticsEvents.sendScreenName(getArguments().getString("DISPLAY_NAME"));

        recyclerView = (IndexableRecylerView)this.getActivity().findViewById(R.id.product_list);
        webView = (WebView)this.getActivity().findViewById(R.id.product_webView);
        learnMoreText = (TextView)this.getActivity().findViewById(R.id.learn_more_textview);
        // Kept as a final local so the scroll listener can ask it for the first visible position.
        final WrapContentLinearLayoutManager llm = new WrapContentLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);
        recyclerView.enableIndex(true);
        progressBar = (ProgressBar)this.getActivity().findViewById(R.id.progress_products);
        emptyText = (TextView)this.getActivity().findViewById(R.id.no_products);
        emptyLayout = (LinearLayout)this.getActivity().findViewById(R.id.no_products_layout);
        refreshLayout = (SwipeRefreshLayout) this.getActivity().findViewById(R.id.productsRefreshLayout);
        adImageView = (ImageView) this.getActivity().findViewById(R.id.ad_imageview);
        // Until the first product cursor arrives the spinner is shown and the list and empty views
        // are hidden.
        progressBar.setVisibility(View.VISIBLE);
        // Filters start empty with each new view, matching the empty stores created in
        // onCreateView.
        selectedUids.clear();
        selectedUidsSql = "";
        emptyText.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

		// The adapter must exist before any product load finishes, since onLoadFinished only swaps
		// the cursor when adapter is non-null.
		adapter = new ProductAdapter();
		recyclerView.setAdapter(adapter);
        // Starts the chain: the filter loader fills activeFilters, and its completion starts the
        // product loader.
        loadCursor(-3);
        bubbleAdapter = new BubbleItemAdapter(this.getActivity());
        bubbleView = (BubbleView) this.getActivity().findViewById(R.id.bubble_layout);
        bubbleContainer = (FrameLayout) this.getActivity().findViewById(R.id.bubble_expand_collapse);
        bubbleToggle = (FontAwesomeTextView) this.getActivity().findViewById(R.id.bubble_expand_btn);
        bubbleView.setAdapter(bubbleAdapter);
        bubbleView.setBubbleLayoutRes(R.layout.bubble_item);
        bubbleView.setBubbleBackgroundColor(getActivity().getResources().getColor(R.color.primary_color));
        bubbleView.setBubbleBackgroundColorSelected(getActivity().getResources().getColor(R.color.translucent_gray));


        // Switches the strip between one bubble row and its full height plus 60; pull-to-refresh
        // is only enabled while the strip is collapsed.
        bubbleToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bubbleContainer.clearAnimation();
                if (bubblesExpanded) {
                    bubbleToggle.setSymbol(getResources().getString(R.string.fa_down_arrow));
                    BubbleAnimator.expandView(bubbleContainer, bubbleView.getHeight() + 60, bubbleView.getBubbleItemHeight());
                    refreshLayout.setEnabled(true);
                }else{
                    bubbleToggle.setSymbol(getResources().getString(R.string.fa_up_arrow));
                    BubbleAnimator.animateHeight(bubbleContainer, bubbleView.getBubbleItemHeight(), bubbleView.getHeight() + 60);
                    refreshLayout.setEnabled(false);
                }
                // The flag is flipped only after the animation starts, so the branch above reads
                // the state before the click.
                bubblesExpanded = !bubblesExpanded;
            }
        });
        // Pull-to-refresh calls onRefresh, which requests a product sync.
        refreshLayout.setOnRefreshListener(this);
        // The header is tinted with the app's primary color.
        stickyHeader =  (TextView) this.getActivity().findViewById(R.id.sticky_header_textview);
        stickyHeader.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                // Pull-to-refresh is allowed only when the first child's top is at 0 or below it
                // and no search is active. For example, a top of -12 after scrolling turns it off;
                // an empty list counts as 0.
                int topContentPadding = 0;
                if (recyclerView != null && recyclerView.getChildCount() != 0)
                    topContentPadding = recyclerView.getChildAt(0).getTop();
                if(topContentPadding >= 0 && TextUtils.isEmpty(searchQuery.trim())) {
                    refreshLayout.setEnabled(true);
                }else
                    refreshLayout.setEnabled(false);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The header letter is read from the cursor row one before llm.findFirstVisibleItemPosition(), as position 0 is the learn-more row. It shows only for name
                // order and for a position above 0 and up to the row count. Digits show '#', and
                // any other first character is shown as it is.
                if(cursor!=null && cursor.getCount() > 0 && sortField.equals("name")){
                    // Adapter position 3, for example, reads cursor row 2.
                    int stickpos =llm.findFirstVisibleItemPosition();
                    if(stickpos>0 && !cursor.isClosed() && stickpos <= cursor.getCount() ){
                        stickyHeader.setVisibility(View.VISIBLE);

                        cursor.moveToPosition(stickpos - 1);
                        String currentCompany = cursor.getString(cursor.getColumnIndex(sortField));
                        // An empty value leaves the header text as it was.
                        if (!TextUtils.isEmpty(currentCompany)){
                            if(Character.isDigit(currentCompany.charAt(0)))
                                stickyHeader.setText("#");
                            else
                                stickyHeader.setText(""+currentCompany.charAt(0));
                        }
                    }else
                        stickyHeader.setVisibility(View.GONE);
                }else
                    stickyHeader.setVisibility(View.GONE);
                // Any scroll collapses an open bubble strip. Pull-to-refresh is not touched here,
                // since the scroll-state callback sets it.
                if (bubblesExpanded) {
                    bubblesExpanded = false;
                    bubbleToggle.setSymbol(getResources().getString(R.string.fa_down_arrow));
                    BubbleAnimator.expandView(bubbleContainer, bubbleView.getHeight() + 60, bubbleView.getBubbleItemHeight());
                }

            }
        });

        // Toggles between the product list and the web page.
        learnMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if(webView.isShown()){
                    setWebViewVisible(false);
                }else{
                    setWebViewVisible(true);
                }
            }
        });

        // The host must be a HomeActivity, because the activity is cast to it without a check.
        this.adImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).setAdBanner(currentBanner);
                ((HomeActivity) getActivity()).userClickAdBanner(v);
            }
        });

        // The observer is created here and registered in onResume, which runs later, so it is
        // non-null when registered. Its Handler delivers onChange on the main thread.
        changeObserver = new ProductChangeObserver(new Handler());
    }

    // Swipe to refresh: requests a sync of the product list
    @Override
    public final void onRefresh() {
        // This extra asks the sync for the product list; the spinner stops in onLoadFinished or
        // when the notify URI fires.
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_PRODUCT_LIST_WEBACTION", true);
        SyncHelper.requestInstantRefresh(bundle);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Both orientations collapse an open bubble strip, since its full height was measured in
        // the old layout.
        super.onConfigurationChanged(newConfig);
        // Landscape fits the whole banner inside the view; portrait, below, stretches it to fill.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (bubblesExpanded) {
                // Collapse the bubbles
                bubbleToggle.setSymbol(getResources().getString(R.string.fa_down_arrow));
                BubbleAnimator.expandView(bubbleContainer, bubbleView.getHeight() + 60, bubbleView.getBubbleItemHeight());
                refreshLayout.setEnabled(true);
                bubblesExpanded = !bubblesExpanded;
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            adImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            if (bubblesExpanded) {
                // Collapse the bubbles
                bubbleToggle.setSymbol(getResources().getString(R.string.fa_down_arrow));
                BubbleAnimator.expandView(bubbleContainer, bubbleView.getHeight() + 60, bubbleView.getBubbleItemHeight());
                refreshLayout.setEnabled(true);
                bubblesExpanded = !bubblesExpanded;
            }
        }
    }

    /**
     * Creates the loaders: -3 loads the banner filters, -2 the products of the current
     * category and -1 all products.
     */
    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // All three queries use aliased columns such as a.name and A.name, whose aliases are
        // decided by the provider behind each URI.
        android.support.v4.content.CursorLoader loader;
        switch (id)
        {
            case -3:
            {
                // LIKE treats '_' as a single-character wildcard, so this matches any type
                // containing "NPS" followed by any character.
                String typeSelection = "a.isBanner=0 AND a.type LIKE '%NPS_%'";
                // Guests get "a.type NOT IN ('NPS_MINE','NPS_PCT','NPS_EXH','NPS_ADD')", which
                // removes the four types that depend on the user's own data.
                String excludedTypes = (AttendeeApp.isLoggedIn() ? "a.type NOT IN ("
                        : "a.type NOT IN ('NPS_MINE','NPS_PCT','NPS_EXH','NPS_ADD'") + ")";
                // For a guest the full selection is " AND (a.isBanner=0 AND a.type LIKE '%NPS_%')
                // AND (a.type NOT IN (...)) AND eventId=?", bound to the current event id and
                // ordered by sequence.
                String selection = "";
                if (typeSelection.length() > 0)
                    selection = " AND (" + typeSelection + ")";
                if (excludedTypes.length() > 0)
                    selection = selection + " AND (" + excludedTypes + ")";
                loader = new android.support.v4.content.CursorLoader(getActivity(), AttendeeContract.FilterMasterContract.buildGroupUidUri(),
                        AttendeeContract.FilterMasterColumns.PROJECTION, selection + " AND eventId=?",
                        new String[]{ServerConfig.getInstance().eventId}, "sequence");
                break;
            }
            case -2:
            {
                String selection = "";
                // A length is never negative, so the LIKE clause is always added; an empty search
                // gives "a.name LIKE '%%'", and "lamp" gives "a.name LIKE '%lamp%'".
                if (searchText.length() >= 0)
                    selection = "a.name LIKE '%" + searchText + "%'";
                // "company" sorts by c.name, "location" by c.location, and any other value by
                // a.name.
                String sortOrder = sortField.equals("company") ? "c.name" : sortField.equals("location") ? "c.location" : "a.name";
                // selectedUidsSql is already quoted, for example "a.uid IN ('p1','p2')".
                if (selectedUidsSql.length() > 0)
                    selection = selection + " AND a.uid IN (" + selectedUidsSql + ")";
                if (mineOnly)
                    selection = selection + " AND a.mine = 1";
                // The category uid is used both in the URI and as the bound argument of the
                // "b.category_uid=?" prefix.
                loader = new android.support.v4.content.CursorLoader(getActivity(), AttendeeContract.ProductContract.buildCategoryUidUri(categoryUid),
                        AttendeeContract.CategoryColumns.PROJECTION, "b.category_uid=? AND " + selection,
                        new String[]{categoryUid}, sortOrder);
                break;
            }
            case -1:
            {
                String selection = "";
                if (searchText.length() >= 0)
                    selection = "A.name LIKE '%" + searchText + "%'";
                // Uses the same mapping as the category query, with the A and B aliases of the
                // all-products URI.
                String sortOrder = sortField.equals("company") ? "B.name" : sortField.equals("location") ? "B.location" : "A.name";
                if (selectedUidsSql.length() > 0)
                    selection = selection + " AND A.uid IN (" + selectedUidsSql + ")";
                if (mineOnly)
                    selection = selection + " AND A.mine = 1";
                // The selection carries no placeholders, so no selection arguments are passed.
                loader = new android.support.v4.content.CursorLoader(getActivity(), AttendeeContract.ProductContract.buildExhibitorUidsUri(),
                        AttendeeContract.ProductColumns.PROJECTION, selection, null, sortOrder);
                break;
            }
            default:
                // Any other id gets no loader; loadCursor only uses -1, -2 and -3.
                loader = null;
                break;
        }
        return loader;
    }

    // Loader reset
    @Override
    public final void onLoaderReset(android.support.v4.content.Loader loader)
    {
        // swapCursor(null) also resets the empty view through showResultState(0).
        adapter.swapCursor(null);
    }

    // Loader finished
    @Override
    public final void onLoadFinished(android.support.v4.content.Loader loader, Object data)
    {
        // Loader -3 fills activeFilters and then starts the product load. Any other loader swaps
        // the product cursor, or shows the empty state when the adapter is missing.
        final Cursor cursor = (Cursor) data;
        if(loader.getId() == -3){

            // Runs off the main thread because each filter row needs further provider queries for
            // its icon and, for the "added" type, its product uids.
            bolts.Task getData = bolts.Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() {
                    if ( cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                            Log.e("Product","Filter*****************"+ cursor.getCount());
                        for(int i = 0;i< cursor.getCount();i++) {
                            // Rows the cursor cannot reach are skipped instead of stopping the
                            // loop.
                            if(!cursor.moveToPosition(i))
                                  continue;
                            String key = cursor.getString(cursor.getColumnIndex("type"));
                            String uid = cursor.getString(cursor.getColumnIndex("uid"));
                            String label = cursor.getString(cursor.getColumnIndex("name"));
                            String fontUid = cursor.getString(cursor.getColumnIndex("fontUid"));

                            // Rows without a font uid, or whose font row is missing, are not added
                            // to activeFilters.
                            if (!TextUtils.isEmpty(fontUid)) {
                                Cursor filterIcon = contentResolver.query(AttendeeContract.FilterFontContract.CONTENT_URI, AttendeeContract.FilterFontColumns.PROJECTION, "uid=?", new String[]{fontUid}, null);
                                if (filterIcon != null && filterIcon.moveToFirst()) {
                                   int isDrillDown = cursor.getInt(cursor.getColumnIndex("isDrillDown"));
                                    int isBanner = cursor.getInt(cursor.getColumnIndex("isBanner"));
                                    // The Link carries the icon code and the color code from the
                                    // font row; onBindViewHolder passes them to the category
                                    // labels.
                                    Link item = Link.create(fontUid,uid,
                                            filterIcon.getString(filterIcon.getColumnIndex("fontAwesomeCode")),
                                            filterIcon.getString(filterIcon.getColumnIndex("colorCode"))
                                    );
                                    // Only rows that are banner filters and not drill-downs become
                                    // card labels.
                                    if (isDrillDown == 0 && isBanner == 1) {
                                        activeFilters.putEntry(uid, key, label);
                                        activeFilters.updateEntry(uid, label, item);
                                        if (key.equals("NPS_ADD")) {
                                           // This inner cursor shadows the outer one; it lists the
                                           // products matched by this filter and is closed here.
                                           Cursor cursor = contentResolver.query(AttendeeContract.ProductContract.buildFilterCriteriaUri(uid), AttendeeContract.ProductContract.PROJECTION, "filterCriteria_id=?", new String[]{uid}, null);
                                            if (cursor != null) {

                                                if (cursor.getCount() > 0) {
                                                    // The product uids are stored as the entry's pending
                                                    // connections, which onBindViewHolder checks for
                                                    // each product uid.
                                                    activeFilters.addEntryWithPoints(uid,key,label,HomeActivity.getColumnValues("uid", cursor));
                                                }
                                                cursor.close();
                                            }
                                       }
                                    }
                                }
                                // Closed whether or not it had a row.
                                if (filterIcon != null) {
                                    filterIcon.close();
                                }
                            }
                        }
                    }
                    return true;
                }
            });
            getData.continueWith(new bolts.Continuation() {
                @Override
                public Object then(bolts.Task task) {
                    // Only when task.isCompleted() is true is the filter cursor closed and the product
                    // loader for the current mode started.
                    if(task.isCompleted()){
                        if (cursor != null) {
                            cursor.close();
                        }
                        // Load product list
                        if(listMode == MODE_CATEGORY)
                            loadCursor(-2);
                        else
                            loadCursor(-1);
                    }

                    return null;
                }
            },bolts.Task.UI_THREAD_EXECUTOR);

        }else if (adapter != null)
        {
            // A finished product load ends any pull-to-refresh spinner.
            refreshLayout.setRefreshing(false);
        	this.cursor = cursor;
            // swapCursor also updates the empty, spinner and list views from the row count.
            adapter.swapCursor(cursor);
            // See if we should enable the header
            if (sortField.equals("name") && cursor.getCount() > 0)
            {
                // The runnable captures this state object; pending stays true until the index is
                // computed, so a repeat run does no work.
                final SectionState state = sectionState;
                // Old sections are cleared at once, so the index never mixes results from two
                // loads.
                sectionLetters.clear();
                sectionPositions.clear();
                state.cursor = cursor;
                state.pending = true;

                // Create a delayed handler that computes the section index
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The index is skipped if the cursor was closed or emptied during the 500
                        // ms delay.
                        if (state.pending && state.cursor != null && !state.cursor.isClosed() && state.cursor.getCount() > 0) {
                            state.cursor.moveToFirst();
                            if (state.cursor != null) {
                                state.cursor.moveToFirst();
                                // position counts only rows with a non-empty value. For example,
                                // rows "Apple", "Avocado", "Banana" give letters A and B at
                                // positions 0 and 2.
                                int position = 0;
                                do {
                                    int columnIndex = state.cursor.getColumnIndex(sortField);
                                    String value = state.cursor.getString(columnIndex);
                                    if (!TextUtils.isEmpty(value)) {
                                        // The letter is case-sensitive, so "apple" and "Apple"
                                        // start different sections.
                                        char letter = value.trim().charAt(0);
                                        boolean newSection;
                                        if (position == 0) {
                                            newSection = true;
                                        } else {
                                            // Compare with the previous row
                                            state.cursor.moveToPrevious();
                                            // A previous row with an empty value never starts a
                                            // new section here.
                                            newSection = state.cursor.getString(columnIndex) != null
                                                    && !TextUtils.isEmpty(state.cursor.getString(columnIndex).trim())
                                                    && state.cursor.getString(columnIndex).trim().charAt(0) != letter;
                                        }
                                        // Moves back to the current row, because the comparison
                                        // moved the cursor one row back.
                                        state.cursor.moveToPosition(position);
                                        if (newSection) {
                                            sectionLetters.add(String.valueOf(letter));
                                            sectionPositions.add(position);
                                        }
                                        position++;
                                    }
                                } while (state.cursor.moveToNext());
                            }
                            // Hands the parallel lists to the index scroller and marks the work
                            // done.
                            recyclerView.indexScroller.setSections(sectionLetters, sectionPositions);
                            state.pending = false;
                        }
                    }
                }, 500);
                // The index is on only for name order with rows; otherwise it is turned off.
                recyclerView.enableIndex(true);
            }
            else
            {
                // Disable the index
                recyclerView.enableIndex(false);
            }
        }
        else
        	showResultState(0);
    }

    /* ---------------------------------- *
     * FilterCallback Implementation
     * ---------------------------------- */

    /**
     * Called when a filter bubble is clicked. The "clear all" bubble removes every filter,
     * any other bubble removes its own filter; the product list is then reloaded.
     * @param item The bubble that was clicked.
     */
    @Override
    public final void onSelect(final ItemLabels item) {
        // The "clear all" bubble is recognised by its text matching the clear_all string.
        if (item.getPrimaryLabel().equals(getResources().getString(R.string.clear_all))) {
            // Clear all the filters that are currently applied
            // On an iterator, using iterator.remove is the only way to remove filter safely
            for (Iterator<String> iterator = selectedFilters.getEntries().keySet().iterator(); iterator.hasNext(); ) {
                iterator.next();
                iterator.remove();

            }
            // Reset the filter state
            resetFilterState();
            // The bubbles, the uid set and the SQL list are all emptied before the reload.
            bubbleAdapter.clear();
            selectedUids.clear();
            if(listMode == MODE_CATEGORY)
                loadCursor(-2);
            else
                loadCursor(-1);
            // Rebuilds the menu so the filter icon goes back to its normal form.
            getActivity().supportInvalidateOptionsMenu();
        } else {

            // Set only in the background task; the continuation reloads only when a filter entry
            // was actually removed.
            final bolts.Capture<Boolean> ifUpdated = new bolts.Capture<>();
            bolts.Task t = bolts.Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() {
                    ifUpdated.set(false);
                        // Iterates over a copy of the keys, because removeEntry changes the map
                        // inside the loop.
                        List<String> fltKeys = new CopyOnWriteArrayList<>(selectedFilters.getEntries().keySet());
                        for (String filterKey : fltKeys) {
                            Log.e("Product","Bubble filterKey***********"+ filterKey);
                            // Each key is looked up as a filter uid to read its name, uid and
                            // type.
                            Cursor prdFilter = contentResolver.query(AttendeeContract.FilterMasterContract.CONTENT_URI, AttendeeContract.FilterMasterColumns.PROJECTION,  "uid=? ", new String[]{filterKey},null);
                            if(prdFilter!=null && prdFilter.moveToFirst()){
                                String filterName =  prdFilter.getString(prdFilter.getColumnIndex("name"));
                                String filterUid = prdFilter.getString(prdFilter.getColumnIndex("uid"));
                                String filterType= prdFilter.getString(prdFilter.getColumnIndex("type"));
                                prdFilter.close();
                                // Remove the entry of the clicked bubble
                                 switch (filterType) {
                                     case "NPS_ADD":
                                         // For whole-entry bubbles the secondary label is the
                                         // filter uid itself.
                                         if (item.getSecondaryLabel().equals(filterUid)) {
                                                ifUpdated.set(true);
                                                selectedFilters.removeEntry(filterUid);
                                            }
                                         break;
                                     case "NPS_MINE":
                                         if (item.getSecondaryLabel().equals(filterUid)) {
                                                ifUpdated.set(true);
                                                mineOnly = false;
                                                selectedFilters.removeEntry(filterUid);
                                            }
                                         break;
                                     case "NPS_PCT":
                                         // Remove the objects associated with this bubble
                                         if (item.getSecondaryLabel().contains(filterUid)) {
                                             // For example "f1-c7" splits into ["f1","c7"]; the
                                             // category c7 and its product uids are removed from
                                             // entry f1. A uid containing "-" gives more than two
                                             // parts, and nothing is removed.
                                             String ids[] = item.getSecondaryLabel().split("-");
                                             if (ids.length == 2) {
                                                 ifUpdated.set(true);
                                                 Cursor cPrd = contentResolver.query(AttendeeContract.ProductContract.buildCategoryUidUri(ids[1]), AttendeeContract.ProductColumns.PROJECTION, "category_uid=?", new String[]{ids[1]}, null);
                                                 ArrayList<String> productUids = HomeActivity.getColumnValues("uid", cPrd);
                                                 selectedFilters.removeEntryPoints(ids[0], ids[1], productUids);
                                             }
                                         }
                                         break;
                                     case "NPS_EXH":
                                         Log.e("Product","Bubble NPS_EXHIBITOR_FILTER***********");
                                         // Remove the objects associated with this bubble
                                         if (item.getSecondaryLabel().contains(filterUid)) {
                                             Log.e("Product","Bubble NPS_EXHIBITOR_FILTER***********"+item.getSecondaryLabel());
                                             String ids[] = item.getSecondaryLabel().split("-");
                                             if (ids.length == 2) {
                                                 Log.e("Product","Bubble isBubbleRemoved***********true");
                                                 ifUpdated.set(true);
                                                 // For an exhibitor bubble, the products are found by
                                                 // exhibitorUid rather than by category.
                                                 Cursor cPrd = contentResolver.query(AttendeeContract.ProductContract.CONTENT_URI, AttendeeContract.ProductColumns.PROJECTION,  "exhibitorUid=?", new String[]{ids[1]}, "name");
                                                 ArrayList<String> productUids = HomeActivity.getColumnValues("uid", cPrd);
                                                 selectedFilters.removeEntryPoints(ids[0], ids[1], productUids);
                                             }
                                         }
                                         break;
                                 }
                            } else if (prdFilter != null) {
                                prdFilter.close();
                            }
                        }

                    return null;
                }
            });
            // Runs on the UI thread; nothing changes unless the background task removed something.
            t.continueWith(new bolts.Continuation() {
                @Override
                public Object then(bolts.Task task) {
                if(task.isCompleted() && getActivity() != null) {
                    Log.e("Product", "Bubble click***********" + ifUpdated.get());
                    if (ifUpdated.get()) {

                        // The uid set and its SQL form are rebuilt from scratch using the
                        // remaining entries.
                        selectedUidsSql = "";
                        selectedUids = new ArrayList<>();
                        // With no entries left, every filter state is reset; otherwise only the
                        // clicked bubble is removed.
                        if(selectedFilters.getEntries().size()==0){
                            selectedFilters.getEntries().clear();
                            resetFilterState();
                            bubbleAdapter.clear();
                            selectedUids.clear();
                        }else
                            bubbleAdapter.removeItem(item);

                        // Unlike onActivityResult(int, int, Intent), the remaining entries are combined as a
                        // union of their pending connections, with no retainAll.
                        for(String key : selectedFilters.getEntries().keySet()) {
                            // For example, entries {p1,p2} and {p2,p3} give p1,p2,p2,p3;
                            // duplicates stay, and an IN list matches the same rows either way.
                            selectedUids.addAll(selectedFilters.getEntry(key).pendingConnections);
                        }
                        if(selectedUids.size()>0){
                            for(int i=0;i < selectedUids.size();i++){
                                selectedUidsSql = selectedUidsSql+DatabaseUtils.sqlEscapeString(String.valueOf(selectedUids.get(i)))+",";
                            }
                        }else{
                            selectedUidsSql = "";
                        }
                        // Strips the trailing comma, as in onActivityResult.
                        selectedUidsSql = selectedUidsSql.length()>0?selectedUidsSql.substring(0, selectedUidsSql.length() - 1):"";

                        if(listMode == MODE_CATEGORY)
                            loadCursor(-2);
                        else
                            loadCursor(-1);
                        // Rebuilds the menu so the filter icon follows the new state.
                        getActivity().supportInvalidateOptionsMenu();
                    }

                }
                return null;
                }
            }, bolts.Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * true shows the page from the dashboard item whose identifier is "newproduct" and hides the
     * list; false brings the list back. An empty URL leaves the views as they are.
     */
    public final void setWebViewVisible(boolean flag){
        if(flag)
        {
            ScreenConfig config = null;
            config = DashboardManager.getInstance().config;

            String url = "";
            if (config != null)
            {
                ArrayList<Section> sections = (ArrayList<Section>) config.sections;
                if (sections != null && sections.size() > 0)
                {
                    // Every section is scanned, so when several items match, the last one wins.
                    for (int pos = 0; pos < sections.size(); pos++)
                    {
                        ArrayList<MenuItem2> contents = (ArrayList<MenuItem2>) sections.get(pos).items;
                        for (MenuItem2 item : contents)
                        {
                            if (item != null && item.displayName!=null && item.identifier.equals("newproduct"))
                            {
                                url = item.url;
                            }
                        }
                    }
                }
            }

            if(!TextUtils.isEmpty(url)) {
                // The view is looked up again in the activity before it is set up.
                webView = (WebView)this.getActivity().findViewById(R.id.product_webView);
                // JavaScript, zoom, wide viewport and overview mode are turned on, and the app
                // cache is off, so each open fetches the page again.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setSupportZoom(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setAppCacheEnabled(false);
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                    }

                });
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    @SuppressLint("NewApi")
                        public void onPageFinished(WebView view, String url) {
                        }


                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Each handled error code gets a short title; any other code shows "Error
                        // Code " followed by the number.
                        String displayMessage = "";
                        switch (errorCode) {
                            case -2: displayMessage = "Server or proxy hostname lookup failed"; break;
                            case -4: displayMessage = "User Authentication Failed"; break;
                            case -5: displayMessage = "User Authentication on Proxy"; break;
                            case -6: displayMessage = "Failed to connect to the server"; break;
                            case -7: displayMessage = "Failed to read or write to the server"; break;
                            case -8: displayMessage = "Connection Timed Out"; break;
                            case -11: displayMessage = "Failed to perform SSL handshake"; break;
                            case -12: displayMessage = "Malformed URL"; break;
                            case -15: displayMessage = "Too many requests during this load"; break;
                            default: displayMessage = "Error Code " + errorCode; break;
                        }
                        // The dialog is only shown while getActivity() is non-null and not finishing.
                        if(getActivity() != null && !getActivity().isFinishing()) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(displayMessage)
                                    .setMessage(description)
                                    .setNeutralButton(R.string.ok_button, null)
                                    .show();
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // "tel:" links open the dialer, http and https links load in this view,
                        // and any other scheme is dropped because true is returned in every case.
                        if (url.startsWith("tel:")) {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                        } else if (url.startsWith("http:") || url.startsWith("https:")) {
                            view.loadUrl(url);
                        }
                        return true;
                    }
                });
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.loadUrl(url);
                webView.setVisibility(View.VISIBLE);
                // While the page shows, the list, the sticky header and pull-to-refresh are all
                // hidden or disabled.
                stickyHeader.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                refreshLayout.setEnabled(false);
                learnMoreText.setVisibility(View.VISIBLE);
            }
        }else{
            // The header is made visible here; the one-pixel scroll below makes the scroll
            // listener run onScrolled, which then shows or hides it for the current position and
            // sort.
            webView.setVisibility(View.GONE);
            stickyHeader.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            refreshLayout.setEnabled(true);
            learnMoreText.setVisibility(View.GONE);
            recyclerView.scrollBy(0, 1);
        }
    }

    /* ---------------------------------- *
     * ProductAdapter Class
     * ---------------------------------- */

    /**
     * The ProductAdapter is used by the ProductListFragment to bind products
     * into the RecyclerView. Position 0 holds the "learn more" view, the
     * following positions hold the products.
     */
    public final class ProductAdapter extends RecyclerView.Adapter {
        /**
         * Looked up again on each bind.
         */
        int nameColumn;
        private int idColumn;
        /**
         * The adapter's own cursor, swapped through swapCursor; the click listeners read it at
         * click time.
         */
        Cursor cursor = null;
        private boolean initialized = false;


        // Item count
        @Override
        public final int getItemCount() {
            // One extra row for the learn-more view at position 0: 10 products give 11 rows.
            // Without a cursor the count is 0, so even the learn-more row is hidden.
            return cursor == null ? 0 : cursor.getCount()+1;

        }

    // Item id
    @Override
    public final long getItemId(final int position) {
        // Returns 0 when there is no cursor or the position is outside it.
        long value = 0;
        if (cursor != null && cursor.moveToPosition(position))
        {
            value = cursor.getLong(idColumn);
        }
        return value;
    }

        // View type
        @Override
        public final int getItemViewType(int position) {
            // Each position is its own view type, so onCreateViewHolder can give type 0 the
            // learn-more layout.
            return  position;
        }

        // Creates the view holder
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            // Type 0 is the learn-more row; every other type is a product card.
            if (viewType == 0) {
                View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_learn_more_textview, parent, false);
                viewHolder = new LearnMoreViewHolder(card);
            }
            else{
                final View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_card_item, parent, false);
                viewHolder = new ProductViewHolder(card);
            }
            return viewHolder;
        }

        /**
         * This method is called when a cursor swap needs to take place in order to display
         * and update a different set of products.
         * @param cursor The new cursor containing products that needs to be displayed.
         */
        public final void swapCursor(final Cursor cursor)
        {
           this.cursor = cursor;
            // The fragment's cursor is updated too, so the scroll listener and onDestroy see the
            // same cursor as the adapter.
            ProductListFragment.this.cursor = cursor; 

            // Update the fragment's empty view to indicate the state of the cursor
            showResultState(this.cursor == null ? 0 : cursor.getCount());

            // A full refresh, since the whole cursor changed.
            notifyDataSetChanged();
        }

        // Binds the view holder
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof LearnMoreViewHolder){
                // The learn-more text shows only when the app setting enables product information.
                if( AttendeeApp.isProductMoreInformationEnabled()){
                    ((LearnMoreViewHolder) holder).learnMoreText.setVisibility(View.VISIBLE);
                }else
                    ((LearnMoreViewHolder) holder).learnMoreText.setVisibility(View.GONE);

                ((LearnMoreViewHolder) holder).learnMoreText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if(webView.isShown()){
                            setWebViewVisible(false);
                        }else{
                            setWebViewVisible(true);
                        }
                    }
                });
                // The learn-more row binds no product data.
                return;
            }else if (position>0)
                position-=1;

        		// Positions after the learn-more row are shifted down by one: adapter position 5
        		// reads cursor row 4.
        		if (cursor.moveToPosition(position))
        		{
                    nameColumn = cursor.getColumnIndex("name");
                    String currentKey = cursor.getString(nameColumn).trim();
                    if (!TextUtils.isEmpty(currentKey)) {
                        // The key is capitalised as first letter upper and rest lower: "apple"
                        // becomes "Apple".
                        currentKey = currentKey.substring(0, 1).toUpperCase()+currentKey.substring(1).toLowerCase();
                        // Keys starting with a character that is neither a letter nor '*' get a
                        // "#" prefix, so "3d printer" becomes "#3d printer" and all such names
                        // share the "#" separator.
                        if (!Character.isLetter(currentKey.charAt(0)) && currentKey.charAt(0) != '*') {
                            currentKey = "#" + currentKey;
                        }
                    }
                    boolean separatorNeeded = true;
                    if (position == 0)
                    {
                        separatorNeeded = true;
                    }
                    else
                    {
                        // Move one behind and compare
                        cursor.moveToPrevious();
                        // Get the previous value
                        String previousKey = cursor.getString(nameColumn).trim();
                        if (previousKey.length() > 0) {
                            if (!Character.isLetter(previousKey.charAt(0)) && previousKey.charAt(0) != '*')
                                previousKey = "#" + previousKey;
                            previousKey = previousKey.substring(0, 1).toUpperCase()+previousKey.substring(1).toLowerCase();

                            // A separator shows when the first characters differ: a previous
                            // "Apple" and a current "banana" give 'A' and 'B', so "B" is shown.
                            // "avocado" before "Apple" gives no separator.
                            separatorNeeded = currentKey.length() > 0 && currentKey.charAt(0) != previousKey.charAt(0);
                        }
                        else
                        {
                            // A previous row with an empty name never triggers a separator.
                            separatorNeeded = false;
                        }
                    }

                    // Reposition the cursor
                    cursor.moveToPosition(position);
                    
                    // Bind the contents separator separately
                    if (separatorNeeded && currentKey.length() > 0)
                    {
                          ((ProductViewHolder) holder).separatorText.setText(""+currentKey.charAt(0));
                          ((ProductViewHolder) holder).separatorText.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        ((ProductViewHolder) holder).separatorText.setVisibility(View.GONE);
                    }
        		    // Get the product name
                    String productName =  cursor.getString(cursor.getColumnIndex("name"));
                    // Get the product uid
                    String productUid =  cursor.getString(cursor.getColumnIndex("uid"));
                    // Whether the product is one of the user's products
                    boolean mine = cursor.getInt(cursor.getColumnIndex("mine")) > 0;
                    // Products already in the user's list show the remove symbol in the accent
                    // color; others show the add symbol.
                    if (mine)
                    {
                        ((ProductViewHolder) holder).actionButton.setSymbol(ProductListFragment.this.getResources().getString(R.string.fa_remove));
                        ((ProductViewHolder) holder).actionButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));

                    }
                    else
                    {
                        ((ProductViewHolder) holder).actionButton.setSymbol(ProductListFragment.this.getResources().getString(R.string.fa_add));
                        ((ProductViewHolder) holder).actionButton.setTextColor(ProductListFragment.this.getResources().getColor(R.color.icon_color));

                    }
                    // Bind the product details
                    ((ProductViewHolder) holder).cardInfo.setTitleView(productName);

                    // Get the company name
                    String companyName = cursor.getString(cursor.getColumnIndex("exhibitorUid"));
                    // A leading '*' is dropped for display: "*abc" shows "abc".
                    companyName = cursor.getString(cursor.getColumnIndex("company"));
                    if (!TextUtils.isEmpty(companyName))
                    ((ProductViewHolder) holder).cardInfo.setSubTitleStrView(companyName.startsWith("*")?companyName.substring(1, companyName.length()):companyName);
                    String productImageUrl = cursor.getString(cursor.getColumnIndex("url"));
                    if (!TextUtils.isEmpty(productImageUrl)) {
                        // Every "Full" in the image URL becomes "Thumb" before the image is set.
                        productImageUrl = productImageUrl.replace("Full", "Thumb");
                        ((ProductViewHolder) holder).cardInfo.setImageView(productImageUrl);
                    } else {
                        ((ProductViewHolder) holder).cardInfo.getImageView().setVisibility(View.GONE);

                    }
             // Load the categories
                   HashMap<String, Link> labels = new HashMap<>();
                    // The "mine" banner label is added only for the user's own products, and only
                    // when such a banner filter exists.
                    if (mine && activeFilters.containsEntryWithName("NPS_MINE")) {
                        ConnectionStore.ConnectionEntry entry = activeFilters.findEntryByName("NPS_MINE");
                        labels.put(entry.label, entry.info);
                    }
                    if(activeFilters.containsEntryWithName("NPS_ADD")) {
                        // An "added" banner label is shown when this product's uid is in that
                        // filter's product uids.
                        for(ConnectionStore.ConnectionEntry  entry: activeFilters.findEntriesByName("NPS_ADD")){
                            if(entry.pendingConnections.contains(productUid))
                                labels.put(entry.label, entry.info);
                        }
                    }
                    // The map is padded to at least four keys with null values, using keys "0",
                    // "1" and so on; with 1 label, keys "0", "1" and "2" are added.
                    if (labels.size() < 4) {
                        int s = labels.size();
                        for (int i = 0; i < (4 - s); i++)
                            labels.put(String.valueOf(i), null);
                    }
                    // Only the first four keys in HashMap order fill the four slots; that order is
                    // not fixed, and any further labels are not shown. Null values get a fixed
                    // color string and no image.
                    int i = 1;
                    for (String key : labels.keySet()) {
                        switch (i){
                            case 1:
                                ((ProductViewHolder) holder).categoryView.setOne(key,labels.get(key) == null?"#0B365E":labels.get(key).url,labels.get(key) == null?null:labels.get(key).imageUrl);
                                break;
                            case 2:
                                ((ProductViewHolder) holder).categoryView.setTwo(key,labels.get(key) == null?"#0B365E":labels.get(key).url,labels.get(key) == null?null:labels.get(key).imageUrl);
                                break;
                            case 3:
                                ((ProductViewHolder) holder).categoryView.setThree(key,labels.get(key) == null?"#0B365E":labels.get(key).url,labels.get(key) == null?null:labels.get(key).imageUrl);
                                break;
                            case 4:
                                ((ProductViewHolder) holder).categoryView.setFour(key,labels.get(key) == null?"#0B365E":labels.get(key).url,labels.get(key) == null?null:labels.get(key).imageUrl);
                                break;
                        }
                        i++;
                    }
                    // Bind the product and its categories
                                    ((ProductViewHolder) holder).cardInfo.setOnClickListener(new ProductClickListener(((ProductViewHolder) holder).itemView, position));
                    // Attach the listener for the action button as well
                    ((ProductViewHolder) holder).actionButton.setOnClickListener(new ProductClickListener(((ProductViewHolder) holder).itemView, position));
                }
        }

        /**
         * Holds the card views found in the product card layout.
         */
        public final class ProductViewHolder extends RecyclerView.ViewHolder {
            public CardInfoLayout cardInfo;
            public CategoryClass categoryView;
            public FontAwesomeTextView actionButton;
            public View itemView;
            public TextView separatorText;
            public ProductViewHolder(View view) {
                super(view);
                itemView = view;
                cardInfo = (CardInfoLayout) view.findViewById(R.id.productsCardInfoLayout);
                categoryView = (CategoryClass)view.findViewById(R.id.productCategoryLayout);
                actionButton = (FontAwesomeTextView)view.findViewById(R.id.myproduct_btn);
                separatorText = (TextView) view.findViewById(R.id.separatortext);

            }
        }

        /**
         * Holds the text view of the learn-more row.
         */
        public final class LearnMoreViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public TextView learnMoreText;
            public LearnMoreViewHolder(View view) {
                super(view);
                itemView = view;
                learnMoreText  = (TextView)view.findViewById(R.id.learn_more_textview);
            }
        }

    /**
     * Handles clicks on a product card and on its "My Products" button, and receives
     * the result of the "My Products" popup.
     */
public final class ProductClickListener extends ClickableHolder implements PopupManager.ResultListener {
    /**
     * A cursor row index, already shifted past the learn-more row, not an adapter position.
     */
    int position2;
    public ProductClickListener(View v, int position) {
        super(v, position);
        position2 = position;
    }

    @Override
    public final void onResult(final boolean flag, final int target) {
    }

    @Override
    public final void onClick(final View v)
    {
        Bundle args = new Bundle();

        // The clicked view's id decides the action, so the card and the action button share one
        // listener class.
        switch (v.getId())
        {
        // The card opens the detail screen for the product at position2 in the adapter's current
        // cursor.
        case R.id.productsCardInfoLayout:
            // Move the position to the clicked item's location
            if (ProductAdapter.this.cursor.moveToPosition(position2))
            {
                // Get the product uid
                String productUid = ProductAdapter.this.cursor.getString(ProductAdapter.this.cursor.getColumnIndex("uid"));
                            // Create the intent to product detail activity
                Intent productDetailIntent = new Intent(ProductListFragment.this.getActivity(), ProductDetailActivity.class);
                productDetailIntent.putExtra(AppConstants.EXTRA_PRODUCT_UID, productUid);
                ProductListFragment.this.startActivity(productDetailIntent);
            }

            break;
        // Logged-in users get the My Products popup for this product uid; guests get a dialog
        // whose login button runs loginClickListener.
        case R.id.myproduct_btn:
            if (AttendeeApp.isLoggedIn())
            {
                if (ProductAdapter.this.cursor.moveToPosition(position2))
                {
                    // Get the product uid
                    String productUid = ProductAdapter.this.cursor.getString(ProductAdapter.this.cursor.getColumnIndex("uid"));
                    args.putString("PRODUCT_UID", productUid);
                    PopupManager.getInstance(getFragmentManager()).show(PopupManager.DialogType.MY_PRODUCT, args, this,
                            0);
                }
            }
            else
            {
                new AlertDialogHelper(ProductListFragment.this.getActivity(),
                        0,
                        null,
                        R.string.guest_login_title,
                        R.string.guest_login_message,
                        "",
                        0,
                        R.string.login,
                        R.string.cancel_button_text,
                        loginClickListener,
                        null);
            }
            break;
        }

        }

    }
        
    }
    
    /* ---------------------------------- *
     * SectionState Class
     * ---------------------------------- */

    /**
     * The SectionState class holds the cursor used for calculating the
     * positions of the sections shown in the list index.
     */
    final class SectionState
    {
        /**
         * The cursor the delayed section runnable reads.
         */
        Cursor cursor;
        /**
         * volatile so a change to the flag is seen at once by any thread reading it.
         */
        volatile boolean pending = true;

        SectionState()
        {
            // The outer lists are already built here, because sectionLetters and sectionPositions
            // are declared before sectionState and Java runs field initializers in order.
            sectionLetters.clear();
            sectionPositions.clear();
        }

    }

    /* ---------------------------------------- *
     * onResume method
     * --------------------------------------- */

    @Override
    public final void onResume() {
        // Starts the banner display and registers the content observers that onPause removes.
        super.onResume();
        // Set the fragment as resumed
        resumed = true;

        if(resumed) {
                // Get the current banner and rotate
                SponsorManager.getInstance();
                // The first banner is fetched at once so the ad view is filled before any timer
                // tick.
                currentBanner = SponsorManager.nextSponsor();
                if( currentBanner !=null) {
                    // create runnable for posting
                    bannerRunnable = new Runnable() {
                        public void run() {
                            // Fetch the next banner at the banner rotation duration
                            SponsorManager.getInstance();
                            currentBanner = SponsorManager.nextSponsor();

                            // Update the views with the new item
                            updateAdImage();

                        }
                    };

                    // Create a standard TimerTask that will post to the ad view at the request interval
                    TimerTask rotation = new TimerTask() {
                        public void run() {
                            // The timer thread cannot touch views, so the update is posted to the
                            // ad view's UI thread.
                            adImageView.post(bannerRunnable);
                        }
                    };
                    SponsorManager.getInstance();
                    // Only rotate the banners when there is more than one sponsor
                    if (SponsorManager.getSponsorCount() > 1) {
                        // Only start the rotation when the banner is not yet active
                        if (bannerTimer == null) {
                            // The first tick fires at once and then repeats every
                            // banner_rotation_duration ms.
                            bannerTimer = new Timer();
                            bannerTimer.schedule(rotation, 0, getResources().getInteger(R.integer.banner_rotation_duration));
                            // Update the ad image now
                            updateAdImage();
                        }
                    } else {

                        // Update the ad image now
                        updateAdImage();
                    }
                }else {
                    // With no banner the ad view is hidden.
                    adImageView.setVisibility(View.GONE);
                }


        }
        // Observers are registered here and unregistered in onPause(), so content changes only reload
        // the list while the fragment is resumed.
        Uri uri =listMode == MODE_CATEGORY? AttendeeContract.ProductContract.buildCategoryUidUri(categoryUid): AttendeeContract.ProductContract.buildExhibitorUidsUri();
        // Changes under the list's own URI, or its descendants, reload the current list.
        contentResolver.registerContentObserver(uri, true, changeObserver);
        // Changes to the notify URI only stop the refresh spinner; see ProductChangeObserver.
        contentResolver.registerContentObserver(AttendeeContract.ProductContract.buildNotifyUri(), true, changeObserver);

    }

    // onPause
    @Override
    public final void onPause() {
        super.onPause();
        // Unset the resumed flag
        resumed = false;
        // refreshLayout is only bound in onActivityCreated, hence the null check.
        if( refreshLayout!=null) {
            refreshLayout.setRefreshing(false);
            refreshLayout.destroyDrawingCache();
            refreshLayout.clearAnimation();
        }
        // The timer is cancelled and nulled so onResume can schedule a fresh one.
        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }
        // Remove the observer that was updating the product list
        contentResolver.unregisterContentObserver(changeObserver);
    }


    // onDestroy
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Unset the resumed flag
        resumed = false;

        // Cancels any background task still held and drops the reference.
        if (activeLoader != null)
        {
            activeLoader.cancel();
            activeLoader = null;
        }

        // The adapter is created in onActivityCreated and is assumed to exist here.
        if (adapter.cursor != null)
        {
            adapter.cursor.close();
        }
        // Usually the same cursor as the adapter's; the isClosed check avoids closing it twice.
        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }
    }

/**
 * Registered in onResume on the list URI and the notify URI; it reloads the list or only stops the
 * refresh spinner.
 */
public final class ProductChangeObserver extends ContentObserver {
    public ProductChangeObserver(final Handler handler)
    {
        super(handler);
    }
    @Override
    public final void onChange (final boolean selfChange)
    {
        // The one-argument form passes a null URI, which reloads the current list.
        this.onChange(selfChange, null);
    }

    @Override
    public final void onChange (final boolean selfChange, final Uri uri)
    {
        // The notify URI only ends the pull-to-refresh spinner. Any other URI, or none, restarts
        // the loader for the current mode, such as -2 after a product change under the category
        // URI.
        if (uri != null && uri.equals(AttendeeContract.ProductContract.buildNotifyUri())){
            refreshLayout.setRefreshing(false);

        }else if(listMode == MODE_CATEGORY)
            loadCursor(-2);
        else
            loadCursor(-1);
    }
}

}
