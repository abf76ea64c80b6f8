package com.dranovio.attendee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.EditText;

import com.dranovio.csattendee.e685a.R;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device the tests run the app on. The event web service stand-in runs on this machine
 * (EventServiceListener; the URLs of res/values/config.xml point at it); the app starts as
 * TestAttendeeApp.
 */
public final class TestDevice {

    private TestDevice() {
    }

    /**
     * Readies the device for one test. As on a device, binding MessengerService creates it and
     * hands its binder to the caller.
     */
    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        MessengerService messengerService = Robolectric.buildService(MessengerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, MessengerService.class),
                messengerService.onBind(null));
        resetAttendeeListDownload(app);
        resetFeeds();
        if (app != mapsApp) {
            mapsApp = app;
            newInstance(com.dranovio.attendee.ui.helpers.BlockDataSource.class);
            newInstance(com.dranovio.attendee.ui.helpers.RoutingManager.class);
        }
        return app;
    }

    private static Application mapsApp;

    /**
     * Another device, on which the app has not been signed in: the device's app data are emptied
     * as a new install has them (the provider's own deleteAllTables, every settings file cleared),
     * and the device readied as for a test. The home screens of the device before are stopped, so
     * they no longer reload.
     */
    public static Application anotherDevice() {
        Application app = RuntimeEnvironment.getApplication();
        for (org.robolectric.android.controller.ActivityController<HomeActivity> home : HomeMenu.started) {
            if (home.get().getApplication() == app) {
                home.pause().stop();
            }
        }
        HomeMenu.started.clear();
        app.getContentResolver().call(com.dranovio.attendee.provider.AttendeeContract.BASE_URI, "deleteAllTables", null, null);
        for (String settings : new java.io.File(app.getDataDir(), "shared_prefs").list()) {
            app.getSharedPreferences(settings.replace(".xml", ""), 0).edit().clear().commit();
        }
        return prepare();
    }

    /**
     * A new process, once per app: a singleton holding the maps' booths or routers, which a sync
     * fills, starts afresh.
     */
    private static void newInstance(Class<?> singleton) {
        try {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A new process on the device: the attendee list download, whose state AttendeeListDbUpdater
     * keeps in statics that outlive one test here, starts afresh in this app's files.
     */
    private static void resetAttendeeListDownload(Application app) {
        com.dranovio.attendee.util.AttendeeListDbUpdater.dbFile = new java.io.File(app.getFilesDir(), "CSAttendeeList.db");
        try {
            Field last = com.dranovio.attendee.util.AttendeeListDbUpdater.class.getDeclaredField("lastDownloadTime");
            last.setAccessible(true);
            last.setLong(null, 0);
            Field downloading = com.dranovio.attendee.util.AttendeeListDbUpdater.class.getDeclaredField("downloading");
            downloading.setAccessible(true);
            downloading.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A new process: FeedsManager, a singleton whose count of fetches under way would otherwise
     * carry over from a test whose fetches were still running, starts afresh.
     */
    private static void resetFeeds() {
        try {
            Field instance = com.dranovio.attendee.util.FeedsManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what the main looper has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds (web actions run on AsyncTask threads and
     * post back), at most 20 s.
     */
    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /**
     * Installs Google Play services and the Play Store as a device has them: current versions,
     * both signed with Google's release certificate as the Play services library knows it, so
     * GooglePlayServicesUtil.isGooglePlayServicesAvailable answers SUCCESS.
     */
    public static void installPlayServices() {
        Signature google = new Signature(googleCertificate());
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] {google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** Google's release certificate, the first that the library's GoogleSignatureVerifier accepts. */
    private static byte[] googleCertificate() {
        try {
            Field certificates = Class.forName("com.google.android.gms.common.zzd").getDeclaredField("zzbg");
            certificates.setAccessible(true);
            Object first = ((Object[]) certificates.get(null))[0];
            Method bytes = Class.forName("com.google.android.gms.common.GoogleCertificates$CertData").getDeclaredMethod("getBytes");
            bytes.setAccessible(true);
            return (byte[]) bytes.invoke(first);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Adds the session to the signed-in attendee's schedule, as SessionAdditionFragment sends the change. */
    public static void addToSchedule(String sessionUid) {
        com.dranovio.attendee.sync2.SetSessionFlags add = new com.dranovio.attendee.sync2.SetSessionFlags();
        add.dirtyCursors.add(prepare().getContentResolver().query(com.dranovio.attendee.provider.AttendeeContract.SessionContract.buildUidUri(sessionUid),
                com.dranovio.attendee.provider.AttendeeContract.SessionContract.PROJECTION, null, null, null));
        add.mine = true;
        add.sendSync();
    }

    /**
     * Signs an attendee in as a user does: the login screen, "login by last name", last name and
     * registration number, the login button; LoginAction asks the event web service stand-in.
     * Returns the login screen (HomeActivity is its next started activity on success).
     */
    public static LoginActivity signIn(String lastName, String registrationNumber) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        login.findViewById(R.id.login_by_lastname_button).performClick();
        idle();
        ((EditText) login.findViewById(R.id.login_edittext_1)).setText(lastName);
        ((EditText) login.findViewById(R.id.login_edittext_2)).setText(registrationNumber);
        login.findViewById(R.id.login_button).performClick();
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null
                || org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        return login;
    }
}
