/*
 * Opens the map screen for one booth row when its card's map control is clicked. It reads the
 * adapter's cursor at click time, not at bind time, so it uses whichever cursor the latest load
 * installed, moved to the stored position.
 */
package com.dranovio.attendee.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.dranovio.attendee.MapsActivity;
import com.dranovio.attendee.widgets.GamificationCardView;

final class MapOpenListener implements GamificationCardView.GamificationCardViewListener {

    final GamificationFragment.BoothAdapter adapter;
    final int position;

    MapOpenListener(GamificationFragment.BoothAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onMapClick() {
        Cursor cursor = adapter.cursor;
        cursor.moveToPosition(position);
        String orgid = cursor.getString(cursor.getColumnIndex("uid"));
        int visited = cursor.getInt(cursor.getColumnIndex("isGamificationAdded"));

        String location = cursor.getString(cursor.getColumnIndex("location"));
        Intent mapIntent = new Intent(adapter.fragment.getContext(), MapsActivity.class);

        Bundle bundle = new Bundle();
        bundle.putBoolean("CAME_FROM_GAMIFICATION", true);
        // For rows marked 999, the map is asked to locate the row's uid, which is also passed as
        // the exhibitor name. Any other row passes its location string under the same key instead.
        if (visited == 999) {
            bundle.putString("MAPS_LOCATE_ORG_ID", orgid);
            bundle.putString("EXHIBITOR_NAME", orgid);
        } else {
            bundle.putString("MAPS_LOCATE_ORG_ID", location);
        }
        mapIntent.putExtras(bundle);
        adapter.fragment.startActivity(mapIntent);

    }
}
