package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class ExhibitorDetailsTest {

    @Test
    public void detailsShowTheExhibitorAndOpenItsPressReleases() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        // As the exhibitor list opens it.
        Intent open = new Intent(TestDevice.prepare(), ExhibitorInfoActivity.class).putExtra("uid", "e1");
        ExhibitorInfoActivity info = Robolectric.buildActivity(ExhibitorInfoActivity.class, open).setup().get();
        TestDevice.idleUntil(() -> HomeMenu.texts(info.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Acme Tools", "Claw Hammer")));
        List<String> texts = HomeMenu.texts(info.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("555-0101") && texts.contains("Booth 101"));
        // Its product from the showcase.
        assertTrue(texts.toString(), texts.contains("Claw Hammer"));

        info.findViewById(R.id.view_pressrelease_button).performClick();
        Intent press = shadowOf(info).getNextStartedActivity();
        assertEquals(ViewPressReleaseActivity.class.getName(), press.getComponent().getClassName());
        assertEquals("e1", press.getStringExtra("uid"));
        ViewPressReleaseActivity releases = Robolectric.buildActivity(ViewPressReleaseActivity.class, press).setup().get();
        TestDevice.idleUntil(() -> ((ListView) releases.findViewById(R.id.press_release_list_view)).getChildCount() > 0);
        assertTrue(HomeMenu.texts(releases.findViewById(R.id.press_release_list_view)).contains("Acme launches a hammer"));
    }
}
