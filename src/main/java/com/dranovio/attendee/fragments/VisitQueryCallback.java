/*
 * Continuation run when the exhibitor query from ExhibitorVisitFragment.bindActions finishes; it
 * builds the visit prompt from the row's visited column. A zero value picks the add-visit prompt
 * and any other value the remove-visit prompt. The prompt is added full width and centred to the
 * action container, and the primary and secondary buttons become Yes and No.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovio.csattendee.e685a.R;

final class VisitQueryCallback implements bolts.Continuation {
    final ExhibitorVisitFragment fragment;
    final TextView visitPrompt;
    final ViewGroup container;
    final TextView yesButton;
    final TextView noButton;

    VisitQueryCallback(ExhibitorVisitFragment visitFragment, TextView visitPromptButton, ViewGroup actionView, TextView primaryActionButton, TextView secondaryActionButton) {
        fragment = visitFragment;
        visitPrompt = visitPromptButton;
        container = actionView;
        yesButton = primaryActionButton;
        noButton = secondaryActionButton;
    }

    @Override
    public final Object then(bolts.Task task) {
        // The result is read as a cursor only when task.isCancelled() and task.isFaulted() are both false.
        if (!task.isCancelled()) {
            if (task.isFaulted()) {
                task.getError();
            } else {
                Cursor cursor = (Cursor) task.getResult();
                if (cursor != null) {
                    // With no row, nothing is added and the buttons stay as they were, but the
                    // cursor is still closed.
                    if (cursor.moveToFirst()) {
                        long visited = cursor.getLong(cursor.getColumnIndex("visited"));
                        if (visited == 0) {
                            visitPrompt.setText(R.string.add_exhibitor_visit_prompt);
                        } else {
                            visitPrompt.setText(R.string.remove_exhibitor_visit_prompt);
                        }
                        LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        visitPrompt.setLayoutParams(txtParams);
                        visitPrompt.setGravity(Gravity.CENTER);
                        container.addView(visitPrompt);
                        yesButton.setText(R.string.yes_button);
                        yesButton.setVisibility(View.VISIBLE);
                        noButton.setText(R.string.no_button);
                        noButton.setVisibility(View.VISIBLE);
                        // Yes gets the visited value read here so the toggle knows which way to
                        // switch; No only dismisses the fragment.
                        yesButton.setOnClickListener(new VisitToggleListener(this, visited));
                        noButton.setOnClickListener(new VisitCancelListener(this));
                    }
                    cursor.close();
                }
            }
        }
        // Returns null as the continuation's result in every case.
        return null;
    }
}
