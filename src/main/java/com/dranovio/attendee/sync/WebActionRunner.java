/*
 * Runs server web actions one at a time on the calling thread and records how each one went. Each
 * action goes through runWebAction, which skips it when the network is down, bumps
 * WebServiceBase's running counter, calls sendSync and stores ACTIVE, DONE or FAILED under the
 * action's name. The batch methods build lists of actions and AND their results together.
 * runUnauthenticatedActions also drives a static overall status that AttendeeSyncAdapter checks,
 * and it chains into runAuthenticatedActions for logged-in users. syncStaticData separately fires
 * asynchronous OkHttp downloads for static content.
 */
package com.dranovio.attendee.sync;

import android.text.TextUtils;

import okhttp3.OkHttpClient;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.SponsorManager;
import com.dranovio.attendee.StaticMapsManager;
import com.dranovio.attendee.StaticMapsCallback;
import com.dranovio.attendee.DashboardManager;
import com.dranovio.attendee.SocialMediaManager;
import com.dranovio.attendee.SocialMediaCallback;
import com.dranovio.attendee.SplashSponsorsManager;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.TimeUtils;
import com.dranovio.attendee.sync2.ShowInfoAction;
import com.dranovio.attendee.sync2.SessionFilterSync;
import com.dranovio.attendee.sync2.SessionSyncAction;
import com.dranovio.attendee.sync2.AppointmentSender;
import com.dranovio.attendee.sync2.BroadcastFlagUpdater;
import com.dranovio.attendee.sync2.ExhibitorContactSender;
import com.dranovio.attendee.sync2.ExhibitorFlagsSync;
import com.dranovio.attendee.sync2.ExhibitorNotesSync;
import com.dranovio.attendee.sync2.ExpressBarCodeWebAction;
import com.dranovio.attendee.sync2.ProductFlagsSync;
import com.dranovio.attendee.sync2.SetSpeakerFlags;
import com.dranovio.attendee.sync2.FilterSync;
import com.dranovio.attendee.sync2.SpeakerSync;
import com.dranovio.attendee.sync2.UpdateCheckWebAction;
import com.dranovio.attendee.sync2.UpdateCommunityWebAction;
import com.dranovio.attendee.sync2.AppointmentSync;
import com.dranovio.attendee.sync2.FilterSync2;
import com.dranovio.attendee.sync2.BeaconWebAction;
import com.dranovio.attendee.sync2.BroadcastMessageWebAction;
import com.dranovio.attendee.sync2.CommunityFlagsWebAction;
import com.dranovio.attendee.sync2.ConnectionListAction;
import com.dranovio.attendee.sync2.ProfileAction;
import com.dranovio.attendee.sync2.ContactMeSync;
import com.dranovio.attendee.sync2.ExhibitorFilterSync;
import com.dranovio.attendee.sync2.ExhibitorFlagsSync2;
import com.dranovio.attendee.sync2.LeadRetrievalSync;
import com.dranovio.attendee.sync2.ExhibitorListSync;
import com.dranovio.attendee.sync2.ExhibitorNotesAction;
import com.dranovio.attendee.sync2.ExhibitorVisitsAction;
import com.dranovio.attendee.sync2.FeedListWebAction;
import com.dranovio.attendee.sync2.WebServiceBase;
import com.dranovio.attendee.sync2.FilterSyncProcessor;
import com.dranovio.attendee.util.LogUtil;
import com.dranovio.attendee.sync2.SessionFlagsSync;
import com.dranovio.attendee.sync2.ModuleConfigSync;
import com.dranovio.attendee.sync2.A2AMatchingScoresRequest;
import com.dranovio.attendee.sync2.A2ARegistrantsDeltaWebAction;
import com.dranovio.attendee.sync2.MapsWebAction;
import com.dranovio.attendee.sync2.NpsSyncer;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebActionRunner {
    private static final String logTag = LogUtil.tagFor(WebActionRunner.class);
    /**
     * A shared instance exists, but the package-private constructor lets SyncScheduler create a
     * runner per sync pass, so per-name statuses are not shared between runners.
     */
    private static WebActionRunner instance = new WebActionRunner();
    /**
     * Shared by all runners: it starts as PENDING and is changed only in
     * runUnauthenticatedActions, to ACTIVE for each action and to DONE after the loop.
     */
    private  static int currentStatus=WebServiceBase.STATUS_PENDING;
    WebActionRunner() {
    }

    public static WebActionRunner getInstance() {
        return instance;
    }

    /**
     * Per-runner status keyed by action name; a name that was never run stays absent and reads as
     * PENDING through getStatus.
     */
    private volatile Map<String, Integer> statusByName = new HashMap<>();

    /**
     * Returns false without recording a status when the network is unavailable, so getStatus keeps
     * reporting PENDING or an earlier value for that name.
     */
    private boolean runWebAction(WebServiceBase webAction) {
        boolean successful = false;
        if (AttendeeApp.isNetworkAvailable()) {
            String name = webAction.action;
            LogUtil.debugLog(getClass().getName(), name + " started...");
            // Both outcomes below decrement the counter, pairing it with this increment once
            // sendSync has returned.
            WebServiceBase.incrementRunning();
            statusByName.put(name, WebServiceBase.STATUS_ACTIVE);
            // Every action, DynamicMapsGroups.json included, uses sendSync before isSuccessful is
            // read.
            webAction.sendSync();
            // The assignment sets this method's return value from what isSuccessful reports after
            // the synchronous send.
            if (successful = webAction.isSuccessful()) {
                WebServiceBase.decrementRunning();
                LogUtil.debugLog(getClass().getName(), name + " completed");
                statusByName.put(name, WebServiceBase.STATUS_DONE);
            } else {
                WebServiceBase.decrementRunning();
                LogUtil.debugLog(getClass().getName(), name + " failed");
                statusByName.put(name, WebServiceBase.STATUS_FAILED);
            }
        } else {
            LogUtil.debugLog(getClass().getName(), "Network not available.");
        }
        return successful;
    }

    /**
     * Dashboard, sponsors and splash sponsors reload only if they are already loaded, while static
     * maps and social media are always requested. Both OkHttp calls are enqueued, so the method
     * returns before their callbacks run.
     */
    public static void syncStaticData() {
        if (DashboardManager.loaded) {
            DashboardManager.getInstance().load();
        }
        if (SponsorManager.isLoaded()) {
            SponsorManager.getInstance().loadSponsors();
        }
        StaticMapsManager staticMapsManager = StaticMapsManager.getInstance();
        StaticMapsManager.loaded = false;
        ServerConfig serverConfig = ServerConfig.getInstance();
        // Only the first comma-separated event id is used; an eventId of "a,b" gives serverHost +
        // "a/maps/static_maps.json".
        String[] eventIdArr = serverConfig.eventId.split(",");
        String attendeeMapUrl = serverConfig.serverHost + eventIdArr[0] + "/maps/static_maps.json";
        new OkHttpClient().newCall(new okhttp3.Request.Builder().url(attendeeMapUrl).build()).enqueue(new StaticMapsCallback(staticMapsManager));
        if (SplashSponsorsManager.isLoaded()) {
            SplashSponsorsManager.getInstance().loadSplashes();
        }
        SocialMediaManager mSocialMediaManager = SocialMediaManager.getInstance();
        mSocialMediaManager.context = AttendeeApp.getAppContext();
        ServerConfig mServerConfig = ServerConfig.getInstance();
        String[] socialEventIds = null;
        String mSocialEventIds = mServerConfig.socialEventIds;
        String mEventIds = mServerConfig.eventId;
        if (mSocialEventIds != null) {
            socialEventIds = mSocialEventIds.split(",");
        }
        String[] eventIdArray = mEventIds.split(",");
        String socialMediaFile = "socialmedia.json";
        String fileName;
        // The file name prefers the second social event id, then the first event id when there are
        // several event ids, else the plain name: socialEventIds "x,y" gives socialmedia_y.json,
        // no social ids with eventId "a,b" gives socialmedia_a.json, and eventId "a" alone gives
        // socialmedia.json.
        if (socialEventIds != null && socialEventIds.length > 1) {
            fileName = socialMediaFile.replace(".json", "") + "_" + socialEventIds[1] + ".json";

        } else if (eventIdArray.length > 1) {
            fileName = socialMediaFile.replace(".json", "") + "_" + eventIdArray[0] + ".json";
        } else {
            fileName = socialMediaFile;
        }
        // The folder is always the first event id, even when the file name carries a social event
        // id.
        String socialUrl = mServerConfig.serverHost + eventIdArray[0] + "/socialmedia/" + fileName;
        new OkHttpClient().newCall(new okhttp3.Request.Builder().url(socialUrl).build()).enqueue(new SocialMediaCallback(mSocialMediaManager));
        // Beacons are requested only when enabled, a time zone is known and both show dates are
        // set, and only if the current time is after the start and at or before the end.
        if (AttendeeApp.isBeaconsEnabled() && TimeUtils.getTimeZone()!=null && AttendeeApp.getShowStartDate() != 0 && AttendeeApp.getShowEndDate() != 0) {
            long currentTimeMillis = TimeUtils.getCurrentDate().getTime();
            if (currentTimeMillis > AttendeeApp.getShowStartDate() && currentTimeMillis <= AttendeeApp.getShowEndDate())
                BeaconWebAction.getInstance().sendAsync();
        }
    }

    public static int getCurrentStatus(){
        return currentStatus;
    }
    public final int getStatus(String name) {
        Integer state = statusByName.get(name);
        return (state == null) ? WebServiceBase.STATUS_PENDING : state;
    }

    /**
     * Every action runs even after a failure, because & does not short-circuit; the result is true
     * only if all succeed, and an empty list returns true. Holding the list's monitor keeps this
     * loop from interleaving with other code synchronized on the same list.
     */
    public final boolean runWebActions(List<WebServiceBase> webActions) {
        LogUtil.debugLog(logTag, "Instant WebAction Starts...");
        boolean successful = true;
        synchronized (webActions) {
            for (WebServiceBase webAction : webActions) {
                successful = successful & runWebAction(webAction);
                LogUtil.debugLog(getClass().getSimpleName(), "@@@  successful:::" + " " + successful);
            }
        }
        LogUtil.debugLog(logTag, "Instant WebAction Completed");
        return successful;
    }

    /**
     * ShowInfoAction runs first on its own, with the stored token only when one is non-empty, and
     * its result seeds the overall flag before the batch runs.
     */
    public final boolean runUnauthenticatedActions() {
        LogUtil.debugLog(logTag, "Un-Authenticated WebAction Starts...");
        boolean successful = true;

        ShowInfoAction showInfoAction = new ShowInfoAction();
        if (!TextUtils.isEmpty(AttendeeApp.readStoredToken())) {
            showInfoAction.setToken(AttendeeApp.readStoredToken());

        }
        successful = runWebAction(showInfoAction);

        List<WebServiceBase> webServiceBases = new ArrayList<>();

        // Without a loaded time zone id the list stays empty, so only ShowInfoAction runs, yet
        // currentStatus still ends as DONE.
        if (TimeUtils.loadTimeZoneId() != null) {
            webServiceBases.add(new ModuleConfigSync());
            webServiceBases.add(new UpdateCheckWebAction());
            webServiceBases.add(new BroadcastMessageWebAction());
            webServiceBases.add(new FeedListWebAction());

            ServerConfig mServerConfig = ServerConfig.getInstance();
            URL mapUrl = mServerConfig.serverUrl;
            if (mapUrl != null) {
                String host = mapUrl.getHost();
                // Maps sync is added only when serverUrl has a non-empty host.
                if (host != null && !host.equals(""))
                    webServiceBases.add(new MapsWebAction(AttendeeApp.getMapEtag()));
            }
            // Feature switches gate whole groups: ProfileAction, ExhibitorListSync and
            // ExhibitorFilterSync need isMyExhibitorsEnabled, NpsSyncer and FilterSyncProcessor
            // need isNPSEnabled, and the three A2A-related actions further down need
            // isAttendeeDbCopy.
            if (AttendeeApp.isMyExhibitorsEnabled()) {
                webServiceBases.add(new ProfileAction());
                webServiceBases.add(new ExhibitorListSync());
                webServiceBases.add(new ExhibitorFilterSync());
            }
            if (AttendeeApp.isNPSEnabled()) {
                webServiceBases.add(new NpsSyncer());
                webServiceBases.add(new FilterSyncProcessor());
            }
            webServiceBases.add(new SessionSyncAction());
            webServiceBases.add(new SessionFilterSync());
            webServiceBases.add(new SpeakerSync());

            webServiceBases.add(new FilterSync());
            webServiceBases.add(new FilterSync2());
            webServiceBases.add(new ConnectionListAction());
            if (AttendeeApp.isAttendeeDbCopy()) {
                webServiceBases.add(new A2ARegistrantsDeltaWebAction());
                webServiceBases.add(new A2AMatchingScoresRequest());
                webServiceBases.add(new CommunityFlagsWebAction());
            }
        }
        synchronized (webServiceBases) {
            for (WebServiceBase webAction : webServiceBases) {
                // Set to ACTIVE before each action and to DONE once the loop ends, whether or not
                // any action failed; AttendeeSyncAdapter needs DONE before it takes its
                // authenticated-only path.
                currentStatus = WebServiceBase.STATUS_ACTIVE;
                successful = successful & runWebAction(webAction);
                LogUtil.debugLog(getClass().getSimpleName(), "@@@  successful:::" + " " + successful);
            }
            currentStatus = WebServiceBase.STATUS_DONE;
        }
        LogUtil.debugLog(logTag, "Un-Authenticated WebAction Completed" + "-" + currentStatus);
        // Logged-in users get the authenticated batch in the same pass, and its result is ANDed
        // in, so one failure on either side makes the call return false.
        if (AttendeeApp.isLoggedIn())
            successful = successful & runAuthenticatedActions();
        return successful;
    }

    /**
     * The list stays empty, and the method returns true, unless a time zone id is loaded and the
     * user is logged in; ShowInfoAction runs here as the first list entry.
     */
    public final boolean runAuthenticatedActions() {
        LogUtil.debugLog(logTag, "Authenticated WebAction Starts...");
        boolean successful = true;
        List<WebServiceBase> webServiceBases = new ArrayList<>();

        if (TimeUtils.loadTimeZoneId() != null && AttendeeApp.isLoggedIn()) {
            ShowInfoAction showInfoAction = new ShowInfoAction();
            if (!TextUtils.isEmpty(AttendeeApp.readStoredToken())) {
                showInfoAction.setToken(AttendeeApp.readStoredToken());
            }
            webServiceBases.add(showInfoAction);
            webServiceBases.add(new ModuleConfigSync());
            webServiceBases.add(new ExpressBarCodeWebAction());
            webServiceBases.add(new BroadcastFlagUpdater());
            if (AttendeeApp.isMyExhibitorsEnabled()) {
                // Contact-me actions need both isMyExhibitorsEnabled and isContactMEEnabled;
                // LeadRetrievalSync below has the same two gates but runs after the notes and
                // visits actions.
                if (AttendeeApp.isContactMEEnabled()) {
                    webServiceBases.add(new ExhibitorContactSender());
                    webServiceBases.add(new ContactMeSync());
                }
                webServiceBases.add(new ExhibitorFlagsSync());
                webServiceBases.add(new ExhibitorFlagsSync2());

                webServiceBases.add(new ExhibitorNotesSync());
                webServiceBases.add(new ExhibitorNotesAction());
                webServiceBases.add(new ExhibitorVisitsAction());
                if (AttendeeApp.isContactMEEnabled()) {
                    webServiceBases.add(new LeadRetrievalSync());
                }
            }
            webServiceBases.add(AppointmentSender.newInstance());
            webServiceBases.add(new AppointmentSync());
            if (AttendeeApp.isNPSEnabled()) {
                webServiceBases.add(new ProductFlagsSync());
            }
            webServiceBases.add(new SessionFlagsSync());
            webServiceBases.add(new SetSpeakerFlags());
            webServiceBases.add(new ConnectionListAction());

            // Added only when profiles are enabled and the uuid is neither empty nor "-1".
            if (AttendeeApp.isProfileEnabled() && !TextUtils.isEmpty(AttendeeApp.getUuid()) && !AttendeeApp.getUuid().equals("-1"))
                webServiceBases.add(new UpdateCommunityWebAction());
        }

        // Every action runs and a single failure makes the result false, as in runWebActions;
        // currentStatus is left unchanged here.
        synchronized (webServiceBases) {
            for (WebServiceBase webAction : webServiceBases) {
                successful = successful & runWebAction(webAction);
                LogUtil.debugLog(getClass().getSimpleName(), "@@@  successful:::" + " " + successful);
            }
        }
        LogUtil.debugLog(logTag, "Authenticated WebAction Completed");

        return successful;
    }
}
