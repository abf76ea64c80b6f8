/*
 * Click handler that forwards the tap to the activity's displayExhibitorLiterature method, passing
 * no state of its own.
 */
package com.dranovio.attendee;

import android.view.View;

final class ExhibitorInfoActivity$46 implements android.view.View.OnClickListener {
    final ExhibitorInfoActivity activity;

    ExhibitorInfoActivity$46(ExhibitorInfoActivity exhibitorinfoactivity)
    {
        activity = exhibitorinfoactivity;
    }

    public final void onClick(View view)
    {
        activity.displayExhibitorLiterature();
    }
}
