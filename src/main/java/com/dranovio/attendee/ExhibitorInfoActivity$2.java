/*
 * Click handler that forwards the tap to the activity's displayExhibitorPressRelease method,
 * passing no state of its own.
 */
package com.dranovio.attendee;

import android.view.View;

final class ExhibitorInfoActivity$2 implements View.OnClickListener {
    final ExhibitorInfoActivity activity;

    ExhibitorInfoActivity$2(ExhibitorInfoActivity exhibitorinfoactivity)
    {
        activity = exhibitorinfoactivity;
    }

    public final void onClick(View view)
    {
        activity.displayExhibitorPressRelease();
    }
}
