/*
 * Uploads the mine flag of dirty products to the npsFlags.jsp action and writes the server's
 * confirmation back to the product table. When a show code is configured, only products with that
 * code are sent. buildBody always puts a "changes" list into bodyParams, so the size check in
 * sendAsync and sendSync always passes. That list holds one object with myProducts, showCode and
 * eventId only when dirty rows exist. onResult streams the reply and turns entries under "changes"
 * and "postResults" into whole-row updates that clear dirty. It applies all of them in one batch
 * after the top-level object ends, then notifies product observers.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.provider.AttendeeContract.ProductColumns;
import com.dranovio.attendee.provider.AttendeeContract.ProductContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProductFlagsSync extends LoginAction{

    /**
     * Updates gathered from the whole reply, applied together once parsing finishes and then
     * cleared.
     */
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    private final ContentResolver resolver;

    public ProductFlagsSync() {
        this.action = "npsFlags.jsp";
        resolver = AttendeeApp.getAppContext().getContentResolver();
        parseJson = false;
    }
//  {
//      "changes": [{
//          "showCode": "1",
//          "eventId": "76",
//          "myProducts":[
//          {
//              "uid": "1",
//              "mine":1
//          },
//          {
//              "uid": "2",
//              "mine":0
//          }
//          ]
//      }]
//  }


    private void buildBody() {
        // The outer "changes" list is put unconditionally, so an empty list is sent when no
        // product is dirty.
        Map<String, Object> jsonKeyValues = new HashMap<>();
        List<Map<String, Object>> jsonValues = new ArrayList<>();

        Map<String, Object> jsonNestedKeyValue = new HashMap<>();

        // With a showCode the selection becomes, for example, "dirty=1 AND showCode='1'". Without
        // one, dirty products of every show are sent.
        String showCodeClause = ServerConfig.getInstance().showCodes;

        if (!TextUtils.isEmpty(showCodeClause)) {
            // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so
            // a'b becomes 'a''b'.
            showCodeClause = " AND showCode=" + DatabaseUtils.sqlEscapeString(showCodeClause);
        } else {
            showCodeClause = "";
        }
        Cursor cursor = queryNonEmpty(ProductContract.CONTENT_URI, ProductContract.PROJECTION, "dirty=1" + showCodeClause, new String[]{}, null, resolver);

        if (cursor != null){
            int size = cursor.getCount();
            if (size > 0) {
                List<Map<String, Object>> myProducts = new ArrayList<>();


                for (int i = 0; i < size; i++) {
                    if (!cursor.moveToPosition(i)) {
                        continue;
                    }

                    Map<String, Object> jsonNestedValues = new HashMap<>();
                    jsonNestedValues.put("uid", cursor.getString(cursor.getColumnIndex("uid")));
                    // mine is read as an int and sent as stored, for example 1 or 0 as in the
                    // sample above.
                    jsonNestedValues.put("mine", cursor.getInt(cursor.getColumnIndex("mine")));

                    myProducts.add(jsonNestedValues);
                }
                jsonNestedKeyValue.put("myProducts", myProducts);
            }
            // showCode falls back to "" when showCodes is null. The nested object is added only
            // when products were found.
            if (size > 0) {
                jsonNestedKeyValue.put("showCode", ServerConfig.getInstance().showCodes!=null ? ServerConfig.getInstance().showCodes : "");
                jsonNestedKeyValue.put("eventId", ServerConfig.getInstance().eventId);
                jsonValues.add(jsonNestedKeyValue);
            }

            cursor.close();

        }

        jsonKeyValues.put("changes", jsonValues);

        Log.e("Product", "set flagss*****" + jsonKeyValues.toString());
        this.bodyParams = jsonKeyValues;

    }

    @Override
    public final void sendAsync() {
        buildBody();
        if (bodyParams.size()>0){
            super.sendAsync();
        }
    }

    @Override
    public final void sendSync() {
        buildBody();
        if (bodyParams.size()>0){
            super.sendSync();
        }
    }

    @Override
    public final void onResult(Object o) {
        InputStream stream = ((JsonWebServiceDao.ResponseHolder)o).stream;
        if (stream != null) {


            JsonFactory cache = LocalDataStore.newInstance().getCache();

            try {
                JsonParser jn = cache.createParser(stream);
                String fieldname;
                if (jn.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }
                // productUid keeps the last uid read across entries. It is only used together with
                // a contentValues built from the same entry.
                String productUid = "";
                while (jn.nextToken() != JsonToken.END_OBJECT) {
                    fieldname = jn.getCurrentName();
                    jn.nextToken();  // move to value, or START_OBJECT/START_ARRAY
                    //{"changes":[{"myProducts":[{"uid":"11","mine":1},{"uid":"77","mine":0}],"showCode":"1","eventId":"4"}]}
                    if (fieldname.equals("changes")) { //array

                        // Each object in the array is walked field by field, and the loop also
                        // stops at the first element that is not an object.
                        while(jn.nextToken() != JsonToken.END_ARRAY && jn.getCurrentToken() == JsonToken.START_OBJECT) {
                            //{"myProducts":[{"uid":"11","mine":1},{"uid":"77","mine":0}],"showCode":"1","eventId":"4"}
                            while (jn.nextToken() != JsonToken.END_OBJECT){
                                //myProducts or showCode
                                String subChildId = jn.getCurrentName();
                                jn.nextToken();
                                // The eventId and showCode values are skipped. Only myProducts
                                // leads to updates.
                                if (subChildId.equals("eventId")){

                                }else if (subChildId.equals("showCode")){

                                }else if (subChildId.equals("myProducts")){
                                    //array
                                    //{"uid":"11","mine":1},{"uid":"77","mine":0}
                                    while (jn.nextToken() != JsonToken.END_ARRAY && jn.getCurrentToken() == JsonToken.START_OBJECT) {
                                        //{"uid":"11","mine":1},{"uid":"77","mine":0}
                                        ContentValues contentValues = null;
                                        // mine may arrive before or after uid. If it comes first
                                        // it is held here and applied once the row is loaded. If
                                        // it comes later it is written straight into
                                        // contentValues.
                                        Boolean mine = null;

                                        while (jn.nextToken() != JsonToken.END_OBJECT) {
                                            String productData = jn.getCurrentName();
                                            // uid and mine
                                            jn.nextToken();
                                            if (productData.equals("uid")){

                                                productUid = jn.getText();

                                                // The product row is loaded in full and copied into
                                                // contentValues. The update therefore rewrites every
                                                // projected column with its current value plus the
                                                // new mine and dirty.
                                                Cursor cursor = queryByColumn(productUid, "uid", ProductContract.CONTENT_URI, ProductColumns.PROJECTION, resolver);

                                                if (cursor!=null && cursor.getCount()>0){

                                                    contentValues = new ContentValues();

                                                    cursor.moveToFirst();
                                                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                                                    // dirty is set to false only once mine is known. An
                                                    // entry with a uid but no mine still adds an update
                                                    // carrying the row's own values.
                                                    if (mine!=null){
                                                        contentValues.put("mine", mine);
                                                        contentValues.put("dirty", false);
                                                    }
                                                }
                                                if (cursor!=null){
                                                    cursor.close();
                                                }

                                            }else if (productData.equals("mine")){

                                                if (contentValues!=null){
                                                    // getValueAsBoolean maps a number to true when it is
                                                    // non-zero and false for 0, so "mine":1 gives true.
                                                    contentValues.put("mine", jn.getValueAsBoolean());
                                                    contentValues.put("dirty", false);
                                                }else {
                                                    mine = jn.getValueAsBoolean();
                                                }
                                            }
                                            Log.e("Product", "*************setResultsData***" + productUid);

                                        }

                                        // A uid with no local product leaves contentValues null,
                                        // so that entry adds no update.
                                        if (!TextUtils.isEmpty(productUid) && contentValues != null){
                                            operations.add(ContentProviderOperation.newUpdate(ProductContract.buildUidPathUri(productUid))
                                                    .withValues(contentValues)
                                                    .build());
                                        }

                                    }

                                }
                            }

                        }
                    } else if (fieldname.equals("postResults")){

                        // postResults uses the same wrapper objects, but its myProducts array
                        // holds bare uid strings instead of objects.
                        while(jn.nextToken() != JsonToken.END_ARRAY && jn.getCurrentToken() == JsonToken.START_OBJECT) {
                            //{"myProducts":[{"uid":"11","mine":1},{"uid":"77","mine":0}],"showCode":"1","eventId":"4"}
                            while (jn.nextToken() != JsonToken.END_OBJECT){
                                //myProducts or showCode
                                String subChildId = jn.getCurrentName();
                                jn.nextToken();
                                if (subChildId.equals("eventId")){

                                }else if (subChildId.equals("showCode")){

                                }else if (subChildId.equals("myProducts")){
                                    //array
                                    while (jn.nextToken() != JsonToken.END_ARRAY) {

                                        ContentValues contentValues = null;

                                        // Each string is taken as a uid. Its row is copied and
                                        // marked dirty=false without changing mine.
                                        productUid = jn.getText();

                                        Cursor cursor = queryByColumn(productUid, "uid", ProductContract.CONTENT_URI, ProductColumns.PROJECTION, resolver);

                                        if (cursor!=null && cursor.getCount()>0){

                                            contentValues = new ContentValues();

                                            cursor.moveToFirst();
                                            DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                                            contentValues.put("dirty", false);
                                        }
                                        if (cursor!=null){
                                            cursor.close();
                                        }
                                        if (!TextUtils.isEmpty(productUid) && contentValues != null){
                                            operations.add(ContentProviderOperation.newUpdate(ProductContract.buildUidPathUri(productUid))
                                                            .withValues(contentValues)
                                                    .build());
                                        }



                                        }

                                }
                            }

                        }
                    } else if (fieldname.equals("error")) {
                        // Error entries are consumed token by token, and nothing is logged or
                        // updated.
                        while (jn.nextToken() != JsonToken.END_ARRAY && jn.getCurrentToken() == JsonToken.START_OBJECT) {
                            while (jn.nextToken() != JsonToken.END_OBJECT) {
                                // skip the tokens of the error entry
                            }
                        }
                    }
                }

                // The batch runs only after the whole top-level object is read, so no update is
                // written when parsing fails partway.
                if (operations.size()>0){
                    try {
                        resolver.applyBatch(
                                "com.dranovio.csattendee.e685a",
                                operations);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                    }
                    // The list is cleared even when applyBatch fails. Rows left dirty are picked
                    // up again by the next buildBody.
                    operations.clear();


                    resolver.notifyChange(ProductContract.CONTENT_URI, null, false);
                }

            } catch (IOException e) {
                // unreadable response; the stream is closed below
            } finally {
                // The stream is closed whether or not parsing succeeded.
                try {
                    stream.close();
                    ((JsonWebServiceDao.ResponseHolder)o).stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
