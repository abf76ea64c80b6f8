/*
 * Click handler that opens the phone dialer prefilled with a number. The number is captured from
 * the continuation that set up the button.
 */
package com.dranovio.attendee;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class ExhibitorInfoActivity$4$1 implements android.view.View.OnClickListener {
    final ExhibitorInfoActivity$4 parent;
    final String number;

    ExhibitorInfoActivity$4$1(ExhibitorInfoActivity$4 param4, String s)
    {
        parent = param4;
        number = s;
    }

    public final void onClick(View view)
    {
        String s = (new StringBuilder("tel:")).append(number).toString();
        // ACTION_DIAL only shows the dialer with the number filled in, so no call permission is
        // needed.
        Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(s));
        parent.activity.startActivity(intent);
    }
}
