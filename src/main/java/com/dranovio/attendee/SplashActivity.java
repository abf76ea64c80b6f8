/*
 * Launch screen. onCreate sets up and refreshes sync when none is running, and applies a
 * verification token and code from intent extras or the intent's URI. It then either shows the
 * EULA dialog or schedules navigation, and starts background loading when a time zone is stored.
 * navigateAfterDelay waits for splash_duration, then picks the next screen: sponsor splash, home
 * or login. If no time zone is stored, it stops with a dialog and turns sync off. Navigation is
 * only scheduled here when the EULA is already accepted.
 */
package com.dranovio.attendee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import com.dranovio.attendee.sync.GenericAccountService;
import com.dranovio.attendee.sync2.ModuleConfigSync;
import com.dranovio.attendee.sync2.ShowInfoAction;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.SyncHelper;
import com.dranovio.csattendee.e685a.R;

import java.util.List;

public class SplashActivity extends Activity
{
  /**
   * Set to true when the EULA dialog is built and shown.
   */
  boolean eulaShown;
  /**
   * Used to post the EULA dialog 100 ms after onCreate.
   */
  final Handler handler;
  private com.google.android.gms.analytics.Tracker tracker;
  
  public SplashActivity()
  {
    this.eulaShown = false;
    this.handler = new Handler();
    this.tracker = null;
  }
  
