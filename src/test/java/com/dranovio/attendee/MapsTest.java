/*
 * Tests the maps screens: the list of booth and static maps, a booth map with its booth list and
 * image, locating an exhibitor's booth, routing between two booths, and the list shown offline.
 * The online tests first run the unauthenticated actions so booth maps and exhibitors are synced.
 * Each test then uses idleUntil to wait for its asynchronously filled lists before asserting on
 * their texts.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import android.widget.ListView;

import com.dranovio.attendee.fragments.MapsListFragment;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.attendee.ui.helpers.RoutingManager;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class MapsTest {

    @Test
    public void mapsMenuListsTheStaticAndTheBoothMaps() {
        TestDevice.prepare();
        // Syncs first so the booth map exists when the list loads.
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("maps");
        // Waits for both the fragment swap, which comes after the drawer closes, and the rows.
        TestDevice.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContainer) instanceof MapsListFragment
                && ((ListView) home.findViewById(R.id.maps_list_view)).getChildCount() > 0);
        // The booth map synced for routing, then the static map of static_maps.json.
        assertEquals(Arrays.asList("Hall B", "Hall A"), HomeMenu.texts(home.findViewById(R.id.maps_list_view)));
    }

    @Test
    public void boothMapOpensFromTheListWithItsImageAndBooths() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("maps");
        ListView list = (ListView) home.findViewById(R.id.maps_list_view);
        // More than one row ensures the list has loaded fully before row 0 is clicked.
        TestDevice.idleUntil(() -> list.getChildCount() > 1);
        // Row 0 is Hall B, the booth map, as the previous test's order shows.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), open.getComponent().getClassName());
        // MAP_NAME carries the clicked row's map name to MapsActivity.
        assertEquals("Hall B", open.getStringExtra("MAP_NAME"));
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, open).setup().get();
        TestDevice.idleUntil(() -> ((ListView) maps.findViewById(R.id.maps_booth_list)).getChildCount() > 1);
        assertEquals(Arrays.asList("Acme Tools", "Bolt Supply"), HomeMenu.texts(maps.findViewById(R.id.maps_booth_list)));
        // The map image served for the hall (500 x 300).
        ImageView image = (ImageView) maps.findViewById(R.id.maps_image_view);
        TestDevice.idleUntil(() -> image.getDrawable() != null);
        // An intrinsic width of 500 shows that the served image was decoded at its own size.
        assertEquals(500, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void exhibitorLocateOpensTheMapWithItsBoothFirst() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        // Opens the exhibitor screen directly for uid e2 rather than going through the list.
        Intent exhibitor = new Intent(RuntimeEnvironment.getApplication(), ExhibitorInfoActivity.class).putExtra("uid", "e2");
        ExhibitorInfoActivity info = Robolectric.buildActivity(ExhibitorInfoActivity.class, exhibitor).setup().get();
        TestDevice.idleUntil(() -> HomeMenu.texts(info.getWindow().getDecorView()).contains("Bolt Supply"));
        // click finds the TextView whose text is the icon string, " \n", then the location label,
        // and taps its nearest clickable ancestor; the message lists the shown texts if nothing
        // matched.
        assertTrue(HomeMenu.texts(info.getWindow().getDecorView()).toString(), HomeMenu.click(info.getWindow().getDecorView(), info.getString(R.string.fa_location) + " \n" + info.getString(R.string.location_label)));
        Intent open = shadowOf(info).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), open.getComponent().getClassName());
        // The exhibitor's uid travels to the map screen in this extra.
        assertEquals("e2", open.getStringExtra("MAPS_LOCATE_ORG_ID"));
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, open).setup().get();
        TestDevice.idleUntil(() -> ((ListView) maps.findViewById(R.id.maps_booth_list)).getChildCount() > 1);
        // The located booth moves to the top and is marked with the ▶ character (U+25B6).
        assertEquals(Arrays.asList("\u25B6 Bolt Supply", "Acme Tools"), HomeMenu.texts(maps.findViewById(R.id.maps_booth_list)));
    }

    @Test
    public void routeFromTheLocatedBoothsMapRunsBetweenTwoBooths() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        // As ExhibitorInfoActivity's locate action opens the map, its route button opens routing.
        Intent locate = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class)
                .putExtra("MAPS_LOCATE_ORG_ID", "e2").putExtra("EXHIBITOR_NAME", "Bolt Supply");
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, locate).setup().get();
        TestDevice.idleUntil(() -> ((ListView) maps.findViewById(R.id.maps_booth_list)).getChildCount() > 1);
        maps.findViewById(R.id.maps_route_button).performClick();
        Intent open = shadowOf(maps).getNextStartedActivity();
        assertEquals(RouteActivity.class.getName(), open.getComponent().getClassName());
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class, open).setup().get();
        AutoCompleteTextView destination = (AutoCompleteTextView) route.findViewById(R.id.destination_location_textview);
        // The destination fills in asynchronously with the located exhibitor's name.
        TestDevice.idleUntil(() -> "Bolt Supply".equals(destination.getText().toString()));
        // The source typed and picked from its list (an empty field's first row finds the nearby booth).
        AutoCompleteTextView source = (AutoCompleteTextView) route.findViewById(R.id.source_location_textview);
        source.setText("Acme");
        // Idling lets the suggestion filter run on "Acme" before a row is picked.
        TestDevice.idle();
        // Picks suggestion row 0 by calling the listener directly, with null parent and view.
        source.getOnItemClickListener().onItemClick(null, null, 0, 0);
        route.findViewById(R.id.fab).performClick();
        TestDevice.idleUntil(route::isFinishing);
        // The route screen finishes with result code 100; RoutingManager keeps the map and route,
        // and more than one point means a path was drawn.
        assertEquals(100, shadowOf(route).getResultCode());
        assertEquals("Hall B", RoutingManager.getInstance().lastMap);
        assertTrue(RoutingManager.getInstance().lastRoute.points.size() > 1);
    }

    /** Offline, before the booth maps have loaded, the list shows the static maps. */
    @Test
    public void offlineMapsMenuListsTheStaticMaps() {
        Application app = TestDevice.prepare();
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HomeActivity home = HomeMenu.start();
        // static_maps.json, which the home screen fetches as it starts.
        TestDevice.idleUntil(() -> StaticMapsManager.loaded);
        HomeMenu.choose(home, "maps");
        ListView list = (ListView) home.findViewById(R.id.maps_list_view);
        TestDevice.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContainer) instanceof MapsListFragment
                && list.getChildCount() > 0);
        // No unauthenticated actions ran and the device is offline, so Hall B was never synced and
        // only the static map shows.
        assertEquals(Arrays.asList("Hall A"), HomeMenu.texts(list));
    }
}
