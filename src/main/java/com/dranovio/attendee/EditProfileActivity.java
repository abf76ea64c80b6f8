/*
 * Lets the user edit their attendee profile. A cursor loader fills the form from the local
 * user-profile table, and Save checks the fields and writes them back as a single insert or update
 * batch through the content resolver. When the network is available, Save then sends the profile
 * to the server in the background. The country spinner sets countryType (1 for United States, 2
 * for Canada, 0 otherwise), which decides whether the state comes from a spinner backed by state
 * codes or from a free-text field. The server result comes back through onComplete, and a disabled
 * save button marks a save that is waiting for it.
 */
package com.dranovio.attendee;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import com.dranovio.attendee.model2.ResultListener;
import com.dranovio.attendee.model2.ServiceRequest;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.UpdateCommunityWebAction;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.BackgroundTask;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;

/**
 * Serves as its own loader callback, as the click listener for both buttons, and as the result
 * listener for the server update request.
 */
public class EditProfileActivity extends BaseToolbarActivity implements android.support.v4.app.LoaderManager.LoaderCallbacks, View.OnClickListener, ResultListener {

    /**
     * Both spinners are filled by onLoadFinished and read back by saveProfile, so their positions
     * must stay aligned with the resource arrays used on both sides.
     */
    Spinner stateSpinner, countriesSpinner;
    private static final String TAG = "EditProfileActivity";
    /**
     * The value is 0 for free-text state, 1 for United States and 2 for Canada; saveProfile uses
     * it to pick the state source and the code array.
     */
    private int countryType;
    private EditText firstNameEdit, lastNameEdit, nickNameEdit, titleEdit, companyEdit, bioEdit, emailEdit, cityEdit, stateEditText;
    private LinearLayout actionLayout;
    private ProgressDialog progressDialog;
    /**
     * The id is -2 when logged in, which loads every profile row, and -1 otherwise, which loads
     * the rows for the stored uid; onDestroy destroys the same id.
     */
    private int loaderId;
    /**
     * Both flags are read from the launch intent: the first hides cancel and home-up and blocks
     * back, and the second makes a finished save open MyProfileActivity.
     */
    private boolean cancelDisabled, invokeProfileDetail;
    private SwitchCompat visibleSwitch, shareContactSwitch;
    private TableRow visibleRow;
    private Button saveButton;
    /**
     * Used both by the row-exists query and by the batch apply in saveProfile.
     */
    private final ContentResolver resolver = AttendeeApp.getAppContext().getContentResolver();
    /**
     * The list is cleared at the start of each save and after a successful apply, so each batch
     * carries exactly one insert or update.
     */
    private ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    /**
     * These are the columns read by onLoadFinished; the two flag columns are read as ints, where
     * any value above 0 means on.
     */
    private String[] profileProjection = {"_id",
            "uid",
            "name_first",
            "name_last",
            "name_alias",
            "title",
            "city",
            "state",
            "country",
            "company",
            "email",
            "comm_profile_text",
            "optInFlag",
            "shareContactInfoFlag"
    };

