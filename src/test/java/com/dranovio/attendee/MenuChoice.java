package com.dranovio.attendee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.dranovio.attendee.model.MenuItem2;
import com.dranovio.attendee.model.Section;
import com.dranovio.csattendee.e685a.R;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Chooses a dashboard menu item by its identifier as the slide menu's tap does
 * (HomeActivity.onItemSelected, then the drawer closes), for the items below the first rows,
 * which the drawer's nested lists leave unlaid-out here. Tests that use it declare SyncStateShadow.
 */
public final class MenuChoice {

    private MenuChoice() {
    }

    public static HomeActivity choose(String identifier) {
        Application app = TestDevice.prepare();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class),
                Robolectric.setupService(MessengerService.class).onBind(null));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        MenuItem2[] found = new MenuItem2[1];
        TestDevice.idleUntil(() -> (found[0] = item(identifier)) != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        home.onItemSelected(found[0], found[0].displayName);
        // The drawer's closing slide runs on draw passes, which this host does not make; it ends
        // at once, as the slide would.
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return home;
    }

    private static MenuItem2 item(String identifier) {
        if (DashboardManager.getInstance().config == null) {
            return null;
        }
        for (Section section : DashboardManager.getInstance().config.sections) {
            for (MenuItem2 item : section.items) {
                if (identifier.equals(item.identifier)) {
                    return item;
                }
            }
        }
        return null;
    }
}
