/*
 * Requests the show's settings and writes them into the content provider, both as the show row for
 * the current event id and as featured-content rows. onResult streams the JSON response with
 * Jackson. Most top-level fields are mapped onto column names in a single ContentValues.
 * "featuredContent" adds and deletes are applied as their own batch as soon as that field ends.
 * After the object closes, the show row is updated or inserted and observers are notified. Then
 * the start and end dates set the pending-sync flag, and may start a beacon upload, before the
 * dashboard is loaded for users without an attendee uid. setToken adds the token query parameter
 * for the request.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.DashboardManager;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.TimeUtils;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.provider.AttendeeContract.FeaturedContentContract;
import com.dranovio.attendee.provider.AttendeeContract.ShowContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao.ResponseHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ShowInfoAction extends WebServiceBase {

    /**
     * -1 means the date was not in the response; both must be set for the show to count as
     * running.
     */
    long showStartDate = -1;
    long showEndDate = -1;
    /**
     * Holds the single show-row operation; cleared after it is applied.
     */
    ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
    /**
     * Filled while "featuredContent" is read, then applied and cleared when that field ends.
     */
    ArrayList<ContentProviderOperation> featuredOperations = new ArrayList<>();

    /**
     * Taken from the application context and used for lookups, batches and change notifications.
     */
    private final ContentResolver contentResolver;

    public ShowInfoAction() {
        contentResolver = AttendeeApp.getAppContext().getContentResolver();

        action = "showInfo.jsp";
        setLastUpdateId(loadLastUpdateId());
        parseJson = false;
    }

    @Override
    public final void onResult(Object v) {
        // A null result ends handling with nothing written.
        if (v == null) {
            return;
        }

        if (((ResponseHolder) v).stream != null) {
            final InputStream is = ((ResponseHolder) v).stream;
            if (is != null) {
                // The Jackson factory comes from LocalDataStore.getCache.
                JsonFactory api = LocalDataStore.newInstance().getCache();
                try {
                    JsonParser jp = api.createParser(is);
                    // Any other start throws, and the generic handler below swallows it, so
                    // nothing is written.
                    if (jp.nextToken() != JsonToken.START_OBJECT) {
                        throw new IOException("Expected data to start with an Object");
                    }

                    ContentValues values = new ContentValues();
                    // Every show column read below goes into this one ContentValues, keyed by the
                    // current event id.
                    values.put("uid", ServerConfig.getInstance().eventId);

                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        String field = jp.getCurrentName();
                        // After this call the parser sits on the field's value: a scalar, or the
                        // start of an array or object.
                        jp.nextToken();
                        switch(field){
                            case "showCodes":
                                // Walks the array until its end or the first element that is not
                                // an object; each entry overwrites showCode and its description,
                                // so with codes A then B the row keeps B.
                                while(jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                    while(jp.nextToken() != JsonToken.END_OBJECT) {
                                        String n = jp.getCurrentName();
                                        jp.nextToken();
                                        if (n.equals("code")) {
                                            values.put("showCode", jp.getText());
                                        }
                                        else if (n.equals("description")) {
                                            values.put("show_code_description", jp.getText());
                                        }
                                    }
                                }
                                break;

                            case "end_date":
                                // Converted with TimeUtils.toCentralTime and kept in the field for
                                // the running-show check below.
                                showEndDate = TimeUtils.toCentralTime(jp.getLongValue());
                                values.put("showEndDate", showEndDate);
                                break;

                            case "featuredContent":
                                // The value is an object whose "adds" and "deletes" members are
                                // arrays.
                                while(jp.nextToken() != JsonToken.END_OBJECT){
                                    String n = jp.getCurrentName();
                                    jp.nextToken();
                                    if(n.equals("adds")){
                                        while(jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT){
                                            ContentValues addValues = new ContentValues();
                                            // Stays empty when an entry has no "uid" key; that
                                            // value is then used for the lookup and the update
                                            // URI.
                                            String uid = "";
                                            while(jp.nextToken() != JsonToken.END_OBJECT){
                                                String add = jp.getCurrentName();
                                                jp.nextToken();
                                                // Only the listed keys are copied; other keys of an
                                                // entry are passed over.
                                                switch(add){
                                                    case "uid":
                                                        uid = jp.getText();
                                                        addValues.put("uid", uid);
                                                        break;

                                                    case "title":
                                                        addValues.put("title", jp.getText());
                                                        break;

                                                    case "type":
                                                        addValues.put("type", jp.getText());
                                                        break;

                                                    case "sequence":
                                                        addValues.put("sequence", jp.getIntValue());
                                                        break;

                                                    case "duration":
                                                        addValues.put("duration", jp.getIntValue());
                                                        break;

                                                    case "htmlText":
                                                        addValues.put("htmlText", jp.getText());
                                                        break;

                                                    case "image":
                                                        addValues.put("image", jp.getText());
                                                        break;

                                                    case "url":
                                                        addValues.put("url", jp.getText());
                                                        break;
                                                }
                                            }

                                            // An existing row with this uid is updated through its
                                            // own URI; otherwise a new row is inserted. Both URIs
                                            // carry appendSyncAdapterFlag.
                                            boolean existed = existsByColumn(uid, "uid", FeaturedContentContract.CONTENT_URI, FeaturedContentContract.PROJECTION, contentResolver);
                                            if(existed){
                                                featuredOperations.add(
                                                        ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(
                                                                FeaturedContentContract.buildFeaturedUri(uid))).withValues(addValues).build());
                                            }
                                            else{
                                                featuredOperations.add(
                                                        ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(
                                                                FeaturedContentContract.CONTENT_URI)).withValues(addValues).build());
                                            }
                                        }
                                    }
                                    else if(n.equals("deletes")){
                                        // Each element's text is a uid; its delete URI is
                                        // CONTENT_URI with that uid appended, without
                                        // appendSyncAdapterFlag.
                                        while(jp.nextToken() != JsonToken.END_ARRAY){
                                            Uri featuredUri = FeaturedContentContract.CONTENT_URI.buildUpon().appendPath(jp.getText()).build();
                                            featuredOperations.add(
                                                    ContentProviderOperation.newDelete(featuredUri).build());
                                        }
                                    }
                                }
                                // The first argument to applyBatch is the provider authority. A
                                // failure here throws RemoteException or
                                // OperationApplicationException, which ends the parse and skips
                                // the show-row write.
                                contentResolver.applyBatch("com.dranovio.csattendee.e685a", featuredOperations);
                                // Cleared so a later featuredContent field does not apply these
                                // operations again.
                                featuredOperations.clear();
                                // The third argument false asks for no network sync with the
                                // notification.
                                contentResolver.notifyChange(FeaturedContentContract.CONTENT_URI, null, false);
                                break;

                            case "aboutShow":
                                // counts the fields read; with none, the description and URL are cleared
                                int cnt = 0;
                                while(jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT){
                                    while(jp.nextToken() != JsonToken.END_OBJECT){
                                        String coord = jp.getCurrentName();
                                        jp.nextToken();
                                        cnt++;

                                        if(coord.equals("showCode")){
                                            //do nothing
                                        }
                                        else if(coord.equals("description")){
                                            values.put("description", jp.getText());
                                        }
                                        else if(coord.equals("showUrl")){
                                            values.put("showAppUrl", jp.getText());
                                        }
                                    }
                                }
                                if(cnt == 0){
                                    values.put("showAppUrl", "");
                                    values.put("description", "");
                                }
                                break;

                            default:
                                // key starts as the JSON field name; copy says whether the value
                                // goes into the row.
                                boolean copy = false;
                                String key = field;
                                Object value = null;

                                switch (field) {
                                    case "start_date":
                                        // Also kept in showStartDate for the running-show check.
                                        showStartDate = TimeUtils.toCentralTime(jp.getLongValue());
                                        value = showStartDate;
                                        key = "showStartDate";
                                        copy = true;
                                        break;

                                    case "title":
                                        value = jp.getText();
                                        key = "name";
                                        // Logs the show name at error level.
                                        Log.e("ShowInfoWebAction", "Show Name: "+jp.getText());
                                        copy = true;
                                        break;

                                    case "dates":
                                        value = jp.getText();
                                        key = "dateString";
                                        copy = true;
                                        break;

                                    case "timeZone":
                                        //do nothing
                                        break;

                                    case "newProductShowcaseEnabled":
                                        value = jp.getBooleanValue();
                                        key = "isNPSEnabled";
                                        copy = true;
                                        break;

                                    case "gamificationSuccessThreshold":
                                        value = jp.getIntValue();
                                        key = "gamificationSuccessThreshold";
                                        copy = true;
                                        break;

                                    case "beaconsEnabled":
                                        value = jp.getBooleanValue();
                                        key = "isBeaconsEnabled";
                                        copy = true;
                                        break;

                                    case "shouldPrependSessionUid":
                                        value = jp.getBooleanValue();
                                        key = "shouldPrependSessionUid";
                                        copy = true;
                                        break;

                                    case "videosEnabled":
                                        value = jp.getBooleanValue();
                                        key = "isVideoEnabled";
                                        copy = true;
                                        break;

                                    case "appointmentsEnabled":
                                        value = jp.getBooleanValue();
                                        key = "isAppointmentsEnabled";
                                        copy = true;
                                        break;

                                    case "appt_start_date":
                                        key = "appointmentStartDate";
                                        value = TimeUtils.toCentralTime(jp.getLongValue());
                                        copy = true;
                                        break;

                                    case "appt_end_date":
                                        key = "appointmentEndDate";
                                        value = TimeUtils.toCentralTime(jp.getLongValue());
                                        copy = true;
                                        break;

                                    case "listAllRegistrants":
                                        value = jp.getBooleanValue();
                                        key = "listAllRegistrants";
                                        copy = true;
                                        break;

                                    case "myAgenda":
                                        value = jp.getBooleanValue();
                                        key = "isMyScheduleEnabled";
                                        copy = true;
                                        break;

                                    case "friendRequestLimit":
                                        value = jp.getIntValue();
                                        key = "friendRequestLimit";
                                        copy = true;
                                        break;

                                    case "sessionDetailsEnabled":
                                        value = jp.getBooleanValue();
                                        key = "isSessionDetailsEnabled";
                                        copy = true;
                                        break;

                                    case "location":
                                        value = jp.getText();
                                        key = "location";
                                        copy = true;
                                        break;

                                    case "exhibitorMatch":
                                        value = jp.getBooleanValue();
                                        key = "isExhibitorMatchingEnabled";
                                        copy = true;
                                        break;

                                    case "exhibitorSearch":
                                        value = jp.getBooleanValue();
                                        key = "isExhibitorSearchingEnabled";
                                        copy = true;
                                        break;

                                    case "contactMeEnabled":
                                        value = jp.getBooleanValue();
                                        key = "isContactMEEnabled";
                                        copy = true;
                                        break;

                                    case "myExhibitorsEnabled":
                                        value = jp.getBooleanValue();
                                        key = "isMyExhibitorsEnabled";
                                        copy = true;
                                        break;

                                    case "literatureEnabled":
                                        value = jp.getBooleanValue();
                                        key = "isLiteratureEnabled";
                                        copy = true;
                                        break;

                                    case "scheduleExportEnabled":
                                        value = jp.getBooleanValue();
                                        key = "isScheduleExportEnabled";
                                        copy = true;
                                        break;

                                    case "regListDownloadInterval":
                                        value = jp.getLongValue();
                                        key = "regListDownloadInterval";
                                        copy = true;
                                        break;

                                    case "sessionRankingEnabled":
                                        value = jp.getBooleanValue();
                                        key = "isSessionRankingEnabled";
                                        copy = true;
                                        break;

                                    case "speakerRankingEnabled":
                                        value = jp.getBooleanValue();
                                        key = "isSpeakerRankingEnabled";
                                        copy = true;
                                        break;

                                    case "pressReleaseEnabled":
                                        value = jp.getBooleanValue();
                                        key = "isPressReleaseEnabled";
                                        copy = true;
                                        break;

                                    case "speakerDetailsEnabled":
                                        value = jp.getBooleanValue();
                                        key = "isSpeakerDetailsEnabled";
                                        copy = true;
                                        break;

                                    case "webpEnabled":
                                        // Goes straight to AttendeeApp and not into the show row.
                                        AttendeeApp.setWebpEnabled(jp.getBooleanValue());
                                        break;

                                    case "sessionPurchaseEnabled":
                                        value = jp.getBooleanValue();
                                        key = "sessionPurchaseEnabled";
                                        copy = true;
                                        break;

                                    default:
                                        break;
                                }
                                // The boxed type picks the ContentValues.put overload: Long,
                                // Integer, String, or otherwise a boolean.
                                if (copy) {
                                    if (value instanceof Long) {
                                        values.put(key, (long)value);
                                    } else if (value instanceof Integer) {
                                        values.put(key, (int) value);
                                    } else if (value instanceof String) {
                                        values.put(key, (String) value);
                                    } else {
                                        values.put(key, (boolean) value);
                                    }
                                }
                                break;
                        }
                    }

                    // Whether a row with uid equal to the event id exists decides between update
                    // and insert.
                    boolean existed = existsByColumn(ServerConfig.getInstance().eventId, "uid", ShowContract.CONTENT_URI, ShowContract.PROJECTION, contentResolver);
                    if(existed){
                        pendingOperations.add(
                                ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(
                                        ShowContract.buildUidUri(ServerConfig.getInstance().eventId))).withValues(values).build());
                    }
                    else{
                        Log.e("ShowInfoWebAction", "__Yes inserted");
                        pendingOperations.add(
                                ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(
                                        ShowContract.CONTENT_URI)).withValues(values).build());
                    }

                    if (pendingOperations.size() > 0) {
                        try {
                            // Batch failures are only logged; the list is still cleared and
                            // observers notified.
                            contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                        } catch (RemoteException | OperationApplicationException e) {
                            e.printStackTrace();
                        }
                        pendingOperations.clear();
                        contentResolver.notifyChange(
                                ShowContract.CONTENT_URI,
                                null,
                                false);
                    }

                    Log.e("ShowInfoWebAction", "Values: "+values.toString());

                    Log.d("ShowInfoWebAction", "Current Date:"+System.currentTimeMillis()+"|showStart:"+showStartDate+"   "+(showStartDate != -1 && System.currentTimeMillis() > showStartDate && showEndDate !=-1 && System.currentTimeMillis() <=showEndDate));
                    // With start 1000, end 2000: now 1500 or now 2000 sets pending sync to true,
                    // while now 1000 sets it to false because the start is exclusive; a missing
                    // date also sets false.
                    if(showStartDate != -1 && System.currentTimeMillis() > showStartDate && showEndDate !=-1 && System.currentTimeMillis() <=showEndDate){

                        // With beacons enabled, the show dates are broadcast and a BeaconWebAction
                        // is started asynchronously.
                        if(AttendeeApp.isBeaconsEnabled()) {
                            AttendeeApp.broadcastShowDates(showStartDate, showEndDate);
                            new BeaconWebAction().sendAsync();
                        }
                        AttendeeApp.setPendingSync(true);
                    }
                    else{
                        AttendeeApp.setPendingSync(false);
                    }

                    // Runs when the attendee uid is null or empty.
                    if(TextUtils.isEmpty(AttendeeApp.getAttendeeUid())){
                        DashboardManager.getInstance().load();
                    }

                } catch (RemoteException | OperationApplicationException e) {
                    // Provider failures from either batch path that are not caught inside land
                    // here and are only logged.
                    e.printStackTrace();
                } catch (Exception e) {
                    // unreadable show info is ignored
                } finally {
                    try {
                        // Runs on every path, so the response stream is closed even after a parse
                        // error.
                        is.close();
                        ((ResponseHolder) v).stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Puts the token query parameter, since the constructor sets none.
     */
    public final void setToken(String token) {
        queryParams.put("token", token);
    }

}
