package com.dranovio.attendee.fragments;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Base for popups that share popup_layout. Subclasses fill the container and buttons through
 * bindActions. On dismiss the listener learns whether the primary button was touched, along with
 * the item id from the arguments.
 */
public abstract class FragmentBase extends DialogFragment {

    public ArrayList<ContentProviderOperation> pendingOperations;
    public ContentResolver contentResolver;
    View rootView;
    public PopupManager.ResultListener resultListener;

    /**
     * Stays -1 unless the arguments carry RECYCLER_VIEW_ITEM_ID, and is handed unchanged to
     * resultListener.
     */
    private int recyclerItemId = -1;

    private boolean actionTaken;

    FragmentBase() {
        pendingOperations = new ArrayList<>();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().getAttributes().windowAnimations = R.anim.zoom;
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.popup_layout, container);
        LinearLayout viewContainer = (LinearLayout)rootView.findViewById(R.id.view_container);
        TextView primaryActionButton = (TextView)rootView.findViewById(R.id.primary_action_textview);
        TextView secondaryActionButton = (TextView)rootView.findViewById(R.id.secondary_action_textview);
        TextView optionalActionButton = (TextView)rootView.findViewById(R.id.optional_action_textview);
        LinearLayout popupLayout = (LinearLayout)rootView.findViewById(R.id.popup_linear_layout);

        // Every id looked up above must exist in popup_layout. Otherwise the calls made on these
        // views after the lookups throw.
        bindActions(viewContainer, primaryActionButton, secondaryActionButton, optionalActionButton);
        // getPrimaryColor must return a string Color.parseColor accepts, such as #RRGGBB, or
        // IllegalArgumentException is thrown.
        popupLayout.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));


        // Remembers that the primary action was touched; the flag is reported to the
        // result listener when the dialog is dismissed.
        primaryActionButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                actionTaken = true;
                // Returning false leaves the event unconsumed, so the button's click listener
                // still runs. A touch that never becomes a click still sets the flag.
                return false;
            }
        });


        return rootView;
    }

    /**
     * Determine which buttons will be shown, what the text on the buttons will be, and what will
     * happen when the buttons get pressed.
     * @param container The popup's view container.
     * @param primaryAction The primary action button
     * @param secondaryAction The secondary action button
     * @param optionalAction The optional action button
     */
    public abstract void bindActions(ViewGroup container, TextView primaryAction, TextView secondaryAction, TextView optionalAction);


    @Override
    public final void onStart() {
        super.onStart();
        // Only when getDialog() is non-null is its window set to full width and content height.
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        // The id is read only if the key is present, so a missing key keeps the -1 default.
        if (getArguments() != null &&
                getArguments().containsKey("RECYCLER_VIEW_ITEM_ID")){
            recyclerItemId = getArguments().getInt("RECYCLER_VIEW_ITEM_ID");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (resultListener != null) {
            // Nothing is reported once onDestroy() has cleared the listener.
            resultListener.onResult(actionTaken, recyclerItemId);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Dropping these here means a dismiss after onDestroy() reports no result.
        resultListener = null;
        rootView = null;
    }

    public final boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * Closes the popup; true allows it after the host's state was saved.
     */
    public final void dismissDialog(boolean allowStateLoss) {
        if (allowStateLoss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }

    /*Returns a task whose result tells whether the query matched any rows*/
    public static bolts.Task<Boolean> queryHasRows(final ContentResolver resolver,
                                           final Uri queryTarget,
                                           final String[] projection,
                                           final String selection,
                                           final String[] selectionArgs) {
        return bolts.Task.callInBackground(new Callable<Boolean>() {
            @Override
            public final Boolean call() {
                Cursor cursor = resolver.query(queryTarget, projection, selection, selectionArgs, null);
                // A null cursor is reported as false, the same as zero rows.
                boolean flag = false;
                if (cursor != null) {
                    flag = cursor.getCount() > 0;
                    cursor.close();
                }
                return Boolean.valueOf(flag);
            }
        });
    }
}
