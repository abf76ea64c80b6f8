package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.SyncStateShadow;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class GamificationTest {

    @Test
    public void gamificationListsTheGameBooths() {
        TestDevice.prepare();
        TestDevice.signIn("Lee", "500101");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.start();
        // As the gamification menu item shows it.
        GamificationFragment game = new GamificationFragment();
        Bundle args = new Bundle();
        args.putString("DISPLAY_NAME", "Booth Hunt");
        game.setArguments(args);
        home.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutContainer, game).commitAllowingStateLoss();
        TestDevice.idle();
        TestDevice.idleUntil(() -> ((RecyclerView) game.getView().findViewById(R.id.gamification_booths_recyclerview)).getChildCount() > 0);
        List<String> texts = HomeMenu.texts(game.getView().findViewById(R.id.gamification_booths_recyclerview));
        assertTrue(texts.toString(), texts.contains("Bolt Supply"));
    }
}
