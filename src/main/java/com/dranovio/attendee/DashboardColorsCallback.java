/*
 * Applies event colors fetched from the server to the app's theme once the request made in
 * DashboardManager.load() answers. Each of six JSON keys is checked with
 * DashboardManager.isValidColor and, only when valid, trimmed and passed to the matching
 * AttendeeApp setter; an invalid value leaves that color as it was.
 */
package com.dranovio.attendee;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class DashboardColorsCallback implements okhttp3.Callback {

    final DashboardManager dashboard;

    DashboardColorsCallback(DashboardManager dashboardManager) {
        this.dashboard = dashboardManager;
    }

    @Override
    public final void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
        JSONObject jsonObject = null;
        try {
            // string() reads the whole body; a body that is not a JSON object makes the
            // constructor below throw JSONException, so no color is applied.
            String body = response.body().string();
            if (response.body() != null) {
                jsonObject = new JSONObject(body);
                // Keys are handled in this order, and getString throws JSONException on a missing
                // key, which ends processing, so colors after a missing key are left unchanged
                // while those before it are already set.
                if (DashboardManager.isValidColor(jsonObject.getString("primary_color"))) {
                    AttendeeApp.setPrimaryColor(jsonObject.getString("primary_color").trim());
                }
                if (DashboardManager.isValidColor(jsonObject.getString("accent_color"))) {
                    AttendeeApp.setAccentColor(jsonObject.getString("accent_color").trim());
                }
                if (DashboardManager.isValidColor(jsonObject.getString("dashboard_bg_color"))) {
                    AttendeeApp.setDashboardBgColor(jsonObject.getString("dashboard_bg_color").trim());
                }
                if (DashboardManager.isValidColor(jsonObject.getString("dashboard_icon_color"))) {
                    AttendeeApp.setDashboardIconColor(jsonObject.getString("dashboard_icon_color").trim());
                }
                if (DashboardManager.isValidColor(jsonObject.getString("dashboard_selected_item_color"))) {
                    AttendeeApp.setDashboardSelectedItemColor(jsonObject.getString("dashboard_selected_item_color").trim());
                }
                if (DashboardManager.isValidColor(jsonObject.getString("booth_highlight_color"))) {
                    AttendeeApp.setBoothHighlightColor(jsonObject.getString("booth_highlight_color").trim());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A network failure changes nothing, so the app keeps whatever colors it already had.
     */
    @Override
    public final void onFailure(okhttp3.Call call, IOException e) {
    }
}
