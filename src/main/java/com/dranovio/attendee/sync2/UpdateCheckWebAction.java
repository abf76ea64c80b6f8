/*
 * Checks whether a newer build of the app has been published for the configured event. The
 * constructor aims the request at a properties file under the server config's update URL and
 * switches off JSON parsing, so onResult gets the raw response stream. onResult loads that stream
 * as Java properties and reads the "<eventId>_version" entry. It compares that entry as a float
 * with the app's own version_number string resource and sends a local broadcast when the server's
 * value is higher.
 */
package com.dranovio.attendee.sync2;

import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.model2.JsonWebServiceDao;
import com.dranovio.csattendee.e685a.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

public final class UpdateCheckWebAction extends WebServiceBase
{
    /**
     * Set from the response's failed flag on each onResult call; a failed response stops
     * processing before any parsing.
     */
    private boolean cancelled;
    public UpdateCheckWebAction()
    {
        super();

        URL baseUrl = ServerConfig.getInstance().updateUrl;

        // With no update URL or an empty host, baseUri and action are left unset.
        if(baseUrl != null)
        {
            String baseHost = baseUrl.getHost();
            if(baseHost != null && !baseHost.equals(""))
            {
                try
                {
                    // If toURI throws, action is never assigned either, so both stay as the base
                    // class left them.
                    baseUri = baseUrl.toURI();
                    action = "versionTrack.properties";
                }
                catch(URISyntaxException e)
                {
                    e.printStackTrace();
                }
            }
        }

        parseJson = false;
    }

    @Override
    public void onResult(Object result)
    {
        JsonWebServiceDao.ResponseHolder responseHolder = (JsonWebServiceDao.ResponseHolder) result;
        InputStream stream = responseHolder.stream;
        cancelled = responseHolder.failed;

        // Returning here skips the finally block below, so a null or failed stream is not closed
        // by this method.
        if (cancelled || stream == null)
        {
            return;
        }

        Properties properties = new Properties();

        try
        {
            properties.load(stream);
            Resources res = AttendeeApp.getAppContext().getResources();
            // A version_number resource that is not a plain number throws NumberFormatException,
            // which is caught below, so no broadcast is sent.
            float currentVersion = Float.parseFloat(res.getString(R.string.version_number));

            String eventId = ServerConfig.getInstance().eventId;

            // With no event id or no matching entry, serverVersion stays 0 and can only exceed a
            // negative current version.
            float serverVersion = 0;

            if (!TextUtils.isEmpty(eventId))
            {
                String serverVer = properties.getProperty(eventId + "_version");

                if (!TextUtils.isEmpty(serverVer))
                {
                    serverVersion = Float.parseFloat(properties.getProperty(eventId + "_version"));
                }
            }
            Log.d("UpdateCheckWebAction","ServerVersion : "+serverVersion+"  --- CurrentVersion :"+currentVersion);

            // Versions compare as floats, not segment by segment: server "2.1" against current
            // "2.0" broadcasts, but "2.10" parses to 2.1 and against "2.9" does not.
            if (serverVersion > currentVersion)
            {
                Intent intent = new Intent("com.dranovio.attendee.APPLICATION_UPDATED_NEEDED");
                AttendeeApp.sendLocalBroadcast(intent);
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
            Log.e("UpdateCheckWebAction", e.getMessage());
        }
        catch(NumberFormatException e)
        {
            Log.e("UpdateCheckWebAction", "Unreadable version number: " + e);
        }
        finally
        {
            try
            {
                stream.close();
                responseHolder.stream.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
