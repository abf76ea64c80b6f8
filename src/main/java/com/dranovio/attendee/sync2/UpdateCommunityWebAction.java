/*
 * Sends the signed-in attendee's community profile to updateCommunityProfile.jsp and writes the
 * server's reply back into the local user profile table. The constructor fixes the query
 * parameters. sendAsync and sendSync both call buildBody first, which reads the current or default
 * profile row, adds its uid, and fills the body only when that row is marked dirty. onResult
 * streams the JSON reply with Jackson: the "success" value gates both "postResults", where a new
 * uid is adopted, and "changes", whose profile fields are collected into one ContentValues. It
 * then applies a single update through a batch on the matching row and calls markSuccess at the
 * end.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.model2.JsonWebServiceDao;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.LocalDataStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class UpdateCommunityWebAction extends WebServiceBase
{

    /**
     * Log tag shared by the body dump and the server error messages.
     */
    private final String tag = "UpdateCommunWebAction";
    /**
     * Holds the "success" value from the most recent reply; it is reset to 0 at the start of each
     * parse and read by the later fields of the same reply.
     */
    public int success = 0;

    public UpdateCommunityWebAction()
    {
        super();

        action = "updateCommunityProfile.jsp";
        parseJson = false;

        String showCode = ServerConfig.getInstance().showCodes;
        // The showCode parameter is always present, as an empty string when the config has no show
        // codes.
        queryParams.put("showCode", TextUtils.isEmpty(showCode) ? "" : showCode);
        queryParams.put("eventId", AttendeeApp.getEventId());

        // A signed-out user still sends a token parameter, with the value "-1".
        if(AttendeeApp.isLoggedIn())
        {
            queryParams.put("token", AttendeeApp.getToken());
        }
        else
        {
            queryParams.put("token", "-1");
        }
    }

    /**
     * Builds bodyParams from the first row of the current user profile. It also adds a uid query
     * parameter when the row has a real uid, so it must run before every send, as sendAsync and
     * sendSync do.
     */
    private void buildBody()
    {
        Map<String, Object> post = new HashMap<>();
        Cursor c = AttendeeContract.UserProfileContract.getCurrentUserProfile();

        // The default profile is used only when the current-profile cursor is null, not when it is
        // empty.
        if (c == null)
        {
            c = AttendeeContract.UserProfileContract.getDefaultUserProfile();
        }

        boolean isDirty = false;

        if (c != null)
        {
            // An empty or unreadable cursor leaves post empty, so the request goes out with an
            // empty body.
            if (c.getCount() > 0)
            {
                if (c.moveToFirst())
                {
                    String uid = c.getString(c.getColumnIndex("uid"));
                    // Any positive isDirty value counts as a local change; 0 means the row matches
                    // what the server last accepted.
                    int dirtyFlag = c.getInt(c.getColumnIndex("isDirty"));
                    if (dirtyFlag > 0) {
                        isDirty = true;
                    }

                    // An empty uid or the "-1" placeholder is not sent as a query parameter.
                    if (!TextUtils.isEmpty(uid) && !uid.equals("-1"))
                    {
                        queryParams.put("uid", uid);
                    }

                    // only a locally changed profile is sent to the server
                    if(isDirty)
                    {
                        String showCode = ServerConfig.getInstance().showCodes;

                        if(!TextUtils.isEmpty(showCode))
                        {
                            post.put("showCode", showCode);
                        }

                        post.put("eventId", AttendeeApp.getEventId());

                        // Each text column is added only when it is non-empty, so null or blank
                        // columns are left out of the body rather than sent as empty strings.
                        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("name_first"))))
                        {
                            post.put("firstName", c.getString(c.getColumnIndex("name_first")));
                        }

                        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("name_last"))))
                        {
                            post.put("lastName", c.getString(c.getColumnIndex("name_last")));
                        }

                        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("name_alias"))))
                        {
                            post.put("alias", c.getString(c.getColumnIndex("name_alias")));
                        }
                        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("comm_profile_text"))))
                        {
                            post.put("bio", c.getString(c.getColumnIndex("comm_profile_text")));
                        }

                        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("company"))))
                        {
                            post.put("company", c.getString(c.getColumnIndex("company")));
                        }

                        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("title"))))
                        {
                            post.put("title", c.getString(c.getColumnIndex("title")));
                        }

                        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("comm_photo_url"))))
                        {
                            post.put("photoURL", c.getString(c.getColumnIndex("comm_photo_url")));
                        }
                        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("twitter_username"))))
                        {
                            post.put("twitter", c.getString(c.getColumnIndex("twitter_username")));
                        }

                        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("facebook_username"))))
                        {
                            // The key "FacebookUsername" is the same key onResult reads back from
                            // the "changes" object.
                            post.put("FacebookUsername", c.getString(c.getColumnIndex("facebook_username")));
                        }

                        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("email"))))
                        {
                            post.put("email", c.getString(c.getColumnIndex("email")));
                        }

                        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("city"))))
                        {
                            post.put("city", c.getString(c.getColumnIndex("city")));
                        }
                        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("state"))))
                        {
                            post.put("state", c.getString(c.getColumnIndex("state")));
                        }
                        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("country"))))
                        {
                            post.put("country", c.getString(c.getColumnIndex("country")));
                        }

                        // The two flags are sent whenever the row is dirty, including when they
                        // are 0.
                        post.put("optInFlag", c.getInt(c.getColumnIndex("optInFlag")));
                        post.put("shareContactInfoFlag", c.getInt(c.getColumnIndex("shareContactInfoFlag")));
                    }

                    if (!TextUtils.isEmpty(uid) && !uid.equals("-1"))
                    {
                        queryParams.put("uid", uid);
                    }
                }
            }
            // The cursor is closed here whether or not a row was read, so the fallback cursor is
            // closed too.
            c.close();
        }
        Log.e(tag, "post:" + post.toString());
        // bodyParams is replaced on every call, so a clean row gives an empty map and no earlier
        // body is reused.
        this.bodyParams = post;
    }

    @Override
    public void onResult(Object result)
    {
        JsonWebServiceDao.ResponseHolder responseHolder = (JsonWebServiceDao.ResponseHolder) result;
        InputStream stream = responseHolder.stream;
        ContentResolver resolver = AttendeeApp.getAppContext().getContentResolver();

        if (stream != null)
        {
            // The parser factory is taken from the local data store's cache instead of being
            // created for each reply.
            JsonFactory factory = LocalDataStore.newInstance().getCache();
            try
            {
                JsonParser jp = factory.createParser(stream);
                // A reply that does not start with a JSON object throws IOException; the catch
                // below drops it and nothing is written to the table.
                if (jp.nextToken() != JsonToken.START_OBJECT)
                {
                    throw new IOException("Expected data to start with an Object");
                }

                // Every field starts empty so that a field missing from "changes" fails the
                // isEmpty checks below and leaves its column untouched.
                String first_name = "",
                        last_name = "",
                        alias = "",
                        facebook_username = "",
                        profile_text = "",
                        title = "",
                        company = "",
                        twitter_username = "",
                        instagram_username = "",
                        email = "",
                        photoUrl = "",
                        city = "",
                        state = "",
                        ln_username = "";
                boolean optInFlag = false,
                        profileDisabledFlag = false,
                        shareContactInfoFlag = false;
                String uid = "";

                // Reset so that a "success" value from an earlier reply cannot unlock
                // "postResults" or "changes" in this one.
                success = 0;

                ContentValues values = new ContentValues();

                // Each pass reads one top-level field name and then advances onto its value, so
                // the branches below start positioned on the value token.
                while (jp.nextToken() != JsonToken.END_OBJECT)
                {
                    String field_name = jp.getCurrentName();
                    jp.nextToken();


                    if (field_name.equals("success"))
                    {
                        success = jp.getIntValue();
                    }
                    else if (field_name.equals("postResults"))
                    {
                        // Walks the fields of the postResults object up to its closing brace; only
                        // "uid" is acted on.
                        while (jp.nextToken() != JsonToken.END_OBJECT)
                        {
                            String name = jp.getCurrentName();
                            jp.nextToken();
                            // The uid is taken only when success is already 1, so "success" must
                            // come before "postResults" in the reply or the uid is ignored.
                            if (name.equals("uid") && (success == 1))
                            {
                                // Captures the previously stored attendee uid before it is
                                // overwritten below; the row lookup after parsing uses this old
                                // uid.
                                uid = AttendeeApp.getAttendeeUid();

                                String profUid = jp.getText();
                                // The connection list is refreshed when a known uid is replaced by
                                // a different one, or when there was no uid and the stored token
                                // is "-1". For example, stored "A" and server "B" triggers a
                                // refresh, but stored "A" and server "A" does not.
                                if((!TextUtils.isEmpty(AttendeeApp.getAttendeeUid()) && !AttendeeApp.getAttendeeUid().equals(profUid))
                                        ||(TextUtils.isEmpty(AttendeeApp.getAttendeeUid())&&AttendeeApp.readStoredToken().equals("-1")))
                                {
                                    new ConnectionListAction().sendAsync();
                                }

                                // The chat restart flag is set only when an existing, different
                                // uid is replaced; a first-time uid does not set it.
                                if (!TextUtils.isEmpty(AttendeeApp.getAttendeeUid()) && !AttendeeApp.getAttendeeUid().equals(profUid))
                                {
                                    AttendeeApp.setChatRestartFlag(true);
                                }
                                // The server's uid becomes the app's attendee uid and is also
                                // written into the row.
                                AttendeeApp.setAttendeeUid(profUid);
                                values.put("uid", profUid);
                            }
                        }
                    }
                    else if (field_name.equals("changes"))
                    {
                        // Changes are applied only after a success value of 1; otherwise
                        // skipChildren passes over the whole object so the outer loop resumes at
                        // the next top-level field.
                        if (success == 1)
                        {
                            while (jp.nextToken() != JsonToken.END_OBJECT)
                            {
                                String name = jp.getCurrentName();
                                jp.nextToken();
                                switch(name)
                                {
                                    case "token":
                                        Long.toString(jp.getLongValue());
                                        break;
                                    case "firstName":
                                        first_name = jp.getText();
                                        break;
                                    case "lastName":
                                        last_name = jp.getText();
                                        break;
                                    case "photoURL":
                                        photoUrl = jp.getText();
                                        break;
                                    case "title":
                                        title = jp.getText();
                                        break;
                                    case "bio":
                                        profile_text = jp.getText();
                                        break;
                                    case "alias":
                                        alias = jp.getText();
                                        break;
                                    case "optInFlag":
                                        optInFlag = jp.getBooleanValue();
                                        break;
                                    case "FacebookUsername":
                                        facebook_username = jp.getText();
                                        break;
                                    case "twitter":
                                        twitter_username = jp.getText();
                                        break;
                                    case "instagram":
                                        instagram_username = jp.getText();
                                        break;
                                    case "ln":
                                        ln_username = jp.getText();
                                        break;
                                    case "email":
                                        email = jp.getText();
                                        break;
                                    case "city":
                                        city = jp.getText();
                                        break;
                                    case "state":
                                        state = jp.getText();
                                        break;
                                    case "company":
                                        company = jp.getText();
                                        break;
                                    case "profileDisabledFlag":
                                        profileDisabledFlag = jp.getBooleanValue();
                                        break;
                                    case "shareContactInfoFlag":
                                        shareContactInfoFlag = jp.getBooleanValue();
                                        break;
                                    default:
                                       break;

                                }
                            }

                            // Only non-empty strings are written, so an empty or absent value in
                            // "changes" keeps the stored column rather than clearing it.
                            if (!TextUtils.isEmpty(first_name))
                            {
                                values.put("name_first", first_name);
                            }

                            if (!TextUtils.isEmpty(last_name))
                            {
                                values.put("name_last", last_name);
                            }


                            if (!TextUtils.isEmpty(title))
                            {
                                values.put("title", title);
                            }

                            if (!TextUtils.isEmpty(profile_text))
                            {
                                values.put("comm_profile_text", profile_text);
                            }

                            if (!TextUtils.isEmpty(alias))
                            {
                                values.put("name_alias", alias);
                            }

                            if (!TextUtils.isEmpty(facebook_username))
                            {
                                values.put("facebook_username", facebook_username);
                            }

                            if (!TextUtils.isEmpty(instagram_username))
                            {
                                values.put("instagram_username", instagram_username);
                            }

                            if (!TextUtils.isEmpty(ln_username))
                            {
                                // The reply key "ln" is stored in the linkedIn_username column.
                                values.put("linkedIn_username", ln_username);
                            }

                            if (!TextUtils.isEmpty(twitter_username))
                            {
                                values.put("twitter_username", twitter_username);
                            }

                            // The flags are written on every successful reply; a flag missing from
                            // "changes" is stored as 0. For example, a reply without optInFlag
                            // resets the stored opt-in to 0.
                            values.put("optInFlag", optInFlag ? 1 : 0);
                            if (!TextUtils.isEmpty(email))
                            {
                                values.put("email", email);
                            }

                            if (!TextUtils.isEmpty(photoUrl))
                            {
                                values.put("comm_photo_url", photoUrl);
                            }
                            if (!TextUtils.isEmpty(state))
                            {
                                values.put("state", state);
                            }
                            if (!TextUtils.isEmpty(city))
                            {
                                values.put("city", city);
                            }
                            if (!TextUtils.isEmpty(company))
                            {
                                values.put("company", company);
                            }
                            values.put("profileDisabledFlag", profileDisabledFlag ? 1 : 0);
                            values.put("shareContactInfoFlag", shareContactInfoFlag ? 1 : 0);
                        }
                        else
                        {
                            jp.skipChildren();
                        }
                    }
                    else if (field_name.equals("error"))
                    {
                        // Error messages are logged only when success is still 0; otherwise the
                        // error object is skipped whole.
                        if (success == 0)
                        {
                            while (jp.nextToken() != JsonToken.END_OBJECT)
                            {
                                // On a FIELD_NAME token, getText returns the field's name, so this
                                // matches the getCurrentName calls elsewhere.
                                String name = jp.getText();
                                jp.nextToken();
                                if (name.equals("message"))
                                {
                                    if (!TextUtils.isEmpty(jp.getText()))
                                    {
                                        Log.e(tag, "ERROR:" + jp.getText());
                                    }
                                }

                            }
                        }
                        else
                        {
                            jp.skipChildren();
                        }
                    }
                }

                // Cleared only when success is 1, so unsent edits stay marked for the next send.
                if (success == 1)
                {
                    // Clearing isDirty here also means values is non-empty whenever success is 1.
                    // With any other success value, neither uid nor changes were added, so values
                    // stays empty.
                    values.put("isDirty", false);
                }

                ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                // The existing row is looked up by the uid captured in postResults; with no such
                // uid, the empty string is the search key.
                Cursor c = queryNonEmpty(AttendeeContract.UserProfileContract.CONTENT_URI, AttendeeContract.UserProfileContract.PROJECTION, "uid=?", new String[] { uid }, null, resolver);

                // An empty result falls back to the current profile, and a null one then falls
                // back to the default profile, the same order buildBody uses.
                if (c == null || c.getCount() == 0)
                {
                    if (c != null)
                    {
                        c.close();
                    }
                    c = AttendeeContract.UserProfileContract.getCurrentUserProfile();
                }

                if (c == null)
                {
                    c = AttendeeContract.UserProfileContract.getDefaultUserProfile();
                }

                // An empty values map adds no operation, so the batch below runs with an empty
                // list.
                if (values.size() == 0)
                {
                    // nothing to write, so the stored row is left as it is
                }
                else if (c != null && c.getCount() > 0 && c.moveToFirst()
                        && !TextUtils.isEmpty(c.getString(c.getColumnIndex("uid"))))
                {
                    // The update is aimed at the found row's own uid, with the sync-adapter flag
                    // added to the URI.
                    operations.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.UserProfileContract.buildUidUri(c.getString(c.getColumnIndex("uid"))))).withValues(values).build());
                }
                else
                {
                    // When no row with a uid was found, the target is the app's attendee uid,
                    // which already holds the server's uid if postResults supplied one.
                    operations.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.UserProfileContract.buildUidUri(AttendeeApp.getAttendeeUid()))).withValues(values).build());
                }

                try
                {
                    // The cursor is closed before the batch runs, since only the uid was needed
                    // from it.
                    if (c != null)
                    {
                        c.close();
                    }

                    // A failed batch is only printed, so the local row keeps its old values,
                    // including isDirty when success was 1.
                    resolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                }
                catch(RemoteException | OperationApplicationException e)
                {
                    e.printStackTrace();
                }
                operations.clear();
            }
            catch(IOException e)
            {
                // an unreadable response is dropped; the stream is closed below
            }
            finally
            {
                try
                {
                    // This closes the stream after parsing, whether the parse succeeded or failed.
                    stream.close();
                    responseHolder.stream.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Reached after a null stream and after a parse or batch failure as well, so markSuccess
        // runs whether or not anything was written.
        markSuccess();
    }

    @Override
    public void sendAsync()
    {
        // The body is rebuilt at each send so it reflects the row as it is at that moment.
        buildBody();
        super.sendAsync();
    }

    @Override
    public void sendSync()
    {
        // The synchronous path builds the body the same way before sending.
        buildBody();
        super.sendSync();
    }
}
