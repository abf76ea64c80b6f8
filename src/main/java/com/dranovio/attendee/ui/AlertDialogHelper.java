/*
 * Builds an AlertDialog, shows it at once, and then gives each button it has a shared background
 * drawable. The first constructor treats every part as optional: a 0 resource id or a null view
 * leaves that part out. The second constructor always adds OK and Cancel buttons and takes its
 * title and message as strings. The dialog is kept in a public field and is already visible when
 * either constructor returns.
 */
package com.dranovio.attendee.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.dranovio.csattendee.e685a.R;

public final class AlertDialogHelper {

    /**
     * Assigned from the builder before show() in both constructors, so callers can dismiss it
     * later.
     */
    public AlertDialog dialog;

    /**
     * A zero resource id skips the matching button or icon. The neutral button gets no listener,
     * so tapping it only dismisses the dialog. The title, unlike the optional parts, is always
     * applied as a resource id.
     */
    public AlertDialogHelper(Context context, int icon, View view,
                             int title, int messageId, String messageString, int neutralButtonTextRes,
                             int positiveButtonTextRes, int negativeButtonTextRes,
                             DialogInterface.OnClickListener positiveButtonListener,
                             DialogInterface.OnClickListener negativeButtonListener) {
        // Prepare the alert dialog
        dialog = null;
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        if (neutralButtonTextRes != 0) {
            adb.setNeutralButton(neutralButtonTextRes, null);
        }
        if (positiveButtonTextRes != 0) {
            adb.setPositiveButton(positiveButtonTextRes, positiveButtonListener);
        }
        if (negativeButtonTextRes != 0) {
            adb.setNegativeButton(negativeButtonTextRes, negativeButtonListener);
        }
        if (view != null) {
            adb.setView(view);
        }
        dialog = adb.create();
        if (icon != 0) {
            dialog.setIcon(icon);
        }
        dialog.setTitle(title);
        // A nonzero messageId takes priority over messageString. For example, messageId 0 and
        // messageString "Saved" shows "Saved".
        String message = messageId != 0 ? context.getString(messageId)
                : messageString;
        dialog.setMessage(message);

        // show() has to come first, because AlertDialog creates its button views only when shown;
        // getButton called earlier would return null and no background would be set.
        dialog.show();
        // getButton returns null for buttons that were never added, and those are skipped.
        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (neutralButton != null)
            neutralButton.setBackgroundResource(R.drawable.actionbar_item_background);
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null)
            positiveButton.setBackgroundResource(R.drawable.actionbar_item_background);
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null)
            negativeButton.setBackgroundResource(R.drawable.actionbar_item_background);
    }

    /**
     * Short form: always OK and Cancel from string resources, with no icon, custom view or neutral
     * button, so the neutral lookup below returns null.
     */
    public AlertDialogHelper(Context context, String title, String message,
                             DialogInterface.OnClickListener positiveButtonListener,
                             DialogInterface.OnClickListener negativeButtonListener) {
        // Prepare the alert dialog
        dialog = null;
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setPositiveButton(R.string.ok_button, positiveButtonListener);
        adb.setNegativeButton(R.string.cancel_button_text,
                negativeButtonListener);
        dialog = adb.create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.show();
        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (neutralButton != null)
            neutralButton.setBackgroundResource(R.drawable.actionbar_item_background);
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null)
            positiveButton.setBackgroundResource(R.drawable.actionbar_item_background);
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null)
            negativeButton.setBackgroundResource(R.drawable.actionbar_item_background);
    }

}
