/*
 * Finds the card view by id once per inflated row, so binding a recycled row skips the lookup.
 */
package com.dranovio.attendee.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dranovio.attendee.ui.SessionCardLayout;
import com.dranovio.csattendee.e685a.R;

/**
 * Row of SessionsFragment's list: one session card.
 */
final class SessionCardHolder extends RecyclerView.ViewHolder {
    final SessionCardLayout cardLayout;

    SessionCardHolder(View view) {
        super(view);
        cardLayout = (SessionCardLayout) view.findViewById(R.id.session_card_layout);
    }
}
