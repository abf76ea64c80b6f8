package com.dranovio.attendee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranovio.attendee.model.MenuItem2;
import com.dranovio.attendee.model.Section;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home screen as a user works it: HomeActivity (bound to MessengerService, as on a device),
 * its slide menu opened and one item picked. Tests that use it declare
 * SyncStateShadow.
 */
public final class HomeMenu {

    private HomeMenu() {
    }

    /** The home screens started in this test, which TestDevice.anotherDevice leaves behind. */
    static final List<org.robolectric.android.controller.ActivityController<HomeActivity>> started = new ArrayList<>();

    /** Starts HomeActivity on its first screen. */
    public static HomeActivity start() {
        Application app = TestDevice.prepare();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class),
                Robolectric.setupService(MessengerService.class).onBind(null));
        started.removeIf(home -> home.get().getApplication() != app);
        started.add(Robolectric.buildActivity(HomeActivity.class).setup());
        HomeActivity home = started.get(started.size() - 1).get();
        // The dashboard as the event web service sends it, before anything is chosen from it.
        TestDevice.idleUntil(() -> DashboardManager.loaded);
        return home;
    }

    /**
     * Starts HomeActivity and picks the menu item with this identifier as its slide menu does
     * (onItemSelected, then the drawer closes); null when the menu has no such item.
     */
    public static HomeActivity open(String identifier) {
        HomeActivity home = start();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        TestDevice.idle();
        for (Section section : DashboardManager.getInstance().config.sections) {
            for (MenuItem2 item : section.items) {
                if (item.identifier.equals(identifier)) {
                    home.onItemSelected(item, item.displayName);
                    // The drawer closes by animation, which moves as the screen is drawn.
                    View screen = home.getWindow().getDecorView();
                    Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
                    for (int frame = 0; frame < 60; frame++) {
                        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
                        screen.draw(canvas);
                    }
                    TestDevice.idle();
                    return home;
                }
            }
        }
        return null;
    }

    /**
     * Starts HomeActivity and chooses the menu item with this identifier as the slide menu's tap
     * does, for items below the first rows, which the drawer's nested lists leave unlaid-out
     * here: it waits for the dashboard, calls onItemSelected and closes the drawer at once, as
     * its slide would (the slide runs on draw passes, which this host does not make).
     */
    public static HomeActivity choose(String identifier) {
        return choose(start(), identifier);
    }

    /** The same on a home screen already started. */
    public static HomeActivity choose(HomeActivity home, String identifier) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        MenuItem2[] found = new MenuItem2[1];
        TestDevice.idleUntil(() -> (found[0] = item(identifier)) != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        home.onItemSelected(found[0], found[0].displayName);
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

    /** The texts shown under v, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** Taps the nearest clickable view around the first text shown as text under v. */
    public static boolean click(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.hasOnClickListeners()) {
                    return p.performClick();
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (click(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
