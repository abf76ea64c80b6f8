package com.dranovio.attendee;

import static org.junit.Assert.assertTrue;

import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class, qualifiers = "h2000dp")
public class ExhibitorsTest {

    @Test
    public void myExhibitorsListsTheSyncedExhibitors() {
        TestDevice.prepare();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("myexhibitors");
        System.out.println("FRAGS " + home.getSupportFragmentManager().getFragments());
        android.database.Cursor c = home.getContentResolver().query(com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract.CONTENT_URI, null, null, null, null);
        System.out.println("EXH " + c.getCount() + " " + android.database.DatabaseUtils.dumpCursorToString(c));
        for (int i = 0; i < 10; i++) { TestDevice.idle(); try { Thread.sleep(200); } catch (Exception e) { } }
        android.support.v7.widget.RecyclerView rv = home.findViewById(R.id.exhibitorsList);
        System.out.println("RV " + rv.getAdapter().getItemCount() + " vis " + rv.getVisibility() + " children " + rv.getChildCount() + " h " + rv.getHeight());
        List<String> texts = HomeMenu.texts(home.findViewById(R.id.frameLayoutContainer));
        System.out.println("TEXTS " + texts);
        assertTrue(texts.toString(), texts.contains("Acme tools"));
    }
}
