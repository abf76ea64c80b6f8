/*
 * Shows one exhibitor's details screen: contact fields, address, products, categories, document
 * buttons, and a row of action buttons that exists twice, once in a card and once in the app bar.
 * Loading runs as a chain of cursor loaders. onCreate starts the banner load (-4), its result
 * starts the exhibitor row (-1), showing that row starts products (-2), and showing products
 * starts categories (-3). updateActionButtons rebuilds both button rows from the exhibitor cursor
 * and feature flags. Booking an appointment walks through date, time and duration dialogs that
 * share the selected* fields, then saveAppointment inserts the row and requests a sync.
 */
package com.dranovio.attendee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.ui.BoundedDatePickerDialog;
import com.dranovio.attendee.ui.BoundedTimePickerDialog;
import com.dranovio.attendee.ui.CardInfoLayout;
import com.dranovio.attendee.ui.CategoryClass;
import com.dranovio.attendee.ui.ExpandableTextView;
import com.dranovio.attendee.ui.FontAwesomeTextView;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.attendee.util.SyncHelper;
import com.dranovio.csattendee.e685a.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Implements the loader callbacks for the four negative loader ids and the click handler for views
 * registered with this activity. exhibitorCursor, set by the -1 load, is the source that the
 * detail, button and navigation code reads from.
 */
public class ExhibitorInfoActivity extends BaseToolbarActivity implements android.support.v4.app.LoaderManager.LoaderCallbacks, View.OnClickListener {
	/**
	 * Set only when a visit is recorded. Both exit paths return it under the changesWereMade extra
	 * so the caller can tell whether anything changed.
	 */
	private boolean changesMade;
	private final String changesKey = "changesWereMade";
	String websiteUrl;
	/**
	 * Duration choices in minutes, indexed 0..3 by the duration picker. Index 2 gives "45", which
	 * saveAppointment parses and multiplies by 60000 ms.
	 */
	private String[] durationOptions = { "15", "30", "45", "60" };
	/**
	 * Date and time chosen across the booking dialogs. onResume presets them inside the bookable
	 * window, and the date and time listeners overwrite them before the duration step reads them.
	 */
	private int selectedYear;
	private int selectedMonth;
	private int selectedDay;
	private int selectedHour;
	private int selectedMinute;
	/**
	 * Created in onCreateDialog. The date and time listeners restyle their positive and negative
	 * buttons right after showing the next dialog.
	 */
	private BoundedTimePickerDialog timeDialog;
	private BoundedDatePickerDialog dateDialog;
	private AlertDialog durationDialog;
	/**
	 * Bounds of the appointment window, filled in onResume. Each stays null until onResume reads a
	 * bound other than -1.
	 */
	private Calendar startDate;
	private Calendar endDate;
	private NumberPicker durationPicker;
	private SharedPreferences settings;
	/**
	 * Set in onCreate from a task awaited for at most one second. A timeout leaves it false, which
	 * selects the three-slot main layout.
	 */
	boolean myExhibitorsEnabled;
	/**
	 * True only when the show has started, the exhibitor bought lead retrieval, no contact request
	 * is stored yet, the user is logged in and the feature is on. When true it adds one optional
	 * action.
	 */
	boolean contactMeVisible;
	private boolean documentsEnabled;
	/**
	 * True when the exhibitor's matchType is Q in any case. The main row then shows the visited
	 * icon even without a recorded visit.
	 */
	boolean isMatched;
	/**
	 * Copies of the action row inflated into the app bar. They mirror the card buttons and are
	 * shown only once the card has scrolled out of view.
	 */
	private FontAwesomeTextView toolbarFirstButton;
	private FontAwesomeTextView toolbarSecondButton;
	private FontAwesomeTextView toolbarThirdButton;
	private FontAwesomeTextView toolbarFourthButton;
	private FontAwesomeTextView toolbarMoreButton;
	/**
	 * Action row placed in the actionsLayout card. It is reinflated on every exhibitor delivery,
	 * which replaces these fields and the listeners on them.
	 */
	FontAwesomeTextView cardFirstButton;
	FontAwesomeTextView cardSecondButton;
	FontAwesomeTextView cardThirdButton;
	FontAwesomeTextView cardFourthButton;
	FontAwesomeTextView cardMoreButton;
	/**
	 * Recomputed by updateActionButtons as true when more than four actions exist. onClick flips
	 * it only to choose the arrow drawn before the redraw.
	 */
	boolean moreExpanded;
	CardView actionsLayout;
	ViewPager productPager;
	LogoLoader productAdapter;
	ImageButton nextProductButton;
	ImageButton previousProductButton;
	/**
	 * The card button that currently holds the appointment action. It is recolored after a save
	 * and when AppointmentInfoActivity returns, and stays null until updateActionButtons places
	 * that action.
	 */
	private FontAwesomeTextView appointmentButton;
	NestedScrollView cardsScrollView;
	View toolbarContainer;
	boolean appointmentsEnabled;
	ContentResolver contentResolver;
	/**
	 * True while the overflow page is shown. The more button flips it, and drawing the main page
	 * resets it to false.
	 */
	private boolean moreToggled;
	/**
	 * Result of the -1 loader, positioned on the exhibitor row by showExhibitor. Listeners read
	 * columns from it when clicked, so it stays open until onDestroy closes it.
	 */
	Cursor exhibitorCursor;
	String exhibitorUid;
	/**
	 * Minutes text picked in the duration dialog. saveAppointment parses it, so the Save button
	 * sets it before every save.
	 */
	protected String durationMinutes;
	ConnectionStore dataLoaderHelper;
	CategoryClass categoryLayout;
	/**
	 * Copied from the launching intent in onCreate. displayName, mapName and fromMap are passed on
	 * to MapsActivity by openMap.
	 */
	private String mapLocateOrgId = "";
	private String displayName = "";
	private String mapName = "";
	private boolean fromMap = false;

