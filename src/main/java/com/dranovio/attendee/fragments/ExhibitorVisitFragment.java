/*
 * Shows a yes/no prompt that toggles the visited state of one exhibitor, identified by the
 * EXHIBITOR_UID argument. bindActions starts an asynchronous CursorQuery for that exhibitor's row,
 * VisitQueryCallback builds the prompt and buttons from its visited column, and
 * VisitToggleListener writes the change.
 */
package com.dranovio.attendee.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;

public final class ExhibitorVisitFragment extends FragmentBase {


    String exhibitorUid;

    /**
     * Returns null, after logging, when the bundle is null or lacks EXHIBITOR_UID, so callers must
     * check the result.
     */
    public static ExhibitorVisitFragment newInstance(Bundle bundle) {
        ExhibitorVisitFragment fragment = null;
        if (bundle != null &&
                bundle.containsKey("EXHIBITOR_UID")) {
            fragment = new ExhibitorVisitFragment();
            fragment.setArguments(bundle);
        } else {
            Log.e("ExhibitorVisitFragment", "ExhibitorVisitFragment Arguments invalid");
        }
        return fragment;

    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (null != getArguments()) {
            exhibitorUid = getArguments().getString("EXHIBITOR_UID");
        }
    }

    @Override
    public final void bindActions(ViewGroup actionView, TextView primaryActionButton, TextView secondaryActionButton, TextView optionActionButton) {
        TextView visitPromptButton = new TextView(getActivity());

        new CursorQuery(AttendeeContract.ExhibitorContract.CONTENT_URI, AttendeeContract.ExhibitorContract.PROJECTION,
                "uid=?", new String[]{exhibitorUid}, null).fetch().continueWith(
                new VisitQueryCallback(this, visitPromptButton, actionView, primaryActionButton, secondaryActionButton));


    }


}
