/*
 * Callable that applies a filter selection carried by an Intent. It replaces the fragment's
 * selectedFilters with the "selectedFilters" extra, clears the mine, note and rate flags, and
 * empties the filtered uid state. It then starts one filter-master lookup per selected filter uid.
 * Each lookup result goes to SpeakerListFragment$6$1, which fills the shared bubbles, uids and
 * flag captures passed in here.
 */
package com.dranovio.attendee.fragments;

import android.content.Intent;

import bolts.Capture;

import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;

import java.util.ArrayList;
import java.util.concurrent.Callable;

final class SpeakerListFragment$6 implements Callable {
    final /* synthetic */ SpeakerListFragment fragment;
    final /* synthetic */ Capture bubbles;
    final /* synthetic */ Capture flag;
    final /* synthetic */ Intent appliedFilter;
    final /* synthetic */ Capture uids;

    SpeakerListFragment$6(SpeakerListFragment fragment, Intent appliedFilter, Capture bubbles, Capture uids, Capture flag) {
        this.fragment = fragment;
        this.appliedFilter = appliedFilter;
        this.bubbles = bubbles;
        this.uids = uids;
        this.flag = flag;
    }

    @Override
    public final Object call() {
        this.fragment.selectedFilters = (ConnectionStore) this.appliedFilter.getSerializableExtra("selectedFilters");
        // The flags are reset before the lookups, so only filters in this selection can turn them
        // back on.
        this.fragment.mineOnly = false;
        this.fragment.noteOnly = false;
        this.fragment.rateOnly = false;
        this.fragment.loadSelectedFilters();
        this.fragment.filteredUids = new ArrayList();
        this.fragment.uidList = "";
        // The tasks returned by continueWithTask are not awaited, so call returns null without
        // waiting for the captures to be filled.
        for (String filterUid : this.fragment.selectedFilters.getEntries().keySet()) {
            new CursorQuery(AttendeeContract.FilterMasterContract.CONTENT_URI, AttendeeContract.FilterMasterColumns.PROJECTION,
                    "uid=?", new String[]{filterUid}, null)
                    .fetch()
                    .continueWithTask(new SpeakerListFragment$6$1(this, filterUid));
        }
        return null;
    }
}
