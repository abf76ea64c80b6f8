package com.dranovio.attendee;

import android.view.View;
import android.widget.AdapterView;

import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;

/**
 * Click on a filter group of FilterActivity. A group with a list of values opens its list. A
 * group that is a single switch is toggled: a selected one is dropped, an unselected one is added
 * with the uids that match it (attendees for A2A_ groups through AttendeeFilterAdder, exhibitors
 * for EXH_ groups through ExhibitorFilterAdder, sessions for the rest through SessionFilterAdder,
 * which also adds a group without matches).
 */
final class FilterGroupClickListener
    implements AdapterView.OnItemClickListener
{
	FilterGroupClickListener(FilterActivity filteractivity)
    {
        owner = filteractivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        final FilterActivity.FilterEntry entry = owner.entries.get(position);
        if (owner.filterType == FilterActivity.FEED_FILTERS || FilterActivity.LIST_TYPES.contains(entry.type))
        {
            owner.showDetail(entry);
            return;
        }
        if (owner.filterList.containsEntry(entry.uid))
        {
            owner.filterList.removeEntry(entry.uid);
            owner.refreshGroups();
            return;
        }
        bolts.Task<Object> added;
        if (entry.type.startsWith("A2A_"))
        {
            added = new CursorQuery(AttendeeContract.AttendeeDataContract.buildUidUri(entry.uid), AttendeeContract.AttendeeDataContract.SEARCH_PROJECTION, AttendeeContract.AttendeeFilterCriteriaContract.UID_COLUMN + "=?", new String[] {
                entry.uid
            }, null).fetch().continueWith(new AttendeeFilterAdder(this, entry.uid, entry.type, entry.name));
        } else
        if (entry.type.startsWith("EXH_"))
        {
            added = new CursorQuery(AttendeeContract.ExhibitorContract.buildFilterCriteriaIdUri(entry.uid), AttendeeContract.ExhibitorContract.PROJECTION, "b.filterCriteria_id=?", new String[] {
                entry.uid
            }, null).fetch().continueWith(new ExhibitorFilterAdder(this, entry.uid, entry.type, entry.name));
        } else
        {
            added = new CursorQuery(AttendeeContract.SessionContract.buildFilterCriteriaPathUri(entry.uid), AttendeeContract.SessionContract.PROJECTION, "b.filterCriteria_uid=?", new String[] {
                entry.uid
            }, null).fetch().continueWith(new SessionFilterAdder(this, entry.uid, entry.type, entry.name));
        }
        added.continueWith(new bolts.Continuation<Object, Object>() {
            @Override
            public Object then(bolts.Task<Object> task)
            {
                owner.refreshGroups();
                return null;
            }
        }, bolts.Task.UI_THREAD_EXECUTOR);
    }

    final FilterActivity owner;
}
