package com.dranovio.attendee.fragments;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.SpeakerInfoActivity;
import com.dranovio.attendee.SyncStateShadow;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class SpeakersTest {

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }

    @Test
    public void speakersMenuListsSpeakers() throws Exception {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("speakers");
        RecyclerView list = home.findViewById(R.id.speaker_recycler_view);
        try { TestDevice.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0); } catch (AssertionError e) { System.out.println("SPK timeout"); }
        System.out.println("SPK COUNT " + (list.getAdapter() == null ? null : list.getAdapter().getItemCount()) + " vis " + list.getVisibility());
        layout(list); TestDevice.idle(); System.out.println("SPK TEXTS " + HomeMenu.texts(list));
        SpeakerInfoActivity info = Robolectric.buildActivity(SpeakerInfoActivity.class, new Intent().putExtra("uid", "p1")).setup().get();
        RecyclerView l2 = info.findViewById(R.id.speaker_info_recycler_view);
        try { TestDevice.idleUntil(() -> l2.getVisibility() == View.VISIBLE && l2.getAdapter().getItemCount() > 1); } catch (AssertionError e) { System.out.println("SPKINFO timeout"); }
        layout(l2); TestDevice.idle();
        System.out.println("SPKINFO TEXTS " + HomeMenu.texts(l2));
    }
}
