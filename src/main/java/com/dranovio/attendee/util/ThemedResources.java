/*
 * Wraps an existing Resources so that color lookups can be replaced by the app-wide primary color.
 * Both getColor overloads go through one switch on the resource's entry name. The six themed names
 * return AttendeeApp.getPrimaryColor() parsed as a color when it is set, and any other name is
 * resolved by the base class.
 */
package com.dranovio.attendee.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;

import com.dranovio.attendee.AttendeeApp;

public final class ThemedResources extends Resources {
    public ThemedResources(Resources pOther) {
        super(pOther.getAssets(), pOther.getDisplayMetrics(), pOther.getConfiguration());
    }

    @Override
    public int getColor(int id) {
        // A null theme routes the older overload through the same switch.
        return getColor(id, null);
    }

    /**
     * getResourceEntryName throws Resources.NotFoundException for an id with no entry, before any
     * case is checked.
     */
    @Override
    public int getColor(int id, Theme theme) {
        // Without a primary color each themed entry falls through to the default lookup
        switch (getResourceEntryName(id)) {
            case "primary_color":
                // Color.parseColor accepts forms such as "#RRGGBB" and throws
                // IllegalArgumentException for strings it cannot parse.
                if (AttendeeApp.getPrimaryColor() != null) {
                    return Color.parseColor(AttendeeApp.getPrimaryColor());
                }
            case "accent_color":
                if (AttendeeApp.getPrimaryColor() != null) {
                    return Color.parseColor(AttendeeApp.getPrimaryColor());
                }
            case "dashboard_bg_color":
                if (AttendeeApp.getPrimaryColor() != null) {
                    return Color.parseColor(AttendeeApp.getPrimaryColor());
                }
            case "dashboard_icon_color":
                if (AttendeeApp.getPrimaryColor() != null) {
                    return Color.parseColor(AttendeeApp.getPrimaryColor());
                }
            case "dashboard_selected_item_color":
                if (AttendeeApp.getPrimaryColor() != null) {
                    return Color.parseColor(AttendeeApp.getPrimaryColor());
                }
            case "booth_highlight_color":
                if (AttendeeApp.getPrimaryColor() != null) {
                    return Color.parseColor(AttendeeApp.getPrimaryColor());
                }
            default:
                // The overload that takes a theme exists only from API 23, so older versions use
                // the deprecated one.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? super.getColor(id, theme) : super.getColor(id);
        }
    }
}
