/*
 * Opens a map screen. onCreate copies intent extras into the arguments of a new MapsFragment and
 * places it in maps_detail_container, and the toolbar shows Up, title and home. Activity results
 * are handed straight to that fragment, and the Up button acts as Back.
 */
package com.dranovio.attendee;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.dranovio.csattendee.e685a.R;

public class MapsActivity extends BaseToolbarActivity {

    String mapName;
    String exhibitorName;
    MapsFragment mapFragment;

    @Override
    public final int getLayoutResId() {
        return R.layout.maps_activity_layout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to the fragment without calling super. mapFragment is assigned in
        // onCreate, which runs before any result can arrive.
        mapFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mapFragment = new MapsFragment();
        Bundle bundle1 = new Bundle();
        String mapsLocateOrgId = getIntent().getStringExtra("MAPS_LOCATE_ORG_ID");
        int mapsCount = getIntent().getIntExtra("MAPS_COUNT", 0);
        mapName=getIntent().getStringExtra("MAP_NAME");
        exhibitorName=getIntent().getStringExtra("EXHIBITOR_NAME");

        getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Two extras are copied only when present. MAP_NAME and DISPLAY_NAME are copied even when
        // null, MAPS_COUNT defaults to 0 and hideFilters defaults to false.
        if (mapsLocateOrgId != null) {
            bundle1.putString("MAPS_LOCATE_ORG_ID", mapsLocateOrgId);
        }

        if(exhibitorName!=null){
            Log.d("MapsActivity","Exhibitor Name : " + exhibitorName);
            bundle1.putString("EXHIBITOR_NAME",exhibitorName);
        }
        bundle1.putString("MAP_NAME",mapName);
        bundle1.putString("DISPLAY_NAME", getIntent().getStringExtra("DISPLAY_NAME"));
        bundle1.putInt("MAPS_COUNT", mapsCount);
        bundle1.putBoolean("hideFilters", getIntent().getBooleanExtra("hideFilters", false));
        mapFragment.setArguments(bundle1);
        // replace clears whatever the container held. The commit tolerates an already-saved state.
        getSupportFragmentManager().beginTransaction().replace(R.id.maps_detail_container, mapFragment).disallowAddToBackStack().commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed, so it behaves exactly like the Back key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
