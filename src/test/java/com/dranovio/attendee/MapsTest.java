package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.dranovio.attendee.fragments.MapsListFragment;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class MapsTest {

    @Test
    public void mapsMenuListsTheStaticAndTheBoothMaps() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("maps");
        TestDevice.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContainer) instanceof MapsListFragment
                && ((ListView) home.findViewById(R.id.maps_list_view)).getChildCount() > 0);
        // The static map of static_maps.json, then the booth map synced for routing.
        assertEquals(Arrays.asList("Hall A", "Hall A"), HomeMenu.texts(home.findViewById(R.id.maps_list_view)));
    }
}
