/*
 * Decides which server web actions each sync pass runs and hands them to the WebActionRunner of a
 * new SyncScheduler. A pass flagged for instant execution builds a list from individual boolean
 * extras and runs only those actions. Any other pass runs the authenticated or unauthenticated
 * batch and then re-registers the periodic sync. The list order is the execution order, because
 * the runner calls the actions one after another, and the registrants-delta action must come
 * before community flags so that its list name can be handed on.
 */
package com.dranovio.attendee.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.sync2.A2AMatchingScoresRequest;
import com.dranovio.attendee.sync2.A2ARegistrantsDeltaWebAction;
import com.dranovio.attendee.sync2.ModuleConfigSync;
import com.dranovio.attendee.sync2.SessionFlagsSync;
import com.dranovio.attendee.sync2.SessionSyncAction;
import com.dranovio.attendee.sync2.AppointmentSender;
import com.dranovio.attendee.sync2.BroadcastFlagUpdater;
import com.dranovio.attendee.sync2.ExhibitorContactSender;
import com.dranovio.attendee.sync2.ExhibitorFlagsSync;
import com.dranovio.attendee.sync2.ExhibitorNotesSync;
import com.dranovio.attendee.sync2.SetSpeakerFlags;
import com.dranovio.attendee.sync2.SetUserCoordinatesAction;
import com.dranovio.attendee.sync2.AppointmentSync;
import com.dranovio.attendee.sync2.BeaconWebAction;
import com.dranovio.attendee.sync2.CommunityFlagsWebAction;
import com.dranovio.attendee.sync2.ConnectionListAction;
import com.dranovio.attendee.sync2.ExhibitorFlagsSync2;
import com.dranovio.attendee.sync2.ExhibitorListSync;
import com.dranovio.attendee.sync2.MapsWebAction;
import com.dranovio.attendee.sync2.WebServiceBase;
import com.dranovio.attendee.sync2.NpsSyncer;

import java.util.ArrayList;
import java.util.List;

public final class AttendeeSyncAdapter extends AbstractThreadedSyncAdapter {
    private final Context context;
    ContentResolver contentResolver;
    public AttendeeSyncAdapter(Context context) {
        // autoInitialize is true and allowParallelSyncs is false, so the framework does not run
        // syncs for this adapter in parallel.
        super(context, true, false);
        this.context = context;
        contentResolver = context.getContentResolver();
    }


