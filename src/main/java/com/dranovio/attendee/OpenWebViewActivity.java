/*
 * Shows a URL from the intent in one of two fragments. When the "payment" extra is true it uses
 * SessionPaymentFragment; otherwise it uses WebContentFragment, and both receive the URL and all
 * the extras. Payment mode hides Up, settings and home, and ignores Back. A done item appears only
 * after enableDoneButton is called. Every finish reports RESULT_OK to the caller.
 */
package com.dranovio.attendee;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.dranovio.attendee.fragments.SessionPaymentFragment;
import com.dranovio.attendee.fragments.WebContentFragment;
import com.dranovio.csattendee.e685a.R;

public class OpenWebViewActivity extends BaseToolbarActivity {

    boolean isPayment=false;
    private boolean showDoneButton;

    public OpenWebViewActivity() {
        this.showDoneButton = false;
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.open_webview_activity;
    }

    @Override
    public void finish() {
        // Setting the result here makes every exit path, including Up, done and Back, return
        // RESULT_OK.
        setResult(RESULT_OK);
        super.finish();
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu run again, which now shows the done item.
     */
    public final void enableDoneButton() {
        this.showDoneButton = true;
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // During payment the Back key is ignored, so the payment page cannot be dismissed that
        // way.
        if(!isPayment)
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        isPayment=getIntent().getExtras().getBoolean("payment",false);
        android.support.v4.app.Fragment webContentFragment;
        if(isPayment) {
            getSupportActionBar();
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            setToolbarTitle(getString(R.string.complete_payment));
            webContentFragment=SessionPaymentFragment.newInstance(getIntent().getStringExtra("URL"),getIntent().getExtras());
        } else {
            getSupportActionBar();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            webContentFragment=WebContentFragment.newInstance(getIntent().getStringExtra("URL"),getIntent().getExtras());
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.webview_frame,
                webContentFragment)
                .disallowAddToBackStack()
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        Log.e("OpenWeb-SessionPay", "***" + menuItem.getItemId());
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.settings_menu_item:
                intent=new Intent(this,SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.home_menu_item:
                finish();
                break;
            case R.id.done_menu_item:
                // finish() sets it again anyway.
                setResult(RESULT_OK);
                finish();
                break;
        }
        // Returns false for every item, including handled ones, and never calls super.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
            super.onPrepareOptionsMenu(menu);
            // Settings and home are hidden in payment mode. The done item follows showDoneButton.
            menu.findItem(R.id.settings_menu_item).setVisible(!isPayment);
            menu.findItem(R.id.home_menu_item).setVisible(!isPayment);
            menu.findItem(R.id.done_menu_item).setVisible(this.showDoneButton);
            return true;
    }

}
