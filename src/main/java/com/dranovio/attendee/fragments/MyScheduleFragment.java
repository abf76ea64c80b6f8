/*
 * Shows the attendee's schedule as a list of session and appointment cards under a horizontal date
 * strip. From the cards the user can accept, decline, cancel, delete or reschedule appointments,
 * rate and annotate sessions, and export items to the device calendar. Loading runs as a chain:
 * LOAD_DATE sets the strip's bounds, then EVENT_LOADER's rows become badge categories in bindRows,
 * which starts ALL_SESSIONS_LOADER, whose cursor feeds ScheduleAdapter. Every edit goes through
 * the shared pendingOps batch, and the content observer, registered between onResume and onPause,
 * turns each change notification into a fresh ALL_SESSIONS_LOADER run. Calendar work goes through
 * CalendarManager, whose callbacks write or clear calendarEventId, while swipe refresh runs
 * ExportTask's three syncs in turn.
 */
package com.dranovio.attendee.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dranovio.attendee.AddPersonalAppointmentActivity;
import com.dranovio.attendee.AdBanner;
import com.dranovio.attendee.AppointmentInfoActivity;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.CartActivity;
import com.dranovio.attendee.ClickableHolder;
import com.dranovio.attendee.DoNotShowAgainDialog;
import com.dranovio.attendee.EventInfoActivity;
import com.dranovio.attendee.LoginActivity;
import com.dranovio.attendee.PersonalAppointmentInfoActivity;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.SettingsActivity;
import com.dranovio.attendee.SponsorManager;
import com.dranovio.attendee.TimeUtils;
import com.dranovio.attendee.calendar.CalendarListener;
import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.attendee.model.AppointmentStatus;
import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.AppointmentSender;
import com.dranovio.attendee.sync2.AppointmentSync;
import com.dranovio.attendee.sync2.SessionFlagsSync;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.ui.BoundedDatePickerDialog;
import com.dranovio.attendee.ui.BoundedTimePickerDialog;
import com.dranovio.attendee.ui.HorizontalCalendarView;
import com.dranovio.attendee.ui.MyScheduleCardLayout;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.attendee.ui.SessionCardLayout;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.BackgroundTask;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.SyncHelper;
import com.dranovio.csattendee.e685a.R;
import com.dranovio.attendee.model2.ResultListener;
import com.dranovio.attendee.model2.ServiceRequest;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the loader callback, swipe-refresh listener, CalendarManager listener, date-strip click
 * listener and ServiceRequest listener. Nearly every one of these paths ends in restartLoader, so
 * the fragment is the single place where list reloads start.
 */
