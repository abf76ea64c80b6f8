/*
 * Checks how CaptureActivity reacts to three kinds of scanned code: an exhibitor's booth code, a
 * session code and an attendee's badge code. Each test signs in and opens the scanner with extras
 * that pick the scanning mode. It then feeds codes straight to onResult and reads the dialog the
 * scanner shows, the row it writes or the activity it starts. Codes carry the event prefix CSI685,
 * and codes with CSI999 check that another event's codes are turned away.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The scanner's camera and barcode detector can't run here; these tests hand CaptureActivity the
 * scanned value as its detector does (onResult).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class ScanCodesTest {

    @Before
    public void signInAndSync() {
        // Runs before each test: a fresh device, signed in as Lee with number 500101, with the
        // unauthenticated actions run once so their results are in place before any scan.
        TestDevice.prepare();
        TestDevice.signIn("Lee", "500101");
        WebActionRunner.getInstance().runUnauthenticatedActions();
    }

    private static CaptureActivity scanner(Intent extras) {
        // The beep sound loads as on a device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Intent intent = new Intent(TestDevice.prepare(), CaptureActivity.class).putExtra("HOME_TITLE", "Scan");
        // The caller's extras join HOME_TITLE. An empty Intent adds none, which is the mode the
        // booth test scans in.
        intent.putExtras(extras);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // Idling lets the work that setup() posted finish, so onResult meets a settled activity.
        TestDevice.idle();
        return capture;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void boothCodeAddsTheExhibitorAndOpensIt() {
        CaptureActivity capture = scanner(new Intent());
        // Fields are split by "|": the prefix, the exhibitor's name, two more fields and the uid
        // e2 that the query below looks up.
        capture.onResult("CSI685|Bolt Supply|205||e2");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(dialog), message(dialog).contains("Bolt Supply"));
        // Confirming adds the exhibitor: its row gets mine = 1 and matchType "Q", and
        // ExhibitorInfoActivity opens for uid e2.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        Cursor row = capture.getContentResolver().query(AttendeeContract.ExhibitorContract.CONTENT_URI, null, "uid=?", new String[] {"e2"}, null);
        row.moveToFirst();
        assertEquals(1, row.getInt(row.getColumnIndex("mine")));
        assertEquals("Q", row.getString(row.getColumnIndex("matchType")));
        row.close();
        Intent next = shadowOf(capture).getNextStartedActivity();
        assertEquals(ExhibitorInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("e2", next.getStringExtra("uid"));
    }

    @Test
    public void sessionCodeOpensTheSessionOfThisEventOnly() {
        CaptureActivity capture = scanner(new Intent().putExtra("scan_session", true));
        capture.onResult("CSI685~Keynote~s1");
        Intent next = shadowOf(capture).getNextStartedActivity();
        assertEquals(EventInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("s1", next.getStringExtra("session_uid"));

        // The name and uid s1 are the same but the prefix is CSI999, so only the event differs,
        // and the scan is refused.
        capture.onResult("CSI999~Keynote~s1");
        assertEquals(capture.getString(R.string.invalid_scan_message), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void badgeCodesOfAnotherEventOrOfOneselfAreRefused() {
        CaptureActivity capture = scanner(new Intent().putExtra("CAME_FROM_ATTENDEE_LIST", true));
        capture.onResult("CSI999|500102");
        assertEquals(capture.getString(R.string.invalid_scan_message), message(ShadowAlertDialog.getLatestAlertDialog()));

        // 500101 is the number this device signed in with, so the scan gives the same-attendee
        // message rather than the invalid one.
        capture.onResult("CSI685|500101");
        assertEquals(capture.getString(R.string.same_attendee_scan_message), message(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
