/*
 * Serves the app's local SQLite tables to the rest of the app as an Android ContentProvider
 * addressed by content URIs. onCreate opens one database handle into a static field. The insert,
 * query, update and delete paths, applyBatch, bulkInsert, call and the static importCommunityData
 * all share that handle, so none of them works before the provider has been created. A static
 * UriMatcher turns each URI into an integer code: insert switches on that code to pick a table,
 * while query either runs a hand-built join for the codes that need one or falls back to
 * buildQuery. buildQuery maps a code to a table plus a selection taken from the URI's wildcard
 * segments, and update and delete rely on it alone. Writes call notifyChange on the written URI,
 * so cursors that query tagged with setNotificationUri can reload.
 */
package com.dranovio.attendee.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.fragments.DemographicFilterFragment;
import com.dranovio.attendee.util.AttendeeListDbUpdater;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.db.CsDatabaseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class AppProvider extends ContentProvider {

    /**
     * Instance copy of the provider's Context, set in onCreate. A few query branches test this
     * field, while most use a local fetched from getContext(); both refer to the same object once
     * onCreate has run.
     */
    private Context context;

    /**
     * Single handle shared by every instance and by the static importCommunityData. It is volatile
     * so a handle written by onCreate on one thread is seen by the binder threads that call
     * insert, query, update or delete. It stays null until onCreate has assigned it.
     */
    private static volatile SQLiteDatabase database;

    /**
     * Absolute directory string built in onCreate from the package name and handed to
     * CsDatabaseHelper. Because it is static, the most recent onCreate sets it for all instances.
     */
    private static String databasePath;
    private static String prefsPath;

    /**
     * Set from the APK's top-level asset listing in onCreate. Together with hasSettingsXml it
     * decides whether the helper's default database or a directly opened file becomes the shared
     * handle. If listing the assets throws, both flags keep their default false.
     */
    private boolean hasCommunityDb;
    private boolean hasSettingsXml;

    /**
     * Picks and opens the shared database: the helper's writable database by default, replaced by
     * a directly opened file when both expected assets ship with the app. The whole choice runs
     * under a lock on the Context, so other code that locks the same Context cannot run in
     * between. Every path that does not throw returns true, which tells Android the provider
     * loaded.
     */
    @Override
    public boolean onCreate() {

        context = getContext();

        // Environment.getDataDirectory() is normally "/data", so for package p the result is
        // "/data/data/p/databases/". It ends in a slash so a file name can be appended directly;
        // prefsPath follows the same pattern for shared_prefs.
        databasePath = Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/databases/";
        prefsPath = Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/shared_prefs/";

        synchronized (context) {

            // The helper is built before any database is opened. Both the default handle from
            // getWritableDatabase and the fields used for the direct open below (database,
            // databasePath, assetDbName) come from it.
            final CsDatabaseHelper dbHelper = new CsDatabaseHelper(context, "CSCommunity.db", databasePath, prefsPath);

            try {
                // AssetManager.list("") returns the names at the root of the assets folder. Each
                // check therefore looks for an exact top-level entry name, not a path inside a
                // subfolder.
                hasCommunityDb = Arrays.asList(context.getResources().getAssets().list("")).contains("CSCommunity");
                hasSettingsXml = Arrays.asList(context.getResources().getAssets().list("")).contains("Settings.xml");
            } catch (final IOException e) {
                // An IOException here only leaves the flags false, which keeps the default helper
                // database as the shared handle.
                e.printStackTrace();
            }

            // Opened unconditionally, so the static field holds a writable handle even when the
            // asset-based database is not available.
            database = dbHelper.getWritableDatabase();

            // Both assets must be present; with only one of them, the handle from
            // getWritableDatabase stays in place.
            if (hasCommunityDb && hasSettingsXml) {

                // The file is opened read-write at the helper's path joined with its asset
                // database name. An SQLException during the open sets hasCommunityDb false instead
                // of propagating, so onCreate still returns true.
                try {
                    //	open community db database

                    dbHelper.database = SQLiteDatabase.openDatabase(dbHelper.databasePath + dbHelper.assetDbName, null, SQLiteDatabase.OPEN_READWRITE);
                    hasCommunityDb = true;
                } catch (final SQLException e) {
                    // The assignment after this block runs even when the open failed, so the
                    // shared handle then becomes whatever dbHelper.database holds at that point.
                    hasCommunityDb = false;
                    e.printStackTrace();
                }

                //	set database
                database = dbHelper.database;
            }

            return true;
        }
    }

    /**
     * Built once in the static block and read by getType, insert, query, buildQuery and openFile.
     * UriMatcher.match returns NO_MATCH (-1) for a URI that fits no pattern, and that value lands
     * in the default branches, which throw.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Route codes. Each switch below dispatches on them, so two codes used in the same switch must
     * differ or the class does not compile. Related routes share a numeric block, and the
     * appointment routes use bare literals 1100 to 1104 instead of named constants.
     */
    private static final int FEED = 100;
    private static final int FEED_ID = 101;
    private static final int FEED_LIST = 102;
    private static final int FEED_LIST_FILTERED = 103;
    private static final int FEED_ITEM = 120;
    private static final int FEED_ITEM_ID = 121;
    private static final int FEED_USER = 132;
    private static final int FEED_USER_ID = 133;
    private static final int FEED_COMMENT = 134;
    private static final int FEED_COMMENT_ID = 135;
    private static final int BOOTH = 122;
    private static final int BOOTH_ID = 123;
    private static final int BOOTH_MAPS = 131;
    private static final int CORNER = 124;
    private static final int PATHWAY_POINT = 125;
    private static final int PATHWAY_POINT_ID = 126;
    private static final int PATHWAY_POINT_X_PATHWAY_POINT_ID = 128;
    private static final int PATHWAY_POINT_Y = 127;
    private static final int PATHWAY_POINT_X_PATHWAY_POINT = 129;
    private static final int HASHTAG = 150;
    private static final int HASHTAG_ID = 151;
    private static final int HASHTAG_FEED_ID = 152;
    private static final int USER_PROFILE = 200;
    private static final int USER_PROFILE_ID = 201;
    private static final int USER_PROFILE_TOKEN = 202;
    private static final int USER_PROFILE_TOKEN_UID = 203;
    private static final int ATTENDEE_DATA = 1600;
    private static final int ATTENDEE_DATA_ID = 1603;
    private static final int ATTENDEE_DATA_TOKEN_UID = 1604;
    private static final int ATTENDEE_DATA_TOKEN = 1605;
    private static final int ATTENDEE_DATA_LIST = 1601;
    private static final int ATTENDEE_DATA_FRIENDS_CHAT_LIST = 1611;
    private static final int ATTENDEE_DATA_SEARCH_LIST = 1610;
    private static final int ATTENDEE_MY_CONNECTION_LIST = 1602;
    private static final int ATTENDEE_SCORES = 1608;
    private static final int ATTENDEE_SCORES_ID = 1609;
    private static final int ATTENDEE_FILTER = 1606;
    private static final int ATTENDEE_FILTER_ID = 1607;
    private static final int ATTENDEE_SESSION = 1612;
    private static final int ATTENDEE_CATEGORY = 1613;
    private static final int ATTENDEE_DEMOGRAPHICS = 1614;
    private static final int ATTENDEE_DEMOGRAPHICS_QA = 1615;
    private static final int ATTENDEE_SESSION_SCORE = 1616;
    private static final int ATTENDEE_PRODUCT_SCORE = 1617;
    private static final int RX_DETAILS = 1700;
    private static final int RX_DETAILS_ATTENDEE = 1701;
    private static final int RX_DETAILS_ATTENDEE_OPDID = 1705;
    private static final int RX_ORDERS = 1702;
    private static final int RX_ORDERS_ATTENDEE = 1703;
    private static final int RX_ORDERS_ATTENDEE_OPDID = 1704;
    private static final int CHAT_LIST = 400;
    private static final int CHAT_LIST_ID = 401;
    private static final int CHAT_LIST_ID_ = 402;
    private static final int CHAT_MESSAGE_ID = 500;
    private static final int CHAT_MESSAGE_LIST_ID = 501;
    private static final int CHAT_SYNC_MESSAGE = 502;
    private static final int CHAT_MESSAGE = 503;
    private static final int CHAT_MESSAGE_LIST_ID_ = 504;
    private static final int MY_CONNECTION = 600;
    private static final int MY_CONNECTION_ID = 601;
    private static final int MY_CONNECTION_TOKEN = 602;
    private static final int MY_CONNECTION_CONNECTION_UID = 603;
    private static final int FEATURED_CONTENT = 700;
    private static final int FEATURED_CONTENT_ID = 701;
    private static final int USER_CONFIG = 800;
    private static final int USER_CONFIG_ID = 801;
    private static final int USER_DISPLAY_CONFIG = 900;
    private static final int USER_DISPLAY_CONFIG_LIST = 902;
    private static final int USER_DISPLAY_CONFIG_ID = 901;
    private static final int EXHIBITOR = 1000;
    private static final int EXHIBITOR_ID = 1001;
    private static final int EXHIBITOR_SESSION = 1019;
    private static final int EXHIBITOR_NOTE = 1002;
    private static final int EXHIBITOR_NOTE_ID = 1003;
    private static final int EXHIBITOR_CONTENT = 1004;
    private static final int EXHIBITOR_CONTENT_ID = 1005;
    private static final int EXHIBITOR_CONTENT_UID = 1006;
    private static final int EXHIBITOR_ADDITIONAL_INFO = 1013;
    private static final int EXHIBITOR_ADDITIONAL_INFO_ID = 1014;
    private static final int SESSION = 1200;
    private static final int SESSION_ID = 1201;
    private static final int SESSION_BY_SHOW = 1214;
    private static final int SESSION_HANDOUT = 1202;
    private static final int SESSION_HANDOUT_BY_ID = 1203;
    private static final int SESSION_CREDIT_HOURS = 1205;
    private static final int SESSION_CREDIT_HOURS_BY_ID = 1206;
    private static final int SESSION_RATING = 1208;
    private static final int SESSION_RATING_BY_ID = 1209;
    private static final int SESSION_NOTE = 1210;
    private static final int SESSION_NOTE_BY_ID = 1211;
    private static final int SESSION_ID_LINK = 1212;
    private static final int SESSION_ID_LINK_ID = 1213;
    private static final int SESSION_FILTER_CRITERIA_ALL = 1215;
    private static final int SESSION_FILTER_CRITERIA = 1216;
    private static final int SESSION_FILTER_CRITERIA_NAME = 1217;
    private static final int SESSION_FILTER_CRITERIA_FILTER = 1218;
    private static final int SESSION_X_FILTER_CRITERIA = 1219;
    private static final int SESSION_X_FILTER_CRITERIA_ID = 1229;
    private static final int SESSION_X_SESSION_RELATION_ALL = 1228;
    private static final int SESSION_DATE_ALL = 1221;
    private static final int SESSION_SPEAKER_ALL = 1222;
    private static final int SESSION_FILTERCRITERIA_SESSION_ALL = 1224;
    private static final int SESSION_SESSION = 1207;
    private static final int SESSION_SESSION_RELATION_SESSION = 1225;
    private static final int SESSION_X_SESSION_RELATION = 1226;
    private static final int SESSION_CART = 1227;
    private static final int SESSION_LOOKUP = 1220;
    private static final int FILTER_CRITERIA_BY_ID = 1230;
    private static final int CATEGORY = 1150;
    private static final int CATEGORY_ID = 1151;
    private static final int CATEGORY_TYPE = 1158;
    private static final int EXHIBITOR_CATEGORY_LINK = 1152;
    private static final int EXHIBITOR_CATEGORY_LINK_ALL = 1153;
    private static final int EXHIBITOR_CATEGORY_ALL = 1157;
    private static final int PRODUCT_CATEGORY_LINK = 1154;
    private static final int PRODUCT_CATEGORY_LINK_ALL = 1155;
    private static final int PRODUCT_CATEGORY_ALL = 1156;
    private static final int PRODUCT = 1400;
    private static final int PRODUCT_ADDITIONAL_INFO = 1407;
    private static final int PRODUCT_ID = 1401;
    private static final int PRODUCT_EXHIBITOR = 1402;
    private static final int IMAGE = 1403;
    private static final int IMAGE_ID = 1404;
    private static final int PRODUCT_BY_CATEGORY = 1405;
    private static final int FILTER_ON_PRODUCT = 1515;
    private static final int FILTER_OFF_PRODUCT = 1514;
    private static final int PATHWAY_POINT_X_PATHWAY_POINT_ID_Y = 130;
    private static final int EXHIBITOR_BY_CATEGORY = 1015;
    private static final int RX_ORDERS_ = 1016;
    private static final int RX_ORDERS_NEW_ID = 1017;
    private static final int RX_ORDERS_NEW_FILTER = 1018;
    private static final int SPEAKER = 1300;
    private static final int SPEAKER_ID = 1301;
    private static final int SPEAKER_ADDITIONAL_INFO = 1302;
    private static final int SPEAKER_ADDITIONAL_INFO_ID = 1303;
    private static final int SESSION_X_SPEAKER = 1304;
    private static final int SESSION_X_SPEAKER_ID_SESSION = 1305;
    private static final int SESSION_X_SPEAKER_ID_SPEAKER = 1306;
    private static final int SESSION_X_SPEAKER_ID_SPEAKER_SESSION = 1321;
    private static final int SPEAKER_RATING = 1307;
    private static final int SPEAKER_RATING_ID_SPEAKER = 1308;
    private static final int SPEAKER_RATING_ID_SPEAKER_SESSION = 1309;
    private static final int SPEAKER_NOTE = 1310;
    private static final int SPEAKER_NOTE_ID_SPEAKER = 1311;
    private static final int SPEAKER_NOTE_ID_SPEAKER_SESSION = 1312;
    private static final int SPEAKER_FILTER_CRITERIA = 1313;
    private static final int SPEAKER_FILTER_CRITERIA_ID = 1314;
    private static final int SPEAKER_X_FILTER_CRITERIA = 1315;
    private static final int SPEAKER_SESSION_ALL = 1316;
    private static final int SPEAKER_SESSION_SESSION_ALL = 1317;
    private static final int SPEAKER_FILTERCRITERIA_SPEAKER_ALL = 1318;
    private static final int SPEAKER_NOTE_ALL = 1319;
    private static final int SPEAKER_RATING_ALL = 1320;
    private static final int SPEAKER_FILTER_LOOKUP = 1322;
    private static final int FILTER_GROUP = 1500;
    private static final int FILTER_GROUP_ID = 1501;
    private static final int FILTER_MASTER = 1502;
    private static final int FILTER_MASTER_ID = 1503;
    private static final int FILTER_FONT = 1504;
    private static final int FILTER_FONT_ID = 1505;
    private static final int FILTER_MASTER_ALL = 1506;
    private static final int EXHIBITOR_FILTER_CRITERIA = 1507;
    private static final int EXHIBITOR_FILTER_CRITERIA_ID = 1508;
    private static final int REL_EXHIBITOR_FILTER_CRITERIA = 1509;
    private static final int REL_EXHIBITOR_FILTER_CRITERIA_ID = 1510;
    private static final int PRODUCT_FILTER_CRITERIA = 1511;
    private static final int PRODUCT_FILTER_CRITERIA_ID = 1512;
    private static final int REL_PRODUCT_FILTER_CRITERIA = 1513;
    private static final int REL_PRODUCT_FILTER_CRITERIA_ID = 1516;
    private static final int BROADCAST_MESSAGE = 1800;
    private static final int BROADCAST_MESSAGE_ID = 1801;
    private static final int SHOW = 1900;
    private static final int SHOW_ID = 1901;
    private static final int SHOW_ID_ = 1902;

    static {

        // NO_MATCH is the code returned for the root URI, which has no path.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Authority every pattern below is bound to. A URI with any other authority matches
        // nothing and ends in the throwing default branches.
        final String content = "com.dranovio.csattendee.e685a";

        // Feed
        uriMatcher.addURI(content, "feed", FEED);
        // Literal children such as "list" are registered before their "*" sibling. UriMatcher
        // checks the children of a node in the order they were added and stops at the first that
        // fits, so feed/list yields FEED_LIST rather than FEED_ID with the id "list".
        uriMatcher.addURI(content, "feed/list", FEED_LIST);
        uriMatcher.addURI(content, "feed/list/filtered", FEED_LIST_FILTERED);
        uriMatcher.addURI(content, "feed/*", FEED_ID);

        // Feed Item
        uriMatcher.addURI(content, "feed_item", FEED_ITEM);
        uriMatcher.addURI(content, "feed_item/*", FEED_ITEM_ID);

        // Feed User
        uriMatcher.addURI(content, "feed_user", FEED_USER);
        uriMatcher.addURI(content, "feed_user/*", FEED_USER_ID);

        // Feed Comment
        uriMatcher.addURI(content, "feed_comment", FEED_COMMENT);
        // The wildcard sits between two fixed segments, and query reads it as the feed id:
        // feed_comment/42/comments gives "42".
        uriMatcher.addURI(content, "feed_comment/*/comments", FEED_COMMENT_ID);

        // Booth & Corner
        uriMatcher.addURI(content, "booth", BOOTH);
        uriMatcher.addURI(content, "booth/corner", BOOTH_MAPS);
        uriMatcher.addURI(content, "booth/*", BOOTH_ID);
        uriMatcher.addURI(content, "corner", CORNER);

        // Pathway Point
        uriMatcher.addURI(content, "pathwaypoint", PATHWAY_POINT);
        uriMatcher.addURI(content, "pathwaypoint/*", PATHWAY_POINT_ID);
        uriMatcher.addURI(content, "pathwaypoint/pathwaypoint_x_pathwaypoint/*", PATHWAY_POINT_Y);

        // Pathway_Point_X_Pathway_Point
        uriMatcher.addURI(content, "pathwaypoint_x_pathwaypoint", PATHWAY_POINT_X_PATHWAY_POINT_ID);
        // Two wildcards, a pathway point uid and a map name. The query branch for this code reads
        // neither of them and relies on the caller's selection instead.
        uriMatcher.addURI(content, "pathwaypoint_x_pathwaypoint/pathwaypoint_uid/*/map_name/*", PATHWAY_POINT_X_PATHWAY_POINT_ID_Y);

        uriMatcher.addURI(content, "pathwaypoint_x_pathwaypoint/*", PATHWAY_POINT_X_PATHWAY_POINT);

        // Hashtag
        uriMatcher.addURI(content, "hashtag", HASHTAG);
        // The feedUid wildcard is the third path element. buildQuery reads it with
        // getSegment2FromUri and filters hashtag.feedUid on it.
        uriMatcher.addURI(content, "hashtag/feedUid/*", HASHTAG_FEED_ID);
        uriMatcher.addURI(content, "hashtag/*", HASHTAG_ID);

        // User Profile
        uriMatcher.addURI(content, "user_profile", USER_PROFILE);
        // These routes are told apart by depth: user_profile/token/T matches USER_PROFILE_TOKEN,
        // and user_profile/token/T/uid/U matches USER_PROFILE_TOKEN_UID. buildQuery's selection
        // for the latter accepts a row matching either value.
        uriMatcher.addURI(content, "user_profile/token/*", USER_PROFILE_TOKEN);
        uriMatcher.addURI(content, "user_profile/token/*/uid/*", USER_PROFILE_TOKEN_UID);
        uriMatcher.addURI(content, "user_profile/*", USER_PROFILE_ID);

        // ATTENDEE Data
        uriMatcher.addURI(content, "attendee", ATTENDEE_DATA);
        // attendee/list, attendee/search, attendee/myConnectionList and attendee/friendsChatList
        // have their own SQL in query. buildQuery has no case for them, so update and delete on
        // these paths throw.
        uriMatcher.addURI(content, "attendee/list", ATTENDEE_DATA_LIST);
        uriMatcher.addURI(content, "attendee/search", ATTENDEE_DATA_SEARCH_LIST);
        uriMatcher.addURI(content, "attendee/myConnectionList", ATTENDEE_MY_CONNECTION_LIST);

        uriMatcher.addURI(content, "attendee/friendsChatList", ATTENDEE_DATA_FRIENDS_CHAT_LIST);
        uriMatcher.addURI(content, "attendee/uid/*", ATTENDEE_DATA_ID);
        uriMatcher.addURI(content, "attendee/token/*/uid/*", ATTENDEE_DATA_TOKEN_UID);
        uriMatcher.addURI(content, "attendee/token/*", ATTENDEE_DATA_TOKEN);


        uriMatcher.addURI(content, "attendee_score", ATTENDEE_SCORES);
        uriMatcher.addURI(content, "attendee_score/token/*", ATTENDEE_SCORES_ID);

        uriMatcher.addURI(content, "attendee_filtercriteria", ATTENDEE_FILTER);
        uriMatcher.addURI(content, "attendee_filtercriteria/*", ATTENDEE_FILTER_ID);

        // These attendee aggregate paths carry no wildcard. query builds the attendee session,
        // category and demographic lists from the rxd and rxo link tables.
        uriMatcher.addURI(content, "attendee/session", ATTENDEE_SESSION);
        uriMatcher.addURI(content, "attendee/category", ATTENDEE_CATEGORY);
        uriMatcher.addURI(content, "attendee/rxd", ATTENDEE_DEMOGRAPHICS);
        uriMatcher.addURI(content, "attendee/qa", ATTENDEE_DEMOGRAPHICS_QA);
        uriMatcher.addURI(content, "attendee/session_score", ATTENDEE_SESSION_SCORE);
        uriMatcher.addURI(content, "attendee/product_score", ATTENDEE_PRODUCT_SCORE);

        //	RX FOR DEMOGRAPHICS
        uriMatcher.addURI(content, "rxd", RX_DETAILS);
        // rxd/profile and rxo/profile take their whole filter from the caller's selection. The
        // token routes carry two wildcards, which buildQuery turns into "token=? AND filterId=?"
        // or "token=? AND opdId=?".
        uriMatcher.addURI(content, "rxd/profile", RX_DETAILS_ATTENDEE_OPDID);
        uriMatcher.addURI(content, "rxd/token/*/filterId/*", RX_DETAILS_ATTENDEE);

        uriMatcher.addURI(content, "rxo", RX_ORDERS);
        uriMatcher.addURI(content, "rxo/profile", RX_ORDERS_ATTENDEE_OPDID);
        uriMatcher.addURI(content, "rxo/token/*/opdId/*", RX_ORDERS_ATTENDEE);


        // Chat List
        uriMatcher.addURI(content, "chat_list", CHAT_LIST);
        // This fixed path selects the joined chat-thread query in query(), which is the only place
        // its code is handled.
        uriMatcher.addURI(content, "chat_list/chat_message", CHAT_MESSAGE_LIST_ID_);
        uriMatcher.addURI(content, "chat_list/listId/*", CHAT_LIST_ID);
        uriMatcher.addURI(content, "chat_list/_id/*", CHAT_LIST_ID_);

        // Chat Message
        uriMatcher.addURI(content, "chat_message", CHAT_MESSAGE);
        // The three wildcards are a chatId, a listId and a needsToSync value. buildQuery reads
        // each one from the third path element and uses it as a single-column equality filter on
        // chat_message.
        uriMatcher.addURI(content, "chat_message/chatId/*", CHAT_MESSAGE_ID);
        uriMatcher.addURI(content, "chat_message/chatList/*", CHAT_MESSAGE_LIST_ID);
        uriMatcher.addURI(content, "chat_message/messageNeedsToSync/*", CHAT_SYNC_MESSAGE);

        // My Connection
        uriMatcher.addURI(content, "myconnection", MY_CONNECTION);
        // buildQuery reads each of these wildcards with getUidFromUri, so the uid, token and
        // connectionUid routes differ only in the column they filter.
        uriMatcher.addURI(content, "myconnection/uid/*", MY_CONNECTION_ID);
        uriMatcher.addURI(content, "myconnection/token/*", MY_CONNECTION_TOKEN);
        uriMatcher.addURI(content, "myconnection/connectionUid/*", MY_CONNECTION_CONNECTION_UID);

        // Featured Content
        uriMatcher.addURI(content, "featured_content", FEATURED_CONTENT);
        uriMatcher.addURI(content, "featured_content/*", FEATURED_CONTENT_ID);

        // User Config
        uriMatcher.addURI(content, "user_config", USER_CONFIG);
        uriMatcher.addURI(content, "user_config/*", USER_CONFIG_ID);

        // User Display Config
        uriMatcher.addURI(content, "user_display_config", USER_DISPLAY_CONFIG);
        uriMatcher.addURI(content, "user_display_config/list", USER_DISPLAY_CONFIG_LIST);
        uriMatcher.addURI(content, "user_display_config/*", USER_DISPLAY_CONFIG_ID);

        // Exhibitor
        uriMatcher.addURI(content, "exhibitor", EXHIBITOR);
        uriMatcher.addURI(content, "exhibitor/uid/*", EXHIBITOR_ID);

        // Exhibitor Note
        uriMatcher.addURI(content, "exhibitor_note", EXHIBITOR_NOTE);
        uriMatcher.addURI(content, "exhibitor_note/exhibitorUid/*", EXHIBITOR_NOTE_ID);

        uriMatcher.addURI(content, "exhibitor_content", EXHIBITOR_CONTENT);
        uriMatcher.addURI(content, "exhibitor_content/exhibitorUid/*", EXHIBITOR_CONTENT_ID);
        uriMatcher.addURI(content, "exhibitor_content/uid/*", EXHIBITOR_CONTENT_UID);

        uriMatcher.addURI(content, "exhibitor_additional_info", EXHIBITOR_ADDITIONAL_INFO);
        uriMatcher.addURI(content, "exhibitor_additional_info/exhibitorUid/*", EXHIBITOR_ADDITIONAL_INFO_ID);

        uriMatcher.addURI(content, "exhibitor/category_uid/*", EXHIBITOR_BY_CATEGORY);
        uriMatcher.addURI(content, "exhibitor/filterCriteria_id/*", RX_ORDERS_NEW_FILTER);
        uriMatcher.addURI(content, "exhibitor/product", RX_ORDERS_NEW_ID);

        // Appointment
        uriMatcher.addURI(content, "appointment", 1100);
        uriMatcher.addURI(content, "appointment/uid/*", 1101);
        uriMatcher.addURI(content, "appointment/exhibitorUid/*", 1102);
        uriMatcher.addURI(content, "appointment/_id/*", 1103);
        uriMatcher.addURI(content, "appointment/session", 1104);

        // Session
        uriMatcher.addURI(content, "session", SESSION);
        uriMatcher.addURI(content, "session/uid/*", SESSION_ID);
        uriMatcher.addURI(content, "session/showCode/*", SESSION_BY_SHOW);
        // These three fixed paths select three session views in query: every session with its
        // children, only sessions that are parents, and per-day date ranges.
        uriMatcher.addURI(content, "session/Session_Session", SESSION_SESSION);
        uriMatcher.addURI(content, "session/Session_InnerJoin_Session", SESSION_SESSION_RELATION_SESSION);
        uriMatcher.addURI(content, "session/dateString", SESSION_DATE_ALL);

        uriMatcher.addURI(content, "session/speaker", SESSION_SPEAKER_ALL);

        uriMatcher.addURI(content, "session_handout", SESSION_HANDOUT);
        uriMatcher.addURI(content, "session_handout/*", SESSION_HANDOUT_BY_ID);

        uriMatcher.addURI(content, "session_credithours", SESSION_CREDIT_HOURS);
        uriMatcher.addURI(content, "session_credithours/*", SESSION_CREDIT_HOURS_BY_ID);

        // Session Rating
        uriMatcher.addURI(content, "session_rating", SESSION_RATING);
        uriMatcher.addURI(content, "session_rating/*", SESSION_RATING_BY_ID);

        // Session Note
        uriMatcher.addURI(content, "session_note", SESSION_NOTE);
        uriMatcher.addURI(content, "session_note/*", SESSION_NOTE_BY_ID);

        // Session Filter Criteria
        uriMatcher.addURI(content, "session_filtercriteria", SESSION_FILTER_CRITERIA_ALL);
        uriMatcher.addURI(content, "session_filtercriteria/session", SESSION_FILTERCRITERIA_SESSION_ALL);
        uriMatcher.addURI(content, "session_filtercriteria/name/*/filterMasterUid/*", SESSION_FILTER_CRITERIA_NAME);
        uriMatcher.addURI(content, "session_filtercriteria/uid/*/filterMasterUid/*", FILTER_CRITERIA_BY_ID);
        uriMatcher.addURI(content, "session_filtercriteria/filterMasterUid/*", SESSION_FILTER_CRITERIA_FILTER);
        uriMatcher.addURI(content, "session_filtercriteria/*", SESSION_FILTER_CRITERIA);

        uriMatcher.addURI(content, "session_x_session_filtercriteria", SESSION_X_FILTER_CRITERIA);
        uriMatcher.addURI(content, "session_x_session_filtercriteria/session_uid/*/filterCriteria_uid/*", SESSION_X_FILTER_CRITERIA_ID);

        // Shares its SQL in query with FILTER_OFF_PRODUCT, so both paths return sessions linked to
        // filter criteria; that SQL does not read the wildcard.
        uriMatcher.addURI(content, "session/filterCriteria_uid/*", SESSION_LOOKUP);
        uriMatcher.addURI(content, "session/cart", SESSION_CART);

        // Category
        uriMatcher.addURI(content, "category", CATEGORY);
        uriMatcher.addURI(content, "category/uid/*/type/*", CATEGORY_TYPE);
        uriMatcher.addURI(content, "category/uid/*", CATEGORY_ID);

        uriMatcher.addURI(content, "exhibitor_x_category", EXHIBITOR_CATEGORY_LINK);
        uriMatcher.addURI(content, "category/exhibitor_uid/*", EXHIBITOR_CATEGORY_LINK_ALL);

        uriMatcher.addURI(content, "product", PRODUCT);
        uriMatcher.addURI(content, "product_additional_info", PRODUCT_ADDITIONAL_INFO);
        uriMatcher.addURI(content, "product/uid/*", PRODUCT_ID);

        uriMatcher.addURI(content, "product/exhibitorUid", PRODUCT_EXHIBITOR);
        uriMatcher.addURI(content, "product/category_uid/*", PRODUCT_BY_CATEGORY);
        uriMatcher.addURI(content, "product_x_category", PRODUCT_CATEGORY_LINK);
        uriMatcher.addURI(content, "category/exhibitor_uid", EXHIBITOR_CATEGORY_ALL);
        uriMatcher.addURI(content, "category/product_uid", PRODUCT_CATEGORY_ALL);
        uriMatcher.addURI(content, "category/product_uid/*", PRODUCT_CATEGORY_LINK_ALL);

        // Routed to the same query branch as SESSION_LOOKUP, so this path returns session rows.
        uriMatcher.addURI(content, "product/filterCriteria_id/*", FILTER_OFF_PRODUCT);

        // Speaker
        uriMatcher.addURI(content, "speaker", SPEAKER);
        uriMatcher.addURI(content, "speaker/uid/*", SPEAKER_ID);
        // These two paths differ by depth. speaker/session joins speaker to session_x_speaker
        // only; speaker/session/session also joins session, so a selection can use session
        // columns.
        uriMatcher.addURI(content, "speaker/session", SPEAKER_SESSION_ALL);
        uriMatcher.addURI(content, "speaker/session/session", SPEAKER_SESSION_SESSION_ALL);
        uriMatcher.addURI(content, "speaker/filterCriteria_uid/*", SPEAKER_FILTERCRITERIA_SPEAKER_ALL);

        uriMatcher.addURI(content, "speaker_additional_info", SPEAKER_ADDITIONAL_INFO);
        uriMatcher.addURI(content, "speaker_additional_info/*", SPEAKER_ADDITIONAL_INFO_ID);

        // Session Speaker Link
        uriMatcher.addURI(content, "session_x_speaker", SESSION_X_SPEAKER);
        // Routed by depth: speaker_uid/S/session_uid/T needs both ids, while the two-segment forms
        // filter on one column. buildQuery reads the ids from the wildcard positions.
        uriMatcher.addURI(content, "session_x_speaker/speaker_uid/*/session_uid/*", SESSION_X_SPEAKER_ID_SPEAKER_SESSION);
        uriMatcher.addURI(content, "session_x_speaker/session_uid/*", SESSION_X_SPEAKER_ID_SESSION);
        uriMatcher.addURI(content, "session_x_speaker/speaker_uid/*", SESSION_X_SPEAKER_ID_SPEAKER);

        // Session Id Link
        uriMatcher.addURI(content, "session_x_session_relation", SESSION_ID_LINK);
        // session1_uid/S selects every relation of S, while the deeper form also fixes the
        // relationship code. session_x_session_relation/session is the joined list in query.
        uriMatcher.addURI(content, "session_x_session_relation/session1_uid/*", SESSION_ID_LINK_ID);
        uriMatcher.addURI(content, "session_x_session_relation/session1_uid/*/relationship_code/*", SESSION_X_SESSION_RELATION);
        uriMatcher.addURI(content, "session_x_session_relation/session", SESSION_X_SESSION_RELATION_ALL);

        // Speaker Rating
        uriMatcher.addURI(content, "speaker_rating", SPEAKER_RATING);
        // speaker_rating/session and speaker_note/session are joins with session in query, while
        // the speaker_uid routes go through buildQuery.
        uriMatcher.addURI(content, "speaker_rating/session", SPEAKER_RATING_ALL);
        uriMatcher.addURI(content, "speaker_rating/speaker_uid/*", SPEAKER_RATING_ID_SPEAKER);
        uriMatcher.addURI(content, "speaker_rating/speaker_uid/*/session_uid/*", SPEAKER_RATING_ID_SPEAKER_SESSION);

        // Speaker Note
        uriMatcher.addURI(content, "speaker_note", SPEAKER_NOTE);

        uriMatcher.addURI(content, "speaker_note/session", SPEAKER_NOTE_ALL);
        uriMatcher.addURI(content, "speaker_note/speaker_uid/*", SPEAKER_NOTE_ID_SPEAKER);
        uriMatcher.addURI(content, "speaker_note/speaker_uid/*/session_uid/*", SPEAKER_NOTE_ID_SPEAKER_SESSION);

        // Speaker Filter Criteria
        uriMatcher.addURI(content, "speaker_filtercriteria", SPEAKER_FILTER_CRITERIA);
        uriMatcher.addURI(content, "speaker_filtercriteria/*", SPEAKER_FILTER_CRITERIA_ID);
        uriMatcher.addURI(content, "speaker_x_speaker_filtercriteria", SPEAKER_X_FILTER_CRITERIA);
        // Registered again on the same path; this code replaces the earlier one
        uriMatcher.addURI(content, "speaker/filterCriteria_uid/*", SPEAKER_FILTER_LOOKUP);

        // Image
        uriMatcher.addURI(content, "image", IMAGE);
        uriMatcher.addURI(content, "image/uid/*", IMAGE_ID);

        // Filters
        uriMatcher.addURI(content, "filter_group", FILTER_GROUP);
        uriMatcher.addURI(content, "filter_group/uid/*", FILTER_GROUP_ID);
        uriMatcher.addURI(content, "filter_master", FILTER_MASTER);
        uriMatcher.addURI(content, "filter_master/uid/*", FILTER_MASTER_ID);
        // A fixed path without a wildcard; query adds the group name and the font colour columns
        // to each filter master.
        uriMatcher.addURI(content, "filter_master/groupUid", FILTER_MASTER_ALL);
        uriMatcher.addURI(content, "filter_font", FILTER_FONT);
        uriMatcher.addURI(content, "filter_font/uid/*", FILTER_FONT_ID);

        uriMatcher.addURI(content, "exhibitor_filtercriteria", EXHIBITOR_FILTER_CRITERIA);
        uriMatcher.addURI(content, "exhibitor_filtercriteria/uid/*", EXHIBITOR_FILTER_CRITERIA_ID);
        uriMatcher.addURI(content, "exhibitor_x_exhibitor_filtercriteria", REL_EXHIBITOR_FILTER_CRITERIA);
        uriMatcher.addURI(content, "exhibitor_x_exhibitor_filtercriteria/exhibitor_id/*", REL_EXHIBITOR_FILTER_CRITERIA_ID);
        uriMatcher.addURI(content, "exhibitor_x_exhibitor_filtercriteria/filterCriteria_id/*", RX_ORDERS_);

        uriMatcher.addURI(content, "product_filtercriteria", PRODUCT_FILTER_CRITERIA);
        uriMatcher.addURI(content, "product_filtercriteria/uid/*", PRODUCT_FILTER_CRITERIA_ID);
        uriMatcher.addURI(content, "product_x_product_filtercriteria", REL_PRODUCT_FILTER_CRITERIA);
        uriMatcher.addURI(content, "product_x_product_filtercriteria/product_id/*", REL_PRODUCT_FILTER_CRITERIA_ID);

        uriMatcher.addURI(content, "broadcast_message", BROADCAST_MESSAGE);
        uriMatcher.addURI(content, "broadcast_message/uid/*", BROADCAST_MESSAGE_ID);

        uriMatcher.addURI(content, "show", SHOW);
        uriMatcher.addURI(content, "show/uid/*", SHOW_ID);
        // The two-wildcard form filters on uid and showCode together.
        uriMatcher.addURI(content, "show/uid/*/showCode/*", SHOW_ID_);

        // Selects the union of exhibitors and sessions in query. Its selection carries two
        // conditions separated by a dash, one for each half.
        uriMatcher.addURI(content, "gamification/exhibitor/session", EXHIBITOR_SESSION);
    }

    /**
     * Reports a MIME type only for the feed, booth, corner, pathway, hashtag, feed user, feed
     * comment, user profile, connection, featured content and config codes. Any other code throws
     * UnsupportedOperationException, including routes that insert and query accept. Every returned
     * type uses the cursor.dir prefix, even for single-id routes.
     */
    @Override
    public String getType(final Uri uri) {

        switch (uriMatcher.match(uri)) {
            case FEED:
            case FEED_ID:
                return "vnd.android.cursor.dir/vnd.attendee.feed";

            case FEED_ITEM:
            case FEED_ITEM_ID:
                return "vnd.android.cursor.dir/vnd.attendee.feedItem";

            case BOOTH:
            case BOOTH_ID:
                return "vnd.android.cursor.dir/vnd.attendee.booth";

            case CORNER:
                return "vnd.android.cursor.dir/vnd.attendee.corner";

            case PATHWAY_POINT:
            case PATHWAY_POINT_ID:
                return "vnd.android.cursor.dir/vnd.attendee.pathwaypoint";

            case HASHTAG:
            case HASHTAG_ID:
                return "vnd.android.cursor.dir/vnd.attendee.hashtag";

            case FEED_USER:
                return "vnd.android.cursor.dir/vnd.attendee.feedUser";

            case FEED_COMMENT:
                return "vnd.android.cursor.dir/vnd.attendee.feedComment";

            case USER_PROFILE:
            case USER_PROFILE_ID:
            case USER_PROFILE_TOKEN:
                return "vnd.android.cursor.dir/vnd.attendee.userprofile";

            case MY_CONNECTION:
            case MY_CONNECTION_ID:
            case MY_CONNECTION_TOKEN:
            case MY_CONNECTION_CONNECTION_UID:
                return "vnd.android.cursor.dir/vnd.attendee.myconnections";

            case FEATURED_CONTENT:
            case FEATURED_CONTENT_ID:
                return "vnd.android.cursor.dir/vnd.attendee.featuredContent";

            case USER_CONFIG:
            case USER_CONFIG_ID:
                return "vnd.android.cursor.dir/vnd.attendee.userconfig";

            case USER_DISPLAY_CONFIG:
            case USER_DISPLAY_CONFIG_ID:
                return "vnd.android.cursor.dir/vnd.attendee.userdisplayconfig";

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Runs all operations inside one transaction on the shared handle. Each
     * ContentProviderOperation.apply calls back into this provider's insert, update or delete,
     * which use the same handle and so join the open transaction. Any exception rolls back every
     * earlier step and reaches the caller as an OperationApplicationException.
     */
    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {

        database.beginTransaction();
        // One result slot per operation, filled in list order.
        final int size = operations.size();
        final ContentProviderResult[] results = new ContentProviderResult[size];

        try {

            for (int i = 0; i < size; i++) {
                // Passing the partly filled results array lets an operation resolve
                // back-references to the results of operations with a lower index, which is why
                // the loop runs in list order.
                results[i] = operations.get(i).apply(this, results, i);
            }

            // Reached only after the last operation has returned; without this call,
            // endTransaction rolls back.
            database.setTransactionSuccessful();
        } catch (final Exception e) {
            Log.e("AppProvider", "<<<<<Exception while applying batch:: " + e);
            Log.e("AppProvider", "<<<<<results :: " + results);
            // Catching Exception covers runtime failures, such as an SQLException from
            // insertOrThrow, as well as failures raised by apply itself, and the original
            // exception is kept as the cause.
            throw new OperationApplicationException(e.toString(), e);
        } finally {
            // Runs on both paths, committing when the transaction was marked successful and
            // rolling back otherwise.
            database.endTransaction();
        }

        return results;
    }

    /**
     * Chooses the table from the route code and inserts with insertOrThrow, so a constraint
     * failure surfaces as an SQLException. It then notifies observers of the given URI and returns
     * a URI built from a key the caller put in values, not from the new row id. Codes with no case
     * here throw, such as the list and join routes.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {

        // The log string is built only when verbose logging is enabled for TAG.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
        }

        switch (uriMatcher.match(uri)) {
            case FEED:
            case FEED_ID:
                database.insertOrThrow("feed", null, values);
                notifyUriChanged(uri);
                // Values holding uid "f1" yield the contract's feed URI for "f1"; the row id
                // returned by insertOrThrow is discarded.
                return AttendeeContract.FeedContract.buildFeedUri(values.getAsString("uid"));

            case FEED_ITEM:
            case FEED_ITEM_ID:
                database.insertOrThrow("feed_item", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.FeedItemContract.buildFeedItemUri(values.getAsString("uid"));

            case BOOTH:
            case BOOTH_ID:
                database.insertOrThrow("booth", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.BoothContract.buildBoothUri(values.getAsString("uid"));

            case CORNER:
                database.insertOrThrow("corner", null, values);
                notifyUriChanged(uri);
                // Corner rows and pathway link rows are keyed by the "_id" value in values, so
                // callers supply _id themselves to get a returned URI that names the row.
                return AttendeeContract.CornerContract.buildCornerUri(values.getAsString("_id"));

            case PATHWAY_POINT:
            case PATHWAY_POINT_ID:
                database.insertOrThrow("pathwaypoint", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.PathwayPointContract.buildPathwayUri(values.getAsString("uid"));

            case PATHWAY_POINT_X_PATHWAY_POINT:
            case PATHWAY_POINT_X_PATHWAY_POINT_ID:
                database.insertOrThrow("pathwaypoint_x_pathwaypoint", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.PathwayPointXPathwayPointContract.buildPathwayPointUri(values.getAsString("_id"));

            case HASHTAG:
            case HASHTAG_ID:
                database.insertOrThrow("hashtag", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.HashtagContract.buildHashtagUri(values.getAsString("uid"));

            case FEED_USER:
                database.insertOrThrow("feed_user", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.FeedUserContract.buildFeedUserUri(values.getAsString("uid"));

            case FEED_COMMENT:
                database.insertOrThrow("feed_comment", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.FeedCommentContract.buildFeedCommentUri(values.getAsString("uid"));

            case USER_PROFILE:
            case USER_PROFILE_ID:
                database.insertOrThrow("user_profile", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.UserProfileContract.buildUidUri(values.getAsString("uid"));

            case ATTENDEE_DATA:
            case ATTENDEE_DATA_ID:
                database.insertOrThrow("attendee", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.AttendeeDataContract.buildUidUri(values.getAsString("uid"));

            // All three attendee token routes insert into the same table; only the returned URI
            // differs, built from token, uid or both.
            case ATTENDEE_DATA_TOKEN_UID:
                database.insertOrThrow("attendee", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.AttendeeDataContract.buildTokenUidUri(values.getAsString("token"),
                        values.getAsString("uid"));

            case ATTENDEE_DATA_TOKEN:
                database.insertOrThrow("attendee", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.AttendeeDataContract.buildTokenUri(values.getAsString("token"));

            case ATTENDEE_FILTER:
                database.insertOrThrow("attendee_filtercriteria", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.AttendeeFilterCriteriaContract.buildAttendeeFilterUri(
                        values.getAsString(AttendeeContract.AttendeeFilterCriteriaContract.UID_COLUMN));
            // The returned URI is keyed by attendeeToken, the same column bulkInsert fills for
            // this table.
            case ATTENDEE_SCORES:
                database.insertOrThrow("attendee_score", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.AttendeeScoreContract.buildTokenUri(values.getAsString("attendeeToken"));

            // The returned URIs for chat rows are built with UserProfileContract, from listId here
            // and from chatId for messages.
            case CHAT_LIST:
            case CHAT_LIST_ID:
                database.insertOrThrow("chat_list", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.UserProfileContract.buildUidUri(values.getAsString("listId"));


            case CHAT_MESSAGE:
                database.insertOrThrow("chat_message", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.UserProfileContract.buildUidUri(values.getAsString("chatId"));

            case MY_CONNECTION:
                database.insertOrThrow("myconnection", null, values);
                notifyUriChanged(uri);
                // A token of "-1" switches the returned URI to one built from connectionUid. Token
                // "-1" with connectionUid "c9" returns buildTokenUri("c9"), while token "t5"
                // returns buildTokenUri("t5"). values must contain a token, since equals is called
                // on it.
                if (values.getAsString("token").equals("-1")) {
                    return AttendeeContract.MyConnectionContract
                            .buildTokenUri(values.getAsString("connectionUid"));
                } else {
                    return AttendeeContract.MyConnectionContract.buildTokenUri(values.getAsString("token"));
                }

            case FEATURED_CONTENT:
            case FEATURED_CONTENT_ID:
                database.insertOrThrow("featured_content", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.FeaturedContentContract.buildFeaturedUri(values.getAsString("uid"));

            case USER_CONFIG:
            case USER_CONFIG_ID:
                database.insertOrThrow("user_config", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.UserConfigContract.buildUserConfigUri(values.getAsString("uid"));

            case USER_DISPLAY_CONFIG:
            case USER_DISPLAY_CONFIG_ID:
                database.insertOrThrow("user_display_config", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.UserDisplayConfigContract.buildUserDisplayConfigUri(
                        values.getAsString("uid"));

            case EXHIBITOR:
            case EXHIBITOR_ID:
                database.insertOrThrow("exhibitor", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.ExhibitorContract.buildUidUri(values.getAsString("uid"));

            case EXHIBITOR_NOTE:
                database.insertOrThrow("exhibitor_note", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.ExhibitorNoteContract.buildExhibitorNoteUri(values.getAsString("_id"));

            case EXHIBITOR_CONTENT:
                database.insertOrThrow("exhibitor_content", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.ExhibitorContentContract.buildExhibitorContentUri(
                        values.getAsString("uid"));

            case EXHIBITOR_ADDITIONAL_INFO:
            case EXHIBITOR_ADDITIONAL_INFO_ID:
                database.insertOrThrow("exhibitor_additional_info", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.ExhibitorAdditionalInfoContract.buildExhibitorInfoUri(
                        values.getAsString("uniqueId"));

            // Only the plain appointment path (1100) is insertable here; the other appointment
            // codes fall to the throwing default.
            case 1100:
                database.insertOrThrow("appointment", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.AppointmentContract.buildAppointmentUri(
                        values.getAsString("uid"));

            case SESSION:
                database.insertOrThrow("session", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.SessionContract.buildUidUri(values.getAsString("uid"));

            case SESSION_HANDOUT:
                database.insertOrThrow("session_handout", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.SessionHandoutContract.buildHandoutUri(
                        values.getAsString("uid"));

            case SESSION_CREDIT_HOURS:
                database.insertOrThrow("session_credithours", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.SessionCreditHoursContract.buildCreditHoursUri(
                        values.getAsString("session_id"));

            // The plain path returns the table's CONTENT_URI, while the by-id path below returns a
            // URI keyed by session_uid; both insert the same way.
            case SESSION_RATING:
                database.insertOrThrow("session_rating", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.SessionRatingContract.CONTENT_URI;

            case SESSION_RATING_BY_ID:
                database.insertOrThrow("session_rating", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.SessionRatingContract.buildSessionRatingUri(
                        values.getAsString("session_uid"));

            case SESSION_NOTE:
                database.insertOrThrow("session_note", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.SessionNoteContract.CONTENT_URI;

            case SESSION_NOTE_BY_ID:
                database.insertOrThrow("session_note", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.SessionNoteContract.buildSessionNoteUri(
                        values.getAsString("session_uid"));

            // Both relation routes insert identically and return a URI keyed by session1_uid.
            case SESSION_ID_LINK:
                database.insertOrThrow("session_x_session_relation", null,
                        values);
                notifyUriChanged(uri);
                return AttendeeContract.SessionXSessionRelationContract.buildSession1Uri(
                        values.getAsString("session1_uid"));

            case SESSION_ID_LINK_ID:
                database.insertOrThrow("session_x_session_relation", null,
                        values);
                notifyUriChanged(uri);
                return AttendeeContract.SessionXSessionRelationContract.buildSession1Uri(
                        values.getAsString("session1_uid"));

            case SESSION_FILTER_CRITERIA_ALL:
                database.insertOrThrow("session_filtercriteria", null,
                        values);
                notifyUriChanged(uri);
                return AttendeeContract.SessionFilterCriteriaContract.buildUidUri(
                        values.getAsString("uid"));

            case SESSION_X_FILTER_CRITERIA:
                database.insertOrThrow("session_x_session_filtercriteria", null,
                        values);
                notifyUriChanged(uri);
                return AttendeeContract.SessionXSessionFilterCriteriaContract.buildSessionFilterUri(
                        values.getAsString("session_uid"));

            case SPEAKER:
                database.insertOrThrow("speaker", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.SpeakerContract.buildUidUri(values.getAsString("uid"));

            case SPEAKER_ADDITIONAL_INFO:
                database.insertOrThrow("speaker_additional_info", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.SpeakerAdditionalInfoContract.buildSpeakerAdditionalInfoUri(
                        values.getAsString("speakerUid"));

            case SESSION_X_SPEAKER:
                database.insertOrThrow("session_x_speaker", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.SessionXSpeakerContract.CONTENT_URI;

            case SPEAKER_RATING:
                database.insertOrThrow("speaker_rating", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.SpeakerRatingContract.CONTENT_URI;

            case SPEAKER_NOTE:
                database.insertOrThrow("speaker_note", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.SpeakerNoteContract.CONTENT_URI;

            case SPEAKER_FILTER_CRITERIA:
                database.insertOrThrow("speaker_filtercriteria", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.SpeakerFilterCriteriaContract.buildSpeakerFilterUidUri(values.getAsString("speakerUid"));

            case SPEAKER_X_FILTER_CRITERIA:
                database.insertOrThrow("speaker_x_speaker_filtercriteria", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.SpeakerXSpeakerFilterCriteriaContract
                        .buildSpeakerFilterUri(values.getAsString("speaker_uid"),
                                values.getAsString("filterCriteria_uid"));

            case CATEGORY:
                database.insertOrThrow("category", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.CategoryContract.buildCategoryUri(
                        values.getAsString("uid"));

            case EXHIBITOR_CATEGORY_LINK:
                database.insertOrThrow("exhibitor_x_category", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.ExhibitorCategoryContract.buildExhibitorCategoryUri(
                        values.getAsString("_id"));

            case PRODUCT_CATEGORY_LINK:
                database.insertOrThrow("product_x_category", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.ProductCategoryContract.buildProductCategoryUri(
                        values.getAsString("_id"));

            case PRODUCT:
                database.insertOrThrow("product", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.ProductContract.buildUidPathUri(values.getAsString("_id"));

            case PRODUCT_ADDITIONAL_INFO:
                database.insertOrThrow("product_additional_info", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.ProductAdditionalInfoContract.buildProductAdditionalInfoUri(values.getAsString("_id"));

            case IMAGE:
                database.insertOrThrow("image", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.ImageContract.buildImageUri(values.getAsString("uid"));

            case FILTER_GROUP:
            case FILTER_GROUP_ID:
                database.insertOrThrow("filter_group", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.FilterGroupContract.buildUidUri(values.getAsString("uid"));

            case FILTER_MASTER:
            case FILTER_MASTER_ID:
                database.insertOrThrow("filter_master", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.FilterMasterContract.buildUidUri(values.getAsString("uid"));

            case FILTER_FONT:
            case FILTER_FONT_ID:
                database.insertOrThrow("filter_font", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.FilterFontContract.buildFontUri(values.getAsString("uid"));

            case EXHIBITOR_FILTER_CRITERIA:
            case EXHIBITOR_FILTER_CRITERIA_ID:
                database.insertOrThrow("exhibitor_filtercriteria", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.ExhibitorFilterCriteriaContract.buildExhibitorFilterUri(values.getAsString("uid"));

            case REL_EXHIBITOR_FILTER_CRITERIA:
                database.insertOrThrow("exhibitor_x_exhibitor_filtercriteria", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.ExhibitorFilterCriteriaXExhibitorContract.buildExhibitorUri(values.getAsString("filterCriteria_id"));

            case PRODUCT_FILTER_CRITERIA:
                database.insertOrThrow("product_filtercriteria", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.ProductFilterCriteriaContract.CONTENT_URI;

            case REL_PRODUCT_FILTER_CRITERIA:
                database.insertOrThrow("product_x_product_filtercriteria", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.ProductFilterCriteriaXProductContract.CONTENT_URI;

            case RX_DETAILS:
                database.insertOrThrow("rxd", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.RxDetailContract.CONTENT_URI;

            case RX_DETAILS_ATTENDEE:
                database.insertOrThrow("rxd", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.RxDetailContract.buildRxDetailUri(
                        values.getAsString("token"),
                        values.getAsString("filterId"));

            case RX_ORDERS:
                database.insertOrThrow("rxo", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.RxOrderContract.CONTENT_URI;

            case RX_ORDERS_ATTENDEE:
                database.insertOrThrow("rxo", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.RxOrderContract.buildRxOrderUri(
                        values.getAsString("token"),
                        values.getAsString("opdId"));

            case BROADCAST_MESSAGE:
            case BROADCAST_MESSAGE_ID:
                database.insertOrThrow("broadcast_message", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.BroadcastMessageContract.CONTENT_URI;

            // The show table uses insert, which returns -1 instead of throwing on a failed row, so
            // this branch notifies and returns CONTENT_URI either way.
            case SHOW:
                database.insert("show", null, values);
                notifyUriChanged(uri);
                return AttendeeContract.ShowContract.CONTENT_URI;

            // Also reached for codes that only query or buildQuery handle, such as feed/list or
            // session/cart.
            default:
                throw new UnsupportedOperationException("Unknown insert uri: " + uri);
        }
    }

    /**
     * Codes that need joins, aggregates or unions get a hand-built SQL string run with rawQuery;
     * every other code goes through buildQuery. In the hand-built branches the projection is
     * mostly ignored and the selection is often spliced into the text. Several of them pass null
     * instead of selectionArgs, so the caller's rules differ from branch to branch.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {

        final Cursor result;
        // This local shadows the field; branches that write this.context read the field set in
        // onCreate instead.
        final Context context = getContext();

        switch (uriMatcher.match(uri)) {

            case FEED_LIST:
                // The LEFT OUTER JOIN keeps feeds that have no hashtag, giving them null hashtag
                // columns, and a feed with three hashtags yields three rows. The branch ignores
                // projection, selection, selectionArgs and sortOrder.
                final String s = "SELECT a.uid,a.type,a.apiSecret,a.apiKey,a.feedURL,a.sequence,a.isFiltered AS feedFiltered,b.hashtag,b.isFiltered AS hashTagFiltered  FROM feed a LEFT OUTER JOIN hashtag b ON a.uid=b.feedUid ORDER BY a.type DESC";
                Log.e("QUERY_", s);
                result = database.rawQuery(s, null);
                if (this.context != null) {
                    result.setNotificationUri(this.context.getContentResolver(), uri);
                }
                break;

            case FEED_LIST_FILTERED:
                // A feed with no hashtag has a null b.isFiltered, which is not 0, so such a feed
                // appears only when its own isFiltered is 0. A feed with isFiltered 1 still
                // appears once for each of its hashtags whose isFiltered is 0.
                final String feedStr = "SELECT a.uid,a.type,a.apiSecret,a.apiKey,a.feedURL,a.sequence,a.isFiltered AS feedFiltered,b.hashtag,b.isFiltered AS hashTagFiltered  FROM feed a LEFT OUTER JOIN hashtag b ON a.uid=b.feedUid WHERE (a.isFiltered=0 OR b.isFiltered=0)";
                Log.e("QUERY_", feedStr);
                result = database.rawQuery(feedStr, null);
                if (this.context != null) {
                    result.setNotificationUri(this.context.getContentResolver(), uri);
                }
                break;

            case PATHWAY_POINT_Y:
                // The caller's selection is appended with no space or WHERE of its own, so it must
                // supply both, as in " WHERE a.groupUid='g1'". selectionArgs are not passed to
                // rawQuery, so the selection must carry its values inline.
                String filterMasterSql = "SELECT DISTINCT " + LocalDataStore.formatNames("a", projection)
                        + ", b.name as groupName FROM filter_master a INNER JOIN filter_group b ON a.groupUid=b.uid";
                if (selection != null && selection.length() > 0) {
                    filterMasterSql += selection;
                }
                if (sortOrder != null) {
                    // sortOrder names a column present in both tables: "sequence" gives " ORDER BY
                    // b.sequence, a.sequence, a.name".
                    filterMasterSql += " ORDER BY " + "b." + sortOrder + ", a." + sortOrder;
                    filterMasterSql += ", a.name";
                }

                Log.e("QUERY_", filterMasterSql);
                result = database.rawQuery(filterMasterSql, null);

                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case BOOTH_MAPS:

                // The SQL has exactly one placeholder, for is_parent, so selectionArgs must hold
                // one value and selection is ignored. Unlike most branches, no notification URI is
                // set, so this cursor does not reload on changes.
                String boothSql = "SELECT  " + LocalDataStore.formatNames("", projection)
                        + " FROM booth b JOIN corner c ON booth_uid = uid AND c.map_name = b.map_name WHERE is_parent = ?";

                Log.e("QUERY_", boothSql);
                result = database.rawQuery(boothSql, selectionArgs);

                break;

            case PATHWAY_POINT_X_PATHWAY_POINT_ID_Y:
                // selection is required and follows WHERE directly; its placeholders are bound
                // from selectionArgs. The result holds only connectingpoint_uid values, and no
                // notification URI is set.
                String pathwayPointSql = "SELECT connectingpoint_uid FROM pathwaypoint_x_pathwaypoint INNER JOIN pathwaypoint ON pathwaypoint_uid=uid WHERE "
                        + selection;

                Log.e("QUERY_", pathwayPointSql);
                result = database.rawQuery(pathwayPointSql, selectionArgs);

                break;

            case FEED_COMMENT_ID:
                final String feedCommentId = AttendeeContract.FeedCommentContract.getSegment1FromUri(uri);

                String feedCommentSql = "SELECT a.uid, a.comment, a.createdDate, b.name FROM feed_comment a JOIN feed_user b ON a.userId=b.uid where a.feedId=? ORDER BY a.createdDate";

                Log.d("FacebookUtils", "Querying : " + feedCommentSql);

                result = database.rawQuery(feedCommentSql, new String[]{feedCommentId});

                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case CHAT_MESSAGE_LIST_ID_:


                // One row per message in each chat list. SQLite's substr is 1-based, so
                // substr(a.listId,7) drops the first six characters to give connectionId.
                // substr(...,5) drops four characters from whichever of fromUserId and toUserId is
                // not the current user's encoded id. unreadcount is a correlated count of status-2
                // messages in the same list; when there are none, the subquery returns no row, so
                // the column is NULL rather than 0.
                String chatList = "SELECT a.listId, a.status, a.createDate, b.chatId, "

                        + " substr(a.listId ,7) as connectionId, substr(case when b.fromUserId!='"
                        + ImageLoader.encodeUserId(AttendeeApp.getAttendeeUid())
                        + "' THEN b.fromUserId ELSE b.toUserId END ,5) as sender, b.message, b.status, b.isMine, b.sentDate, b.receivedDate, c.name_first, c.name_last, c.comm_photo_url,"

                        + "(select count(chatId) as cnt from chat_message where status = 2 and b.listId= listId group by listId )  unreadcount, "
                        + " d.uid, d.token"

                        + " FROM chat_list A"
                        + " INNER JOIN chat_message B"
                        + " ON A.listId"
                        + " = B.listId"
                        + " INNER JOIN attendee C"
                        + " ON C.uid"
                        + " = sender"
                        + " INNER JOIN myconnection D"
                        + " ON D.uid"
                        + " = connectionId";

                // WHERE is added only for a non-empty selection, whose placeholders are bound from
                // selectionArgs.
                if (!TextUtils.isEmpty(selection)) {
                    chatList += "  WHERE " + selection;
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    // sortOrder is appended as is, so the caller includes the keyword itself, as
                    // in " ORDER BY b.sentDate DESC".
                    chatList += sortOrder;
                }
                result = database.rawQuery(chatList, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }
                break;

            case EXHIBITOR_BY_CATEGORY:

                // Here selection is a column name of exhibitor_x_category, not a condition.
                // Selection "category_uid" with selectionArgs {"c1"} builds "... AND
                // B.category_uid=?" bound to "c1". The category in the URI is not read.
                final String exhibitorCategorySql = "SELECT DISTINCT * FROM exhibitor A INNER JOIN exhibitor_x_category B ON A.uid = B.exhibitor_uid AND B."
                        + selection + "=?";

                result = database.rawQuery(exhibitorCategorySql, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case EXHIBITOR_CATEGORY_LINK_ALL:

                // Uses the same column-name convention as the query above. It returns one row per
                // category, with exh_count counting that category's link rows for the chosen
                // exhibitor.
                String origSQL = "SELECT DISTINCT a._id, uid, name, count(uid) as exh_count FROM category A INNER JOIN exhibitor_x_category B "
                        + "ON A.uid = B.category_uid AND "
                        + "B." + selection + "=?"
                        + " GROUP BY uid";

                result = database.rawQuery(origSQL, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case EXHIBITOR_CATEGORY_ALL:

                // WHERE and GROUP BY are both added only for a non-empty selection. With no
                // selection, the count aggregates without grouping, so SQLite returns a single
                // row.
                String exhCatSql = "SELECT DISTINCT  a._id, uid, name, count(exhibitor_uid) as exh_count "
                        + " FROM category a"
                        + " INNER JOIN exhibitor_x_category b"
                        + " ON a.uid"
                        + " = b.category_uid"
                        + (!TextUtils.isEmpty(selection) ? " WHERE " + selection : "")
                        + (!TextUtils.isEmpty(selection) ? " group by uid " : "")
                        + ((!TextUtils.isEmpty(sortOrder)) ? " ORDER BY " + sortOrder : "");

                Log.e("QUERY_", exhCatSql);
                result = database.rawQuery(exhCatSql, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case PRODUCT_CATEGORY_LINK_ALL:
            case PRODUCT_CATEGORY_ALL:

                String prodCatSql = "SELECT DISTINCT  a._id, uid, name, count(product_uid) as prd_count "
                        + " FROM category a"
                        + " INNER JOIN product_x_category b"
                        + " ON a.uid"
                        + " = b.category_uid"
                        + (!TextUtils.isEmpty(selection) ? " WHERE " + selection : "")
                        + (!TextUtils.isEmpty(selection) ? " group by uid " : "")
                        + ((!TextUtils.isEmpty(sortOrder)) ? " ORDER BY " + sortOrder : "");

                Log.e("QUERY_", prodCatSql);
                result = database.rawQuery(prodCatSql, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case SESSION_CART:

                // Without GROUP BY, the aggregate returns exactly one row. total is the sum of
                // rate over the matched sessions (NULL when none match), and uid comes from one of
                // the matched rows.
                String cartQuery = "SELECT uid, sum(rate) as total FROM session"
                        + ((selection != null && selection.length() > 0) ? " WHERE " + selection : "");

                Log.e("AppProvider", "cart_count" + cartQuery);

                result = database.rawQuery(cartQuery, selectionArgs);

                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case EXHIBITOR_SESSION:
                // Splits the selection on each '-' that has an even number of single quotes after
                // it, which is a dash outside any quoted literal: "a.name='A-B'-mine=1" gives
                // ["a.name='A-B'", "mine=1"]. The -1 limit keeps a trailing empty part, so "x=1-"
                // gives ["x=1", ""]. selection must be non-null and contain such a dash, because
                // index 1 is read below.
                final String[] selectionStrings = selection.split("-(?=(?:[^']*'[^']*')*[^']*$)", -1);
                // UNION pairs columns by position, so both halves list seven columns in the same
                // order. Exhibitors are tagged with isGamificationAdded '999', and sessions supply
                // an empty description and imageURL. The first condition joins the ON clause of
                // the exhibitor join, the second becomes the session WHERE, and the outer select
                // lets sortOrder order the merged rows.
                final String sqlQuery = "select * from("

                        // Exhibitors ---
                        + "SELECT DISTINCT a._id as id, a.name as name, a.uid as uid, a.desc as description," +
                        " a.imageURL as imageURL, a.location as location,'999' as isGamificationAdded"

                        + " from exhibitor a INNER JOIN exhibitor_additional_info b ON a.uid=b.exhibitorUid"
                        + ((TextUtils.isEmpty(selectionStrings[0])) ? "" : " AND " + "( " + selectionStrings[0] + " )")

                        // Sessions ---
                        + " union "

                        + "select _id as id, name as name, uid as uid, '' as description, '' as imageURL," +
                        " location as location, isGamificationAdded as isGamificationAdded"

                        + " from session "
                        + ((TextUtils.isEmpty(selectionStrings[1])) ? "" : " where " + selectionStrings[1])

                        + " )"
                        + ((sortOrder == null) ? "" : " ORDER BY " + sortOrder)
                        ;


                Log.e("QUERY_", sqlQuery);
                result = database.rawQuery(sqlQuery, selectionArgs);

                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case 1104:
                // selection holds the appointment and the session conditions, separated by a "-" outside quotes
                final String[] appointmentSelections = selection.split("-(?=(?:[^']*'[^']*')*[^']*$)", -1);
                // When sortOrder is non-empty, the union is wrapped in an outer select and
                // sortOrder becomes that select's WHERE condition, not an ordering. sortOrder
                // "status=1" gives "select * from(... union ...) where status=1 ORDER BY dateTime,
                // title".
                String appointmentSql = "";
                if (!TextUtils.isEmpty(sortOrder)) {
                    appointmentSql += "select * from(";
                }
                appointmentSql += "select _id,uid,title, description, exhibitorUid, dateString, dateTime, type, calendarEventId, status as status, location,'' as imageURL, '' as parentUid,0 as isParent, '' as isParentPrimary, endDateTime,0 as mine, 0 as isRateAdded,0 as isNoteAdded,0 as cost,0 as rate,0 as isSoldOut, '' as calendarEventId,read"
                        + " from appointment "
                        + ((TextUtils.isEmpty(appointmentSelections[0])) ? "" : " where " + appointmentSelections[0])
                        + " union "
                        + "select _id, uid, name as title, desc as description, 'ses' as exhibitorUid, dateString, dateTime,'s' as type, calendarEventId, '999' as status,location, imageURL, parentUid,isParent, isParentPrimary, endDateTime,mine, isRateAdded, isNoteAdded, cost, rate, isSoldOut, calendarEventId,0 as read"
                        + " from session "
                        + ((TextUtils.isEmpty(appointmentSelections[1])) ? "" : " where " + appointmentSelections[1]);
                if (!TextUtils.isEmpty(sortOrder)) {
                    appointmentSql += ")";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    appointmentSql += " where " + sortOrder;
                }
                // The final order is dateTime then title, whatever the caller passed.
                appointmentSql += " ORDER BY dateTime, title";

                Log.e("QUERY_", appointmentSql);
                result = database.rawQuery(appointmentSql, selectionArgs);

                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case FILTER_OFF_PRODUCT:
            case SESSION_LOOKUP:

                // Returns sessions reached through session_x_session_filtercriteria to their
                // criteria rows. The selection is wrapped in parentheses so an OR inside it stays
                // within the WHERE. DISTINCT collapses a session linked to several matching
                // criteria into one row.
                final String filterOffSql = "SELECT DISTINCT a.* FROM session a"
                        + " INNER JOIN session_x_session_filtercriteria b"
                        + " ON a.uid=b.session_uid"
                        + " INNER JOIN session_filtercriteria c"
                        + " ON c.uid=b.filterCriteria_uid"
                        + ((selection != null && selection.length() > 0) ? " WHERE " + "(" + selection + ")" : "");

                result = database.rawQuery(filterOffSql, selectionArgs);

                Log.e("QUERY_", filterOffSql);

                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case SESSION_DATE_ALL:
                // One row per dateString for sessions with dateTime above 0, carrying the earliest
                // and latest dateTime. The inner join counts session_x_speaker rows, so a session
                // with two speakers counts twice and a session with none is left out.
                final String dateQuery = "SELECT  a._id, a.uid, dateString, min(dateTime) as startDate, max(dateTime) as endDate, count(dateString) as spk_count FROM session a"
                        + " INNER JOIN session_x_speaker b ON a.uid=b.session_uid where dateTime>0 group by dateString order by min(dateTime)";

                result = database.rawQuery(dateQuery, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case SESSION_SESSION:

                // "dateTime" becomes "a.dateTime, a.name COLLATE NOCASE", so sessions at the same
                // time sort by name. Any other column, such as "name", becomes "a.name COLLATE
                // NOCASE".
                String sessionSortOrder = sortOrder;
                if (sessionSortOrder != null) {
                    sessionSortOrder = (sessionSortOrder.equals("dateTime") ? "a." + sessionSortOrder + ", a.name" : "a." + sessionSortOrder) + " COLLATE NOCASE";
                }

                // The left self-join to child sessions keeps sessions that have no children, and
                // DISTINCT on a.* returns a parent once however many children it has.
                // selectionArgs are not passed, so the selection must hold its values inline.
                final String sessionSessionSql = "SELECT DISTINCT a.* FROM session a LEFT JOIN session b ON a.uid=b.parentUid"
                        + ((selection != null && selection.length() > 0) ? " WHERE " + selection : "")
                        + ((sessionSortOrder != null) ? " ORDER BY " + sessionSortOrder : "");

                Log.e("QUERY_", sessionSessionSql);
                result = database.rawQuery(sessionSessionSql, null);

                if (this.context != null) {
                    result.setNotificationUri(this.context.getContentResolver(), uri);
                }

                break;

            case SESSION_SESSION_RELATION_SESSION:

                // The inner self-join keeps only sessions that are the parentUid of at least one
                // other session. selectionArgs are not passed.
                final String sessionRelationSql = "SELECT DISTINCT a.* FROM session a"
                        + " INNER JOIN session b"
                        + " ON a.uid=b.parentUid"
                        + ((selection != null && selection.length() > 0) ? " WHERE " + selection : "");

                Log.e("QUERY_", sessionRelationSql);

                result = database.rawQuery(sessionRelationSql, null);

                if (this.context != null) {
                    result.setNotificationUri(this.context.getContentResolver(), uri);
                }

                break;

            case SESSION_X_SESSION_RELATION_ALL:

                // Ignores every argument. It returns the distinct session2_uid values whose
                // relation code is 'C' and whose session1 is marked mine or inCart.
                final String sql = "SELECT DISTINCT a.session2_uid" +
                        " FROM session_x_session_relation a INNER JOIN session b" +
                        " ON a.session1_uid=b.uid" +
                        " WHERE a.relationship_code='C'" +
                        " AND (b.mine=1" + " OR " + "b.inCart=1)";
                Log.e("QUERY_", sql);
                result = database.rawQuery(sql, null);

                if (this.context != null) {
                    result.setNotificationUri(this.context.getContentResolver(), uri);
                }

                break;

            case EXHIBITOR_FILTER_CRITERIA:

                // Criteria rows joined to their exhibitor links, with exh_count. GROUP BY uid is
                // added only for a non-empty selection, so without one the count collapses the
                // result to a single row.
                String exhibitorFilterOnSql = "SELECT DISTINCT  *, count(exhibitor_id) as exh_count "
                        + " FROM exhibitor_filtercriteria a"
                        + " INNER JOIN exhibitor_x_exhibitor_filtercriteria b"
                        + " ON a.uid"
                        + " = b.filterCriteria_id"
                        + (!TextUtils.isEmpty(selection) ? " WHERE " + selection : "")
                        + (!TextUtils.isEmpty(selection) ? " group by uid " : "")
                        + (!TextUtils.isEmpty(sortOrder) ? " order by " + sortOrder : "")
                        ;

                Log.e("QUERY_", "EXHIBITOR_FILTERCRITERIA*****" + exhibitorFilterOnSql);
                result = database.rawQuery(exhibitorFilterOnSql, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case PRODUCT_FILTER_CRITERIA:

                // Same shape as the exhibitor criteria query, counting linked products as
                // prd_count.
                String productFilterOnSql = "SELECT DISTINCT  *, count(product_id) as prd_count "
                        + " FROM product_filtercriteria a"
                        + " INNER JOIN product_x_product_filtercriteria b"
                        + " ON a.uid"
                        + " = b.filterCriteria_id"
                        + (!TextUtils.isEmpty(selection) ? " WHERE " + selection : "")
                        + (!TextUtils.isEmpty(selection) ? " group by uid " : "")
                        + (!TextUtils.isEmpty(sortOrder) ? " order by " + sortOrder : "")
                        ;

                Log.e("QUERY_", "PRODUCT_FILTERCRITERIA*****" + productFilterOnSql);
                result = database.rawQuery(productFilterOnSql, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case SESSION_FILTERCRITERIA_SESSION_ALL:
                // GROUP BY a.uid is always present, giving one row per criterion with its
                // ses_count. ORDER BY sortOrder is added only when a selection is given.
                String sessionFilterCriteriaSql = "SELECT DISTINCT a.*, count(session_uid) as ses_count"
                        + " FROM session_filtercriteria a"
                        + " INNER JOIN session_x_session_filtercriteria b"
                        + " ON a.uid=b.filterCriteria_uid"
                        + " INNER JOIN session c"
                        + " ON c.uid=b.session_uid"

                        + ((selection != null && selection.length() > 0) ? " WHERE " + "(" + selection + ")" : "")
                        + " group by a.uid "
                        + ((selection != null && selection.length() > 0) ? " order by " + sortOrder + " " : "")
                        ;

                Log.e("QUERY_", "SESSION_FILTERCRITERIA_SESSION_ALL*********" + sessionFilterCriteriaSql);
                result = database.rawQuery(sessionFilterCriteriaSql, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case PRODUCT_BY_CATEGORY:

                // The LEFT OUTER JOIN to image keeps products without an image, with url NULL. A
                // product with two image rows yields two rows, because DISTINCT only merges
                // identical rows. The inner joins drop products with no category link or no
                // matching exhibitor.
                String prodNewSql = "SELECT DISTINCT "
                        + "a.name as name, "
                        + "a.desc as desc, "
                        + "a.uid as uid, "
                        + "a.exhibitorUid as exhibitorUid, "
                        + "a.mine as mine, "
                        + "a.showCode as showCode, "
                        + "c.name as company, d.url "
                        + " FROM product a"
                        + " INNER JOIN product_x_category b"
                        + " ON a.uid"
                        + " =  b.product_uid"
                        + " INNER JOIN exhibitor c "
                        + " ON a.exhibitorUid"
                        + " = c.uid"
                        + " LEFT OUTER JOIN image d ON a.uid = d.productUid"
                        + (!TextUtils.isEmpty(selection) ? " WHERE " + selection : "")
                        + ((!TextUtils.isEmpty(sortOrder)) ? " ORDER BY " + sortOrder : "");

                Log.e("QUERY_", prodNewSql);
                result = database.rawQuery(prodNewSql, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case PRODUCT_EXHIBITOR:

                // Same result shape as the by-category query, without the category join. Products
                // whose exhibitorUid has no exhibitor row are left out.
                String productSql = "SELECT DISTINCT A.name as name, A.desc as desc, A.uid as uid, A.exhibitorUid as exhibitorUid, "
                        + "A.mine as mine, A.showCode as showCode, B.name as company, C.url "
                        + " FROM product A"
                        + " INNER JOIN exhibitor B"
                        + " ON A.exhibitorUid"
                        + " = B.uid"
                        + " LEFT OUTER JOIN image c "
                        + " ON A.uid"
                        + " = C.productUid"
                        + (!TextUtils.isEmpty(selection) ? "  WHERE " + selection : "")
                        + (!TextUtils.isEmpty(sortOrder) ? " ORDER BY " + sortOrder : "");

                Log.e("QUERY_", productSql);
                result = database.rawQuery(productSql, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case RX_ORDERS_ATTENDEE_OPDID:

                // selection is mandatory and follows WHERE directly; together with selectionArgs
                // it carries the whole filter for rxo rows.
                String xSql = "SELECT DISTINCT * FROM rxo WHERE " + selection +
                        ((sortOrder != null) ? " ORDER BY " + sortOrder : "")
                        ;

                result = database.rawQuery(xSql, selectionArgs);

                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;


            case RX_DETAILS_ATTENDEE_OPDID:

                // Same contract as the rxo profile query, applied to rxd.
                String sSql = "SELECT DISTINCT * FROM rxd WHERE " + selection +
                        ((sortOrder != null) ? " ORDER BY " + sortOrder : "")
                        ;

                result = database.rawQuery(sSql, selectionArgs);

                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case RX_ORDERS_:

                // Returns criteria that have at least one exhibitor link. The URI's wildcard is
                // not read, so the filter comes from selection.
                String exhibitorCriteriaSql = "SELECT DISTINCT " + LocalDataStore.formatNames("a", projection)
                        + " FROM exhibitor_filtercriteria a INNER JOIN exhibitor_x_exhibitor_filtercriteria b ON a.uid=b.filterCriteria_id"
                        + ((selection != null && selection.length() > 0) ? " WHERE " + selection : "")
                        + ((sortOrder != null) ? " ORDER BY " + sortOrder : "");

                Log.e("QUERY_", exhibitorCriteriaSql);
                result = database.rawQuery(exhibitorCriteriaSql, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case RX_ORDERS_NEW_ID:

                // The selection goes in WHERE before grouping, and grouping is on b.uid, the
                // product uid.
                String xxSql = "SELECT DISTINCT "
                        + "a.name as name, "
                        + "a.uid as uid, "
                        + "a._id as _id, "
                        + "count(b.uid) as prd_count "
                        + " FROM exhibitor"
                        + " a INNER JOIN product b"
                        + " ON b.exhibitorUid" + " = a.uid"
                        + (!TextUtils.isEmpty(selection) ? " WHERE " + selection : "")
                        + "  group by b.uid ";

                Log.e("QUERY_", "EXHIBITOR_PRODUCT****" + xxSql);

                result = database.rawQuery(xxSql, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case RX_ORDERS_NEW_FILTER:

                String ffSql = "SELECT DISTINCT " + LocalDataStore.formatNames("a", projection)
                        + " FROM exhibitor a INNER JOIN exhibitor_x_exhibitor_filtercriteria b ON a.uid=b.exhibitor_id"
                        + " INNER JOIN exhibitor_filtercriteria c "
                        + " ON b.filterCriteria_id"
                        + " = c.uid"
                        + ((selection != null && selection.length() > 0) ? " WHERE " + selection : "")
                        + ((sortOrder != null) ? " ORDER BY " + sortOrder : "");

                Log.e("QUERY_", ffSql);
                result = database.rawQuery(ffSql, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case SPEAKER_RATING_ALL:

                // selection is mandatory after where. sortOrder is appended without a separator or
                // ORDER BY, so callers pass something like " ORDER BY a.rating". Only ratings
                // whose session exists are returned.
                final String speakerRatingSql = "SELECT DISTINCT a.speaker_uid, a.session_uid, a.rating "
                        + "  FROM speaker_rating a"
                        + " INNER JOIN session b"
                        + " ON a.session_uid = b.uid"
                        + " where " + selection + (sortOrder == null ? "" : sortOrder);

                Log.e("QUERY_", "SPEAKER_RATE*********" + speakerRatingSql);
                result = database.rawQuery(speakerRatingSql, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case SPEAKER_NOTE_ALL:

                // Same contract as the speaker rating query, returning note bodies instead of
                // ratings.
                final String speakerNoteSql = "SELECT DISTINCT a.speaker_uid, a.session_uid, a.body "
                        + "  FROM speaker_note a"
                        + " INNER JOIN session b"
                        + " ON a.session_uid = b.uid"
                        + " where " + selection + (sortOrder == null ? "" : sortOrder);

                Log.e("QUERY_", "SPEAKER_NOTE*********" + speakerNoteSql);
                result = database.rawQuery(speakerNoteSql, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case SPEAKER_FILTER_LOOKUP:

                // Speaker counterpart of the session filter lookup: speakers linked to criteria
                // through speaker_x_speaker_filtercriteria, filtered by the parenthesized
                // selection.
                final String speakerCriteriaSpeakerSql = "SELECT DISTINCT a.* FROM speaker a"
                        + " INNER JOIN speaker_x_speaker_filtercriteria b"
                        + " ON a.uid=b.speaker_uid"
                        + " INNER JOIN speaker_filtercriteria c"
                        + " ON c.uid=b.filterCriteria_uid"
                        + ((selection != null && selection.length() > 0) ? " WHERE " + "(" + selection + ")" : "");

                result = database.rawQuery(speakerCriteriaSpeakerSql, selectionArgs);

                Log.e("QUERY_", speakerCriteriaSpeakerSql);

                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }
                break;

            case SPEAKER_SESSION_SESSION_ALL:
                // The extra join to session lets the selection and sortOrder use c.* session
                // columns.
                final String speakerSessionSql = "SELECT DISTINCT " + LocalDataStore.formatNames("a", projection)
                        + " FROM speaker a INNER JOIN session_x_speaker b ON a.uid=b.speaker_uid"
                        + " INNER JOIN session c "
                        + " ON b.session_uid"
                        + " = c.uid"
                        + ((selection != null && selection.length() > 0) ? " WHERE " + selection : "")
                        + ((sortOrder != null) ? " ORDER BY " + sortOrder : "");

                Log.e("QUERY_", speakerSessionSql);

                result = database.rawQuery(speakerSessionSql, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case SPEAKER_SESSION_ALL:
                // Joins only the link table, so conditions may use b.session_uid but not session
                // columns. DISTINCT merges a speaker's rows across several sessions only when the
                // projected columns are identical.
                final String speakerAllSql = "SELECT DISTINCT " + LocalDataStore.formatNames("a", projection)
                        + " FROM speaker a INNER JOIN session_x_speaker b ON a.uid=b.speaker_uid"
                        + ((selection != null && selection.length() > 0) ? " WHERE " + selection : "")
                        + ((sortOrder != null) ? " ORDER BY " + sortOrder : "");

                Log.e("QUERY_", "SPEAKER_SESSION_ALL******" + speakerAllSql);
                result = database.rawQuery(speakerAllSql, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case SESSION_SPEAKER_ALL:
                // GROUP BY a.uid is always applied, giving one row per session with spk_count as
                // its number of speaker links. Sessions without speakers are dropped by the inner
                // join.
                final String speakerSql = "SELECT DISTINCT " + LocalDataStore.formatNames("a", projection) + ", count(speaker_uid) as spk_count "
                        + " FROM session a INNER JOIN session_x_speaker b"
                        + " ON a.uid=b.session_uid"
                        + ((selection != null && selection.length() > 0) ? " WHERE " + selection : "")
                        + (" group by a.uid ")
                        + ((sortOrder != null) ? " ORDER BY " + sortOrder : "");

                Log.e("QUERY_", "SESSION_SPEAKER_ALL*****" + speakerSql);
                result = database.rawQuery(speakerSql, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case SPEAKER_FILTER_CRITERIA:
                // Returns criteria with spk_count of linked speakers; as in the other criteria
                // queries, grouping depends on a non-empty selection.
                String spkFilterOnSql = "SELECT DISTINCT  *, count(speaker_uid) as spk_count"
                        + " FROM speaker_filtercriteria a"
                        + " INNER JOIN speaker_x_speaker_filtercriteria b"
                        + " ON a.uid"
                        + " = b.filterCriteria_uid"
                        + (!TextUtils.isEmpty(selection) ? " WHERE " + selection : "")
                        + (!TextUtils.isEmpty(selection) ? " group by uid " : "")
                        + (!TextUtils.isEmpty(sortOrder) ? " order by " + sortOrder : "")
                        ;

                Log.e("QUERY_", "SPEAKER_FILTERCRITERIA*****" + spkFilterOnSql);
                result = database.rawQuery(spkFilterOnSql, selectionArgs);

                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case SPEAKER_FILTERCRITERIA_SPEAKER_ALL:

                // Returns speakers linked to criteria, with the column list from formatNames on
                // alias a; the selection can use c.* criteria columns.
                String spkCriteriaSql = "SELECT DISTINCT " + LocalDataStore.formatNames("a", projection)
                        + " FROM speaker a INNER JOIN speaker_x_speaker_filtercriteria b ON a.uid=b.speaker_uid"
                        + " INNER JOIN speaker_filtercriteria c "
                        + " ON b.filterCriteria_uid"
                        + " = c.uid"
                        + ((selection != null && selection.length() > 0) ? " WHERE " + selection : "")
                        + ((sortOrder != null) ? " ORDER BY " + sortOrder : "");

                Log.e("QUERY_", spkCriteriaSql);

                result = database.rawQuery(spkCriteriaSql, selectionArgs);

                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case ATTENDEE_CATEGORY:
                // atnd_count counts the rxd rows whose aId equals the category uid, with one group
                // per category. Categories with no rxd rows are left out.
                String attendeeCategoryListQuery = "SELECT DISTINCT a._id, a.uid, a.name, count(a.uid) as atnd_count"
                        + " FROM category a"
                        + " INNER JOIN rxd b"
                        + " ON a.uid"
                        + " = b.aId"
                        + (!TextUtils.isEmpty(selection) ? " WHERE " + selection : "")
                        + " group by a.uid "
                        + ((!TextUtils.isEmpty(sortOrder)) ? " ORDER BY " + sortOrder : "");

                Log.e("QUERY_", "ATTENDEE_CATEGORY*****" + attendeeCategoryListQuery);
                result = database.rawQuery(attendeeCategoryListQuery, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case ATTENDEE_SESSION:
                // Returns sessions whose uid appears as rxo.opdId, with atnd_count counting those
                // rxo rows; sortOrder is not used.
                String attendeeSessionListQuery = "SELECT DISTINCT a._id, a.uid, a.name, count(a.uid) as atnd_count"
                        + " FROM session a"
                        + " INNER JOIN rxo b"
                        + " ON a.uid"
                        + " = b.opdId"
                        + (!TextUtils.isEmpty(selection) ? " WHERE " + selection : "")
                        + " group by a.uid"
                        ;

                Log.e("QUERY_", "ATTENDEE_SESSION*****" + attendeeSessionListQuery);
                result = database.rawQuery(attendeeSessionListQuery, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case ATTENDEE_SESSION_SCORE:
                // selection is required. HAVING COUNT(*) > 1 keeps only sessions with at least two
                // rxo rows that match the selection.
                String attendeeSessionScoreQuery = "SELECT DISTINCT a.token, a.opdId, b.uid, b.name  FROM rxo a INNER JOIN session  b ON a.opdId = b.uid where "
                        + selection + " GROUP BY a.opdId HAVING COUNT(*) > 1";

                Log.e("QUERY_", "ATTENDEE_SESSION_SCORE*********" + attendeeSessionScoreQuery);
                result = database.rawQuery(attendeeSessionScoreQuery, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case ATTENDEE_PRODUCT_SCORE:
                // Product counterpart: returns categories referenced by at least two rxd rows that
                // match the required selection.
                String attendeeProductScoreQuery = "SELECT DISTINCT a.token, a.aId, b.uid, b.name   FROM rxd a INNER JOIN category b ON a.aId = b.uid where "
                        + selection + " GROUP BY a.aId HAVING COUNT(*) > 1";

                Log.e("QUERY_", "ATTENDEE_PRODUCT_SCORE*********" + attendeeProductScoreQuery);
                result = database.rawQuery(attendeeProductScoreQuery, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case ATTENDEE_DEMOGRAPHICS:
                // Demographic answers joined to rxd on aId; sortOrder is not used.
                String attendeeDemographicsListQuery = "SELECT DISTINCT a._id, a.uid, a.name, count(a.uid) as atnd_count"
                        + " FROM attendee_filtercriteria a"
                        + " INNER JOIN rxd b"
                        + " ON a." + AttendeeContract.AttendeeFilterCriteriaContract.UID_COLUMN
                        + " = b.aId"
                        + (!TextUtils.isEmpty(selection) ? " WHERE " + selection : "")
                        + " group by a.uid"
                        ;

                Log.e("QUERY_", "ATTENDEE_DEMOGRAPHICS*****" + attendeeDemographicsListQuery);
                result = database.rawQuery(attendeeDemographicsListQuery, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case ATTENDEE_DEMOGRAPHICS_QA:
                // selection is placed inside IN(...), so it must be a comma-separated list such as
                // "?,?", with two tokens in selectionArgs. b.uid IN (a.filterId) is the same test
                // as b.uid = a.filterId. Rows are grouped per answer and question.
                String attendeeDemographicsQAQuery = "SELECT DISTINCT a.filterId, a.token, a.qId, a.aId, b.uid, b.name AS question, b.type, c.uid, c.name AS answer, c.filterMasterUid "
                        + " FROM rxd a INNER JOIN filter_master b ON a.filterId = b.uid"
                        + " INNER JOIN attendee_filtercriteria c ON a.aid = c.uid"
                        + " AND a.filterId= c.filterMasterUid"
                        + " WHERE a.token IN(" + selection + ") AND b.uid IN (a.filterId) GROUP BY a.aid, a.filterId";

                Log.e("QUERY_", "ATTENDEE_DEMOGRAPHICS_QA*********" + attendeeDemographicsQAQuery);
                result = database.rawQuery(attendeeDemographicsQAQuery, selectionArgs);
                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case FILTER_MASTER_ALL:
                // As in the pathway branch, the selection is appended with no space or WHERE. The
                // LEFT OUTER JOIN to filter_font keeps masters with no font, giving NULL colorCode
                // and fontAwesomeCode.
                String filterAllSql = "SELECT DISTINCT " + LocalDataStore.formatNames("a", projection)
                        + ", b.name as groupName, c.colorCode, c.fontAwesomeCode FROM filter_master a INNER JOIN filter_group b ON a.groupUid=b.uid LEFT OUTER JOIN filter_font c ON c.uid=a.fontUid"
                        + ((selection != null && selection.length() > 0) ? selection : "")
                        ;
                if (sortOrder != null) {
                    // sortOrder names a column of both tables: "sequence" gives " ORDER BY
                    // b.sequence, b.name , a.sequence". With no sortOrder, rows are ordered by
                    // a.name.
                    filterAllSql += " ORDER BY b." + sortOrder;
                    filterAllSql += ", b.name ";
                    filterAllSql += ", a." + sortOrder;
                } else {
                    filterAllSql += " ORDER BY  a.name";
                }

                result = database.rawQuery(filterAllSql, selectionArgs);
                Log.e("QUERY-", filterAllSql);

                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case ATTENDEE_DATA_LIST:

                // Reads the whole session table only to learn whether it has any rows; a null
                // cursor and zero rows both set hasSessions false.
                final Cursor checkSessionsCursor = database.rawQuery("SELECT * FROM session", null);

                boolean hasSessions = true;
                if (checkSessionsCursor != null) {
                    if (checkSessionsCursor.getCount() <= 0) {
                        hasSessions = false;
                    }
                    checkSessionsCursor.close();
                } else {
                    hasSessions = false;
                }

                // The score columns are optional, so the cursor's column set varies. With product
                // matching off and sessions enabled and present, the result has demoScore and
                // sesScore but no productScore. Readers must look columns up by name and allow
                // them to be absent.
                String columns = ", c.demographicScore AS demoScore";

                if (AttendeeApp.isAttendeeProductEnabled() && DemographicFilterFragment.exhMatchingEnabled) {
                    columns += ", c.productInterestScore AS productScore";
                }
                if (AttendeeApp.isAttendeeSessionEnabled() && hasSessions) {
                    columns += ", c.sessionScore AS sesScore";
                }

                // selection and sortOrder are spliced in raw, and selectionArgs are not passed.
                // selection must therefore start with " WHERE" and carry inline values, and
                // sortOrder must start with " ORDER BY". The LEFT JOIN keeps attendees with no
                // score row, whose score columns are NULL.
                String aCountSql = "SELECT DISTINCT a.*" + columns + " FROM attendee a LEFT JOIN attendee_score c ON a.token=c.attendeeToken"
                        + selection
                        + (sortOrder == null ? "" : sortOrder);

                result = database.rawQuery(aCountSql, null);

                Log.e("QUERY_", aCountSql);

                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case ATTENDEE_DATA_FRIENDS_CHAT_LIST:
                // Plain attendee query with the same raw selection and sortOrder rules and no
                // bound arguments.
                String aChatFriendsSql = "SELECT DISTINCT * FROM attendee"
                        + selection
                        + (sortOrder == null ? "" : sortOrder);

                result = database.rawQuery(aChatFriendsSql, null);

                Log.e("QUERY_", aChatFriendsSql);

                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            case ATTENDEE_DATA_SEARCH_LIST:

                // Search variant: same join as the attendee list but only attendee columns, under
                // the same raw-splicing rules.
                String aNewSql = "SELECT DISTINCT a.* FROM attendee a LEFT JOIN attendee_score c ON a.token=c.attendeeToken"
                        + selection
                        + (sortOrder == null ? "" : sortOrder);
                result = database.rawQuery(aNewSql, null);

                Log.e("QUERY_", aNewSql);

                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;


            case ATTENDEE_MY_CONNECTION_LIST:

                // Repeats the attendee list's session check, because this branch builds its own
                // set of optional columns.
                final Cursor checkSessionsCursor2 = database.rawQuery("SELECT * FROM session", null);

                boolean hasSessions2 = true;
                if (checkSessionsCursor2 != null) {
                    if (checkSessionsCursor2.getCount() <= 0) {
                        hasSessions2 = false;
                    }
                    checkSessionsCursor2.close();
                } else {
                    hasSessions2 = false;
                }

                String columns2 = ", b.demographicScore AS demoScore";

                if (AttendeeApp.isAttendeeProductEnabled() && DemographicFilterFragment.exhMatchingEnabled) {
                    columns2 += ", b.productInterestScore AS productScore";
                }
                if (AttendeeApp.isAttendeeSessionEnabled() && hasSessions2) {
                    columns2 += ", b.sessionScore AS sesScore";
                }

                // Unlike the attendee list, this branch passes selectionArgs, so its selection may
                // use placeholders. DISTINCT * also returns every attendee_score column under its
                // own name, besides the aliases.
                String aMySql = "SELECT DISTINCT *" + columns2 + " FROM attendee a LEFT JOIN attendee_score b ON a.token=b.attendeeToken"
                        + selection
                        + (sortOrder == null ? "" : sortOrder);
                result = database.rawQuery(aMySql, selectionArgs);

                Log.e("QUERY_", aMySql);

                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }

                break;

            default:
                // buildQuery supplies the route's table and wildcard filter, and addSelection adds
                // the caller's selection and selectionArgs. Codes buildQuery does not know throw
                // UnsupportedOperationException.
                result = buildQuery(uri).addSelection(selection, selectionArgs).query(database, projection, sortOrder);

                if (context != null) {
                    result.setNotificationUri(context.getContentResolver(), uri);
                }
        }

        return result;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {

        uriMatcher.match(uri);

        final QueryBuilder query = buildQuery(uri)
                .addSelection(selection, selectionArgs);

        final SQLiteDatabase db = database;

        // prepare runs before the table, selection and selection args are read from the builder,
        // both here and in delete.
        query.prepare();

        if (Log.isLoggable(QueryBuilder.TAG, Log.VERBOSE)) {
            Log.v(QueryBuilder.TAG, "update() " + query);
        }

        final int result = db.update(query.table, values, query.selection.toString(), query.getSelectionArgs());
        notifyUriChanged(uri);
        return result;
    }

    /**
     * Notify listening {@link Cursor} of the given {@link Uri} changes.
     *
     * @param uri Uri to notify in {@link Cursor}.
     */
    private void notifyUriChanged(final Uri uri) {
        final Context context = getContext();
        assert context != null;
        // A null observer means no observer is skipped, and false requests no network sync.
        context.getContentResolver().notifyChange(uri, null, false);
    }

    /**
     * Mirrors update: buildQuery supplies the table and route filter, the caller's selection is
     * added, and the deleted row count is returned. attendee/token/T, for instance, deletes the
     * attendee rows with token T. A code unknown to buildQuery throws before anything is deleted,
     * and the URI is notified even when nothing was deleted.
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {

        Log.d("AppProvider", "delete uri: " + uri);

        final QueryBuilder query = buildQuery(uri).addSelection(selection, selectionArgs);
        final SQLiteDatabase db = database;
        query.prepare();
        if (Log.isLoggable(QueryBuilder.TAG, Log.VERBOSE)) {
            Log.v(QueryBuilder.TAG, "delete() " + query);
        }

        final int count = db.delete(query.table, query.selection.toString(), query.getSelectionArgs());
        notifyUriChanged(uri);
        return count;
    }

    /**
     * Handles only attendee_score. For any other code the switch falls through without inserting,
     * but observers are still notified. The return value is 0 in every case, not the number of
     * inserted rows.
     */
    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {

        Log.e("a2aMat", "HOLA starting bulk insert: " + uri.getLastPathSegment() + "_" + values.length);
        // Start time for the duration logged after the insert.
        long start = System.currentTimeMillis();

        // Local alias of the static handle, read once so the whole insert uses one handle.
        SQLiteDatabase database = AppProvider.database;

        switch (uriMatcher.match(uri)) {
            case ATTENDEE_SCORES:

                // Columns are listed explicitly, so the four placeholders map to demographicScore,
                // productInterestScore, sessionScore and attendeeToken in that order, and any
                // other attendee_score columns take their defaults.
                final String attendeeDemographicScoresSql = "INSERT INTO attendee_score (demographicScore,productInterestScore,sessionScore,attendeeToken) VALUES(?,?,?,?)";

                database.beginTransaction();
                // One compiled statement is reused for every row; binding each index again
                // overwrites the previous row's value.
                final SQLiteStatement statement = database.compileStatement(attendeeDemographicScoresSql);
                try {
                    for (final ContentValues value : values) {
                        // Missing scores default to 0.0: values {demographicScore 0.8,
                        // attendeeToken "t1"} insert (0.8, 0.0, 0.0, "t1").
                        double demoScore = 0;
                        double productScore = 0;
                        double sessionScore = 0;

                        if (value.getAsDouble("demographicScore") != null) {
                            demoScore = value.getAsDouble("demographicScore");
                        }
                        if (value.getAsDouble("productInterestScore") != null) {
                            productScore = value.getAsDouble("productInterestScore");
                        }
                        if (value.getAsDouble("sessionScore") != null) {
                            sessionScore = value.getAsDouble("sessionScore");
                        }

                        statement.bindDouble(1, demoScore);
                        statement.bindDouble(2, productScore);
                        statement.bindDouble(3, sessionScore);
                        // bindString rejects a null value with IllegalArgumentException, so a row
                        // without attendeeToken aborts the loop and rolls back every row inserted
                        // so far.
                        statement.bindString(4, value.getAsString("attendeeToken"));
                        statement.execute();
                    }
                    // Marked successful only after the last row. The rethrow in the catch leaves
                    // the transaction unmarked, so endTransaction rolls back.
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.e("AppProvider", "<<<<<Exception while bulk insert:: " + e.getMessage());
                    throw new RuntimeException(e);
                } finally {
                    // Runs on both paths, so the last row's values are not left bound to the
                    // statement.
                    statement.clearBindings();
                    database.endTransaction();
                }

                long end = System.currentTimeMillis();
                long diff = end - start;
                // diff / 1000 is integer division, so 2500 ms is logged as 2 seconds.
                Log.e("a2aMatch", "Time taken to update " + values.length + " records was " + diff + " milliseconds  or " + diff / 1000 + "seconds");
                break;
        }

        // Notifies the same URI on every path, including codes that have no case.
        getContext().getContentResolver().notifyChange(uri, null);
        return 0;
    }

    /**
     * Handles two method names, and any other name does nothing. It returns null in every case and
     * never reads arg or ext.
     */
    @Override
    public Bundle call(String method, String arg, Bundle ext) {

        // Empties the listed tables one DELETE at a time, with no transaction, so each statement
        // commits on its own and an exception stops the remaining deletes. Tables not listed here
        // keep their rows, such as attendee_score, filter_font, product_additional_info,
        // broadcast_message and show. No observers are notified.
        if (method.equals("deleteAllTables")) {
            Log.d("AppProvider", " !!!!!!!!!!!!!Deleting all tables: ");

            SQLiteDatabase database = AppProvider.database;

            database.execSQL("DELETE FROM feed");
            database.execSQL("DELETE FROM hashtag");
            database.execSQL("DELETE FROM feed_item");
            database.execSQL("DELETE FROM feed_user");
            database.execSQL("DELETE FROM feed_comment");
            database.execSQL("DELETE FROM user_profile");
            database.execSQL("DELETE FROM attendee");
            database.execSQL("DELETE FROM attendee_filtercriteria");
            database.execSQL("DELETE FROM rxd");
            database.execSQL("DELETE FROM rxo");
            database.execSQL("DELETE FROM myconnection");
            database.execSQL("DELETE FROM featured_content");
            database.execSQL("DELETE FROM user_config");
            database.execSQL("DELETE FROM user_display_config");
            database.execSQL("DELETE FROM feed");
            database.execSQL("DELETE FROM chat_list");
            database.execSQL("DELETE FROM chat_message");
            database.execSQL("DELETE FROM exhibitor");
            database.execSQL("DELETE FROM exhibitor_note");
            database.execSQL("DELETE FROM exhibitor_content");
            database.execSQL("DELETE FROM exhibitor_additional_info");
            database.execSQL("DELETE FROM session");
            database.execSQL("DELETE FROM booth");
            database.execSQL("DELETE FROM corner");
            database.execSQL("DELETE FROM pathwaypoint");
            database.execSQL("DELETE FROM pathwaypoint_x_pathwaypoint");
            database.execSQL("DELETE FROM session_handout");
            database.execSQL("DELETE FROM session_credithours");
            database.execSQL("DELETE FROM appointment");
            database.execSQL("DELETE FROM category");
            database.execSQL("DELETE FROM product");
            database.execSQL("DELETE FROM speaker");
            database.execSQL("DELETE FROM speaker_additional_info");
            database.execSQL("DELETE FROM speaker_filtercriteria");
            database.execSQL("DELETE FROM speaker_x_speaker_filtercriteria");
            database.execSQL("DELETE FROM session_note");
            database.execSQL("DELETE FROM session_rating");
            database.execSQL("DELETE FROM session_x_session_relation");
            database.execSQL("DELETE FROM session_x_speaker");
            database.execSQL("DELETE FROM session_filtercriteria");
            database.execSQL("DELETE FROM session_x_session_filtercriteria");
            database.execSQL("DELETE FROM image");
            database.execSQL("DELETE FROM product_x_category");
            database.execSQL("DELETE FROM exhibitor_x_category");
            database.execSQL("DELETE FROM speaker_rating");
            database.execSQL("DELETE FROM speaker_note");
            database.execSQL("DELETE FROM filter_group");
            database.execSQL("DELETE FROM filter_master");
            database.execSQL("DELETE FROM exhibitor_filtercriteria");
            database.execSQL("DELETE FROM exhibitor_x_exhibitor_filtercriteria");
            database.execSQL("DELETE FROM product_filtercriteria");
            database.execSQL("DELETE FROM product_x_product_filtercriteria");
        } else if (method.equals("createTableIndexes")) {
            SQLiteDatabase database = AppProvider.database;

            // IF NOT EXISTS lets repeated calls run without error. The indexes cover the token
            // columns that the attendee score joins and the rxd and rxo token filters use.
            database.execSQL("CREATE INDEX IF NOT EXISTS attendee_token ON attendee(token)");
            database.execSQL("CREATE INDEX IF NOT EXISTS rxd_token ON rxd(token)");
            database.execSQL("CREATE INDEX IF NOT EXISTS rxo_token ON rxo(token)");
        }

        return null;
    }

    /**
     * Maps a route code to a table name and, for routes with wildcards, to an equality selection
     * on values taken from the URI path. The segment helpers read the wildcard positions counting
     * the first path element as 0.
     * session_x_session_filtercriteria/session_uid/S/filterCriteria_uid/F, for instance, reads
     * indexes 2 and 4, which hold S and F. The method is static and depends only on the URI;
     * callers add their own selection afterwards.
     */
    private static QueryBuilder buildQuery(final Uri uri) {

        QueryBuilder query = new QueryBuilder();
        final int match = uriMatcher.match(uri);

        switch (match) {

            case FEED:
                query.table = "feed";
                break;

            case FEED_ID:
                // feed/f1 gives "f1", the single wildcard after the table segment.
                final String feedId = AttendeeContract.FeedContract.getSegment1FromUri(uri);
                query.table = "feed";
                // addSelection returns the builder, and the result is reassigned each time.
                query = query.addSelection("uid=?", feedId);
                break;

            case FEED_ITEM:
                query.table = "feed_item";
                break;

            case FEED_ITEM_ID:
                final String feedItemId = AttendeeContract.FeedItemContract.getSegment1FromUri(uri);
                query.table = "feed_item";
                query = query.addSelection("uid=?", feedItemId);
                break;

            case BOOTH:
                query.table = "booth";
                break;

            case BOOTH_ID:
                final String boothId = AttendeeContract.BoothContract.getSegment1FromUri(uri);
                query.table = "booth";
                query = query.addSelection("uid=?", boothId);
                break;

            case CORNER:
                query.table = "corner";
                break;

            case FEED_USER:
                query.table = "feed_user";
                break;

            case FEED_USER_ID:
                final String feedUserId = AttendeeContract.FeedUserContract.getSegment1FromUri(uri);
                query.table = "feed_user";
                query = query.addSelection("uid=?", feedUserId);
                break;

            case FEED_COMMENT:
                query.table = "feed_comment";
                break;

            case HASHTAG:
                query.table = "hashtag";
                break;

            case HASHTAG_ID:

                final String hashtagId = AttendeeContract.HashtagContract.getSegment1FromUri(uri);
                query.table = "hashtag";
                query = query.addSelection("uid=?", hashtagId);

                break;

            case HASHTAG_FEED_ID:

                Log.d("HASHTAGCRASH", "URI : " + uri);
                // The feed uid comes after the fixed feedUid segment, so the helper for the later
                // segment is used.
                final String hashtagFeedId = AttendeeContract.HashtagContract.getSegment2FromUri(uri);
                Log.d("HASHTAGCRASH", "FEEDUID : " + hashtagFeedId);
                query.table = "hashtag";
                query = query.addSelection("feedUid=?", hashtagFeedId);

                break;

            case USER_PROFILE:
                query.table = "user_profile";
                break;

            case USER_PROFILE_ID:
                final String userProfileId = AttendeeContract.UserProfileContract.getSegment1FromUri(uri);
                query.table = "user_profile";
                query = query.addSelection("uid=?", userProfileId);
                break;

            case USER_PROFILE_TOKEN:
                final String uidToken = AttendeeContract.AttendeeDataContract.getSegment2FromUri(uri);
                query.table = "user_profile";
                query = query.addSelection("token=?", uidToken);
                break;

            case USER_PROFILE_TOKEN_UID:
                final String profileToken = AttendeeContract.AttendeeDataContract.getSegment2FromUri(uri);
                final String profileUid = AttendeeContract.AttendeeDataContract.getSegment4FromUri(uri);
                query.table = "user_profile";
                // The OR makes this route match a profile that has either the token T or the uid
                // U.
                query = query.addSelection("token=? OR uid=? ", profileToken, profileUid);
                break;

            case CHAT_LIST:
                query.table = "chat_list";
                break;

            case CHAT_LIST_ID:
                query.table = "chat_list";
                final String uidChatlist = AttendeeContract.ChatMessageContract.getSegment2FromUri(uri);
                query = query.addSelection("listId=?", uidChatlist);
                break;

            case CHAT_LIST_ID_:
                query.table = "chat_list";
                final String uidChatlist_ = AttendeeContract.ChatMessageContract.getSegment2FromUri(uri);
                // Filters on the integer _id column rather than listId.
                query = query.addSelection("_id=?", uidChatlist_);
                break;

            case CHAT_MESSAGE:
                query.table = "chat_message";
                break;

            case CHAT_MESSAGE_ID:
                final String uidChat = AttendeeContract.ChatMessageContract.getSegment2FromUri(uri);
                query.table = "chat_message";
                query = query.addSelection("chatId=?", uidChat);
                break;

            case CHAT_MESSAGE_LIST_ID:
                final String uidChatlist2 = AttendeeContract.ChatMessageContract.getSegment2FromUri(uri);
                query.table = "chat_message";
                query = query.addSelection("listId=?", uidChatlist2);
                break;

            case CHAT_SYNC_MESSAGE:
                final String needsToSync = AttendeeContract.ChatMessageContract.getSegment2FromUri(uri);
                query.table = "chat_message";
                query = query.addSelection("needsToSync=?", needsToSync);
                break;

            case ATTENDEE_DATA:
                query.table = "attendee";
                break;

            case ATTENDEE_DATA_ID:
                final String attendeeData = AttendeeContract.AttendeeDataContract.getSegment2FromUri(uri);
                query.table = "attendee";
                query = query.addSelection("uid=?", attendeeData);
                break;

            case ATTENDEE_DATA_TOKEN:
                final String attendeeToken = AttendeeContract.AttendeeDataContract.getSegment2FromUri(uri);
                query.table = "attendee";
                query = query.addSelection("token=?", attendeeToken);
                break;

            case ATTENDEE_DATA_TOKEN_UID:
                final String a_token = AttendeeContract.AttendeeDataContract.getTokenFromUri(uri);
                final String a_uid = AttendeeContract.AttendeeDataContract.getSegment4FromUri(uri);
                query.table = "attendee";
                // Same OR rule as the profile route: attendee/token/T/uid/U covers rows whose
                // token is T or whose uid is U.
                query = query.addSelection("token=? OR uid=?", a_token, a_uid);
                break;

            case ATTENDEE_FILTER:
                query.table = "attendee_filtercriteria";
                break;

            case ATTENDEE_FILTER_ID:
                final String attendeeFilter = AttendeeContract.AttendeeFilterCriteriaContract.getSegment1FromUri(uri);
                query.table = "attendee_filtercriteria";
                query = query.addSelection("uid=?", attendeeFilter);
                break;

            case ATTENDEE_SCORES:
                query.table = "attendee_score";
                break;

            case ATTENDEE_SCORES_ID:
                final String scoreToken = AttendeeContract.AttendeeScoreContract.getSegment2FromUri(uri);
                query.table = "attendee_score";
                query = query.addSelection("attendeeToken=? ", scoreToken);
                break;

            // ATTENDEE_SESSION, ATTENDEE_CATEGORY and ATTENDEE_DEMOGRAPHICS map to their base
            // tables without a filter, and that is what update and delete on those paths act on.
            case ATTENDEE_SESSION:
                query.table = "session";
                break;

            case ATTENDEE_CATEGORY:
                query.table = "category";
                break;

            case ATTENDEE_DEMOGRAPHICS:
                query.table = "attendee_filtercriteria";
                break;

            case MY_CONNECTION:
                query.table = "myconnection";
                break;

            case MY_CONNECTION_ID:
                final String myConnectionId = AttendeeContract.MyConnectionContract.getUidFromUri(uri);
                query.table = "myconnection";
                query = query.addSelection("uid=?", myConnectionId);
                break;

            case MY_CONNECTION_TOKEN:
                // Reads the token with getUidFromUri, the same helper as the uid and connectionUid
                // routes, because all three wildcards sit at the same position.
                final String myConnectionToken = AttendeeContract.MyConnectionContract.getUidFromUri(uri);
                query.table = "myconnection";
                query = query.addSelection("token=?", myConnectionToken);
                break;

            case MY_CONNECTION_CONNECTION_UID:
                final String myConnectionConnectionId = AttendeeContract.MyConnectionContract.getUidFromUri(uri);
                query.table = "myconnection";
                query = query.addSelection("connectionUid=?", myConnectionConnectionId);
                break;

            case FEATURED_CONTENT:
                query.table = "featured_content";
                break;

            case FEATURED_CONTENT_ID:
                final String featuredConfigId = AttendeeContract.FeaturedContentContract.getSegment1FromUri(uri);
                query.table = "featured_content";
                query = query.addSelection("uid=?", featuredConfigId);
                break;

            case USER_CONFIG:
                query.table = "user_config";
                break;

            case USER_CONFIG_ID:
                final String userConfigId = AttendeeContract.UserConfigContract.getSegment1FromUri(uri);
                query.table = "user_config";
                query = query.addSelection("uid=?", userConfigId);
                break;

            case USER_DISPLAY_CONFIG:
                query.table = "user_display_config";
                break;

            case USER_DISPLAY_CONFIG_ID:
                final String userDisplayConfigId = AttendeeContract.UserDisplayConfigContract.getSegment1FromUri(uri);
                query.table = "user_display_config";
                query = query.addSelection("uid=?", userDisplayConfigId);
                break;

            case EXHIBITOR:
                query.table = "exhibitor";
                break;

            case EXHIBITOR_ID:
                final String exhibitorId = AttendeeContract.ExhibitorContract.getUidFromUri(uri);
                query.table = "exhibitor";
                query = query.addSelection("uid=?", exhibitorId);
                break;

            case EXHIBITOR_BY_CATEGORY:
                // Used by update and delete; query answers this code with its own join and does
                // not reach this case.
                final String exhibitorCategoryUid = AttendeeContract.ExhibitorContract.getUidFromUri(uri);
                query.table = "exhibitor";
                query = query.addSelection("category_uid=?", exhibitorCategoryUid);
                break;

            case RX_ORDERS_:
                // Maps to the exhibitor table filtered by filterCriteria_id, while query reads
                // exhibitor_filtercriteria for the same code.
                final String exhibitorFilterCriteriaId = AttendeeContract.ExhibitorContract.getUidFromUri(uri);
                query.table = "exhibitor";
                query = query.addSelection("filterCriteria_id=?", exhibitorFilterCriteriaId);
                break;

            case RX_ORDERS_NEW_ID:
                query.table = "exhibitor";
                break;

            case EXHIBITOR_SESSION:
                query.table = "exhibitor";
                break;

            case EXHIBITOR_NOTE:
                query.table = "exhibitor_note";
                break;

            case EXHIBITOR_NOTE_ID:
                final String exh_note_id = AttendeeContract.ExhibitorNoteContract.getUidFromUri(uri);
                query.table = "exhibitor_note";
                query = query.addSelection("exhibitorUid=?", exh_note_id);
                break;

            case EXHIBITOR_CONTENT:
                query.table = "exhibitor_content";
                break;

            case EXHIBITOR_CONTENT_ID:
                final String exhibitorContentId = AttendeeContract.ExhibitorContentContract.getUidFromUri(uri);
                query.table = "exhibitor_content";
                query = query.addSelection("exhibitorUid=?", exhibitorContentId);
                break;

            case EXHIBITOR_CONTENT_UID:
                final String exhibitorContentUid = AttendeeContract.ExhibitorContentContract.getUidFromUri(uri);
                query.table = "exhibitor_content";
                query = query.addSelection("uid=?", exhibitorContentUid);
                break;

            case EXHIBITOR_ADDITIONAL_INFO:
                query.table = "exhibitor_additional_info";
                break;

            case EXHIBITOR_ADDITIONAL_INFO_ID:
                final String exhibitorAdditionalInfoId = AttendeeContract.ExhibitorAdditionalInfoContract.getUidFromUri(uri);
                query.table = "exhibitor_additional_info";
                query = query.addSelection("exhibitorUid=?", exhibitorAdditionalInfoId);
                break;

            case 1100:
                query.table = "appointment";
                break;

            case 1104:
            // 1104 and SESSION_LOOKUP map to appointment with no route filter, so update or delete
            // on them affects the appointment rows chosen by the caller's selection alone.
            case SESSION_LOOKUP:
                query.table = "appointment";
                break;

            case 1101:
                final String appointmentId = AttendeeContract.AppointmentContract.getUidFromUri(uri);
                query.table = "appointment";
                query = query.addSelection("uid=?", appointmentId);
                break;

            case 1102:
                final String appointmentExhId = AttendeeContract.AppointmentContract.getUidFromUri(uri);
                query.table = "appointment";
                query = query.addSelection("exhibitorUid=?", appointmentExhId);
                break;

            case 1103:
                final String _appointmentId = AttendeeContract.AppointmentContract.getUidFromUri(uri);
                query.table = "appointment";
                query = query.addSelection("_id=?", _appointmentId);
                break;

            case SESSION:
                query.table = "session";
                break;

            case SESSION_ID:
                final String sessionUid = AttendeeContract.SessionContract.getUidFromUri(uri);
                query.table = "session";
                query = query.addSelection("uid=?", sessionUid);
                break;

            case SESSION_BY_SHOW:
                final String sessionShowUid = AttendeeContract.SessionContract.getUidFromUri(uri);
                final String showCode = AttendeeContract.SessionContract.getSegment4FromUri(uri);
                query.table = "session";
                // uid and showCode must both match.
                query = query.addSelection("uid=? AND showCode=? ", sessionShowUid, showCode);
                break;

            case SESSION_HANDOUT:
                query.table = "session_handout";
                break;

            case SESSION_HANDOUT_BY_ID:
                final String sessionHandoutId = AttendeeContract.SessionHandoutContract.getSegment1FromUri(uri);
                query.table = "session_handout";
                query = query.addSelection("session_uid=?", sessionHandoutId);
                break;

            case SESSION_CREDIT_HOURS:
                query.table = "session_credithours";
                break;

            case SESSION_CREDIT_HOURS_BY_ID:
                final String creditHoursId = AttendeeContract.SessionCreditHoursContract.getSegment1FromUri(uri);
                query.table = "session_credithours";
                query = query.addSelection("session_id=?", creditHoursId);
                break;

            case SESSION_RATING:
                query.table = "session_rating";
                break;

            case SESSION_RATING_BY_ID:
                final String sessionRatingId = AttendeeContract.SessionRatingContract.getSegment1FromUri(uri);
                query.table = "session_rating";
                query = query.addSelection("session_uid=?", sessionRatingId);
                break;

            case SESSION_NOTE:
                query.table = "session_note";
                break;

            case SESSION_NOTE_BY_ID:
                final String sessionNoteId = AttendeeContract.SessionNoteContract.getSegment1FromUri(uri);
                Log.e("AppProvider", "NOTE:" + sessionNoteId);
                query.table = "session_note";
                query = query.addSelection("session_uid=?", sessionNoteId);
                break;

            case SESSION_X_SESSION_RELATION:
                final String session1UidCompleteSession = AttendeeContract.SessionXSessionRelationContract.getUidFromUri(uri);
                final String relationshipCodeCompleteSession = AttendeeContract.SessionXSessionRelationContract.getSegment4FromUri(uri);
                query.table = "session_x_session_relation";
                // Both wildcards must match: session1_uid/S/relationship_code/C selects the
                // relations of S that have code C.
                query = query.addSelection("session1_uid=? AND relationship_code=? ", session1UidCompleteSession, relationshipCodeCompleteSession);
                break;

            case SESSION_ID_LINK:
                query.table = "session_x_session_relation";
                break;

            case SESSION_ID_LINK_ID:
                final String session1Uid = AttendeeContract.SessionXSessionRelationContract.getUidFromUri(uri);
                query.table = "session_x_session_relation";
                query = query.addSelection("session1_uid=?", session1Uid);
                break;

            case SESSION_FILTER_CRITERIA:
                final String sessionFilterUid = AttendeeContract.SessionFilterCriteriaContract.getSegment1FromUri(uri);
                query.table = "session_filtercriteria";
                query = query.addSelection("uid=?", sessionFilterUid);
                break;

            case SESSION_X_FILTER_CRITERIA:
                query.table = "session_x_session_filtercriteria";
                break;

            case SESSION_X_FILTER_CRITERIA_ID:
                final String sessionUid2 = AttendeeContract.SessionXSessionFilterCriteriaContract.getSegmentFromUri(uri, 2);
                final String filterCriteriaUid2 = AttendeeContract.SessionXSessionFilterCriteriaContract.getSegmentFromUri(uri, 4);
                query.table = "session_x_session_filtercriteria";
                query = query.addSelection("session_uid=? AND filterCriteria_uid=?", sessionUid2, filterCriteriaUid2);
                break;

            case SESSION_FILTER_CRITERIA_ALL:
                query.table = "session_filtercriteria";
                break;

            case SESSION_FILTERCRITERIA_SESSION_ALL:
                query.table = "session_filtercriteria";
                break;

            case SESSION_FILTER_CRITERIA_NAME:
                final String sessionFilterName = AttendeeContract.SessionFilterCriteriaContract.getSegment2FromUri(uri);
                final String filterMasterUidName = AttendeeContract.SessionFilterCriteriaContract.getSegment4FromUri(uri);
                query.table = "session_filtercriteria";
                // name N and master M must both match, as in
                // session_filtercriteria/name/N/filterMasterUid/M.
                query = query.addSelection("name=? AND filterMasterUid=? ", sessionFilterName, filterMasterUidName);
                break;

            case SESSION_FILTER_CRITERIA_FILTER:
                final String sessionFilterNamePaged = AttendeeContract.SessionFilterCriteriaContract.getUidFromUri(uri);
                query.table = "session_filtercriteria";
                query = query.addSelection("filterMasterUid=? ", sessionFilterNamePaged);
                break;

            case FILTER_CRITERIA_BY_ID:
                // The first wildcard is matched against uid here, at the same position that the
                // name route matches against name.
                final String filterCriteriaNameById = AttendeeContract.SessionFilterCriteriaContract.getSegment2FromUri(uri);
                final String filterMasterUidById = AttendeeContract.SessionFilterCriteriaContract.getSegment4FromUri(uri);
                query.table = "session_filtercriteria";
                query = query.addSelection("uid=? AND filterMasterUid=? ", filterCriteriaNameById, filterMasterUidById);
                break;

            case SESSION_DATE_ALL:
                query.table = "session";
                break;

            case SPEAKER:
                query.table = "speaker";
                break;

            case SPEAKER_ID:
                final String speakerUid = AttendeeContract.SpeakerContract.getUidFromUri(uri);
                query.table = "speaker";
                query = query.addSelection("uid=?", speakerUid);
                break;

            case SPEAKER_ADDITIONAL_INFO:
                query.table = "speaker_additional_info";
                break;

            case SPEAKER_ADDITIONAL_INFO_ID:
                final String speakerAdditionalInfoUid = AttendeeContract.SpeakerAdditionalInfoContract.getSegment1FromUri(uri);
                query.table = "speaker_additional_info";
                query = query.addSelection("speakerUid=?", speakerAdditionalInfoUid);
                break;

            case SESSION_X_SPEAKER:
                query.table = "session_x_speaker";
                break;

            case SESSION_X_SPEAKER_ID_SESSION:
                final String uuidSession = AttendeeContract.SessionXSpeakerContract.getSegment2FromUri(uri);
                query.table = "session_x_speaker";
                query = query.addSelection("session_uid=?", uuidSession);
                break;

            case SESSION_X_SPEAKER_ID_SPEAKER:
                final String uuidSpeaker = AttendeeContract.SessionXSpeakerContract.getSegment2FromUri(uri);
                query.table = "session_x_speaker";
                query = query.addSelection("speaker_uid=?", uuidSpeaker);
                break;

            case SESSION_X_SPEAKER_ID_SPEAKER_SESSION:
                final String session_X_speakerId = AttendeeContract.SessionXSpeakerContract.getSegment2FromUri(uri);
                final String _session_X_speakerId = AttendeeContract.SessionXSpeakerContract.getSegment4FromUri(uri);
                query.table = "session_x_speaker";
                query = query.addSelection("speaker_uid=? AND session_uid=? ", session_X_speakerId, _session_X_speakerId);
                break;

            case SPEAKER_RATING:
                query.table = "speaker_rating";
                break;

            case SPEAKER_RATING_ID_SPEAKER:
                final String speakerId = AttendeeContract.SpeakerRatingContract.getUidFromUri(uri);
                Log.e("AppProvider", "SPEAKER:" + speakerId);
                query.table = "speaker_rating";
                query = query.addSelection("speaker_uid=?", speakerId);
                break;

            case SPEAKER_RATING_ID_SPEAKER_SESSION:
                final String speakerId_ = AttendeeContract.SpeakerRatingContract.getUidFromUri(uri);
                final String speakerSessionId = AttendeeContract.SpeakerRatingContract.getSegment4FromUri(uri);
                Log.e("AppProvider", "SPEAKER:" + speakerId_);
                query.table = "speaker_rating";
                query = query.addSelection("speaker_uid=? AND session_uid=?", speakerId_, speakerSessionId);
                break;

            case SPEAKER_NOTE:
                query.table = "speaker_note";
                break;

            case SPEAKER_NOTE_ID_SPEAKER:
                final String speakerNoteId = AttendeeContract.SpeakerNoteContract.getUidFromUri(uri);
                query.table = "speaker_note";
                query = query.addSelection("speaker_uid=?", speakerNoteId);
                break;

            case SPEAKER_NOTE_ID_SPEAKER_SESSION:
                final String speakerNoteId_ = AttendeeContract.SpeakerNoteContract.getUidFromUri(uri);
                final String speakerNoteSessionId = AttendeeContract.SpeakerNoteContract.getSegment4FromUri(uri);
                query.table = "speaker_note";
                query = query.addSelection("speaker_uid=? AND session_uid=?", speakerNoteId_, speakerNoteSessionId);
                break;

            case SPEAKER_FILTER_CRITERIA:
                query.table = "speaker_filtercriteria";
                break;

            case SPEAKER_FILTER_CRITERIA_ID:
                final String speakerFilterUid = AttendeeContract.SpeakerFilterCriteriaContract.getSegment1FromUri(uri);
                query.table = "speaker_filtercriteria";
                query = query.addSelection("uid=? ", speakerFilterUid);
                break;

            case SPEAKER_X_FILTER_CRITERIA:
                query.table = "speaker_x_speaker_filtercriteria";
                break;

            case SPEAKER_FILTERCRITERIA_SPEAKER_ALL:
                final String speakerFilterCriteriaUid = AttendeeContract.SpeakerContract.getUidFromUri(uri);
                query.table = "speaker";
                query = query.addSelection("filterCriteria_uid=?", speakerFilterCriteriaUid);
                break;

            case SPEAKER_SESSION_ALL:
                query.table = "speaker";
                break;

            case SESSION_SPEAKER_ALL:
                query.table = "session";
                break;

            case CATEGORY:
                query.table = "category";
                break;

            case CATEGORY_ID:
                final String categoryUid = AttendeeContract.CategoryContract.getUidFromUri(uri);
                query.table = "category";
                query = query.addSelection("uid=?", categoryUid);
                break;

            case CATEGORY_TYPE:
                final String categoryTypeUid = AttendeeContract.CategoryContract.getUidFromUri(uri);
                final String categoryType = AttendeeContract.CategoryContract.getSegment4FromUri(uri);
                query.table = "category";
                query = query.addSelection("uid=? AND type=?", categoryTypeUid, categoryType);
                break;

            case EXHIBITOR_CATEGORY_LINK:
                query.table = "exhibitor_x_category";
                break;

            case EXHIBITOR_CATEGORY_LINK_ALL:
                // Used by update and delete; the category table is filtered on exhibitor_uid,
                // while query answers this code with the category link join.
                final String exhibitorUidCategory = AttendeeContract.ExhibitorContract.getUidFromUri(uri);
                query.table = "category";
                query = query.addSelection("exhibitor_uid=?", exhibitorUidCategory);
                break;

            case PRODUCT_CATEGORY_LINK_ALL:
                final String productUidCategory = AttendeeContract.CategoryContract.getUidFromUri(uri);
                query.table = "category";
                query = query.addSelection("product_uid=?", productUidCategory);
                break;

            case EXHIBITOR_CATEGORY_ALL:
                query.table = "category";
                break;

            case PRODUCT_CATEGORY_ALL:
                query.table = "category";
                break;

            case PRODUCT_CATEGORY_LINK:
                query.table = "product_x_category";
                break;

            case FILTER_GROUP:
                query.table = "filter_group";
                break;

            case FILTER_GROUP_ID:
                final String filterGroupUid = AttendeeContract.FilterGroupContract.getUidFromUri(uri);
                query.table = "filter_group";
                query = query.addSelection("uid=?", filterGroupUid);
                break;

            case FILTER_MASTER:
                query.table = "filter_master";
                break;

            case FILTER_MASTER_ID:
                final String filterMasterUid = AttendeeContract.FilterMasterContract.getUidFromUri(uri);
                query.table = "filter_master";
                query = query.addSelection("uid=?", filterMasterUid);
                break;

            case FILTER_FONT:
                query.table = "filter_font";
                break;

            case FILTER_FONT_ID:
                final String filterFontUid = AttendeeContract.FilterFontContract.getUidFromUri(uri);
                query.table = "filter_font";
                query = query.addSelection("uid=?", filterFontUid);
                break;

            case EXHIBITOR_FILTER_CRITERIA:
                query.table = "exhibitor_filtercriteria";
                break;

            case EXHIBITOR_FILTER_CRITERIA_ID:
                final String exhibitorfilterCriteriaUid = AttendeeContract.ExhibitorFilterCriteriaContract.getUidFromUri(uri);
                query.table = "exhibitor_filtercriteria";
                query = query.addSelection("uid=?", exhibitorfilterCriteriaUid);
                break;

            case REL_EXHIBITOR_FILTER_CRITERIA:
                query.table = "exhibitor_x_exhibitor_filtercriteria";
                break;

            case REL_EXHIBITOR_FILTER_CRITERIA_ID:
                final String exhibitorId_ = AttendeeContract.ExhibitorContract.getUidFromUri(uri);
                query.table = "exhibitor_x_exhibitor_filtercriteria";
                query = query.addSelection("exhibitor_id=?", exhibitorId_);
                break;

            case PRODUCT_FILTER_CRITERIA:
                query.table = "product_filtercriteria";
                break;

            case PRODUCT_FILTER_CRITERIA_ID:
                final String productFilterCriteriaUid = AttendeeContract.ProductFilterCriteriaContract.getUidFromUri(uri);
                query.table = "product_filtercriteria";
                query = query.addSelection("uid=?", productFilterCriteriaUid);
                break;

            case REL_PRODUCT_FILTER_CRITERIA:
                query.table = "product_x_product_filtercriteria";
                break;

            case REL_PRODUCT_FILTER_CRITERIA_ID:
                final String productUid = AttendeeContract.ProductFilterCriteriaContract.getUidFromUri(uri);
                query.table = "product_x_product_filtercriteria";
                query = query.addSelection("product_id=?", productUid);
                break;

            case FILTER_ON_PRODUCT:
                final String filterOnProductUid = AttendeeContract.ProductContract.getUidFromUri(uri);
                query.table = "product";
                query = query.addSelection("uid=?", filterOnProductUid);
                break;

            case PRODUCT:
                query.table = "product";
                break;

            case PRODUCT_ADDITIONAL_INFO:
                query.table = "product_additional_info";
                break;

            case PRODUCT_ID:
                final String productId = AttendeeContract.ProductContract.getUidFromUri(uri);
                query.table = "product";
                query = query.addSelection("uid=?", productId);
                break;

            case PRODUCT_EXHIBITOR:
                query.table = "product";
                break;

            case PATHWAY_POINT:
                query.table = "pathwaypoint";
                break;
            case PATHWAY_POINT_ID:
                final String pathwaypointId = AttendeeContract.PathwayPointContract.getSegment1FromUri(uri);
                query.table = "pathwaypoint";
                query = query.addSelection("uid=?", pathwaypointId);
                break;

            case PATHWAY_POINT_X_PATHWAY_POINT_ID:
                query.table = "pathwaypoint_x_pathwaypoint";
                break;

            case IMAGE:
                query.table = "image";
                break;

            case IMAGE_ID:
                final String imageId = AttendeeContract.ImageContract.getUidFromUri(uri);
                query.table = "image";
                query = query.addSelection("uid=?", imageId);
                break;

            case PRODUCT_BY_CATEGORY:
                final String categoryUidProduct = AttendeeContract.CategoryContract.getUidFromUri(uri);
                query.table = "product";
                query = query.addSelection("category_uid=?", categoryUidProduct);
                break;

            case RX_DETAILS:
                query.table = "rxd";
                break;

            case RX_DETAILS_ATTENDEE:
                final String rxDetailToken = AttendeeContract.RxDetailContract.getSegment2FromUri(uri);
                final String rxDetailFilterId = AttendeeContract.RxDetailContract.getSegment4FromUri(uri);
                query.table = "rxd";
                // token and filterId together identify the rows; the same pair keys the URI that
                // insert returns for this code.
                query = query.addSelection("token=? AND filterId=? ", rxDetailToken, rxDetailFilterId);
                break;

            case RX_ORDERS:
                query.table = "rxo";
                break;

            case RX_ORDERS_ATTENDEE:
                final String rxOrderToken = AttendeeContract.RxOrderContract.getSegment2FromUri(uri);
                final String rxOrderOpdId = AttendeeContract.RxOrderContract.getSegment4FromUri(uri);
                query.table = "rxo";
                query = query.addSelection("token=? AND opdId=? ", rxOrderToken, rxOrderOpdId);
                break;

            case BROADCAST_MESSAGE:
                query.table = "broadcast_message";
                break;

            case BROADCAST_MESSAGE_ID:
                final String broadcastMessageUid = AttendeeContract.BroadcastMessageContract.getUidFromUri(uri);
                query.table = "broadcast_message";
                query = query.addSelection("uid=?", broadcastMessageUid);
                break;

            case SHOW:
                query.table = "show";
                break;

            case SHOW_ID:
                final String showUid = AttendeeContract.ShowContract.getUidFromUri(uri);
                query.table = "show";
                query = query.addSelection("uid=?", showUid);
                break;

            case SHOW_ID_:
                final String showUid_id = AttendeeContract.ShowContract.getUidFromUri(uri);
                final String showCode_ = AttendeeContract.ShowContract.getSegment4FromUri(uri);
                Log.e("SHOW::AP:", showUid_id + "_" + showCode_);
                query.table = "show";
                // uid and showCode must both match; the pair is logged first.
                query = query.addSelection("uid=? AND showCode=? ", showUid_id, showCode_);
                break;

            // Reached for codes that have only a query branch, such as feed/list, session/cart and
            // attendee/list, so update and delete on those paths throw.
            default:
                throw new UnsupportedOperationException("Unknown simple selection uri for " + match + ": " + uri);
        }

        return query;
    }

    /**
     * No route serves files, so the switch has only a default case and every call throws
     * UnsupportedOperationException.
     */
    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) {

        final int uriMatch = uriMatcher.match(uri);

        switch (uriMatch) {

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Log tag for insert's verbose logging and the bulk insert error log.
     */
    private static final String TAG = "AppProvider";

    /**
     * Replaces rxd, rxo and attendee with the rows of the database file named by
     * AttendeeListDbUpdater.dbFile, using the static handle, so onCreate must have run first. The
     * old rows are deleted before the file is attached, and no transaction wraps the steps, so
     * each statement commits on its own. INSERT ... SELECT * copies by column position, so both
     * files must define these tables with the same columns in the same order. Observers are not
     * notified.
     */
    public static void importCommunityData() {

        SQLiteDatabase database = AppProvider.database;

        database.execSQL("DELETE FROM rxd");
        database.execSQL("DELETE FROM rxo");
        database.execSQL("DELETE FROM attendee");

        // The path is passed as a bind argument, and "community" becomes the schema name used by
        // the copies below.
        database.execSQL("ATTACH DATABASE ? as community", new String[]{AttendeeListDbUpdater.dbFile.getPath()});

        database.execSQL("INSERT INTO rxd SELECT * FROM community.rxd");
        database.execSQL("INSERT INTO rxo SELECT * FROM community.rxo");
        database.execSQL("INSERT INTO attendee SELECT * FROM community.attendee");

        // Detached before the file is deleted, so this connection no longer holds the file open.
        database.execSQL("DETACH DATABASE community");

        Log.e("COPYDB:", "success");

        AttendeeListDbUpdater.deleteDb();
        // Set only after every step above has succeeded, since an SQLException thrown earlier
        // leaves the method before this line.
        AttendeeApp.setAttendeeDbCopy(true);
    }
}