public final class MyScheduleFragment extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks,
		SwipeRefreshLayout.OnRefreshListener, CalendarListener, HorizontalCalendarView.DateClickListener, ResultListener {

	/**
	 * Loader ids, all handled by onCreateLoader and by onLoadFinished's dispatch. onDetach
	 * destroys every one of them except CART_SESSIONS_LOADER. LOAD_DATE shares the value 0 with
	 * PERSONAL_APPOINTMENT_REQUEST_CODE, but loader ids and request codes are separate namespaces,
	 * so the two do not clash.
	 */
	private static final int CART_SESSIONS_LOADER = -4;
	private static final int APPT_SESSIONS_LOADER = -3;
	private static final int EVENT_LOADER = -2;
	private static final int ALL_SESSIONS_LOADER = -1;
	private static final int LOAD_DATE = 0;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 * WRITE_CALENDAR is the permission request code that onRequestPermissionsResult checks.
	 */
	private static final int PERSONAL_APPOINTMENT_REQUEST_CODE = 0;
	private static final int EVENT_INFO_REQUEST_CODE = 101;
	private static final int CART_REQUEST = 102;
	private static final int WRITE_CALENDAR = 112;

	/**
	 * Bundle key for the RecyclerView layout state. onSaveInstanceState writes it and
	 * onViewStateRestored reads it back.
	 */
	private static final String STATE_KEY_LAYOUT_MANAGER = "KeyForLayoutManagerState";

	/**
	 * The literal "p" is what the loaders, the adapter and the click handlers compare the type
	 * column against when they pick out personal appointments.
	 */
	static String personalType = "p";
	ScheduleAdapter adapter;
	ContentResolver contentResolver;
	/**
	 * Holds one appointment row for the reschedule dialogs. The edit path in
	 * AppointmentClickListener sets it, then createDialog(0) and createDialog(1) read its dateTime
	 * and durationListener reads its _id and uid. It must be positioned on a row before any of
	 * these runs.
	 */
	Cursor cursor;
	private ContentChangeObserver observer;
	/**
	 * Set once in onCreate from the session-purchase flag. It stays false when that wait times out
	 * or is interrupted, and session cards show a price only when it is true.
	 */
	private boolean isCostVisible;
	/**
	 * Filled in order by dateSetListener and then timeSetListener. durationListener combines them
	 * with the chosen duration into the new start and end times.
	 */
	private int pickedYear, pickedMonth, pickedDay;
	private int pickedHour, pickedMinute;
	private Timer bannerTimer;
	private RecyclerView list;
	private SwipeRefreshLayout refreshLayout;
	private LinearLayoutManager layoutManager;
	ConnectionStore categoryRegistry;
	private Date selectedDate;
	/**
	 * Position of the last tapped card. onEventSaved and onEventDeleted use it to scroll back
	 * after a calendar change.
	 */
	private int selectedPosition;
	private FloatingActionButton fab;
	private BoundedTimePickerDialog timePickerDialog;
	BoundedDatePickerDialog datePickerDialog;
	private AlertDialog durationDialog;
	private NumberPicker durationPicker;
	/**
	 * Uid of the session whose second action button was tapped. onComplete fetches that session
	 * again so EventInfoActivity.showScheduleResult can show the outcome for it.
	 */
	String pendingSessionUid;
	/**
	 * The most recent swipe-refresh task. onSaveInstanceState cancels it, and only the latest one,
	 * because each refresh replaces it.
	 */
	private ExportTask loadTask;
	private HorizontalCalendarView calendarView;
	private AppBarLayout appBar;
	private ProgressBar progressBar;
	private LinearLayout listLayout;
	private LinearLayout emptyLabel;
	private RelativeLayout fabLayout;
	private TextView fabCount;
	protected AdBanner banner;
	AlertDialogHelper exportDialog;
	protected String durationMinutes;
	ImageView adImage = null;
	Runnable bannerRunnable = null;
	/**
	 * The scroll listener enables swipe refresh only while this value trims to an empty string.
	 */
	private String searchText = "";
	/**
	 * First visible position, saved in onPause and on each appointment tap. onLoadFinished scrolls
	 * back to it after a session reload.
	 */
	private int savedScrollPos = 0;
	/**
	 * Minute values indexed 0 to 3, matching the picker bounds set in createDialog(2).
	 * durationListener parses the chosen entry and multiplies it by 60000 to get milliseconds.
	 */
	private String[] durationOptions = { "15", "30", "45", "60" };
	/**
	 * A shared batch list. applyUpdate, applyBatch and the continuation in exportToCalendar each
	 * apply everything queued so far and then clear it. Operations queued by one path are
	 * therefore applied by whichever of these runs next.
	 */
	ArrayList<ContentProviderOperation> pendingOps = new ArrayList<>();
	/**
	 * Set when the user confirms the export menu. onLoadFinished runs the calendar export for
	 * APPT_SESSIONS_LOADER only while this is true and clears it right away, so a later reload of
	 * that loader does not export again.
	 */
	boolean exportPending = false;

	// event start and end used to bound personal appointments
	private long startMillis = 0L;
	/**
	 * Both values are filled in onPrepareOptionsMenu and passed as extras when a personal
	 * appointment is added. They stay at 0 until a wait for the show dates completes.
	 */
	private long endMillis = 0L;

	private final String logTag = "MyScheduleFragment";

	/**
	 * Shows a centred toast with the "toastMessage" string from the message bundle and refreshes
	 * the options menu. Built with no Looper argument, the Handler uses the looper of the thread
	 * that constructs the fragment.
	 */
	final Handler toastHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String message = data.getString("toastMessage");

			Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			getActivity().supportInvalidateOptionsMenu();
		}
	};

	/**
	 * Used by the guest-login prompt in SessionClickListener. CLEAR_TOP together with NEW_TASK
	 * opens the login screen, clearing any activities above an existing instance.
	 */
	private final DialogInterface.OnClickListener loginListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// go to login
			final Intent intent = new Intent(getContext(), LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			MyScheduleFragment.this.startActivity(intent);
		}
	};

	AlertDialogHelper pendingDialog = null;
	AlertDialog confirmDialog = null;

	/**
	 * First step of the reschedule chain. The date picker from createDialog(1) leads here, this
	 * opens the time picker from createDialog(0), that leads to the duration dialog from
	 * createDialog(2), and the last step is durationListener.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker datePicker, int year, int month,
				int dayOfMonth) {
			MyScheduleFragment.this.pickedYear = year;
			MyScheduleFragment.this.pickedMonth = month;
			MyScheduleFragment.this.pickedDay = dayOfMonth;
			// show() has to come before getButton, because the dialog's buttons exist only once it
			// has been shown. Without it the styling calls would fail.
			MyScheduleFragment.this.createDialog(0).show();

			MyScheduleFragment.this.timePickerDialog.getButton(
					DialogInterface.BUTTON_POSITIVE)
					.setBackgroundResource(
							R.drawable.actionbar_item_background);
			MyScheduleFragment.this.timePickerDialog.getButton(
					DialogInterface.BUTTON_NEGATIVE)
					.setBackgroundResource(
							R.drawable.actionbar_item_background);
		}
	};

	/**
	 * Second step of the reschedule chain: it stores the chosen hour and minute, then opens the
	 * duration dialog and restyles its two buttons once it is showing.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			MyScheduleFragment.this.pickedHour = hourOfDay;
			MyScheduleFragment.this.pickedMinute = minute;

			MyScheduleFragment.this.createDialog(2).show();
			MyScheduleFragment.this.durationDialog.getButton(
					DialogInterface.BUTTON_POSITIVE)
					.setBackgroundResource(
							R.drawable.actionbar_item_background);
			MyScheduleFragment.this.durationDialog.getButton(
					DialogInterface.BUTTON_NEGATIVE)
					.setBackgroundResource(
							R.drawable.actionbar_item_background);
		}
	};

	/**
	 * Only the Save button does anything. Cancel also reaches this listener but falls through, so
	 * the row is left untouched.
	 */
	DialogInterface.OnClickListener durationListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (DialogInterface.BUTTON_POSITIVE == which) {
				// The picker index selects a minute string. For example, index 2 gives "45".
				MyScheduleFragment.this.durationMinutes = MyScheduleFragment.this.durationOptions[MyScheduleFragment.this.durationPicker
						.getValue()];
				// Only hour, minute, day, month and year are set, so the seconds and milliseconds
				// stay at whatever TimeUtils.getCalendar() starts with.
				Calendar calendar = TimeUtils.getCalendar();
				calendar.set(Calendar.HOUR_OF_DAY, MyScheduleFragment.this.pickedHour);
				calendar.set(Calendar.MINUTE, MyScheduleFragment.this.pickedMinute);
				calendar.set(Calendar.DAY_OF_MONTH, MyScheduleFragment.this.pickedDay);
				calendar.set(Calendar.MONTH, MyScheduleFragment.this.pickedMonth);
				calendar.set(Calendar.YEAR, MyScheduleFragment.this.pickedYear);

				ContentValues values = new ContentValues();
				values.put("dateTime", Long.valueOf(calendar.getTime().getTime()));
				// The end time is the start plus the duration in milliseconds, passed through
				// TimeUtils.toZonedDate, while the start is stored as raw millis. For example, a
				// 10:00 start with "45" adds 45 * 60000 = 2,700,000 ms, which gives 10:45. The
				// largest option, 60, gives 3,600,000, which still fits in an int.
				values.put("endDateTime",
						Long.valueOf(TimeUtils.toZonedDate(calendar.getTime().getTime()
								+ Integer.parseInt(MyScheduleFragment.this.durationMinutes) * 60000).getTime()));
				// Status 1 is drawn in the same colour as status 0 by the adapter's status switch.
				// dirty marks the row for the next sync.
				values.put("status", Integer.valueOf(1));
				values.put("dirty", Boolean.valueOf(true));
				// The date label uses DateFormat's "E, MMM dd, yyyy" pattern, for example "Mon,
				// Jan 05, 2015" style text.
				values.put("dateString",
						DateFormat.format("E, MMM dd, yyyy", calendar.getTime())
								.toString());
				// The cursor field's uid is passed, so applyUpdate updates by uid URI when that
				// uid is non-empty and falls back to the _id otherwise.
				applyUpdate(values,
						MyScheduleFragment.this.cursor.getLong(MyScheduleFragment.this.cursor
								.getColumnIndex("_id")),
						MyScheduleFragment.this.cursor.getString(MyScheduleFragment.this.cursor
								.getColumnIndex("uid")));
				// The boolean extra asks SyncHelper for an immediate refresh that pushes
				// appointment changes. cancelAppointment, the decline dialog and the accept path
				// request it the same way.
				Bundle data = new Bundle();
				data.putBoolean(
						"com.dranovio.attendee.EXTRA_SYNC_SET_APPOINTMENTS_WEBACTION",
						true);
				SyncHelper.requestInstantRefresh(data);
				// This only redraws the cards from the current cursor. Fresh data arrives when
				// applyUpdate's change notification reaches the content observer, which happens
				// only while the fragment is resumed.
				MyScheduleFragment.this.adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Hides the ad image when there is no banner or getActivity() is null; otherwise loads the banner's
	 * image URL into it.
	 */
	final void updateBanner() {
		// adImage is bound in onCreateView, so this must not run before the view exists.
		if (this.banner == null || getActivity() == null) {
			this.adImage.setVisibility(View.GONE);
		} else {
			this.adImage.setVisibility(View.VISIBLE);
			ImageLoader.loadImage(this.banner.imageUrl, this.adImage);
		}
	}

	/**
	 * Registers one ConnectionStore entry per filter row with a font, keyed by type, with the
	 * font's glyph and colour (FilterFontFetchContinuation), so session cards can look up SES_MINE,
	 * SES_RANK and the other badge categories; each entry reloads the list once it is complete.
	 * Each column is copied into a final local before the callback is queued, because this method
	 * closes the cursor at the end. Then it starts ALL_SESSIONS_LOADER; after a null or empty
	 * result the list loads without badges.
	 */
	private void bindRows(Cursor cursor) {
		// doneTask is already complete and no executor is given, so Bolts runs each continuation
		// inline on this thread before the loop moves on. That is why the cursor is still open
		// when each continuation reads it.
		bolts.Task doneTask = bolts.Task.forResult((Object) null);
		if (cursor != null && cursor.getCount() > 0) {
			// Every index is visited by absolute position, and a row whose move fails is simply
			// skipped.
			for (int i = 0; i < cursor.getCount(); i++) {
				if (cursor.moveToPosition(i)) {
					final String fontUid = cursor.getString(cursor
							.getColumnIndex("fontUid"));
					final String uid = cursor.getString(cursor
							.getColumnIndex("uid"));
					final String name = cursor.getString(cursor
							.getColumnIndex("name"));
					final String type = cursor.getString(cursor
							.getColumnIndex("type"));
					// registers the banner category so session cards can look it up by type
					doneTask.continueWithTask(new FilterFontFetchContinuation(this, fontUid, cursor, uid, type, name));
				}
			}
		}
		// ALL_SESSIONS_LOADER starts whatever the category cursor held, so the list loads even
		// when no badge categories exist.
		restartLoader(ALL_SESSIONS_LOADER);
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Looks the appointment up by _id and writes a cancelled status. Personal rows ("p") get 5 and
	 * all others get 4. Because ALL_SESSIONS_LOADER leaves out personal rows with status 5, a
	 * cancelled personal appointment drops off the list, while other types stay visible with the
	 * red status styling for 4.
	 */
	void cancelAppointment(final long appointmentId, final String appointmentUid) {
		new CursorQuery(AttendeeContract.AppointmentContract.CONTENT_URI,
				AttendeeContract.AppointmentColumns.PROJECTION, "_id=?",
				new String[] { String.valueOf(appointmentId) }, null).fetch()
				.continueWith(new bolts.Continuation<Cursor, Object>() {

					@Override
					public Object then(bolts.Task<Cursor> task) {
						// A faulted fetch also counts as completed. Its result is then null, which
						// the null check below handles.
						if (task.isCompleted()) {
							Cursor c = task.getResult();
							if (c != null && c.moveToFirst()) {
								String type = c.getString(c.getColumnIndex("type"));
								ContentValues values = new ContentValues();
								values.put("status", Integer.valueOf("p".equals(type) ? 5 : 4));
								values.put("dirty", Boolean.valueOf(true));
								applyUpdate(values, appointmentId, appointmentUid);
								Bundle data = new Bundle();
								data.putBoolean(
										"com.dranovio.attendee.EXTRA_SYNC_SET_APPOINTMENTS_WEBACTION",
										true);
								SyncHelper.requestInstantRefresh(data);
							}
							if (c != null) {
								c.close();
							}
						}
						return null;
					}
				});
	}

	/**
	 * Counts the button press under the add-to-calendar tracking label, with "(opd_id)" replaced
	 * by the uid or " New Appointment". On confirmation, CalendarManager.removeEvent gets the row
	 * _id as a string plus the uid, and the outcome comes back through onEventDeleted because the
	 * fragment is the manager's listener.
	 */
	final void editCalendarEvent(final Long appointmentId, final String uid) {
		AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(getContext()),
				getString(R.string.ui_event_category),
				getString(R.string.button_press_action),
				getString(R.string.add_to_calendar_track_button)
						.replace("(opd_id)", uid == null ? " New Appointment" : uid));
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					CalendarManager manager = new CalendarManager(getContext());
					manager.listener = MyScheduleFragment.this;
					manager.removeEvent(String.valueOf(appointmentId), uid);
				}
			}
		};
		// The same listener serves both buttons, and only BUTTON_POSITIVE triggers the removal.
		this.pendingDialog = new AlertDialogHelper(getActivity(), 0, null,
				R.string.remove_appointment_alert_title,
				R.string.remove_appointment_alert_message, "", 0,
				R.string.remove_btn_text,
				R.string.cancel_button_title, listener, listener);
	}

	/**
	 * Works like editCalendarEvent but adds an event. The outcome comes back through onEventSaved
	 * or onSaveFailed.
	 */
	final void addCalendarEvent(final Long appointmentId, final String uid) {
		Log.e("MyScheduleFragment", "Adding Appointment-" + appointmentId + "_" + uid);
		AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(getContext()),
				getString(R.string.ui_event_category),
				getString(R.string.button_press_action),
				getString(R.string.add_to_calendar_track_button)
						.replace("(opd_id)", uid == null ? " New Appointment" : uid));
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					CalendarManager manager = new CalendarManager(getContext());
					manager.listener = MyScheduleFragment.this;
					manager.addEvent(String.valueOf(appointmentId), uid);
				}
			}
		};
		this.exportDialog = new AlertDialogHelper(getActivity(), 0, null,
				R.string.add_calendar_event_alert_title,
				R.string.add_calendar_event_alert_message, "", 0,
				R.string.add,
				R.string.cancel_button_title, listener, listener);
	}

	/**
	 * Without WRITE_CALENDAR the method only requests the permission and returns. The user has to
	 * tap again after granting, since the permission result handler reacts only to a denial. With
	 * permission, the session row is looked up by uid. An existing calendarEventId (> 0) leads to
	 * the remove dialog; otherwise the add dialog opens. The row's _id and uid are what reach the
	 * calendar callbacks.
	 */
	final void exportSessionToCalendar(final String sessionUid) {
		// checkSelfPermission returns 0 for PERMISSION_GRANTED, so any other value means the
		// calendar permission is missing. Both rationale branches make the same request.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_CALENDAR") != 0) {
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.WRITE_CALENDAR")) {
				android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), new String[] { "android.permission.WRITE_CALENDAR" }, WRITE_CALENDAR);
			} else {
				android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), new String[] { "android.permission.WRITE_CALENDAR" }, WRITE_CALENDAR);
			}
		} else {
			new CursorQuery(AttendeeContract.SessionContract.CONTENT_URI,
					AttendeeContract.SessionContract.PROJECTION, "uid=?",
					new String[] { sessionUid }, null).fetch()
					.continueWith(new bolts.Continuation<Cursor, Object>() {

						@Override
						public Object then(bolts.Task<Cursor> task) {
							if (task.isCompleted()) {
								Cursor c = task.getResult();
								if (c != null && c.moveToFirst()) {
									long id = c.getLong(c.getColumnIndex("_id"));
									// A stored calendarEventId greater than 0 means the session is
									// already in the calendar, so the remove dialog opens. A value
									// of 0 or less opens the add dialog.
									if (c.getLong(c.getColumnIndex("calendarEventId")) > 0L) {
										editCalendarEvent(Long.valueOf(id), sessionUid);
									} else {
										addCalendarEvent(Long.valueOf(id), sessionUid);
									}
								}
								if (c != null) {
									c.close();
								}
							}
							return null;
						}
					});
		}
	}

	/**
	 * With a count of 0, the empty label shows in place of the list and the menu is invalidated,
	 * so onPrepareOptionsMenu can re-evaluate its items. Any other count shows the list. Both
	 * branches hide the progress bar shown in onActivityCreated.
	 */
	private void setListState(int count) {
		if (count == 0) {
			this.emptyLabel.setVisibility(View.VISIBLE);
			this.list.setVisibility(View.GONE);
			this.progressBar.setVisibility(View.GONE);
			this.listLayout.setVisibility(View.VISIBLE);
			getActivity().supportInvalidateOptionsMenu();
		} else {
			this.emptyLabel.setVisibility(View.GONE);
			this.progressBar.setVisibility(View.GONE);
			this.listLayout.setVisibility(View.VISIBLE);
			this.list.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing when nothing is queued. Otherwise the batch is applied under the app's provider
	 * authority, a failure is only logged, and the list is cleared either way. Both the session
	 * and appointment URIs are then notified without a network sync, which lets the content
	 * observer reload the list.
	 */
	final void applyBatch() {
		if (this.pendingOps.size() > 0) {
			try {
				this.contentResolver.applyBatch("com.dranovio.csattendee.e685a", this.pendingOps);
			} catch (RemoteException | OperationApplicationException e) {
				e.printStackTrace();
			}
			this.pendingOps.clear();
			this.contentResolver.notifyChange(AttendeeContract.SessionContract.CONTENT_URI, null, false);
			this.contentResolver.notifyChange(AttendeeContract.AppointmentContract.CONTENT_URI, null, false);
		}
	}

	/**
	 * Each id maps to one CursorLoader, and an unknown id returns null.
	 */
	@Override
	public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String sortOrder = null;
		android.support.v4.content.CursorLoader loader;
		switch (id) {
		// Only the number of rows is used: onLoadFinished shows it on the cart badge.
		case CART_SESSIONS_LOADER:
			loader = new android.support.v4.content.CursorLoader(getActivity(),
					AttendeeContract.SessionContract.CONTENT_URI,
					new String[] { "uid" }, "inCart=?",
					new String[] { "1" }, null);
			break;
		// The two 0-or-1 groups are subtracted, and in SQL a row passes when the result is
		// non-zero, which means exactly one group holds. A visible status-2 row with mine=0 gives
		// 1-0=1 and is kept. With mine=1 it gives 1-1=0 and is dropped. A visible mine=1 row
		// without status 2 gives 0-1=-1 and is kept. A hidden row gives 0 and is dropped.
		case APPT_SESSIONS_LOADER:
			loader = new android.support.v4.content.CursorLoader(getActivity(),
					AttendeeContract.AppointmentContract.buildSessionUri(),
					AttendeeContract.AppointmentColumns.PROJECTION,
					"((hidden=0 OR hidden IS NULL ) AND status=2)-((hidden=0 OR hidden IS NULL) AND mine=1) ",
					new String[0], null);
			break;
		// Builds a WHERE-prefixed clause for banner, non-drill-down filter rows whose type
		// contains "SES_", ordered by sequence for the configured eventId.
		case EVENT_LOADER: {
			String bannerSelection = "a.isBanner=1 AND a.isDrillDown=0 AND a.type LIKE '%SES_%'";
			// The string concatenation applies to whichever operand the conditional picks. For
			// guests this yields "a.type NOT IN ('SES_MINE','SES_NOTE','SES_RANK')", which keeps
			// the personal badge types out.
			String uuids = (AttendeeApp.isLoggedIn() ? "a.type NOT IN ("
					: "a.type NOT IN ('SES_MINE','SES_NOTE','SES_RANK'") + ")";
			String selection = "";
			if (bannerSelection.length() > 0) {
				selection = " WHERE (" + bannerSelection + ")";
			}
			// bannerSelection is a non-empty literal, so selection always starts with " WHERE (".
			// For guests, the final text is " WHERE (banner clause) AND (guest exclusion) AND
			// eventId =?".
			String fullSelection = uuids.length() > 0
					? selection.length() > 0 ? selection + " AND (" + uuids + ")" : selection + " WHERE (" + uuids + ")"
					: selection;
			loader = new android.support.v4.content.CursorLoader(getActivity(),
					AttendeeContract.FilterMasterContract.buildGroupUidUri(),
					AttendeeContract.FilterMasterColumns.PROJECTION,
					fullSelection + " AND eventId =?",
					new String[] { ServerConfig.getInstance().eventId }, "sequence");
			break;
		}
		// With a selected day of D millis, the string becomes "dateTime>D AND
		// dateTime<D+86400000". For example, D = 1000 gives "dateTime>1000 AND dateTime<86401000".
		// With no selected day the string is empty and null is passed instead.
		case ALL_SESSIONS_LOADER: {
			String date;
			if (this.selectedDate != null) {
				Long nextDay = this.selectedDate.getTime() + 86400000L;
				date = "dateTime>" + this.selectedDate.getTime() + " AND dateTime<" + nextDay;
			} else {
				date = "";
			}
			// The first group keeps visible personal rows not at status 5 and every visible
			// exhibitor ("e") row. Subtracting the mine group keeps rows where exactly one group
			// holds. A visible "s" row with mine=1 gives 0-1=-1 and is kept, which is how sessions
			// join the list, while an "e" row with mine=1 gives 1-1=0 and is dropped.
			loader = new android.support.v4.content.CursorLoader(getActivity(),
					AttendeeContract.AppointmentContract.buildSessionUri(),
					AttendeeContract.AppointmentColumns.PROJECTION,
					"((hidden=0 OR hidden IS NULL ) AND ((type='p' AND status!=5) OR type = 'e'))-((hidden=0 OR hidden IS NULL) AND mine=1) ",
					new String[0], !TextUtils.isEmpty(date) ? date : sortOrder);
			break;
		}
		// Uses the same filter as ALL_SESSIONS_LOADER but sorts by dateTime, so onLoadFinished can
		// take the earliest and latest dates from the first and last rows.
		case LOAD_DATE:
			loader = new android.support.v4.content.CursorLoader(getActivity(),
					AttendeeContract.AppointmentContract.buildSessionUri(),
					AttendeeContract.AppointmentColumns.PROJECTION,
					"((hidden=0 OR hidden IS NULL ) AND ((type='p' AND status!=5) OR type = 'e'))-((hidden=0 OR hidden IS NULL) AND mine=1) ",
					new String[0], "dateTime");
			break;
		default:
			loader = null;
			break;
		}
		return loader;
	}

	/**
	 * Only binds views here. Listeners, colours and the adapter are attached in onActivityCreated.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.schedule, container, false);
		this.adImage = (ImageView) view.findViewById(R.id.ad_imageview);
		// The app bar is looked up in the host activity's layout, not in this fragment's view.
		this.appBar = (AppBarLayout) getActivity().findViewById(R.id.appbar);
		this.progressBar = (ProgressBar) view
				.findViewById(R.id.progress_myschedule);
		this.listLayout = (LinearLayout) view.findViewById(R.id.list_layout);
		this.list = (RecyclerView) view.findViewById(R.id.myScheduleList);
		this.list.setHasFixedSize(false);
		this.refreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.scheduleRefreshLayout);
		this.calendarView = (HorizontalCalendarView) view
				.findViewById(R.id.horizontal_calendar_view);
		this.emptyLabel = (LinearLayout) view
				.findViewById(R.id.no_sessions_available_label);
		this.fabLayout = (RelativeLayout) view.findViewById(R.id.fab_layout);
		this.fabCount = (TextView) view.findViewById(R.id.fab_count);
		this.fab = (FloatingActionButton) view.findViewById(R.id.fab);
		return view;
	}

	public final void onSaveStarted() {
	}

	/**
	 * After a personal appointment, a successful result's action string is shown as the toast text
	 * and EVENT_LOADER restarts, which reloads the list through bindRows. The menu is refreshed
	 * whatever the result. The event-info and cart results each reload only their own loader.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERSONAL_APPOINTMENT_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				Toast toast = Toast.makeText(getContext(), data.getAction(),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
				restartLoader(EVENT_LOADER);
			}
			getActivity().supportInvalidateOptionsMenu();
		} else if (requestCode == EVENT_INFO_REQUEST_CODE) {
			restartLoader(ALL_SESSIONS_LOADER);
		} else if (requestCode == CART_REQUEST) {
			restartLoader(CART_SESSIONS_LOADER);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only a denial of the calendar request is handled, with an explanatory dialog. A grant does
	 * nothing here, so the user repeats the action.
	 */
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case WRITE_CALENDAR:
			// If request is cancelled, the result arrays are empty.
			if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				new AlertDialogHelper(getActivity(), 0, null,
						R.string.permission_required,
						R.string.permission_calendar_msg, "", 0,
						R.string.ok_button, 0, null, null);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Called by CalendarManager after an event is written. The argument is first matched as an
	 * appointment _id. A match stores calendarEventId through applyUpdate by _id. Without a match,
	 * it is looked up as a session uid and queued against the session table.
	 */
	@Override
	public final void onEventSaved(final long eventId, final String uid) {
		// The uid argument goes into the "_id=?" selection, so only an argument equal to an
		// appointment _id takes the appointment branch.
		new CursorQuery(
				AttendeeContract.AppointmentContract.CONTENT_URI,
				AttendeeContract.AppointmentContract.PROJECTION, "_id=?",
				new String[] { uid }, null).fetch().continueWith(
				new bolts.Continuation<Cursor, Object>() {

					@Override
					public Object then(bolts.Task<Cursor> task) {
						if (task.isCompleted()) {
							Cursor c = task.getResult();
							if (c != null && c.moveToFirst()
									&& c.getCount() > 0) {
								Context context = AttendeeApp.getAppContext();
								AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context),
										context.getString(R.string.myschedule_category),
										context.getString(R.string.quick_action),
										context.getString(R.string.add_to_calendar_appointment_myschedule));
								Toast toast = Toast.makeText(MyScheduleFragment.this.getContext(),
										R.string.toast_appointment_added_to_calendar,
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.BOTTOM, 0, 0);
								toast.show();
								Log.e(logTag, "Appointment Added:" + uid
										+ "*********" + eventId);
								ContentValues values = new ContentValues();
								values.put("dirty", Boolean.valueOf(true));
								values.put("calendarEventId", Long.valueOf(eventId));
								applyUpdate(values, Long.parseLong(uid), null);
							} else {
								// When neither an appointment nor a session matches, the third
								// branch only records the export-all analytics event and shows the
								// export toast.
								new CursorQuery(
										AttendeeContract.SessionContract.CONTENT_URI,
										AttendeeContract.SessionContract.PROJECTION,
										"uid=?", new String[] { uid },
										null).fetch().continueWith(
										new bolts.Continuation<Cursor, Object>() {

											@Override
											public Object then(bolts.Task<Cursor> sessionTask) {
												if (sessionTask.isCompleted()) {
													Cursor sessionCursor = sessionTask.getResult();
													if (sessionCursor != null
															&& sessionCursor.moveToFirst()
															&& sessionCursor.getCount() > 0) {
														Context context = AttendeeApp.getAppContext();
														AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context),
																context.getString(R.string.myschedule_category),
																context.getString(R.string.quick_action),
																context.getString(R.string.add_to_calendar_session_myschedule));
														Log.e(logTag, "Session Added:" + uid
																+ "*********" + eventId);
														Toast toast = Toast.makeText(
																MyScheduleFragment.this.getContext(),
																R.string.toast_session_added_to_calendar,
																Toast.LENGTH_SHORT);
														toast.setGravity(Gravity.BOTTOM, 0, 0);
														toast.show();
														ContentValues values = new ContentValues();
														values.put("calendarEventId", Long.valueOf(eventId));
														values.put("dirty", Boolean.valueOf(true));
														pendingOps.add(ContentProviderOperation
																.newUpdate(AttendeeContract.SessionContract
																		.buildUidUri(uid))
																.withValues(values)
																.build());
														applyBatch();
													} else {
														Context context = AttendeeApp.getAppContext();
														AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context),
																context.getString(R.string.myschedule_category),
																context.getString(R.string.menu_selection),
																context.getString(R.string.export_all_to_calendar_myschedule));
														Toast toast = Toast.makeText(
																MyScheduleFragment.this.getContext(),
																R.string.toast_export_to_calendar,
																Toast.LENGTH_SHORT);
														toast.setGravity(Gravity.BOTTOM, 0, 0);
														toast.show();
													}
													if (sessionCursor != null) {
														sessionCursor.close();
													}
												}
												return null;
											}
										});
							}
							if (c != null) {
								c.close();
							}
						}
						return null;
					}
				});
		// The list scrolls back to the tapped card only when selectedPosition is not -1 and below
		// the count from layoutManager.findLastVisibleItemPosition().
		if (this.layoutManager != null) {
			int totalItemCount = this.layoutManager.findLastVisibleItemPosition();
			if (this.selectedPosition != -1
					&& this.selectedPosition < totalItemCount)
				this.layoutManager.scrollToPosition(this.selectedPosition);
		}
	}

	/**
	 * Queues one update, addressed by uid when the uid is non-empty and by _id otherwise. It then
	 * applies the whole pendingOps list, including anything queued earlier. For example,
	 * confirmDelete with uid "A1" updates the uid URI for "A1", while onEventSaved passes a null
	 * uid and so updates by _id.
	 */
	final void applyUpdate(ContentValues values, long id, String uid) {
		if (!TextUtils.isEmpty(uid)) {
			pendingOps.add(ContentProviderOperation
					.newUpdate(AttendeeContract.AppointmentContract.buildUidUri(uid))
					.withValues(values).build());
		} else {
			pendingOps.add(ContentProviderOperation
					.newUpdate(
							AttendeeContract.AppointmentContract.buildIdUri(String
									.valueOf(id))).withValues(values).build());

			Log.e("Appointment Added", "*********Update By ID");
		}
		// Unlike applyBatch, only the appointment URI is notified, even if session operations were
		// queued earlier and applied in this batch.
		if (pendingOps.size() > 0) {
			try {
				contentResolver.applyBatch("com.dranovio.csattendee.e685a",
						pendingOps);
			} catch (RemoteException | OperationApplicationException e) {
				e.printStackTrace();
			}
			pendingOps.clear();
			contentResolver.notifyChange(
					AttendeeContract.AppointmentContract.CONTENT_URI, null,
					false);
		}
	}

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
	}

	/**
	 * Runs once per fragment instance, before onCreateView, and sets up the state that later
	 * callbacks assume exists.
	 */
	@Override
	public final void onCreate(Bundle inState) {
		super.onCreate(inState);
		setHasOptionsMenu(true);
		this.categoryRegistry = new ConnectionStore();
		this.selectedDate = null;
		this.layoutManager = new LinearLayoutManager(getContext());
		// The resolver comes from the application context, so it stays usable after the activity
		// is gone.
		this.contentResolver = AttendeeApp.getAppContext().getContentResolver();
		// The observer's Handler is created on the thread running onCreate, so onChange is
		// delivered there.
		observer = new ContentChangeObserver(new Handler());
		bolts.Task<Boolean> task = AttendeeApp.observeSessionPurchaseEnabled();
		// Blocks for up to one second. On a timeout or an interrupt, isCostVisible keeps its
		// default of false.
		try {
			if (task.waitForCompletion(1000L, TimeUnit.MILLISECONDS))
				if (task.getResult() != null)
					isCostVisible = task.getResult().booleanValue();
				else
					isCostVisible = false;
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Dispatches on the loader id taken from loader.getId(). ALL_SESSIONS swaps the adapter cursor.
	 * LOAD_DATE sets the calendar strip bounds. EVENT_LOADER fills categoryRegistry. APPT_SESSIONS
	 * runs a pending export. CART updates the cart badge.
	 */
	@Override
	public final void onLoadFinished(android.support.v4.content.Loader loader, Object result) {
		Cursor data = (Cursor) result;
		int id = loader.getId();
		Log.e("MyScheduleFragment", "onLoadFinieshed-" + id);
		if (id == ALL_SESSIONS_LOADER) {
			if (data == null) {
				Log.e("ScheduleCursor", "*********************NULL");
			}
			// The adapter's old cursor is closed before being replaced. A null or empty result
			// leaves the old cursor in place, and the else branch below handles that case.
			if (data != null && data.getCount() > 0) {
				if (this.adapter != null && this.adapter.cursor != null)
					this.adapter.cursor.close();
				// Before onActivityCreated(Bundle) creates the adapter, only the list state is updated and the new
				// cursor is not kept.
				if (this.adapter == null)
					setListState(data.getCount());
				else {
					ScheduleAdapter scheduleAdapter = this.adapter;
					scheduleAdapter.cursor = data;
					scheduleAdapter.notifyDataSetChanged();
					setListState(scheduleAdapter.cursor.getCount());
				}
				// A single card expands the app bar with animation.
				if (data.getCount() > 0) {
					if (data.getCount() < 2) {
						this.appBar.setExpanded(true, true);
					}
					this.list.setVisibility(View.VISIBLE);
				} else {
					this.appBar.setExpanded(true);
				}
				// The list scrolls back to savedScrollPos only when it is not -1 and below the
				// count from layoutManager.findLastVisibleItemPosition(). savedScrollPos is recorded in onPause() and on each
				// appointment tap.
				if (this.layoutManager != null) {
					int totalItemCount = this.layoutManager.findLastVisibleItemPosition();
					if (this.savedScrollPos != -1
							&& this.savedScrollPos < totalItemCount)
						this.layoutManager.scrollToPosition(this.savedScrollPos);
				}
			} else {
				// An empty or null result shows the empty label, while the adapter keeps its
				// previous cursor.
				setListState(0);
			}
			// Refreshing the menu lets onPrepareOptionsMenu show or hide the export item by the
			// adapter's item count.
			getActivity().supportInvalidateOptionsMenu();
		} else if (id == EVENT_LOADER) {
			bindRows(data);
		} else if (id == LOAD_DATE) {
			Log.e("Schedule", "**************" + data.getCount());

			// Both bounds stay 0 for an empty result, which sends the code to the show-date
			// fallback below.
			long minDate = 0L;
			long maxDate = 0L;
			if (data.getCount() > 0) {
				// fetching min and max date of schedule
				data.moveToFirst();
				minDate = data.getLong(data.getColumnIndex("dateTime"));
				data.moveToLast();
				maxDate = data.getLong(data.getColumnIndex("dateTime"));
				Log.e(logTag, minDate + "_" + maxDate);
			}
			Date minTimeStamp;
			Date maxTimeStamp;
			// If either bound is 0, the strip uses the show's start and end dates instead. Each
			// wait lasts up to one second, and a null result falls back to the current date.
			if (minDate != 0L && maxDate != 0L) {
				minTimeStamp = TimeUtils.toZonedDate(minDate);
				maxTimeStamp = TimeUtils.toZonedDate(maxDate);
			} else {
				Timestamp startTime = null;
				bolts.Task<Long> startTask = AttendeeApp.observeShowStartDate();
				try {
					startTime = startTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS)
							? startTask.getResult() != null ? new Timestamp(startTask.getResult().longValue())
									: new Timestamp(TimeUtils.getCurrentDate().getTime())
							: null;
				} catch (InterruptedException e) {
				}
				bolts.Task<Long> endTask = AttendeeApp.observeShowEndDate();
				Timestamp endTime = null;
				try {
					endTime = endTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS)
							? endTask.getResult() != null ? new Timestamp(endTask.getResult().longValue())
									: new Timestamp(TimeUtils.getCurrentDate().getTime())
							: null;
				} catch (InterruptedException e) {
				}
				// A timeout or an interrupt leaves the timestamp null, and the current date is
				// used instead. If both waits time out, the strip spans only today.
				minTimeStamp = TimeUtils.toZonedDate(startTime != null ? startTime.getTime() : TimeUtils.getCurrentDate().getTime());
				maxTimeStamp = TimeUtils.toZonedDate(endTime != null ? endTime.getTime() : TimeUtils.getCurrentDate().getTime());
			}

			// select the first day when it is today
			Calendar currentCalendar = TimeUtils.getCalendar();
			currentCalendar.setTime(TimeUtils.getCurrentDate());
			int cy = currentCalendar.get(Calendar.YEAR);
			int cm = currentCalendar.get(Calendar.MONTH);
			int cd = currentCalendar.get(Calendar.DAY_OF_MONTH);

			Calendar minDateCal = TimeUtils.getCalendar();
			minDateCal.setTime(minTimeStamp);
			int sy = minDateCal.get(Calendar.YEAR);
			int sm = minDateCal.get(Calendar.MONTH);
			int sd = minDateCal.get(Calendar.DAY_OF_MONTH);
			// Only year, month and day are compared, in TimeUtils' calendar zone. When they
			// differ, selectedDate keeps its earlier value, where null means all days are shown.
			if (cy == sy && cm == sm && cd == sd) {
				this.selectedDate = minTimeStamp;
			}
			// Bounds and highlight are pushed before refresh() so the strip redraws once with all
			// three.
			this.calendarView.setMinDate(minTimeStamp);
			this.calendarView.setMaxDate(maxTimeStamp);
			this.calendarView.setHighlightedDate(this.selectedDate);
			this.calendarView.refresh();
			// This branch closes the LOAD_DATE cursor itself once the bounds have been read.
			if (data != null) {
				data.close();
			}
			// LOAD_DATE feeds EVENT_LOADER, and the EVENT_LOADER result in bindRows starts
			// ALL_SESSIONS_LOADER. Reordering these restarts can leave the calendar strip without
			// bounds or the cards without badges.
			restartLoader(EVENT_LOADER);
		} else if (id == APPT_SESSIONS_LOADER) {
			Log.e("Myschedule",
					"Calendar ******************************-3");
			// A result arriving while no export is pending does nothing.
			if (data != null && data.getCount() > 0 && exportPending) {
				final CalendarManager manager = new CalendarManager(getContext());
				manager.icon = getResources().getDrawable(R.drawable.icon_notification);
				manager.listener = this;
				Log.e("Myschedule",
						"Calendar ******************************exportAppointmentSession");
				// Cleared before any dialog opens, so a reload of this loader while the chooser is
				// showing does not start a second export.
				exportPending = false;

				// load calendar id
				Uri calendars = CalendarManager.getCalendarsUri();
				// A one-element array lets the anonymous click listener store the chosen calendar
				// id.
				final String[] selectedId = { null };

				String displayNameColumn;
				// The display-name column name depends on the SDK level: "displayName" before Ice
				// Cream Sandwich and "calendar_displayName" from then on.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					displayNameColumn = "displayName";
				} else {
					displayNameColumn = "calendar_displayName";
				}
				final String[] calendarProjection = { "_id", displayNameColumn };

				// This query runs synchronously on the calling thread, and its cursor is closed on
				// the single-calendar path or when the chooser dialog is dismissed.
				final Cursor caur = getContext().getContentResolver().query(calendars,
						calendarProjection, null, null, null);
				if (caur == null) {
					Toast toast = Toast.makeText(getContext(),
							R.string.toast_export_to_calendar_error,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
				}
				Log.e("Myschedule",
						"Calendar ******************************");
				// With exactly one calendar, the export starts without asking. With several, a
				// chooser lists them, and picking one stores its _id, dismisses the dialog (which
				// closes the calendar cursor) and exports into it.
				if (caur != null && caur.getCount() == 1) {
					caur.moveToFirst();
					selectedId[0] = caur.getString(caur.getColumnIndex("_id"));
					exportToCalendar(manager, selectedId[0], data);
					caur.close();
				} else {
					// The loader's cursor is handed to exportToCalendar as it is and read later on
					// a background thread.
					final Cursor exportCursor = data;
					AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
					adb.setIcon(null);
					adb.setInverseBackgroundForced(true).setTitle(
							"Choose uCalendar To Add To");
					// A checked item of -1 means no calendar is preselected. The labels come from
					// displayNameColumn.
					adb.setSingleChoiceItems(caur, -1, displayNameColumn,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (caur.moveToPosition(which)) {
										selectedId[0] = caur.getString(caur
												.getColumnIndex("_id"));
									}
									if (selectedId[0] != null) {
										dialog.dismiss();
										exportToCalendar(manager, selectedId[0],
												exportCursor);
									}
								}
							});
					AlertDialog calendarDialog = adb.create();
					calendarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							if (caur != null) {
								caur.close();
							}
						}
					});
					calendarDialog.show();
				}
			}
		} else if (id == CART_SESSIONS_LOADER) {
			// The badge shows the number of in-cart sessions, and the fab layout is hidden at
			// zero. The cursor is closed here.
			if (data != null && data.getCount() > 0) {
				this.fabCount.setText(String.valueOf(data.getCount()));
				this.fabLayout.setVisibility(View.VISIBLE);
			} else
				this.fabLayout.setVisibility(View.GONE);

			if (data != null) {
				data.close();
			}
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader) {
	}

	/**
	 * Runs on each menu invalidation, and each time it waits up to one second for each of three
	 * flags.
	 */
	@Override
	public final void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Settings is only made visible here, never hidden, so for guests it keeps its visibility
		// from the menu resource.
		if (AttendeeApp.isLoggedIn()) {
			menu.findItem(R.id.settings_menu_item).setVisible(
					true);
		}
		final Calendar mCalendar = TimeUtils.getCalendar();
		bolts.Task<Long> startTask = AttendeeApp.observeShowStartDate();
		try {
			if (startTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS))
				if (startTask.getResult() != null)
					this.startMillis = startTask.getResult().longValue();
				else
					this.startMillis = TimeUtils.getCurrentDate().getTime();
		} catch (InterruptedException e) {
		}

		bolts.Task<Long> endTask = AttendeeApp.observeShowEndDate();
		try {
			if (endTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS))
				if (endTask.getResult() != null)
					this.endMillis = endTask.getResult().longValue();
				else
					this.endMillis = TimeUtils.getCurrentDate().getTime();
		} catch (InterruptedException e) {
		}

		// The add item hides only when the current time is past both startMillis and endMillis.
		// With start 100 and end 200, a time of 250 hides it and a time of 150 shows it. If both
		// waits have timed out since creation, both values are still 0, so it hides.
		if (mCalendar.getTimeInMillis() > this.startMillis
				&& mCalendar.getTimeInMillis() > this.endMillis) {
			menu.findItem(
					R.id.add_personal_appt_menu_item)
					.setVisible(false);
		} else {
			menu.findItem(
					R.id.add_personal_appt_menu_item)
					.setVisible(true);
		}
		// A timeout, an interrupt or a null result all leave export disallowed.
		boolean isExportAllowed = false;
		bolts.Task<Boolean> task = AttendeeApp.observeScheduleExportEnabled();
		try {
			if (task.waitForCompletion(1000L, TimeUnit.MILLISECONDS) && task != null) {
				if (task.getResult() != null)
					isExportAllowed = task.getResult().booleanValue();
				else
					isExportAllowed = false;
			}
		} catch (InterruptedException e) {
		}
		// The export item shows only when the list has cards. When the adapter is missing or
		// export is disallowed, its visibility is left as it was.
		if (this.adapter != null && isExportAllowed) {
			menu.findItem(
					R.id.export_to_calendar_menu_item)
					.setVisible(this.adapter.getItemCount() > 0);
		}
	}

	/**
	 * Writes every row of cursor into the chosen device calendar and records the event id (new or
	 * rewritten) on the matching row. "s" rows update the session table; all other types update the
	 * appointment table, both looked up by uid. Rows whose saveEvent result is not above 0 are
	 * left unchanged. The queued updates are applied only after the loop returns, in one batch,
	 * and then both tables are notified.
	 */
	public final void exportToCalendar(final CalendarManager manager,
			final String calendarId, final Cursor cursor) {
		// The loop runs on Bolts' background executor, so the cursor and the exhibitor queries are
		// read off the UI thread.
		bolts.Task task = bolts.Task.callInBackground(new Callable() {

			@Override
			public Object call() {
				for (int i = 0; i < cursor.getCount(); i++) {
					if (cursor.moveToPosition(i)) {
						String type = cursor.getString(cursor.getColumnIndex("type"));
						String title = cursor.getString(cursor.getColumnIndex("title"));
						String uid = cursor.getString(cursor.getColumnIndex("uid"));
						// A non-null location gets a trailing newline, and null becomes an empty
						// string.
						String location = cursor.getString(cursor.getColumnIndex("location")) != null
								? cursor.getString(cursor.getColumnIndex("location")) + "\n"
								: "";
						// Both stored times go through CalendarManager.toAdjustedTime for the
						// app's time-zone id before they are written.
						long startMillis = CalendarManager.toAdjustedTime(
								cursor.getLong(cursor.getColumnIndex("dateTime")),
								TimeZone.getTimeZone(AttendeeApp.getTimeZoneId()));
						long endMillis = CalendarManager.toAdjustedTime(
								cursor.getLong(cursor.getColumnIndex("endDateTime")),
								TimeZone.getTimeZone(AttendeeApp.getTimeZoneId()));
						String desc = cursor.getString(cursor.getColumnIndex("description"));
						long oldCalendarId = cursor.getLong(cursor.getColumnIndex("calendarEventId"));
						// Exhibitor ("e") rows use the exhibitor's name as the event title. When
						// the exhibitor is not found, the row's own title stays.
						if (type.equals("e")) {
							String exhibitorUid = cursor.getString(cursor.getColumnIndex("exhibitorUid"));
							Cursor c = contentResolver.query(
									AttendeeContract.ExhibitorContract.CONTENT_URI,
									AttendeeContract.ExhibitorColumns.PROJECTION,
									"uid=?", new String[] { exhibitorUid }, null);
							if (c != null && c.moveToFirst()) {
								title = c.getString(c.getColumnIndex("name"));
							}
							if (c != null) {
								c.close();
							}
						}
						// The old calendarEventId is passed so saveEvent can rewrite an existing
						// event instead of creating a new one.
						long newCalendarId = manager.saveEvent(calendarId, title, desc, location,
								startMillis, endMillis,
								TimeZone.getTimeZone(AttendeeApp.getTimeZoneId()), oldCalendarId);
						// Rewriting an existing event returns 1, not its id, which stays the old one.
						if (oldCalendarId > 0L && newCalendarId > 0L) {
							newCalendarId = oldCalendarId;
						}
						if (newCalendarId > 0L) {
							ContentValues values = new ContentValues();
							if (type.equals("s")) {
								values.put("calendarEventId", Long.valueOf(newCalendarId));
								values.put("dirty", Boolean.valueOf(true));
								pendingOps.add(ContentProviderOperation
										.newUpdate(AttendeeContract.SessionContract.buildUidUri(uid))
										.withValues(values).build());
							} else {
								values.put("calendarEventId", Long.valueOf(newCalendarId));
								values.put("dirty", Boolean.valueOf(true));
								pendingOps.add(ContentProviderOperation
										.newUpdate(AttendeeContract.AppointmentContract.buildUidUri(uid))
										.withValues(values).build());
							}
						}
					}
				}
				return null;
			}
		});
		// With no executor given, the continuation runs on the thread that finished the background
		// task. It runs even if the loop threw, because continueWith does not check for failure.
		task.continueWith(new bolts.Continuation() {

			@Override
			public Object then(bolts.Task completed) {
			if (pendingOps.size() > 0) {
				try {
					contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOps);
				} catch (RemoteException | OperationApplicationException e) {
					e.printStackTrace();
				}
				pendingOps.clear();
				contentResolver.notifyChange(
						AttendeeContract.AppointmentContract.CONTENT_URI,
						null, false);
				contentResolver.notifyChange(
						AttendeeContract.SessionContract.CONTENT_URI, null,
						false);
			}
			return null;
			}
		});
	}

	@Override
	public final void onComplete(ServiceRequest request) {
		// Only SessionFlagsSync, the last of ExportTask's three syncs, stops the refresh spinner.
		// The call is posted to the UI thread because sendSync runs in doInBackground.
		if (request instanceof SessionFlagsSync && getActivity() != null
				&& !getActivity().isFinishing()) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					MyScheduleFragment.this.refreshLayout.setRefreshing(false);
				}
			});
		}
		// When isAdded() holds, the popup is dismissed and the session list is reloaded.
		if (isAdded()) {
			PopupManager.getInstance(getChildFragmentManager()).dismiss();
			// The first step fetches the pending session only when pendingSessionUid is set. The
			// second step runs on the UI thread, passes that cursor or null to showScheduleResult,
			// and then reloads the sessions.
			bolts.Task.forResult((Object) null).continueWithTask(new bolts.Continuation() {

				@Override
				public Object then(bolts.Task task) {
					return !TextUtils.isEmpty(MyScheduleFragment.this.pendingSessionUid)
							? new CursorQuery(
									AttendeeContract.SessionContract.buildUidUri(MyScheduleFragment.this.pendingSessionUid),
									AttendeeContract.SessionContract.PROJECTION, null, null, null).fetch()
							: null;
				}
			}).continueWithTask(new bolts.Continuation() {

				@Override
				public Object then(bolts.Task task) {
					EventInfoActivity.showScheduleResult(getActivity(), request, (Cursor) task.getResult());
					MyScheduleFragment.this.restartLoader(ALL_SESSIONS_LOADER);
					return null;
				}
			}, bolts.Task.UI_THREAD_EXECUTOR);
		}
	}

	/**
	 * Yes hides the appointment locally by setting hidden to true with dirty false, and no sync is
	 * requested. The hidden filter in ALL_SESSIONS_LOADER then removes the card on the next
	 * reload.
	 */
	final void confirmDelete(final Long appointmentId,
			final String appointmentUid) {
		this.pendingDialog = new AlertDialogHelper(
				getActivity(),
				0,
				null,
				R.string.delete_appointment_alert_title,
				R.string.delete_appointment_alert_message,
				"",
				0,
				R.string.yes_button,
				R.string.no_button,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						Context context = AttendeeApp.getAppContext();
						AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context),
								context.getString(R.string.myschedule_category),
								context.getString(R.string.quick_action),
								context.getString(R.string.delete_appointment_myschedule));
						ContentValues values = new ContentValues();
						values.put("hidden", Boolean.valueOf(true));
						values.put("dirty", Boolean.valueOf(false));
						MyScheduleFragment.this.applyUpdate(values,
								appointmentId.longValue(), appointmentUid);
						// The count is read from the cursor before the reload, so two or fewer
						// cards before the delete expand the app bar.
						if (MyScheduleFragment.this.adapter.cursor.getCount() <= 2) {
							MyScheduleFragment.this.appBar.setExpanded(true, true);
						}
					}
				}, null);
	}

	/**
	 * A null date comes from the strip's all-days choice and clears the day filter in
	 * ALL_SESSIONS_LOADER.
	 */
	@Override
	public final void onDateSelected(Date date) {
		if (date != null) {
			Context context = AttendeeApp.getAppContext();
			AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context),
					context.getString(R.string.myschedule_category),
					context.getString(R.string.click),
					context.getString(R.string.calendar_date_selection_myschedule));
		} else {
			Context context = AttendeeApp.getAppContext();
			AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context),
					context.getString(R.string.myschedule_category),
					context.getString(R.string.click),
					context.getString(R.string.calendar_all_myschedule));
		}
		this.selectedDate = date;
		restartLoader(ALL_SESSIONS_LOADER);
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.add_personal_appt_menu_item: {
			Context context = AttendeeApp.getAppContext();
			AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context),
					context.getString(R.string.myschedule_category),
					context.getString(R.string.menu_selection),
					context.getString(R.string.add_schedule_myschedule));
			Intent intent = new Intent(getContext(), AddPersonalAppointmentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			// The show bounds passed here are the values onPrepareOptionsMenu last stored.
			intent.putExtra("prs_appt_start_date", this.startMillis);
			intent.putExtra("prs_appt_end_date", this.endMillis);
			startActivityForResult(intent, PERSONAL_APPOINTMENT_REQUEST_CODE);
			handled = true;
			break;
		}
		case R.id.settings_menu_item: {
			Intent intent = new Intent(getContext(), SettingsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			handled = true;
			break;
		}
		// Without the permission, only the request is made. With it, confirming sets exportPending
		// and reloads APPT_SESSIONS_LOADER, and the export itself runs when that result arrives in
		// onLoadFinished. The dialog is given only a positive listener.
		case R.id.export_to_calendar_menu_item:
			// calendar permission check
			if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_CALENDAR") != 0) {
				if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.WRITE_CALENDAR")) {
					android.support.v4.app.ActivityCompat.requestPermissions(getActivity(),
							new String[] { "android.permission.WRITE_CALENDAR" },
							WRITE_CALENDAR);
				} else {
					android.support.v4.app.ActivityCompat.requestPermissions(getActivity(),
							new String[] { "android.permission.WRITE_CALENDAR" },
							WRITE_CALENDAR);
				}
			} else {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyScheduleFragment.this.exportPending = true;
						MyScheduleFragment.this.restartLoader(APPT_SESSIONS_LOADER);
					}
				};
				exportDialog = new AlertDialogHelper(getActivity(), 0, null,
						R.string.export_calendar_alert_title,
						R.string.export_calendar_alert_message, "", 0,
						R.string.ok_button, R.string.cancel_button_title, listener,
						null);
			}
			// Reports the item as handled even when only the permission request was made.
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public final void onDetach() {
		// The loaders are destroyed before super.onDetach() while the loader manager is still
		// reachable. CART_SESSIONS_LOADER is not among them.
		getLoaderManager().destroyLoader(LOAD_DATE);
		getLoaderManager().destroyLoader(ALL_SESSIONS_LOADER);
		getLoaderManager().destroyLoader(EVENT_LOADER);
		getLoaderManager().destroyLoader(APPT_SESSIONS_LOADER);
		super.onDetach();
	}

	/**
	 * Yes hands over to cancelAppointment, which picks the status by type and requests a sync. No
	 * is given a null listener.
	 */
	final void confirmCancel(final Long appointmentId,
			final String appointmentUid) {
		this.pendingDialog = new AlertDialogHelper(
				getActivity(),
				0,
				null,
				R.string.cancel_appt_button,
				R.string.cancel_appointment_alert_message,
				"",
				0,
				R.string.yes_button,
				R.string.no_button,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						Context context = AttendeeApp.getAppContext();
						AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context),
								context.getString(R.string.myschedule_category),
								context.getString(R.string.quick_action),
								context.getString(R.string.cancel_appointment_myschedule));
						MyScheduleFragment.this.cancelAppointment(appointmentId.longValue(), appointmentUid);
					}
				}, null);
	}

	/**
	 * Mirrors onEventSaved. The argument is matched as an appointment _id first and as a session
	 * uid second, and in both cases calendarEventId is reset to 0 so the card offers adding again.
	 */
	@Override
	public final void onEventDeleted(final String uid) {
		new CursorQuery(
				AttendeeContract.AppointmentContract.CONTENT_URI,
				AttendeeContract.AppointmentContract.PROJECTION, "_id=?",
				new String[] { uid }, null).fetch().continueWith(
				new bolts.Continuation<Cursor, Object>() {

					@Override
					public Object then(bolts.Task<Cursor> task) {
						if (task.isCompleted()) {
							Cursor c = task.getResult();
							if (c != null && c.moveToFirst()
									&& c.getCount() > 0) {
								Toast toast = Toast.makeText(
										MyScheduleFragment.this.getContext(),
										R.string.toast_appointment_removed_from_calendar,
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.BOTTOM, 0, 0);
								toast.show();
								Log.e(logTag, "appointment cal removed-" + uid);
								ContentValues values = new ContentValues();
								values.put("calendarEventId", Integer.valueOf(0));
								values.put("dirty", Boolean.valueOf(true));
								applyUpdate(values, Long.parseLong(uid), null);
							} else {
								// The session-removal analytics event is sent before the session
								// lookup, so it is counted even when no session matches.
								Context context = AttendeeApp.getAppContext();
								AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context),
										context.getString(R.string.myschedule_category),
										context.getString(R.string.quick_action),
										context.getString(R.string.remove_calendar_session_myschedule));
								new CursorQuery(
										AttendeeContract.SessionContract.CONTENT_URI,
										AttendeeContract.SessionContract.PROJECTION,
										"uid=?", new String[] { uid },
										null).fetch().continueWith(
										new bolts.Continuation<Cursor, Object>() {

											@Override
											public Object then(bolts.Task<Cursor> sessionTask) {
												if (sessionTask.isCompleted()) {
													Cursor sessionCursor = sessionTask.getResult();
													if (sessionCursor != null
															&& sessionCursor.moveToFirst()
															&& sessionCursor.getCount() > 0) {
														Log.e(logTag, "session cal removed-" + uid);
														ContentValues values = new ContentValues();
														values.put("calendarEventId", Integer.valueOf(0));
														values.put("dirty", Boolean.valueOf(true));
														pendingOps.add(ContentProviderOperation
																.newUpdate(AttendeeContract.SessionContract
																		.buildUidUri(uid))
																.withValues(values)
																.build());
														applyBatch();
														Toast toast = Toast.makeText(
																MyScheduleFragment.this.getContext(),
																R.string.toast_session_removed_from_calendar,
																Toast.LENGTH_SHORT);
														toast.setGravity(Gravity.BOTTOM, 0, 0);
														toast.show();
													} else {
														// When neither table matches, the user only sees a
														// toast saying the calendar entry could not be
														// found.
														Toast toast = Toast.makeText(
																MyScheduleFragment.this.getContext(),
																R.string.unable_to_find_calendar,
																Toast.LENGTH_SHORT);
														toast.setGravity(Gravity.BOTTOM, 0, 0);
														toast.show();
													}
													if (sessionCursor != null) {
														sessionCursor.close();
													}
												}
												return null;
											}
										});
							}
							if (c != null) {
								c.close();
							}
						}
						return null;
					}
				});

		// Runs right after the lookup is queued, not after it finishes, so the scroll uses the
		// list as it is now.
		if (this.layoutManager != null) {
			int totalItemCount = this.layoutManager.findLastVisibleItemPosition();
			if (this.selectedPosition != -1
					&& this.selectedPosition < totalItemCount)
				this.layoutManager.scrollToPosition(this.selectedPosition);
		}
	}

	@Override
	public final void onStart() {
		// The fragment must be created with arguments holding "DISPLAY_NAME", because
		// getArguments() is dereferenced here.
		AnalyticsEvents.sendScreenName(this.getArguments().getString("DISPLAY_NAME"));
		super.onStart();
	}

	/**
	 * Does nothing when getActivity() is null or finishing, so callbacks that arrive late start no loader. A
	 * loader that exists and whose isReset() is false goes through restartLoader; otherwise initLoader is used.
	 */
	public final void restartLoader(int loaderId) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			android.support.v4.content.Loader loader = getLoaderManager().getLoader(loaderId);
			if (loader != null && !loader.isReset())
				getLoaderManager().restartLoader(loaderId, null, this);
			else
				getLoaderManager().initLoader(loaderId, null, this);
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The colour comes from AttendeeApp.getPrimaryColor() through Color.parseColor, which
		// throws IllegalArgumentException for a string it cannot parse.
		if (this.fab != null) {
			this.fab.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
			this.fab.setRippleColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
			fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(AttendeeApp.getPrimaryColor())));
		}
		// The starting state is the progress bar alone. The first ALL_SESSIONS_LOADER result calls
		// setListState to swap it for the list or the empty label.
		this.refreshLayout.setOnRefreshListener(this);
		this.progressBar.setVisibility(View.VISIBLE);
		this.list.setVisibility(View.GONE);
		this.emptyLabel.setVisibility(View.GONE);
		this.fabLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isCartAllowed;
				// Opens the cart for a result only if the purchase flag arrives within one second.
				// A timeout or an interrupt leaves the tap without effect.
				bolts.Task<Boolean> task = AttendeeApp.observeSessionPurchaseEnabled();
				try {
					if (task.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
						isCartAllowed = task.getResult().booleanValue();
					} else {
						isCartAllowed = false;
					}
				} catch (InterruptedException e) {
					isCartAllowed = false;
				}
				if (isCartAllowed)
					MyScheduleFragment.this.startActivityForResult(
							new Intent(MyScheduleFragment.this.getActivity(), CartActivity.class),
							CART_REQUEST);
			}
		});
		Log.e("MyScheduleFragment", "pro-" + this.progressBar.isShown());
		this.calendarView.setHighlightedDate(this.selectedDate);
		this.list.setLayoutManager(this.layoutManager);
		// The adapter exists only from here on, and a session result that arrives earlier only
		// updates the list state.
		this.adapter = new ScheduleAdapter();
		this.list.setAdapter(this.adapter);
		this.list.setOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// An empty list counts as a top position of 0, so refresh stays enabled. Once the
				// first row scrolls above the top edge, its negative top disables refresh so the
				// gesture scrolls the list instead.
				int topRowVerticalPosition = (recyclerView == null || recyclerView
						.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0)
						.getTop();
				if ((topRowVerticalPosition >= 0)
						&& (TextUtils.isEmpty(MyScheduleFragment.this.searchText
								.trim()))) {
					MyScheduleFragment.this.refreshLayout.setEnabled(true);
				} else
					MyScheduleFragment.this.refreshLayout.setEnabled(false);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});
		this.calendarView.setDateClickListener(this);
		// After 300 ms, the LOAD_DATE chain and the cart loader start. restartLoader ignores the
		// call if the activity is gone or finishing by then.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				restartLoader(LOAD_DATE);
				restartLoader(CART_SESSIONS_LOADER);
			}
		}, 300L);
	}

	/**
	 * Returns the dialog for a reschedule step, or null for an unknown id. Ids 0 and 1 read
	 * dateTime from the cursor field, so it must be positioned on a row.
	 */
	protected final Dialog createDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// The time picker starts at the appointment's current hour and minute.
		case 0: {
			final Calendar calendar = TimeUtils.getCalendar();
			calendar.setTime(new Date(this.cursor
					.getLong(this.cursor.getColumnIndex("dateTime"))));

			this.timePickerDialog = new BoundedTimePickerDialog(getContext(), this.timeSetListener,
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE));
			dialog = this.timePickerDialog;
			break;
		}
		// The date picker starts at the appointment's current date, with a calendar from
		// TimeUtils.getCalendar() and null as its bound arguments.
		case 1: {
			getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
			long oldRequestedStartTime = this.cursor
					.getLong(this.cursor.getColumnIndex("dateTime"));
			this.cursor.getLong(this.cursor.getColumnIndex("endDateTime"));
			TimeUtils.getCalendar().setTimeInMillis(oldRequestedStartTime);

			Calendar requestedTime = TimeUtils.getCalendar();

			Calendar rTime = TimeUtils.getCalendar();
			rTime.setTime(new Date(oldRequestedStartTime));

			this.datePickerDialog = new BoundedDatePickerDialog(getContext(),
					this.dateSetListener, rTime.get(Calendar.YEAR),
					rTime.get(Calendar.MONTH), rTime.get(Calendar.DAY_OF_MONTH),
					requestedTime, null);
			dialog = this.datePickerDialog;
			break;
		}
		// The duration dialog stores its picker in durationPicker, which durationListener reads
		// when Save is tapped.
		case 2: {
			final View view = ((LayoutInflater) getActivity()
					.getSystemService("layout_inflater")).inflate(
					R.layout.duration_number_picker, null);
			AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
			adb.setView(view);
			adb.setPositiveButton("Save", this.durationListener);
			adb.setNegativeButton("Cancel", this.durationListener);

			this.durationDialog = adb.create();
			this.durationDialog.setTitle("Duration");

			this.durationPicker = (NumberPicker) view
					.findViewById(R.id.duration_minutes);
			// The four displayed strings line up with indexes 0 to 3, so getValue() indexes
			// durationOptions directly.
			this.durationPicker.setDisplayedValues(this.durationOptions);
			this.durationPicker.setMaxValue(3);
			this.durationPicker.setMinValue(0);

			dialog = this.durationDialog;
			break;
		}
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Cancels a running sync and saves the list layout state, which onViewStateRestored(Bundle) restores.
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		if (this.loadTask != null) {
			this.loadTask.cancel();
		}
		outState.putParcelable(STATE_KEY_LAYOUT_MANAGER,
				this.layoutManager.onSaveInstanceState());
		super.onSaveInstanceState(outState);
	}

	@Override
	public final void onRefresh() {
		// From Honeycomb on, the task runs on BackgroundTask's thread pool, and before that
		// through execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.loadTask = new ExportTask();
			this.loadTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, null);
		} else {
			this.loadTask = new ExportTask();
			this.loadTask.execute((Object[]) null);
		}
	}

	@Override
	public final void onViewStateRestored(Bundle inState) {
		super.onViewStateRestored(inState);
		// A null bundle means there is no saved state, so the layout manager keeps its current
		// scroll.
		if (inState != null) {
			Parcelable savedRecyclerLayoutState = inState
					.getParcelable(STATE_KEY_LAYOUT_MANAGER);
			list.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
		}
	}

	@Override
	public final void onSaveFailed() {
		Toast toast = Toast.makeText(getContext(),
				R.string.toast_export_to_calendar_error,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	}

	@Override
	public final void onResume() {
		super.onResume();
		SponsorManager.getInstance();
		// With no sponsor, the ad image is hidden. With more than one, a Timer starts at once and
		// repeats every banner_rotation_duration milliseconds, posting bannerRunnable to the UI
		// thread to move to the next sponsor. With exactly one, that sponsor is drawn once.
		this.banner = SponsorManager.nextSponsor();
		if (this.banner != null) {
			bannerRunnable = new Runnable() {

				@Override
				public void run() {
					if (getActivity() != null) {
						MyScheduleFragment.this.banner = SponsorManager.nextSponsor();
						updateBanner();
					}
				}
			};
			// Each tick checks for a non-null bannerRunnable, so a tick after onPause has cleared
			// it does nothing.
			TimerTask rotationTask = new TimerTask() {

				@Override
				public void run() {
					if (getActivity() != null && MyScheduleFragment.this.bannerRunnable != null)
						getActivity().runOnUiThread(
								MyScheduleFragment.this.bannerRunnable);
				}
			};
			SponsorManager.getInstance();
			// The timer is created only when none exists, matching onPause, which cancels it and
			// resets the field to null.
			if (SponsorManager.getSponsorCount() > 1) {
				if (this.bannerTimer == null) {
					this.bannerTimer = new Timer();
					this.bannerTimer
							.schedule(
									rotationTask,
									0L,
									getResources()
											.getInteger(
													R.integer.banner_rotation_duration));

					updateBanner();
				}
			} else {
				updateBanner();
			}
		} else {
			adImage.setVisibility(View.GONE);
		}
		// notifyForDescendants is true, so changes to child URIs under either table also reload
		// the list.
		this.contentResolver
				.registerContentObserver(
						AttendeeContract.AppointmentContract.CONTENT_URI,
						true, this.observer);
		contentResolver
				.registerContentObserver(
						AttendeeContract.SessionContract.CONTENT_URI,
						true, this.observer);
	}

	/**
	 * Undoes onResume(). The rotation runnable is cleared first, so a timer tick already queued does
	 * nothing, and the timer is cancelled. The scroll position is saved and the content observer
	 * is unregistered.
	 */
	@Override
	public final void onPause() {
		bannerRunnable = null;
		if (bannerTimer != null) {
			bannerTimer.cancel();
			bannerTimer = null;
		}
		if (this.layoutManager != null)
			this.savedScrollPos = this.layoutManager.findFirstVisibleItemPosition();
		super.onPause();
		this.contentResolver.unregisterContentObserver(this.observer);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Clears the day filter and the strip highlight, so a fresh view starts on all days unless
		// LOAD_DATE selects today.
		this.selectedDate = null;
		this.calendarView.setHighlightedDate(null);
	}

	/**
	 * Any change under the session or appointment URIs reloads ALL_SESSIONS_LOADER. The observer
	 * is registered in onResume() and unregistered in onPause().
	 */
	public final class ContentChangeObserver extends ContentObserver {

		public ContentChangeObserver(Handler handler) {
			super(handler);
		}

		// Delegates to onChange(boolean, Uri).
		@Override
		public final void onChange(boolean selfChange) {
			onChange(selfChange, null);
		}

		@Override
		public final void onChange(boolean selfChange, Uri uri) {
			MyScheduleFragment.this.restartLoader(ALL_SESSIONS_LOADER);
		}
	}

	/**
	 * Binds the ALL_SESSIONS_LOADER cursor to two card types: rows of type "s" become session
	 * cards and all other rows become appointment cards. Positions map straight to cursor rows,
	 * and the click listeners move the same cursor.
	 */
	public final class ScheduleAdapter extends RecyclerView.Adapter {
		Cursor cursor;
		private int idIndex;
		private int sessionViewType = 2;
		private int appointmentViewType = 1;
		/**
		 * Both flags are read once, in the constructor. They control the rating action, the uid
		 * prefix on titles, and the extras sent to EventInfoActivity.
		 */
		boolean ratingEnabled;
		boolean prependUid;

		/**
		 * Blocks for up to one second per flag. After a timeout or an interrupt the flag keeps its
		 * default of false.
		 */
		public ScheduleAdapter() {
			bolts.Task<Boolean> rating = AttendeeApp.observeSessionRankingEnabled();
			try {
				if (rating.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
					if (rating.getResult() != null)
						this.ratingEnabled = rating.getResult().booleanValue();
					else
						this.ratingEnabled = false;
				}
			} catch (InterruptedException e) {
			}
			bolts.Task<Boolean> prepend = AttendeeApp.observeShouldPrependSessionUid();
			try {
				if (prepend.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
					if (prepend.getResult() != null)
						this.prependUid = prepend.getResult().booleanValue();
					else
						this.prependUid = false;
				}
			} catch (InterruptedException e) {
			}
		}

		@Override
		public final int getItemCount() {
			// Having no cursor yet counts as an empty list.
			return (cursor == null) ? 0 : cursor.getCount();
		}

		@Override
		public final long getItemId(int position) {
			// Returns 0 when there is no cursor or the position cannot be reached.
			return cursor != null && cursor.moveToPosition(position) ? cursor.getLong(this.idIndex) : 0L;
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder;
			// The view type from getItemViewType picks the layout: 2 for session cards and
			// anything else for appointment cards.
			if (viewType == this.sessionViewType) {
				final View view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.session_card_layout,
								parent, false);
				holder = new SessionViewHolder(view);
			} else {
				final View view = LayoutInflater.from(parent.getContext())
						.inflate(
								R.layout.myschedule_list_card_item,
								parent, false);
				holder = new AppointmentViewHolder(view);
			}
			return holder;
		}

		@Override
		public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			// The session branch fills title, image, parent name, date range, location, speakers,
			// child sessions, action states, price and badges. The parent name, speakers and child
			// sessions come from separate asynchronous queries.
			if (holder instanceof SessionViewHolder) {
				if (this.cursor.moveToPosition(position)) {
					String uid = this.cursor.getString(this.cursor.getColumnIndex("uid"));

					String title;
					// Html.fromHtml strips the markup, so a uid of "S12" with a title of
					// "<b>Intro</b>" and prependUid set becomes "S12 : Intro".
					if (this.prependUid) {
						title = uid
								+ " : "
								+ Html.fromHtml("" + this.cursor.getString(this.cursor.getColumnIndex("title")))
										.toString();
					} else {
						title = Html.fromHtml("" + this.cursor.getString(this.cursor.getColumnIndex("title")))
								.toString();
					}
					// For a row whose isParentPrimary is above 0, the parentUid is added in front,
					// giving "parentUid : title".
					String displayTitle = this.cursor.getInt(this.cursor.getColumnIndex("isParentPrimary")) > 0
							? this.cursor.getString(this.cursor.getColumnIndex("parentUid")) + " : " + title
							: title;
					((SessionViewHolder) holder).card.setTitle(displayTitle);
					SessionCardLayout card = ((SessionViewHolder) holder).card;
					String imageUrl = this.cursor.getString(this.cursor.getColumnIndex("imageURL"));
					this.cursor.getString(this.cursor.getColumnIndex("uid"));
					card.setImage(imageUrl);

					String parentSessionUid = this.cursor.getString(this.cursor.getColumnIndex("parentUid"));
					// When the parent query finds a row, that parent session's name fills the
					// secondary text. Without a parentUid the secondary text is hidden.
					if (!TextUtils.isEmpty(parentSessionUid)) {
						new CursorQuery(AttendeeContract.SessionContract.CONTENT_URI,
								AttendeeContract.SessionContract.PROJECTION,
								"uid=?", new String[] { parentSessionUid },
								null).fetch().continueWith(
								new bolts.Continuation<Cursor, Object>() {

									@Override
									public Object then(bolts.Task<Cursor> task) {
										Cursor c = task.getResult();
										if (c != null && c.moveToFirst()) {
											((SessionViewHolder) holder).card.setSecondaryText(c.getString(c.getColumnIndex("name")));
										}
										if (c != null) {
											c.close();
										}
										return null;
									}
								});
					} else {
						((SessionViewHolder) holder).card.getSecondaryText()
								.setVisibility(View.GONE);
					}

					String location = this.cursor.getString(this.cursor.getColumnIndex("location")) != null
							? this.cursor.getString(this.cursor.getColumnIndex("location")) + "\n"
							: "";
					Date startDate = new Date(this.cursor.getLong(this.cursor.getColumnIndex("dateTime")));
					Date endDate = new Date(this.cursor.getLong(this.cursor.getColumnIndex("endDateTime")));
					((SessionViewHolder) holder).card.setDateRange(startDate, endDate);
					((SessionViewHolder) holder).card.setSessionLocation(location);
					// Only the first speaker's full name and the total count reach the card, and
					// the card hides the speaker area when there are none.
					new CursorQuery(AttendeeContract.SpeakerContract.buildSessionUri(),
							AttendeeContract.SpeakerContract.PROJECTION, "b.session_uid=?",
							new String[] { uid }, null).fetch().continueWith(
							new bolts.Continuation<Cursor, Object>() {

								@Override
								public Object then(bolts.Task<Cursor> task) {
									Cursor c = task.getResult();
									ArrayList<String> speakers = new ArrayList<String>();
									if (c != null && c.moveToFirst()) {
										while (!c.isAfterLast()) {
											speakers.add(c.getString(c.getColumnIndex("firstName")) + " " + c.getString(c.getColumnIndex("lastName")));
											c.moveToNext();
										}
									}
									if (speakers.isEmpty()) {
										((SessionViewHolder) holder).card.hideSpeakers();
									} else {
										((SessionViewHolder) holder).card.setSpeakers("Speakers", speakers.get(0), speakers.size());
									}
									if (c != null) {
										c.close();
									}
									return null;
								}
							});
					// Children are sessions whose parentUid contains this uid as a substring,
					// listed by name.
					if (this.cursor.getInt(this.cursor.getColumnIndex("isParent")) > 0) {
						new CursorQuery(AttendeeContract.SessionContract.CONTENT_URI,
								AttendeeContract.SessionContract.PROJECTION,
								"parentUid LIKE'%"
										+ this.cursor.getString(this.cursor.getColumnIndex("uid"))
										+ "%'", null,
								"name").fetch().continueWith(
								new bolts.Continuation<Cursor, Object>() {

									@Override
									public Object then(bolts.Task<Cursor> task) {
										Cursor c = task.getResult();
										ArrayList<String> childTitles = new ArrayList<String>();
										if (c != null && c.moveToFirst()) {
											while (!c.isAfterLast()) {
												childTitles.add(c.getString(c.getColumnIndex("name")));
												c.moveToNext();
											}
										}
										((SessionViewHolder) holder).card.setChildItems(childTitles);
										if (c != null) {
											c.close();
										}
										return null;
									}
								});
					} else {
						((SessionViewHolder) holder).card.infoLayout.childSessionLayout
								.setVisibility(View.GONE);
					}
					// These columns are read as integers, and a value of 1 turns on the matching
					// badge below.
					int mine = this.cursor.getInt(this.cursor.getColumnIndex("mine"));
					int rate = this.cursor.getInt(this.cursor.getColumnIndex("isRateAdded"));
					int note = this.cursor.getInt(this.cursor.getColumnIndex("isNoteAdded"));
					int isSoldOut = this.cursor.getInt(this.cursor.getColumnIndex("isSoldOut"));
					double costValue = this.cursor.getDouble(this.cursor.getColumnIndex("cost"));
					double rateValue = this.cursor.getDouble(this.cursor.getColumnIndex("rate"));
					((SessionViewHolder) holder).card.setRateAction(rate > 0,
							MyScheduleFragment.this.getResources().getString(R.string.rate), this.ratingEnabled);
					((SessionViewHolder) holder).card.setNoteAction(note > 0,
							MyScheduleFragment.this.getResources().getString(R.string.notes));
					((SessionViewHolder) holder).card.setSessionStatus(mine,
							MyScheduleFragment.this.getResources().getString(R.string.my_session), false);
					((SessionViewHolder) holder).card.setCalendarAction(
							this.cursor.getInt(this.cursor.getColumnIndex("calendarEventId")) > 0,
							MyScheduleFragment.this.getResources().getString(R.string.calendar));
					// The price is shown only when session purchase is enabled, and the cost is
					// cast to int for display.
					if (MyScheduleFragment.this.isCostVisible) {
						((SessionViewHolder) holder).card.setPrice((int) costValue, rateValue);
					}
					// Collects badge label to Link pairs from categoryRegistry. Each flag adds its
					// category only when that category is registered. A cost of at least 1.0 picks
					// SES_PAID and anything lower picks SES_FREE.
					Map<String, Link> entries = new HashMap<>();
					if (mine == 1 && categoryRegistry.containsEntryWithName("SES_MINE")) {
						ConnectionStore.ConnectionEntry entry = categoryRegistry
								.findEntryByName("SES_MINE");
						entries.put(entry.label, entry.info);
					}

					if (rate == 1 && categoryRegistry.containsEntryWithName("SES_RANK")) {
						ConnectionStore.ConnectionEntry entry = categoryRegistry
								.findEntryByName("SES_RANK");
						entries.put(entry.label, entry.info);
					}

					if (note == 1 && categoryRegistry.containsEntryWithName("SES_NOTE")) {
						ConnectionStore.ConnectionEntry entry = categoryRegistry
								.findEntryByName("SES_NOTE");
						entries.put(entry.label, entry.info);
					}

					if (costValue >= 1.0
							&& categoryRegistry.containsEntryWithName("SES_PAID")) {
						ConnectionStore.ConnectionEntry entry = categoryRegistry
								.findEntryByName("SES_PAID");
						entries.put(entry.label, entry.info);
					} else if (costValue < 1.0
							&& categoryRegistry.containsEntryWithName("SES_FREE")) {
						ConnectionStore.ConnectionEntry entry = categoryRegistry
								.findEntryByName("SES_FREE");
						entries.put(entry.label, entry.info);
					}
					if (isSoldOut == 1 && categoryRegistry.containsEntryWithName("SES_SOLD")) {
						ConnectionStore.ConnectionEntry entry = categoryRegistry
								.findEntryByName("SES_SOLD");
						entries.put(entry.label, entry.info);
					}
					// Every SES_ADD entry whose pendingConnections contains this session's uid
					// adds its own badge.
					if (categoryRegistry.containsEntryWithName("SES_ADD")) {
						String uuid = this.cursor.getString(this.cursor.getColumnIndex("uid"));
						for (ConnectionStore.ConnectionEntry entry : categoryRegistry
								.findEntriesByName("SES_ADD")) {
							if (entry.pendingConnections.contains(uuid))
								entries.put(entry.label, entry.info);
						}
					}
					// the banner always shows four slots
					if (entries.size() < 4) {
						// The size is taken once, because the map grows inside the loop. With one
						// real badge, keys "0", "1" and "2" are added with null values, giving
						// four entries. Five or more entries are left as they are.
						int count = entries.size();
						for (int i = 0; i < 4 - count; i++) {
							entries.put(String.valueOf(i), null);
						}
					}
					((SessionViewHolder) holder).card.setBannerCategory(entries);
					((SessionViewHolder) holder).card.setMainLayoutClickListener(position,
							new SessionClickListener(
									((SessionViewHolder) holder).rootView,
									position));
					((SessionViewHolder) holder).card.setActionOneListener(position,
							new SessionClickListener(
									((SessionViewHolder) holder).rootView,
									position));
					((SessionViewHolder) holder).card.setActionTwoListener(position,
							new SessionClickListener(
									((SessionViewHolder) holder).rootView,
									position));
					((SessionViewHolder) holder).card.setActionThreeListener(position,
							new SessionClickListener(
									((SessionViewHolder) holder).rootView,
									position));
					((SessionViewHolder) holder).card.setActionFourListener(position,
							new SessionClickListener(
									((SessionViewHolder) holder).rootView,
									position));
				}
			} else if (holder instanceof AppointmentViewHolder) {
				// A closed cursor leaves the recycled card showing its previous content.
				if (this.cursor.isClosed()) {
					return;
				}
				// The appointment branch fills title, date text, location, read state and status
				// styling. It looks up exhibitor and person names asynchronously, and it gives the
				// card and its three buttons listeners that carry the position.
				if (this.cursor.moveToPosition(position)) {
					final String title = this.cursor.getString(this.cursor.getColumnIndex("title"));
					final String uid = this.cursor.getString(this.cursor.getColumnIndex("uid"));
					String type = this.cursor.getString(this.cursor.getColumnIndex("type"));
					int status = this.cursor.getInt(this.cursor.getColumnIndex("status"));
					final long appointmentId = this.cursor.getLong(this.cursor.getColumnIndex("_id"));

					// fetch location, if exists
					String location = this.cursor.getString(this.cursor.getColumnIndex("location")) != null
							? this.cursor.getString(this.cursor.getColumnIndex("location")) + "\n"
							: "";
					Date startDate = new Date(this.cursor.getLong(this.cursor.getColumnIndex("dateTime")));
					Date endDate = new Date(this.cursor.getLong(this.cursor.getColumnIndex("endDateTime")));

					((AppointmentViewHolder) holder).card.setAppointmentTitle(title);
					MyScheduleCardLayout card = ((AppointmentViewHolder) holder).card;
					Calendar calendar = TimeUtils.getCalendar();
					calendar.setTime(startDate);
					card.dateText.setVisibility(View.VISIBLE);
					String startTime = TimeUtils.formatTime(AttendeeApp.getAppContext(), calendar.getTime().getTime());
					int startDay = calendar.get(Calendar.DAY_OF_MONTH);
					// Day labels use a US-locale "E, MMM dd," format in TimeUtils' zone. The end
					// gets its own label only when its day of month differs from the start's, for
					// example when a meeting starting on the 3rd ends on the 4th.
					SimpleDateFormat format = new SimpleDateFormat("E, MMM dd,", Locale.US);
					format.setTimeZone(TimeUtils.getTimeZone());
					String startDayLabel = format.format(calendar.getTime());
					calendar.setTime(endDate);
					String endTime = TimeUtils.formatTime(AttendeeApp.getAppContext(), calendar.getTime().getTime());
					if (startDay != calendar.get(Calendar.DAY_OF_MONTH)) {
						String endDayLabel = format.format(endDate);
						card.dateText.setText(startDayLabel + " " + startTime + " - " + endDayLabel + " " + endTime);
					} else {
						card.dateText.setText(startDayLabel + " " + startTime + " - " + endTime);
					}
					((AppointmentViewHolder) holder).card.setAppointmentLocation(location);
					// Set read status
					int readStatus = this.cursor.getInt(this.cursor.getColumnIndex("read"));
					((AppointmentViewHolder) holder).card.setReadStatus(readStatus);
					// For exhibitor ("e") rows, the exhibitor's name replaces the title when it is
					// found. The person names come from personNameTitle, or from the uid when that
					// column is empty.
					if (type.equals("e")) {
						String exhibitorUid = this.cursor.getString(this.cursor.getColumnIndex("exhibitorUid"));
						// The exhibitor lookup is skipped for a row with _id 0, but the
						// person-name lookup still runs.
						if (appointmentId != 0L) {
							new CursorQuery(
									AttendeeContract.ExhibitorContract.CONTENT_URI,
									AttendeeContract.ExhibitorColumns.PROJECTION,
									"uid=?", new String[] { exhibitorUid },
									null).fetch().continueWith(
									new bolts.Continuation<Cursor, Object>() {

										@Override
										public Object then(bolts.Task<Cursor> task) {
											Cursor c = task.getResult();
											if (c != null && c.moveToFirst()) {
												((AppointmentViewHolder) holder).card
														.setAppointmentTitle(c.getString(c.getColumnIndex("name")));
											} else {
												((AppointmentViewHolder) holder).card.setAppointmentTitle(title);
											}
											if (c != null) {
												c.close();
											}
											return null;
										}
									});
						}
						new CursorQuery(
								AttendeeContract.AppointmentContract.CONTENT_URI,
								AttendeeContract.AppointmentContract.PROJECTION,
								"_id=?", new String[] { String.valueOf(appointmentId) }, null).fetch()
								.continueWith(new bolts.Continuation<Cursor, Object>() {

									@Override
									public Object then(bolts.Task<Cursor> task) {
										Cursor c = task.getResult();
										if (c != null && c.moveToFirst()) {
											String names = c.getString(c.getColumnIndex("personNameTitle"));
											((AppointmentViewHolder) holder).card
													.setPersonNames(TextUtils.isEmpty(names) ? uid : names);
										}
										if (c != null) {
											c.close();
										}
										return null;
									}
								});
					} else {
						((AppointmentViewHolder) holder).card.setAppointmentTitle(title);
					}
					MyScheduleCardLayout statusCard = ((AppointmentViewHolder) holder).card;
					// Personal rows show no status. For other types, statuses 0 and 1 are drawn
					// blue, 2 green, and 3 to 6 red, each with its own icon glyph. Any other value
					// leaves the colour and icon a recycled view already had.
					if (type.equals("p")) {
						statusCard.statusView.setVisibility(View.GONE);
					} else {
						statusCard.statusView.setVisibility(View.VISIBLE);
						statusCard.statusView.setText(AppointmentStatus.getStatusText(status));
						switch (status) {
						case 0:
						case 1:
							statusCard.statusView.setTextColor(statusCard.getResources().getColor(android.R.color.holo_blue_dark));
							statusCard.statusView.setIconLeftWithSize("&#xf128;", statusCard.getContext(), statusCard.getResources().getColor(android.R.color.holo_blue_dark), 13.0F);
							break;
						case 2:
							statusCard.statusView.setTextColor(statusCard.getResources().getColor(android.R.color.holo_green_dark));
							statusCard.statusView.setIconLeftWithSize("&#xf00c;", statusCard.getContext(), statusCard.getResources().getColor(android.R.color.holo_green_dark), 13.0F);
							break;
						case 3:
						case 4:
						case 5:
						case 6:
							statusCard.statusView.setTextColor(statusCard.getResources().getColor(android.R.color.holo_red_dark));
							statusCard.statusView.setIconLeftWithSize("&#xf00d;", statusCard.getContext(), statusCard.getResources().getColor(android.R.color.holo_red_dark), 13.0F);
							break;
						default:
							break;
						}
					}
					// The calendar button's word and symbol follow the appointment's calendarEventId.
					bolts.Task<Cursor> calendarQuery = new CursorQuery(AttendeeContract.AppointmentContract.CONTENT_URI,
							AttendeeContract.AppointmentContract.PROJECTION, "_id=?",
							new String[] { String.valueOf(appointmentId) }, null).fetch();
					// Personal cards get the personal edit and action buttons plus a person-name
					// lookup, and all other cards get the appointment action buttons. Each type
					// passes the calendar query to its own status callback.
					if (type.equals("p")) {
						((AppointmentViewHolder) holder).card.setPersonalInfoActionButton(status);
						((AppointmentViewHolder) holder).card.setPersonalInfoEditButton(status);
						new CursorQuery(
								AttendeeContract.AppointmentContract.CONTENT_URI,
								AttendeeContract.AppointmentContract.PROJECTION,
								"_id=?",
								new String[] { String.valueOf(appointmentId) },
								null).fetch().continueWith(
								new bolts.Continuation<Cursor, Object>() {

									@Override
									public Object then(bolts.Task<Cursor> task) {
										Cursor c = task.getResult();
										if (c != null && c.moveToFirst()) {
											String names = c.getString(c.getColumnIndex("personNameTitle"));
											((AppointmentViewHolder) holder).card
													.setPersonNames(TextUtils.isEmpty(names) ? uid : names);
										}
										if (c != null) {
											c.close();
										}
										return null;
									}
								});
						calendarQuery.continueWith(new AppointmentStatusCallback(this, uid, position, holder));
					} else {
						((AppointmentViewHolder) holder).card.setAppoinmentActionButtons(status);
						calendarQuery.continueWith(new ExAppointmentStatusCallback(this, uid, position, holder));
					}

					((AppointmentViewHolder) holder).card
							.setOnClickListener(new AppointmentClickListener(
									((AppointmentViewHolder) holder).rootView,
									position));
					// Each button carries its position as a tag and shares one
					// AppointmentClickListener type, which dispatches on the view id.
					MyScheduleCardLayout cancelCard = ((AppointmentViewHolder) holder).card;
					AppointmentClickListener cancelListener = new AppointmentClickListener(
							((AppointmentViewHolder) holder).rootView, position);
					cancelCard.cancelButton.setTag(Integer.valueOf(position));
					cancelCard.cancelButton.setOnClickListener(cancelListener);
					MyScheduleCardLayout editCard = ((AppointmentViewHolder) holder).card;
					AppointmentClickListener editListener = new AppointmentClickListener(
							((AppointmentViewHolder) holder).rootView, position);
					editCard.editButton.setTag(Integer.valueOf(position));
					editCard.editButton.setOnClickListener(editListener);
					MyScheduleCardLayout calendarCard = ((AppointmentViewHolder) holder).card;
					AppointmentClickListener calendarListener = new AppointmentClickListener(
							((AppointmentViewHolder) holder).rootView, position);
					calendarCard.calendarButton.setTag(Integer.valueOf(position));
					calendarCard.calendarButton.setOnClickListener(calendarListener);
				}
			}
		}

		@Override
		public final int getItemViewType(int position) {
			// A closed cursor, or a position that cannot be reached, falls back to the appointment
			// type.
			if (!cursor.isClosed() && cursor.moveToPosition(position)) {
				String type = cursor.getString(cursor.getColumnIndex("type"));
				return type.equals("s") ? this.sessionViewType
						: this.appointmentViewType;
			} else {
				return this.appointmentViewType;
			}
		}

		/**
		 * Handles taps on a session card's body and its four action buttons, and receives
		 * PopupManager results for the rate, add-session and notes popups.
		 */
		private final class SessionClickListener extends ClickableHolder
				implements PopupManager.ResultListener {

			public SessionClickListener(View rowView, int position) {
				super(rowView, position);
			}

			@Override
			public final void onResult(boolean success, int selectedId) {
				if (success) {
					MyScheduleFragment.this.restartLoader(ALL_SESSIONS_LOADER);
				}
			}

			@Override
			public final void onClick(View v) {
				// Moves the adapter's shared cursor to this card's position, so every later read
				// in this method uses that row.
				if (ScheduleAdapter.this.cursor.moveToPosition(this.position)) {
					MyScheduleFragment.this.selectedPosition = this.position;

					// Guests may only open the card body. Any action button asks them to log in
					// first.
					if (!AttendeeApp.isLoggedIn()
							&& v.getId() != R.id.mainLayout) {
						new AlertDialogHelper(MyScheduleFragment.this.getActivity(), 0,
								null, R.string.guest_login_title,
								R.string.guest_login_message, "", 0,
								R.string.login,
								R.string.cancel_button_text,
								MyScheduleFragment.this.loginListener, null);
					} else {
						String uid = ScheduleAdapter.this.cursor.getString(ScheduleAdapter.this.cursor
								.getColumnIndex("uid"));
						Bundle data = new Bundle();
						data.putString("SESSION_UID", uid);
						switch (v.getId()) {
						case R.id.cardItemActionButtonFirst: {
							Context context = AttendeeApp.getAppContext();
							AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context),
									context.getString(R.string.myschedule_category),
									context.getString(R.string.quick_action),
									context.getString(R.string.rate_session_myschedule));
							PopupManager.getInstance(MyScheduleFragment.this.getChildFragmentManager(),
									MyScheduleFragment.this).show(
									PopupManager.DialogType.RATE_SESSION, data, this, this.position);
							break;
						}
						// Only sessions marked mine (mine > 0) are exported to the calendar. Any
						// other session gets a message popup instead.
						case R.id.cardItemActionButtonFourth:
							if (ScheduleAdapter.this.cursor.getInt(ScheduleAdapter.this.cursor
									.getColumnIndex("mine")) > 0) {
								MyScheduleFragment.this.exportSessionToCalendar(ScheduleAdapter.this.cursor
										.getString(ScheduleAdapter.this.cursor.getColumnIndex("uid")));
								break;
							}
							data.putString("MESSAGE_TITLE",
									MyScheduleFragment.this.getString(R.string.export_label));
							data.putString("MESSAGE_TO_SHOW",
									MyScheduleFragment.this.getString(R.string.export_not_allowed_prompt));
							data.putString("PRIMARY_ACTION_LABEL",
									MyScheduleFragment.this.getString(R.string.ok_button));
							PopupManager.getInstance(MyScheduleFragment.this.getChildFragmentManager(),
									MyScheduleFragment.this).show(
									PopupManager.DialogType.MESSAGE, data, null,
									PopupManager.currentDialogId);
							break;
						// Remembers the uid for onComplete. Without the calendar permission, this
						// only requests it and stops. Offline, it shows the no-connection dialog
						// unless "doNotShowNoConnectionMessage" is set, and the dialog's checkbox
						// writes that preference with commit().
						case R.id.cardItemActionButtonSecond: {
							MyScheduleFragment.this.pendingSessionUid = uid;
							Context context = AttendeeApp.getAppContext();
							AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context),
									context.getString(R.string.myschedule_category),
									context.getString(R.string.quick_action),
									context.getString(R.string.remove_session_myschedule));
							if (android.support.v4.content.ContextCompat.checkSelfPermission(MyScheduleFragment.this.getActivity(),
									"android.permission.WRITE_CALENDAR") != 0) {
								if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(MyScheduleFragment.this.getActivity(),
										"android.permission.WRITE_CALENDAR")) {
									android.support.v4.app.ActivityCompat.requestPermissions(MyScheduleFragment.this.getActivity(),
											new String[] { "android.permission.WRITE_CALENDAR" },
											WRITE_CALENDAR);
									break;
								}
								android.support.v4.app.ActivityCompat.requestPermissions(MyScheduleFragment.this.getActivity(),
										new String[] { "android.permission.WRITE_CALENDAR" },
										WRITE_CALENDAR);
								break;
							}
							if (AttendeeApp.isNetworkAvailable()) {
								PopupManager.getInstance(MyScheduleFragment.this.getChildFragmentManager(),
										MyScheduleFragment.this).show(
										PopupManager.DialogType.ADD_SESSION, data, this, this.position);
								break;
							}
							SharedPreferences sp = MyScheduleFragment.this.getActivity()
									.getSharedPreferences("Settings", Context.MODE_PRIVATE);
							if (!sp.getBoolean("doNotShowNoConnectionMessage", false)) {
								final SharedPreferences.Editor editor = sp.edit();
								new DoNotShowAgainDialog(
										MyScheduleFragment.this.getActivity(),
										R.string.no_connectivity_message,
										new DoNotShowAgainDialog.OnResultListener() {

											@Override
											public void onResult(boolean doNotShowAgain) {
												editor.putBoolean(
														"doNotShowNoConnectionMessage",
														doNotShowAgain);
												editor.commit();
											}
										});
							}
							break;
						}
						case R.id.cardItemActionButtonThird: {
							Context context = AttendeeApp.getAppContext();
							AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context),
									context.getString(R.string.myschedule_category),
									context.getString(R.string.quick_action),
									context.getString(R.string.session_notes_myschedule));
							PopupManager.getInstance(MyScheduleFragment.this.getChildFragmentManager(),
									MyScheduleFragment.this).show(
									PopupManager.DialogType.SESSION_NOTES, data, this, this.position);
							break;
						}
						// Opens the session details for a result, so returning with
						// EVENT_INFO_REQUEST_CODE reloads the sessions, and stops any refresh
						// spinner.
						case R.id.mainLayout: {
							Context context = AttendeeApp.getAppContext();
							AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context),
									context.getString(R.string.myschedule_category),
									context.getString(R.string.click),
									context.getString(R.string.session_selection_myschedule));
							Intent intent = new Intent(
									MyScheduleFragment.this.getContext(),
									EventInfoActivity.class);
							Log.e("MyScheduleFragment",
									ScheduleAdapter.this.cursor.getString(ScheduleAdapter.this.cursor
											.getColumnIndex("uid")) + "=clicked");
							intent.putExtra("session_uid",
									ScheduleAdapter.this.cursor.getString(ScheduleAdapter.this.cursor
											.getColumnIndex("uid")));
							intent.putExtra("should_prepend_uid",
									ScheduleAdapter.this.prependUid);
							intent.putExtra("session_rating_enabled",
									ScheduleAdapter.this.ratingEnabled);
							MyScheduleFragment.this.startActivityForResult(intent,
									EVENT_INFO_REQUEST_CODE);
							MyScheduleFragment.this.refreshLayout
									.setRefreshing(false);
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
		 * Handles taps on an appointment card and its cancel, edit and calendar buttons, choosing
		 * the action by type and status.
		 */
		private final class AppointmentClickListener extends ClickableHolder {

			public AppointmentClickListener(View rowView, int position) {
				super(rowView, position);
			}

			@Override
			public final void onClick(View v) {
				if (ScheduleAdapter.this.cursor.moveToPosition(this.position)) {
					MyScheduleFragment.this.selectedPosition = this.position;
					final long id = ScheduleAdapter.this.cursor.getLong(ScheduleAdapter.this.cursor
							.getColumnIndex("_id"));
					int status = ScheduleAdapter.this.cursor.getInt(ScheduleAdapter.this.cursor
							.getColumnIndex("status"));
					final String uid = ScheduleAdapter.this.cursor.getString(ScheduleAdapter.this.cursor
							.getColumnIndex("uid"));
					String type = ScheduleAdapter.this.cursor.getString(ScheduleAdapter.this.cursor
							.getColumnIndex("type"));
					// Saved on every tap, so the next session reload scrolls back to this spot.
					MyScheduleFragment.this.savedScrollPos = MyScheduleFragment.this.layoutManager.findFirstVisibleItemPosition();

					switch (v.getId()) {
					// Cancel button. Personal rows go to the cancel confirmation at status 2 and
					// the delete confirmation at status 5. For other types, status 0 opens a
					// decline dialog that writes status 3, statuses 1 and 2 open the cancel
					// confirmation, and 3 to 6 open the delete confirmation. Any other combination
					// does nothing.
					case R.id.cancelButton:
						if (type.equals("p")) {
							switch (status) {
							case 2:
								confirmCancel(Long.valueOf(id), uid);
								break;
							case 5:
								confirmDelete(Long.valueOf(id), uid);
								break;
							default:
								break;
							}
						} else {
							switch (status) {
							case 0:
								MyScheduleFragment.this.pendingDialog = new AlertDialogHelper(
										MyScheduleFragment.this.getActivity(),
										0,
										null,
										R.string.decline_appointment_alert_title,
										R.string.decline_appointment_alert_message,
										"",
										0,
										R.string.yes_button,
										R.string.no_button,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Declining writes status 3, requests the
												// set-appointments sync, and redraws from the
												// current cursor until the observer reloads the
												// list.
												ContentValues values = new ContentValues();
												values.put("status", Integer.valueOf(3));
												values.put("dirty", Boolean.valueOf(true));
												applyUpdate(values, id, uid);
												Bundle data = new Bundle();
												data.putBoolean(
														"com.dranovio.attendee.EXTRA_SYNC_SET_APPOINTMENTS_WEBACTION",
														true);
												SyncHelper.requestInstantRefresh(data);
												MyScheduleFragment.this.adapter.notifyDataSetChanged();
											}
										}, null);
								break;
							case 1:
							case 2:
								confirmCancel(Long.valueOf(id), uid);
								break;
							case 3:
							case 4:
							case 5:
							case 6:
								confirmDelete(Long.valueOf(id), uid);
								break;
							default:
								break;
							}
						}
						break;
					// Edit button. A personal row at status 2 opens the personal editor with its
					// id and the show bounds. For other rows, statuses 0 to 2 reload the row and
					// start the date, time and duration dialog chain, and any other status does
					// nothing.
					case R.id.editButton:
						if (type.equals("p") && status == 2) {
							Context context = AttendeeApp.getAppContext();
							AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context),
									context.getString(R.string.myschedule_category),
									context.getString(R.string.menu_selection),
									context.getString(R.string.edit_appoinment_myschedule_info),
									uid);
							Intent intent = new Intent(MyScheduleFragment.this.getActivity(),
									AddPersonalAppointmentActivity.class);
							intent.putExtra("appointment_id", (int) id);
							// Both bounds stay 0 when their wait times out or is interrupted.
							long startTime = 0L, endTime = 0L;
							bolts.Task<Long> startTask = AttendeeApp.observeShowStartDate();
							try {
								if (startTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
									if (startTask.getResult() != null)
										startTime = startTask.getResult().longValue();
									else
										startTime = TimeUtils.getCurrentDate().getTime();
								}
							} catch (InterruptedException e) {
							}

							bolts.Task<Long> endTask = AttendeeApp.observeShowEndDate();
							try {
								if (endTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
									if (endTask.getResult() != null)
										endTime = endTask.getResult().longValue();
									else
										endTime = TimeUtils.getCurrentDate().getTime();
								}
							} catch (InterruptedException e) {
							}
							intent.putExtra("prs_appt_start_date", startTime);
							intent.putExtra("prs_appt_end_date", endTime);
							MyScheduleFragment.this.startActivityForResult(intent,
									PERSONAL_APPOINTMENT_REQUEST_CODE);
						} else {
							switch (status) {
							case 0:
							case 1:
							case 2:
								// The fetched row is stored in the fragment's cursor field before
								// createDialog(1) reads it. A row that cannot be found is closed
								// and nothing opens.
								new CursorQuery(
										AttendeeContract.AppointmentContract.CONTENT_URI,
										AttendeeContract.AppointmentColumns.PROJECTION,
										"_id=?", new String[] { String.valueOf(id) }, null).fetch()
										.continueWith(new bolts.Continuation<Cursor, Object>() {

											@Override
											public Object then(bolts.Task<Cursor> task) {
												if (task.isCompleted()) {
													Cursor resultCursor = task.getResult();
													if (resultCursor != null
															&& resultCursor.moveToFirst()) {
														// the picked row drives the date, time and duration dialogs
														MyScheduleFragment.this.cursor = resultCursor;
														MyScheduleFragment.this.createDialog(1).show();
													} else if (resultCursor != null) {
														resultCursor.close();
													}
												}
												return null;
											}
										});
								break;
							default:
								break;
							}
						}
						break;
					// Calendar button. Without the permission, only the request is made. Personal
					// or exhibitor rows at status 2 open the add or remove dialog by
					// calendarEventId. Otherwise status 0 is accepted by writing status 2 and
					// requesting the set-appointments sync, and any other status does nothing.
					case R.id.calendarButton:
						if (android.support.v4.content.ContextCompat.checkSelfPermission(MyScheduleFragment.this.getActivity(),
								"android.permission.WRITE_CALENDAR") != 0) {
							if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(MyScheduleFragment.this.getActivity(),
									"android.permission.WRITE_CALENDAR")) {
								android.support.v4.app.ActivityCompat.requestPermissions(MyScheduleFragment.this.getActivity(),
										new String[] { "android.permission.WRITE_CALENDAR" },
										WRITE_CALENDAR);
							} else {
								android.support.v4.app.ActivityCompat.requestPermissions(MyScheduleFragment.this.getActivity(),
										new String[] { "android.permission.WRITE_CALENDAR" },
										WRITE_CALENDAR);
							}
						} else {
							if ((type.equals("p") || type.equals("e"))
									&& status == 2) {
								new CursorQuery(
										AttendeeContract.AppointmentContract.CONTENT_URI,
										AttendeeContract.AppointmentContract.PROJECTION,
										"_id=?",
										new String[] { String.valueOf(id) },
										null).fetch().continueWith(
										new bolts.Continuation<Cursor, Object>() {

											@Override
											public Object then(bolts.Task<Cursor> task) {
												if (task.isCompleted()) {
													Cursor c = task.getResult();
													if (c != null && c.moveToFirst()) {
														if (c.getLong(c.getColumnIndex("calendarEventId")) > 0L) {
															editCalendarEvent(Long.valueOf(id), uid);
														} else {
															addCalendarEvent(Long.valueOf(id), uid);
														}
													}
													if (c != null) {
														c.close();
													}
												}
												return null;
											}
										});
							} else
								switch (status) {
								case 0: {
									ContentValues values = new ContentValues();
									values.put("status", Integer.valueOf(2));
									values.put("dirty", Boolean.valueOf(true));

									MyScheduleFragment.this.applyUpdate(values,
											id, uid);

									Bundle dataTrans = new Bundle();
									dataTrans.putBoolean(
											"com.dranovio.attendee.EXTRA_SYNC_SET_APPOINTMENTS_WEBACTION",
											true);
									SyncHelper.requestInstantRefresh(dataTrans);
									MyScheduleFragment.this.adapter.notifyDataSetChanged();
									break;
								}
								default:
									break;
								}
						}
						break;
					// Tapping the card body opens personal rows in the personal details screen,
					// and every other type in the appointment details screen after an analytics
					// event. The id is cast to int for the extra.
					case R.id.myScheduleCardLayout:
						if (type.equals("p")) {
							Intent intent = new Intent(MyScheduleFragment.this.getContext(),
									PersonalAppointmentInfoActivity.class);
							intent.putExtra("personal_appointment_id", (int) id);
							MyScheduleFragment.this.startActivity(intent);
						} else {
							Context context = AttendeeApp.getAppContext();
							AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context),
									context.getString(R.string.myschedule_category),
									context.getString(R.string.click),
									context.getString(R.string.appointment_selection_myschedule));
							Intent intent = new Intent(MyScheduleFragment.this.getContext(),
									AppointmentInfoActivity.class);
							intent.putExtra("appointment_id", (int) id);
							MyScheduleFragment.this.startActivity(intent);
						}
						break;
					default:
						break;
					}
				}
			}
		}

		/**
		 * Turns on the card's category strip once per holder, so each bind only has to supply the
		 * badge map.
		 */
		final class SessionViewHolder extends RecyclerView.ViewHolder {
			public View rootView;
			SessionCardLayout card;

			private SessionViewHolder(View root) {
				super(root);
				this.rootView = root;
				this.card = (SessionCardLayout) root
						.findViewById(R.id.sessionCardLayout);
				this.card.showCategory();
			}
		}

		public final class AppointmentViewHolder extends RecyclerView.ViewHolder {
			public View rootView;
			MyScheduleCardLayout card;

			public AppointmentViewHolder(View view) {
				super(view);
				this.rootView = view;
				this.card = (MyScheduleCardLayout) view
						.findViewById(R.id.myScheduleCardLayout);
			}
		}
	}

	/**
	 * Runs the three sync requests one after another on a background thread, with the fragment as
	 * the listener of each. After each sync a progress update reloads the session list, so the
	 * cards refresh three times during one pull.
	 */
	private final class ExportTask extends BackgroundTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			// The order matters: local appointment changes are sent first, then the appointment
			// list is fetched, and finally the session flags sync, whose completion stops the
			// spinner in onComplete.
			AppointmentSender appointmentSender = AppointmentSender.newInstance();
			appointmentSender.listener = MyScheduleFragment.this;
			appointmentSender.sendSync();
			publishProgress(new String[] { "setAppointments.jsp" });

			AppointmentSync appointmentSync = new AppointmentSync();
			appointmentSync.listener = MyScheduleFragment.this;
			appointmentSync.sendSync();
			publishProgress(new String[] { "appointmentsList.jsp" });

			SessionFlagsSync sessionFlags = new SessionFlagsSync();
			sessionFlags.listener = MyScheduleFragment.this;
			sessionFlags.sendSync();
			publishProgress(new String[] { "sessionsFlagsV2.0.jsp" });

			// Always reports true, whether or not the individual syncs succeeded.
			return true;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean success = (Boolean) result;
			MyScheduleFragment.this.refreshLayout.setRefreshing(false);
			super.onPostExecute(success);
		}

		@Override
		protected final void onProgressUpdate(Object[] values) {
			MyScheduleFragment.this.restartLoader(ALL_SESSIONS_LOADER);
		}
	}
}
