package com.dranovio.attendee.sync2;

import android.content.Intent;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the express barcode flag, stores it in AttendeeApp and announces the change with a local
 * broadcast.
 */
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
        // Assumes a non-null holder. A null holder throws here.
        InputStream inputStream = ((JsonWebServiceDao.ResponseHolder) holder).stream;
        if (inputStream != null) {
            com.b.a.a.b_2 jf = LocalDataStore.newInstance().getCache();
            try {
                com.b.a.a.g jp = jf.a(inputStream);
                if (jp.a() != com.b.a.a.j.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }
                while (jp.a() != com.b.a.a.j.END_OBJECT) {
                    String attr = jp.e();
                    jp.a();
                    if(attr.equals("exprsBarCode")) {
                        // Boolean.valueOf gives true only for "true" in any case. "TRUE" gives
                        // true, while "yes" or null give false.
                        AttendeeApp.setExpressBarCodeEnabled(Boolean.valueOf(jp.g()));
                        final Intent localIntent = new Intent("com.dranovio.attendee.EXPRESS_BARCODE_CHECK");
                        AttendeeApp.sendLocalBroadcast(localIntent);
                    }
                }
            } catch (IOException ignored) {
            }finally {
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
