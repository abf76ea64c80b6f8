/*
 * Asks the server whether express bar codes are on for this event and user token, then stores the
 * answer and announces it. onResult streams the JSON object; for the exprsBarCode key it sets the
 * flag in AttendeeApp and sends the local broadcast EXPRESS_BARCODE_CHECK so listeners can read it
 * again. Other keys are ignored, and parse errors are swallowed.
 */
package com.dranovio.attendee.sync2;

import android.content.Intent;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;

public final class ExpressBarCodeWebAction extends WebServiceBase {

    public ExpressBarCodeWebAction() {
        action = "ExpressBarCode.jsp";
        String eventId = ServerConfig.getInstance().eventId;
        queryParams.put("eventId", eventId);
        queryParams.put("token", AttendeeApp.getToken());
        parseJson = false;
    }

    @Override
    public void onResult(Object holder) {
        InputStream inputStream = ((JsonWebServiceDao.ResponseHolder) holder).stream;
        if (inputStream != null) {
            com.fasterxml.jackson.core.JsonFactory jf = LocalDataStore.newInstance().getCache();
            try {
                com.fasterxml.jackson.core.JsonParser jp = jf.createParser(inputStream);
                if (jp.nextToken() != com.fasterxml.jackson.core.JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }
                while (jp.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                    String attr = jp.getCurrentName();
                    jp.nextToken();
                    if(attr.equals("exprsBarCode")) {
                        // Boolean.valueOf gives true only for the text "true" in any letter case;
                        // any other text, such as "1" or "yes", turns the feature off.
                        AttendeeApp.setExpressBarCodeEnabled(Boolean.valueOf(jp.getText()));
                        final Intent localIntent = new Intent("com.dranovio.attendee.EXPRESS_BARCODE_CHECK");
                        AttendeeApp.sendLocalBroadcast(localIntent);
                    }
                }
            } catch (IOException ignored) {
            }finally {
                // The stream is closed whether parsing succeeded or failed.
                try {
                    inputStream.close();
                    ((JsonWebServiceDao.ResponseHolder) holder).stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
