package com.dranovio.attendee;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.csattendee.e685a.R;

/**
 * Shows an Alert Dialog yes/no check box allowing user to check whether alerts should continue
 * to be shown in the case where the client is offline or otherwise disconnected from the server.
 */
public final class DoNotShowAgainDialog {
    /**
     * Built around a checkbox so the caller learns whether to keep showing the no-connection
     * alert. The result is reported only from the OK button.
     */
    public DoNotShowAgainDialog(Context context, final int rLayoutIdMessage, final OnResultListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View checkBoxLayout = inflater.inflate(R.layout.checkbox_layout, null);
        final CheckBox checkBox = (CheckBox) checkBoxLayout.findViewById(R.id.checkbox);
        checkBox.setText(R.string.do_not_show_again_label);

        new AlertDialogHelper(context, R.drawable.ic_dialog_alert,
                checkBox, R.string.no_connection_title, rLayoutIdMessage,
                "",
                0,
                R.string.ok_button,
                0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                        if (listener != null) {
                            // true means the user ticked the box. A null listener just closes the
                            // dialog.
                            listener.onResult(checkBox.isChecked());
                        }
                    }
                },
                null
        );
    }

    public interface OnResultListener {
        void onResult(boolean result);
    }
}
