/*
 * Shows a message, with an optional bold title and up to two labelled buttons, inside views
 * supplied to bindActions. newInstance attaches the argument bundle, onCreate copies its strings
 * into the four fields, and bindActions then builds a centred text view from those fields and
 * wires the buttons. Because bindActions reads only the fields, onCreate must run before it.
 */
package com.dranovio.attendee.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 *  A Fragment used to display a message with an optional bold title and up to two action buttons.
 *
 */
public final class MessageFragment2 extends FragmentBase {

    /**
     * Each field stays null unless onCreate finds its key in the arguments; a null title means
     * only the message is shown, and a null label leaves that button as it was.
     */
    private String messageTitle = null;
    private String messageText = null;
    private String primaryActionLabel = null;
    private String secondaryActionLabel = null;

    public MessageFragment2() { }

    /**
     * Returns null after logging when the bundle is null or lacks MESSAGE_TO_SHOW, so callers must
     * check the result; the bundle itself becomes the fragment's arguments.
     */
    public static MessageFragment2 newInstance(Bundle parameters) {
        MessageFragment2 frag = null;
        if (parameters != null && parameters.containsKey("MESSAGE_TO_SHOW")) {
            frag = new MessageFragment2();
            frag.setArguments(parameters);
        }
        else
        {
            Log.e("MessageFragment", "Speaker Arguments invalid");
        }
        return frag;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            messageText = getArguments().getString("MESSAGE_TO_SHOW");
            // Optional keys are read only when present, so an absent key keeps the field at null
            // instead of storing a lookup result.
            if (getArguments().containsKey("MESSAGE_TITLE")) {
                messageTitle = getArguments().getString("MESSAGE_TITLE");
            }
            if (getArguments().containsKey("PRIMARY_ACTION_LABEL")) {
                primaryActionLabel = getArguments().getString("PRIMARY_ACTION_LABEL");
            }
            if (getArguments().containsKey("SECONDARY_ACTION_LABEL")) {
                secondaryActionLabel = getArguments().getString("SECONDARY_ACTION_LABEL");
            }
        }
    }

    @Override
    public final void bindActions(ViewGroup contentHolder, TextView primaryActionBtn, TextView secondaryActionBtn,TextView buttonSep) {
        TextView messageTextView = new TextView(getActivity());
        String text = messageText;
        // A null title leaves the message alone, but an empty title still adds the blank-line
        // separator, giving "\n\nDone" for title "" and message "Done".
        if (messageTitle != null) {
           text = messageTitle + "\n\n" + messageText;
        }
        SpannableString ss = new SpannableString(text);
        if (!TextUtils.isEmpty(messageTitle)) {
            // The title always starts at offset 0, so its length marks the bold range: title "Hi"
            // with message "Done" gives "Hi\n\nDone" with characters 0 to 2 bold.
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, messageTitle.length(), 0);
        }

        messageTextView.setTextSize(16);
        messageTextView.setText(ss);
        messageTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        messageTextView.setGravity(Gravity.CENTER);
        messageTextView.setPadding(10,10,10,10);

        contentHolder.addView(messageTextView);

        // With no label the button's visibility and listener are not touched here.
        if (primaryActionLabel != null) {
            primaryActionBtn.setText(primaryActionLabel);
            primaryActionBtn.setVisibility(View.VISIBLE);
            primaryActionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageFragment2.this.dismissDialog(false);

                }
            });
        }

        if (secondaryActionLabel != null) {
            secondaryActionBtn.setText(secondaryActionLabel);
            secondaryActionBtn.setVisibility(View.VISIBLE);
            // Both buttons call dismissDialog(false), so they end the fragment the same way.
            secondaryActionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageFragment2.this.dismissDialog(false);

                 }
            });
        }

    }
}
