/*
 * Popup that asks whether to add or remove one product, identified by the PRODUCT_UID argument.
 * newInstance requires that argument, onCreate copies it into productUid, and bindActions, which
 * FragmentBase.onCreateView calls after onCreate, looks up the product row in the background. When
 * the row arrives, bindActions builds the prompt and wires the Yes and No buttons. Yes queues an
 * update that flips the mine flag and marks the row dirty, applies the queued batch and notifies
 * observers of the product URI, and both buttons dismiss the popup.
 */
package com.dranovio.attendee.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.csattendee.e685a.R;

/**
 * Popup that asks whether to add a product to, or remove it from, the user's products
 * and applies the change to the content provider.
 */
public final class ProductAdditionFragment extends FragmentBase {

    /**
     * Null until onCreate reads it from the arguments; bindActions uses it as the query's
     * selection argument and in the update URI.
     */
    String productUid = null;

    public static ProductAdditionFragment newInstance(Bundle args) {
        // Returns null instead of a fragment when the uid is missing, so callers must check the
        // result before showing it.
        if (args == null || !args.containsKey("PRODUCT_UID")) {
            Log.e("ProductAdditionFragment", "Product Arguments invalid");
            return null;
        }
        ProductAdditionFragment productAdditionFragment = new ProductAdditionFragment();
        productAdditionFragment.setArguments(args);
        return productAdditionFragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            productUid = getArguments().getString("PRODUCT_UID");
        }
    }

    @Override
    public final void bindActions(final ViewGroup container, final TextView primaryAction, final TextView secondaryAction, TextView unused) {
        final TextView promptView = new TextView(getActivity());
        // Selects the product row whose uid equals productUid; only the first matching row is read
        // below.
        CursorQuery cursorQuery = new CursorQuery(
                AttendeeContract.ProductContract.CONTENT_URI,
                AttendeeContract.ProductColumns.PROJECTION,
                "uid=?",
                new String[]{productUid},
                null);
        // continueWith runs the continuation whether the fetch succeeded, failed or was cancelled,
        // which is why each outcome is checked inside.
        cursorQuery.fetch().continueWith(new bolts.Continuation<Cursor, Void>() {
            @Override
            public final Void then(bolts.Task<Cursor> task) {
                // When task.isCancelled() or task.isFaulted() holds, or no row matches, no prompt is added and no button text
                // or listener is set.
                if (!task.isCancelled()) {
                    if (task.isFaulted()) {
                        Log.e("ProductAdditionFragment", "Product lookup failed", task.getError());
                    }
                    else {
                        Cursor cursor = task.getResult();
                        if (cursor != null && cursor.moveToFirst()) {
                            // Captured as final so the Yes listener flips the value read at bind
                            // time: 1 becomes 0, and any other value, such as 0, becomes 1.
                            final int mine = cursor.getInt(cursor.getColumnIndex("mine"));
                            promptView.setText(mine == 1 ? R.string.remove_product_prompt : R.string.add_product_prompt);
                            promptView.setTextSize(16);
                            promptView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            promptView.setGravity(Gravity.CENTER);
                            container.addView(promptView);

                            primaryAction.setText(R.string.yes_button);
                            primaryAction.setVisibility(View.VISIBLE);
                            secondaryAction.setText(R.string.no_button);
                            secondaryAction.setVisibility(View.VISIBLE);

                            primaryAction.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ContentValues cv = new ContentValues();
                                    if (mine == 1) {
                                        cv.put("mine", 0);
                                    } else {
                                        cv.put("mine", 1);
                                    }
                                    // Stored together with the new mine value in the same update
                                    // operation.
                                    cv.put("dirty", true);
                                    pendingOperations.add(ContentProviderOperation
                                            .newUpdate(AttendeeContract.ProductContract.buildUidPathUri(productUid))
                                            .withValues(cv)
                                            .build());

                                    // The add just above leaves at least one operation in the
                                    // list, so this block runs on every Yes click.
                                    if (pendingOperations.size() > 0) {
                                        try {
                                            // The batch holds every operation queued in
                                            // pendingOperations, not only the one just added, and
                                            // goes to the provider under this authority.
                                            contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                                        } catch (RemoteException | OperationApplicationException e) {
                                            e.printStackTrace();
                                        }
                                        // Cleared even when applyBatch threw, so a failed batch is
                                        // dropped rather than retried on the next click.
                                        pendingOperations.clear();
                                        //perform the following task to notify changes
                                        contentResolver.notifyChange(
                                                AttendeeContract.ProductContract.CONTENT_URI,
                                                null,
                                                false);
                                    }


                                    // Yes and No both end with dismiss(). Only Yes changes the
                                    // product.
                                    ProductAdditionFragment.this.dismiss();
                                }
                            });

                            secondaryAction.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ProductAdditionFragment.this.dismiss();
                                }
                            });
                        }
                        // Reached for an empty cursor too, so the cursor is closed whether or not
                        // the prompt was built.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                return null;
            }
        });
    }
}
