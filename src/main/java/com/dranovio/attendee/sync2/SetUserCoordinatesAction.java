/*
 * Uploads the coordinates kept in LocalDataStore to the server, then clears from the store the
 * ones the server confirms. sendAsync and sendSync each call buildBody first, which loads the
 * stored list into userCoordinates and fills bodyParams; when nothing is stored, no request is
 * sent. onResult reads the response as one JSON object. If "updateCount" equals the number of
 * coordinates sent, it empties the store and puts back any entries added since the body was built.
 * userCoordinates is shared between buildBody and onResult, so a build must come before the result
 * is handled.
 */
package com.dranovio.attendee.sync2;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AppConstants;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.GimbalManager;
import com.dranovio.attendee.model.Coordinate;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao.ResponseHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetUserCoordinatesAction extends WebServiceBase {
    /**
     * Coordinates put in the last body; onResult compares their count with updateCount and uses it
     * as the index where newer stored entries begin.
     */
    List<Coordinate> userCoordinates;

    public SetUserCoordinatesAction() {
        action = "setUserCoordinates.jsp";
        // A logged-out user is sent the token "-1".
        queryParams.put("token", AttendeeApp.isLoggedIn() ? AttendeeApp.getToken() : "-1");
        String deviceId = GimbalManager.getInstance().getDeviceIdentifier();
        queryParams.put("receiverId", deviceId);
        // onResult reads the response stream itself.
        parseJson = false;
    }

    // Builds the request body from the locally stored coordinates.
    private void buildBody() {
        Map<String, Object> params = new HashMap<>();
        userCoordinates = LocalDataStore.newInstance().loadCoordinates();
        // A null or empty store leaves params empty, and both send methods then skip the request.
        if (userCoordinates != null && userCoordinates.size() > 0) {
            List<Map<String, Object>> c = new ArrayList<>(userCoordinates.size());
            for (int i = 0; i < userCoordinates.size(); i++) {
                Map<String, Object> coord = new HashMap<>();
                Coordinate coordinate = userCoordinates.get(i);
                coord.put(AppConstants.KEY_LATITUDE, coordinate.latitude);
                coord.put(AppConstants.KEY_LONGITUDE, coordinate.longitude);
                coord.put("trackTime", coordinate.trackTime);
                c.add(coord);
            }
            params.put("UserCoordinates", c);
        }
        // Assigned even when empty, so a body from an earlier build never carries over.
        bodyParams = params;
    }

    @Override
    public final void onResult(Object v) {
        ResponseHolder holder = (ResponseHolder) v;
        InputStream is = holder.stream;
        if (is != null) {
            JsonFactory api = LocalDataStore.newInstance().getCache();

            try {
                JsonParser jp = api.createParser(is);
                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }

                // Starts at 1, so updateCount is still acted on when "success" is missing or comes
                // after it; only a different success value read earlier blocks the cleanup.
                int success = 1;
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String field = jp.getCurrentName();
                    // Moves from the field name to its value token.
                    jp.nextToken();
                    if (field.equals("success")) {
                        success = jp.getIntValue();
                    } else if (field.equals("updateCount") && success == 1) {
                        int updateCount = jp.getIntValue();
                        // Only an exact match clears the store: with 5 sent, updateCount 5 clears
                        // them and updateCount 4 keeps all 5.
                        if (updateCount == this.userCoordinates.size()) {
                            // Reloaded before deleting so newer entries survive: with 5 sent and 7
                            // now stored, the entries at indexes 5 and 6 are re-appended.
                            List<Coordinate> stored = LocalDataStore.newInstance().loadCoordinates();
                            LocalDataStore.newInstance().deleteCoordinates();
                            // Coordinates stored while the request was under way follow the sent
                            // ones and are kept for a later send.
                            for (int i = this.userCoordinates.size(); stored != null && i < stored.size(); i++) {
                                LocalDataStore.appendCoordinate(AttendeeApp.getAppContext(), stored.get(i));
                            }
                        }
                    }
                }
            } catch (IOException ioe) {
                // unreadable response: the stored coordinates are kept for the next attempt
                // and the upload is reported as failed.
                statusCode = 1;
            } finally {
                try {
                    is.close();
                    holder.stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void sendAsync() {
        buildBody();
        // With no coordinates, nothing is sent.
        if (bodyParams.size() > 0) {
            super.sendAsync();
        }
    }

    @Override
    public final void sendSync() {
        buildBody();
        if(bodyParams.size()>0) {
            // Logs the outgoing body at error level before the blocking send.
            Log.e(SetUserCoordinatesAction.class.getSimpleName(), "*** post:" + bodyParams);
            super.sendSync();
        }
    }
}
