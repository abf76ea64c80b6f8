/*
 * Shows a prompt that cannot be cancelled, for adding a single session to the user's schedule or
 * removing it, with a purchase path for paid sessions. The session UID and an optional title code
 * arrive in the argument bundle built through newInstance, and onCreate copies them into fields
 * before bindActions runs. bindActions loads the session row on a background executor and caches
 * its flags in fields. Then, on the UI thread, it picks one outcome: an OK-only notice,
 * showPurchasePrompt or showConfirmPrompt. Those prompts write row changes through the shared
 * pendingOperations list and applyPendingOperations, and the confirm path also sends a
 * SetSessionFlags request whose listener is the hosting fragment or activity.
 */
package com.dranovio.attendee.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.CartActivity;
import com.dranovio.attendee.DoNotShowAgainDialog;
import com.dranovio.attendee.EventInfoActivity;
import com.dranovio.attendee.BaseActivity;
import com.dranovio.attendee.SpeakerInfoActivity;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract.SessionContract;
import com.dranovio.attendee.sync2.SetSessionFlags;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Uses three caller-supplied text views as buttons: textView1 is the primary or OK action, while
 * textView2 and textView3 are shown, hidden or relabelled depending on the outcome.
 */
public class SessionAdditionFragment extends FragmentBase {

