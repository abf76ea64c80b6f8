/*
 * Shows the attendee login screen and runs both sign-in and a multi-step password reset through
 * one pair of input fields. The login button's meaning depends on the current step. In the login
 * step it validates and sends a LoginAction; otherwise it walks through email entry, code check
 * and new password, while applyStep rewires hints, masking and visibility for each step. Every
 * request sent here reports back to onComplete, which dismisses the shared progress dialog and
 * then advances the step or opens HomeActivity and finishes the host. Between onResume and onPause
 * a sponsor banner is shown and, when several sponsors exist, rotated by a Timer.
 */
package com.dranovio.attendee.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.AdBanner;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.DashboardManager;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.LoginFragment;
import com.dranovio.attendee.OpenWebViewActivity;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.SponsorManager;
import com.dranovio.attendee.model2.ResultListener;
import com.dranovio.attendee.model2.ServiceRequest;
import com.dranovio.attendee.sync2.LoginAction;
import com.dranovio.attendee.sync2.ModuleConfigSync;
import com.dranovio.attendee.sync2.PasswordHelpStep4Request;
import com.dranovio.attendee.sync2.PasswordResetAction;
import com.dranovio.attendee.sync2.UpdateCommunityWebAction;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.ui.FontAwesomeTextView;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;
import com.google.android.gms.analytics.Tracker;

import java.io.Serializable;
import java.util.Timer;

/**
 * Acts as its own click listener and as the ResultListener of every request it sends, so button
 * taps land in onClick and request replies in onComplete.
 */
public final class LoginSubFragment extends Fragment implements View.OnClickListener, ResultListener {
    /**
     * True for last-name plus registration-number login, false for email plus password; read from
     * the arguments written by newInstance.
     */
    private boolean loginByLastName;
    private TextView messageDescView;
    /**
     * One reference is reused for every request: each send creates a new dialog, and onComplete
     * dismisses whichever was shown last.
     */
    private ProgressDialog progressDialog = null;
    private FontAwesomeTextView closeButton;
    private EditText primaryEditText;
    private TextView registerLink;
    private TextView forgotPasswordLink;
    private EditText secondaryEditText;
    private TextInputLayout primaryFieldLayout;
    private TextInputLayout secondaryFieldLayout;

    private TextView skipLoginButton;
    private TextView loginButton;
    /**
     * Read from a boolean resource in onViewCreated; when false the forgot-password link is made
     * invisible.
     */
    boolean secureLogin;
    /**
     * Current step of the flow, one of the LoginStep values; onClick and applyStep both branch on
     * it.
     */
    private int step = LoginStep.LOGIN;
    LoginFragment.LoginButtonListener listener;
    LoginAction loginTask;
    PasswordResetAction sendCodeTask;
    /**
     * Sponsor currently shown; replaced on each resume and by BannerRefreshRunnable, and read by
     * updateAdBanner and userClickAdBanner.
     */
    protected AdBanner adBanner;
    ImageView adImageView = null;
    Runnable bannerRunnable = null;
    /**
     * Exists only while resumed with more than one sponsor; onPause cancels it and clears the
     * field so the next onResume schedules a fresh one.
     */
    private Timer bannerTimer;
    private Tracker analyticsTracker = null;

    // Steps of the login and password-reset flow
    static final class LoginStep {
        /**
         * Values start at 1 and follow the order the reset flow moves through: LOGIN, then
         * EMAIL_RESET, CODE_CHECK and NEW_PASSWORD.
         */
        public static final int LOGIN = 1;
        public static final int EMAIL_RESET = 2;
        public static final int CODE_CHECK = 3;
        public static final int NEW_PASSWORD = 4;

        private static final int[] STEPS;

        static {
            STEPS = new int[]{
                    LOGIN,
                    EMAIL_RESET,
                    CODE_CHECK,
                    NEW_PASSWORD
            };
        }

        /**
         * Returns a copy of the step array, so a caller that changes it leaves STEPS untouched.
         */
        public static int[] allSteps() {
            return STEPS.clone();
        }

