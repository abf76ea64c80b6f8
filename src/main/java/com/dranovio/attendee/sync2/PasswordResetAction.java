/*
 * Runs the second password-help request and keeps its outcome for the caller. The query parameter
 * map holds eventId and the server's message, which getEventId and getDescription read back.
 * onResult takes token and resetCode into the app and msg into the message from a success object,
 * or an error description into the message, then posts markSuccess to the main thread. sendAsync
 * runs the request on a pool thread and, when it fails, reports completion to the listener on the
 * main thread instead.
 */
package com.dranovio.attendee.sync2;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;

public final class PasswordResetAction extends WebServiceBase {

    /**
     * Static, shared by every instance; cleared by each new instance and set as soon as onResult
     * starts.
     */
    private static boolean responded;



    public PasswordResetAction() {
        // Starts at 200; sendAsync treats a status of 1 as a failed request.
        this.statusCode = 200;
        this.action = "passwordHelpStep2.jsp";
        responded = false;
        parseJson = false;

    }

    @Override
    public String getEventId() {
        // Reads back what setEventId stored; null until it is called.
        return (String) queryParams.get("eventId");
    }

    /**
     * The message goes into the same query parameter map that getDescription reads.
     */
    private void setMessage(String msg) {
        (queryParams).put("msg", msg);

    }

    @Override
    public void onResult(Object result) {

        // Set first, so it holds even when the stream is null or unreadable.
        responded = true;

        JsonWebServiceDao.ResponseHolder response = (JsonWebServiceDao.ResponseHolder) result;

        if (response.stream != null) {
            final JsonFactory cache = LocalDataStore.newInstance().getCache();

            try { // parse the returned file
                final JsonParser jp = cache.createParser(response.stream);

                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken(); // move to value

                    // Only token, resetCode and msg are taken from the success object; other keys
                    // are read past.
                    if (fieldName.equals("success")) {
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            String sub = jp.getCurrentName();
                            jp.nextToken(); // move to value
                            if (sub.equals("token")) {
                                AttendeeApp.setToken(jp.getText());
                            } else if (sub.equals("resetCode")) {
                                AttendeeApp.setResetCode(jp.getText());
                            } else if (sub.equals("msg")) {
                                setMessage(jp.getText());
                            }
                        }

                    } else if (fieldName.equals("error")) {
                        // From an error object only the description is kept, as the message.
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            String sub = jp.getCurrentName();
                            jp.nextToken(); // move to value

                            if (sub.equals("description")) {
                                setMessage(jp.getText());
                            }
                        }
                    }


                }

            } catch (IOException e) {
                // an unreadable response is dropped
            } finally {

                try {
                    response.stream.close();
                    response.stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
        // The login screen reads the stored reset code or the message on its own thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Posted after parsing whatever its outcome, so a 200 answer always reaches
                // markSuccess on the main thread.
                markSuccess();
            }
        });

    }

    /**
     * Returns the success msg or the error description from the last response, or null if neither
     * was read.
     */
    public String getDescription() {
        return (String) queryParams.get("msg");

    }

    /**
     * Stored in the query parameters so getEventId returns the same value.
     */
    @Override
    public void setEventId(String eventId) {

        (queryParams).put("eventId", eventId);

    }

    /**
     * onResult runs only for a 200 answer, so a failed request (no connection, another status)
     * reports to the listener here, as a failure.
     */
    @Override
    public void sendAsync() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A request that returns false, or leaves statusCode at 1, has statusCode reset to
                // 0 and is reported; a successful one is left to onResult.
                if (!new JsonWebServiceDao().executeRequest(PasswordResetAction.this) || statusCode == 1) {
                    statusCode = 0;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Without a listener the failure is dropped silently.
                            if (listener != null) {
                                listener.onComplete(PasswordResetAction.this);
                            }
                        }
                    });
                }
            }
        });
    }
}
