/*
 * Shows the cart of paid sessions and handles checkout. onCreate wires the list and button,
 * registers cartObserver on the sessions URI, and calls loadCart. loadCart refills the sessions
 * list that CartAdapter reads, then updates the total, the empty text and the checkout button.
 * removeFromCart and the payment return both change data and reload. The observer is unregistered
 * in onDestroy.
 */
package com.dranovio.attendee;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.SyncHelper;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The cart of paid sessions: every session with inCart=1, its cost and the total. A session can
 * be taken out of the cart. Checkout opens OpenWebViewActivity in payment mode, whose
 * SessionPaymentFragment posts the cart (cart_sessions) to the payment page; on return a session
 * flags sync is asked for and the cart is read again. The result is RESULT_OK so callers refresh
 * their cart count.
 */
public class CartActivity extends BaseToolbarActivity {
    /**
     * The request code that onActivityResult matches to know payment has returned.
     */
    private static final int PAYMENT_REQUEST = 1;
    private ContentResolver contentResolver;
    /**
     * loadCart rewrites this list and CartAdapter reads it. Each entry is a String[4] whose
     * indices 0 to 3 getView relies on.
     */
    private final ArrayList<String[]> sessions = new ArrayList<>();
    private CartAdapter adapter;
    private TextView totalView, emptyView;
    private Button checkoutButton;
    // Reads the cart again when the sessions change, e.g. once the requested sync has finished.
    private final ContentObserver cartObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            loadCart();
        }
    };

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_cart;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Opened from HomeActivity at start ("extra_home"), the cart has no screen to go up to.
        if (getSupportActionBar() != null) {
            // The up arrow is shown only when the cart was not opened from HomeActivity.
            getSupportActionBar().setDisplayHomeAsUpEnabled(!getIntent().getBooleanExtra("extra_home", false));
        }
        setToolbarTitle(getString(R.string.cart_title));
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        ListView listView = (ListView) findViewById(R.id.cart_list);
        totalView = (TextView) findViewById(R.id.cart_total_text);
        emptyView = (TextView) findViewById(R.id.cart_empty_text);
        checkoutButton = (Button) findViewById(R.id.cart_checkout_button);
        adapter = new CartAdapter();
        listView.setAdapter(adapter);
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkout();
            }
        });
        // The result is set up front, so every way of leaving the screen returns RESULT_OK.
        setResult(Activity.RESULT_OK);
        // true also delivers changes on descendant URIs, such as a single session's uid URI.
        contentResolver.registerContentObserver(AttendeeContract.SessionContract.CONTENT_URI, true, cartObserver);
        loadCart();
    }

    @Override
    protected void onDestroy() {
        contentResolver.unregisterContentObserver(cartObserver);
        super.onDestroy();
    }

    /**
     * Each entry holds uid, name, date string and cost of one session in the cart.
     */
    final void loadCart() {
        // The list is cleared and the total restarts at zero on each load, so repeated loads never
        // add entries twice.
        sessions.clear();
        double total = 0;
        // Cart sessions are listed in dateTime order.
        Cursor cursor = contentResolver.query(AttendeeContract.SessionContract.CONTENT_URI, AttendeeContract.SessionContract.PROJECTION, "inCart=?", new String[]{"1"}, "dateTime");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                double cost = cursor.getDouble(cursor.getColumnIndex("cost"));
                total += cost;
                // Each row's cost is formatted for display, while the total adds the raw doubles
                // and is formatted once.
                sessions.add(new String[]{cursor.getString(cursor.getColumnIndex("uid")), cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("dateString")), formatCost(cost)});
            }
            cursor.close();
        }
        // Example: costs of 10 and 5.5 give a total of 15.5, shown as "$15.50".
        totalView.setText(getString(R.string.cart_total, formatCost(total)));
        // With an empty cart the empty text is shown and checkout is disabled.
        emptyView.setVisibility(sessions.isEmpty() ? View.VISIBLE : View.GONE);
        checkoutButton.setEnabled(!sessions.isEmpty());
        adapter.notifyDataSetChanged();
    }

    static String formatCost(double cost) {
        // Locale.US keeps the decimal point a '.', so 7 becomes "$7.00".
        return String.format(Locale.US, "$%.2f", cost);
    }

    final void removeFromCart(String uid) {
        ContentValues values = new ContentValues();
        // Updates the session through its uid URI. notifyChange also fires cartObserver, so the
        // list reloads here and again when that callback runs.
        values.put("inCart", false);
        contentResolver.update(AttendeeContract.SessionContract.buildUidUri(uid), values, null, null);
        contentResolver.notifyChange(AttendeeContract.SessionContract.CONTENT_URI, null, false);
        loadCart();
    }

    final void checkout() {
        Intent intent = new Intent(this, OpenWebViewActivity.class);
        // The payment page URL is the server base URL followed by the path string resource.
        intent.putExtra("URL", ServerConfig.getInstance().getServerBaseUrl() + getString(R.string.session_payment_path));
        intent.putExtra("payment", true);
        // The cart contents go along as the "cart_sessions" extra built from the provider,
        // together with "payment" set to true.
        intent.putExtra("cart_sessions", AttendeeContract.SessionContract.buildChangesMap(contentResolver));
        startActivityForResult(intent, PAYMENT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This runs for any result code, including a cancelled payment.
        if (requestCode == PAYMENT_REQUEST) {
            // The session flags sync brings back what the payment changed (mine, inCart).
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_SESSION_FLAGS_WEBACTION", true);
            SyncHelper.requestInstantRefresh(bundle);
            loadCart();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Reads sessions directly, so it must only be notified after loadCart has rebuilt the list.
     * The item id is the position.
     */
    private final class CartAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return sessions.size();
        }

        @Override
        public Object getItem(int position) {
            return sessions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Row views are recycled, so a new one is inflated only when none is passed in.
            if (view == null) {
                view = LayoutInflater.from(CartActivity.this).inflate(R.layout.item_cart_session, parent, false);
            }
            final String[] session = sessions.get(position);
            ((TextView) view.findViewById(R.id.cart_session_name_text)).setText(session[1]);
            ((TextView) view.findViewById(R.id.cart_session_date_text)).setText(session[2]);
            ((TextView) view.findViewById(R.id.cart_session_cost_text)).setText(session[3]);
            // The listener is set again on every bind, so a recycled row removes its current
            // session, not the one it showed before.
            view.findViewById(R.id.cart_session_remove_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by uid, index 0 of the entry.
                    removeFromCart(session[0]);
                }
            });
            return view;
        }
    }
}
