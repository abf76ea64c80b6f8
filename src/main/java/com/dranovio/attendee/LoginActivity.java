/*
 * Runs the login screen. onCreate styles the window, starts an endless panning animation on a
 * background image, and adds a LoginFragment to the container without a back-stack entry. On
 * Android M and later, if storage write permission is missing, it shows a message popup.
 * Confirming the popup requests the permission with code 111, and a grant in
 * onRequestPermissionsResult starts the attendee list download. The fragment calls back through
 * loginByName, which swaps in a LoginSubFragment, and through skipLogin, which leaves for the home
 * screen.
 */
package com.dranovio.attendee;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dranovio.attendee.fragments.LoginSubFragment;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.attendee.util.AttendeeListDbUpdater;
import com.dranovio.csattendee.e685a.R;

public class LoginActivity extends BaseActivity implements LoginFragment.LoginButtonListener{
    private boolean backPending;
    ImageView floorImageView;
    android.support.v4.app.Fragment loginFragment;
    Animation translateAnimation;
    @Override
    public final void loginByName(boolean fragmentFlag) {
        if (backPending) {
            getSupportFragmentManager().popBackStack();
            backPending = false;
        } else if (loginFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out, R.anim.abc_fade_in,
                    R.anim.abc_fade_out)
                    .remove(loginFragment).replace(R.id.container, LoginSubFragment.newInstance(fragmentFlag)).addToBackStack(null).commit();
        }
    }

    @Override
    public final void skipLogin(boolean invokeEditProfile) {
        // This screen is finished before home is launched. With CLEAR_TOP, an existing
        // HomeActivity in the task is brought forward and the activities above it are closed. The
        // two extras tell home whether to open profile editing and that it came from login.
        finish();
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("invokeEditProfileFlag", invokeEditProfile);
        intent.putExtra("invokedFromLogin", true);
        startActivity(intent);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.backPending = false;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login);
        // Called right after setContentView, so it sets the animation used while this screen
        // opens.
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);


        loginFragment = new LoginFragment();
        floorImageView=(ImageView)findViewById(R.id.showfloor_imageview);
        ((FrameLayout) findViewById(R.id.parentLayout)).setBackgroundColor(getResources().getColor(R.color.primary_color));
        // The status bar colour and draw-under-status-bar flags exist only from Lollipop. The bar
        // is then tinted with the app's primary colour string, which Color.parseColor must be able
        // to parse.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // A type of 0 is Animation.ABSOLUTE, so the image moves horizontally from 0 to 100 pixels
        // while Y stays at 0.
        translateAnimation=new TranslateAnimation(0, 0,0, 100, 0, 0,0, 0);
        translateAnimation.setDuration(10000);
        // The image pans back and forth without end. Each 10 s leg makes a 20 s round trip.
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        // A linear interpolator keeps the speed constant, which is 100 px over 10000 ms, or 10 px
        // per second.
        translateAnimation.setInterpolator(new LinearInterpolator());
        floorImageView.setAnimation(translateAnimation);
        android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
        fragmentTransaction.add(R.id.container, loginFragment);
        fragmentTransaction.disallowAddToBackStack();
        // commitAllowingStateLoss lets the commit go through even if state was already saved,
        // instead of throwing.
        fragmentTransaction.commitAllowingStateLoss();
        // Runtime permissions exist only from API 23, so older devices skip the dialog.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
            Bundle b = new Bundle();
            b.putString("MESSAGE_TITLE", getString(R.string.permission_required));
            b.putString("MESSAGE_TO_SHOW", getString(R.string.permission_save_msg));
            b.putString("PRIMARY_ACTION_LABEL", getString(R.string.ok_button));

            PopupManager.getInstance(getSupportFragmentManager()).show(PopupManager.DialogType.MESSAGE, b,
                    new PopupManager.ResultListener() {
                        @Override
                        public void onResult(boolean flag, int reqId) {
                            // Request the storage permission once the user confirms the dialog
                            if(flag) {
                                // Re-checks the permission because it may have been granted while
                                // the dialog was open.
                                if(android.support.v4.content.ContextCompat.checkSelfPermission(LoginActivity.this,
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                                    android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    // Request code 111 is the value that
                                    // onRequestPermissionsResult matches.
                                    android.support.v4.app.ActivityCompat.requestPermissions(LoginActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},111);
                                }
                            }
                        }
                    },
                    PopupManager.currentDialogId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the animation pair used when this screen is paused and left.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 111:
                // grantResults can be empty if the request is interrupted. Only one permission was
                // requested, so index 0 is its result.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AttendeeListDbUpdater.downloadAttendeeListDb();
                }
                break;
        }
    }
}
