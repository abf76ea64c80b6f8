/*
 * Binds each position by moving the shared cursor there and reading its columns; the adapter holds
 * no data besides the cursor that SessionsFragment swaps in on each load. Each bind starts up to
 * three asynchronous queries whose callbacks write into the same holder on the UI thread, so a
 * card clears what those callbacks fill before asking again. The click handlers capture the row's
 * uid and name as final locals because the cursor moves on.
 */
package com.dranovio.attendee.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranovio.attendee.EventInfoActivity;
import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.ui.SessionCardLayout;
import com.dranovio.csattendee.e685a.R;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Session cards of SessionsFragment, one per row of its session cursor. Each card shows title,
 * image, place, time and banner categories; the parent session (PartOfHeaderCallback), the
 * speakers (SpeakerCardCallback) and a parent's own sessions (SpeakerListCallback) are looked up
 * per card. The card opens the session; its actions add it to the schedule or the calendar.
 */
final class SessionAdapter extends RecyclerView.Adapter<SessionCardHolder> {
    final SessionsFragment fragment;
    final Resources resources;
    /**
     * Owned by the fragment's CursorLoader; this adapter only reads it and does not close it.
     */
    private Cursor cursor;

    SessionAdapter(SessionsFragment fragment) {
        this.fragment = fragment;
        this.resources = fragment.getResources();
    }

    /**
     * Passing null, as onLoaderReset does, empties the list through getItemCount.
     */
    final void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public SessionCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SessionCardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_session_card, parent, false));
    }

    @Override
    public int getItemCount() {
        // A closed cursor counts as empty, so a reset loader's cursor is not bound.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public void onBindViewHolder(SessionCardHolder holder, int position) {
        // A position the cursor cannot reach leaves the card as it was.
        if (!cursor.moveToPosition(position)) {
            return;
        }
        final String uid = cursor.getString(cursor.getColumnIndex("uid"));
        // Concatenating with an empty string turns a null name into the text null rather than
        // passing null to fromHtml; HTML entities such as &amp; become plain characters.
        final String name = Html.fromHtml("" + cursor.getString(cursor.getColumnIndex("name"))).toString();
        String parentUid = cursor.getString(cursor.getColumnIndex("parentUid"));
        // Any positive isParent marks a parent session; 0 makes it a child or standalone session.
        boolean isParent = cursor.getInt(cursor.getColumnIndex("isParent")) > 0;
        SessionCardLayout card = holder.cardLayout;
        card.setTitle(name);
        card.setImage(cursor.getString(cursor.getColumnIndex("imageURL")));
        card.setSessionLocation(cursor.getString(cursor.getColumnIndex("location")));
        // Both columns are read as milliseconds, which is what Date expects.
        card.setDateRange(new Date(cursor.getLong(cursor.getColumnIndex("dateTime"))), new Date(cursor.getLong(cursor.getColumnIndex("endDateTime"))));
        // The list rates nothing, so action one is hidden; action two is My Schedule's.
        card.setRateAction(false, null, false);
        card.setMyScheduleAction(cursor.getInt(cursor.getColumnIndex("mine")), resources.getString(R.string.my_session), true);
        card.setNoteAction(cursor.getInt(cursor.getColumnIndex("isNoteAdded")) > 0, resources.getString(R.string.notes));
        // A stored calendar event id above 0 means the session is in the device calendar;
        // SessionsFragment writes 0 when it is removed.
        card.setCalendarAction(cursor.getLong(cursor.getColumnIndex("calendarEventId")) > 0, resources.getString(R.string.calendar));

        // The banner categories this session belongs to.
        Map<String, Link> categories = new LinkedHashMap<>();
        // A session may sit in several banner categories; LinkedHashMap keeps them in the order
        // they are met, and a repeated label keeps its last Link.
        for (ConnectionStore.ConnectionEntry entry : fragment.bannerCategories.getEntries().values()) {
            if (entry.getPendingConnections().contains(uid)) {
                categories.put(entry.label, entry.info);
            }
        }
        if (!categories.isEmpty()) {
            card.setBannerCategory(categories);
            card.showCategory();
        } else {
            card.findViewById(R.id.sessionCategoryLayout).setVisibility(View.GONE);
        }
        // A reused card drops the "Part of …" line of the session it showed before.
        card.setSecondaryTextColored(null, 0);
        // Only a child that has a parent uid looks up that parent; parents skip the header.
        if (!TextUtils.isEmpty(parentUid) && !isParent) {
            new CursorQuery(AttendeeContract.SessionContract.CONTENT_URI, AttendeeContract.SessionContract.PROJECTION, "uid=?", new String[]{parentUid}, null)
                    .fetch().continueWith(new PartOfHeaderCallback(this, holder), bolts.Task.UI_THREAD_EXECUTOR);
        }
        // Speakers are ordered by their sequence in the session, then by first name.
        new CursorQuery(AttendeeContract.SpeakerContract.buildSessionUri(), AttendeeContract.SpeakerContract.PROJECTION, "b.session_uid=?", new String[]{uid}, "b.sequence,a.firstName")
                .fetch().continueWith(new SpeakerCardCallback(this, holder), bolts.Task.UI_THREAD_EXECUTOR);
        // A reused card drops the child rows of the session it showed before.
        card.setChildItems(Collections.<String>emptyList());
        if (isParent) {
            // The parent's uid is matched anywhere inside a child's parentUid text, so uid 42
            // matches a parentUid of 17,42.
            new CursorQuery(AttendeeContract.SessionContract.CONTENT_URI, AttendeeContract.SessionContract.PROJECTION, "parentUid LIKE ?", new String[]{"%" + uid + "%"}, "name")
                    .fetch().continueWith(new SpeakerListCallback(this, holder), bolts.Task.UI_THREAD_EXECUTOR);
        }
        // Tapping the card body opens the session's detail screen by its uid.
        card.setMainLayoutClickListener(position, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(fragment.getActivity(), EventInfoActivity.class);
                intent.putExtra("session_uid", uid);
                fragment.startActivity(intent);
            }
        });
        card.setActionTwoListener(position, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.openScheduleAction(uid, name);
            }
        });
        card.setActionFourListener(position, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.openCalendarAction(uid);
            }
        });
    }
}
