/*
 * Checks the update check that each sync pass makes and the notice that the screen in front shows.
 * answer passes a versionTrack text to UpdateCheckWebAction.onResult with no network call, and
 * idles so the dialog can appear. A notice shows only when a newer version is listed, and once its
 * neutral button is pressed, a later newer version shows no new dialog.
 */
package com.dranovio.attendee.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.widget.TextView;

import com.dranovio.attendee.SettingsActivity;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The update check of each sync pass and the notice that the screen in front shows. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest {

    /** versionTrack.properties as the update server answers it. */
    private static void answer(String versionTrack) {
        // The text becomes the response stream, read in the platform's default charset.
        JsonWebServiceDao.ResponseHolder holder = new JsonWebServiceDao().new ResponseHolder();
        holder.stream = new ByteArrayInputStream(versionTrack.getBytes());
        new UpdateCheckWebAction().onResult(holder);
        TestDevice.idle();
    }

    @Test
    public void theServiceListsThisVersionSoNoNoticeShows() {
        TestDevice.prepare();
        // A resumed screen is needed, because the notice is shown on the screen in front.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        UpdateCheckWebAction check = new UpdateCheckWebAction();
        check.sendSync();
        TestDevice.idle();
        assertEquals(true, check.isSuccessful());
        // When the service lists the running version, no dialog is ever shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewerVersionShowsTheNoticeUntilItIsTurnedOff() {
        TestDevice.prepare();
        Robolectric.buildActivity(SettingsActivity.class).setup();

        // The answer lists a higher version than the running one, so the notice opens.
        answer("685_version=1.1\n");
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A new version of this app is available.",
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        // The neutral button turns the notice off.
        notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestDevice.idle();

        answer("685_version=1.2\n");
        // The latest dialog is still the first one, so even a newer version does not bring the
        // notice back.
        assertSame(notice, ShadowDialog.getLatestDialog());
    }
}
