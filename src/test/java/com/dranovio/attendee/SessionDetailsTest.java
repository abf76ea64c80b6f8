package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class SessionDetailsTest {

    @Test
    public void sessionDetailsShowSyncedSession() throws Exception {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        EventInfoActivity info = Robolectric.buildActivity(EventInfoActivity.class,
                new Intent().putExtra("session_uid", "s1")).setup().get();
        for (int i = 0; i < 8; i++) { TestDevice.idle(); Thread.sleep(300); }
        RecyclerView list = info.findViewById(R.id.event_info_recycler_view);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < 4; i++) { TestDevice.idle(); Thread.sleep(300); }
        System.out.println("CHILDREN " + list.getChildCount() + " " + list.isShown() + " " + list.getHeight());
        System.out.println("ITEMS " + list.getAdapter().getItemCount());
        System.out.println("TEXTS " + HomeMenu.texts(list));
    }
}
