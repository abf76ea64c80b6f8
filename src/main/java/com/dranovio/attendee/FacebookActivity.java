/*
 * Shows one feed post and its comments, keeping both in the local content provider. On create it
 * reads the post row from the feed table and renders it with FeedViewFactory, fetches the post's
 * comments from the Graph API and writes them and their authors into the comment and user tables
 * in one batch, then notifies the post's comments URI. A loader with id -1 queries that comments
 * URI and builds a CommentsAdapter whenever the result has rows. Posting a comment sends a Graph
 * POST and, on success, upserts the new comment and the current user locally. The comments label
 * then toggles between the post view and the comment list.
 */
package com.dranovio.attendee;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.dranovio.attendee.fragments.FeedFragment;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.ui.WrapContentLinearLayoutManager;
import com.dranovio.attendee.util.FeedViewFactory;
import com.dranovio.csattendee.e685a.R;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivity extends BaseToolbarActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Holds the single post view added once the local feed row is read; hidden while the comment
     * list is shown.
     */
    LinearLayout container;
    NestedScrollView nestedScrollView;
    TextView commentsLabel;
    EditText commentEditText;
    ProgressBar progressBar;

    /**
     * Taken from the FACEBOOK_POST_ID extra; it selects the local feed row, forms the Graph paths
     * for reading and posting comments, and builds the comments URI the loader queries.
     */
    String postId;
    private String userImageUrl;
    private String username;
    private TextView likeButton;
    private TextView bottomCommentButton;
    private TextView shareButton;
    private RecyclerView commentsRecyclerView;
    private LinearLayout commentsLayout;
    private WrapContentLinearLayoutManager commentsLayoutManager;
    /**
     * Starts false and is flipped by each click on the comments label; true means the post
     * container is hidden and the comment list is visible.
     */
    private boolean showingPosts;
    /**
     * Replaced with a new adapter on every load result that has at least one row.
     */
    private CommentsAdapter commentsAdapter;

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_facebook;
    }

    /**
     * Sets up the views, then starts three independent paths: an async read of the post row, a
     * Graph fetch of comments that is stored in the provider, and the comments loader. The click
     * handler for posting is wired between them. Apart from the bolts continuations, none of these
     * paths waits for another.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The post id extra decides whether the screen can show anything; the two other extras are
        // read only when it is present.
        if (getIntent().getExtras().containsKey("FACEBOOK_POST_ID")) {
            postId = getIntent().getStringExtra("FACEBOOK_POST_ID");
            userImageUrl = getIntent().getStringExtra("FACEBOOK_USER_IMAGE_URL");
            username = getIntent().getStringExtra("FacebookUsername");
        } else {
            this.finish();
        }
        container = (LinearLayout) findViewById(R.id.facebook_container);
        likeButton = (TextView) findViewById(R.id.like_button);
        bottomCommentButton = (TextView) findViewById(R.id.bottom_comment_button);
        shareButton = (TextView) findViewById(R.id.share_button);
        commentsRecyclerView = (RecyclerView) findViewById(R.id.comments_recyclerview);
        nestedScrollView = (NestedScrollView) findViewById(R.id.facebook_nested_scrollview);
        commentsLayout = (LinearLayout) findViewById(R.id.comments_layout);
        // The recycler sits inside a NestedScrollView, so it gets the project's
        // WrapContentLinearLayoutManager instead of a plain one.
        commentsLayoutManager = new WrapContentLinearLayoutManager(this);
        commentsRecyclerView.setLayoutManager(commentsLayoutManager);
        commentsLabel = (TextView) findViewById(R.id.comments_label);
        commentEditText = (EditText) findViewById(R.id.comment_edittext);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        nestedScrollView.setNestedScrollingEnabled(false);
        // The app's primary colour is a string parsed by Color.parseColor, which throws
        // IllegalArgumentException if the string is not a colour it understands.
        commentsLabel.setTextColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
        // Queries the feed table for the row whose uid equals postId, using the same projection as
        // the feed list, so the columns read below are available.
        Task<Cursor> cursorTask = new CursorQuery(AttendeeContract.FeedItemContract.CONTENT_URI, FeedFragment.FeedColumns.feedColumns, "uid=?", new String[]{postId}, null).fetch();
        cursorTask.continueWith(new Continuation<Cursor, Object>() {
            @Override
            public Object then(Task<Cursor> task) {
                // isCompleted is also true for faulted or cancelled tasks; in those cases the
                // result is null and the null check below skips rendering.
                if (task.isCompleted()) {
                    Cursor cursor = task.getResult();
                    if (cursor != null) {
                        cursor.moveToFirst();
                        String type = cursor.getString(cursor.getColumnIndex("type"));
                        String message = cursor.getString(cursor.getColumnIndex("message"));
                        String userId = cursor.getString(cursor.getColumnIndex("userId"));
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        Date postedOnDate = new Date(cursor.getLong(cursor.getColumnIndex("createdDate")));
                        String mediaImageUrl = cursor.getString(cursor.getColumnIndex("mediaImageUrl"));
                        // The liked column is stored as an integer, and any positive value counts
                        // as liked.
                        boolean liked = cursor.getInt(cursor.getColumnIndex("liked")) > 0;
                        // Author fields default to empty strings, so the view factory still gets
                        // non-null text when the post has no userId or no matching user row
                        // exists.
                        String username = "";
                        String name = "";
                        String profileImageUrl = "";
                        if (userId != null) {
                            // This user lookup runs synchronously inside the continuation and only
                            // the first matching row is used.
                            Cursor userCursor = AttendeeApp.getAppContext().getContentResolver().query(AttendeeContract.FeedUserContract.CONTENT_URI, new String[]{"username", "name", "profileImageUrl"}, "uid=?", new String[]{userId}, null);
                            if (userCursor != null) {
                                if (userCursor.moveToFirst()) {
                                    username = userCursor.getString(userCursor.getColumnIndex("username"));
                                    name = userCursor.getString(userCursor.getColumnIndex("name"));
                                    profileImageUrl = userCursor.getString(userCursor.getColumnIndex("profileImageUrl"));
                                }
                                userCursor.close();
                            }
                        }
                        // The progress bar is hidden only when a post row was found; if the query
                        // gives no cursor it stays visible.
                        progressBar.setVisibility(View.GONE);
                        container.addView(FeedViewFactory.createFeedView(FacebookActivity.this, postId, username, name, title, message, type, postedOnDate, liked, profileImageUrl, mediaImageUrl, null, null));
                        // Scrolls to the bottom so the newly added post view and the comment area
                        // below it come into view.
                        nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                        cursor.close();
                    }

                }
                return null;
            }
        });
        // Copies postId into a final local so the anonymous Graph callback can capture it.
        final String requestPostId = this.postId;
        // Comments are fetched, and the comments section is made visible, only when a Facebook
        // access token exists.
        if (AccessToken.getCurrentAccessToken() != null) {
            GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(),
                    "/" + requestPostId + "/comments", new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            // A null response is treated as no connectivity and shows a toast; a
                            // response whose JSON body is null falls through silently and stores
                            // nothing.
                            if (response != null) {
                                String postId = requestPostId;
                                JSONObject graphObject = response.getJSONObject();
                                Log.d("FacebookUtils", "Post Id: " + postId);

                                if (graphObject != null) {
                                    ArrayList<ContentValues> commentsList = new ArrayList<>();
                                    ArrayList<ContentValues> feedUsersList = new ArrayList<>();
                                    ArrayList<ContentProviderOperation> batch = new ArrayList<>();
                                    try {
                                        // A missing or non-array "data" entry throws here, and the
                                        // catch at the end skips the whole batch, so no comments
                                        // are written for that response.
                                        JSONArray dataArray = (JSONArray) graphObject.get("data");
                                        if (dataArray.length() > 0) {
                                            // Each comment yields one user row and one comment
                                            // row. "message" is optional and defaults to an empty
                                            // string, but a missing id, created_time or from
                                            // object throws and discards every comment already
                                            // collected for this response.
                                            for (int i = 0; i < dataArray.length(); i++) {
                                                JSONObject dataObject = (JSONObject) dataArray.get(i);
                                                String uid = dataObject.getString("id");
                                                String createdTime = dataObject.getString("created_time");
                                                String comment = dataObject.optString("message", "");
                                                JSONObject fromObject = dataObject.getJSONObject("from");
                                                String name = fromObject.getString("name");
                                                String fromId = fromObject.getString("id");
                                                // The pattern reads the zone offset, so the time is
                                                // interpreted in the zone the server gives.
                                                // For "2016-03-01T12:00:00+0000" the "+0000" is
                                                // applied and 12:00 UTC is stored.
                                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
                                                Date createdDate = new Date();
                                                if (createdTime != null) {
                                                    // A created_time that does not match the pattern
                                                    // throws ParseException, which also aborts the whole
                                                    // response; no comment from it is saved.
                                                    java.util.Date createdDateUtilDate = df.parse(createdTime);
                                                    createdDate = new Date(createdDateUtilDate.getTime());
                                                }
                                                ContentValues feedUserValues = new ContentValues();
                                                feedUserValues.put("uid", fromId);
                                                feedUserValues.put("name", name);
                                                // An author who wrote several comments is added once
                                                // per comment. Existence is checked against the
                                                // table before the batch runs, so every copy of that
                                                // uid gets the same kind of operation.
                                                feedUsersList.add(feedUserValues);
                                                ContentValues commentValues = new ContentValues();
                                                commentValues.put("comment", comment);
                                                commentValues.put("uid", uid);
                                                // The comment is tied to the post through feedId,
                                                // which is the key the comments URI for this post is
                                                // built from.
                                                commentValues.put("feedId", postId);
                                                commentValues.put("createdDate", createdDate.getTime());
                                                commentValues.put("userId", fromId);
                                                commentsList.add(commentValues);
                                            }
                                        }
                                        // For each collected comment, one provider query by uid
                                        // decides between insert and update. For example, a
                                        // comment already stored from an earlier visit becomes an
                                        // update on its item URI, and a new one becomes an insert
                                        // on the base URI.
                                        for (int i = 0; i < commentsList.size(); i++) {
                                            ContentValues values = commentsList.get(i);
                                            Cursor cursor = AttendeeApp.getAppContext().getContentResolver().query(AttendeeContract.FeedCommentContract.CONTENT_URI, new String[]{"uid"}, "uid=?", new String[]{values.getAsString("uid")}, null);
                                            boolean hasExistingRow = false;
                                            if (cursor != null && cursor.getCount() > 0) {
                                                hasExistingRow = true;
                                            }
                                            if (cursor != null) {
                                                cursor.close();
                                            }
                                            if (!hasExistingRow) {
                                                Log.d("FeedsManager-NEW", "Creating comment : " + values.toString());
                                                // Both insert and update URIs are passed through
                                                // appendSyncAdapterFlag, unlike the writes made
                                                // after posting a comment, which use the plain URIs.
                                                batch.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.FeedCommentContract.CONTENT_URI))
                                                        .withValues(values).build());
                                            } else {
                                                Log.d("FeedsManager-NEW", "Updating comment : " + values.toString());
                                                batch.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.FeedCommentContract.buildFeedCommentUri(values.getAsString("uid"))))
                                                        .withValues(values).build());
                                            }
                                        }

                                        // User rows carry only uid and name, so an update here
                                        // sets just those two columns for an existing author.
                                        for (int i = 0; i < feedUsersList.size(); i++) {
                                            ContentValues values = feedUsersList.get(i);
                                            Cursor cursor = AttendeeApp.getAppContext().getContentResolver().query(AttendeeContract.FeedUserContract.CONTENT_URI, new String[]{"uid"}, "uid=?", new String[]{values.getAsString("uid")}, null);
                                            boolean hasExistingRow = false;
                                            if (cursor != null && cursor.getCount() > 0) {
                                                hasExistingRow = true;
                                            }
                                            if (cursor != null) {
                                                cursor.close();
                                            }
                                            if (!hasExistingRow) {
                                                batch.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.FeedUserContract.CONTENT_URI))
                                                        .withValues(values).build());
                                            } else {
                                                batch.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.FeedUserContract.buildFeedUserUri(values.getAsString("uid"))))
                                                        .withValues(values).build());
                                            }
                                        }

                                        try {
                                            // All comment and user operations go to the provider
                                            // in a single applyBatch call. Failures are only
                                            // logged, and the notify below still runs.
                                            AttendeeApp.getAppContext().getContentResolver().applyBatch("com.dranovio.csattendee.e685a", batch);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        } catch (OperationApplicationException e) {
                                            e.printStackTrace();
                                        }
                                        Log.d("FacebookUtils", "saving comments");
                                        batch.clear();
                                        // Notifies the post's comments URI with syncToNetwork
                                        // false, so observers of that URI, such as the loader's
                                        // cursor, can re-query.
                                        AttendeeApp.getAppContext().getContentResolver().notifyChange(AttendeeContract.FeedCommentContract.buildCommentsUri(postId), null, false);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        else {
                                Toast.makeText(FacebookActivity.this, R.string.no_connection_message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).executeAsync();
            // Runs right after the request is queued, not when it returns, so the section appears
            // even before any comments arrive.
            commentsLayout.setVisibility(View.VISIBLE);
        }

        bottomCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is checked, so whitespace-only input counts as empty. The edit
                // text is disabled while posting and is re-enabled on empty input, on a posted
                // comment, and when the response has no JSON body.
                final String comment = commentEditText.getText().toString().trim();
                commentEditText.setEnabled(false);
                if (TextUtils.isEmpty(comment)) {
                    Toast.makeText(FacebookActivity.this, "Please enter a comment", Toast.LENGTH_SHORT).show();
                    commentEditText.setEnabled(true);
                } else {
                    Bundle params = new Bundle();
                    params.putString("message", comment);

                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    // POSTs the text as the "message" parameter to the post's comments edge, using
                    // whatever access token is current at click time.
                    GraphRequest request = new GraphRequest(accessToken,
                            "/" + postId + "/comments", params,
                            HttpMethod.POST, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            JSONObject graphObject = response.getJSONObject();
                            if (graphObject != null) {
                                // Success is recognised by an "id" in the response, which is the
                                // new comment's id and becomes its local uid.
                                if (graphObject.has("id")) {
                                    String uid = null;
                                    try {
                                        uid = graphObject.getString("id");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    final Profile currentUser = Profile.getCurrentProfile();
                                    // The author id comes from the cached Profile when there is
                                    // one, and otherwise from the user id of the token that made
                                    // the request.
                                    final String currentUserId = currentUser != null ? currentUser.getId() : response.getRequest().getAccessToken().getUserId();
                                    final ContentValues userValues = new ContentValues();
                                    userValues.put("uid", currentUserId);
                                    // Without a Profile the user row holds only the uid, so an
                                    // existing name is left unchanged by the update below.
                                    if (currentUser != null) {
                                        userValues.put("name", currentUser.getName());
                                    }

                                    final String commentUid = uid;
                                    final ContentValues commentValues = new ContentValues();
                                    commentValues.put("comment", comment);
                                    commentValues.put("uid", uid);
                                    commentValues.put("feedId", postId);
                                    // The local creation time is used, not a server timestamp, so
                                    // the comment sorts and shows its age by the device clock.
                                    commentValues.put("createdDate", System.currentTimeMillis());
                                    commentValues.put("userId", currentUserId);
                                    // Asynchronously checks whether this comment uid is already
                                    // stored, then updates or inserts it through the plain comment
                                    // URI. The cursor is closed after the write.
                                    new CursorQuery(AttendeeContract.FeedCommentContract.CONTENT_URI, null, "uid=?", new String[]{uid}, null).fetch().continueWith(new Continuation<Cursor, Object>() {
                                        @Override
                                        public Object then(Task<Cursor> t) {
                                            if (t.isCompleted()) {
                                                Cursor cursor = t.getResult();
                                                if (cursor != null) {
                                                    if (cursor.getCount() > 0) {
                                                        AttendeeApp.getAppContext().getContentResolver().update(AttendeeContract.FeedCommentContract.CONTENT_URI, commentValues, "uid=?", new String[]{commentUid});
                                                    } else {
                                                        AttendeeApp.getAppContext().getContentResolver().insert(AttendeeContract.FeedCommentContract.CONTENT_URI, commentValues);
                                                    }
                                                    cursor.close();
                                                }
                                            }
                                            return null;
                                        }
                                    });

                                    // Same upsert for the current user, keyed by the user id
                                    // chosen above.
                                    new CursorQuery(AttendeeContract.FeedUserContract.CONTENT_URI, null, "uid=?", new String[]{currentUserId}, null).fetch().continueWith(new Continuation<Cursor, Object>() {
                                        @Override
                                        public Object then(Task<Cursor> task) {
                                            if (task.isCompleted()) {
                                                Cursor cursor = task.getResult();
                                                if (cursor != null) {
                                                    if (cursor.getCount() > 0) {
                                                        AttendeeApp.getAppContext().getContentResolver().update(AttendeeContract.FeedUserContract.CONTENT_URI, userValues, "uid=?", new String[]{currentUserId});
                                                    } else {
                                                        AttendeeApp.getAppContext().getContentResolver().insert(AttendeeContract.FeedUserContract.CONTENT_URI, userValues);
                                                    }
                                                    cursor.close();
                                                }
                                            }
                                            return null;
                                        }
                                    });
                                    // Notifies the comments URI right after starting both upserts,
                                    // without waiting for their tasks.
                                    AttendeeApp.getAppContext().getContentResolver().notifyChange(AttendeeContract.FeedCommentContract.buildCommentsUri(postId), null);
                                    commentsLabel.setVisibility(ViewGroup.VISIBLE);
                                    Toast.makeText(FacebookActivity.this, "Comment Posted!", Toast.LENGTH_SHORT).show();
                                    commentEditText.setText("");
                                    commentEditText.setEnabled(true);
                                    // Attaches the toggle to the comments label so the user can
                                    // switch to the list that now includes the new comment.
                                    toggleCommentsView();
                                }
                            } else {
                                Toast.makeText(FacebookActivity.this, "Unable to post a comment. Please try again", Toast.LENGTH_SHORT).show();
                                commentEditText.setEnabled(true);
                            }
                        }
                    });
                    request.executeAsync();
                }
            }
        });

        // Loader id -1 is the comments loader. It is initialised when none exists or it was reset;
        // otherwise it is restarted so the comment query runs again.
        Loader<Cursor> cursorLoader = getSupportLoaderManager().getLoader(-1);
        if (cursorLoader == null || cursorLoader.isReset()) {
            getSupportLoaderManager().initLoader(-1, null, this);
        } else {
            getSupportLoaderManager().restartLoader(-1, null, this);
        }

    }

    /**
     * Up/home closes the screen. The method returns true for every item, so no menu item reaches
     * the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }


    /**
     * Installs a click listener on the comments label, replacing any earlier one. The toggle state
     * lives in showingPosts, so it carries over between calls. For example, the first click sets
     * it true, hides the post, shows the comment list and changes the label to the show-posts
     * text; a second click reverses all three.
     */
    final void toggleCommentsView() {
        commentsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showingPosts = !showingPosts;
                if (showingPosts) {
                    container.setVisibility(View.GONE);
                    commentsLabel.setText(R.string.show_posts_label);
                    commentsRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    container.setVisibility(View.VISIBLE);
                    commentsLabel.setText(R.string.show_comments_label);
                    commentsRecyclerView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Reuses the feed row layout for a comment row and caches its views by id. The adapter hides
     * the three images and uses the title, description and username text views for name, comment
     * and age.
     */
    static final class CommentViewHolder extends RecyclerView.ViewHolder {

        public View rowView;
        private TextView titleTextView;
        private TextView descriptionTextView;
        private TextView usernameTextView;
        private ImageView typeImageView;
        private ImageView userImageView;
        private ImageView postImageView;


        public CommentViewHolder(View view) {
            super(view);
            rowView = view;
            typeImageView = (ImageView) view.findViewById(R.id.feed_type_imageview);
            userImageView = (ImageView) view.findViewById(R.id.feed_user_imageview);
            titleTextView = (TextView) view.findViewById(R.id.feed_title_textview);
            descriptionTextView = (TextView) view.findViewById(R.id.feed_desc_textview);
            usernameTextView = (TextView) view.findViewById(R.id.feed_username_textview);
            postImageView = (ImageView) view.findViewById(R.id.feed_post_imageView);
        }
    }

    /**
     * Adapts the loader's comment cursor to the recycler. It reads rows by moving the shared
     * cursor to each bound position. It is only constructed in onLoadFinished with a non-null
     * cursor that has rows.
     */
    private final class CommentsAdapter extends RecyclerView.Adapter {
        private Cursor cursor;

        public CommentsAdapter(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public final int getItemCount() {
            return this.cursor.getCount();
        }

        /**
         * Ids are simply positions, so they are not stable across reloads that change row order.
         */
        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_layout, parent, false);
            return new CommentViewHolder(rowView);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CommentViewHolder uiHolder = (CommentViewHolder) holder;
            uiHolder.typeImageView.setVisibility(View.GONE);
            uiHolder.userImageView.setVisibility(View.GONE);
            uiHolder.postImageView.setVisibility(View.GONE);
            // The cursor must include a "name" column next to the comment columns; the comments
            // URI query is expected to supply the author's name with each comment.
            cursor.moveToPosition(position);
            uiHolder.titleTextView.setText(cursor.getString(cursor.getColumnIndex("name")));
            uiHolder.descriptionTextView.setText(cursor.getString(cursor.getColumnIndex("comment")));
            long createdDateTimestamp = cursor.getLong(cursor.getColumnIndex("createdDate"));
            // Relative time with day resolution: a comment from earlier today shows as the
            // current-day label, and one from two days ago shows as "2 days ago". The result goes
            // into the view the layout calls username.
            CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(createdDateTimestamp, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS);
            uiHolder.usernameTextView.setText(timeAgo.toString());

        }
    }

    /**
     * Only loader id -1 is handled. It queries the post's comments URI with every column, and it
     * gives no loader when postId is null.
     */
    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == -1) {
            return postId != null ? new CursorLoader(FacebookActivity.this, AttendeeContract.FeedCommentContract.buildCommentsUri(postId),
                    null, null, null, null) : null;
        }
        return null;
    }

    /**
     * Each non-empty result gets a fresh adapter, the toggle listener and a scroll to the bottom.
     * An empty cursor leaves the current views as they were, and a null cursor hides both the
     * label and the list. dumpCursor writes every row to the log.
     */
    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Cursor cursor = data;
        if (cursor != null) {
            DatabaseUtils.dumpCursor(cursor);
            if (cursor.getCount() > 0) {
                commentsLabel.setVisibility(ViewGroup.VISIBLE);
                commentsAdapter = new CommentsAdapter(cursor);
                commentsRecyclerView.setAdapter(commentsAdapter);
                toggleCommentsView();
                nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);

            }
        } else {
            commentsLabel.setVisibility(View.GONE);
            commentsRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing to release here; the adapter keeps its cursor reference.
     */
    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {

    }
}
