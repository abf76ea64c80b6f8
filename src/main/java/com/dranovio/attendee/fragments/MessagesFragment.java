/*
 * Shows broadcast messages from a content provider in a list, with two action-bar list-navigation
 * entries (current and archived), pull-to-refresh from the web, and a rotating sponsor banner. A
 * CursorLoader with id -1 queries by the static archiveMode, and onLoadFinished stores the result
 * in the shared messages cursor. MessageAdapter reads that cursor by row position for its count,
 * its rows and the uid lookups done on swipe and tap. A long left swipe writes the flipped
 * archived flag through applyBatch and notifies the content URI, so the loader runs its query
 * again. onActivityCreated must run before a load finishes because it creates the adapter, and
 * onResume and onPause start and stop the banner timer and restore and save the scroll position.
 */
package com.dranovio.attendee.fragments;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.AdBanner;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.MessageViewActivity;
import com.dranovio.attendee.SettingsActivity;
import com.dranovio.attendee.SponsorManager;
import com.dranovio.attendee.TimeUtils;
import com.dranovio.attendee.provider.AttendeeContract.BroadcastMessageContract;
import com.dranovio.attendee.sync2.BroadcastMessageWebAction;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.BackgroundTask;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;
import com.dranovio.attendee.model2.ResultListener;
import com.dranovio.attendee.model2.ServiceRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public final class MessagesFragment extends android.support.v4.app.Fragment implements
		android.support.v4.app.LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener, android.support.v7.app.ActionBar.OnNavigationListener, ResultListener {

	/**
	 * Because this is false, onCreateLoader appends " DESC " to the sort, so the newest messages
	 * come first.
	 */
	private static final Boolean sortAscending = false;
	/**
	 * Batch buffer for archive updates; the swipe handler adds one update and clears the list
	 * after applyBatch, so it is empty between swipes.
	 */
	ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();
	ImageView adImageView = null;
	/**
	 * Built in onResume and posted to the UI thread by the timer task; onPause sets it to null.
	 */
	Runnable bannerRunnable = null;
	private Timer bannerTimer;
	private String param1Value;
	private String param2Value;
	private ListView listView;
	private MessageAdapter adapter;
	private SwipeRefreshLayout refreshLayout;
	private ProgressBar progressBar;
	/**
	 * Together with savedTop, captured in onPause and passed to setSelectionFromTop in onResume to
	 * restore the scroll offset.
	 */
	private int savedPosition = 0;
	/**
	 * Cursor from the latest load; getCount, getView and the swipe and tap handlers all move it to
	 * a row position to read data.
	 */
	Cursor messages;
	ContentResolver resolver;
	protected AdBanner advert;

	/**
	 * Static, so every instance sees the same value: 1 shows archived messages and any other value
	 * shows unarchived ones. It also picks the row's action label and the flag value written on
	 * swipe.
	 */
	public static int archiveMode = 0;

	/**
	 * Calls initLoader when no loader exists yet or it has been reset, and otherwise
	 * restartLoader, so the query runs again with the current archiveMode; nothing happens while
	 * the activity is finishing.
	 */
	private void restartLoader() {

		if (!getActivity().isFinishing()) {
			android.support.v4.content.Loader loader = getLoaderManager().getLoader(-1);
			if (loader == null || loader.isReset()) {
				getLoaderManager().initLoader(-1, null, this);
			} else {
				getLoaderManager().restartLoader(-1, null, this);
			}
		}

	}

	/**
	 * Shows the current advert's image when there is one and the fragment is attached, and
	 * otherwise hides the banner view.
	 */
	void updateAdBanner() {

		if (advert != null && getActivity()!= null) {
		
			adImageView.setVisibility(View.VISIBLE);
			ImageLoader.loadImage(advert.imageUrl, adImageView);

		} else {
			adImageView.setVisibility(View.GONE);
		}

	}

	/**
	 * The label is looked up in the activity's view hierarchy and is visible only for a count of
	 * 0.
	 */
	private void updateEmptyLabel(int count) {

		TextView emptyLabel = (TextView) getActivity().findViewById(
				R.id.no_messages_label);

		if (count == 0) {
			emptyLabel.setVisibility(View.VISIBLE);
		} else {
			emptyLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Only id -1 builds a loader; any other id returns null. For example, archiveMode 1 gives the
	 * selection " archived=1 " and mode 0 gives " archived=0 ", both sorted "dateTime DESC ".
	 */
	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

		android.support.v4.content.CursorLoader result = null;

		switch (id) {
		case -1:

			String sortOrder = "dateTime";
			if (sortAscending == false) {
				sortOrder += " DESC ";

			}

			String selection;
			switch (archiveMode) {
			case 1:
				selection = " archived=1 ";
				break;
			default:
				selection = " archived=0 ";
				break;
			}

			// The selection has no placeholders, so an empty argument array is passed.
			result = new android.support.v4.content.CursorLoader(getActivity(), BroadcastMessageContract.CONTENT_URI,
					BroadcastMessageContract.PROJECTION, selection,
					new String[] {}, sortOrder);
			break;

		}

		return result;
	}


	/**
	 * Only inflates the layout and keeps view references; the adapter and listeners are attached
	 * later in onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View myView = inflater.inflate(R.layout.messages,
				container, false);

		listView = (ListView) myView
				.findViewById(R.id.messages_list_view);

		adImageView = (ImageView) myView
				.findViewById(R.id.ad_imageview);


		progressBar = (ProgressBar) myView.findViewById(R.id.progress_messages);
		refreshLayout = (SwipeRefreshLayout) myView
				.findViewById(R.id.messagesRefreshLayout);

		
		return myView;
	}

	public void onRefreshData() {
	};

	/**
	 * Reads the optional param1 and param2 arguments and takes the resolver from the application
	 * context, which the swipe handler uses for archive updates.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			param1Value = getArguments().getString("param1");
			param2Value = getArguments().getString("param2");
			
		}
		resolver = AttendeeApp.getAppContext().getContentResolver();
		
		// Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	/**
	 * Replaces messages with the new cursor and refreshes the adapter, whose notifyDataSetChanged
	 * also updates the empty label; a null cursor keeps the previous data.
	 */
	@Override
	public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
	
		Cursor data_cursor = (Cursor) data;
		if (loader.getId() == -1) {

			if (data_cursor != null) {
				messages = data_cursor;
				Log.e("Messages", "*****************" +messages.getCount());
				 adapter.notifyDataSetChanged();
				
			}
		}

	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader) {
	}

	/**
	 * The settings item is made visible only for a logged-in user; otherwise it keeps the
	 * visibility set by the menu resource.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	
		super.onPrepareOptionsMenu(menu);
		if (AttendeeApp.isLoggedIn()) {
			MenuItem item = menu
					.findItem(R.id.settings_menu_item);
			item.setVisible(true);
		}
	}

	@Override
	public void onComplete(ServiceRequest request) {
	
	}

	/**
	 * Opens settings for the settings item and reports every item as handled, including ones not
	 * matched.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.settings_menu_item:
			startActivity(new Intent(getContext(), SettingsActivity.class));
			break;

		}
		return true;
	}

	/**
	 * Restores standard navigation and the toolbar title text, undoing what onActivityCreated
	 * changed on the host activity.
	 */
	@Override
	public void onDetach() {
		
		if (getActivity() != null) {

			// standard navigation mode
			((HomeActivity) getActivity()).getSupportActionBar()
					.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
			HomeActivity activity = (HomeActivity) getActivity();
			if (activity.getSupportActionBar() != null) {
				activity.toolbarTextView.setVisibility(View.VISIBLE);
			}

		}

		super.onDetach();
	}

	/**
	 * Position 0 ("Messages") and 1 ("Archived") map directly onto archiveMode. Opening the
	 * archived list also sends an analytics screen, then the query is run again for the new mode.
	 */
	@Override
	public boolean onNavigationItemSelected(int position, long itemId) {
	
		archiveMode = position;

		if (position == 1) {
			Context context = AttendeeApp.getAppContext();
			AnalyticsHelper.sendScreen(AnalyticsHelper.getTracker(context), context.getString(R.string.archived_messages_screen));
		}
		restartLoader();
		
		return false;
	}

	/**
	 * Sends the DISPLAY_NAME argument as the analytics screen name when present, otherwise
	 * "Messages".
	 */
	@Override
	public void onStart() {

		if (getArguments() != null
				&& getArguments().getString("DISPLAY_NAME") != null) {
			AnalyticsEvents.sendScreenName(getArguments()
					.getString("DISPLAY_NAME"));
		} else {
			AnalyticsEvents.sendScreenName("Messages");
		}

		super.onStart();

	}

	/**
	 * Casts the host to HomeActivity, so it must be one. Switches its action bar to list
	 * navigation with this fragment as the callback, then builds the adapter, hooks refresh and
	 * scroll, and finally starts the loader.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	
		super.onActivityCreated(savedInstanceState);

		// list navigation mode
		((HomeActivity) getActivity()).getSupportActionBar().setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_LIST);
		HomeActivity activity = (HomeActivity) getActivity();
		if (activity.getSupportActionBar() != null) {
			activity.toolbarTextView.setVisibility(View.GONE);
		}

		// The order of these entries must match the archiveMode values: index 0 for current and
		// index 1 for archived.
		ArrayList<String> messageTabsList = new ArrayList<String>();
		messageTabsList.add("Messages");
		messageTabsList.add("Archived");

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				getContext(), R.layout.text_view, R.id.text1, messageTabsList);
		((HomeActivity) getActivity()).getSupportActionBar().setListNavigationCallbacks(spinnerArrayAdapter,
				MessagesFragment.this);

		adapter = new MessageAdapter(getContext());

		listView.setAdapter(adapter);

		// Gives the swipe listeners the list so they can stop it from intercepting touches during
		// a horizontal drag.
		adapter.listView = listView;

		refreshLayout.setOnRefreshListener(this);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(android.widget.AbsListView view,
					int firstVisibleItem, int visibleItemCount, int totalItemCount) {


			}

			// Pull-to-refresh is enabled only when the first child's top is at or below 0 or the
			// list is empty. For example, a top row scrolled to -40 disables it, so a downward
			// drag scrolls the list instead.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int topRowVerticalPosition = (view == null || view
						.getChildCount() == 0) ? 0 : view.getChildAt(0)
						.getTop();

				refreshLayout.setEnabled(topRowVerticalPosition >= 0);
					
			}

		});

		restartLoader();

	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {

		super.onSaveInstanceState(bundle);

	}

	/**
	 * Row views cached as the row's tag. subjectColors keeps the layout's original subject colours
	 * so unread rows can restore them after the row was recycled from a read one.
	 */
	final class ViewHolder {

		View rootView;
		RelativeLayout parentLayout;
		LinearLayout messageLayout;
		RelativeLayout archiveLayout;
		ImageView archiveIcon;
		TextView dateView = null;
		TextView subjectView = null;
		TextView previewView = null;
		TextView archiveText = null;
		ColorStateList subjectColors = null;

	}

	/**
	 * The ArrayAdapter base is used only for row recycling; no items are added to it, and getCount
	 * and getView read the messages cursor instead.
	 */
	public final class MessageAdapter extends ArrayAdapter<ViewHolder> {
		private LayoutInflater inflater;
		ListView listView;
		private int layoutResId = R.layout.messages_slide_row;

		public MessageAdapter(Context context) {

			super(context, R.layout.messages_slide_row);

			inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

		}

		/**
		 * One listener per bound row, holding that row's position. Drags move the message layout
		 * left, a release more than 300 px to the left collapses the row and flips its archived
		 * flag, and a release within 5 px opens the message.
		 */
		public final class SwipeTouchListener implements View.OnTouchListener {

			private float downX;
			private float upX;
			private boolean scrolling = false;
			private ViewHolder holder;
			int position;

			public SwipeTouchListener(ViewHolder holder, int position) {
				super();
				
				this.holder = holder;
				this.position = position;
				
			}

			/**
			 * Only zero or negative offsets are applied, as an equal negative left margin and
			 * positive right margin so the layout keeps its width. For example, -120 gives left
			 * -120 and right 120, and positive values are ignored so the row cannot be dragged
			 * right.
			 */
			private void setSwipeOffset(int deltaX) {
				
				if (deltaX <= 0) {
	    			LinearLayout messageLayout = holder.messageLayout;
				    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messageLayout
				    		.getLayoutParams();
				
					{
						params.rightMargin = -deltaX;
						params.leftMargin = deltaX;
											
					}
	
					messageLayout.setLayoutParams(params);
				}
			}

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final float threshold = 300;
				final int duration = 200;
				
				switch (event.getAction()) {
				// Returning true here is what makes the listener receive the later move and up
				// events.
				case MotionEvent.ACTION_DOWN: {
					downX = event.getX();
					
					return true;
				}
				case MotionEvent.ACTION_CANCEL: {
					setSwipeOffset(0);
					scrolling = false;
					return false;
				}
				case MotionEvent.ACTION_UP: {
					upX = event.getX();
					float deltaX = upX - downX;

					// deltaX is up minus down, so a left swipe is negative. For example, down at
					// 500 and up at 150 gives -350, beyond the 300 threshold, so the row is
					// archived; right swipes never trigger this.
					if (Math.abs(deltaX) > threshold && deltaX < 0) {
						
						{	
							final View myView = holder.rootView;
					
							// The height is captured before animating, and each frame shrinks it
							// linearly to 0 over the 200 ms duration.
							final int initialHeight = myView.getMeasuredHeight();
	
							Animation collapseAnimation = new Animation() {
								@Override
								protected void applyTransformation(
										float interpolatedTime,
										Transformation t) {
	
									myView.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
									myView.requestLayout();
	
								}
	
								@Override
								public boolean willChangeBounds() {
									return true;
								}
							};
	
							collapseAnimation
									.setAnimationListener(new Animation.AnimationListener() {
	
										@Override
										public void onAnimationEnd(Animation arg0) {
										
											// The analytics label follows the mode: archiving from
											// the current list, unarchiving from the archived one.
											if (archiveMode == 0) {
												Context context = AttendeeApp.getAppContext();
												AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.messages_category), 
														context.getString(R.string.swipe_action), context.getString(R.string.archive_message));
												
											}
											else {
												Context context = AttendeeApp.getAppContext();
												AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.messages_category), 
														context.getString(R.string.swipe_action), context.getString(R.string.unarchive_message));										
												
											}
												
											// Reads the uid at the row's position when the
											// animation ends and writes archived as true in mode 0
											// and false otherwise, which moves the message to the
											// other list.
											if (messages.moveToPosition(position)) {
												String uid = messages.getString(messages.getColumnIndex("uid"));
												ContentValues updateValues = new ContentValues();
												updateValues.put("archived", archiveMode == 0 ? true : false);
												
												pendingOperations.add(ContentProviderOperation.newUpdate(BroadcastMessageContract.buildUidUri(uid)).withValues(updateValues).build());
												// The batch is cleared even after a failure, and
												// notifyChange on the content URI makes the loader
												// query again so the row leaves this list.
												if (pendingOperations.size() > 0) {
													try {
														resolver.applyBatch("com.dranovio.csattendee.e685a",
																pendingOperations);

														} catch (RemoteException | OperationApplicationException exception) {
															exception.printStackTrace();
														}
														pendingOperations.clear();
														resolver.notifyChange(BroadcastMessageContract.CONTENT_URI, null, false);
														
												 }
											}

											Toast.makeText(getContext(), "Message " + (archiveMode == 0 ?  "archived" : "unarchived"), Toast.LENGTH_SHORT).show();
											// Rows are bound again, and getView resets the
											// collapsed height to WRAP_CONTENT on recycled rows.
											MessageAdapter.this.notifyDataSetChanged();
											}

										@Override
										public void onAnimationRepeat(
												Animation arg0) {
										
										}

										@Override
										public void onAnimationStart(
												Animation arg0) {
									
										}

									});
	
							collapseAnimation.setDuration(duration);
	
							myView.startAnimation(collapseAnimation);
						}
					} else {
						setSwipeOffset(0);
						
					}
		
					// A release within 5 px of the press counts as a tap and opens the message
					// screen with the row's uid. The offset was already reset to 0 by the branch
					// above.
					if (Math.abs(deltaX) < 5) {
	
						Intent intent = new Intent(getContext(),
								MessageViewActivity.class);
						Log.e("Messages", "*****position*******" + position);
						if (messages.moveToPosition(position)) {
							String uid = messages.getString(messages.getColumnIndex("uid"));
							intent.putExtra("uid", uid);
							Log.e("Messages", "*****position*******" + uid);
							
							refreshLayout.setRefreshing(false);
							
							startActivity(intent);
						}
	
					}
	
					// Lets the list intercept touches again so vertical scrolling works after a
					// swipe.
					if (listView != null) {
						listView.requestDisallowInterceptTouchEvent(false);
						scrolling  = false;
					}
	
					return true;
				}
	
				// Here deltaX is down minus up, so it is positive for a leftward drag. Past 30 px
				// the list is told once to stop intercepting, and the offset -deltaX makes the row
				// follow the finger, while rightward drags give a positive offset that is ignored.
				case MotionEvent.ACTION_MOVE: {
				
				
					upX = event.getX();
					float deltaX = downX - upX;
				
					// Only trigger swipe if action move is after a certain threshold
					if (Math.abs(deltaX) >  30 && listView != null && scrolling == false) {
						listView.requestDisallowInterceptTouchEvent(true);
						scrolling = true;
					}
				
					setSwipeOffset(-(int)deltaX);

					return true;
				}
			
				}

				return true;
			}
		}

		/**
		 * Reuses the recycled row and its holder tag, then binds the cursor row at this position.
		 * Margins and height are reset first because a swipe may have left the recycled row offset
		 * or collapsed.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			View row = convertView;
			if (row == null) {
				row = inflater.inflate(layoutResId, null);

			}
			Object tag = row.getTag();

			if (tag != null && tag instanceof ViewHolder) {
				holder = (ViewHolder) tag;
			} else {

				holder = new ViewHolder();

				holder.rootView = row;
				holder.parentLayout = (RelativeLayout) row
						.findViewById(R.id.message_parent_layout);
				holder.messageLayout = (LinearLayout) row
						.findViewById(R.id.messagesLayout);
				holder.archiveLayout = (RelativeLayout) row
						.findViewById(R.id.archiveLayout);
			
				holder.dateView = (TextView) row
						.findViewById(R.id.messageDate_TextView);
				holder.subjectView = (TextView) row
						.findViewById(R.id.messageSubject_TextView);
				holder.previewView = (TextView) row
						.findViewById(R.id.messagePreview_TextView);
				holder.archiveText = (TextView) row
						.findViewById(R.id.archiveTextView);
				holder.archiveIcon = (ImageView) row
						.findViewById(R.id.archiveIconImageView);
				
				holder.subjectColors = holder.subjectView.getTextColors();
				row.setTag(holder);

			}
				
			if (messages.moveToPosition(position)) {

				int read = messages.getInt(messages.getColumnIndex("read"));
				int prox = messages.getInt(messages.getColumnIndex("proximity"));
				String subject = messages.getString(messages.getColumnIndex("subject"));
				String body = messages.getString(messages.getColumnIndex("body"));
				long timeStamp = messages.getLong(messages.getColumnIndex("dateTime"));
				
				LinearLayout messageLayout = holder.messageLayout;
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageLayout.getLayoutParams();
					
				layoutParams.rightMargin = 0;
				layoutParams.leftMargin = 0;
				messageLayout.setLayoutParams(layoutParams);
				ViewGroup.LayoutParams rowParams = holder.rootView.getLayoutParams();
				if (rowParams != null) {
					rowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
					
				Date date = new Date(timeStamp);
				// The two-digit day ends the formatted text. With US three-letter months the text
				// is 11 characters long, so the bold, 3.2 times larger spans below cover indices 9
				// to 11.
				SimpleDateFormat dateFormat = new SimpleDateFormat("MMM yyyy\ndd", Locale.US);
					
				String dateTimeFormated = dateFormat.format(date);
				StringBuilder rawDateTime = new StringBuilder(dateTimeFormated);
				rawDateTime.append("\n");
					
				// Rows with proximity 0 get TimeUtils.formatTime; others get a fixed "h:mm a" US
				// time.
				if (prox == 0) {
					rawDateTime.append(TimeUtils.formatTime(AttendeeApp.getAppContext(), timeStamp));
				} else {
						
					SimpleDateFormat difftimeFormat = new SimpleDateFormat("h:mm a", Locale.US);
					rawDateTime.append(difftimeFormat
						.format(date));
						
				}
				
							
				SpannableString dateString = new SpannableString(rawDateTime);
				
				dateString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 
							dateTimeFormated.length()- 2, dateTimeFormated.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				dateString.setSpan(new RelativeSizeSpan(3.2f), dateTimeFormated.length()- 2, 
							dateTimeFormated.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.dateView.setText(dateString);
				
				// The HTML body is reduced to plain text and cut to its first 100 characters for
				// the preview.
				String previewStr = Html.fromHtml(body).toString();
				
				if (previewStr.length() > 100) {
					previewStr = previewStr.substring(0, 100);
				} 
				
				holder.previewView.setText(previewStr);		
				holder.subjectView.setText(subject);
				
				// The icon and label show what a swipe does in the current mode: archive in the
				// current list, unarchive in the archived one.
				holder.archiveIcon.setImageResource(archiveMode == 0 ? R.drawable.icon_actionbar_delete_off : R.drawable.icon_actionbar_add_to_exhibitor_off);
				holder.archiveText.setText(archiveMode == 0 ?  "Archive" : "Unarchive");
				
				// Read rows (read == 1) get a gray background and gray subject; unread rows get
				// white and the saved original subject colours.
				if (read == 1) {
					holder.messageLayout.setBackgroundColor(getResources().getColor(
							R.color.message_read_gray));
					holder.subjectView.setTextColor(getResources().getColor(
							R.color.message_text_gray));

				}
				else {
					holder.messageLayout.setBackgroundColor(getResources().getColor(
							R.color.white));
					holder.subjectView.setTextColor(holder.subjectColors);
					
				}
					
				// The parent layout revealed behind the swiped message uses the app's primary
				// colour string.
				holder.parentLayout.setBackgroundColor(Color
							.parseColor(AttendeeApp.getPrimaryColor()));

				// A new listener on each bind keeps its position matched to the row it now shows.
				row.setOnTouchListener(new SwipeTouchListener(holder, position));

			}

			return row;
	
		}

		/**
		 * Also updates the empty label, so each data refresh keeps the label in step with the
		 * cursor count.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

			updateEmptyLabel(messages != null ? messages.getCount() : 0);
		}

		/**
		 * 0 until the first load has delivered a cursor.
		 */
		@Override
		public int getCount() {

			return messages != null ? messages.getCount() : 0;

		}

	}

	@Override
	public void onRefresh() {
	
		// executeOnExecutor exists from HONEYCOMB onward and is used to run the task on
		// BackgroundTask.THREAD_POOL_EXECUTOR. Older versions fall back to execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			new BroadcastTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR,
					(Object[])null);
		} else {

			new BroadcastTask().execute((Object[]) null);
		}

	}

	/**
	 * Landscape centres the banner image inside the view; portrait stretches it with FIT_XY.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
			   adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) 
			   adImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			  
	}

	/**
	 * Takes the next sponsor. With more than one sponsor, a timer starts at once and repeats every
	 * banner_rotation_duration; it posts through adImageView because TimerTask runs off the UI
	 * thread. A single sponsor is shown once, and with none the banner is hidden.
	 */
	@Override
	public void onResume() {
		
		super.onResume();
		
	
		advert = SponsorManager.getInstance().nextSponsor();
	
		if (advert != null) {
		
			bannerRunnable = new Runnable() {
				public void run() {
					advert = SponsorManager.getInstance().nextSponsor();
					updateAdBanner();

				}
			};

			TimerTask task = new TimerTask() {
				public void run() {
					adImageView.post(bannerRunnable);
			

				}
			};		
		
			if (SponsorManager.getInstance().getSponsorCount() > 1) {
				// The null check keeps a second timer from being started while one is already
				// running.
				if (bannerTimer == null) {
					bannerTimer = new Timer();
					bannerTimer.schedule(
							task,
							0,
							getResources().getInteger(
									R.integer.banner_rotation_duration));
					updateAdBanner();
				}
			} else {
				updateAdBanner();
			}
		} else {

			adImageView.setVisibility(View.GONE);
		}

		adapter.notifyDataSetChanged();

		// The progress indicator replaces the list only when the network is available, the user is
		// logged in, there are no messages and isMessagesLoaded() is false. In every other case the
		// list and refresh are enabled.
		if (AttendeeApp.isNetworkAvailable()
				&& (messages != null ? messages.getCount() : 0) == 0
				&& AttendeeApp.isLoggedIn()
				&& (AttendeeApp.isLoggedIn()
						&& !BroadcastMessageWebAction.isMessagesLoaded() )) {

			getActivity().setProgressBarVisibility(true);

			refreshLayout.setEnabled(false);

		} else {
			updateEmptyLabel(messages != null ? messages.getCount() : 0);

			// Restores the scroll position and pixel offset saved by onPause.
			listView.setSelectionFromTop(savedPosition, savedTop);
		
			progressBar.setVisibility(View.GONE);

			refreshLayout.setEnabled(true);

			getActivity().setProgressBarVisibility(false);

		}

	}

	private int savedTop = 0;
	
	
	@Override
	public void onPause() {

		// Nulling bannerTimer lets the next onResume() call schedule a new timer, since onResume() only creates
		// one when bannerTimer is null.
		bannerRunnable = null;

		if (bannerTimer != null) {
		
			bannerTimer.cancel();
			bannerTimer = null;
			
		}

		// Saved so that onResume() can restore the scroll position with setSelectionFromTop.
		savedPosition = listView.getFirstVisiblePosition();

		// The top offset of the first visible child in pixels, or 0 when the list shows no rows.
		View v = listView.getChildAt(0);
		savedTop = (v == null) ? 0 : v.getTop();
		super.onPause();

		// Stops any running refresh spinner so it is not left showing when the fragment returns.
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
			refreshLayout.destroyDrawingCache();
			refreshLayout.clearAnimation();
			
		}
	
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
	}
	
	public static void noop() {};
	
	/**
	 * Runs BroadcastMessageWebAction.sendSync off the UI thread with this fragment as its listener
	 * and returns true. onPostExecute then stops the refresh spinner and casts that result to
	 * Boolean.
	 */
	private final class BroadcastTask extends
			BackgroundTask {

		@Override
		protected Object doInBackground(Object[] params) {

			BroadcastMessageWebAction broadcastMessageWebAction = new BroadcastMessageWebAction();
			broadcastMessageWebAction.listener = MessagesFragment.this;
			broadcastMessageWebAction.sendSync();
			
			// Progress updates go to onProgressUpdate, which only calls noop.
			publishProgress(new String[] {"broadcastMsgFromShow.jsp"}); 
			return true;

		}

		@Override
		protected void onProgressUpdate(Object[] params) {

			noop();
		}

		@Override
		protected void onPostExecute(Object result) {

			refreshLayout.setRefreshing(false);
			Boolean webResult = (Boolean) result;
			super.onPostExecute(webResult);
		}

	}
	
}