        protected LoginStep() {
        }
    }
    /**
     * Applies the transition for the current step. LOGIN switches the UI to email entry;
     * EMAIL_RESET validates the email and sends the reset request without changing step, since
     * onComplete later moves to CODE_CHECK. CODE_CHECK and NEW_PASSWORD only reconfigure the
     * fields, because the caller has already set the step.
     */
    private void applyStep() {
        switch (step) {
            case LoginStep.LOGIN:
                step = LoginStep.EMAIL_RESET;
                // The second field held a masked password; removing the transformation shows the
                // typed email in plain text.
                secondaryEditText.setTransformationMethod(null);
                messageDescView.setText(R.string.enter_email_desc);
                messageDescView.setVisibility(View.VISIBLE);
                primaryFieldLayout.setVisibility(View.GONE);
                secondaryFieldLayout.setHint(getString(R.string.enter_email_address_label));
                secondaryEditText.setText("");
                // Pre-fills the email field with what was typed in the now hidden first field, so
                // an email already entered need not be retyped.
                if (!TextUtils.isEmpty(primaryEditText.getText())) {
                    secondaryEditText.setText(primaryEditText.getText());
                    secondaryEditText.setSelection(primaryEditText.getText().length() - 1);
                }
                secondaryEditText.requestFocus();
                loginButton.setText(R.string.send_verification_code_label);
                forgotPasswordLink.setVisibility(View.GONE);
                step = LoginStep.EMAIL_RESET;
                break;
            case LoginStep.EMAIL_RESET:
                // Only the first failing check is shown (empty field, then malformed address), and
                // the request goes out only when both pass.
                if (TextUtils.isEmpty(secondaryEditText.getText())) {
                    secondaryFieldLayout
                            .setError(getString(R.string.enter_email_label));
                    secondaryEditText.requestFocus();
                } else if (!ImageLoader.isValidEmail(secondaryEditText
                        .getText().toString().trim())) {
                    secondaryFieldLayout
                            .setError(getString(R.string.invalid_email_address_label));
                    secondaryEditText.requestFocus();
                } else {
                    // The trimmed, lower-cased address is both sent as sendEmailTo and stored in
                    // AttendeeApp, so ' User@Host ' becomes 'user@host' in both places.
                    final String email = secondaryEditText.getText()
                            .toString().trim();
                    sendCodeTask = new PasswordResetAction();
                    sendCodeTask.listener = this;
                    sendCodeTask
                            .setEventId(ServerConfig.getInstance().eventId);

                    sendCodeTask.queryParams.put("sendEmailTo",
                            email.toLowerCase().trim());
                    AttendeeApp.setEmail(email.toLowerCase()
                            .trim());
                    // The dialog is not cancelable, so the screen stays blocked until onComplete
                    // dismisses it.
                    progressDialog = new ProgressDialog(
                            getActivity());
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Requesting..");
                    progressDialog.show();
                    // Sent after the listener and dialog are set up, so a reply reaching
                    // onComplete finds the dialog already shown.
                    sendCodeTask.sendAsync();
                }

                break;
            // Reached from onComplete after a successful reset request; the same field is reused
            // for typing the emailed code.
            case LoginStep.CODE_CHECK:
                secondaryFieldLayout.setHint(getString(R.string.enter_verification_code));
                secondaryFieldLayout.setError(null);
                secondaryEditText.setText("");
                loginButton.setText(R.string.verification_header_label);
                break;
            // Reached from onClick once the typed code matched; both fields reappear masked, the
            // first for the new password and the second for its repeat.
            case LoginStep.NEW_PASSWORD:
                primaryFieldLayout.setVisibility(View.VISIBLE);
                primaryEditText.setText("");
                secondaryEditText.setText("");
                primaryEditText.requestFocus();
                primaryFieldLayout.setHint(getString(R.string.enter_new_password));
                primaryEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                secondaryFieldLayout.setHint(getString(R.string.reenter_new_password));
                secondaryEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                loginButton.setText(getString(R.string.save_password));
                break;
            default:
                break;
        }


    }