    @Override
    public final void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        // Both keys are optional here, and a missing SESSION_UID leaves sessionUid null, although
        // newInstance will not build the fragment without it.
        Bundle extras = getArguments();
        if (extras != null) {
            sessionUid = extras.getString("SESSION_UID");
            messageTitle = extras.getString("MESSAGE_TITLE");
        }
    }

    /**
     * Read from the row's mine column; when true, the prompt offers removal instead of addition.
     */
    boolean inSchedule;
    /**
     * Kept after the query so the confirm path can hand the same cursor to SetSessionFlags.
     */
    Cursor cursor;
    private boolean soldOut;
    /**
     * Stays false when the query returns no rows, because these fields keep their defaults, and
     * that sends the UI step to the restricted message.
     */
    private boolean eligibleToAdd;
    /**
     * This and cartConflict are computed through SessionContract helpers for the UID, not read
     * from the cursor.
     */
    private boolean sessionConflict;
    private boolean cartConflict;
    /**
     * Taken from the cost column; adding treats 1.0 or more as paid, while removing treats
     * anything above 0.0 as paid.
     */
    private double cost;
    /**
     * Names of related sessions; each is cut to 40 characters and listed one per line in the
     * prompts.
     */
    private ArrayList<String> sessionNames;
    /**
     * From the rate column; a paid session opens the purchase prompt only when this is above zero
     * and premium is true.
     */
    private int rate;
    /**
     * True only when the inCart column equals exactly 1, unlike the other flags, which accept any
     * value above zero.
     */
    private boolean inCart;
    /**
     * Either a literal title or one of the codes SES_REST and SES_PAID, which buildMessage
     * expands.
     */
    private String messageTitle;
    String sessionUid = null;
    final String tag = SessionAdditionFragment.class.getName();
    /**
     * Fragment that launched this prompt, set by newInstance; when it is a SessionsFragment or
     * MyScheduleFragment, it becomes the SetSessionFlags listener and quick-action analytics are
     * sent.
     */
    android.support.v4.app.Fragment host;
    /**
     * Session purchase flag, read in bindActions with a wait of at most one second; it stays false
     * on timeout or interruption.
     */
    boolean premium = false;

    /**
     * Sends every queued operation to the provider in one batch, then empties the queue and
     * notifies observers of the session table. A failed batch is only printed, and the queue is
     * still cleared, so failed operations are dropped rather than retried.
     */
    final void applyPendingOperations() {
        if (pendingOperations.size() > 0) {
            try {
                contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
            pendingOperations.clear();
            // Notifies on the session table URI rather than the row URI, and passes false so no
            // network sync is requested.
            contentResolver.notifyChange(SessionContract.CONTENT_URI, null, false);
        }
    }

    /**
     * Builds dialog text from a title and a string resource. A non-empty title is expanded if it
     * is a code, placed above the message and bolded. A null or empty title gives a single line
     * prefixed with the UID: S1 with a resource reading Full becomes S1: Full.
     */
    private Spannable buildMessage(String messageTitle, int message) {
        if (!TextUtils.isEmpty(messageTitle)) {
            // The parameter shadows the field, so expanding a code here changes only this call's
            // title, not messageTitle.
            if (messageTitle.equals("SES_REST")) {
                messageTitle = sessionUid + ": Restricted Session";
            } else if (messageTitle.equals("SES_PAID")) {
                messageTitle = sessionUid + ": Paid Session";
            }
            Spannable strBuilder = new SpannableString(messageTitle + "\n\n" + getString(message));
            // Bold covers only the title. The message
            // follows after two line breaks, so "S1: Paid Session" bolds characters 0 to 16.
            strBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, messageTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return strBuilder;
        }
        return new SpannableString(sessionUid + ": " + getString(message));
    }

    /**
     * Returns null after logging when the bundle is null or lacks SESSION_UID, so callers must
     * check the result before showing it. The host is kept in a field, not in the bundle, so it is
     * not part of the saved arguments.
     */
    public static SessionAdditionFragment newInstance(Bundle startingBundle, android.support.v4.app.Fragment fragment) {
        SessionAdditionFragment frag = null;
        if (startingBundle == null || !startingBundle.containsKey("SESSION_UID")) {
            Log.e("SessionAdditionFragment", "Session Arguments invalid");
        } else {
            frag = new SessionAdditionFragment();
            frag.setArguments(startingBundle);
            frag.host = fragment;
        }
        return frag;
    }

    /**
     * Adds the message view to viewGroup and wires the three text views. Offline, only the
     * no-connection notice is offered; online, the session row is loaded and one outcome is chosen
     * on the UI thread.
     */
    @Override
    public final void bindActions(ViewGroup viewGroup, final TextView textView1, final TextView textView2, final TextView textView3) {
        final TextView messageView = new TextView(getActivity());
        messageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextSize(16f);
        messageView.setMaxWidth(messageView.getWidth() / 16);
        viewGroup.addView(messageView);
        // Back presses and outside touches cannot close the prompt; the buttons' dismiss calls
        // close it instead.
        setCancelable(false);

        // The (paid/fee) slot becomes free only when eligibleToAdd is true and cost is below 1.0,
        // using whatever the fields hold at this moment: cost 0.5 with eligibility gives free, and
        // cost 1.0 gives paid.
        AnalyticsHelper.sendEvent(((BaseActivity) getActivity()).getTracker(),
                getString(R.string.ui_event_category),
                getString(R.string.button_press_action),
                getString(R.string.add_to_schedule_track_button).replace("(opd_id)", sessionUid)
                        .replace("(paid/fee)", (eligibleToAdd && !(cost >= 1.0)) ? "free" : "paid"));

        // With no network, the session is not loaded and no button listener is set here, and the
        // notice is skipped once the user has chosen not to see it again.
        if (!AttendeeApp.isNetworkAvailable()) {
            SharedPreferences preferences = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
            if (!preferences.getBoolean("doNotShowNoConnectionMessage", false)) {
                final SharedPreferences.Editor prefEdit = preferences.edit();
                new DoNotShowAgainDialog(getActivity(), R.string.no_connectivity_message, new DoNotShowAgainDialog.OnResultListener() {
                    @Override
                    public final void onResult(boolean isOk) {
                        // isOk is stored as the do-not-show flag, so a true result suppresses the
                        // notice on later attempts.
                        prefEdit.putBoolean("doNotShowNoConnectionMessage", isOk);
                        prefEdit.commit();
                    }
                });
            }
        } else {
            // By default textView1 closes the prompt; the OK-only outcomes keep this, while the
            // two prompt methods replace it.
            textView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dismiss();
                }
            });

            // Waits on the calling thread for at most one second; if the flag is not ready or the
            // wait is interrupted, premium stays false and paid sessions get the paid notice
            // instead of the purchase prompt.
            Task<Boolean> sessionPurchaseEnabled = AttendeeApp.observeSessionPurchaseEnabled();
            try {
                if (sessionPurchaseEnabled.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
                    premium = sessionPurchaseEnabled.getResult().booleanValue();
                }
            } catch (InterruptedException e) {
            }

            // Load the session row in the background, then build the prompt on the UI thread
            new CursorQuery(SessionContract.buildUidUri(sessionUid), SessionContract.PROJECTION, null, null, null).fetch().continueWithTask(new Continuation() {
                @Override
                public final Object then(Task task) {
                    // If the task did not complete or returned no rows, every flag keeps its
                    // default, so the next step treats the session as not scheduled and not
                    // eligible.
                    if (task.isCompleted()) {
                        cursor = (Cursor) task.getResult();
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            // Only the first row is read, and integer columns count as true when
                            // above zero.
                            inSchedule = cursor.getInt(cursor.getColumnIndex("mine")) > 0;
                            eligibleToAdd = cursor.getInt(cursor.getColumnIndex("eligibleToAdd")) > 0;
                            soldOut = cursor.getInt(cursor.getColumnIndex("isSoldOut")) > 0;
                            // These lookups and the related names are computed on this background
                            // thread, before the UI continuation reads them.
                            sessionConflict = SessionContract.isInSessionRelation(sessionUid);
                            cartConflict = SessionContract.isInCart(sessionUid);
                            cost = cursor.getDouble(cursor.getColumnIndex("cost"));
                            sessionNames = SessionContract.getRelatedSessionNames(sessionUid);
                            rate = cursor.getInt(cursor.getColumnIndex("rate"));
                            inCart = cursor.getInt(cursor.getColumnIndex("inCart")) == 1;
                        }
                    }
                    return null;
                }
            }, Task.BACKGROUND_EXECUTOR).continueWithTask(new Continuation() {
                @Override
                public final Object then(Task task) {
                    // Checks run in order: sold out, not eligible, session conflict, cart
                    // conflict, then cost. The first match decides, so a session that is both sold
                    // out and paid shows only the sold-out notice.
                    if (!inSchedule) {
                        if (soldOut) {
                            messageView.setText(buildMessage(messageTitle, R.string.soldout_event_message));
                            textView1.setText(R.string.ok_button);
                        } else if (!eligibleToAdd) {
                            // The restricted code is passed instead of messageTitle, so this
                            // message is titled with the UID and Restricted Session whatever title
                            // was supplied.
                            messageView.setText(buildMessage("SES_REST", R.string.eligible_to_add_error_msg));
                            textView1.setText(R.string.ok_button);
                        } else if (sessionConflict) {
                            messageView.setText(buildMessage(messageTitle, R.string.session_conflict_message));
                            textView1.setText(R.string.ok_button);
                        } else if (cartConflict) {
                            messageView.setText(buildMessage(messageTitle, R.string.cart_session_conflict_message));
                            textView1.setText(R.string.ok_button);
                        } else if (cost >= 1.0) {
                            // Example: cost 25.0 with purchase enabled and rate 3 opens the
                            // purchase prompt, while the same session with purchase disabled shows
                            // the paid notice.
                            if (premium && rate > 0) {
                                String sessionNameString;
                                if (sessionNames != null && sessionNames.size() > 0) {
                                    sessionNameString = "";
                                    // Related session names are cut to 40 characters, one per line
                                    for (String sessionName : sessionNames) {
                                        if (sessionName.length() > 40) {
                                            sessionNameString = sessionNameString + sessionName.substring(0, 40) + "\n";
                                        } else {
                                            sessionNameString = sessionNameString + sessionName + "\n";
                                        }
                                    }
                                } else {
                                    // An empty string makes showPurchasePrompt show its plain
                                    // purchase message instead of the name list.
                                    sessionNameString = "";
                                }
                                showPurchasePrompt(messageView, textView1, textView2, textView3, inCart, sessionNameString);
                            } else {
                                messageView.setText(buildMessage("SES_PAID", R.string.paid_restricted_event_add_message));
                                textView1.setText(R.string.ok_button);
                            }
                        } else if (sessionNames.size() > 0) {
                            String sessionNameString = "";
                            for (String sessionName : sessionNames) {
                                if (sessionName.length() > 40) {
                                    sessionNameString = sessionNameString + sessionName.substring(0, 40) + "\n";
                                } else {
                                    sessionNameString = sessionNameString + sessionName + "\n";
                                }
                            }
                            showConfirmPrompt(messageView, textView1, textView2, messageTitle, sessionNameString);
                        } else {
                            // A null name list makes showConfirmPrompt fall back to buildMessage
                            // with messageTitle.
                            showConfirmPrompt(messageView, textView1, textView2, messageTitle, null);
                        }
                    } else {
                        // Logs cost and premium joined by an underscore, for example 12.5_true.
                        Log.e(tag, cost + "_" + premium);
                        // Removal is confirmed only for sessions costing 0.0 or less, so a
                        // scheduled session costing 0.5 gets the paid removal notice, even though
                        // the same cost counts as free when adding.
                        if (cost <= 0.0) {
                            String sessionNameString = "";
                            for (String sessionName : sessionNames) {
                                if (sessionName.length() > 40) {
                                    sessionNameString = sessionNameString + sessionName.substring(0, 40) + "\n";
                                } else {
                                    sessionNameString = sessionNameString + sessionName + "\n";
                                }
                            }
                            showConfirmPrompt(messageView, textView1, textView2, messageTitle, sessionNameString);
                        } else {
                            messageView.setText(buildMessage("SES_PAID", R.string.paid_restricted_event_remove_message));
                            textView1.setText(R.string.ok_button);
                        }
                    }
                    // Shown for every outcome, since each branch either leaves textView1 as OK or
                    // configures it as a prompt action.
                    textView1.setVisibility(View.VISIBLE);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Sets up the paid-session prompt. Its single caller reaches it only while the session is not
     * scheduled, so the purchase wording applies there. When related names exist, they follow the
     * prompt and alert text; otherwise a plain purchase message is shown.
     */
    private void showPurchasePrompt(TextView messageView, TextView textView1, TextView textView2, TextView textView3, boolean alreadyInCart, String sessionNameString) {
        if (sessionNameString != null && sessionNameString.length() > 0) {
            String message;
            String prompt;
            if (inSchedule) {
                message = getResources().getString(R.string.autogen_session_remove_alert_msg);
                prompt = getResources().getString(R.string.remove_session_prompt);
            } else {
                message = getResources().getString(R.string.autogen_session_alert_msg);
                prompt = getResources().getString(R.string.purchase_session_prompt);
            }
            // The bold offsets count the three line breaks: with a prompt of 10 characters and a
            // message of 20, the names run from index 33 to 33 plus their length.
            Spannable spanned = new SpannableString("\n" + prompt + "\n" + message + "\n" + sessionNameString);
            // Bold the session names that follow the three line breaks
            spanned.setSpan(new StyleSpan(Typeface.BOLD), prompt.length() + message.length() + 3,
                    prompt.length() + message.length() + sessionNameString.length() + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageView.setText(spanned);
        } else {
            messageView.setText(R.string.purchase_session_msg);
        }
        // A session already in the cart gets Checkout and Cancel with the middle button hidden;
        // otherwise Add to cart, Checkout and Cancel are all shown.
        if (alreadyInCart) {
            textView1.setText(R.string.checkout);
            textView3.setText(R.string.cancel_button_title);
            textView1.setVisibility(View.VISIBLE);
            textView3.setVisibility(View.VISIBLE);
            textView2.setVisibility(View.GONE);
            textView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    checkout();
                    dismiss();
                }
            });
            textView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            textView1.setText(R.string.add_cart);
            textView2.setText(R.string.checkout);
            textView3.setText(R.string.cancel_button_title);
            textView1.setVisibility(View.VISIBLE);
            textView3.setVisibility(View.VISIBLE);
            textView2.setVisibility(View.VISIBLE);
            textView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Log.e(tag, "Adding to cart");
                    // Updates only the row's inCart column and applies it at once, without opening
                    // the cart screen.
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("inCart", true);
                    pendingOperations.add(ContentProviderOperation.newUpdate(SessionContract.buildUidUri(sessionUid)).withValues(updateValues).build());
                    applyPendingOperations();
                    dismiss();
                }
            });
            // Checkout also marks the row as in the cart before any cart screen opens, so it works
            // whether or not Add to cart was pressed first.
            textView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    checkout();
                    dismiss();
                }
            });
            textView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Sets up the yes/no prompt for adding or removing a free session, with wording chosen by
     * inSchedule. Yes marks the row dirty, shows a progress message and sends a SetSessionFlags
     * request that flips the mine flag; No just closes.
     */
    private void showConfirmPrompt(final TextView messageView, final TextView textView1, final TextView textView2, String title, String sessionNameString) {
        if (sessionNameString != null && sessionNameString.length() > 0) {
            String message;
            String prompt;
            if (inSchedule) {
                message = getResources().getString(R.string.autogen_session_remove_alert_msg);
                prompt = getResources().getString(R.string.remove_session_prompt);
            } else {
                message = getResources().getString(R.string.autogen_session_alert_msg);
                prompt = getResources().getString(R.string.add_session_prompt);
            }
            Spannable spanned = new SpannableString("\n" + prompt + "\n" + message + "\n" + sessionNameString);
            StyleSpan bold = new StyleSpan(Typeface.BOLD);
            spanned.setSpan(bold, prompt.length() + message.length() + 3,
                    prompt.length() + message.length() + sessionNameString.length() + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageView.setText(spanned);
        } else {
            // Without related names, the title and the add or remove prompt go through
            // buildMessage, so SES codes are expanded there too.
            messageView.setText(buildMessage(title,
                    inSchedule ? R.string.remove_session_prompt : R.string.add_session_prompt));
        }
        textView1.setText(R.string.yes_button);
        textView2.setText(R.string.no_button);
        textView2.setVisibility(View.VISIBLE);
        textView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The dirty update and its batch run off the UI thread, on the same
                // pendingOperations list that the UI-thread paths also fill and apply.
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public final Object call() {
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("dirty", true);
                        pendingOperations.add(ContentProviderOperation.newUpdate(SessionContract.buildUidUri(sessionUid)).withValues(updateValues).build());
                        applyPendingOperations();
                        return null;
                    }
                });

                // The prompt is not dismissed here; both buttons are hidden, so only the progress
                // text remains.
                messageView.setText(inSchedule ? R.string.remove_session_message : R.string.adding_session_message);
                textView1.setVisibility(View.GONE);
                textView2.setVisibility(View.GONE);
                SetSessionFlags setSessionFlags = new SetSessionFlags();
                setSessionFlags.dirtyCursors.add(cursor);
                // Set to the opposite of the current state, so a scheduled session is removed and
                // an unscheduled one is added.
                setSessionFlags.mine = !inSchedule;
                setSessionFlags.sendAsync();

                // Quick-action analytics and the result listener apply only when the host is a
                // session list or schedule fragment.
                if (host != null && (host instanceof SessionsFragment || host instanceof MyScheduleFragment)) {
                    if (inSchedule) {
                        String sessionUidVal = sessionUid;
                        Context context = AttendeeApp.getAppContext();
                        AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context),
                                context.getString(R.string.session_category),
                                context.getString(R.string.quick_action),
                                context.getString(R.string.remove_session),
                                sessionUidVal);
                    } else {
                        String sessionUidVal = sessionUid;
                        Context context = AttendeeApp.getAppContext();
                        AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context),
                                context.getString(R.string.session_category),
                                context.getString(R.string.quick_action),
                                context.getString(R.string.add_session),
                                sessionUidVal);
                    }

                    if (host instanceof SessionsFragment) {
                        setSessionFlags.listener = (SessionsFragment) host;
                    } else if (host instanceof MyScheduleFragment) {
                        setSessionFlags.listener = (MyScheduleFragment) host;
                    }
                }

                // When shown over a session info or speaker info activity, that activity becomes
                // the listener, and the session info screen also logs an info_click event.
                if (getActivity() instanceof EventInfoActivity) {
                    if (inSchedule) {
                        String sessionUidVal = sessionUid;
                        Context context = AttendeeApp.getAppContext();
                        AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context),
                                context.getString(R.string.session_category),
                                context.getString(R.string.info_click),
                                context.getString(R.string.add_myschedule_session_info),
                                sessionUidVal);
                    } else {
                        String sessionUidVal = sessionUid;
                        Context context = AttendeeApp.getAppContext();
                        AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context),
                                context.getString(R.string.session_category),
                                context.getString(R.string.info_click),
                                context.getString(R.string.remove_myschedule_session_info),
                                sessionUidVal);
                    }
                    setSessionFlags.listener = (EventInfoActivity) getActivity();
                } else if (getActivity() instanceof SpeakerInfoActivity) {
                    setSessionFlags.listener = (SpeakerInfoActivity) getActivity();
                }
            }
        });
        textView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Marks the session as in the cart, then opens CartActivity only if session purchase is
     * enabled, waiting at most one second on the calling thread for that flag. On timeout or
     * interruption the row stays marked, but no cart screen opens.
     */
    private void checkout() {
        Log.e(tag, "Session checkout");
        ContentValues updateValues = new ContentValues();
        updateValues.put("inCart", true);
        pendingOperations.add(ContentProviderOperation.newUpdate(SessionContract.buildUidUri(sessionUid)).withValues(updateValues).build());
        applyPendingOperations();
        Task<Boolean> sessionPurchaseEnabled = AttendeeApp.observeSessionPurchaseEnabled();
        boolean purchaseEnabled;
        try {
            if (sessionPurchaseEnabled.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
                purchaseEnabled = sessionPurchaseEnabled.getResult().booleanValue();
            } else {
                purchaseEnabled = false;
            }
        } catch (InterruptedException e) {
            purchaseEnabled = false;
        }
        if (purchaseEnabled) {
            startActivity(new Intent(getActivity(), CartActivity.class));
        }
    }
}
