package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class ExhibitorsTest {

    @Test
    public void myExhibitorsListsTheSyncedExhibitorsAndOpensOne() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("myexhibitors");
        TestDevice.idleUntil(() -> ((RecyclerView) home.findViewById(R.id.exhibitorsList)).getChildCount() > 0);
        RecyclerView list = home.findViewById(R.id.exhibitorsList);
        assertEquals(3, list.getAdapter().getItemCount());
        List<String> texts = HomeMenu.texts(list.getChildAt(0));
        // The featured exhibitor comes first, under the featured label.
        assertTrue(texts.toString(), texts.contains("Acme Tools") && texts.contains("Booth : 101"));
        assertTrue(texts.toString(), texts.contains(home.getString(R.string.featured_exhibitor)));

        list.getChildAt(0).findViewById(R.id.exihibitorCardLayout).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ExhibitorInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("e1", next.getStringExtra("uid"));
    }
}
