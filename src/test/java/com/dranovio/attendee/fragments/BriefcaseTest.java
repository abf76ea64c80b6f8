/*
 * Tests My Briefcase's CSV export. Baker signs in and session s1 goes on the schedule. Exhibitor
 * e1 is added from its info screen by confirming the dialog. Then My Briefcase is opened, both the
 * sessions and exhibitors sections are selected, and share is pressed. The test waits for a
 * chooser intent, drops any other started activity on the way, and reads the file named by the
 * wrapped send intent's EXTRA_STREAM to check the session title and the exhibitor row.
 */
package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.dranovio.attendee.ExhibitorInfoActivity;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.SyncStateShadow;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J21: My Briefcase exports the attendee's sessions and exhibitors to MyBriefCase.csv and shares the file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class BriefcaseTest {

    @Test
    public void briefcaseExportsMySessionsAndSharesTheCsv() throws Exception {
        TestDevice.prepare();
        TestDevice.signIn("Baker", "500104");
        // Runs the queued unauthenticated web actions before addToSchedule, whose provider query
        // for session s1 follows.
        WebActionRunner.getInstance().runUnauthenticatedActions();
        TestDevice.addToSchedule("s1");
        // Acme Tools added to my exhibitors from its page, never visited.
        Intent acme = new Intent(TestDevice.prepare(), ExhibitorInfoActivity.class).putExtra("uid", "e1");
        ExhibitorInfoActivity info = Robolectric.buildActivity(ExhibitorInfoActivity.class, acme).setup().get();
        // Clicking the second toolbar button before it has a listener would do nothing, so the
        // test polls until one is set.
        TestDevice.idleUntil(() -> info.findViewById(R.id.toolbar_second_action_btn).hasOnClickListeners());
        info.findViewById(R.id.toolbar_second_action_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The added-exhibitor toast marks the end of the add started by the dialog's positive
        // button.
        TestDevice.idleUntil(() -> info.getString(R.string.toast_exhibitor_added).equals(ShadowToast.getTextOfLatestToast()));

        HomeActivity home = HomeMenu.open("myBriefcase");
        // a device with its shared storage mounted, whose user allows the app to write there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The export writes MyBriefCase.csv to shared storage, so storage is mounted and write
        // permission granted before any click.
        shadowOf(TestDevice.prepare()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestDevice.idleUntil(() -> home.findViewById(R.id.my_session_layout) != null);
        home.findViewById(R.id.my_session_layout).performClick();
        home.findViewById(R.id.my_exhibitor_layout).performClick();
        home.findViewById(R.id.breifcase_share_btn).performClick();
        // Any started activity that is not a chooser is taken off the queue and polling goes on.
        // The wait ends only when the next started activity is the chooser.
        TestDevice.idleUntil(() -> {
            Intent next = shadowOf(home).peekNextStartedActivity();
            if (next != null && !Intent.ACTION_CHOOSER.equals(next.getAction())) {
                shadowOf(home).getNextStartedActivity();
                return false;
            }
            return next != null;
        });

        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The chooser wraps the real share intent in its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream URI's path is a local file, read whole as UTF-8.
        String csv = new String(Files.readAllBytes(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()), StandardCharsets.UTF_8);
        // Opening Keynote is the title of session s1, added to the schedule above.
        assertTrue(csv, csv.contains("Opening Keynote"));
        // Type, Name, Notes, Visited: a blank Visited cell, not a 1970 date. Then its literature and its videos.
        assertTrue(csv, csv.contains("\"Exhibitor\",\"Acme Tools\",\" \",\"\",\"https://localhost:18443/resources/685/docs/catalog.html\n\","
                + "\"https://localhost:18443/resources/685/videos/demo.html\n\""));
    }
}
