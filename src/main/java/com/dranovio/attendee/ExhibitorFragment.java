/*
 * Shows the event's exhibitors in an indexed RecyclerView fed by two CursorLoaders. Loader -1
 * queries exhibitors with a selection built from the flag booleans, selectedUidList, filterClause
 * and the search text. Loader -2 loads banner filter masters and only refreshes the options menu.
 * Filters chosen in FilterActivity come back through onActivityResult as bubbles, flags and a
 * quoted uid list; removing a bubble in onSelect rebuilds that state and restarts loader -1. The
 * card's appointment action runs a date, then time, then duration dialog chain that ends in
 * saveAppointment and insertAppointment, while a sponsor banner rotates on a Timer during the
 * resumed state.
 */
package com.dranovio.attendee;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.model.ScreenConfig;
import com.dranovio.attendee.model.Section;
import com.dranovio.attendee.sync2.WebServiceBase;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync.GenericAccountService;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.ui.BoundedDatePickerDialog;
import com.dranovio.attendee.ui.BoundedTimePickerDialog;
import com.dranovio.attendee.ui.ItemLabels;
import com.dranovio.attendee.ui.BubbleAdapter;
import com.dranovio.attendee.ui.BubbleItemAdapter;
import com.dranovio.attendee.ui.BubbleView;
import com.dranovio.attendee.ui.CardActionLayout;
import com.dranovio.attendee.ui.ExhibitorCardLayout;
import com.dranovio.attendee.ui.FilterBubble;
import com.dranovio.attendee.ui.FilterCallback;
import com.dranovio.attendee.ui.FontAwesomeTextView;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.attendee.ui.WrapContentLinearLayoutManager;
import com.dranovio.attendee.ui.helpers.FilterState;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.BubbleAnimator;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.attendee.util.SyncHelper;
import com.dranovio.attendee.widgets.IndexableRecylerView;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public final class ExhibitorFragment extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks,
		SwipeRefreshLayout.OnRefreshListener, FilterCallback {

	/**
	 * Static, so it is shared by every instance; onCreate resets it to false. It picks the
	 * loader's secondary sort column, and it decides whether headers and separators follow the
	 * first letter or the featured state.
	 */
	static boolean sortByBooth = false;
	/**
	 * Comma-joined list of single-quoted exhibitor uids with no trailing comma, for example
	 * "'a1','b2'". An empty string means no uid restriction, and loader -1 skips the "uid IN
	 * (...)" term.
	 */
	private static String selectedUidList = "";
	/**
	 * SQL predicate from buildFilterClause that is ANDed into loader -1's selection; an empty
	 * string adds nothing. It is static, so the last value built by any instance persists until
	 * rebuilt.
	 */
	private static String filterClause = "";
	private ProgressBar loadingProgress;
	boolean isResumed;
	/**
	 * Set in swapCursor to the same cursor the adapter binds from. onBindViewHolder reads it for
	 * the sticky header, and onDestroy closes it if it is still open.
	 */
	private Cursor exhibitorCursor;
	private BoundedTimePickerDialog timeDialog;
	private BoundedDatePickerDialog dateDialog;
	private AlertDialog durationDialog;
	private NumberPicker durationPicker;
	/**
	 * Appointment date and time collected by dateSetListener and timeSetListener and combined in
	 * durationClickListener. The time dialog also opens with selectedHour and selectedMinute as
	 * its initial values.
	 */
	private int selectedYear;
	private int selectedMonth;
	private int selectedDay;
	private int selectedHour;
	private int selectedMinute;
	private SharedPreferences settings;
	private String exhibitorUid;
	/**
	 * Created empty in onCreate; onActivityResult leaves out any uid it contains when building
	 * selectedUidList.
	 */
	private ArrayList<String> excludedIds;
	ContentResolver contentResolver;
	private LinearLayout emptyLayout;
	private Timer bannerTimer;
	private TextView stickyHeader;
	private BubbleView filterBubbles;
	private FrameLayout bubbleContainer;
	private BubbleAdapter bubbleAdapter;
	private FontAwesomeTextView expandButton;
	/**
	 * Each flag matches one EXH_ filter type. onActivityResult sets them, onSelect and
	 * resetFilterFlags clear them, and loader -1 ANDs a fixed column test for each one that is
	 * set.
	 */
	private boolean mineFilter;
	private boolean visitedFilter;
	private boolean scanFilter;
	private boolean matchFilter;
	private boolean featuredFilter;
	private boolean noteFilter;
	/**
	 * Looked up by entry name (EXH_FEA, EXH_MINE and so on) during binding to decide which banner
	 * categories a card shows. It is created empty in onCreateView.
	 */
	ConnectionStore bannerFilters;
	/**
	 * Keyed by filter master uid. It is sent to FilterActivity, replaced by the result that comes
	 * back, and pruned entry by entry in onSelect.
	 */
	private ConnectionStore selectedFilters;
	protected AdBanner adBanner;
	/**
	 * One of durationOptions as text, parsed as minutes in saveAppointment; a value that cannot be
	 * parsed leaves the end time out.
	 */
	protected String durationMinutes;
	ExhibitorAdapter exhibitorAdapter;
	private Exhibitorsfragment1ContentObserver contentObserver;
	SwipeRefreshLayout refreshLayout;
	IndexableRecylerView exhibitorList;
	/**
	 * Saved and restored under "EXHIBITOR_TYPE" and reset to 0 after each filter result.
	 */
	public int exhibitorType = 0;
	/**
	 * Appended directly inside a LIKE '%...%' literal. handleSearchIntent doubles single quotes
	 * first, so O'Neil becomes O''Neil.
	 */
	CharSequence searchQuery = "";
	ImageView adImage = null;
	Runnable bannerRunnable = null;
	private String searchText = "";
	List<String> categoryIds = new ArrayList<>();
	List<Integer> categoryPositions = new ArrayList<>();
	private ArrayList<String> sortedIds = new ArrayList<>();
	/**
	 * Drives which option the sort dialog shows as checked: "sortBooth" maps to 0 and "name" maps
	 * to 1.
	 */
	private String sortField = "name";
	/**
	 * Exhibitor uids gathered from value-type filters (EXH_MAPS, EXH_PCT and EXH_ADD pending
	 * connections); selectedUidList is built from them.
	 */
	private ArrayList<String> selectedIds = new ArrayList<>();
	/**
	 * Toggled by the expand button. Binding a row and changing orientation both collapse the
	 * bubbles and clear this flag.
	 */
	private boolean bubblesExpanded = false;
	LoaderState loaderState = new LoaderState();
	/**
	 * The duration NumberPicker's indices 0 to 3 select these values, so index 2 means "45"
	 * minutes.
	 */
	private String[] durationOptions = {"15", "30", "45", "60"};
	/**
	 * Single-quoted filter group uids taken from the matching dashboard item and passed to
	 * FilterActivity as extras.
	 */
	private String includedGroup = "";
	private String excludedGroup = "";
	private String displayName = "";
	private String logTag = "ExhibitorFrag";
	/**
	 * Total exhibitor count with no filters applied, set after each loader -1 load. At 0 the
	 * filter menu item stays hidden, and an empty result shows the loading spinner while the
	 * exhibitor download is pending.
	 */
	int filterCount = 0;
	int appointmentsEnabled = 0;
	/**
	 * Read once in onCreate with a one-second wait. It gates the fifth card action and is passed
	 * to ExhibitorInfoActivity when a banner is tapped.
	 */
	private boolean exhibitorApptEnabled = false;

	/**
	 * Second step of booking, after bookAppointment opens the date dialog. It stores the chosen
	 * date, then builds the time dialog with createDialog(0), which assigns timeDialog, and shows
	 * it.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			selectedYear = year;
			selectedMonth = monthOfYear;
			selectedDay = dayOfMonth;
			createDialog(0);
			timeDialog.show();
			Log.e("Date set", "************");
		}
	};

	/**
	 * Third step: it stores the time, then builds and shows the duration dialog through
	 * createDialog(2), which assigns durationDialog and durationPicker.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public final void onTimeSet(TimePicker view, int hour, int minute) {
			selectedHour = hour;
			selectedMinute = minute;
			createDialog(2);
			durationDialog.show();
			Log.e("Time set", "************");
		}
	};

	/**
	 * Attached to both Save and Cancel, so it checks which button was pressed and saves only on
	 * the positive one. The picker value indexes durationOptions, and the stored date and time
	 * fields overwrite those of TimeUtils' calendar before saveAppointment gets exhibitorUid as
	 * set by bookAppointment.
	 */
	DialogInterface.OnClickListener durationClickListener = new DialogInterface.OnClickListener() {
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			if (DialogInterface.BUTTON_POSITIVE == which) {
				durationMinutes = durationOptions[durationPicker.getValue()];
				Calendar calendar = TimeUtils.getCalendar();
				calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
				calendar.set(Calendar.MINUTE, selectedMinute);
				calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
				calendar.set(Calendar.MONTH, selectedMonth);
				calendar.set(Calendar.YEAR, selectedYear);
				saveAppointment(calendar, exhibitorUid);
			}
		}
	};

	/**
	 * Used as the positive action of the guest login prompt. It logs the event and starts
	 * LoginActivity with CLEAR_TOP and NEW_TASK flags.
	 */
	private DialogInterface.OnClickListener loginClickListener = new DialogInterface.OnClickListener() {
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			AnalyticsEvents.sendLoginExhibitorsEvent();
			Intent loginIntent = new Intent(ExhibitorFragment.this.getActivity(), LoginActivity.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			ExhibitorFragment.this.startActivity(loginIntent);
		}
	};

	/**
	 * Hides the list and the empty view, shows the progress bar, installs a fresh adapter with no
	 * cursor, and then starts or restarts both loaders.
	 */
	final void showLoadingState() {
		loadingProgress.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
		exhibitorList.setVisibility(View.GONE);
		exhibitorAdapter = new ExhibitorAdapter();
		exhibitorList.setAdapter(exhibitorAdapter);
		reloadLoader(-1);
		reloadLoader(-2);
	}

	/**
	 * Builds the exhibitor filter clause from the dashboard item matching this screen's display name.
	 */
	private void buildFilterClause() {
		// Does nothing when there is no display name or no dashboard config, so filterClause keeps
		// its previous static value.
		if (!TextUtils.isEmpty(displayName)) {
			ScreenConfig screenConfig = DashboardManager.getInstance().config;
			if (screenConfig != null) {
				ArrayList<Section> sectionList = (ArrayList) screenConfig.sections;
				// Reset before the scan, so if the config lists no matching item the clause ends
				// up empty.
				filterClause = "";
				if (sectionList != null && sectionList.size() > 0) {
					boolean hasPredicate = false;
					// Every section and item is scanned, so when several FILTER items share the
					// display name, the later ones overwrite the group uids and the clause.
					for (int i = 0; i < sectionList.size(); i++) {
						for (com.dranovio.attendee.model.MenuItem2 item
								: (ArrayList<com.dranovio.attendee.model.MenuItem2>) (ArrayList) sectionList.get(i).items) {
							if (item != null && item.displayName != null && item.type != null
									&& item.displayName.equals(displayName) && item.type.equals("FILTER")) {
								if (item.filterGroupStatus.equals("INCLUDE")) {
									includedGroup = "'" + item.filterGroupUid + "'";
								} else if (item.filterGroupStatus.equals("EXCLUDE")) {
									excludedGroup = "'" + item.filterGroupUid + "'";
								}
								String filterMasterUid = item.filterMasterUid;
								if (!TextUtils.isEmpty(filterMasterUid)) {
									// A filterMasterUid made only of parentheses and spaces, such
									// as "( )", strips to nothing and counts as no predicate.
									hasPredicate = !TextUtils.isEmpty(filterMasterUid.replaceAll("[()]", "").trim());
									if (hasPredicate) {
										filterClause = buildFilterPredicate(filterMasterUid);
									}
									continue;
								}
								// A matching item without a filterMasterUid clears hasPredicate,
								// so only the last matching item decides the branch below.
								hasPredicate = false;
							}
						}
					}
					// If the item had a predicate but it produced no SQL and no sync is running,
					// the list is restricted to the literal uid 'NO_FILTER'. While a sync is
					// active the empty clause is kept and nothing is restricted.
					if (hasPredicate) {
						boolean isActive = ContentResolver.isSyncActive(GenericAccountService.getAccount(),
								"com.dranovio.csattendee.e685a");
						if (filterClause.length() == 0 && !isActive) {
							filterClause = "uid IN('NO_FILTER')";
						}
					} else {
						filterClause = "";
					}
					Log.e(logTag, "mFilterInClause:" + filterClause);
				}
			}
		}
	}

	/**
	 * Called from onResume and from each banner rotation tick on the UI thread.
	 */
	final void updateAdBanner() {
		// The ad image is shown only when a banner is set and getContext() is non-null.
		if (adBanner != null && getContext() != null) {
			adImage.setVisibility(View.VISIBLE);
			ImageLoader.loadImage(adBanner.imageUrl, adImage);
		} else {
			adImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears selectedUidList along with the six flags, but leaves selectedIds, selectedFilters and
	 * filterClause as they are.
	 */
	private void resetFilterFlags() {
		mineFilter = false;
		visitedFilter = false;
		scanFilter = false;
		matchFilter = false;
		featuredFilter = false;
		noteFilter = false;
		selectedUidList = "";
	}

	private void handleSearchIntent(Intent intent) {
		// Only ACTION_SEARCH intents are handled; the search view's listeners build such intents
		// themselves to set or clear the query.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(getActivity()),
					getString(R.string.ui_event_category),
					getString(R.string.button_press_action),
					getString(R.string.search_exhibitor_track_button));
			// Single quotes are doubled because the text is placed inside a SQL string literal in
			// loader -1's LIKE clause.
			searchText = intent.getStringExtra("query").replaceAll("'", "''");
			if (searchText != null) {
				// A non-blank query disables the fast-scroll index and pull-to-refresh, and a
				// blank one turns both back on before loader -1 restarts.
				if (searchText.trim().length() > 0) {
					exhibitorList.enableIndex(false);
					refreshLayout.setEnabled(false);
				} else {
					exhibitorList.enableIndex(true);
					refreshLayout.setEnabled(true);
				}
				searchQuery = searchText;
				reloadLoader(-1);
			}
		}
	}

	/**
	 * Resolves one filter master token into exhibitor uids, a column clause and whether the clause is a flag filter.
	 */
	private String[] buildExhibitorPredicate(final String predicate, final String status) {
		Log.e(logTag, "predicate-" + predicate);
		// The lookup runs on a bolts background thread while the caller blocks for up to one
		// minute, and the Capture carries the result back across threads.
		final bolts.Capture<String[]> result = new bolts.Capture<>();
		bolts.Task task = bolts.Task.callInBackground(new Callable<Object>() {
			@Override
			public final Object call() {
				// The caller's predicate is narrowed to filter masters whose type contains "EXH_".
				Cursor filterMasterCursor = contentResolver.query(AttendeeContract.FilterMasterContract.CONTENT_URI,
						AttendeeContract.FilterMasterColumns.PROJECTION, predicate + " AND type LIKE '%EXH_%'",
						new String[0], null);
				if (filterMasterCursor != null) {
					String predicateString = "";
					String exhibitorFilterClause = "";
					boolean isCheckMine = false;
					if (filterMasterCursor.getCount() > 0) {
						filterMasterCursor.moveToFirst();
						do {
							int _id = filterMasterCursor.getInt(filterMasterCursor.getColumnIndex("_id"));
							String uid = filterMasterCursor.getString(filterMasterCursor.getColumnIndex("uid"));
							String type = filterMasterCursor.getString(filterMasterCursor.getColumnIndex("type"));
							boolean isDrillDown = filterMasterCursor.getLong(filterMasterCursor.getColumnIndex("isDrillDown")) > 0L;
							// Rows that are not drill-downs and are not EXH_ADD become a column
							// clause. A status containing "NOT" picks the negated form, and a
							// later row of this kind overwrites the clause of an earlier one.
							if (!isDrillDown && !type.equals("EXH_ADD")) {
								isCheckMine = true;
								switch (type) {
									case "EXH_FEA":
										if (status.contains("NOT")) {
											exhibitorFilterClause = "isFeatured = 0";
										} else {
											exhibitorFilterClause = " (isFeatured = 1) ";
										}
										break;
									case "EXH_SCAN":
										if (status.contains("NOT")) {
											exhibitorFilterClause = "matchType NOT IN ('Q') ";
										} else {
											exhibitorFilterClause = " (matchType IN ('Q')) ";
										}
										break;
									case "EXH_MINE":
										if (status.contains("NOT")) {
											exhibitorFilterClause = "(mine = 0" + " OR matchType NOT IN ('S','Q','G')) ";
										} else {
											exhibitorFilterClause = "mine = 1" + " AND matchType IN ('S','Q','G') ";
										}
										break;
									case "EXH_VISIT":
										if (status.contains("NOT")) {
											exhibitorFilterClause = "visited=0 ";
										} else {
											exhibitorFilterClause = "visited!=0 ";
										}
										break;
									case "EXH_NOTE":
										if (status.contains("NOT")) {
											exhibitorFilterClause = "isNoteAdded = 0";
										} else {
											exhibitorFilterClause = "isNoteAdded = 1 ";
										}
										break;
									case "EXH_MATCH":
										if (status.contains("NOT")) {
											exhibitorFilterClause = "prematched = 0";
										} else {
											exhibitorFilterClause = "prematched = 1";
										}
										break;
									default:
										break;
								}
							} else {
								// Drill-down and EXH_ADD rows instead gather the uids of
								// exhibitors linked to that filter master, each quoted and
								// followed by a comma.
								String query = "(c.filterMasterUid=? OR c.uid=?)";
								Cursor exhibitorsCursor = contentResolver.query(
										AttendeeContract.ExhibitorContract.buildFilterCriteriaIdUri(uid),
										AttendeeContract.ExhibitorColumns.PROJECTION, query, new String[]{uid, uid}, null);
								if (exhibitorsCursor != null) {
									Log.e(logTag, _id + ":" + uid + ":" + exhibitorsCursor.getCount());
									if (exhibitorsCursor.getCount() > 0) {
										exhibitorsCursor.moveToFirst();
										do {
											predicateString = predicateString
													+ quoteSqlLiteral(exhibitorsCursor.getString(exhibitorsCursor.getColumnIndex("uid"))) + ",";
										} while (exhibitorsCursor.moveToNext());
									}
									exhibitorsCursor.close();
								}
								// isCheckMine reports whether the last row processed was a
								// column-clause row, and the caller uses it to decide whether to
								// wrap the result in uid IN.
								isCheckMine = false;
							}
						} while (filterMasterCursor.moveToNext());
					} else {
						exhibitorFilterClause = "";
						predicateString = "";
					}
					Log.e(logTag, "getexhibitorUids:" + predicateString + "_" + exhibitorFilterClause + "_" + isCheckMine);
					filterMasterCursor.close();
					String uids;
					// Drops the trailing comma, so "'e1','e2'," becomes "'e1','e2'".
					if (predicateString.length() > 0) {
						uids = predicateString.substring(0, predicateString.length() - 1);
					} else {
						uids = "";
					}
					// Returns an empty array when nothing matched. Otherwise it returns three
					// elements: quoted uids, column clause, and "true" or "false". If the filter
					// master query returns null, the Capture is never set and null comes back.
					if (TextUtils.isEmpty(uids) && TextUtils.isEmpty(exhibitorFilterClause)) {
						result.set(new String[0]);
					} else {
						result.set(new String[]{uids, exhibitorFilterClause, String.valueOf(isCheckMine)});
						Log.e(logTag, "**** Task has run inside: " + result.get()[0]);
					}
				}
				return null;
			}
		});
		try {
			// The array is returned only when both task.waitForCompletion(...) and task.isCompleted() are true; every other
			// path returns null.
			if (task.waitForCompletion(1L, TimeUnit.MINUTES) && task.isCompleted()) {
				Log.e(logTag, "**** Task has run: " + result.get());
				return result.get();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Turns a filter master expression such as "(uid1 AND NOT uid2)" into a SQL predicate on exhibitors.
	 */
	private String buildFilterPredicate(String predicate) {
		// The expression is split on single spaces. A token containing NOT, OR, AND or IN anywhere
		// in its text counts as an operator, and any other non-empty token counts as a filter
		// master uid.
		String[] readPredicate = predicate.split(" ");
		String finalPredicate = "";
		// lastSignCondition is the previous token with parentheses stripped; it carries forward
		// over empty tokens and is passed as the status, so a uid right after NOT is resolved in
		// its negated form.
		String lastSignCondition = "";
		// lastSign holds the first bare operator seen since the last joined condition and is
		// cleared once that condition is joined.
		String lastSign = "";
		for (String s : readPredicate) {
			String condition = "";
			String exhibitorAndFilterSign;
			if (!s.equals("")) {
				exhibitorAndFilterSign = s.replaceAll("[()]", "").trim();
				if (!exhibitorAndFilterSign.contains("NOT") && !exhibitorAndFilterSign.contains("OR")
						&& !exhibitorAndFilterSign.contains("AND") && !exhibitorAndFilterSign.contains("IN")) {
					// Example for "(u1 AND NOT u2)": "(u1" resolves to uids 'e1','e2' and gives
					// "(uid IN('e1','e2'))", "AND" becomes lastSign, "NOT" becomes the status, and
					// "u2)" gives "uid NOT IN('e3')" joined with AND.
					String[] restCondition = buildExhibitorPredicate(" uid IN (" + quoteSqlLiteral(exhibitorAndFilterSign) + ")",
							lastSignCondition);
					if (restCondition != null) {
						if (restCondition.length > 1) {
							String exhibitorUids = restCondition[0];
							if (TextUtils.isEmpty(exhibitorUids)) {
								// With no exhibitor uids, the column clause is used instead, for
								// example " (isFeatured = 1) ". A "true" third element then wraps
								// it in parentheses rather than in uid IN.
								exhibitorUids = restCondition[1];
							}
							if (!TextUtils.isEmpty(exhibitorUids)) {
								if (!restCondition[2].equals("true")) {
									if (lastSignCondition.equals("NOT")) {
										condition = s.replace(s, "uid NOT IN("
												+ (!TextUtils.isEmpty(exhibitorUids) ? exhibitorUids : "") + ")");
									} else {
										condition = s.replace(s, "uid IN("
												+ (!TextUtils.isEmpty(exhibitorUids) ? exhibitorUids : "") + ")");
									}
								} else {
									condition = s.replace(s, " ("
											+ (!TextUtils.isEmpty(exhibitorUids) ? exhibitorUids : "") + ") ");
								}
							} else {
								condition = " (uid =-1)";
							}
						} else if (lastSignCondition.equalsIgnoreCase("NOT")) {
							// An empty result after NOT adds the always-true "1=1", so negating a
							// filter that matches nothing keeps every row.
							condition = "1=1";
						}
					}
				} else if (!s.contains("(") && !s.contains(")") && lastSign.equals("")) {
					lastSign = s;
				}
				if (condition.length() > 0) {
					String exhibitorIdWithSign;
					if (finalPredicate.trim().length() > 0) {
						if (!lastSign.equals("")) {
							if (!lastSign.equals("NOT") && !lastSign.equals("IN")) {
								exhibitorIdWithSign = " " + lastSign + " (" + condition + ")";
							} else {
								// NOT and IN cannot join two conditions, so they fall back to AND.
								// An OR between uids is kept as " OR (...)".
								exhibitorIdWithSign = " AND (" + condition + ")";
							}
						} else if (!lastSignCondition.equals("NOT") && !lastSignCondition.equals("IN")) {
							exhibitorIdWithSign = " " + lastSignCondition + " (" + condition + ")";
						} else {
							exhibitorIdWithSign = " AND (" + condition + ")";
						}
						lastSign = "";
					} else {
						exhibitorIdWithSign = "(" + condition + ")";
					}
					finalPredicate = finalPredicate + exhibitorIdWithSign + " ";
				}
			} else {
				exhibitorAndFilterSign = lastSignCondition;
			}
			lastSignCondition = exhibitorAndFilterSign;
		}
		// The assembled predicate is dropped in favour of no filter when
		// ImageLoader.isValidPredicate rejects it.
		if (finalPredicate.trim().length() > 0 && !ImageLoader.isValidPredicate(finalPredicate)) {
			finalPredicate = "";
		}
		Log.e(logTag, "FINAL_PREDICATE:" + finalPredicate);
		return finalPredicate.trim();
	}

	/**
	 * Returns the value as a single-quoted SQL string literal.
	 */
	private static String quoteSqlLiteral(String value) {
		// Example: O'Brien becomes 'O''Brien', and null becomes ''.
		return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
	}

	/**
	 * Returns a cursor positioned on the exhibitor's appointments if one of them is still active, else null.
	 */
	private Cursor findActiveAppointment(String exhibitorUid) {
		Cursor result = null;
		// Statuses 3, 4, 5 and 6 are excluded both in the SQL and again in the loop. The cursor is
		// returned open and positioned on the first qualifying row, and the caller must close it.
		Cursor appointmentCursor = contentResolver.query(AttendeeContract.AppointmentContract.CONTENT_URI,
				AttendeeContract.AppointmentColumns.PROJECTION,
				"exhibitorUid=? AND status!=4 AND status!=3 AND status!=6 AND status!=5 ",
				new String[]{exhibitorUid}, null);
		if (appointmentCursor != null && appointmentCursor.getCount() > 0) {
			for (int i = 0; i < appointmentCursor.getCount(); i++) {
				if (appointmentCursor.moveToPosition(i)) {
					int status = appointmentCursor.getInt(appointmentCursor.getColumnIndex("status"));
					if (status != 4 && status != 3 && status != 6 && status != 5) {
						return appointmentCursor;
					}
				}
			}
		}
		// When no row qualifies, the cursor is closed here and null is returned.
		if (appointmentCursor != null) {
			appointmentCursor.close();
		}
		return result;
	}

	private void setListVisibility(int count) {
		// A non-empty result shows the list and stops the pull-to-refresh indicator; the stop is
		// posted so it runs after any pending layout of the refresh view.
		if (count > 0) {
			emptyLayout.setVisibility(View.GONE);
			exhibitorList.setVisibility(View.VISIBLE);
			refreshLayout.post(new Runnable() {
				@Override
				public void run() {
					refreshLayout.setRefreshing(false);
				}
			});
			loadingProgress.setVisibility(View.GONE);
		} else {
			// With zero exhibitors stored, a network connection, and the exhibitor list web action
			// not yet done, the data is still arriving, so the spinner shows instead of the empty
			// message.
			if (filterCount == 0 && AttendeeApp.isNetworkAvailable()
					&& WebActionRunner.getInstance().getStatus("exhibitorListV2.0.jsp") != WebServiceBase.STATUS_DONE) {
				emptyLayout.setVisibility(View.GONE);
				loadingProgress.setVisibility(View.VISIBLE);
			} else if (searchQuery.length() <= 0 && selectedUidList.length() <= 0) {
				emptyLayout.setVisibility(View.VISIBLE);
				loadingProgress.setVisibility(View.GONE);
			} else {
				loadingProgress.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
			}
			exhibitorList.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onClear() {
		// Waits 500 ms so the bubble view has laid out and reports its height. If it has content,
		// the container expands from one row to its full height plus 60 and pull-to-refresh is
		// disabled; if it is empty, the container is hidden.
		new Handler().postDelayed(new Runnable() {
			@Override
			public final void run() {
				if (filterBubbles.getHeight() > 0) {
					if (!bubblesExpanded) {
						BubbleAnimator.expandView(bubbleContainer, filterBubbles.getBubbleItemHeight(),
								filterBubbles.getHeight() + 60);
						refreshLayout.setEnabled(false);
					}
				} else {
					bubbleContainer.setVisibility(View.GONE);
				}
			}
		}, 500L);
	}

	@Override
	public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		android.support.v4.content.CursorLoader loader;
		switch (id) {
			// Banner filter masters for the current event, ordered by sequence. Guests also
			// exclude the EXH_MINE, EXH_VISIT, EXH_MATCH, EXH_SCAN and EXH_MAPS types. The
			// selection starts with " AND (" and is passed to the group-uid URI.
			case -2: {
				String bannerClause = "a.isBanner=1 AND a.type" + " LIKE '%EXH_%'";
				String typeClause = (AttendeeApp.isLoggedIn() ? "a.type" + " NOT IN ("
						: "a.type" + " NOT IN ('EXH_MINE','EXH_VISIT','EXH_MATCH','EXH_SCAN','EXH_MAPS'") + ")";
				String selection = "";
				if (bannerClause.length() > 0) {
					selection = " AND (" + bannerClause + ")";
				}
				String fullSelection = typeClause.length() > 0 ? selection + " AND (" + typeClause + ")" : selection;
				loader = new android.support.v4.content.CursorLoader(getActivity(), AttendeeContract.FilterMasterContract.buildGroupUidUri(),
						AttendeeContract.FilterMasterColumns.PROJECTION, fullSelection + " AND eventId=?",
						new String[]{ServerConfig.getInstance().eventId}, "sequence");
				break;
			}
			case -1: {
				// Every fragment ends in " AND " so the terms can be chained, and the name LIKE
				// term closes the chain.
				String flags = "";
				if (mineFilter) {
					flags = "" + "mine = 1" + " AND matchType IN ('S','Q','G') AND ";
				}
				if (visitedFilter) {
					flags = flags + "visited!=0  AND ";
				}
				if (scanFilter) {
					flags = flags + "matchType IN ('Q')  AND ";
				}
				if (matchFilter) {
					flags = flags + "prematched = 1 AND ";
				}
				if (featuredFilter) {
					flags = flags + "isFeatured = 1 AND ";
				}
				// Example with mineFilter and featuredFilter set and search "ab": "mine = 1 AND
				// matchType IN ('S','Q','G') AND isFeatured = 1 AND hide_exh=0 AND name LIKE
				// '%ab%' AND name NOT LIKE '%dummy%'".
				String selection = (noteFilter ? flags + "isNoteAdded = 1 AND " : flags) + "hide_exh=0 AND ";
				// Featured exhibitors sort first, then by booth or name, and the COLLATE NOCASE
				// appended below makes the ordering case-insensitive.
				String sortOrder = "isFeatured DESC, " + (sortByBooth ? "sortBooth" : "name");
				loader = new android.support.v4.content.CursorLoader(getActivity(), AttendeeContract.ExhibitorContract.CONTENT_URI,
						AttendeeContract.ExhibitorColumns.PROJECTION,
						new StringBuilder().append(selection)
								.append(!selectedUidList.equals("") ? "uid IN (" + selectedUidList + ") AND " : "")
								.append(!filterClause.equals("") ? filterClause + " AND " : "")
								.append(!"All".equals("All") ? "showCode='" + "All" + "'  AND " : "")
								.append("name LIKE '%").append((Object) searchQuery)
								.append("%' AND name NOT LIKE '%dummy%'").toString(),
						new String[0], sortOrder + " COLLATE NOCASE ");
				break;
			}
			default:
				loader = null;
				break;
		}
		return loader;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.exhibitors_fragment_layout, null);
		// Restores exhibitorType from the saved state when it is present.
		if (savedInstanceState != null && savedInstanceState.containsKey("EXHIBITOR_TYPE")) {
			exhibitorType = savedInstanceState.getInt("EXHIBITOR_TYPE");
		}
		emptyLayout = (LinearLayout) root.findViewById(R.id.no_exhibitors_label);
		loadingProgress = (ProgressBar) root.findViewById(R.id.progress_myexhibitors);
		refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.exhibitorRefreshLayout);
		exhibitorList = (IndexableRecylerView) root.findViewById(R.id.exhibitorsList);
		LinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getActivity());
		exhibitorList.setHasFixedSize(true);
		exhibitorList.setLayoutManager(layoutManager);
		exhibitorList.enableIndex(true);
		refreshLayout.setOnRefreshListener(this);
		// Both stores are recreated each time the view is built, so any previous filter selection
		// held here is replaced by empty stores.
		selectedFilters = new ConnectionStore();
		bannerFilters = new ConnectionStore();
		// The "Settings" preferences hold the doNotShowNoConnectionMessage choice that
		// saveAppointment reads.
		settings = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
		bubbleAdapter = new BubbleItemAdapter(getActivity());
		filterBubbles = (BubbleView) root.findViewById(R.id.bubble_layout);
		bubbleContainer = (FrameLayout) root.findViewById(R.id.bubble_expand_collapse);
		expandButton = (FontAwesomeTextView) root.findViewById(R.id.bubble_expand_btn);
		filterBubbles.setAdapter(bubbleAdapter);
		filterBubbles.setBubbleLayoutRes(R.layout.bubble_item);
		filterBubbles.setBubbleBackgroundColor(getActivity().getResources().getColor(R.color.primary_color));
		filterBubbles.setBubbleBackgroundColorSelected(getResources().getColor(R.color.translucent_gray));
		// Collapsing animates from the full height plus 60 down to one bubble row and re-enables
		// pull-to-refresh; expanding does the reverse and disables it. The flag flips after the
		// animation starts.
		expandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				bubbleContainer.clearAnimation();
				if (bubblesExpanded) {
					// Collapse bubbles
					expandButton.setSymbol(ExhibitorFragment.this.getResources().getString(R.string.fa_down_arrow));
					BubbleAnimator.animateHeight(bubbleContainer, filterBubbles.getHeight() + 60,
							filterBubbles.getBubbleItemHeight());
					refreshLayout.setEnabled(true);
				} else {
					// Expand bubbles
					expandButton.setSymbol(ExhibitorFragment.this.getResources().getString(R.string.fa_up_arrow));
					BubbleAnimator.expandView(bubbleContainer, filterBubbles.getBubbleItemHeight(),
							filterBubbles.getHeight() + 60);
					refreshLayout.setEnabled(false);
				}
				bubblesExpanded = !bubblesExpanded;
			}
		});
		layoutManager.findFirstVisibleItemPosition();
		exhibitorList.getChildCount();
		exhibitorList.getChildAt(0);
		exhibitorList.getScrollBarStyle();
		exhibitorList.getVerticalScrollbarPosition();
		stickyHeader = (TextView) root.findViewById(R.id.sticky_header_textview);
		// Tints the sticky header with the app's primary colour string, parsed by
		// Color.parseColor.
		stickyHeader.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
		adImage = (ImageView) root.findViewById(R.id.ad_imageview);
		return root;
	}

	@Override
	public final void onLoaderReset(android.support.v4.content.Loader loader) {
		// Clears the adapter's reference through swapCursor, which also recomputes the empty or
		// loading state for a count of 0.
		exhibitorAdapter.swapCursor((Cursor) null);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, final Intent data) {
		int index = 0;
		super.onActivityResult(requestCode, resultCode, data);
		final bolts.Capture<ArrayList<FilterBubble>> bubbleList = new bolts.Capture<>();
		final bolts.Capture<Boolean> hasValueFilter = new bolts.Capture<>(Boolean.valueOf(false));
		final bolts.Capture<ArrayList<String>> filterValues = new bolts.Capture<>();
		filterValues.set(new ArrayList<>());
		// Only request 1111 (FilterActivity) with RESULT_OK is handled; any other result leaves
		// the filters unchanged.
		if (requestCode == 1111 && resultCode == Activity.RESULT_OK) {
			bolts.Task task = bolts.Task.callInBackground(new Callable<Object>() {
				@Override
				public final Object call() {
					// Runs on a background thread: it clears the flags and selectedUidList, takes
					// the returned filter store, and walks its entries to set flags, collect
					// exhibitor uids and build bubbles.
					resetFilterFlags();
					selectedIds = new ArrayList<>();
					selectedFilters = (ConnectionStore) data.getSerializableExtra("selectedFilters");
					for (String key : selectedFilters.getEntries().keySet()) {
						ConnectionStore.ConnectionEntry entry = selectedFilters.getEntry(key);
						String name = entry.label;
						String type = entry.key;
						Log.e(logTag, "onActivityRes::" + type + "-" + name);
						switch (type) {
							// Flag-type entries set their boolean and add one bubble keyed by the
							// filter master uid, which onSelect later compares against.
							case "EXH_FEA":
								featuredFilter = true;
								addBubble(bubbleList, new FilterBubble(name, key, type));
								continue;
							case "EXH_SCAN":
								scanFilter = true;
								addBubble(bubbleList, new FilterBubble(name, key, type));
								continue;
							case "EXH_MINE":
								mineFilter = true;
								addBubble(bubbleList, new FilterBubble(name, key, type));
								continue;
							case "EXH_VISIT":
								visitedFilter = true;
								addBubble(bubbleList, new FilterBubble(name, key, type));
								continue;
							case "EXH_NOTE":
								noteFilter = true;
								addBubble(bubbleList, new FilterBubble(name, key, type));
								continue;
							case "EXH_MATCH":
								matchFilter = true;
								addBubble(bubbleList, new FilterBubble(name, key, type));
								continue;
							case "EXH_MAPS": {
								ArrayList<String> tempValues = new ArrayList<>();
								// pendingConnections hold exhibitor uids; they are added to
								// filterValues, and one bubble appears only when at least one uid
								// was chosen.
								tempValues.addAll(selectedFilters.getEntry(key).pendingConnections);
								if (tempValues.size() > 0) {
									hasValueFilter.set(true);
									addValues(filterValues, tempValues);
									addBubble(bubbleList, new FilterBubble(selectedFilters.getEntry(key).label, key, type));
								}
								continue;
							}
							case "EXH_PCT": {
								ArrayList<String> tempValues = new ArrayList<>();
								tempValues.addAll(selectedFilters.getEntry(key).pendingConnections);
								// connections hold category uids. Each category found in the table
								// gets a bubble named after it; a missing category gets none but
								// its exhibitors still count.
								ArrayList tempIds = selectedFilters.getEntry(key).connections;
								Log.e(logTag, "**** tempValues2: " + tempValues);
								Log.e(logTag, "**** tempIds2: " + tempIds);
								if (tempValues.size() > 0) {
									hasValueFilter.set(true);
									addValues(filterValues, tempValues);
									for (int i = 0; i < tempIds.size(); i++) {
										Cursor categoryCursor = contentResolver.query(
												AttendeeContract.CategoryContract.CONTENT_URI,
												AttendeeContract.CategoryColumns.PROJECTION, "uid=?",
												new String[]{(String) tempIds.get(i)}, null);
										Log.e(logTag, "**** catCursor: "
												+ (categoryCursor != null ? categoryCursor.getCount() : 0));
										if (categoryCursor != null && categoryCursor.getCount() > 0
												&& categoryCursor.moveToFirst()) {
											// Bubble keys for category and criteria filters have
											// the form "<filter key>-<id>". onSelect splits
											// them on '-' and expects exactly two parts.
											addBubble(bubbleList, new FilterBubble(
													categoryCursor.getString(categoryCursor.getColumnIndex("name")),
													key + "-" + (String) tempIds.get(i), type));
										}
										if (categoryCursor != null) {
											categoryCursor.close();
										}
									}
								}
								continue;
							}
							case "EXH_ADD": {
								// Marks a value filter even when no uids are pending, so an empty
								// selection here leads to the empty list state below. Without
								// criteria ids, a single bubble with the entry's label is added.
								hasValueFilter.set(true);
								ArrayList<String> tempValues = new ArrayList<>();
								tempValues.addAll(selectedFilters.getEntry(key).pendingConnections);
								ArrayList tempIds = selectedFilters.getEntry(key).connections;
								if (tempValues.size() > 0) {
									addValues(filterValues, tempValues);
								}
								if (tempIds.size() > 0) {
									for (int i = 0; i < tempIds.size(); i++) {
										Cursor criteriaCursor = contentResolver.query(
												AttendeeContract.ExhibitorFilterCriteriaContract.CONTENT_URI,
												AttendeeContract.ExhibitorFilterCriteriaColumns.PROJECTION,
												"filterMasterUid=? AND uid=?",
												new String[]{key, (String) tempIds.get(i)}, null);
										if (criteriaCursor != null && criteriaCursor.getCount() > 0
												&& criteriaCursor.moveToFirst()) {
											addBubble(bubbleList, new FilterBubble(
													criteriaCursor.getString(criteriaCursor.getColumnIndex("name")),
													key + "-" + (String) tempIds.get(i), type));
										}
										if (criteriaCursor != null) {
											criteriaCursor.close();
										}
									}
									continue;
								}
								addBubble(bubbleList, new FilterBubble(selectedFilters.getEntry(key).label, key, type));
								continue;
							}
							default:
								continue;
						}
					}
					return null;
				}
			});
			try {
				// Blocks the UI thread for up to one minute while the background walk finishes; on
				// timeout nothing is applied.
				if (task.waitForCompletion(1L, TimeUnit.MINUTES)) {
					if (filterValues.get() != null && filterValues.get().size() > 0) {
						if (selectedIds.size() > 0) {
							selectedIds.retainAll((Collection) filterValues.get());
						} else {
							// selectedIds was replaced by an empty list in the task, so it
							// receives every collected value, duplicates included.
							selectedIds.addAll((Collection) filterValues.get());
						}
					}
					Log.e("selectedFiIds", "------------------" + selectedIds.size());
					if (selectedIds.size() > 0) {
						// The uids are quoted and comma-joined, skipping any in excludedIds, and
						// the trailing comma is removed afterwards.
						if (excludedIds != null && excludedIds.size() > 0) {
							for (; index < selectedIds.size(); index++) {
								if (!excludedIds.contains(selectedIds.get(index))) {
									selectedUidList = selectedUidList + quoteSqlLiteral(selectedIds.get(index)) + ",";
								}
							}
						} else {
							for (int i = 0; i < selectedIds.size(); i++) {
								selectedUidList = selectedUidList + quoteSqlLiteral(selectedIds.get(i)) + ",";
							}
						}
					} else {
						selectedUidList = "";
					}
					selectedUidList = selectedUidList.length() > 0
							? selectedUidList.substring(0, selectedUidList.length() - 1) : "";
					exhibitorType = 0;
					if (getActivity() != null) {
						getActivity().supportInvalidateOptionsMenu();
					}
					// A value filter was chosen but matched no exhibitors, so the empty state is
					// shown directly and loader -1 is not restarted.
					if (hasValueFilter.get() && selectedIds.size() == 0) {
						setListVisibility(0);
					} else {
						// The dashboard clause is rebuilt before the reload because onCreateLoader
						// reads filterClause and the flags at creation time.
						buildFilterClause();
						Log.e(logTag, "onActivityRes:: Filter reload");
						reloadLoader(-1);
					}
					Log.e(logTag, "onActivityRes:: filterItemList:: "
							+ (bubbleList.get() != null ? (Object) bubbleList.get() : " nothing"));
					if (bubbleList.get() != null && bubbleList.get().size() > 0) {
						filterBubbles.setBubbleList((List) bubbleList.get());
						filterBubbles.setOnBubbleClickListener(this);
						bubbleContainer.setVisibility(View.VISIBLE);
						bubbleContainer.clearAnimation();
						// After 500 ms, once the bubbles have been measured, the container
						// animates from full height plus 60 down to one row.
						new Handler().postDelayed(new Runnable() {
							@Override
							public final void run() {
								BubbleAnimator.animateHeight(bubbleContainer, filterBubbles.getHeight() + 60,
										filterBubbles.getBubbleItemHeight());
								refreshLayout.setEnabled(true);
							}
						}, 500L);
					} else {
						bubbleContainer.setVisibility(View.GONE);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private static void addBubble(bolts.Capture<ArrayList<FilterBubble>> bubbleList, FilterBubble bubble) {
		// Creates the list lazily on the first bubble, so an empty Capture means no bubbles were
		// added.
		if (bubbleList.get() == null) {
			ArrayList<FilterBubble> list = new ArrayList<>();
			list.add(bubble);
			bubbleList.set(list);
		} else {
			bubbleList.get().add(bubble);
		}
	}

	private static void addValues(bolts.Capture<ArrayList<String>> filterValues, ArrayList<String> values) {
		// The first call stores the caller's list itself as the accumulator, and later calls
		// append into it.
		if (filterValues.get() == null) {
			filterValues.set(values);
		} else {
			filterValues.get().addAll(values);
		}
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// The statics are reset here because they outlive the previous instance. The content
		// resolver is set before buildFilterClause, which queries through it on a background
		// thread.
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		contentResolver = AttendeeApp.getAppContext().getContentResolver();
		selectedIds = new ArrayList<>();
		sortedIds = new ArrayList<>();
		selectedUidList = "";
		sortField = "name";
		sortByBooth = false;
		mineFilter = false;
		visitedFilter = false;
		scanFilter = false;
		matchFilter = false;
		featuredFilter = false;
		noteFilter = false;
		contentObserver = new Exhibitorsfragment1ContentObserver(new Handler());
		// The fragment must be created with arguments containing "DISPLAY_NAME"; onStart also
		// reads it for the screen name.
		displayName = getArguments().getString("DISPLAY_NAME");
		excludedIds = new ArrayList<>();
		bolts.Task<Boolean> appointmentsTask = AttendeeApp.observeAppointmentsEnabled();
		try {
			// Waits at most one second; on timeout or interruption exhibitorApptEnabled keeps its
			// default of false.
			if (appointmentsTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
				if (appointmentsTask.getResult() != null) {
					exhibitorApptEnabled = appointmentsTask.getResult().booleanValue();
				} else {
					exhibitorApptEnabled = false;
				}
			}
		} catch (InterruptedException e) {
		}
		buildFilterClause();
	}

	@Override
	public final void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
		final Cursor cursor = (Cursor) data;
		int id = loader.getId();
		// For the exhibitor loader, a second query counts every exhibitor in the background. On
		// the UI thread that count becomes filterCount before the loaded cursor is swapped in, so
		// setListVisibility sees the new count.
		if (id == -1) {
			Log.e("Exhibitor", "***********populateExhibitors************");
			new CursorQuery(AttendeeContract.ExhibitorContract.CONTENT_URI,
					AttendeeContract.ExhibitorColumns.PROJECTION, null, new String[0], null).fetch()
					.continueWith(new bolts.Continuation() {
						@Override
						public Object then(bolts.Task task) {
							// Counts all exhibitors, regardless of the active filters
							Cursor allCursor = (Cursor) task.getResult();
							int count = 0;
							if (allCursor != null) {
								count = allCursor.getCount();
								allCursor.close();
							}
							return count;
						}
					})
					.continueWithTask(new bolts.Continuation() {
						@Override
						public Object then(bolts.Task task) {
							filterCount = task.getResult() != null ? (Integer) task.getResult() : 0;
							exhibitorAdapter.swapCursor(cursor);
							return null;
						}
					}, bolts.Task.UI_THREAD_EXECUTOR);
		} else if (id == -2) {
			bolts.Task.callInBackground(new Callable<Object>() {
				@Override
				public Object call() {
					return cursor != null ? cursor.getCount() : 0;
				}
			}).continueWith(new bolts.Continuation() {
				@Override
				public Object then(bolts.Task task) {
					if (getActivity() != null) {
						getActivity().supportInvalidateOptionsMenu();
					}
					return null;
				}
			}, bolts.Task.UI_THREAD_EXECUTOR);
		}
	}

	@Override
	public final void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The filter item is shown only when at least one exhibitor exists. Its icon changes only
		// when some filter state is present.
		if (filterCount > 0) {
			if (mineFilter || visitedFilter || scanFilter || matchFilter || noteFilter || featuredFilter
					|| appointmentsEnabled > 0 || selectedUidList.length() > 0
					|| selectedFilters.getEntries().size() > 0
					|| FilterState.getInstance().enabled && FilterState.getInstance().items.size() > 1) {
				// The plain filter icon is used when no flag is set and both id lists are empty,
				// and the reset icon otherwise, for example when only selectedUidList or a
				// selectedFilters entry is present.
				menu.findItem(R.id.filter_menu_item)
						.setIcon(!mineFilter && !visitedFilter && !scanFilter && !matchFilter && !featuredFilter
								&& !noteFilter && selectedIds.size() <= 0 && sortedIds.size() <= 0
								? R.drawable.icon_actionbar_filter_off
								: R.drawable.icon_actionbar_filter_reset_off);
			}
			menu.findItem(R.id.filter_menu_item).setVisible(true);
		}
		menu.findItem(R.id.sort_order).setVisible(true);
		final MenuItem searchItem = menu.findItem(R.id.search_menu_item);
		searchItem.setVisible(true);
		// The listeners are re-registered every time the menu is prepared. Expanding search
		// disables pull-to-refresh; collapsing re-enables it and clears the search with an empty
		// ACTION_SEARCH intent.
		android.support.v4.view.MenuItemCompat.setOnActionExpandListener(searchItem, new android.support.v4.view.MenuItemCompat.OnActionExpandListener() {
			@Override
			public final boolean onMenuItemActionExpand(MenuItem item) {
				refreshLayout.setEnabled(false);
				return true;
			}

			@Override
			public final boolean onMenuItemActionCollapse(MenuItem item) {
				refreshLayout.setEnabled(true);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEARCH);
				intent.putExtra("query", "");
				handleSearchIntent(intent);
				return true;
			}
		});
		final SearchView searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.search_menu_item));
		if (searchView != null) {
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public final boolean onClose() {
					refreshLayout.setEnabled(true);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEARCH);
					intent.putExtra("query", "");
					handleSearchIntent(intent);
					return false;
				}
			});
			((ImageView) searchView.findViewById(R.id.search_close_btn)).setOnClickListener(new View.OnClickListener() {
				// The close button empties the field, clears the search, and collapses the action
				// view.
				@Override
				public final void onClick(View view) {
					searchView.setQuery("", false);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEARCH);
					intent.putExtra("query", "");
					handleSearchIntent(intent);
					searchItem.collapseActionView();
				}
			});
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public final boolean onQueryTextSubmit(String query) {
					return false;
				}

				@Override
				public final boolean onQueryTextChange(String query) {
					// Only non-empty text triggers a search. Clearing the field by typing leaves
					// the last query in place until the view closes or collapses.
					if (!TextUtils.isEmpty(query)) {
						searchText = query;
						refreshLayout.setEnabled(false);
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEARCH);
						intent.putExtra("query", searchText);
						handleSearchIntent(intent);
					}
					return false;
				}
			});
		}
	}

	@Override
	public final void onSelect(final ItemLabels bubble) {
		int index = 0;
		// The "clear all" bubble removes every selected filter entry, the flags, bubbles and ids,
		// then rebuilds the dashboard clause and reloads.
		if (bubble.getPrimaryLabel().equals(getResources().getString(R.string.clear_all))) {
			Iterator<String> iterator = selectedFilters.getEntries().keySet().iterator();
			while (iterator.hasNext()) {
				iterator.next();
				iterator.remove();
			}
			resetFilterFlags();
			bubbleAdapter.clear();
			selectedIds.clear();
			buildFilterClause();
			reloadLoader(-1);
		} else {
			final bolts.Capture<Boolean> bubbleRemoved = new bolts.Capture<>(Boolean.valueOf(false));
			bolts.Task task = bolts.Task.callInBackground(new Callable<Object>() {
				@Override
				public final Object call() {
					// Keys are copied into a CopyOnWriteArrayList so entries can be removed from
					// selectedFilters inside the loop.
					List<String> keys = new CopyOnWriteArrayList<>();
					keys.addAll(selectedFilters.getEntries().keySet());
					for (String key : keys) {
						Cursor filterCursor = contentResolver.query(AttendeeContract.FilterMasterContract.CONTENT_URI,
								AttendeeContract.FilterMasterColumns.PROJECTION, "uid =?", new String[]{key}, null);
						if (filterCursor != null && filterCursor.moveToFirst()) {
							String uid = filterCursor.getString(filterCursor.getColumnIndex("uid"));
							String type = filterCursor.getString(filterCursor.getColumnIndex("type"));
							filterCursor.close();
							switch (type) {
								case "EXH_PCT":
									// Category bubbles carry "<filter key>-<category uid>"; all
									// exhibitors in that category are removed from the entry. A
									// uid containing '-' splits into more than two parts and is
									// skipped.
									if (bubble.getSecondaryLabel().contains(uid)) {
										String[] parts = bubble.getSecondaryLabel().split("-");
										if (parts.length == 2) {
											Cursor exhibitorsCursor = contentResolver.query(
													AttendeeContract.ExhibitorContract.buildCategoryUidUri(parts[1]),
													AttendeeContract.ExhibitorColumns.PROJECTION, "category_uid =?",
													new String[]{parts[1]}, null);
											ArrayList<String> uids = HomeActivity.getColumnValues("uid", exhibitorsCursor);
											selectedFilters.removeEntryPoints(parts[0], parts[1], uids);
											bubbleRemoved.set(true);
										}
									}
									continue;
								case "EXH_ADD":
									// Criteria bubbles in two parts remove that criterion's
									// exhibitors. A label-only bubble removes the whole entry.
									if (bubble.getSecondaryLabel().contains(uid)) {
										String[] parts = bubble.getSecondaryLabel().split("-");
										if (parts.length == 2) {
											Cursor exhibitorsCursor = contentResolver.query(
													AttendeeContract.ExhibitorFilterCriteriaXExhibitorContract.CONTENT_URI,
													AttendeeContract.ExhibitorFilterCriteriaXExhibitorContract.PROJECTION,
													"filterCriteria_id =?", new String[]{parts[1]}, null);
											ArrayList<String> uids = HomeActivity.getColumnValues("exhibitor_id",
													exhibitorsCursor);
											selectedFilters.removeEntryPoints(parts[0], parts[1], uids);
											bubbleRemoved.set(true);
											continue;
										}
										selectedFilters.removeEntry(uid);
										bubbleRemoved.set(true);
									}
									continue;
								case "EXH_FEA":
									// Flag bubbles must match the filter master uid exactly; the
									// flag is cleared and the entry dropped.
									if (bubble.getSecondaryLabel().equals(uid)) {
										featuredFilter = false;
										selectedFilters.removeEntry(uid);
										bubbleRemoved.set(true);
									}
									continue;
								case "EXH_SCAN":
									if (bubble.getSecondaryLabel().equals(uid)) {
										scanFilter = false;
										selectedFilters.removeEntry(uid);
										bubbleRemoved.set(true);
									}
									continue;
								case "EXH_MINE":
									if (bubble.getSecondaryLabel().equals(uid)) {
										mineFilter = false;
										selectedFilters.removeEntry(uid);
										bubbleRemoved.set(true);
									}
									continue;
								case "EXH_VISIT":
									if (bubble.getSecondaryLabel().equals(uid)) {
										visitedFilter = false;
										selectedFilters.removeEntry(uid);
										bubbleRemoved.set(true);
									}
									continue;
								case "EXH_NOTE":
									if (bubble.getSecondaryLabel().equals(uid)) {
										noteFilter = false;
										selectedFilters.removeEntry(uid);
										bubbleRemoved.set(true);
									}
									continue;
								case "EXH_MATCH":
									if (bubble.getSecondaryLabel().equals(uid)) {
										matchFilter = false;
										selectedFilters.removeEntry(uid);
										bubbleRemoved.set(true);
									}
									continue;
								default:
									continue;
							}
						}
					}
					return null;
				}
			});
			try {
				if (task.waitForCompletion(1L, TimeUnit.MINUTES)) {
					Log.e(logTag, "***** isBubbleRemoved::::::" + bubbleRemoved.get());
					if (bubbleRemoved.get()) {
						// After a removal the uid list is rebuilt from the pending connections of
						// the entries that remain, then the clause is rebuilt and loader -1
						// restarts.
						selectedUidList = "";
						// With no entries left, the whole filter state is reset and the search
						// text is dropped as well; otherwise only the tapped bubble is removed.
						if (selectedFilters.getEntries().keySet().size() == 0) {
							selectedFilters.getEntries().clear();
							resetFilterFlags();
							bubbleAdapter.clear();
							selectedIds.clear();
							searchQuery = "";
						} else {
							bubbleAdapter.removeItem(bubble);
						}
						selectedIds = new ArrayList<>();
						for (String key : selectedFilters.getEntries().keySet()) {
							selectedIds.addAll(selectedFilters.getEntry(key).pendingConnections);
						}
						if (selectedIds.size() > 0) {
							for (; index < selectedIds.size(); index++) {
								selectedUidList = selectedUidList + quoteSqlLiteral(selectedIds.get(index)) + ",";
							}
						} else {
							selectedUidList = "";
						}
						selectedUidList = selectedUidList.length() > 0
								? selectedUidList.substring(0, selectedUidList.length() - 1) : "";
						buildFilterClause();
						reloadLoader(-1);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the active appointment with the exhibitor, or starts booking a new one.
	 */
	public final void bookAppointment(String uid) {
		Cursor cursor = findActiveAppointment(uid);
		// Stored before any dialog opens because durationClickListener reads it at the end of the
		// booking chain.
		this.exhibitorUid = uid;
		if (cursor != null && (cursor == null || cursor.getCount() != 0)) {
			// An active appointment opens AppointmentInfoActivity with its _id under request code
			// 0, and the cursor is closed afterwards.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				AnalyticsEvents.sendViewAppointmentEvent(uid);
				Intent intent = new Intent(getActivity(), AppointmentInfoActivity.class);
				intent.putExtra("appointment_id", (int) cursor.getLong(cursor.getColumnIndex("_id")));
				intent.putExtra("fromExhInfo", true);
				startActivityForResult(intent, 0);
			}
			cursor.close();
		} else {
			// With no active appointment, booking starts with a date dialog set to today, built by
			// createDialog(1).
			AnalyticsEvents.sendScheduleAppointmentEvent(uid);
			dateDialog = (BoundedDatePickerDialog) createDialog(1);
			dateDialog.show();
		}
	}

	public final void saveAppointment(final Calendar calendar, final String uid) {
		final ContentValues values = new ContentValues();
		// Offline, unless the user chose not to see the warning, the insert waits for the
		// DoNotShowAgainDialog result, which also stores the user's choice.
		if (!AttendeeApp.isNetworkAvailable() && !settings.getBoolean("doNotShowNoConnectionMessage", false)) {
			final SharedPreferences.Editor editor = settings.edit();
			new DoNotShowAgainDialog(getContext(), R.string.no_connection_message, new DoNotShowAgainDialog.OnResultListener() {
				@Override
				public final void onResult(boolean doNotShowAgain) {
					editor.putBoolean("doNotShowNoConnectionMessage", doNotShowAgain);
					editor.commit();
					Date time = calendar.getTime();
					values.put("dateString", TimeUtils.formatDateRange(AttendeeApp.getAppContext(), time.getTime()));
					values.put("exhibitorUid", uid);
					try {
						values.put("dateTime", Long.valueOf(time.getTime()));
						// Overwrites the formatDateRange text put just before, so the stored
						// dateString uses the "E, MMM dd, yyyy" pattern.
						values.put("dateString", DateFormat.format("E, MMM dd, yyyy", time).toString());
					} catch (NumberFormatException e) {
					}
					try {
						// End time is the start plus minutes times 60000 ms, so 14:00 with "30"
						// adds 1,800,000 ms to give 14:30. The sum is passed through
						// TimeUtils.toZonedDate.
						Date endDate = TimeUtils.toZonedDate(time.getTime() + Integer.parseInt(durationMinutes) * 60000);
						values.put("endDateTime", Long.valueOf(endDate.getTime()));
					} catch (NumberFormatException e) {
					}
					// Stored with status 1, type "e" and dirty set to true.
					values.put("status", Integer.valueOf(1));
					values.put("type", "e");
					values.put("dirty", Boolean.valueOf(true));
					insertAppointment(values, uid);
				}
			});
		} else {
			Date time = calendar.getTime();
			values.put("dateString", TimeUtils.formatDateRange(AttendeeApp.getAppContext(), time.getTime()));
			values.put("dateTime", Long.valueOf(time.getTime()));
			values.put("exhibitorUid", uid);
			try {
				values.put("dateString", DateFormat.format("E, MMM dd, yyyy", time).toString());
			} catch (NumberFormatException e) {
			}
			try {
				values.put("endDateTime",
						Long.valueOf(TimeUtils.toZonedDate(time.getTime() + Integer.parseInt(this.durationMinutes) * 60000)
								.getTime()));
			} catch (NumberFormatException e) {
			}
			values.put("status", Integer.valueOf(1));
			values.put("type", "e");
			values.put("dirty", Boolean.valueOf(true));
			insertAppointment(values, uid);
		}
	}

	private void insertAppointment(final ContentValues values, final String uid) {
		// Looks up the exhibitor by uid to copy its location into the appointment row before
		// inserting it.
		new CursorQuery(AttendeeContract.ExhibitorContract.CONTENT_URI, AttendeeContract.ExhibitorColumns.PROJECTION,
				"uid=?", new String[]{uid}, null).fetch().continueWithTask(new bolts.Continuation() {
			@Override
			public final Object then(bolts.Task task) {
				if (task.isCompleted()) {
					Cursor cursor = (Cursor) task.getResult();
					if (cursor != null) {
						if (cursor.getCount() > 0 && cursor.moveToFirst()) {
							values.put("location", cursor.getString(cursor.getColumnIndex("location")));
							cursor.close();
						}
						cursor.close();
						// Only a successful insert notifies observers of the exhibitor and
						// appointment URIs without a sync flag, then requests an immediate sync of
						// the appointments web action.
						if (contentResolver.insert(AttendeeContract.AppointmentContract.CONTENT_URI, values) != null) {
							contentResolver.notifyChange(AttendeeContract.ExhibitorContract.CONTENT_URI, null, false);
							contentResolver.notifyChange(AttendeeContract.AppointmentContract.CONTENT_URI, null, false);
							Bundle bundle = new Bundle();
							bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_SET_APPOINTMENTS_WEBACTION", true);
							SyncHelper.requestInstantRefresh(bundle);
						}
					}
				}
				return null;
			}
		});
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int selectedOption = -1;
		boolean handled = true;
		// Stops any fling first so the list does not keep scrolling while a new screen or loader
		// result appears.
		exhibitorList.stopScroll();
		switch (item.getItemId()) {
			case R.id.filter_menu_item: {
				Context context = AttendeeApp.getAppContext();
				AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context),
						context.getString(R.string.exhibitor_category),
						context.getString(R.string.menu_selection),
						context.getString(R.string.exhibitor_filter));
				Intent intent = new Intent(getActivity(), FilterActivity.class);
				// Current selection and group limits are sent to FilterActivity; its result
				// arrives in onActivityResult under request code 1111.
				intent.putExtra("selectedFilters", selectedFilters);
				intent.putExtra("filterPageType", 1);
				intent.putExtra("INCLUDED_FILTER_GROUP", includedGroup);
				intent.putExtra("EXCLUDED_FILTER_GROUP", excludedGroup);
				startActivityForResult(intent, 1111);
				break;
			}
			case R.id.sort_by_booth_menu_item:
				sortByBooth = true;
				AnalyticsEvents.sendSortByBoothEvent();
				reloadLoader(-1);
				break;
			case R.id.sort_by_alpha_menu_item:
				AnalyticsEvents.sendSortByAlphaEvent();
				sortByBooth = false;
				reloadLoader(-1);
				break;
			case R.id.sort_order: {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.sort_sessions_by_label);
				// The dialog pre-checks the current sort and sends the matching analytics event
				// when it opens; an unknown sortField checks booth.
				switch (sortField) {
					case "sortBooth":
						selectedOption = 0;
						break;
					case "name":
						selectedOption = 1;
						break;
					default:
						break;
				}
				int checkedItem;
				switch (selectedOption) {
					case 0:
						AnalyticsEvents.sendSortByBoothEvent();
						checkedItem = 0;
						break;
					case 1:
						AnalyticsEvents.sendSortByAlphaEvent();
						checkedItem = 1;
						break;
					default:
						checkedItem = 0;
						break;
				}
				String[] options = {getString(R.string.sort_by_booth_label), getString(R.string.sort_by_alpha_label)};
				// Any dismissal, including the one triggered by choosing an option, restarts
				// loader -1 with the updated sort.
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public final void onDismiss(DialogInterface dialog) {
						reloadLoader(-1);
					}
				});
				builder.setSingleChoiceItems(options, checkedItem, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
							case 0:
								sortField = "sortBooth";
								sortByBooth = true;
								break;
							case 1:
								sortByBooth = false;
								sortField = "name";
								break;
							default:
								break;
						}
					}
				});
				builder.show();
				break;
			}
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public final void onDetach() {
		// Both loaders are destroyed before detaching so their callbacks do not reach this
		// fragment afterwards.
		getLoaderManager().destroyLoader(-1);
		getLoaderManager().destroyLoader(-2);
		super.onDetach();
	}

	public final boolean hasAppointment(String uid) {
		// Runs a database query and closes the cursor on each call; binding calls it once per card
		// when appointments are shown.
		Cursor cursor = findActiveAppointment(uid);
		boolean result;
		if (cursor != null) {
			cursor.close();
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public final void onStart() {
		super.onStart();
		AnalyticsEvents.sendScreenName(getArguments().getString("DISPLAY_NAME"));
	}

	@Override
	public final void onStop() {
		super.onStop();
		if (loaderState != null) {
			loaderState.active = false;
		}
	}

	/**
	 * Restarts the loader with the given id if it already exists, otherwise initializes it.
	 */
	public final void reloadLoader(int id) {
		Log.e("Loader", "Exhibitor ------ Call************" + id);
		// Does nothing while the activity is finishing, and it requires an attached activity.
		// Restarting re-runs onCreateLoader, which picks up the current flags, lists and search
		// text.
		if (!getActivity().isFinishing()) {
			android.support.v4.content.Loader loader = getLoaderManager().getLoader(id);
			if (loader != null && !loader.isReset()) {
				getLoaderManager().restartLoader(id, null, this);
			} else {
				getLoaderManager().initLoader(id, null, this);
			}
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loaders start here, once the activity exists, through showLoadingState.
		isResumed = true;
		showLoadingState();
	}

	public final Dialog createDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 0:
				// Opens on selectedHour and selectedMinute, which are 0:00 until a time has been
				// chosen.
				timeDialog = new BoundedTimePickerDialog(getContext(), timeSetListener, selectedHour, selectedMinute);
				dialog = timeDialog;
				break;
			case 1: {
				Calendar calendar = TimeUtils.getCalendar();
				// Starts on the current date from TimeUtils, and that same calendar is passed to
				// the bounded dialog.
				dateDialog = new BoundedDatePickerDialog(getContext(), dateSetListener, calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar, null);
				dialog = dateDialog;
				break;
			}
			case 2: {
				View pickerLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.duration_number_picker, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setView(pickerLayout);
				DialogInterface.OnClickListener positiveListener = this.durationClickListener;
				builder.setPositiveButton("Save", positiveListener);
				DialogInterface.OnClickListener negativeListener = this.durationClickListener;
				builder.setNegativeButton("Cancel", negativeListener);
				durationDialog = builder.create();
				durationDialog.setTitle("Duration");
				// The picker spans 0 to 3 and displays durationOptions, so its value indexes that
				// array directly. Any other id returns null.
				durationPicker = (NumberPicker) pickerLayout.findViewById(R.id.duration_minutes);
				durationPicker.setDisplayedValues(durationOptions);
				durationPicker.setMaxValue(3);
				durationPicker.setMinValue(0);
				dialog = durationDialog;
				break;
			}
			default:
				break;
		}
		return dialog;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("EXHIBITOR_TYPE", exhibitorType);
	}

	@Override
	public final void onRefresh() {
		// Clears the search text without restarting the loader. The refresh indicator stops when a
		// non-empty list loads or the observer sees the exhibitor URI change.
		searchQuery = "";
		Bundle bundle = new Bundle();
		// Logged-in users also sync exhibitor flags. The contact-me flag is added only if its
		// lookup finishes within one second.
		if (AttendeeApp.isLoggedIn()) {
			bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_SET_EXHIBITOR_FLAGS_WEBACTION", true);
			bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_EXHIBITOR_FLAGS_WEBACTION", true);
			bolts.Task<Boolean> contactMeTask = AttendeeApp.observeContactMEEnabled();
			try {
				if (contactMeTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
					if (contactMeTask.getResult() != null) {
						bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_EXHIBITOR_CONTACTME_FLAGS_WEBACTION",
								contactMeTask.getResult().booleanValue());
					} else {
						bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_EXHIBITOR_CONTACTME_FLAGS_WEBACTION",
								false);
					}
				}
			} catch (InterruptedException e) {
			}
		}
		bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_EXHIBITOR_WEBACTION", true);
		SyncHelper.requestInstantRefresh(bundle);
	}

	@Override
	public final void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Landscape centres the banner and portrait stretches it. In both, expanded bubbles
		// collapse and pull-to-refresh is re-enabled.
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			adImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			if (bubblesExpanded) {
				expandButton.setSymbol(getResources().getString(R.string.fa_down_arrow));
				BubbleAnimator.animateHeight(bubbleContainer, filterBubbles.getHeight() + 60, filterBubbles.getBubbleItemHeight());
				refreshLayout.setEnabled(true);
				bubblesExpanded = !bubblesExpanded;
			}
		} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			adImage.setScaleType(ImageView.ScaleType.FIT_XY);
			if (bubblesExpanded) {
				expandButton.setSymbol(getResources().getString(R.string.fa_down_arrow));
				BubbleAnimator.animateHeight(bubbleContainer, filterBubbles.getHeight() + 60, filterBubbles.getBubbleItemHeight());
				refreshLayout.setEnabled(true);
				bubblesExpanded = !bubblesExpanded;
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		isResumed = true;
		// Registered here and unregistered in onPause(), so changes are observed only while the fragment
		// is resumed.
		contentResolver.registerContentObserver(AttendeeContract.ExhibitorContract.CONTENT_URI, true,
				contentObserver);
		if (getView() != null && getView().findViewById(R.id.ad_imageview) != null) {
			adImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					userClickAdBanner(view);
				}
			});
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				adImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			SponsorManager.getInstance();
			adBanner = SponsorManager.nextSponsor();
			if (adBanner != null) {
				bannerRunnable = new Runnable() {
					@Override
					public void run() {
						adBanner = SponsorManager.nextSponsor();
						updateAdBanner();
					}
				};
				// Rotates the banner on the UI thread
				TimerTask rotationTask = new TimerTask() {
					@Override
					public void run() {
						Activity activity = getActivity();
						if (activity != null && bannerRunnable != null) {
							activity.runOnUiThread(bannerRunnable);
						}
					}
				};
				SponsorManager.getInstance();
				// Rotation runs only with more than one sponsor, first immediately and then every
				// banner_rotation_duration ms. If a timer already exists, the method returns
				// before calling updateAdBanner.
				if (SponsorManager.getSponsorCount() > 1) {
					if (bannerTimer != null) {
						return;
					}
					bannerTimer = new Timer();
					bannerTimer.schedule(rotationTask, 0L, getResources().getInteger(R.integer.banner_rotation_duration));
				}
				updateAdBanner();
			} else {
				adImage.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onPause() {
		// Mirrors onResume: it stops observing, cancels the rotation timer, and stops the refresh
		// indicator.
		contentResolver.unregisterContentObserver(contentObserver);
		bannerRunnable = null;
		if (bannerTimer != null) {
			bannerTimer.cancel();
			bannerTimer = null;
		}
		super.onPause();
		isResumed = false;
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
			refreshLayout.destroyDrawingCache();
			refreshLayout.clearAnimation();
		}
	}

	@Override
	public final void onDestroy() {
		PopupManager.getInstance(getActivity().getSupportFragmentManager()).dismiss();
		// The adapter's cursor and exhibitorCursor are normally the same object; the isClosed
		// check keeps the second close from repeating the first.
		if (exhibitorAdapter != null && exhibitorAdapter.cursor != null) {
			exhibitorAdapter.cursor.close();
		}
		if (exhibitorCursor != null && !exhibitorCursor.isClosed()) {
			exhibitorCursor.close();
		}
		isResumed = false;
		super.onDestroy();
	}

	public final void userClickAdBanner(View view) {
		if (adBanner != null) {
			// Type code 0 treats the target as a URL with all whitespace removed and opens it with
			// ACTION_VIEW, ignoring any exception; an empty target shows the sponsor error dialog.
			if (adBanner.getTypeCode() == 0) {
				if (adBanner.target != null && adBanner.target.length() > 0) {
					String url = adBanner.target.replaceAll("\\s+", "");
					if (!TextUtils.isEmpty(url)) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (Exception e) {
						}
					}
				} else {
					new AlertDialogHelper(getActivity(), 0, null, R.string.error_sponsor_title, R.string.error_sponsor_msg, null,
							R.string.ok_button, 0, 0, null, null);
				}
			} else {
				// Other type codes treat the target as an exhibitor uid and open its info screen
				// only when that exhibitor row exists.
				String uid = adBanner.target;
				if (!TextUtils.isEmpty(uid) && AttendeeContract.existsRecord(uid, "uid",
						AttendeeContract.ExhibitorContract.CONTENT_URI, AttendeeContract.ExhibitorColumns.PROJECTION)) {
					Intent intent = new Intent(getActivity(), ExhibitorInfoActivity.class);
					intent.putExtra("exh_appt_enabled", exhibitorApptEnabled);
					intent.putExtra("uid", uid);
					startActivity(intent);
				} else {
					new AlertDialogHelper(getActivity(), 0, null, R.string.error_sponsor_title, R.string.error_sponsor_msg, null,
							R.string.ok_button, 0, 0, null, null);
				}
			}
		}
	}

	/**
	 * Stops the refresh indicator once the exhibitor content changes.
	 */
	public final class Exhibitorsfragment1ContentObserver extends ContentObserver {
		public Exhibitorsfragment1ContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public final void onChange(boolean selfChange) {
			// Forwards with a null URI, which the two-argument version ignores, so only
			// notifications carrying the exhibitor URI stop the indicator.
			onChange(selfChange, null);
		}

		@Override
		public final void onChange(boolean selfChange, Uri uri) {
			if (uri != null && uri.equals(AttendeeContract.ExhibitorContract.CONTENT_URI)) {
				refreshLayout.setRefreshing(false);
			}
		}
	}

	/**
	 * Created during field initialization, so its constructor clears the outer fragment's category
	 * lists as each fragment is built.
	 */
	final class LoaderState {
		Cursor cursor;
		volatile boolean active = true;

		LoaderState() {
			categoryIds.clear();
			categoryPositions.clear();
		}
	}

	/**
	 * Binds rows from loader -1's cursor, and the count is 0 while that cursor is null or closed.
	 */
	public final class ExhibitorAdapter extends RecyclerView.Adapter {
		Cursor cursor;

		@Override
		public final int getItemCount() {
			return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.exhibitor_list_card_item, parent, false);
			return new ViewHolder1(view);
		}

		/**
		 * Runs on the UI thread and needs an attached activity. The previous cursor is not closed
		 * here. Clearing the recycled pool and notifying forces every row to rebind before the
		 * empty or loading state is updated.
		 */
		public final void swapCursor(final Cursor newCursor) {
			ExhibitorFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					try {
						ExhibitorAdapter.this.cursor = newCursor;
						exhibitorCursor = newCursor;
						exhibitorList.stopScroll();
						exhibitorList.getRecycledViewPool().clear();
						ExhibitorAdapter.this.notifyDataSetChanged();
						setListVisibility(newCursor == null ? 0 : newCursor.getCount());
					} catch (Exception e) {
						Log.e(logTag, "Failed to apply loaded exhibitor cursor", e);
					}
				}
			});
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			ViewHolder1 holder = (ViewHolder1) viewHolder;
			Cursor itemCursor = cursor;
			if (itemCursor.moveToPosition(position)) {
				if (exhibitorCursor != null && exhibitorCursor.getCount() > 0) {
					// Row 0 hides the sticky header. Other rows show the featured label, "#" for a
					// sort value starting with a digit, or the sort value's first character.
					if (position > 0 && !exhibitorCursor.isClosed()) {
						stickyHeader.setVisibility(View.VISIBLE);
						exhibitorCursor.moveToPosition(position);
						String headerValue = exhibitorCursor.getString(
								exhibitorCursor.getColumnIndex(sortByBooth ? "sortBooth" : "name"));
						int headerFeatured = exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("isFeatured"));
						if (!TextUtils.isEmpty(headerValue)) {
							if (headerFeatured > 0) {
								stickyHeader.setText(ExhibitorFragment.this.getResources().getString(R.string.featured_exhibitor));
							} else if (Character.isDigit(headerValue.charAt(0))) {
								stickyHeader.setText("#");
							} else {
								stickyHeader.setText("" + headerValue.charAt(0));
							}
						}
					} else {
						stickyHeader.setVisibility(View.GONE);
					}
					// Binding any row collapses expanded bubbles, so scrolling the list closes
					// them.
					if (bubblesExpanded) {
						bubblesExpanded = false;
						expandButton.setSymbol(ExhibitorFragment.this.getResources().getString(R.string.fa_down_arrow));
						BubbleAnimator.animateHeight(bubbleContainer, filterBubbles.getHeight() + 60,
								filterBubbles.getBubbleItemHeight());
					}
				}
				String name = itemCursor.getString(itemCursor.getColumnIndex("name"));
				name = name == null ? "" : name.trim();
				if (!TextUtils.isEmpty(name)) {
					// Example: "apple inc" becomes "Apple inc", and "3M" becomes "#3m" because its
					// first character is not a letter or '*'.
					name = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
					if (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '*') {
						name = "#" + name;
					}
				}
				// A separator is shown where the first letter (or the featured state when sorted by booth) changes
				boolean showSeparator;
				if (position == 0) {
					showSeparator = true;
				} else if (!sortByBooth) {
					itemCursor.moveToPrevious();
					String previousName = itemCursor.getString(itemCursor.getColumnIndex("name"));
					previousName = previousName == null ? "" : previousName.trim();
					if (previousName != null && previousName.length() > 0) {
						if (!Character.isLetter(previousName.charAt(0)) && previousName.charAt(0) != '*') {
							previousName = "#" + previousName;
						}
						String previous = previousName.substring(0, 1).toUpperCase()
								+ previousName.substring(1).toLowerCase();
						showSeparator = name.length() > 0 && name.charAt(0) != previous.charAt(0);
					} else {
						showSeparator = false;
					}
				} else {
					showSeparator = false;
				}
				// In booth order, a separator appears only where isFeatured changes from the
				// previous row.
				if (sortByBooth && position != 0) {
					itemCursor.moveToPosition(position);
					int currentFeatured = itemCursor.getInt(itemCursor.getColumnIndex("isFeatured"));
					itemCursor.moveToPrevious();
					showSeparator = itemCursor.getInt(itemCursor.getColumnIndex("isFeatured")) != currentFeatured;
				}
				// Moves back to this row, since the previous-row checks moved the cursor.
				itemCursor.moveToPosition(position);
				int isFeatured = itemCursor.getInt(itemCursor.getColumnIndex("isFeatured"));
				if (showSeparator && name.length() > 0) {
					// Names starting with '*' and featured rows get the featured label instead of
					// a letter.
					if (name.charAt(0) != '*' && isFeatured <= 0) {
						holder.separator.setText("" + Character.toUpperCase(name.charAt(0)));
					} else {
						holder.separator.setText(ExhibitorFragment.this.getResources().getString(R.string.featured_exhibitor));
					}
					holder.separator.setVisibility(View.VISIBLE);
				} else {
					holder.separator.setVisibility(View.GONE);
				}
				String matchType = itemCursor.getString(itemCursor.getColumnIndex("matchType"));
				int prematched = itemCursor.getInt(itemCursor.getColumnIndex("prematched"));
				itemCursor.getInt(itemCursor.getColumnIndex("_id"));
				String location = itemCursor.getString(itemCursor.getColumnIndex("location"));
				itemCursor.getInt(itemCursor.getColumnIndex("appointmentsEnabled"));
				holder.card.setBoothLocation(location);
				ExhibitorCardLayout card = holder.card;
				String imageUrl = itemCursor.getString(itemCursor.getColumnIndex("imageURL"));
				itemCursor.getString(itemCursor.getColumnIndex("uid"));
				if (imageUrl != null) {
					card.infoLayout.setImageView(imageUrl);
				}
				String exhibitorName = itemCursor.getString(itemCursor.getColumnIndex("name"));
				if (!TextUtils.isEmpty(exhibitorName)) {
					// A leading '*' is dropped from the shown name, and the rest is rendered as
					// HTML.
					String displayedName = exhibitorName.startsWith("*")
							? exhibitorName.substring(1, exhibitorName.length()) : exhibitorName;
					holder.card.setExhibitorName(Html.fromHtml(displayedName));
				}
				int isNoteAdded = itemCursor.getInt(itemCursor.getColumnIndex("isNoteAdded"));
				long visited = itemCursor.getLong(itemCursor.getColumnIndex("visited"));
				int mine = itemCursor.getInt(itemCursor.getColumnIndex("mine"));
				String uid = itemCursor.getString(itemCursor.getColumnIndex("uid"));
				holder.card.setVisitedIcon(visited > 0L);
				holder.card.setNoteIcon(isNoteAdded);
				holder.card.setMyExhibitorIcon(mine != 0);
				if (AttendeeApp.isLoggedIn() && exhibitorApptEnabled) {
					holder.card.actionLayout.actionFive.setVisibility(View.VISIBLE);
					holder.card.setAppointmentIcon(hasAppointment(uid));
				} else {
					holder.card.actionLayout.actionFive.setVisibility(View.GONE);
				}
				// Maps banner label to link for each flag this row satisfies that also appears in
				// bannerFilters. EXH_ADD entries apply when their pending uids include this
				// exhibitor.
				Map<String, Link> bannerCategories = new HashMap<>();
				if (isFeatured == 1 && bannerFilters.containsEntryWithName("EXH_FEA")) {
					ConnectionStore.ConnectionEntry entry = bannerFilters.findEntryByName("EXH_FEA");
					bannerCategories.put(entry.label, entry.info);
				}
				if (mine != 0 && bannerFilters.containsEntryWithName("EXH_MINE")) {
					ConnectionStore.ConnectionEntry entry = bannerFilters.findEntryByName("EXH_MINE");
					bannerCategories.put(entry.label, entry.info);
				}
				if (visited > 0L && bannerFilters.containsEntryWithName("EXH_VISIT")) {
					ConnectionStore.ConnectionEntry entry = bannerFilters.findEntryByName("EXH_VISIT");
					bannerCategories.put(entry.label, entry.info);
				}
				if (isNoteAdded == 1 && bannerFilters.containsEntryWithName("EXH_NOTE")) {
					ConnectionStore.ConnectionEntry entry = bannerFilters.findEntryByName("EXH_NOTE");
					bannerCategories.put(entry.label, entry.info);
				}
				if (prematched == 1 && bannerFilters.containsEntryWithName("EXH_MATCH")) {
					ConnectionStore.ConnectionEntry entry = bannerFilters.findEntryByName("EXH_MATCH");
					bannerCategories.put(entry.label, entry.info);
				}
				if (matchType != null && matchType.equalsIgnoreCase("Q") && bannerFilters.containsEntryWithName("EXH_SCAN")) {
					ConnectionStore.ConnectionEntry entry = bannerFilters.findEntryByName("EXH_SCAN");
					bannerCategories.put(entry.label, entry.info);
				}
				if (bannerFilters.containsEntryWithName("EXH_ADD")) {
					String exhibitorUid = itemCursor.getString(itemCursor.getColumnIndex("uid"));
					for (ConnectionStore.ConnectionEntry entry : bannerFilters.findEntriesByName("EXH_ADD")) {
						if (entry.pendingConnections.contains(exhibitorUid)) {
							bannerCategories.put(entry.label, entry.info);
						}
					}
				}
				// Pads the map with empty slots so the card always has four banner entries
				if (bannerCategories.size() < 4) {
					// Example: one real entry adds keys "0", "1" and "2", giving four entries.
					int size = bannerCategories.size();
					for (int i = 0; i < 4 - size; i++) {
						bannerCategories.put(String.valueOf(i), null);
					}
				}
				holder.card.setBannerCategory(bannerCategories);
				ExhibitorCardLayout firstCard = holder.card;
				// Each action gets its own listener carrying the row position; the card is re-read
				// from the cursor at click time.
				ActionClickListener firstListener = new ActionClickListener(holder.view, position);
				firstCard.actionLayout.setActionOneListener(position, firstListener);
				ExhibitorCardLayout secondCard = holder.card;
				ActionClickListener secondListener = new ActionClickListener(holder.view, position);
				secondCard.actionLayout.setActionTwoListener(position, secondListener);
				ExhibitorCardLayout thirdCard = holder.card;
				ActionClickListener thirdListener = new ActionClickListener(holder.view, position);
				thirdCard.actionLayout.setActionThreeListener(position, thirdListener);
				ExhibitorCardLayout fourthCard = holder.card;
				ActionClickListener fourthListener = new ActionClickListener(holder.view, position);
				fourthCard.actionLayout.setActionFourListener(position, fourthListener);
				ExhibitorCardLayout fifthCard = holder.card;
				ActionClickListener appointmentListener = new ActionClickListener(holder.view, position);
				CardActionLayout actionLayout = fifthCard.actionLayout;
				actionLayout.actionFive.setTag(Integer.valueOf(position));
				actionLayout.actionFive.setOnClickListener(appointmentListener);
				holder.card.setOnClickListener(new ActionClickListener(holder.view, position));
			}
		}

		/**
		 * On a click, reads the adapter's current cursor at the stored position and dispatches on
		 * the clicked view's id.
		 */
		private final class ActionClickListener extends ClickableHolder {
			int position;

			public ActionClickListener(View view, int position) {
				super(view, position);
				this.position = position;
			}

			@Override
			public final void onClick(View view) {
				Cursor itemCursor = ExhibitorAdapter.this.cursor;
				if (!itemCursor.isClosed() && itemCursor.moveToPosition(position)) {
					// Guests may only open the card or the map; any other action shows the login
					// prompt wired to loginClickListener.
					if (!AttendeeApp.isLoggedIn() && view.getId() != R.id.exihibitorCardLayout
							&& view.getId() != R.id.cardItemActionButtonFourth) {
						new AlertDialogHelper(ExhibitorFragment.this.getActivity(), 0, null, R.string.guest_login_title,
								R.string.guest_login_message, "", 0, R.string.login, R.string.cancel_button_text,
								loginClickListener, null);
					} else {
						Bundle bundle = new Bundle();
						String uid = itemCursor.getString(itemCursor.getColumnIndex("uid"));
						int mine = itemCursor.getInt(itemCursor.getColumnIndex("mine"));
						String name = itemCursor.getString(itemCursor.getColumnIndex("name"));
						bundle.putString("uid", uid);
						switch (view.getId()) {
							// The appointment action either opens the active appointment or starts
							// the date, time and duration booking chain.
							case R.id.cardItemActionButtonFifth: {
								itemCursor.getLong(itemCursor.getColumnIndex("_id"));
								bookAppointment(uid);
								break;
							}
							case R.id.cardItemActionButtonFirst: {
								Context context = AttendeeApp.getAppContext();
								AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context),
										context.getString(R.string.exhibitor_category),
										context.getString(R.string.quick_action),
										context.getString(R.string.visited_exhibitor), uid);
								AttendeeContract.ExhibitorContract.markVisited(uid, ExhibitorFragment.this.getFragmentManager());
								break;
							}
							case R.id.cardItemActionButtonFourth: {
								Context context = AttendeeApp.getAppContext();
								AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context),
										context.getString(R.string.exhibitor_category),
										context.getString(R.string.quick_action),
										context.getString(R.string.exhibitor_booth), uid);
								ExhibitorFragment fragment = ExhibitorFragment.this;
								Intent intent = new Intent(fragment.getActivity(), MapsActivity.class);
								Bundle mapExtras = new Bundle();
								mapExtras.putString("MAPS_LOCATE_ORG_ID", uid);
								mapExtras.putString("EXHIBITOR_NAME", name);
								mapExtras.putBoolean("hideFilters", true);
								intent.putExtras(mapExtras);
								fragment.startActivity(intent);
								break;
							}
							case R.id.cardItemActionButtonSecond:
								AttendeeContract.ExhibitorContract.showExhibitorMembershipDialog(uid, mine, ExhibitorFragment.this.getActivity());
								break;
							case R.id.cardItemActionButtonThird: {
								Context context = AttendeeApp.getAppContext();
								AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context),
										context.getString(R.string.exhibitor_category),
										context.getString(R.string.quick_action),
										context.getString(R.string.exhibitor_notes), uid);
								AttendeeContract.ExhibitorContract.openNotes(uid, ExhibitorFragment.this.getActivity(),
										contentResolver);
								break;
							}
							case R.id.exihibitorCardLayout: {
								Context context = AttendeeApp.getAppContext();
								AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context),
										context.getString(R.string.exhibitor_category),
										context.getString(R.string.click),
										context.getString(R.string.exhibitor_selection), uid);
								Intent intent = new Intent(ExhibitorFragment.this.getActivity(), ExhibitorInfoActivity.class);
								intent.putExtra("uid", uid);
								// Opens ExhibitorInfoActivity under request code 1, which
								// onActivityResult ignores because it handles only 1111.
								ExhibitorFragment.this.startActivityForResult(intent, 1);
								break;
							}
							default:
								break;
						}
					}
				}
			}
		}

		/**
		 * Caches the card layout and the separator label looked up from each inflated row.
		 */
		public final class ViewHolder1 extends RecyclerView.ViewHolder {
			public View view;
			public ExhibitorCardLayout card;
			public TextView separator;

			public ViewHolder1(View itemView) {
				super(itemView);
				view = itemView;
				card = (ExhibitorCardLayout) view.findViewById(R.id.exihibitorCardLayout);
				separator = (TextView) view.findViewById(R.id.separatortext);
			}
		}
	}
}
