/*
 * Displays one drawable named by the launching intent under a toolbar titled from resources, with
 * an Up button that closes the screen.
 */
package com.dranovio.attendee;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.dranovio.csattendee.e685a.R;

/**
 * Shows the legend of a screen's action icons: the drawable its caller puts as "resourceId".
 */
public class IconsHelpActivity extends BaseToolbarActivity {

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_icons_help;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setToolbarTitle(getString(R.string.icons_help_title));
        // A missing extra gives 0, which is never a valid resource id, so the image is set only
        // when a real drawable was passed.
        int resourceId = getIntent().getIntExtra("resourceId", 0);
        if (resourceId != 0) {
            ((ImageView) findViewById(R.id.icons_help_image)).setImageResource(resourceId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up arrives as android.R.id.home, and finish() returns to the calling screen. Other items
        // go to the superclass.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