  /**
   * Posts a runnable that runs after the splash_duration integer resource, in milliseconds, then
   * picks the next screen and starts it.
   */
  public final void navigateAfterDelay()
  {
    new Handler().postDelayed(new Runnable() {
      @Override
      public final void run()
      {
        List<AdBanner> splashes = SplashSponsorsManager.getSplashes();
        Intent intent;
        // Sponsor splashes take priority over login state, but only with a network connection and
        // a non-null, non-empty list from SplashSponsorsManager.
        if ((AttendeeApp.isNetworkAvailable()) && (splashes != null) && (splashes.size() > 0))
        {
          intent = new Intent(SplashActivity.this, SecondarySplashActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          SplashActivity.this.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        }
        else if (AttendeeApp.isLoggedIn())
        {
          // The session is marked active before the extra is computed, and that extra reads
          // isSessionActive().
          AttendeeApp.setSessionActive(true);
          BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
          intent = new Intent(SplashActivity.this, HomeActivity.class);
          // The flag is true only when the device has a Bluetooth adapter (getDefaultAdapter
          // returns null without one), the adapter is off and a beacon prompt is due.
          intent.putExtra("EXTRA_SHOW_BLUETOOTH_ALERT", (bluetoothAdapter != null) && (!bluetoothAdapter.isEnabled()) && (AttendeeApp.isBeaconShownDue()) && (AttendeeApp.isSessionActive()));
          SplashActivity.this.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        }
        else
        {
          intent = new Intent(SplashActivity.this, LoginActivity.class);
          SplashActivity.this.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        }
        // The time zone is checked after the intent is built. With no time zone, sync is switched
        // off for the account and a dialog that cannot be cancelled ends the activity without
        // navigating.
        if (TimeUtils.loadTimeZoneId() == null)
        {
          ContentResolver.setIsSyncable(GenericAccountService.getAccount(), "com.dranovio.csattendee.e685a", 0);
          AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
          builder.setMessage("TimeZone not configured!");
          builder.setCancelable(false);
          builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              dialog.cancel();
              SplashActivity.this.finish();
            }
          });
          builder.create().show();
        }
        else
        {
          // Sync is turned back on for the account before leaving, so a run that disabled it
          // earlier is undone once a time zone exists.
          ContentResolver.setIsSyncable(GenericAccountService.getAccount(), "com.dranovio.csattendee.e685a", 1);
          SplashActivity.this.startActivity(intent);
          SplashActivity.this.finish();
        }
      }
    }
    , getResources().getInteger(R.integer.splash_duration));
  }
  
  @Override
  @SuppressLint({"NewApi"})
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    Log.e("Splash-start:", "" + System.currentTimeMillis());
    setContentView(R.layout.splash_layout);

    this.tracker = AnalyticsHelper.getTracker(this);

    // Runs only when no sync is in progress. The one-time account setup happens while the
    // sync_setup_complete preference is false, and a refresh is then requested with the
    // unauthenticated-webaction flag.
    if (!ContentResolver.isSyncActive(GenericAccountService.getAccount(), "com.dranovio.csattendee.e685a"))
    {
      if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sync_setup_complete", false))
      {
        SyncHelper.setupSyncAccount(this);
      }
      Bundle syncExtras = new Bundle();
      syncExtras.putBoolean("com.dranovio.attendee.EXTRA_SYNC_UNAUTHENTICATED_WEBACTION", true);
      SyncHelper.triggerRefresh(syncExtras);
    }
    Context context = AttendeeApp.getAppContext();
    AnalyticsHelper.sendScreen(AnalyticsHelper.getTracker(context), context.getString(R.string.splash_screen));
    Bundle extras = getIntent().getExtras();
    Uri data = getIntent().getData();
    // Intent extras take priority. The URI is only read when the extras are null or hold neither
    // key. If the stored verification code matches the incoming code, the token is saved and the
    // code becomes "verified". The acknowledgement is recorded, so later links take the "already
    // verified" branch.
    if ((extras != null) && ((extras.containsKey("token")) || (extras.containsKey("verificationCode"))))
    {
      String token = extras.getString("token");
      String verificationCode = extras.getString("verificationCode");
      if ((token != null) && (verificationCode != null) && (!AttendeeApp.hasAckVerification()))
      {
        if ((AttendeeApp.getVerificationCode() != null) && (AttendeeApp.getVerificationCode().equals(verificationCode)))
        {
          AttendeeApp.setToken(token);
          AttendeeApp.setVerificationCode("verified");
          Toast.makeText(getApplicationContext(), getString(R.string.verification_success), Toast.LENGTH_LONG).show();
          AttendeeApp.markAckVerification();
          AnalyticsHelper.sendEvent(this.tracker, getString(R.string.identity_category), getString(R.string.credential_action), getString(R.string.login_type2_label));
        }
        else if ((AttendeeApp.getVerificationCode() != null) && (AttendeeApp.getVerificationCode().equals("verified")))
        {
          Toast.makeText(getApplicationContext(), getString(R.string.verified_already), Toast.LENGTH_LONG).show();
        }
        else
        {
          Toast.makeText(getApplicationContext(), getString(R.string.verification_failed), Toast.LENGTH_LONG).show();
        }
      }
      else if ((token != null) && (verificationCode != null) && (AttendeeApp.hasAckVerification()))
      {
        Toast.makeText(getApplicationContext(), getString(R.string.verified_already), Toast.LENGTH_LONG).show();
      }
      else if ((token == null) || (verificationCode == null))
      {
        Toast.makeText(getApplicationContext(), getString(R.string.verification_failed), Toast.LENGTH_LONG).show();
      }
    }
    else if (data != null)
    {
      // Same rules as the extras branch, reading query parameters named token and
      // verificationCode.
      String queryToken = data.getQueryParameter("token");
      String queryVerificationCode = data.getQueryParameter("verificationCode");
      if ((queryToken != null) && (queryVerificationCode != null) && (!AttendeeApp.hasAckVerification()))
      {
        if ((AttendeeApp.getVerificationCode() != null) && (AttendeeApp.getVerificationCode().equals(queryVerificationCode)))
        {
          AttendeeApp.setToken(queryToken);
          AttendeeApp.setVerificationCode("verified");
          Toast.makeText(getApplicationContext(), getString(R.string.verification_success), Toast.LENGTH_LONG).show();
          AttendeeApp.markAckVerification();
          AnalyticsHelper.sendEvent(this.tracker, getString(R.string.identity_category), getString(R.string.credential_action), getString(R.string.login_type2_label));
        }
        else if ((AttendeeApp.getVerificationCode() != null) && (AttendeeApp.getVerificationCode().equals("verified")))
        {
          Toast.makeText(getApplicationContext(), getString(R.string.verified_already), Toast.LENGTH_LONG).show();
        }
        else
        {
          Toast.makeText(getApplicationContext(), getString(R.string.verification_failed), Toast.LENGTH_LONG).show();
        }
      }
      else if ((queryToken != null) && (queryVerificationCode != null) && (AttendeeApp.hasAckVerification()))
      {
        Toast.makeText(getApplicationContext(), getString(R.string.verified_already), Toast.LENGTH_LONG).show();
      }
      else if ((queryToken == null) || (queryVerificationCode == null))
      {
        Toast.makeText(getApplicationContext(), getString(R.string.verification_failed), Toast.LENGTH_LONG).show();
      }
    }
    // The dialog is built 100 ms later. Its buttons start disabled and are handed to
    // EnableButtonsRunnable, posted after 2000 ms. -1 and -2 are DialogInterface.BUTTON_POSITIVE
    // and BUTTON_NEGATIVE. navigateAfterDelay is not called in this branch.
    if (!EulaHelper.isEulaAccepted(this))
    {
      this.handler.postDelayed(new Runnable() {
        @Override
        public final void run()
        {
          SplashActivity.this.eulaShown = true;
          SplashActivity activity = SplashActivity.this;
          AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.eula_title).setIcon(R.drawable.ic_dialog_info).setMessage(R.string.eula_text).setCancelable(false);
          
          builder.setPositiveButton(R.string.accept, new EulaAcceptListener(activity)).setNegativeButton(R.string.decline, new FinishActivityListener(activity));
          
          EulaHelper.eulaDialog = builder.create();
          EulaHelper.eulaDialog.show();
          Button positiveButton = EulaHelper.eulaDialog.getButton(-1);
          positiveButton.setBackgroundResource(R.drawable.actionbar_item_background);
          positiveButton.setEnabled(false);
          Button negativeButton = EulaHelper.eulaDialog.getButton(-2);
          negativeButton.setBackgroundResource(R.drawable.actionbar_item_background);
          negativeButton.setEnabled(false);
          new Handler().postDelayed(new EnableButtonsRunnable(activity, positiveButton, negativeButton), 2000L);
        }
      }
      , 100L);
    }
    else
    {
      // The shared static dialog reference is cleared before navigation is scheduled.
      EulaHelper.eulaDialog = null;
      navigateAfterDelay();
    }
    // The background work runs whether or not the EULA is accepted. The attendee uid is checked
    // again before ModuleConfigSync, so if it becomes set in the meantime that sync is skipped.
    // Dashboard and sponsor loads always run, in this order.
    if (TimeUtils.loadTimeZoneId() != null)
    {
      // Runs on a background thread
      new Thread(new Runnable() {
        @Override
        public final void run()
        {
          if (TextUtils.isEmpty(AttendeeApp.getAttendeeUid()))
            new ShowInfoAction().sendSync();
          DashboardManager.getInstance().load();
          if (TextUtils.isEmpty(AttendeeApp.getAttendeeUid()))
            new ModuleConfigSync().sendSync();
          SponsorManager.getInstance().loadSponsors();
        }
      }).start();
    }
  }

  @Override
  protected void onDestroy()
  {
    // Paired with the start timestamp logged in onCreate, to measure how long the splash lasts.
    Log.e("Splash-stop:", "" + System.currentTimeMillis());
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Only the home item leaves the switch; it navigates up and reports the item as handled.
    switch (item.getItemId())
    {
    default:
      return super.onOptionsItemSelected(item);
    case android.R.id.home:
    }
    android.support.v4.app.NavUtils.navigateUpFromSameTask(this);
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }
}