    /**
     * Validates the two fields for the current mode and, only if they pass, builds and sends a
     * LoginAction whose reply goes to onComplete. Checks run in order and stop at the first
     * failure: empty first field, empty second field, then email format in email mode only.
     */
    private void attemptLogin() {
        boolean valid = true;
        if (TextUtils.isEmpty(primaryEditText.getText())) {
            primaryFieldLayout.setError("Enter "
                    + getString(loginByLastName ? R.string.enter_last_name
            : R.string.enter_email_address_label));
            primaryEditText.requestFocus();
            Log.e("LoginSubFragment", "ONE OF THE FIELDS IS FALSE");
            valid = false;
        } else if (TextUtils.isEmpty(secondaryEditText.getText())) {
            secondaryFieldLayout.setError("Enter "
                    + getString(loginByLastName ? R.string.regnum_hint
            : R.string.password_hint));
            secondaryEditText.requestFocus();
            Log.e("LoginSubFragment", "ONE OF THE FIELDS IS FALSE");
            valid = false;
        }else if (!loginByLastName) {
            if (!ImageLoader.isValidEmail(primaryEditText.getText().toString().trim())) {
                primaryFieldLayout.setError(getString(R.string.invalid_email_address_label));
                valid = false;
            }else{
                primaryFieldLayout.setError(null);
                primaryEditText.requestFocus();
            }
        }

        if (valid) {
            loginTask = new LoginAction();
            loginTask.listener = this;
            // Last-name mode sends type TOKEN_LASTNAME with the last name as a query parameter and
            // the second field as token; email mode sends type USER_PASS with user and password.
            if (loginByLastName) {
                AttendeeApp.setAttendeeName(primaryEditText
                        .getText().toString().trim());
                loginTask.queryParams.put("lastName",
                        primaryEditText.getText().toString()
                                .trim());
                loginTask.setToken(secondaryEditText.getText().toString()
                        .trim());
                loginTask.setType("TOKEN_LASTNAME");
            } else {
                loginTask.setUser(primaryEditText.getText().toString()
                        .trim());
                loginTask.setPassword(secondaryEditText.getText()
                        .toString().trim());
                loginTask.setType("USER_PASS");
            }
            // Both modes use the event id from ServerConfig.
            loginTask.setEventId(ServerConfig.getInstance().eventId);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Logging In...");
            progressDialog.show();
            loginTask.sendAsync();
        }
    }


    /**
     * Hides the banner view when there is no sponsor or the fragment is no longer attached to an
     * activity; otherwise shows it and loads the sponsor image into it.
     */
    final void updateAdBanner() {
        if (adBanner == null || getActivity() == null) {
            adImageView.setVisibility(View.GONE);
        } else {
            adImageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(adBanner.imageUrl, adImageView);
        }
    }
    /**
     * The flag is stored under LOGIN_BY_LASTNAME and read back in onViewCreated, which leaves
     * last-name mode off when the arguments are missing.
     */
    public static LoginSubFragment newInstance(boolean loginByLastName) {
        Bundle args = new Bundle();
        LoginSubFragment fragment = new LoginSubFragment();
        args.putBoolean("LOGIN_BY_LASTNAME", loginByLastName);
        fragment.setArguments(args);
        return fragment;
    }

