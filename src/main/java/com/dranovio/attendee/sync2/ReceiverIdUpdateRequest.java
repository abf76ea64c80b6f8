/*
 * Registers this device's receiver identifier for the current token and event with the server, and
 * records the token locally once the server confirms it. buildBody runs before each send, so both
 * sendAsync and sendSync rebuild bodyParams from the current token, the event id and the device
 * identifier. onResult looks for a postResults object and, when its success field is 1, stores the
 * token that was posted. isCurrentUser compares a token against that stored value.
 */
package com.dranovio.attendee.sync2;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.GimbalManager;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class ReceiverIdUpdateRequest extends WebServiceBase {

    public ReceiverIdUpdateRequest() {
        this.action = "receiverIdUpdate.jsp";
        parseJson = false;
    }

    public static boolean isCurrentUser(String forToken){
        // equals is called on the stored value, so a null argument gives false rather than a
        // match.
        return AttendeeApp.getReceiverIdRegisteredForToken().equals(forToken);
    }

    private void buildBody() {
        Map<String, Object> postData = new HashMap<>();
        String token = AttendeeApp.getToken();
        // With no token, "-1" is posted, and on success "-1" is what gets recorded as registered.
        postData.put("token", (token == null ? "-1" : token));
        postData.put("eventId", ServerConfig.getInstance().eventId);
        postData.put("receiverId", GimbalManager.getDeviceIdentifier());
        postData.put("device_platform", "Android");
        bodyParams = postData;
    }

    @Override
    public void onResult(Object result) {
        InputStream streamResult = ((JsonWebServiceDao.ResponseHolder)result).stream;
        if (streamResult != null){
            JsonFactory mapper = LocalDataStore.newInstance().getCache();
            try  {
                JsonParser parser = mapper.createParser(streamResult);
                if (parser.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }

                String currentFieldName;
                JsonToken current;

                while (parser.nextToken() != JsonToken.END_OBJECT){
                    currentFieldName = parser.getCurrentName();
                    current = parser.nextToken();

                    // Only a postResults value that is an object is searched; a postResults value
                    // of any other type is not read.
                    if (currentFieldName.equals("postResults") && current == JsonToken.START_OBJECT){
                        while (parser.nextToken() != JsonToken.END_OBJECT){
                            String innerFieldName = parser.getCurrentName();
                            parser.nextToken();
                            if (innerFieldName.equals("success")){
                                if(parser.getIntValue() == 1){
                                    // This takes the token from bodyParams, so it records the
                                    // value that was actually posted.
                                    AttendeeApp.setReceiverIdRegisteredForToken(bodyParams.get("token").toString());
                                }
                            } else {
                                // Skips nested objects or arrays under other keys so the loop
                                // stays at the postResults level; scalar values need no skipping.
                                parser.skipChildren();
                            }
                        }
                    }
                }
            } catch (IOException ignored) {
            } finally {
                try {
                    streamResult.close();
                    ((JsonWebServiceDao.ResponseHolder)result).stream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void sendAsync() {
        buildBody();
        // the token is left out of the log
        Map<String, Object> loggedData = new HashMap<>(this.bodyParams);
        loggedData.remove("token");
        Log.e("V3", "---Post Data: " + loggedData);
        super.sendAsync();
    }

    @Override
    public void sendSync() {
        // Same body as sendAsync, but without the logging.
        buildBody();
        super.sendSync();
    }
}
