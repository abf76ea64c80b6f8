package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: the attendee community directory, connections and profile. */
@RunWith(RobolectricTestRunner.class)
public class AttendeeCommunityTest {

    @Test
    public void directoryListsAttendees() throws Exception {
        Application app = TestDevice.prepare();
        TestDevice.signIn("Lee", "500101");
        System.out.println("SYNC " + WebActionRunner.getInstance().runUnauthenticatedActions());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = HomeMenu.open("appcommunity");
        for (int i = 0; i < 20; i++) { TestDevice.idle(); Thread.sleep(200); }
        for (android.net.Uri u : new android.net.Uri[]{com.dranovio.attendee.provider.AttendeeContract.UserDisplayConfigContract.CONTENT_URI, com.dranovio.attendee.provider.AttendeeContract.UserConfigContract.CONTENT_URI}) {
            android.database.Cursor d = app.getContentResolver().query(u, null, null, null, null);
            System.out.println("CFG " + u + " " + android.database.DatabaseUtils.dumpCursorToString(d));
        }
        System.out.println("FRAG " + home.getSupportFragmentManager().getFragments());
        android.database.Cursor c = app.getContentResolver().query(com.dranovio.attendee.provider.AttendeeContract.AttendeeDataContract.CONTENT_URI, null, null, null, null);
        System.out.println("ATT " + (c == null ? null : c.getCount()));
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) System.out.println("CHILD " + f + " " + f.getChildFragmentManager().getFragments());
        System.out.println("TEXTS " + HomeMenu.texts(home.findViewById(R.id.frameLayoutContainer)));
    }
}