    private void clearFields() {
        secondaryEditText.setText("");
        primaryEditText.setText("");
    }
    /**
     * Posts to the UI thread so request callbacks can call it. A non-empty message is appended
     * after a colon to the generic error text; an empty or null one adds nothing.
     */
    private void showErrorToast(final String message) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        getActivity(),
                        "An error occured. Please try again" + (TextUtils.isEmpty(message)?"":" : "+message),
                        Toast.LENGTH_SHORT).show();
            }
        });

    }
    /**
     * CLEAR_TOP reuses an existing HomeActivity in the task. The flagName extra is added only when
     * both name and value are non-null, and invokedFromLogin is always set. The host activity is
     * then finished, so Back does not return to login.
     */
    private void startHomeActivity(String flagName,Serializable flagValue){
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (flagName != null && flagValue != null) {
            intent.putExtra(flagName, flagValue);
        }
        intent.putExtra("invokedFromLogin", true);
        startActivity(intent);
        if(getActivity()!=null){
            getActivity().finish();
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_sub, container, false);
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        // Precondition: the host activity must implement LoginFragment.LoginButtonListener, or
        // this cast throws ClassCastException; skip taps are forwarded to it.
        listener = (LoginFragment.LoginButtonListener) context;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getArguments()!=null){
            loginByLastName = getArguments().getBoolean("LOGIN_BY_LASTNAME");
        }
        closeButton = (FontAwesomeTextView) view.findViewById(R.id.close_button);
        primaryEditText = (EditText) view.findViewById(R.id.login_edittext_1);
        secondaryEditText = (EditText) view.findViewById(R.id.login_edittext_2);
        primaryFieldLayout = (TextInputLayout) view.findViewById(R.id.login_field_1);
        secondaryFieldLayout = (TextInputLayout) view.findViewById(R.id.login_field_2);
        skipLoginButton = (TextView) view.findViewById(R.id.skip_login_button);
        loginButton = (TextView) view. findViewById(R.id.login_button);
        messageDescView = (TextView) view.findViewById(R.id.message_desc_textview);
        registerLink = (TextView) view.findViewById(R.id.register_now_link);
        forgotPasswordLink = (TextView) view.findViewById(R.id.forgot_password_link);
        adImageView = (ImageView) view. findViewById(R.id.ad_imageview);
        secureLogin = getResources().getBoolean(R.bool.securelogin);
        loginButton.setBackgroundColor(Color.parseColor(AttendeeApp.getAccentColor()));
        String registerText = getString(R.string.register_now_label);
        AttendeeApp.getAccentColor();
        registerLink.setText(ImageLoader.styleLink(registerText));
        String forgotPasswordText = getString(R.string.registered_online_or_forgot_password_label);
        AttendeeApp.getAccentColor();
        forgotPasswordLink.setText(ImageLoader.styleLink(forgotPasswordText));
        primaryEditText.setFocusableInTouchMode(true);
        secondaryEditText.setFocusableInTouchMode(true);
        // Without secure login the reset flow has no entry point; INVISIBLE keeps the link's space
        // in the layout, unlike GONE.
        if(!secureLogin){
            forgotPasswordLink.setVisibility(View.INVISIBLE);
        }

        // Last-name mode shows the registration number in plain text while email mode masks the
        // password; both modes clear any leftover text.
        if (loginByLastName) {
            primaryFieldLayout.setHint(getString(R.string.lastname_hint));
            secondaryFieldLayout.setHint(getString(R.string.regnum_hint));
            secondaryEditText.setTransformationMethod(null);
            clearFields();
        } else {

            primaryFieldLayout.setHint(getString(R.string.enter_email_address_label));
            secondaryFieldLayout.setHint(getString(R.string.password_hint));
            secondaryEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            clearFields();
        }

        closeButton.setOnClickListener(this);
        forgotPasswordLink.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        skipLoginButton.setOnClickListener(this);
        adImageView.setOnClickListener(this);
        // When no register URL is known, the link is hidden and gets no listener.
        if (TextUtils.isEmpty(DashboardManager.registerNowUrl)) {
            registerLink.setVisibility(View.INVISIBLE);
        } else {
            registerLink.setOnClickListener(this);
        }
        // Tracker used later by userClickAdBanner for banner-press events.
        analyticsTracker = AnalyticsHelper.getTracker(getActivity());
    }

    @Override
    public final void onComplete(final ServiceRequest req) {
        // Skipped when the fragment is detached or its activity is finishing.
        if (getActivity()!=null && !getActivity().isFinishing()) {
            progressDialog.dismiss();
        }

        if (req instanceof LoginAction) {
            if (req.isSuccessful() && ((LoginAction) req).success) {
                final String token = ((String) ((LoginAction) req)
                        .queryParams.get("token"));
                if (!TextUtils.isEmpty(token)) {
                    // Clears the GCM-registered flag before the new token is stored.
                    AttendeeApp.setGcmRegistered(false);
                    // The token is stored and the follow-up syncs started inside this runnable, so
                    // ModuleConfigSync and UpdateCommunityWebAction are sent after setToken. The
                    // community update runs only when no attendee UID is known yet, meaning it is
                    // empty or "-1".
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            AttendeeApp.setToken(token);
                            final ModuleConfigSync moduleConfigSync = new ModuleConfigSync();
                            moduleConfigSync.sendAsync();
                            if (TextUtils.isEmpty(AttendeeApp
                                    .getAttendeeUid())
                                    || AttendeeApp.getAttendeeUid().equals(
                                    "-1")) {
                                final UpdateCommunityWebAction updateCommunityWebR = new UpdateCommunityWebAction();
                                updateCommunityWebR.sendAsync();
                            }
                        }
                    });

                    // Event id and attendee name come from the login reply, and the stored
                    // verification code is cleared.
                    AttendeeApp
                            .setAttendeeEventId(((LoginAction) req)
                                    .getEventId());
                    AttendeeApp.setAttendeeName((String) ((LoginAction) req)
                            .queryParams.get("attendeeName"));
                    AttendeeApp.setVerificationCode(null);
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Both fields are emptied so the credentials no longer stay on screen.
                            primaryEditText.getText().clear();
                            secondaryEditText.getText().clear();

                        }
                    });
                    Log.e("listCycleState", "**********update Attendee UID---"
                            + AttendeeApp.getAttendeeUid());
                    AttendeeApp.setChatRestartFlag(true);

                    final Context context = AttendeeApp.getAppContext();
                    AnalyticsHelper.sendEvent(
                            AnalyticsHelper.getTracker(context),
                            context.getString(R.string.login_category),
                            context.getString(R.string.button_click),
                             context.getString(R.string.login_with_email));


                    // The dashboard is reloaded before HomeActivity starts; invokeEditProfileFlag
                    // carries whether profiles are enabled.
                    DashboardManager.getInstance().reload();

                    startHomeActivity("invokeEditProfileFlag",AttendeeApp.isProfileEnabled());


                } else {
                    showErrorToast(null);
                }
            } else {
                showErrorToast(null);

            }
        } else if (req instanceof PasswordResetAction) {
            // A successful reset request is not enough on its own: the step advances to CODE_CHECK
            // only when AttendeeApp holds a non-empty reset code, and otherwise the server
            // description is shown as a toast.
            if (req.isSuccessful()) {
                if (!TextUtils.isEmpty(AttendeeApp.getResetCode())) {
                    step = LoginStep.CODE_CHECK;
                    applyStep();
                }else{
                    Toast.makeText(getActivity(), ((PasswordResetAction) req).getDescription() , Toast.LENGTH_SHORT).show();
                }
            } else {
                // On failure the server description is appended to the generic error text.
                showErrorToast( ((PasswordResetAction) req).getDescription());
            }
        }else if (req instanceof PasswordHelpStep4Request) {
            // The new password was saved, so home opens with no extra flag.
            if (req.isSuccessful()) {
                startHomeActivity(null,null);
            } else {
                showErrorToast(null);
            }
        }

    }


    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity().getIntent().getBooleanExtra("loginVersionUpdated", false)) {
            String username = AttendeeApp.getAttendeeName();
            String[] attendee = username.split(" ");
            String attendeeName = attendee.length > 1 ? attendee[1] : attendee[0];
            if (!TextUtils.isEmpty(attendeeName)) {
                primaryEditText.setText(attendeeName);
                secondaryEditText.setText(AttendeeApp.getToken());
                attemptLogin();
            }
        }

    }

    @Override
    public final void onClick(final View view) {
        switch (view.getId()) {
            case R.id.ad_imageview:
                userClickAdBanner(view);
                break;
            case R.id.register_now_link:
                if (!TextUtils.isEmpty(DashboardManager.registerNowUrl)) {
                    final Intent i = new Intent(getActivity(), OpenWebViewActivity.class);
                    i.putExtra("URL", DashboardManager.registerNowUrl);
                    i.putExtra("TITLE", getString(R.string.enter_register_now));
                    startActivity(i);
                }
                break;

            case R.id.skip_login_button:
                // Tells the host to skip login, passing true only when profiles are enabled and no
                // attendee UID is stored yet.
                listener.skipLogin(AttendeeApp.isProfileEnabled()
                        && TextUtils.isEmpty(AttendeeApp.getAttendeeUid()));
                break;
            case R.id.close_button:
                getActivity().onBackPressed();
                break;
            case R.id.login_button:
                // The action depends on step. LOGIN sends credentials, CODE_CHECK compares the
                // code and NEW_PASSWORD saves it. The remaining step, EMAIL_RESET, goes to
                // applyStep, which validates and sends the reset email.
                if(step==LoginStep.LOGIN){
                    attemptLogin();
                }else if (step==LoginStep.CODE_CHECK){
                    Log.d("LoginSubFragment", "Chcking verification code");
                    // Exact comparison with the stored reset code and no trimming, so a trailing
                    // space makes the check fail.
                    if(secondaryEditText.getText().toString().equals( AttendeeApp.getResetCode())){
                        step = LoginStep.NEW_PASSWORD;
                        secondaryFieldLayout.setError(null);
                        applyStep();
                    }else{
                        secondaryFieldLayout.setError("Verification code incorrect. Please try again");
                    }
                }else if(step==LoginStep.NEW_PASSWORD){
                    // Needs a non-empty first field and an identical second field; an empty second
                    // field counts as a mismatch.
                    if(TextUtils.isEmpty(primaryEditText.getText())){
                        primaryFieldLayout.setError("Enter " + getString(R.string.password_hint));
                        primaryEditText.requestFocus();
                    }else if(secondaryEditText.getText().toString().equals(primaryEditText.getText().toString())){

                        // Sends the repeated password untrimmed together with the stored token;
                        // the reply lands in onComplete, which opens home on success.
                        final PasswordHelpStep4Request passwordHelpStep4R = new PasswordHelpStep4Request();
                        passwordHelpStep4R.setEventId(
                                ServerConfig.getInstance().eventId);
                        passwordHelpStep4R.queryParams
                                .put("password",
                                        secondaryEditText.getText().toString());
                        passwordHelpStep4R.queryParams
                                .put("token", AttendeeApp
                                        .getToken());

                        passwordHelpStep4R.listener = this;
                        passwordHelpStep4R.sendAsync();
                        progressDialog = new ProgressDialog(
                                getActivity());
                        progressDialog
                                .setIndeterminate(true);
                        progressDialog
                                .setCancelable(false);
                        progressDialog
                                .setMessage("Saving Password..");
                        progressDialog.show();

                    }else{
                        secondaryFieldLayout.setError(getString(R.string.enter_same_passwords_label));
                    }

                }else{
                    applyStep();
                }


                break;
            // From the LOGIN step this moves the UI to email entry; after that the link is hidden.
            case R.id.forgot_password_link:
                applyStep();
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        adBanner = SponsorManager.getInstance().nextSponsor();
        if (adBanner != null) {
            long rotationDurationMS = getResources().getInteger(
                    R.integer.banner_rotation_duration);
            // A positive sponsor timestamp replaces banner_rotation_duration as the period in
            // milliseconds; for example, 8000 rotates every 8 seconds, and 0 or less keeps the
            // resource value.
            if (adBanner.timestamp > 0) {
                rotationDurationMS = adBanner.timestamp;
            }
            bannerRunnable = new BannerRefreshRunnable(this);
            final LoginBannerTimerTask bannerTimerTask = new LoginBannerTimerTask(this);
            if (SponsorManager.getInstance().getSponsorCount() > 1) {
                // If a timer already exists, the method returns here before updateAdBanner.
                if (bannerTimer != null) {
                    return;
                }
                bannerTimer = new Timer();
                bannerTimer.schedule(bannerTimerTask, 0,
                        rotationDurationMS);
            }
            updateAdBanner();
        } else {
            adImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onPause() {
        bannerRunnable = null;
        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }

        super.onPause();
    }

    /**
     * Only sponsors with type code 0 react to a tap. A non-empty target is logged as a
     * banner-press event and opened with ACTION_VIEW after all whitespace is removed, so a stray
     * inner space does not break parsing. An empty target shows the sponsor error dialog, and
     * other type codes do nothing.
     */
    public final void userClickAdBanner(final View view) {
        if (adBanner != null) {
            if (adBanner.getTypeCode() == 0) {
                if ((adBanner.target != null) && (adBanner.target.length() > 0)) {
                    AnalyticsHelper
                            .sendEvent(
                                    analyticsTracker,
                                    getString(R.string.ui_event_category),
                                    getString(R.string.banner_press_action),
                                    adBanner.target);
                    final String urlString = adBanner.target.replaceAll(
                            "\\s+", "");
                    final Intent i = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(urlString));
                    startActivity(i);
                } else {
                    new AlertDialogHelper(getActivity(), 0,
                            null, R.string.error_sponsor_title,
                            R.string.error_sponsor_msg, null,
                            R.string.ok_button, 0, 0, null, null);
                }
            }
        }
    }
}
