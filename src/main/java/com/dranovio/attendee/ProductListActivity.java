/*
 * Hosts a ProductListFragment that receives the intent extras as its arguments. The toolbar shows
 * Up and takes its title from the optional "product_title" extra, and Up finishes the screen.
 */
package com.dranovio.attendee;

import android.os.Bundle;
import android.view.MenuItem;

import com.dranovio.csattendee.e685a.R;

public class ProductListActivity extends BaseToolbarActivity {
    @Override
    public final void refreshContent(String str) {
        // Only delegates to the base implementation.
        super.refreshContent(str);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.product_list_fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String stringExtra = getIntent().getStringExtra("product_title");

        if (stringExtra != null) {
            getSupportActionBar().setTitle((CharSequence) stringExtra);
        }
        // The fragment is added only on first creation. On recreation the fragment manager
        // restores the one added before, so adding again would stack a duplicate.
        if (bundle == null) {
            ProductListFragment productListFragment = new ProductListFragment();
            productListFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.product_list_frag, productListFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
}
