/*
 * Dialog button handler that only dismisses the dialog it is attached to. The held activity
 * reference is not used.
 */
package com.dranovio.attendee;

import android.content.DialogInterface;

final class ExhibitorInfoActivity$14 implements DialogInterface.OnClickListener {
    final ExhibitorInfoActivity activity;

    ExhibitorInfoActivity$14(ExhibitorInfoActivity exhibitorinfoactivity)
    {
        activity = exhibitorinfoactivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
    }
}
