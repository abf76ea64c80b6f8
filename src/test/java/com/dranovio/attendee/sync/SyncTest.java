/*
 * Runs sync passes the way the app starts them. SplashActivity or SyncHelper records a sync
 * request, and runRequestedSync hands its extras to AttendeeSyncAdapter, as SyncService would. The
 * tests check the tables that each pass fills, send dirty rows and expect the server's answer
 * back, use delta update ids, and load static maps and social links. The last tests feed WebAction
 * subclasses a response stream directly through responseOf and check that a cut-off response is
 * reported as failed. Each test calls startApp first, which sets the app field that column and
 * runRequestedSync read.
 */
package com.dranovio.attendee.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.SocialMediaManager;
import com.dranovio.attendee.SplashActivity;
import com.dranovio.attendee.StaticMapsManager;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.model2.JsonWebServiceDao;
import com.dranovio.attendee.sync2.A2ARegistrantsDeltaWebAction;
import com.dranovio.attendee.sync2.ModuleConfigSync;
import com.dranovio.attendee.sync2.NpsSyncer;
import com.dranovio.attendee.sync2.SessionSyncAction;
import com.dranovio.attendee.sync2.SetUserCoordinatesAction;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Sync passes as the app starts them: SplashActivity requests a sync through the ContentResolver,
 * and the adapter runs it the way SyncService hands it the request.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private static final String AUTHORITY = "com.dranovio.csattendee.e685a";

    private Application app;

    /**
     * Queries one column with an optional selection and sorts by that column, so the expected
     * lists below are in string order.
     */
    private List<String> column(String table, String column, String selection) {
        Cursor c = app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/" + table),
                new String[]{column}, selection, null, column);
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    /** Runs the sync that the app last requested, as the framework hands it to the adapter. */
    private void runRequestedSync() {
        Account account = GenericAccountService.getAccount();
        // These are the extras of the latest recorded request, so each call runs whatever the app
        // asked for last.
        Bundle extras = ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras;
        new AttendeeSyncAdapter(app).onPerformSync(account, extras, AUTHORITY, null, new SyncResult());
    }

    private void startApp() {
        app = TestDevice.prepare();
        // Setting up the splash screen records the first sync request, with the unauthenticated
        // flag set.
        Robolectric.buildActivity(SplashActivity.class).setup();
    }

    @Test
    public void splashSyncFillsTablesFromTheEventService() {
        startApp();
        Bundle extras = ShadowContentResolver.getStatus(GenericAccountService.getAccount(), AUTHORITY).syncExtras;
        assertTrue(extras.getBoolean("com.dranovio.attendee.EXTRA_SYNC_UNAUTHENTICATED_WEBACTION"));

        runRequestedSync();

        // Every table the unauthenticated pass fills is checked, each listed in sorted order.
        assertEquals("[Fastener Workshop, Opening Keynote, Retail Trends, Rivet Bonding Lab, Sealant Curing Q&A, Tool Safety Basics]", column("session", "name", null).toString());
        assertEquals("[Hopper, Ortega]", column("speaker", "lastName", null).toString());
        assertEquals("[Acme Tools, Bolt Supply, Gomez Hardware]", column("exhibitor", "name", null).toString());
        assertEquals("[Claw Hammer, Drywall Anchor]", column("product", "name", null).toString());
        assertEquals("[Expo 2027]", column("show", "name", null).toString());
        assertEquals("[Keynote moved, Welcome]", column("broadcast_message", "subject", null).toString());
        // After a complete pass the runner's current status is STATUS_DONE.
        assertEquals(com.dranovio.attendee.sync2.WebServiceBase.STATUS_DONE, WebActionRunner.getCurrentStatus());
    }

    @Test
    public void signedInPassSendsTheAttendeesRatingAndTakesItBack() {
        startApp();
        runRequestedSync();
        TestDevice.signIn("Lee", "500101");
        assertTrue(AttendeeApp.isLoggedIn());
        // The session screen stores a rating as a dirty row for the next pass to send.
        android.content.ContentValues rating = new android.content.ContentValues();
        rating.put("session_uid", "s1");
        rating.put("rating", 4);
        rating.put("dirty", 1);
        // The row is stored with dirty set to 1 so that the next authenticated pass sends it.
        app.getContentResolver().insert(Uri.parse("content://" + AUTHORITY + "/session_rating"), rating);

        Bundle bundle = new Bundle();
        bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_AUTHENTICATED_WEBACTION", true);
        // triggerRefresh records a new request with the authenticated flag, and runRequestedSync
        // then runs exactly that request.
        com.dranovio.attendee.util.SyncHelper.triggerRefresh(bundle);
        runRequestedSync();

        // The sent rating comes back clean, with dirty 0, and the session is marked rated from the
        // server's answer.
        assertEquals("[0]", column("session_rating", "dirty", "session_uid='s1'").toString());
        assertEquals("[1]", column("session", "isRateAdded", "uid='s1'").toString());
    }

    @Test
    public void flagsSetOnOneDeviceReachTheNext() {
        startApp();
        runRequestedSync();
        // Patel: the stand-in keeps his flags, and no other test reads his exhibitors or game.
        TestDevice.signIn("Patel", "500102");
        // The exhibitor screen marks an exhibitor as one of mine, and a booth-hunt scan adds a
        // session to the game, each as a dirty row for the next pass to send.
        android.content.ContentValues mine = new android.content.ContentValues();
        mine.put("mine", 1);
        mine.put("dirty", 1);
        // The exhibitor and the session are both changed with dirty set to 1, so the authenticated
        // actions send them.
        app.getContentResolver().update(Uri.parse("content://" + AUTHORITY + "/exhibitor"), mine, "uid='e2'", null);
        android.content.ContentValues scanned = new android.content.ContentValues();
        scanned.put("isGamificationAdded", 1);
        scanned.put("dirty", 1);
        app.getContentResolver().update(Uri.parse("content://" + AUTHORITY + "/session"), scanned, "uid='s1'", null);
        // The authenticated actions run directly on the runner, without a sync request.
        WebActionRunner.getInstance().runAuthenticatedActions();

        TestDevice.anotherDevice();
        TestDevice.signIn("Patel", "500102");
        // On the second device, signing in again and running the unauthenticated actions is enough
        // for both flags to come back from the server.
        WebActionRunner.getInstance().runUnauthenticatedActions();
        assertEquals("[1]", column("exhibitor", "mine", "uid='e2'").toString());
        assertEquals("[1]", column("session", "isGamificationAdded", "uid='s1'").toString());
    }

    @Test
    public void deltaSyncAsksOnlyForChangesSinceTheLastUpdateId() {
        startApp();
        runRequestedSync();
        // The local delete is not sent anywhere, so only a full resync brings s3 back.
        app.getContentResolver().delete(Uri.parse("content://" + AUTHORITY + "/session"), "uid='s3'", null);

        // This pass asks only for changes since the stored update id; s3 has not changed, so it
        // stays missing.
        runRequestedSync();
        assertEquals("[s1, s2, s70, s71, s72]", column("session", "uid", null).toString());

        // A new app version asks for everything again.
        AttendeeApp.setNeedsUpdate(true);
        // With the update flag set, the pass asks for everything again, and s3 is restored.
        runRequestedSync();
        assertEquals("[s1, s2, s3, s70, s71, s72]", column("session", "uid", null).toString());
    }

    @Test
    public void staticDataSyncLoadsMapsAndSocialMedia() {
        startApp();
        // The links are cleared first, so a non-empty list shows that this run loaded them.
        SocialMediaManager.getInstance().links.clear();
        // The static data loads off the test thread, so the loop waits up to 10 seconds, checking
        // every 50 ms until both the maps and the links are in; an interrupt ends the wait early.
        WebActionRunner.syncStaticData();
        long until = System.currentTimeMillis() + 10000;
        while (!(StaticMapsManager.loaded && !SocialMediaManager.getInstance().links.isEmpty())
                && System.currentTimeMillis() < until) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertEquals("[Hall A]", StaticMapsManager.getInstance().getMapNames().toString());
        assertEquals("twitter", SocialMediaManager.getInstance().links.get(0).name);
    }

    /** A response stream: one that breaks off part way, or a whole one. */
    public static JsonWebServiceDao.ResponseHolder responseOf(String json) throws Exception {
        // ResponseHolder is an inner class and needs a JsonWebServiceDao instance; its stream
        // holds the UTF-8 bytes of the text, whole or cut short.
        JsonWebServiceDao.ResponseHolder holder = new JsonWebServiceDao().new ResponseHolder();
        holder.stream = new ByteArrayInputStream(json.getBytes("UTF-8"));
        return holder;
    }

    @Test
    public void aModuleDisplayFieldIsStoredWhateverTheOrderOfItsKeys() throws Exception {
        startApp();
        // In the display field, uid and fieldName come after label and sequence, and the row must
        // still be stored under its own uid and its module's configUid.
        new ModuleConfigSync().onResult(responseOf("{\"success\": 1, \"modules\": [{\"adds\": [{\"uid\": \"m9\", \"name\": \"LIST\","
                + " \"displayValues\": {\"adds\": {\"Both\": [{\"label\": \"Badge\", \"sequence\": 9, \"uid\": \"d9\", \"fieldName\": \"badge\"}]}}}]}]}"));
        assertEquals("[Badge]", column("user_display_config", "label", "uid='d9' AND configUid='m9'").toString());
    }

    @Test
    public void aResponseCutOffPartWayIsReportedAsFailed() throws Exception {
        startApp();
        SessionSyncAction sessions = new SessionSyncAction();
        // Each truncated body ends inside an object, and the test expects every action, whatever
        // its kind of response, to report failure.
        sessions.onResult(responseOf("{\"updateId\": 7, \"sessions\": [{\"adds\": [{\"uid\": \"s9\", \"name\": \"Late Talk\","));
        assertFalse(sessions.isSuccessful());
        NpsSyncer products = new NpsSyncer();
        products.onResult(responseOf("{\"nps\": [{\"showCode\": \"\", \"adds\": [{\"uid\": \"pd9\","));
        assertFalse(products.isSuccessful());
        SetUserCoordinatesAction coordinates = new SetUserCoordinatesAction();
        coordinates.onResult(responseOf("{\"success\": 1,"));
        assertFalse(coordinates.isSuccessful());
        A2ARegistrantsDeltaWebAction registrants = new A2ARegistrantsDeltaWebAction();
        registrants.onResult(responseOf("{\"updateId\": 7, \"registrants\": [{\"eventId\": \"685\","));
        assertFalse(registrants.isSuccessful());
        // The updateId of 7 from the cut response must not be saved, or the next delta pass would
        // skip the registrants it never received.
        assertFalse("7".equals(new A2ARegistrantsDeltaWebAction().loadLastUpdateId()));
    }
}
