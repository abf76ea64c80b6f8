package com.dranovio.attendee;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import com.dranovio.csattendee.e685a.R;

/**
 * Hosts an OpenPdfFragment. Callers put the document's address as the intent data, its title as
 * TITLE and, when a downloaded copy exists, its path as EXTRA_PATH_IN_SD; they are handed on as the
 * fragment's EXTRA_WEB_URI, EXTRA_CONTENT_TITLE and EXTRA_PATH_IN_SD.
 */
public class OpenPDFActivity extends BaseToolbarActivity {

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_open_pdf;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (bundle == null) {
            Uri uri = getIntent().getData();
            String title = getIntent().getStringExtra("TITLE");
            String pathInSd = getIntent().getStringExtra("com.dranovio.attendee.EXTRA_PATH_IN_SD");
            OpenPdfFragment fragment = pathInSd != null ? OpenPdfFragment.newInstance(uri, title, pathInSd) : OpenPdfFragment.newInstance(uri, title);
            getSupportFragmentManager().beginTransaction().replace(R.id.pdf_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