	/**
	 * Second step of booking: stores the date, then opens the time dialog (id 0) and restyles its
	 * positive (-1) and negative (-2) buttons. Activity.showDialog builds a dialog through
	 * onCreateDialog only the first time an id is shown and reuses it afterwards, so timeDialog is
	 * assigned before getButton runs.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public final void onDateSet(DatePicker picker, int year, int month, int day) {
			ExhibitorInfoActivity.this.selectedYear = year;
			ExhibitorInfoActivity.this.selectedMonth = month;
			ExhibitorInfoActivity.this.selectedDay = day;
			ExhibitorInfoActivity.this.showDialog(0);
			ExhibitorInfoActivity.this.timeDialog.getButton(-1).setBackgroundResource(R.drawable.actionbar_item_background);
			ExhibitorInfoActivity.this.timeDialog.getButton(-2).setBackgroundResource(R.drawable.actionbar_item_background);
		}
	};
	/**
	 * Third step of booking: stores the time, then opens the duration dialog (id 2) and styles its
	 * buttons the same way.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public final void onTimeSet(TimePicker picker, int hour, int minute) {
			ExhibitorInfoActivity.this.selectedHour = hour;
			ExhibitorInfoActivity.this.selectedMinute = minute;
			ExhibitorInfoActivity.this.showDialog(2);
			ExhibitorInfoActivity.this.durationDialog.getButton(-1).setBackgroundResource(R.drawable.actionbar_item_background);
			ExhibitorInfoActivity.this.durationDialog.getButton(-2).setBackgroundResource(R.drawable.actionbar_item_background);
		}
	};
	/**
	 * Last step of booking. Both duration buttons share this listener, and only Save acts. It
	 * builds the appointment time from the stored fields, colors the appointment button as booked,
	 * and saves.
	 */
	DialogInterface.OnClickListener durationClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (DialogInterface.BUTTON_POSITIVE == which) {
				durationMinutes = durationOptions[durationPicker.getValue()];
				final Calendar appointmentTime = TimeUtils.getCalendar();
				appointmentButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
				// Calendar fields 11, 12, 5, 2 and 1 are HOUR_OF_DAY, MINUTE, DAY_OF_MONTH, MONTH
				// and YEAR. Seconds and milliseconds keep whatever getCalendar returned.
				appointmentTime.set(11, selectedHour);
				appointmentTime.set(12, selectedMinute);
				appointmentTime.set(5, selectedDay);
				appointmentTime.set(2, selectedMonth);
				appointmentTime.set(1, selectedYear);
				(new Runnable() {
					@Override
					public final void run() {
						saveAppointment(appointmentTime, exhibitorUid);
					}
				}).run();
			}

		}
	};
	/**
	 * Guests get the login prompt. Members have the visit logged to analytics, the detail dialog
	 * opened, and changesMade set.
	 */
	View.OnClickListener visitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!AttendeeApp.isLoggedIn()) {
				new AlertDialogHelper(ExhibitorInfoActivity.this, 0, null, R.string.guest_login_title, R.string.guest_login_message, "", 0, R.string.login,
						R.string.cancel_button_text, loginClickListener, null);
			} else {
				String uid = exhibitorUid;
				Context context = AttendeeApp.getAppContext();
				AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context), context.getString(R.string.exhibitor_category),
						context.getString(R.string.info_click), context.getString(R.string.visited_exhibitor_exhibitor_info), uid);
				AttendeeContract.ExhibitorContract.showExhibitorDetail(exhibitorUid, getSupportFragmentManager());
				changesMade = true;
				(new Handler()).post(new Runnable() {
					@Override
					public void run() {
						updateActionButtons(false);
					}
				});
			}
		}
	};
	/**
	 * Passes the current mine value to the membership dialog. A mine value of 1 logs the remove
	 * label and any other value logs the add label, with a null uid written in as an unknown
	 * marker.
	 */
	View.OnClickListener trackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!AttendeeApp.isLoggedIn()) {
				new AlertDialogHelper(ExhibitorInfoActivity.this, 0, null, R.string.guest_login_title, R.string.guest_login_message, "", 0, R.string.login,
						R.string.cancel_button_text, loginClickListener, null);
			} else {
				AttendeeContract.ExhibitorContract.showExhibitorMembershipDialog(exhibitorUid, exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("mine")), ExhibitorInfoActivity.this);
				if (exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("mine")) == 1) {
					AnalyticsHelper.sendEvent(getTracker(), getString(R.string.ui_event_category), getString(R.string.button_press_action), getString(R.string.remove_exhibitor_track_button)
							.replace("(org_id)", exhibitorUid == null ? " unknown " : exhibitorUid));
				} else {
					AnalyticsHelper.sendEvent(getTracker(), getString(R.string.ui_event_category), getString(R.string.button_press_action), getString(R.string.add_exhibitor_track_button)
							.replace("(org_id)", exhibitorUid == null ? " unknown orgID" : exhibitorUid));
				}
			}
		}
	};
	View.OnClickListener locationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openMap();
		}
	};
	/**
	 * Guests get the login prompt. Members open the notes for this exhibitor through the content
	 * resolver.
	 */
	View.OnClickListener noteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!AttendeeApp.isLoggedIn()) {
				new AlertDialogHelper(ExhibitorInfoActivity.this, 0, null, R.string.guest_login_title, R.string.guest_login_message, "", 0, R.string.login,
						R.string.cancel_button_text, loginClickListener, null);
			} else {
				AttendeeContract.ExhibitorContract.openNotes(exhibitorUid, ExhibitorInfoActivity.this, contentResolver);
			}
		}
	};
	/**
	 * Positive action of every guest prompt on this screen. It logs the login event and starts
	 * LoginActivity with NEW_TASK and CLEAR_TOP.
	 */
	private DialogInterface.OnClickListener loginClickListener = new DialogInterface.OnClickListener() {
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			AnalyticsEvents.sendLoginExhibitorsEvent();
			Intent loginIntent = new Intent(ExhibitorInfoActivity.this, LoginActivity.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ExhibitorInfoActivity.this.startActivity(loginIntent);
		}
	};

	/**
	 * Handles the -1 loader result. It fills every detail view from the first row, starts the
	 * toll-free lookup and three document queries in the background, rebuilds the action rows, and
	 * then starts the products loader (-2). An empty cursor does nothing, and the load chain stops
	 * there.
	 */
	private void showExhibitor(Cursor cursor) {
		exhibitorCursor = cursor;
		if (exhibitorCursor.moveToFirst()) {
			int exhibitorAppointments = exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("appointmentsEnabled"));
			// The global appointments flag and the exhibitor's own flag must both be on. This
			// replaces the intent value read in onCreate.
			appointmentsEnabled = AttendeeApp.isAppointmentsEnabled() && exhibitorAppointments == 1;
			moreExpanded = false;
			contactMeVisible = TimeUtils.getCurrentDate()
					.after(TimeUtils.toZonedDate(AttendeeApp.getShowStartDate().longValue()))
					&& exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("purchasedLeadRetrieval")) == 1
					&& exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("contactMe")) == 0 && AttendeeApp.isLoggedIn()
					&& AttendeeApp.isContactMEEnabled();
			// Logs the first four conditions of contactMeVisible one by one under the ExhInfo tag;
			// the feature flag is not logged.
			Log.e("ExhInfo",
					"**isContactMeVisible:p1" + TimeUtils.getCurrentDate()
					.after(TimeUtils.toZonedDate(AttendeeApp.getShowStartDate().longValue())));
			Log.e("ExhInfo",
					new StringBuilder("p2: ")
					.append(exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("purchasedLeadRetrieval")) == 1).toString());
			Log.e("ExhInfo",
					new StringBuilder("p3: ").append(exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("contactMe")) == 0)
					.toString());
			Log.e("ExhInfo", "p4: " + AttendeeApp.isLoggedIn());
			CardInfoLayout cardInfoLayout = (CardInfoLayout) findViewById(R.id.exhibitorDetailCardInfoLayout);
			categoryLayout = (CategoryClass) findViewById(R.id.exhibitorCategoryLayout);
			// Asterisks are stripped from the name before display, and the toolbar title strips
			// them the same way.
			cardInfoLayout.setTitleView(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("name")).replace("*", ""));
			cardInfoLayout.setSubTitleView(getString(R.string.booth_number_label)
					+ "  " + exhibitorCursor.getString(exhibitorCursor.getColumnIndex("location")));
			cardInfoLayout.setImageView(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("imageURL")));
			websiteUrl = exhibitorCursor.getString(exhibitorCursor.getColumnIndex("url"));
			FontAwesomeTextView literatureButton = (FontAwesomeTextView) findViewById(R.id.view_literature_button);
			FontAwesomeTextView pressReleaseButton = (FontAwesomeTextView) findViewById(R.id.view_pressrelease_button);
			FontAwesomeTextView videoButton = (FontAwesomeTextView) findViewById(R.id.view_video_button);
			literatureButton.setTextColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
			pressReleaseButton.setTextColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
			videoButton.setTextColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
			// The three document buttons start visible when their feature flag is on. The content
			// queries further down can only hide them.
			literatureButton.setVisibility(AttendeeApp.isLiteratureEnabled() ? View.VISIBLE : View.GONE);
			pressReleaseButton.setVisibility(AttendeeApp.isPressReleaseEnabled() ? View.VISIBLE : View.GONE);
			videoButton.setVisibility(AttendeeApp.isVideoEnabled() ? View.VISIBLE : View.GONE);
			literatureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					displayExhibitorLiterature();
				}
			});
			pressReleaseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					displayExhibitorPressRelease();
				}
			});
			videoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ExhibitorInfoActivity.this, ViewVideoActivity.class);
					intent.putExtra("name", exhibitorCursor.getString(exhibitorCursor.getColumnIndex("name")));
					intent.putExtra("uid", exhibitorUid);
					intent.putExtra("type", "vid");
					startActivity(intent);
				}
			});
			FontAwesomeTextView websiteLabel = (FontAwesomeTextView) findViewById(R.id.website_label);
			TextView websiteButton = (TextView) findViewById(R.id.company_website_button);
			FontAwesomeTextView callLabel = (FontAwesomeTextView) findViewById(R.id.call_company_label);
			TextView callButton = (TextView) findViewById(R.id.call_company_button);
			final LinearLayout tollFreeLayout = (LinearLayout) findViewById(R.id.toll_free_layout);
			final Button tollFreeButton = (Button) findViewById(R.id.toll_free_button);
			FontAwesomeTextView emailLabel = (FontAwesomeTextView) findViewById(R.id.email_company_label);
			TextView emailButton = (TextView) findViewById(R.id.email_company_button);
			ImageButton facebookButton = (ImageButton) findViewById(R.id.exh_facebook_button);
			ImageButton googleButton = (ImageButton) findViewById(R.id.exh_google_button);
			ImageButton twitterButton = (ImageButton) findViewById(R.id.exh_twitter_button);
			ImageButton linkedinButton = (ImageButton) findViewById(R.id.exh_linkedin_button);
			// Phone, email and website rows are hidden when the column is null or empty. Otherwise
			// they show the stored value, with the website text lowercased.
			if (TextUtils.isEmpty(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("phone")))) {
				callLabel.setVisibility(View.GONE);
				callButton.setVisibility(View.GONE);
			} else {
				callButton.setText(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("phone")));
			}
			if (TextUtils.isEmpty(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("email")))) {
				emailLabel.setVisibility(View.GONE);
				emailButton.setVisibility(View.GONE);
			} else {
				emailButton.setText(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("email")));
				emailButton.setVisibility(View.VISIBLE);
			}
			if (TextUtils.isEmpty(websiteUrl)) {
				websiteLabel.setVisibility(View.GONE);
				websiteButton.setVisibility(View.GONE);
			} else {
				websiteButton.setText(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("url")).toLowerCase());
			}
			// Looks up extra fields for this exhibitor off the UI thread. In SQL LIKE, '_' matches
			// any single character, so 'toll_%' matches any fieldName that is toll followed by at
			// least one more character. Only the first row is used, and the toll-free row is made
			// visible on the UI thread only when its value is non-empty.
			new CursorQuery(AttendeeContract.ExhibitorAdditionalInfoContract.CONTENT_URI,
					AttendeeContract.ExhibitorAdditionalInfoColumns.PROJECTION, "exhibitorUid=? AND fieldName like 'toll_%'",
					new String[]{exhibitorUid}, null).fetch().continueWithTask(new bolts.Continuation() {
				@Override
				public Object then(bolts.Task task) {
					Cursor fields = (Cursor) task.getResult();
					if (fields != null) {
						if (fields.moveToFirst()) {
							final String tollFree = fields.getString(fields.getColumnIndex("fieldValue"));
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!TextUtils.isEmpty(tollFree)) {
										tollFreeLayout.setVisibility(View.VISIBLE);
										tollFreeButton.setText(tollFree);
									}
								}
							});
						}
						// The cursor is closed on the background thread once its value has been
						// copied into tollFree.
						fields.close();
					}
					return null;
				}
			});
			// Each social button is revealed only for a non-empty link. The shared media label
			// appears when at least one link exists.
			boolean hasSocialLink = false;
			if (!TextUtils.isEmpty(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("fbLink")))) {
				facebookButton.setVisibility(View.VISIBLE);
				hasSocialLink = true;
			}
			if (!TextUtils.isEmpty(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("googleLink")))) {
				googleButton.setVisibility(View.VISIBLE);
				hasSocialLink = true;
			}
			if (!TextUtils.isEmpty(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("twitterLink")))) {
				twitterButton.setVisibility(View.VISIBLE);
				hasSocialLink = true;
			}
			if (!TextUtils.isEmpty(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("lnLink")))) {
				linkedinButton.setVisibility(View.VISIBLE);
				hasSocialLink = true;
			}
			if (hasSocialLink) {
				((FontAwesomeTextView) findViewById(R.id.media_company_label)).setVisibility(View.VISIBLE);
			}
			ExpandableTextView detailsText = (ExpandableTextView) findViewById(R.id.company_details_text);
			RelativeLayout profileLayout = (RelativeLayout) findViewById(R.id._company_profile_layout);
			String description = exhibitorCursor.getString(exhibitorCursor.getColumnIndex("desc"));
			// An empty description hides the whole profile block, not only the text.
			if (TextUtils.isEmpty(description)) {
				profileLayout.setVisibility(View.GONE);
				detailsText.setVisibility(View.GONE);
			} else {
				profileLayout.setVisibility(View.VISIBLE);
				detailsText.setText(description);
			}
			FontAwesomeTextView addressLabel = (FontAwesomeTextView) findViewById(R.id.address_label);
			TextView addressText = (TextView) findViewById(R.id.company_address);
			// Builds a multi-line address from whichever of the five parts are non-empty. Street,
			// city, state, zip and country give: the street, a newline, "City, ST 12345", a
			// newline, the country. City and zip without a state give "City 12345", and a country
			// alone gives just the country. When all five parts are empty, fullAddress is null and
			// the address row is hidden.
			Cursor addressCursor = exhibitorCursor;
			String address = addressCursor.getString(addressCursor.getColumnIndex("address"));
			String city = addressCursor.getString(addressCursor.getColumnIndex("city"));
			String state = addressCursor.getString(addressCursor.getColumnIndex("state"));
			String zipCode = addressCursor.getString(addressCursor.getColumnIndex("zipCode"));
			String country = addressCursor.getString(addressCursor.getColumnIndex("country"));
			boolean hasAddress = !TextUtils.isEmpty(address);
			boolean hasCity = !TextUtils.isEmpty(city);
			boolean hasState = !TextUtils.isEmpty(state);
			boolean hasZipCode = !TextUtils.isEmpty(zipCode);
			boolean hasCountry = !TextUtils.isEmpty(country);
			String fullAddress;
			if (!hasAddress && !hasCity && !hasState && !hasZipCode && !hasCountry) {
				fullAddress = null;
			} else {
				StringBuilder builder = new StringBuilder();
				if (hasAddress) {
					builder.append(address);
					// A newline follows the street only when another part comes after it, so no
					// trailing blank line is left.
					if (hasCity || hasState || hasZipCode || hasCountry) {
						builder.append('\n');
					}
				}
				if (hasCity) {
					builder.append(city);
					if (hasState) {
						builder.append(", ");
					} else if (hasZipCode) {
						builder.append(' ');
					}
				}
				if (hasState) {
					builder.append(state);
					if (hasZipCode) {
						builder.append(' ');
					}
				}
				if (hasZipCode) {
					builder.append(zipCode);
				}
				if (hasCountry) {
					// The length check keeps a lone country from starting with a newline.
					if (builder.length() > 0) {
						builder.append('\n');
					}
					builder.append(country);
				}
				fullAddress = builder.toString();
			}
			if (TextUtils.isEmpty(fullAddress)) {
				addressLabel.setVisibility(View.GONE);
				addressText.setVisibility(View.GONE);
			} else {
				addressText.setText(fullAddress);
			}
			// Three queries run in parallel, for literature (lit), press releases (prs) and videos
			// (vid). Each hides its button when it returns no rows.
			new CursorQuery(AttendeeContract.ExhibitorContentContract.CONTENT_URI,
					AttendeeContract.ExhibitorContentColumns.PROJECTION, "exhibitorUid=? AND type = 'lit' ",
					new String[]{exhibitorUid}, null).fetch().continueWith(new bolts.Continuation() {
				@Override
				public Object then(bolts.Task task) {
					hideWhenNoDocuments(task, R.id.view_literature_button);
					return null;
				}
			});
			new CursorQuery(AttendeeContract.ExhibitorContentContract.CONTENT_URI,
					AttendeeContract.ExhibitorContentColumns.PROJECTION, "exhibitorUid=? AND type = 'prs' ",
					new String[]{exhibitorUid}, null).fetch().continueWith(new bolts.Continuation() {
				@Override
				public Object then(bolts.Task task) {
					hideWhenNoDocuments(task, R.id.view_pressrelease_button);
					return null;
				}
			});
			new CursorQuery(AttendeeContract.ExhibitorContentContract.CONTENT_URI,
					AttendeeContract.ExhibitorContentColumns.PROJECTION, "exhibitorUid=? AND type = 'vid' ",
					new String[]{exhibitorUid}, null).fetch().continueWith(new bolts.Continuation() {
				@Override
				public Object then(bolts.Task task) {
					hideWhenNoDocuments(task, R.id.view_video_button);
					return null;
				}
			});
			// The card action row is rebuilt on each delivery. Old views are removed before the
			// fresh inflation is added, and the new buttons replace the card fields that
			// updateActionButtons uses.
			cardsScrollView = (NestedScrollView) findViewById(R.id.exhibitor_cards_scrollview);
			View cardActions = LayoutInflater.from(this)
					.inflate(R.layout.exhibitor_toolbar_actions, null, false);
			actionsLayout.removeAllViews();
			cardFirstButton = (FontAwesomeTextView) cardActions.findViewById(R.id.toolbar_first_action_btn);
			cardSecondButton = (FontAwesomeTextView) cardActions.findViewById(R.id.toolbar_second_action_btn);
			cardThirdButton = (FontAwesomeTextView) cardActions.findViewById(R.id.toolbar_third_action_btn);
			cardFourthButton = (FontAwesomeTextView) cardActions.findViewById(R.id.toolbar_fourth_action_btn);
			cardMoreButton = (FontAwesomeTextView) cardActions.findViewById(R.id.toolbar_more_btn);
			cardMoreButton.setOnClickListener(this);
			actionsLayout.addView(cardActions);
			// A scroll listener is added on every delivery. Each reads the current fields, so all
			// of them compute the same toolbar state.
			cardsScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
				@Override
				public void onScrollChanged() {
					// The toolbar copy of the actions appears once the action card scrolls away
					showToolbarActions(cardsScrollView.getScrollY() > actionsLayout.getBottom());
				}
			});
			// A null or non-Q matchType leaves isMatched false.
			isMatched = false;
			if (exhibitorCursor.getString(exhibitorCursor.getColumnIndex("matchType")) != null
					&& exhibitorCursor.getString(exhibitorCursor.getColumnIndex("matchType")).equalsIgnoreCase("Q")) {
				isMatched = true;
			}
			TextView contactMeRequestedText = (TextView) findViewById(R.id.contactme_requested_textview);
			// The requested note appears when a request was already sent (contactMe 1), under the
			// same date, lead-retrieval, login and feature conditions, and only when My Exhibitors
			// is enabled.
			if (exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("contactMe")) == 1 && TimeUtils.getCurrentDate()
					.after(TimeUtils.toZonedDate(AttendeeApp.getShowStartDate().longValue()))
					&& exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("purchasedLeadRetrieval")) == 1 && AttendeeApp.isLoggedIn()
					&& AttendeeApp.isContactMEEnabled() && myExhibitorsEnabled) {
				contactMeRequestedText.setVisibility(View.VISIBLE);
				long requestedAt = exhibitorCursor.getLong(exhibitorCursor.getColumnIndex("contactMeDate"));
				Object[] formatArgs = new Object[1];
				Context context = AttendeeApp.getAppContext();
				StringBuilder builder = new StringBuilder();
				// formatDateRange with equal start and end gives a single numeric date in the app
				// time zone, followed by the formatted time. The pair fills the label's one
				// placeholder.
				formatArgs[0] = DateUtils.formatDateRange(context, new Formatter(builder), requestedAt, requestedAt, DateUtils.FORMAT_NUMERIC_DATE,
						TimeUtils.getTimeZone().getID()).toString() + " "
						+ TimeUtils.formatTime(AttendeeApp.getAppContext(), requestedAt);
				contactMeRequestedText.setText(getString(R.string.contactme_requested_label, formatArgs));
			}
			// Buttons are drawn without animation on load. The products loader starts only after
			// the exhibitor has been shown.
			updateActionButtons(false);
			startLoader(-2);
		}
	}

	/**
	 * Runs on the query's background thread. It treats a null cursor as empty, closes the cursor
	 * there, and switches to the UI thread only to hide the button; it never makes a button
	 * visible.
	 */
	private void hideWhenNoDocuments(bolts.Task task, final int buttonId) {
		Cursor documents = (Cursor) task.getResult();
		final boolean empty = documents == null || documents.getCount() == 0;
		if (documents != null) {
			documents.close();
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (empty) {
					findViewById(buttonId).setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Guests get the login prompt. Members confirm a yes/no dialog. Yes writes contactMe 1, the
	 * current time and the dirty flag to this exhibitor's row, then hides the clicked view.
	 */
	private void requestContactMe(final View view) {
		if (!AttendeeApp.isLoggedIn()) {
			new AlertDialogHelper(this, 0, null, R.string.guest_login_title, R.string.guest_login_message, "", 0, R.string.login,
					R.string.cancel_button_text, loginClickListener, null);
		} else {
			final String cannedMessage = getResources().getString(R.string.request_contactme_message);
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ContentValues values = new ContentValues();
					values.put("contactMe", 1);
					values.put("contactMeDate", System.currentTimeMillis());
					values.put("dirty", true);
					contentResolver.update(AttendeeContract.ExhibitorContract.CONTENT_URI, values, "uid=?", new String[]{exhibitorUid});
					// Hiding the clicked button gives immediate feedback. contactMeVisible itself
					// changes only when showExhibitor runs again.
					view.setVisibility(View.GONE);
				}
			};
			DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			new AlertDialogHelper(this, 0, null, R.string.contactme_success_message_title, 0, cannedMessage, 0, R.string.yes_button, R.string.no_button, onClickListener, onCancelListener);
		}
	}

	/**
	 * Shows or hides the app-bar copy of the actions only when visibility actually changes, so
	 * repeated scroll events with the same result do nothing. The fade-in lasts 300 ms; the
	 * fade-out waits 1000 ms, then lasts 300 ms.
	 */
	private void showToolbarActions(boolean show) {
		Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(300L);
		Animation fadeOut = new AlphaAnimation(1.0F, 0.0F);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setStartOffset(1000L);
		fadeOut.setDuration(300L);
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(fadeIn);
		set.addAnimation(fadeOut);
		if (show && toolbarContainer.getVisibility() == View.GONE) {
			toolbarContainer.setAnimation(fadeIn);
			toolbarContainer.setVisibility(View.VISIBLE);
			// While the toolbar row is visible, the title is the exhibitor name, prefixed with the
			// matchType and " :: " when one is set. Hiding the row restores the generic title.
			if (!TextUtils.isEmpty(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("matchType")))) {
				getSupportActionBar()
						.setTitle(Html.fromHtml(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("matchType")) + " :: "
						+ exhibitorCursor.getString(exhibitorCursor.getColumnIndex("name")).replace("*", "")));
			} else {
				getSupportActionBar()
						.setTitle(Html.fromHtml(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("name")).replace("*", "")));
			}
		} else if (!show && toolbarContainer.getVisibility() == View.VISIBLE) {
			toolbarContainer.setAnimation(fadeOut);
			toolbarContainer.setVisibility(View.GONE);
			getSupportActionBar().setTitle(getString(R.string.exhibitor_title));
		}
	}

	/**
	 * Returns the appointment cursor positioned on the first row whose status is not 3, 4, 5 or 6,
	 * or null when there is none. The returned cursor is open and its caller closes it.
	 */
	private Cursor findAppointmentCursor(String exhibitorId) {
		ContentResolver _cr = contentResolver;
		Cursor appointments = _cr.query(AttendeeContract.AppointmentContract.CONTENT_URI,
				AttendeeContract.AppointmentColumns.PROJECTION,
				"exhibitorUid=? AND status!=4 AND status!=3 AND status!=6 AND status!=5 ",
				new String[]{exhibitorId}, null);

		if (appointments != null && appointments.getCount() > 0) {
			// The loop repeats the query's status filter row by row and returns at the first
			// match, leaving the cursor there. Because SQL already applied the same filter, that
			// match is the first row.
			for (int i = 0; i < appointments.getCount(); i++) {
				if (appointments.moveToPosition(i)) {
					int status = appointments.getInt(appointments.getColumnIndex("status"));
					if (status != 4 && status != 3 && status != 6 && status != 5) {
						return appointments;
					}
				}
			}
		}

		// Any cursor that is not returned is closed here, including an empty one.
		if (appointments != null) {
			appointments.close();
		}
		return null;
	}

	/**
	 * Handles the -2 result. It shows a pager of product cards when rows exist and hides the
	 * section otherwise, and in both cases starts the categories loader (-3). The adapter keeps
	 * the cursor, and onDestroy closes it.
	 */
	private void showProducts(Cursor cursor) {
		RelativeLayout productLayout = (RelativeLayout) findViewById(R.id.product_layout);
		nextProductButton = (ImageButton) productLayout.findViewById(R.id.nps_img_right_arrow);
		previousProductButton = (ImageButton) productLayout.findViewById(R.id.nps_img_left_arrow);
		if (cursor != null && cursor.getCount() > 0) {
			productLayout.setVisibility(View.VISIBLE);
			productAdapter = new LogoLoader(this, cursor);
			productPager = (ViewPager) findViewById(R.id.exhibitor_products);
			productPager.setAdapter(productAdapter);
			// Up to three pages on each side stay alive, so nearby product pages are not rebuilt
			// while swiping.
			productPager.setOffscreenPageLimit(3);
			// With a single product both arrows are hidden. Otherwise each arrow moves one page
			// and stops at 0 or productCount - 1. With 3 products, next works only from pages 0
			// and 1.
			final int productCount = cursor.getCount();
			if (productCount == 1) {
				nextProductButton.setVisibility(View.GONE);
				previousProductButton.setVisibility(View.GONE);
			} else {
				nextProductButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (productPager.getCurrentItem() < productCount - 1) {
							productPager.setCurrentItem(productPager.getCurrentItem() + 1);
						}
					}
				});
				previousProductButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (productPager.getCurrentItem() > 0) {
							productPager.setCurrentItem(productPager.getCurrentItem() - 1);
						}
					}
				});
			}
			productPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// At the ends, arrows become INVISIBLE rather than GONE, so they keep their
					// layout space. For a single product this listener changes nothing.
					if (productCount > 1) {
						previousProductButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
						nextProductButton.setVisibility(position < productCount - 1 ? View.VISIBLE : View.INVISIBLE);
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		} else {
			productLayout.setVisibility(View.GONE);
		}
		startLoader(-3);
	}

	/**
	 * Handles the -3 result, the last step of the load chain. It joins the category names one per
	 * line, so rows Audio and Video give "Audio\nVideo", then closes the cursor. A null or empty
	 * result hides the section.
	 */
	private void showProductCategories(Cursor cursor) {
		TextView categoryText = (TextView) findViewById(R.id.company_product_category_text);
		RelativeLayout categoryProfileLayout = (RelativeLayout) findViewById(R.id._product_profile_layout);
		if (cursor != null && cursor.getCount() > 0) {
			categoryProfileLayout.setVisibility(View.VISIBLE);
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < cursor.getCount(); i++) {
				if (cursor.moveToPosition(i)) {
					if (builder.length() > 0) {
						builder.append('\n');
					}
					builder.append(cursor.getString(cursor.getColumnIndex("name")));
				}
			}
			categoryText.setText(builder);
			if (cursor != null) {
				cursor.close();
			}
		} else {
			categoryProfileLayout.setVisibility(View.GONE);
		}
	}

	// Counts the available actions; more than four need the overflow toggle
	private void updateActionButtons(boolean animate) {
		// maxCount is four with My Exhibitors (visit, track, note, location) or three without,
		// plus one each for contact me and appointments. optionalCount counts the My Exhibitors,
		// contact me and appointment options. My Exhibitors plus contact me give 5 and 2, so
		// moreExpanded becomes true.
		int maxCount = 0;
		int optionalCount = 0;
		if (myExhibitorsEnabled) {
			maxCount += 4;
			optionalCount++;
		} else {
			maxCount += 3;
		}

		if (contactMeVisible) {
			maxCount++;
			optionalCount++;
		}

		if (AttendeeApp.isLoggedIn() && appointmentsEnabled && exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("appointmentsEnabled")) == 1) {
			maxCount++;
			optionalCount++;
		}

		if (maxCount > 4) {
			moreExpanded = true;
		} else {
			moreExpanded = false;
		}

		// Every redraw resets the toolbar buttons to white; only the card copies get state colors.
		toolbarFirstButton.setTextColor(getResources().getColor(R.color.white));
		toolbarSecondButton.setTextColor(getResources().getColor(R.color.white));
		toolbarThirdButton.setTextColor(getResources().getColor(R.color.white));
		toolbarFourthButton.setTextColor(getResources().getColor(R.color.white));
		toolbarMoreButton.setTextColor(getResources().getColor(R.color.white));

		// The overflow page is drawn only when the extras exceed four slots and the user has
		// toggled to it. Every other case draws the main page.
		if (moreExpanded && moreToggled) {
			if (optionalCount > 0) {
				toolbarMoreButton.setVisibility(View.VISIBLE);
				cardMoreButton.setVisibility(View.VISIBLE);
				toolbarMoreButton.setSymbol(getString(R.string.fa_more_left));
				cardMoreButton.setSymbol(getString(R.string.fa_more_left));
				cardSecondButton.setTextColor(getResources().getColor(R.color.icon_color));
				// With one extra action, that action alone fills the first slot. The other slots
				// are hidden and the second and third listeners are cleared.
				if (optionalCount == 1) {
					if (contactMeVisible) {
						toolbarFirstButton.setSymbol(getString(R.string.fa_contact_me_plus));
						cardFirstButton.setSymbol(getString(R.string.fa_contact_me_plus));
						cardFirstButton.setTextColor(getResources().getColor(R.color.icon_color));
						toolbarFirstButton.setText("\n" + getResources().getString(R.string.contactme_label));
						cardFirstButton.setText("\n" + getResources().getString(R.string.contactme_label));
						toolbarFirstButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								requestContactMe(view);
							}
						});
						cardFirstButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								requestContactMe(view);
							}
						});
						toolbarFirstButton.setOnClickListener(visitClickListener);
						cardFirstButton.setOnClickListener(visitClickListener);
					} else if (appointmentsEnabled) {
						appointmentButton = cardFirstButton;
						toolbarFirstButton.setSymbol(getString(R.string.fa_clock_off));
						cardFirstButton.setSymbol(getString(R.string.fa_clock_off));
						toolbarFirstButton.setText("\n" + getResources().getString(R.string.appointment_label));
						cardFirstButton.setText("\n" + getResources().getString(R.string.appointment_label));

						if (hasAppointment(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("uid")))) {
							cardFirstButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
						} else {
							cardFirstButton.setTextColor(getResources().getColor(R.color.icon_color));
						}
						toolbarFirstButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openAppointment();
							}
						});
						cardFirstButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openAppointment();
							}
						});
					} else if (myExhibitorsEnabled) {
						toolbarFirstButton.setSymbol(getString(R.string.fa_location));
						cardFirstButton.setSymbol(getString(R.string.fa_location));
						cardFirstButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
						toolbarFirstButton.setText("\n" + getResources().getString(R.string.location_label));
						cardFirstButton.setText("\n" + getResources().getString(R.string.location_label));
						toolbarFirstButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openMap();
							}
						});
						cardFirstButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openMap();
							}
						});
					}

					ImageLoader.animate(toolbarFirstButton, ImageLoader.ViewStyle.SHOW);
					ImageLoader.animate(cardFirstButton, ImageLoader.ViewStyle.SHOW);
					ImageLoader.animate(toolbarSecondButton, ImageLoader.ViewStyle.HIDE);
					ImageLoader.animate(cardSecondButton, ImageLoader.ViewStyle.HIDE);
					ImageLoader.animate(toolbarThirdButton, ImageLoader.ViewStyle.HIDE);
					ImageLoader.animate(cardThirdButton, ImageLoader.ViewStyle.HIDE);
					ImageLoader.animate(toolbarFourthButton, ImageLoader.ViewStyle.HIDE);
					ImageLoader.animate(cardFourthButton, ImageLoader.ViewStyle.HIDE);
					toolbarSecondButton.setOnClickListener(null);
					cardSecondButton.setOnClickListener(null);
					toolbarThirdButton.setOnClickListener(null);
					cardThirdButton.setOnClickListener(null);
				} else if (optionalCount >= 2) {
					if (!myExhibitorsEnabled) {
						if (contactMeVisible) {
							toolbarFirstButton.setSymbol(getString(R.string.fa_contact_me));
							cardFirstButton.setSymbol(getString(R.string.fa_contact_me));
							cardFirstButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
							toolbarFirstButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									ExhibitorInfoActivity.this.openMap();
								}
							});
							cardFirstButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									ExhibitorInfoActivity.this.openMap();
								}
							});
							toolbarFirstButton.setText("\n" + getResources().getString(R.string.contactme_label));
							cardFirstButton.setText("\n" + getResources().getString(R.string.contactme_label));
							toolbarFirstButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									requestContactMe(view);
								}
							});
							cardFirstButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									requestContactMe(view);
								}
							});
						} else {
							toolbarFirstButton.setVisibility(View.GONE);
							cardFirstButton.setVisibility(View.GONE);
						}

						if (appointmentsEnabled && exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("appointmentsEnabled")) == 1) {
							appointmentButton = cardSecondButton;
							toolbarSecondButton.setSymbol(getString(R.string.fa_clock_off));
							cardSecondButton.setSymbol(getString(R.string.fa_clock_off));
							toolbarSecondButton.setText("\n" + getResources().getString(R.string.appointment_label));
							cardSecondButton.setText("\n" + getResources().getString(R.string.appointment_label));
							if (hasAppointment(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("uid")))) {
								cardSecondButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
							} else {
								cardSecondButton.setTextColor(getResources().getColor(R.color.icon_color));
							}

							toolbarSecondButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									openAppointment();
								}
							});
							cardSecondButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									openAppointment();
								}
							});
						}

						toolbarThirdButton.setVisibility(View.GONE);
						cardThirdButton.setVisibility(View.GONE);
					} else {
						toolbarFirstButton.setSymbol(getString(R.string.fa_location));
						cardFirstButton.setSymbol(getString(R.string.fa_location));
						cardFirstButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
						toolbarFirstButton.setText("\n" + getResources().getString(R.string.location_label));
						cardFirstButton.setText("\n" + getResources().getString(R.string.location_label));
						toolbarFirstButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openMap();
							}
						});
						cardFirstButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openMap();
							}
						});

						if (contactMeVisible) {
							toolbarSecondButton.setSymbol(getString(R.string.fa_contact_me));
							cardSecondButton.setSymbol(getString(R.string.fa_contact_me));
							cardSecondButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
							toolbarSecondButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									requestContactMe(view);
								}
							});
							cardSecondButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									requestContactMe(view);
								}
							});
							toolbarSecondButton.setText("\n" + getResources().getString(R.string.contactme_label));
							cardSecondButton.setText("\n" + getResources().getString(R.string.contactme_label));
						} else {
							toolbarSecondButton.setVisibility(View.GONE);
							cardSecondButton.setVisibility(View.GONE);
						}

						if (appointmentsEnabled && exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("appointmentsEnabled")) == 1) {
							appointmentButton = cardThirdButton;
							toolbarThirdButton.setSymbol(getString(R.string.fa_clock_off));
							cardThirdButton.setSymbol(getString(R.string.fa_clock_off));
							toolbarThirdButton.setText("\n" + getResources().getString(R.string.appointment_label));
							cardThirdButton.setText("\n" + getResources().getString(R.string.appointment_label));
							if (hasAppointment(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("uid")))) {
								cardThirdButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
							} else {
								cardThirdButton.setTextColor(getResources().getColor(R.color.icon_color));
							}

							toolbarThirdButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									openAppointment();
								}
							});
							cardThirdButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									openAppointment();
								}
							});
						}
					}

					ImageLoader.animate(toolbarFirstButton, ImageLoader.ViewStyle.SHOW);
					ImageLoader.animate(cardFirstButton, ImageLoader.ViewStyle.SHOW);
					ImageLoader.animate(toolbarSecondButton, ImageLoader.ViewStyle.SHOW);
					ImageLoader.animate(cardSecondButton, ImageLoader.ViewStyle.SHOW);
					ImageLoader.animate(toolbarThirdButton, ImageLoader.ViewStyle.SHOW);
					ImageLoader.animate(cardThirdButton, ImageLoader.ViewStyle.SHOW);
					ImageLoader.animate(toolbarFourthButton, ImageLoader.ViewStyle.HIDE);
					ImageLoader.animate(cardFourthButton, ImageLoader.ViewStyle.HIDE);
				} else {
					toolbarMoreButton.setVisibility(View.GONE);
					cardMoreButton.setVisibility(View.GONE);
					cardFirstButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
				}
			}
		} else {
			// Drawing the main page clears the toggle, so the next press of the more button opens
			// the overflow page.
			moreToggled = false;
			// The first slot shows visited when the visited column is positive or the exhibitor is
			// a Q match, and the unvisited icon otherwise. Either way it triggers
			// visitClickListener.
			if (exhibitorCursor.getLong(exhibitorCursor.getColumnIndex("visited")) <= 0 && !isMatched) {
				toolbarFirstButton.setSymbol(getString(R.string.fa_visited_off));
				cardFirstButton.setSymbol(getString(R.string.fa_visited_off));
				cardFirstButton.setTextColor(getResources().getColor(R.color.icon_color));
				toolbarFirstButton.setText("\n" + getResources().getString(R.string.visit_label));
				cardFirstButton.setText("\n" + getResources().getString(R.string.visit_label));
			} else {
				toolbarFirstButton.setSymbol(getString(R.string.fa_visited_on));
				cardFirstButton.setSymbol(getString(R.string.fa_visited_on));
				cardFirstButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
				toolbarFirstButton.setText("\n" + getResources().getString(R.string.visited_label));
				cardFirstButton.setText("\n" + getResources().getString(R.string.visited_label));
			}

			toolbarFirstButton.setOnClickListener(visitClickListener);
			cardFirstButton.setOnClickListener(visitClickListener);
			// Main page with My Exhibitors: visit, then track (remove icon when mine is 1), then
			// note (filled icon when a note exists), then location.
			if (myExhibitorsEnabled) {
				toolbarSecondButton.setText("\n" + getResources().getString(R.string.myExhibitors_label));
				cardSecondButton.setText("\n" + getResources().getString(R.string.myExhibitors_label));
				if (exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("mine")) == 1) {
					toolbarSecondButton.setSymbol(getString(R.string.fa_remove));
					cardSecondButton.setSymbol(getString(R.string.fa_remove));
					cardSecondButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
				} else {
					toolbarSecondButton.setSymbol(getString(R.string.fa_add));
					cardSecondButton.setSymbol(getString(R.string.fa_add));
					cardSecondButton.setTextColor(getResources().getColor(R.color.icon_color));
				}
				toolbarSecondButton.setVisibility(View.VISIBLE);
				cardSecondButton.setVisibility(View.VISIBLE);
				toolbarSecondButton.setOnClickListener(trackClickListener);
				cardSecondButton.setOnClickListener(trackClickListener);
				toolbarThirdButton.setText("\n" + getResources().getString(R.string.note_label));
				cardThirdButton.setText("\n" + getResources().getString(R.string.note_label));
				if (exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("isNoteAdded")) == 1) {
					cardThirdButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
					cardThirdButton.setSymbol(getString(R.string.fa_note));
					toolbarThirdButton.setSymbol(getString(R.string.fa_note));
				} else {
					cardThirdButton.setTextColor(getResources().getColor(R.color.icon_color));
					cardThirdButton.setSymbol(getString(R.string.fa_notes_hollow));
					toolbarThirdButton.setSymbol(getString(R.string.fa_notes_hollow));
				}
				toolbarThirdButton.setOnClickListener(noteClickListener);
				cardThirdButton.setOnClickListener(noteClickListener);
				toolbarFourthButton.setSymbol(getString(R.string.fa_location));
				cardFourthButton.setSymbol(getString(R.string.fa_location));
				cardFourthButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
				toolbarFourthButton.setText("\n" + getResources().getString(R.string.location_label));
				cardFourthButton.setText("\n" + getResources().getString(R.string.location_label));
				toolbarFourthButton.setOnClickListener(locationClickListener);
				cardFourthButton.setOnClickListener(locationClickListener);
				toolbarFourthButton.setVisibility(View.VISIBLE);
				cardFourthButton.setVisibility(View.VISIBLE);
			} else {
				if (exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("appointmentsEnabled")) == 1 && appointmentsEnabled) {
					if (exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("isNoteAdded")) == 1) {
						cardSecondButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
						cardSecondButton.setSymbol(getString(R.string.fa_note));
						toolbarSecondButton.setSymbol(getString(R.string.fa_note));
					} else {
						cardSecondButton.setTextColor(getResources().getColor(R.color.icon_color));
						cardSecondButton.setSymbol(getString(R.string.fa_notes_hollow));
						toolbarSecondButton.setSymbol(getString(R.string.fa_notes_hollow));
					}
					toolbarSecondButton.setOnClickListener(noteClickListener);
					cardSecondButton.setOnClickListener(noteClickListener);
					toolbarThirdButton.setSymbol(getString(R.string.fa_location));
					cardThirdButton.setSymbol(getString(R.string.fa_location));
					cardThirdButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
					toolbarThirdButton.setText("\n" + getResources().getString(R.string.location_label));
					cardThirdButton.setText("\n" + getResources().getString(R.string.location_label));
					toolbarThirdButton.setVisibility(View.VISIBLE);
					cardThirdButton.setVisibility(View.VISIBLE);
					toolbarThirdButton.setOnClickListener(locationClickListener);
					cardThirdButton.setOnClickListener(locationClickListener);

					appointmentButton = cardFourthButton;
					toolbarFourthButton.setSymbol(getString(R.string.fa_clock_off));
					cardFourthButton.setSymbol(getString(R.string.fa_clock_off));
					toolbarFourthButton.setText("\n" + getResources().getString(R.string.appointment_label));
					cardFourthButton.setText("\n" + getResources().getString(R.string.appointment_label));
					if (hasAppointment(exhibitorCursor.getString(exhibitorCursor.getColumnIndex("uid")))) {
						cardFourthButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
					} else {
						cardFourthButton.setTextColor(getResources().getColor(R.color.icon_color));
					}

					toolbarFourthButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openAppointment();
						}
					});
					cardFourthButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openAppointment();
						}
					});
				} else {
					if (exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("isNoteAdded")) == 1) {
						cardSecondButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
						cardSecondButton.setSymbol(getString(R.string.fa_note));
						toolbarSecondButton.setSymbol(getString(R.string.fa_note));
					} else {
						cardSecondButton.setTextColor(getResources().getColor(R.color.icon_color));
						cardSecondButton.setSymbol(getString(R.string.fa_notes_hollow));
						toolbarSecondButton.setSymbol(getString(R.string.fa_notes_hollow));
					}

					toolbarThirdButton.setSymbol(getString(R.string.fa_location));
					cardThirdButton.setSymbol(getString(R.string.fa_location));
					cardThirdButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
					toolbarThirdButton.setText("\n" + getResources().getString(R.string.location_label));
					cardThirdButton.setText("\n" + getResources().getString(R.string.location_label));
					toolbarSecondButton.setOnClickListener(noteClickListener);
					cardSecondButton.setOnClickListener(noteClickListener);
					toolbarThirdButton.setOnClickListener(locationClickListener);
					cardThirdButton.setOnClickListener(locationClickListener);
					toolbarFourthButton.setVisibility(View.GONE);
					cardFourthButton.setVisibility(View.GONE);
				}
			}

			// animate is true only after an overflow toggle. Loads and visits set the views
			// visible directly.
			if (animate) {
				ImageLoader.animate(toolbarFirstButton, ImageLoader.ViewStyle.SHOW);
				ImageLoader.animate(cardFirstButton, ImageLoader.ViewStyle.SHOW);
				ImageLoader.animate(toolbarSecondButton, ImageLoader.ViewStyle.SHOW);
				ImageLoader.animate(cardSecondButton, ImageLoader.ViewStyle.SHOW);
				ImageLoader.animate(toolbarThirdButton, ImageLoader.ViewStyle.SHOW);
				ImageLoader.animate(cardThirdButton, ImageLoader.ViewStyle.SHOW);
			} else {
				toolbarFirstButton.setVisibility(View.VISIBLE);
				cardFirstButton.setVisibility(View.VISIBLE);
				toolbarSecondButton.setVisibility(View.VISIBLE);
				cardSecondButton.setVisibility(View.VISIBLE);
				toolbarThirdButton.setVisibility(View.VISIBLE);
				cardThirdButton.setVisibility(View.VISIBLE);
			}

			// With more than one extra action, the fourth slot gives way to a right-pointing more
			// button; with zero or one extra, the more button is hidden. With My Exhibitors plus
			// contact me, location is hidden here and reappears first on the overflow page.
			if (optionalCount > 1) {
				toolbarFourthButton.setVisibility(View.GONE);
				cardFourthButton.setVisibility(View.GONE);
				toolbarMoreButton.setVisibility(View.VISIBLE);
				cardMoreButton.setVisibility(View.VISIBLE);
				toolbarMoreButton.setSymbol(getString(R.string.fa_more_right));
				cardMoreButton.setSymbol(getString(R.string.fa_more_right));
			} else {
				toolbarMoreButton.setVisibility(View.GONE);
				cardMoreButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Handles the -4 result. It reads the cursor's first row on a background thread, then starts
	 * the exhibitor loader (-1) on the UI thread, which ties the exhibitor load to the banner
	 * load.
	 */
	private void showBanners(final Cursor cursor) {
		bolts.Task.callInBackground(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return cursor != null && cursor.moveToFirst();
			}
		}).continueWith(new bolts.Continuation() {
			@Override
			public Object then(bolts.Task task) {
				startLoader(-1);
				return null;
			}
		}, bolts.Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Returns true when an appointment outside the excluded statuses exists for the exhibitor. The
	 * cursor is closed because only its presence matters. The query runs synchronously on the
	 * calling thread.
	 */
	private boolean hasAppointment(String exhibitorId) {
		Cursor appointments = findAppointmentCursor(exhibitorId);
		if (appointments == null) {
			return false;
		}
		appointments.close();
		return true;
	}

	@Override
	public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		android.support.v4.content.CursorLoader loader;
		switch (id) {
			case -4: {
				// Banner rows are those flagged isBanner with a type containing EXH_. The
				// exclusion list of five EXH_ types is filled only for guests. Rows are limited to
				// the configured event id and ordered by sequence.
				String bannerClause = new StringBuilder().append("a.isBanner=1 AND a.type").append(" LIKE '%EXH_%'")
						.toString();
				String typeClause = (AttendeeApp.isLoggedIn() ? new StringBuilder().append("a.type").append(" NOT IN (").toString()
						: new StringBuilder().append("a.type")
						.append(" NOT IN ('EXH_MINE','EXH_VISIT','EXH_MATCH','EXH_SCAN','EXH_MAPS'").toString())
						+ ")";
				String where = "";
				if (bannerClause.length() > 0) {
					where = " AND (" + bannerClause + ")";
				}
				String selection = typeClause.length() > 0 ? where + " AND (" + typeClause + ")" : where;
				loader = new android.support.v4.content.CursorLoader(this, AttendeeContract.FilterMasterContract.buildGroupUidUri(),
						AttendeeContract.FilterMasterColumns.PROJECTION, selection + " AND eventId=?",
						new String[]{ServerConfig.getInstance().eventId},
						"sequence");
				break;
			}
			case -3:
				loader = new android.support.v4.content.CursorLoader(this, AttendeeContract.CategoryContract.buildExhibitorUidPathUri(this.exhibitorUid),
						AttendeeContract.CategoryColumns.PROJECTION, "exhibitor_uid",
						new String[]{this.exhibitorUid},
						"name");
				break;
			case -2:
				loader = new android.support.v4.content.CursorLoader(this, AttendeeContract.ProductContract.CONTENT_URI,
						AttendeeContract.ProductColumns.PROJECTION, "exhibitorUid=?",
						new String[]{this.exhibitorUid},
						"name");
				break;
			case -1:
				loader = new android.support.v4.content.CursorLoader(this, AttendeeContract.ExhibitorContract.CONTENT_URI,
						AttendeeContract.ExhibitorColumns.PROJECTION,
						"uid=?", new String[]{this.exhibitorUid},
						null);
				break;
			default:
				loader = null;
				break;
		}

		return loader;
	}

	@Override
	public final void onLoaderReset(android.support.v4.content.Loader loader) {
	}

	/**
	 * Restarts a loader that exists and is not reset, so its query runs again, and inits it
	 * otherwise. initLoader on an existing loader would only redeliver its last data. Nothing
	 * happens while the activity is finishing.
	 */
	public final void startLoader(int id) {
		if (!this.isFinishing()) {
			android.support.v4.content.Loader<?> loader = this.getSupportLoaderManager().getLoader(id);
			if (loader != null && !loader.isReset()) {
				this.getSupportLoaderManager().restartLoader(id, null, this);
			} else {
				this.getSupportLoaderManager().initLoader(id, null, this);
			}
		}

	}

	@Override
	public final void onLoadFinished(final android.support.v4.content.Loader loader, Object data) {
		final Cursor cursor = (Cursor) data;
		(new Runnable() {
			@Override
			public final void run() {
				// Route the result by the loader that delivered it
				if (loader == getSupportLoaderManager().getLoader(-1)) {
					showExhibitor(cursor);
				} else if (loader == getSupportLoaderManager().getLoader(-2)) {
					showProducts(cursor);
				} else if (loader == getSupportLoaderManager().getLoader(-3)) {
					showProductCategories(cursor);
				} else if (loader == getSupportLoaderManager().getLoader(-4)) {
					showBanners(cursor);
				}
			}
		}).run();
	}

	/**
	 * Builds the appointment row for the chosen time and duration and hands it to
	 * insertAppointment. When offline and the user has not opted out, the row is built only after
	 * the no-connection dialog is answered, and that answer is stored as the opt-out flag.
	 */
	public final void saveAppointment(final Calendar appointmentTime, final String exhibitorId) {
		final ContentValues values = new ContentValues();
		if (!AttendeeApp.isNetworkAvailable() && !settings.getBoolean("doNotShowNoConnectionMessage", false)) {
			final SharedPreferences.Editor editor = settings.edit();
			new DoNotShowAgainDialog(this, R.string.no_connection_message, new DoNotShowAgainDialog.OnResultListener() {
				@Override
				public final void onResult(boolean doNotShowAgain) {
					editor.putBoolean("doNotShowNoConnectionMessage", doNotShowAgain);
					editor.commit();
					Date time = appointmentTime.getTime();
					// dateString first holds the formatted range and is then overwritten with the
					// "E, MMM dd, yyyy" pattern: day abbreviation, month abbreviation, two-digit
					// day and four-digit year.
					values.put("dateString", TimeUtils.formatDateRange(AttendeeApp.getAppContext(), time.getTime()));
					values.put("exhibitorUid", exhibitorId);
					try {
						values.put("dateTime", Long.valueOf(time.getTime()));
						values.put("dateString", DateFormat.format("E, MMM dd, yyyy", time).toString());
					} catch (NumberFormatException e) {}
					try {
						// The end time is the start plus the duration in milliseconds: "30" gives
						// 30 × 60000 = 1,800,000 ms. A null or non-numeric duration throws
						// NumberFormatException, which is caught and leaves endDateTime unset.
						Date endTime = TimeUtils.toZonedDate(time.getTime()
								+ Integer.parseInt(ExhibitorInfoActivity.this.durationMinutes) * 60000);
						values.put("endDateTime", Long.valueOf(endTime.getTime()));
					} catch (NumberFormatException e) {}
					// Every appointment created here gets status 1, type e and dirty true.
					values.put("status", Integer.valueOf(1));
					values.put("type", "e");
					values.put("dirty", Boolean.valueOf(true));
					insertAppointment(values, exhibitorId);
				}
			});
		} else {
			// Online, or after an earlier opt-out, the same row is built immediately without the
			// dialog.
			Date time = appointmentTime.getTime();
			values.put("dateString", TimeUtils.formatDateRange(AttendeeApp.getAppContext(), time.getTime()));
			values.put("dateTime", Long.valueOf(time.getTime()));
			values.put("exhibitorUid", exhibitorId);
			try {
				values.put("dateString", DateFormat.format("E, MMM dd, yyyy", time).toString());
			} catch (NumberFormatException e) {}
			try {
				values.put("endDateTime",
						Long.valueOf(TimeUtils.toZonedDate(time.getTime() + Integer.parseInt(durationMinutes) * 60000)
						.getTime()));
			} catch (NumberFormatException e) {}
			values.put("status", Integer.valueOf(1));
			values.put("type", "e");
			values.put("dirty", Boolean.valueOf(true));
			insertAppointment(values, exhibitorId);
		}
	}

	/**
	 * Looks up the exhibitor row in the background to copy its location into the appointment, then
	 * inserts the appointment. A successful insert notifies observers of both the exhibitor and
	 * appointment URIs and asks SyncHelper for an instant refresh flagged for appointments. A null
	 * cursor skips the insert entirely.
	 */
	private void insertAppointment(final ContentValues values, final String exhibitorId) {
		new CursorQuery(AttendeeContract.ExhibitorContract.CONTENT_URI,
				AttendeeContract.ExhibitorColumns.PROJECTION, "uid=?", new String[]{exhibitorId}, null).fetch().continueWithTask(new bolts.Continuation() {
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
						if (ExhibitorInfoActivity.this.contentResolver.insert(AttendeeContract.AppointmentContract.CONTENT_URI, values)
								!= null) {
							ExhibitorInfoActivity.this.contentResolver.notifyChange(AttendeeContract.ExhibitorContract.CONTENT_URI, null,
									false);
							ExhibitorInfoActivity.this.contentResolver.notifyChange(AttendeeContract.AppointmentContract.CONTENT_URI,
									null, false);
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

	public void callExhibitor(View v) {
		// Runs only on devices with telephony. ACTION_DIAL opens the dialer with the tel: number
		// filled in and does not place the call.
		if (AttendeeApp.getAppContext().getPackageManager().hasSystemFeature("android.hardware.telephony")) {
			String uid = this.exhibitorUid;
			Context context = AttendeeApp.getAppContext();
			AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context),
					context.getString(R.string.exhibitor_category),
					context.getString(R.string.info_click),
					context.getString(R.string.call_company_exhibitor_info), uid);
			String phoneUri = "tel:" + this.exhibitorCursor.getString(this.exhibitorCursor.getColumnIndex("phone"));
			startActivity(new Intent("android.intent.action.DIAL", Uri.parse(phoneUri)));
		}
	}

	/**
	 * Logs the click, then opens the literature list with the exhibitor name and uid. The
	 * press-release method below does the same for its own screen.
	 */
	public void displayExhibitorLiterature() {
		String uid = this.exhibitorUid;
		Context context = AttendeeApp.getAppContext();
		AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context),
				context.getString(R.string.exhibitor_category),
				context.getString(R.string.info_click),
				context.getString(R.string.view_literature_exhibitor_info), uid);
		Intent intent = new Intent(this, ViewLiteratureActivity.class);
		intent.putExtra("name", this.exhibitorCursor.getString(this.exhibitorCursor.getColumnIndex("name")));
		intent.putExtra("uid", this.exhibitorUid);
		startActivity(intent);
	}

	public void displayExhibitorPressRelease() {
		String uid = this.exhibitorUid;
		Context context = AttendeeApp.getAppContext();
		AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context),
				context.getString(R.string.exhibitor_category),
				context.getString(R.string.info_click),
				context.getString(R.string.view_press_release_exhibitor_info), uid);
		Intent intent = new Intent(this, ViewPressReleaseActivity.class);
		intent.putExtra("name", this.exhibitorCursor.getString(this.exhibitorCursor.getColumnIndex("name")));
		intent.putExtra("uid", this.exhibitorUid);
		startActivity(intent);
	}

	/**
	 * Opens the stored URL as given, not the lowercased text shown, with ACTION_VIEW. An empty URL
	 * does nothing.
	 */
	public void displayExibitorWebsite(View v) {
		if (!TextUtils.isEmpty(this.websiteUrl)) {
			String uid = this.exhibitorUid;
			Context context = AttendeeApp.getAppContext();
			AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context),
					context.getString(R.string.exhibitor_category),
					context.getString(R.string.info_click),
					context.getString(R.string.website_exhibitor_info), uid);
			Uri uri = Uri.parse(this.websiteUrl);
			startActivity(new Intent("android.intent.action.VIEW", uri));
		}
	}

	@Override
	public final int getLayoutResId() {
		return R.layout.exhibitor_info;
	}

	/**
	 * Prefills the recipient through EXTRA_EMAIL inside a chooser. A toast reports when no app can
	 * handle the intent.
	 */
	public void emailExhibitor(View v) {
		String uid = this.exhibitorUid;
		Context context = AttendeeApp.getAppContext();
		AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context),
				context.getString(R.string.exhibitor_category),
				context.getString(R.string.info_click),
				context.getString(R.string.email_exhibitor_info), uid);
		Intent intent = new Intent("android.intent.action.SEND");
		intent.setType("text/plain");
		intent.putExtra("android.intent.extra.EMAIL", new String[]{this.exhibitorCursor.getString(this.exhibitorCursor.getColumnIndex("email"))});

		try {
			this.startActivity(Intent.createChooser(intent, "Send mail..."));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Opens the map located on this exhibitor's uid, with filters hidden unless this screen was
	 * opened from the map. It reads exhibitorCursor, so it needs the -1 load to have been shown.
	 */
	public final void openMap() {
		Intent intent = new Intent(this, MapsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("MAPS_LOCATE_ORG_ID", exhibitorCursor.getString(exhibitorCursor.getColumnIndex("uid")));
		bundle.putString("EXHIBITOR_NAME", exhibitorCursor.getString(exhibitorCursor.getColumnIndex("name")));
		bundle.putString("DISPLAY_NAME", displayName);
		bundle.putString("MAP_NAME", mapName);
		bundle.putBoolean("hideFilters", !fromMap);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Guests get the login prompt. With no active appointment, it starts booking at the date
	 * dialog, which it builds through onCreateDialog directly instead of showDialog. With an
	 * active appointment, it opens that appointment for result (request 0), and onActivityResult
	 * recolors the appointment button from the reply.
	 */
	public final void openAppointment() {
		if (!AttendeeApp.isLoggedIn()) {
			new AlertDialogHelper(ExhibitorInfoActivity.this, 0, null, R.string.guest_login_title, R.string.guest_login_message, "", 0, R.string.login,
					R.string.cancel_button_text, loginClickListener, null);
		} else {
			Cursor appointments = findAppointmentCursor(exhibitorUid);
			if (appointments == null || appointments != null && appointments.getCount() == 0) {
				AnalyticsEvents.sendScheduleAppointmentEvent(this.exhibitorUid);
				this.dateDialog = (BoundedDatePickerDialog) onCreateDialog(1);
				this.dateDialog.show();
			} else {
				if (appointments != null && appointments.getCount() > 0) {
					// The query already excludes the same statuses, so the first row is the one
					// findAppointmentCursor matched. Its _id is narrowed to int for the extra.
					if (appointments.moveToFirst()) {
						AnalyticsEvents.sendViewAppointmentEvent(exhibitorUid);
						Intent appointmentIntent = new Intent(this, AppointmentInfoActivity.class);
						appointmentIntent.putExtra("appointment_id", (int) appointments.getLong(appointments.getColumnIndex("_id")));
						appointmentIntent.putExtra("fromExhInfo", true);
						startActivityForResult(appointmentIntent, 0);
					}
					appointments.close();
				}
			}
		}
	}

	public void mediaSelected(View v) {
		String network, action, link;
		network = action = link = null;
		if (v.getId() == R.id.exh_facebook_button) {
			network = this.getString(R.string.facebook_track_network);
			action = this.getString(R.string.networks_track_post);
			link = this.exhibitorCursor.getString(this.exhibitorCursor.getColumnIndex("fbLink"));
		}

		if (v.getId() == R.id.exh_google_button) {
			network = this.getString(R.string.googlePlus_track_network);
			action = this.getString(R.string.networks_track_post);
			link = this.exhibitorCursor.getString(this.exhibitorCursor.getColumnIndex("googleLink"));
		}

		if (v.getId() == R.id.exh_twitter_button) {
			network = this.getString(R.string.twitter_track_network);
			action = this.getString(R.string.twitter_track_tweet);
			link = this.exhibitorCursor.getString(this.exhibitorCursor.getColumnIndex("twitterLink"));
		}

		if (v.getId() == R.id.exh_linkedin_button) {
			network = this.getString(R.string.linkedin_track_network);
			action = this.getString(R.string.networks_track_post);
			link = this.exhibitorCursor.getString(this.exhibitorCursor.getColumnIndex("lnLink"));
		}

		AnalyticsHelper.sendSocialHit(this.getTracker(), network, action, link);
		Intent intent = new Intent(this, OpenWebViewActivity.class);
		if (link != null && link.charAt(0) == '@') {
			intent.putExtra("URL", "https://www.twitter.com/" + link.substring(1, link.length()));
		} else {
			intent.putExtra("URL", link);
		}

		intent.putExtra("TITLE", "View Media");
		this.startActivity(intent);
	}

	/**
	 * Handles only the reply to request 0, the appointment screen, and only when it ends cancelled
	 * with data. The button color comes from the iconColorKey extra, defaulting to 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			if (requestCode == 0 && resultCode == RESULT_CANCELED) {
				appointmentButton.setTextColor(data.getIntExtra(AppointmentInfoActivity.iconColorKey, 0));
			}
		}
	}

	/**
	 * Returns RESULT_OK with the changesWereMade flag, the same result the home button gives in
	 * onOptionsItemSelected.
	 */
	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("changesWereMade", this.changesMade);
		this.setResult(RESULT_OK, returnIntent);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.toolbar_first_action_btn:
				openMap();
				break;
			case R.id.toolbar_second_action_btn:
				noteClickListener.onClick(v);
				break;
			case R.id.toolbar_third_action_btn:
				trackClickListener.onClick(v);
				break;
			case R.id.toolbar_fourth_action_btn:
				openAppointment();
				break;
			case R.id.toolbar_more_btn:
				// moreToggled chooses which page is drawn. updateActionButtons recomputes
				// moreExpanded, so flipping it here only picks the arrow shown until the redraw
				// sets it again.
				moreToggled = !moreToggled;
				moreExpanded = !moreExpanded;
				toolbarMoreButton.setSymbol(getResources().getString(moreExpanded ? R.string.fa_more_left : R.string.fa_more_right));
				cardMoreButton.setSymbol(getResources().getString(moreExpanded ? R.string.fa_more_left : R.string.fa_more_right));
				updateActionButtons(true);
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getSupportActionBar().setTitle(getString(R.string.exhibitor_title));
		this.settings = this.getSharedPreferences("Settings", 0);
		this.changesMade = false;
		this.getSupportActionBar().setDisplayShowHomeEnabled(true);
		this.getSupportActionBar();
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.displayName = this.getIntent().getStringExtra("DISPLAY_NAME");
		this.mapName = this.getIntent().getStringExtra("MAP_NAME");
		this.mapLocateOrgId = this.getIntent().getStringExtra("MAPS_LOCATE_ORG_ID");
		this.fromMap = this.getIntent().getBooleanExtra("fromMap", false);
		bolts.Task<Boolean> myExhibitorsTask = AttendeeApp.observeMyExhibitorsEnabled();
		try {
			// Blocks the UI thread for up to one second. A timeout or interruption leaves
			// myExhibitorsEnabled false.
			if (myExhibitorsTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
				this.myExhibitorsEnabled = myExhibitorsTask.getResult().booleanValue();
			}
		} catch (InterruptedException e) {
		}
		Log.e("ExhInfo", "*** MyExhibEnabled? " + this.myExhibitorsEnabled);
		this.contentResolver = AttendeeApp.getAppContext().getContentResolver();
		this.dataLoaderHelper = new ConnectionStore();
		this.exhibitorUid = this.getIntent().getStringExtra("uid");
		this.startLoader(-4);
		actionsLayout = (CardView) findViewById(R.id._actions_layout);
		// Inflated from the same layout as the card row, so both copies use the same button ids.
		toolbarContainer = LayoutInflater.from(this).inflate(R.layout.exhibitor_toolbar_actions, null, false);
		toolbarContainer.setVisibility(View.GONE);
		toolbarFirstButton = (FontAwesomeTextView) toolbarContainer.findViewById(R.id.toolbar_first_action_btn);
		toolbarSecondButton = (FontAwesomeTextView) toolbarContainer.findViewById(R.id.toolbar_second_action_btn);
		toolbarThirdButton = (FontAwesomeTextView) toolbarContainer.findViewById(R.id.toolbar_third_action_btn);
		toolbarFourthButton = (FontAwesomeTextView) toolbarContainer.findViewById(R.id.toolbar_fourth_action_btn);
		toolbarMoreButton = (FontAwesomeTextView) toolbarContainer.findViewById(R.id.toolbar_more_btn);

		toolbarMoreButton.setOnClickListener(this);

		getAppBarLayout().addView(toolbarContainer);

		toolbarFirstButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
		// The initial appointment color comes from a synchronous appointment query.
		// updateActionButtons later resets all toolbar colors to white.
		toolbarFourthButton.setTextColor(hasAppointment(exhibitorUid) ? Color.parseColor(AttendeeApp.getAccentColor()) : getResources().getColor(R.color.icon_color));
		// Intent value only; showExhibitor replaces it with the combined global and exhibitor
		// flag.
		appointmentsEnabled = getIntent().getBooleanExtra("exh_appt_enabled", false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
			case 0:
				// Opens at selectedHour and selectedMinute, which onResume presets inside the
				// bookable window.
				timeDialog = new BoundedTimePickerDialog(this, timeSetListener, selectedHour, selectedMinute);
				dialog = timeDialog;
				break;
			case 1: {
				Calendar calendar = TimeUtils.getCalendar();
				dateDialog = new BoundedDatePickerDialog(this, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH), calendar, null);
				dialog = dateDialog;
				break;
			}
			case 2: {
				View pickerView = ((LayoutInflater) getSystemService("layout_inflater"))
						.inflate(R.layout.duration_number_picker, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this, 3);
				builder.setView(pickerView);
				builder.setPositiveButton("Save", durationClickListener);
				builder.setNegativeButton("Cancel", durationClickListener);
				durationDialog = builder.create();
				durationDialog.setTitle("Duration");
				durationPicker = (NumberPicker) pickerView.findViewById(R.id.duration_minutes);
				// The range 0..3 matches the four options, so each picker index shows exactly one
				// duration.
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
	protected void onDestroy() {
		super.onDestroy();
		if (productAdapter != null) {
			productAdapter.cursor.close();
		}
		PopupManager.getInstance(getSupportFragmentManager()).dismiss();
		if (exhibitorCursor != null) {
			exhibitorCursor.close();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				Intent intent = new Intent();
				intent.putExtra("changesWereMade", changesMade);
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
			case R.id.settings_menu_item: {
				Intent intent = new Intent(this, SettingsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			}
			case R.id.icon_help_menu_item: {
				Intent intent = new Intent(this, IconsHelpActivity.class);
				intent.putExtra("resourceId", R.drawable.img_help_exh_details);
				startActivity(intent);
				break;
			}
			default:
				break;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (AttendeeApp.isLoggedIn()) {
			menu.findItem(R.id.settings_menu_item).setVisible(true);
		}
		menu.findItem(R.id.icon_help_menu_item).setVisible(true);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		long startTime = 0L;
		long endTime = 0L;
		bolts.Task<Long> startTask = AttendeeApp.observeAppointmentStartDate();
		try {
			startTime = startTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS) ? startTask.getResult().longValue() : 0L;
		} catch (InterruptedException e) {}
		bolts.Task<Long> endTask = AttendeeApp.observeAppointmentEndDate();
		try {
			endTime = endTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS) ? endTask.getResult().longValue() : 0L;
		} catch (InterruptedException e) {}
		bolts.Task<Boolean> documentsTask = AttendeeApp.observeLiteratureEnabled();
		try {
			if (documentsTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
				documentsEnabled = documentsTask.getResult().booleanValue();
			}
		} catch (InterruptedException e) {}
		Calendar now = TimeUtils.getCalendar();
		Date startDateTime = null;
		if (startTime != -1L) {
			startDateTime = AttendeeApp.adjustForTimeZone(TimeUtils.toZonedDate(startTime));
			startDate = TimeUtils.getCalendar();
			startDate.setTime(startDateTime);
		}
		if (endTime != -1L) {
			Date endDateTime = AttendeeApp.adjustForTimeZone(TimeUtils.toZonedDate(endTime));
			endDate = TimeUtils.getCalendar();
			endDate.setTime(endDateTime);
		}
		// Before the window the preset is its start, inside it the preset is now, and after it the
		// preset is its end. With a 09:00–17:00 window, opening at 08:00 presets 09:00 and opening
		// at 18:00 presets 17:00. Calendar.before and after return false for a null argument, so a
		// null bound skips its case.
		if (now.before(startDate)) {
			now.setTime(startDateTime);
			selectedYear = now.get(Calendar.YEAR);
			selectedMonth = now.get(Calendar.MONTH);
			selectedDay = now.get(Calendar.DAY_OF_MONTH);
			selectedHour = now.get(Calendar.HOUR_OF_DAY);
			selectedMinute = now.get(Calendar.MINUTE);
		}
		if (now.after(startDate) && now.before(endDate)) {
			startDate.setTime(now.getTime());
			selectedYear = startDate.get(Calendar.YEAR);
			selectedMonth = startDate.get(Calendar.MONTH);
			selectedDay = startDate.get(Calendar.DAY_OF_MONTH);
			selectedHour = startDate.get(Calendar.HOUR_OF_DAY);
			selectedMinute = startDate.get(Calendar.MINUTE);
		}
		if (now.after(endDate)) {
			selectedYear = endDate.get(Calendar.YEAR);
			selectedMonth = endDate.get(Calendar.MONTH);
			selectedDay = endDate.get(Calendar.DAY_OF_MONTH);
			selectedHour = endDate.get(Calendar.HOUR_OF_DAY);
			selectedMinute = endDate.get(Calendar.MINUTE);
		}
		// Hides the documents block when literature is disabled; nothing here shows it again.
		if (!documentsEnabled) {
			((RelativeLayout) findViewById(R.id._documents_layout)).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		if (exhibitorCursor != null && exhibitorCursor.getCount() > 0) {
			String screenName = getString(R.string.exhibitor_info_screen);
			screenName = screenName.replace("(org_id)",
					exhibitorCursor.getString(exhibitorCursor.getColumnIndex("uid")) == null ? " unknown " : exhibitorCursor.getString(exhibitorCursor.getColumnIndex("uid")));
			screenName = screenName.replace("(name)",
					exhibitorCursor.getString(exhibitorCursor.getColumnIndex("name")) == null ? " unknown " : exhibitorCursor.getString(exhibitorCursor.getColumnIndex("name")));
			AnalyticsHelper.sendScreenWithDimension(getTracker(), screenName, exhibitorUid);
		}
		super.onStart();
	}

	/**
	 * Opens the product page for the pager position it was created with. It moves the adapter's
	 * shared cursor to that position and reads the uid at once, because instantiateItem moves the
	 * same cursor for other pages.
	 */
	public final class ProductClickListener implements View.OnClickListener {
		int position;

		ProductClickListener(int position) {
			this.position = position;
		}

		@Override
		public final void onClick(View v) {
			if (ExhibitorInfoActivity.this.productAdapter != null && ExhibitorInfoActivity.this.productAdapter.cursor.moveToPosition(position)) {
				String productUid = ExhibitorInfoActivity.this.productAdapter.cursor.getString(ExhibitorInfoActivity.this.productAdapter.cursor.getColumnIndex("uid"));
				Context ctx = AttendeeApp.getAppContext();
				AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(ctx),
						ctx.getString(R.string.exhibitor_category),
						ctx.getString(R.string.click),
						ctx.getString(R.string.view_product_exhibitor_info),
						productUid);
				Intent intent = new Intent(ExhibitorInfoActivity.this, ProductDetailActivity.class);
				intent.putExtra(AppConstants.EXTRA_PRODUCT_UID, productUid);
				ExhibitorInfoActivity.this.startActivity(intent);
			}
		}
	}

	/**
	 * Pager adapter whose pages are product cards read from one cursor; the page count is the
	 * cursor's row count. Each page moves the cursor to its position immediately before reading.
	 */
	public final class LogoLoader extends android.support.v4.view.PagerAdapter {
		Activity activity;
		Cursor cursor;

		public LogoLoader(Activity activity, Cursor cursor) {
			this.activity = activity;
			this.cursor = cursor;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
			View rowView = inflater.inflate(R.layout.product_list_item, container, false);
			// If the position cannot be reached, the unfilled view is returned without being added
			// to the container.
			if (cursor.moveToPosition(position)) {
				rowView.findViewById(R.id.header).setVisibility(View.GONE);
				TextView productName = (TextView) rowView.findViewById(R.id.product_name);
				TextView productDesc = (TextView) rowView.findViewById(R.id.product_desc);
				final ImageView productImage = (ImageView) rowView.findViewById(R.id.productImage);
				productName.setText(Html.fromHtml(this.cursor.getString(this.cursor.getColumnIndex("name"))));
				productDesc.setText(Html.fromHtml(this.cursor.getString(this.cursor.getColumnIndex("desc"))));
				(new CursorQuery(AttendeeContract.ImageContract.CONTENT_URI, AttendeeContract.ImageColumns.PROJECTION,
						"productUid=?", new String[]{this.cursor.getString(this.cursor.getColumnIndex("uid"))},
						null)).fetch().continueWithTask(new bolts.Continuation() {
					@Override
					public final Object then(bolts.Task task) {
						// Runs on the UI thread. A product with no image rows hides its image
						// view, and the image cursor is closed either way.
						if (task.isCompleted()) {
							Cursor images = (Cursor) task.getResult();
							if (images != null) {
								if (!images.moveToFirst()) {
									productImage.setVisibility(View.GONE);
								}

								images.close();
							}
						}

						return null;
					}
				}, bolts.Task.UI_THREAD_EXECUTOR);
				rowView.setOnClickListener(new ExhibitorInfoActivity.ProductClickListener(position));
				container.addView(rowView);
			}

			return rowView;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are removed from the container when the pager drops them; the cursor stays
			// open.
			container.removeView((View) object);
		}

		@Override
		public final boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so an identity check is
			// enough.
			return view == object;
		}

		@Override
		public final int getCount() {
			return this.cursor.getCount();
		}
	}
}