    /**
     * Does an exact, case-sensitive match against countries_array and returns -1 when there is no
     * match. If a name is missing from the array, no spinner position equals -1, so that country
     * type can never be chosen.
     */
    private static int findCountryIndex(EditProfileActivity context, String country) {
        String[] countries = context.getResources().getStringArray(R.array.countries_array);
        for (int i = 0; i < countries.length; i++) {
            Log.d(TAG, "Checking : "+country+":"+countries[i]);
            if (country.equals(countries[i])) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Matches case-insensitively and returns 0, not -1, for an empty or unknown country. Position
     * 0 is the entry that saveProfile saves as no country. For example, "canada" matches "Canada".
     */
    private static int findCountryIndexIgnoreCase(EditProfileActivity context, String country) {
        if(!TextUtils.isEmpty(country)) {
            String[] countries = context.getResources().getStringArray(R.array.countries_array);
            for (int i = 0; i < countries.length; i++) {
                if (country.toUpperCase().equals(countries[i].toUpperCase())) {
                    return i;
                }
            }
        }
        return 0;
    }
    /**
     * Replacing the adapter on every call resets the spinner to position 0, so any state selection
     * must be applied after this runs.
     */
    private void updateStateSpinner(){
        // With a known country the label and spinner are shown and the free-text field is hidden;
        // otherwise the reverse.
        if(countryType > 0) {
            findViewById(R.id.state_label).setVisibility(View.VISIBLE);
            //US states for the United States, Canadian provinces for Canada
            if (countryType == 1) {
                // Each display list is indexed like its code array (us_states_code_array or
                // canada_states_code_array), which saveProfile and onLoadFinished use to convert
                // between positions and codes.
                ArrayAdapter<String> states_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.us_states_array));
                stateSpinner.setAdapter(states_adapter);
            }
            else{
                ArrayAdapter<String> states_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.canada_states_array));
                stateSpinner.setAdapter(states_adapter);
            }
            stateSpinner.setVisibility(View.VISIBLE);
            findViewById(R.id.state_edittext_layout).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.state_label).setVisibility(View.GONE);
            stateSpinner.setVisibility(View.GONE);
            findViewById(R.id.state_edittext_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Validation runs in order: first name, last name, title, email present, then email format.
     * The first field that fails gets focus and a snackbar, and nothing is written. Nickname,
     * company, bio, city and state are optional.
     */
    private void saveProfile(){
        if (TextUtils.isEmpty(firstNameEdit.getText().toString().trim())) {
            firstNameEdit.requestFocus();
            Snackbar.make(actionLayout, getResources().getString(R.string.enter_first_name_alert), Snackbar.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(lastNameEdit.getText().toString().trim())) {
            lastNameEdit.requestFocus();
            Snackbar.make(actionLayout, getResources().getString(R.string.enter_last_name_alert), Snackbar.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(titleEdit.getText().toString().trim())) {
            titleEdit.requestFocus();
            Snackbar.make(actionLayout, getResources().getString(R.string.enter_title_alert), Snackbar.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(emailEdit.getText().toString().trim())) {
            emailEdit.requestFocus();
            Snackbar.make(actionLayout, getResources().getString(R.string.enter_email_alert), Snackbar.LENGTH_LONG).show();
        } else if (!ImageLoader.isValidEmail(emailEdit.getText().toString().trim())) {
            emailEdit.requestFocus();
            Snackbar.make(actionLayout, getResources().getString(R.string.enter_valid_email_alert), Snackbar.LENGTH_LONG).show();
        } else {
            operations.clear();
            String first_name = firstNameEdit.getText().toString().trim();
            String last_name = lastNameEdit.getText().toString().trim();
            String nick_name = nickNameEdit.getText().toString().trim();
            String title = titleEdit.getText().toString().trim();
            String company = companyEdit.getText().toString().trim();
            String bio = bioEdit.getText().toString().trim();
            String email = emailEdit.getText().toString().trim();
            String city = cityEdit.getText().toString().trim();
            // This is a first guess of the state taken from the visible widget; when a state
            // spinner is in use it is replaced by a code below.
            String state = (countryType > 0)?stateSpinner.getSelectedItem().toString().trim():stateEditText.getText().toString().trim();
            // Country position 0 is saved as an empty string; any other position saves the
            // displayed name.
            String country = (countriesSpinner.getSelectedItemPosition() == 0)?"":countriesSpinner.getSelectedItem().toString().trim();
            if(countryType > 0) {
                // The spinner is only read while it is on screen. Position 0 saves an empty state;
                // for example, position 5 with United States saves us_states_code_array[5], the
                // code that onLoadFinished later matches.
                if(stateSpinner.isShown()) {
                    if(stateSpinner.getSelectedItemPosition() == 0){
                        state = "";
                    }
                    else {
                        int selectedPos = stateSpinner.getSelectedItemPosition();
                        if (countryType == 1) {
                            state = getResources().getStringArray(R.array.us_states_code_array)[selectedPos];
                        } else if (countryType == 2) {
                            state = getResources().getStringArray(R.array.canada_states_code_array)[selectedPos];
                        } else {
                            state = null;
                        }
                    }
                }
            }
            // The uid is taken from the current profile, or failing that the default profile,
            // using the first row. An empty result becomes "-1", which is also the loader's
            // fallback and the marker checked after the write.
            String uid = "";
            Cursor cursor = AttendeeContract.UserProfileContract.getCurrentUserProfile();
            if(cursor == null){
                cursor = AttendeeContract.UserProfileContract.getDefaultUserProfile();
            }
            if(cursor != null && cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    uid = cursor.getString(cursor.getColumnIndex("uid"));
                }
            }
            if(cursor != null)cursor.close();
            if(TextUtils.isEmpty(uid)){
                uid = "-1";
            }
            AttendeeApp.setAttendeeUid(uid);
            // Every field is written on each save, so a cleared optional field is stored as an
            // empty string rather than left unchanged.
            ContentValues values = new ContentValues();
            values.put("uid", uid);
            values.put("name_first", first_name);
            values.put("name_last", last_name);
            values.put("name_alias", nick_name);
            values.put("title", title);
            values.put("company", company);
            values.put("email", email);
            values.put("city", city);
            values.put("state", state);
            values.put("country", country);
            values.put("comm_profile_text", bio);
            values.put("isDirty", true);
            values.put("optInFlag", visibleSwitch.isChecked());
            values.put("shareContactInfoFlag", shareContactSwitch.isChecked());
            boolean hasItems;
            try {
                bolts.Task<Boolean> existsTask = com.dranovio.attendee.fragments.FragmentBase.queryHasRows(
                        resolver,
                        AttendeeContract.UserProfileContract.CONTENT_URI,
                        AttendeeContract.UserProfileColumns.PROJECTION,
                        "uid=?",
                        new String[]{uid});
                // Blocks until the row-exists query has finished, so the insert-or-update choice
                // below is made synchronously.
                existsTask.waitForCompletion();
                hasItems = existsTask.getResult().booleanValue();
            } catch (InterruptedException e) {
                hasItems = false;
            }
            // Whether the row exists decides between insert and update. If the check is
            // interrupted, the row is treated as missing and an insert is queued.
            if(!hasItems){
                operations.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.UserProfileContract.CONTENT_URI)).withValues(values).build());
            }
            else{
                // When logged in, the update is addressed by the stored token; otherwise it is
                // addressed by uid. Every URI in this method goes through appendSyncAdapterFlag.
                if(AttendeeApp.isLoggedIn()) {
                    operations.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.UserProfileContract.buildTokenUri(AttendeeApp.readStoredToken()))).withValues(values).build());
                }
                else{
                    operations.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.UserProfileContract.buildUidUri(uid))).withValues(values).build());
                }
            }
            Log.d(TAG, operations + " ::size: " + operations.size());

            // If the batch fails, a toast is shown and the method returns, leaving the screen open
            // with no result set and no server request sent.
            try{resolver.applyBatch("com.dranovio.csattendee.e685a", operations);
            } catch (RemoteException | OperationApplicationException e) {e.printStackTrace();
                Toast.makeText(AttendeeApp.getAppContext(), "Failed to update your profile", Toast.LENGTH_SHORT).show();
                return;}
            operations.clear();
            // Notifies observers of the profile table, with sync-to-network turned off.
            resolver.notifyChange(AttendeeContract.UserProfileContract.CONTENT_URI, null, false);
            if(AttendeeApp.isNetworkAvailable()) {
                // Starts the server update from a background task with this activity as the
                // listener, so the outcome arrives in onComplete; RESULT_OK is set there as well.
                new BackgroundTask(){
                    @Override
                    protected Object doInBackground(Object[] params) {
                        UpdateCommunityWebAction request = new UpdateCommunityWebAction();
                        request.listener = EditProfileActivity.this;
                        request.sendAsync();
                        setResult(RESULT_OK);
                        return null;
                    }
                }.execute(new Void[0]);
                // An empty uid or "-1" means the user has no known uid yet. In that case the
                // screen waits behind a non-cancelable dialog with save disabled, which tells
                // onComplete to finish it. Otherwise the screen closes at once, and onComplete's
                // success path then does nothing because save is still enabled.
                if (TextUtils.isEmpty(AttendeeApp.getAttendeeUid()) || AttendeeApp.getAttendeeUid().equals("-1")) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getResources().getString(R.string.updating_profile_title));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    saveButton.setEnabled(false);
                }
                else{
                    finishAndOpenProfile();
                }
            }else{
                // Offline, only the local write happens, and the screen closes without setting
                // RESULT_OK.
                finish();
            }
        }
    }

    private void finishAndOpenProfile(){//Finish updating and open MyProfileActivity if invokeProfileDetail flag passed
        // Dismisses any waiting dialog, then sets the result and finishes before it may start the
        // profile screen. It clears the GCM-registered flag and passes the stored token when
        // logged in, or the attendee uid otherwise.
        if(progressDialog != null && progressDialog.isShowing())progressDialog.dismiss();
        setResult(RESULT_OK);
        finish();
        if(invokeProfileDetail){
            AttendeeApp.setGcmRegistered(false);
            Intent profileIntent = new Intent(EditProfileActivity.this, MyProfileActivity.class);
            profileIntent.putExtra("invokeProfileDetailFlag", invokeProfileDetail);
            if(AttendeeApp.isLoggedIn()){
                profileIntent.putExtra("token", AttendeeApp.readStoredToken());
            }
            else{
                profileIntent.putExtra("uid", AttendeeApp.getAttendeeUid());
            }
            startActivity(profileIntent);
        }
    }

    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        android.support.v4.content.Loader cursorLoader = null;
        switch (loaderId) {
            case -2:
                cursorLoader = new android.support.v4.content.CursorLoader(this, AttendeeContract.UserProfileContract.CONTENT_URI, profileProjection, null, null, null);
                break;
            default:
                String uid = AttendeeApp.getAttendeeUid();
                if (TextUtils.isEmpty(uid)) uid = "-1";
                cursorLoader = new android.support.v4.content.CursorLoader(this, AttendeeContract.UserProfileContract.CONTENT_URI, profileProjection, "uid=?", new String[]{uid}, null);
                break;
        }
        return cursorLoader;
    }

    @Override
    public final void onLoaderReset(android.support.v4.content.Loader loader) {

    }

    @Override
    public final void onLoadFinished(android.support.v4.content.Loader loader, Object cursor) {
        String first_name, last_name, nick_name, title, company, city, state, country, email, bio;
        boolean visibleOnb, shareContact;
        Cursor profileCursor;
        if (cursor != null && (((Cursor) cursor).getCount() > 0)) {
            profileCursor = (Cursor)cursor;
            profileCursor.moveToFirst();
            do {
                first_name = profileCursor.getString(profileCursor.getColumnIndex("name_first"));
                last_name = profileCursor.getString(profileCursor.getColumnIndex("name_last"));
                nick_name = profileCursor.getString(profileCursor.getColumnIndex("name_alias"));
                title = profileCursor.getString(profileCursor.getColumnIndex("title"));
                company = profileCursor.getString(profileCursor.getColumnIndex("company"));
                bio = profileCursor.getString(profileCursor.getColumnIndex("comm_profile_text"));
                email = profileCursor.getString(profileCursor.getColumnIndex("email"));
                city = profileCursor.getString(profileCursor.getColumnIndex("city"));
                state = profileCursor.getString(profileCursor.getColumnIndex("state"));
                country = profileCursor.getString(profileCursor.getColumnIndex("country"));
                visibleOnb = profileCursor.getInt(profileCursor.getColumnIndex("optInFlag")) > 0;
                shareContact = profileCursor.getInt(profileCursor.getColumnIndex("shareContactInfoFlag")) > 0;
                // countryType is set from the exact stored country name before updateStateSpinner
                // runs, so the right state widget is shown before the values are filled in.
                countryType = 0;
                if(!TextUtils.isEmpty(country)) {
                    if(country.equals("United States")){
                        countryType = 1;
                    }
                    else if(country.equals("Canada")){
                        countryType = 2;
                    }
                }
                updateStateSpinner();
                firstNameEdit.setText((first_name != null) ? first_name : "");
                lastNameEdit.setText((last_name != null) ? last_name : "");
                nickNameEdit.setText((nick_name != null) ? nick_name : "");
                titleEdit.setText((title != null) ? title : "");
                companyEdit.setText((company != null) ? company : "");
                bioEdit.setText((bio != null) ? bio : "");
                emailEdit.setText((email != null) ? email : "");
                cityEdit.setText((city != null) ? city : "");
                if(countryType == 0){
                    if(!TextUtils.isEmpty(state))stateEditText.setText(state);
                }
                else{
                    if(!TextUtils.isEmpty(state)) {
                        Log.e(TAG, state);
                        // The stored state is upper-cased to match the code arrays. For example,
                        // "on" with Canada becomes "ON" and finds its province index; an unknown
                        // code keeps position 0, the placeholder.
                        state = state.toUpperCase();
                        Log.e(TAG, state+"::"+countryType);
                        int statePos = 0;
                        String[] statebrev = null;
                        if (countryType == 1) {
                            statebrev = getResources().getStringArray(R.array.us_states_code_array);
                        } else if (countryType == 2) {
                            statebrev = getResources().getStringArray(R.array.canada_states_code_array);
                        }
                        if (statebrev != null) {
                            for (int i = 0; i < statebrev.length; i++) {
                                if (state.equals(statebrev[i])) {
                                    statePos = i;
                                    break;
                                }
                            }
                        }
                        Log.e(TAG, statePos + "***statePos");
                        final int statePosition = statePos;
                        // Delayed so that it lands after the country selection posted below, whose
                        // listener calls updateStateSpinner again and would reset this selection.
                        stateSpinner.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "POST***");
                                stateSpinner.setSelection(statePosition);
                            }
                        }, 500);
                    }
                }
                final String cntry = country;
                countriesSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        // An unknown or empty country selects position 0.
                        countriesSpinner.setSelection(findCountryIndexIgnoreCase(EditProfileActivity.this, cntry));
                    }
                });
                // The visibility switch is shown and set only when profiles are enabled, but
                // saveProfile always saves its current state.
                if ((Boolean.valueOf(AttendeeApp.isProfileEnabled()).booleanValue())) {
                    visibleSwitch.setChecked(visibleOnb);
                    visibleRow.setVisibility(View.VISIBLE);
                }
                else {
                    visibleRow.setVisibility(View.GONE);
                }
                shareContactSwitch.setChecked(shareContact);
            } while (((Cursor)cursor).moveToNext());
        } else {
            //Profile not available.
            if ((Boolean.valueOf(AttendeeApp.isProfileEnabled()).booleanValue())) {
                visibleSwitch.setChecked(true);
                visibleRow.setVisibility(View.VISIBLE);
            }
            else visibleRow.setVisibility(View.GONE);
            shareContactSwitch.setChecked(true);
        }
    }

    @Override
    public void onComplete(ServiceRequest request) {
        // A success value above 0 counts as success. On success the screen finishes only when save
        // is disabled, meaning saveProfile is waiting behind the dialog. On failure it shows a
        // toast, dismisses any dialog and closes the screen on the UI thread.
        if (request instanceof UpdateCommunityWebAction){
            boolean success = (((UpdateCommunityWebAction) request).success > 0);
            if (success){
                if(!saveButton.isEnabled()){//If it is invoked from Save button click
                    finishAndOpenProfile();
                }
            }
            else runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AttendeeApp.getAppContext(), "Failed to update your profile", Toast.LENGTH_SHORT).show();
                    if(progressDialog != null && progressDialog.isShowing())progressDialog.dismiss();
                    finish();
                }
            });
        }
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.edit_profile;
    }

    @Override
    public void onBackPressed() {
        // When cancel is disabled, back is refused with a snackbar, so the screen can only be left
        // by saving.
        if (cancelDisabled) {
            Snackbar.make(actionLayout, "Update your profile", Snackbar.LENGTH_LONG).show();
        }
        else super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.edit_cancel:
                finish();
                break;
            case R.id.edit_save:
                // On Android M and later, saving needs storage permission. Without it, both
                // branches request the permission with code 111, and onRequestPermissionsResult
                // saves once it is granted.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                        if (!(android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
                        } else {
                            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
                        }
                    } else {

                        saveProfile();
                    }
                }
                else saveProfile();
                break;
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Read before the toolbar and buttons are set up, since both flags decide what is shown.
        cancelDisabled = getIntent().getBooleanExtra("disableCancelButton", false);
        invokeProfileDetail = getIntent().getBooleanExtra("invokeProfileDetailFlag", false);
        if (getSupportActionBar() != null) {
            getSupportActionBar();
            getSupportActionBar().setDisplayHomeAsUpEnabled(cancelDisabled == false);
            getSupportActionBar().setTitle(getResources().getString(R.string.title_edit_profile));
        }
        firstNameEdit = findViewById(R.id.edit_first_name);
        lastNameEdit = findViewById(R.id.edit_last_name);
        nickNameEdit = findViewById(R.id.edit_nick_name);
        titleEdit = findViewById(R.id.edit_title);
        companyEdit = findViewById(R.id.edit_company);
        bioEdit = findViewById(R.id.edit_bio);
        emailEdit = findViewById(R.id.edit_email);
        cityEdit = findViewById(R.id.edit_city);
        stateSpinner = findViewById(R.id.state_spinner);
        stateEditText = findViewById(R.id.state_edittext);
        countriesSpinner = findViewById(R.id.countries_spinner);
        visibleSwitch = findViewById(R.id.profile_visible_switch);
        visibleRow = findViewById(R.id.profile_visible_row);
        shareContactSwitch = findViewById(R.id.profile_share_contact_switch);
        if (AttendeeApp.isLoggedIn()) {
            loaderId = -2;
        }
        else {
            loaderId = -1;
        }
        // A new loader is created for this id; an existing loader that has not been reset is
        // restarted so the form reloads from fresh data.
        if (!isFinishing()) {
            android.support.v4.content.Loader cursorLoader = getSupportLoaderManager().getLoader(loaderId);
            if (cursorLoader == null || cursorLoader.isReset()) {
                getSupportLoaderManager().initLoader(loaderId, null, this);
            } else {
                getSupportLoaderManager().restartLoader(loaderId, null, this);
            }
        }
        actionLayout = findViewById(R.id.action_layout);
        Button cancelButton = findViewById(R.id.edit_cancel);
        // Color.parseColor throws IllegalArgumentException if the primary color string is not a
        // recognised color format.
        cancelButton.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
        saveButton = findViewById(R.id.edit_save);
        saveButton.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
        // Save starts enabled; onComplete treats a disabled save button as a save waiting for the
        // server result.
        saveButton.setEnabled(true);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        if(cancelDisabled) cancelButton.setVisibility(View.GONE);
        countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Runs on every selection, including the one set in code from onLoadFinished. For
                // example, picking Canada sets 2 and switches the state spinner to provinces,
                // which resets its position.
                if(position ==  findCountryIndex(EditProfileActivity.this, "United States"))countryType = 1;
                else if(position ==  findCountryIndex(EditProfileActivity.this, "Canada"))countryType = 2;
                else countryType = 0;
                updateStateSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    protected void onDestroy() {
        // Destroys the loader chosen in onCreate, since loaderId still holds that id.
        getSupportLoaderManager().destroyLoader(loaderId);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The login item sends an analytics event, then opens LoginActivity with CLEAR_TOP and
        // NEW_TASK; home closes the screen. Every item is reported as handled.
        switch(item.getItemId()) {
            case R.id.login_menu_item:
                AnalyticsEvents.sendDashboardEvent();
                Intent intent = new Intent(EditProfileActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The login item is made visible only when it exists and the user is not logged in; this
        // method never hides it.
        if(menu.findItem(R.id.login_menu_item) != null && !AttendeeApp.isLoggedIn()) {//Show login
            MenuItem loginItem = menu.findItem(R.id.login_menu_item);
            loginItem.setVisible(true);
        }
        return true;
    }

    /**
     * Code 111 matches the request made in onClick. A grant saves the profile; a denial or empty
     * result shows a dialog explaining the storage permission, and nothing is saved.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0) Log.e(TAG, grantResults[0]+"");
        switch (requestCode) {
            case 111: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveProfile();
                } else {
                    new AlertDialogHelper(this, 0, null, R.string.permission_required, R.string.permission_storage_msg, "", 0, R.string.ok_button, 0, null, null);//show custom dialog
                }
                break;
            }
        }
    }
}
