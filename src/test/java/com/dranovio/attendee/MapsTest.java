package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import android.widget.ListView;

import com.dranovio.attendee.fragments.MapsListFragment;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    @Test
    public void boothMapOpensFromTheListWithItsImageAndBooths() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("maps");
        ListView list = (ListView) home.findViewById(R.id.maps_list_view);
        TestDevice.idleUntil(() -> list.getChildCount() > 1);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Hall A", open.getStringExtra("MAP_NAME"));
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, open).setup().get();
        TestDevice.idleUntil(() -> ((ListView) maps.findViewById(R.id.maps_booth_list)).getChildCount() > 1);
        assertEquals(Arrays.asList("Acme Tools", "Bolt Supply"), HomeMenu.texts(maps.findViewById(R.id.maps_booth_list)));
        // The map image served for the hall.
        TestDevice.idleUntil(() -> ((ImageView) maps.findViewById(R.id.maps_image_view)).getDrawable() != null);
        assertNotNull(((ImageView) maps.findViewById(R.id.maps_image_view)).getDrawable());
    }

    @Test
    public void exhibitorLocateOpensTheMapWithItsBoothFirst() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        Intent exhibitor = new Intent(TestDevice.prepare(), ExhibitorInfoActivity.class).putExtra("uid", "e2");
        ExhibitorInfoActivity info = Robolectric.buildActivity(ExhibitorInfoActivity.class, exhibitor).setup().get();
        TestDevice.idleUntil(() -> HomeMenu.texts(info.getWindow().getDecorView()).contains("Bolt Supply"));
        HomeMenu.click(info.getWindow().getDecorView(), "\n" + info.getString(R.string.location_label));
        Intent open = shadowOf(info).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("e2", open.getStringExtra("MAPS_LOCATE_ORG_ID"));
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, open).setup().get();
        TestDevice.idleUntil(() -> ((ListView) maps.findViewById(R.id.maps_booth_list)).getChildCount() > 1);
        assertEquals(Arrays.asList("\u25B6 Bolt Supply", "Acme Tools"), HomeMenu.texts(maps.findViewById(R.id.maps_booth_list)));
    }
}