    @Override
    public final void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        // A missing extra reads as false, so a pass that does not set EXTRA_SYNC_INSTANT_EXECUTE
        // takes the scheduled-batch branch below.
        if (bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_INSTANT_EXECUTE", false)) {
            SyncScheduler scheduler = new SyncScheduler(context);

            // Every flag defaults to false, so an instant request runs only the actions whose
            // extras it sets to true.
            boolean useSpeakerFlagsWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_SPEAKER_FLAGS_WEBACTION", false);
            boolean useExhibitorWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_EXHIBITOR_WEBACTION", false);
            boolean useExhibitorFlagsWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_EXHIBITOR_FLAGS_WEBACTION", false);
            boolean useSetExhibitorFlagsWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_SET_EXHIBITOR_FLAGS_WEBACTION", false);
            boolean useSetExhibitorContactsWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_EXHIBITOR_CONTACTME_FLAGS_WEBACTION", false);

            boolean useAppointmentsWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_APPOINTMENTS_WEBACTION", false);
            boolean useSetAppointmentsWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_SET_APPOINTMENTS_WEBACTION", false);
            boolean useSetBroadCastMessageWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_SET_BROAD_CAST_MESSAGE_FLAGS_WEBACTION", false);

            boolean useProductListWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_PRODUCT_LIST_WEBACTION", false);
            boolean useSetExhibitorNotesWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_SET_EXHIBITOR_NOTES_WEBACTION", false);

            boolean useA2AModuleWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_A2AMODULE_WEBACTION", false);
            boolean useA2ARegistrantListDeltaWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_A2AREGISTRANT_LIST_DELTA_WEBACTION", false);
            boolean useA2AMatchingWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_A2AMATCHINGSCORES_WEBACTION", false);

            boolean useCommunityFlagsWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_COMMUNITY_FLAGS_WEBACTION", false);
            boolean useConnectionListWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_CONNECTION_LIST_WEBACTION", false);
            boolean useSessionFlagsWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_SESSION_FLAGS_WEBACTION", false);
            boolean useSessionListWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_SESSION_LIST_WEBACTION", false);
            boolean useSetUserCoordinatesWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_SET_USER_COORDINATES_WEBACTION", false);
            boolean useBeaconsWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_BEACONS_WEBACTION", false);
            boolean useMapsListWebAction = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_MAPS_LIST_WEBACTION", false);
            List<WebServiceBase> webServices = new ArrayList<>();

            // Actions are appended in this fixed order whatever order the extras were put in; for
            // example, setting both the session list and module extras yields ModuleConfigSync
            // first, then SessionSyncAction.
            if (useA2AModuleWebAction) {
                webServices.add(new ModuleConfigSync());
            }
            if (useSpeakerFlagsWebAction) {
                webServices.add(new SetSpeakerFlags());
            }
            if (useSessionFlagsWebAction) {
                webServices.add(new SessionFlagsSync());
            }
            if (useSessionListWebAction) {
                webServices.add(new SessionSyncAction());
            }

            if (useExhibitorWebAction) {
                webServices.add(new ExhibitorListSync());
            }
            if (useSetExhibitorContactsWebAction) {
                webServices.add(new ExhibitorContactSender());
            }
            if (useSetExhibitorFlagsWebAction) {
                webServices.add(new ExhibitorFlagsSync());
            }
            if (useExhibitorFlagsWebAction) {
                webServices.add(new ExhibitorFlagsSync2());
            }

            if (useAppointmentsWebAction) {
                webServices.add(new AppointmentSync());
            }
            if (useSetAppointmentsWebAction) {
                webServices.add(AppointmentSender.newInstance());
            }
            if (useSetBroadCastMessageWebAction) {
                webServices.add(BroadcastFlagUpdater.newInstance());
            }
            if (useProductListWebAction) {
                webServices.add(new NpsSyncer());
            }
            if (useSetExhibitorNotesWebAction) {
                webServices.add(new ExhibitorNotesSync());
            }

            // Stays null unless the registrants-delta action is requested, in which case it
            // carries that action's list name to the community flags action built below.
            String deltaListName = null;
            if (useA2ARegistrantListDeltaWebAction) {
                A2ARegistrantsDeltaWebAction a2ARegistrantsDeltaWebAction = new A2ARegistrantsDeltaWebAction();
                deltaListName = a2ARegistrantsDeltaWebAction.getListName();
                webServices.add(a2ARegistrantsDeltaWebAction);
            }

            if (useA2AMatchingWebAction) {
                webServices.add(new A2AMatchingScoresRequest());
            }
            if (useCommunityFlagsWebAction) {
                CommunityFlagsWebAction communityFlagsWebAction = new CommunityFlagsWebAction();
                // With both delta and community flags requested, the community action takes the
                // delta action's list name and, being later in the list, runs after it; without
                // the delta request it keeps whatever list name it was created with.
                if (deltaListName != null)
                    communityFlagsWebAction.setListName(deltaListName);
                webServices.add(communityFlagsWebAction);
            }
            if (useConnectionListWebAction)
                webServices.add(new ConnectionListAction());

            if (useSetUserCoordinatesWebAction)
                webServices.add(new SetUserCoordinatesAction());

            if (useBeaconsWebAction)
                webServices.add(new BeaconWebAction());
            if (useMapsListWebAction)
                webServices.add(new MapsWebAction(AttendeeApp.getMapEtag()));
            // An instant request with no recognised flag leaves the list empty and runs nothing,
            // and this branch never schedules the periodic sync.
            if (webServices.size() > 0)
                scheduler.webActionRunner.runWebActions(webServices);
        } else {
            // Each scheduled pass gets a new SyncScheduler and therefore a new WebActionRunner,
            // but the runner's overall status is static and carries over between passes in the
            // same process.
            SyncScheduler scheduler = new SyncScheduler(context);
            boolean unAuthenticatedSync = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_UNAUTHENTICATED_WEBACTION", false);
            boolean authenticatedSync = bundle.getBoolean("com.dranovio.attendee.EXTRA_SYNC_AUTHENTICATED_WEBACTION", false);

            // All four conditions must hold for the authenticated-only path: the authenticated
            // extra, an available network, an active sync for this account and authority, and a
            // finished unauthenticated batch. The static status starts as pending and becomes done
            // only at the end of runUnauthenticatedActions, so until some runner in this process
            // has completed that method, this branch is not taken.
            if (authenticatedSync && AttendeeApp.isNetworkAvailable() && ContentResolver.isSyncActive(account, "com.dranovio.csattendee.e685a") && WebActionRunner.getCurrentStatus() == WebServiceBase.STATUS_DONE) {
                scheduler.webActionRunner.runAuthenticatedActions();
                Log.e(SyncScheduler.tag, "adding authenticated");
            } else {
                Log.e(SyncScheduler.tag, "adding un-authenticated");
                // The unauthenticated batch runs the authenticated actions itself when the user is
                // logged in, so falling back here does not skip them.
                scheduler.webActionRunner.runUnauthenticatedActions();
            }
            // Runs after either batch, re-registering the periodic sync with an interval chosen
            // from whether the app is in the foreground at this moment.
            SyncScheduler.schedulePeriodicSync();
        }
    }
}
