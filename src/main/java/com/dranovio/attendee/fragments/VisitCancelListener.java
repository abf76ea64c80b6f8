package com.dranovio.attendee.fragments;

import android.view.View;

/**
 * No leaves the visit state unchanged and only calls dismiss().
 */
final class VisitCancelListener implements View.OnClickListener {
    final VisitQueryCallback callback;

    VisitCancelListener(VisitQueryCallback visitQueryCallback) {
        callback = visitQueryCallback;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        callback.fragment.dismiss();
    }
}
