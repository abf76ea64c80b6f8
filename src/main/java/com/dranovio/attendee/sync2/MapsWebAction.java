/*
 * Downloads the map document and rebuilds the local map data from it: pathway points and their
 * links, booths and their corners, exhibitor locations, and the in-memory booth shapes held by
 * BlockDataSource. The constructor points the request at the map endpoint and records the caller's
 * etag. onResult gets the raw response stream and acts only when the server returns a non-empty
 * etag that differs from the one sent. It then wipes the four map tables, clears the saved etag,
 * and stream-parses the JSON with Jackson: one object per map name, plus a locations array. Only a
 * complete parse saves the new etag and enables BlockDataSource; an IOException disables it.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AppConstants;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.provider.AttendeeContract.BoothContract;
import com.dranovio.attendee.provider.AttendeeContract.CornerContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract;
import com.dranovio.attendee.provider.AttendeeContract.PathwayPointContract;
import com.dranovio.attendee.provider.AttendeeContract.PathwayPointXPathwayPointContract;
import com.dranovio.attendee.ui.helpers.BlockDataSource;
import com.dranovio.attendee.ui.helpers.BlockDataSource.BoothShape;
import com.dranovio.attendee.ui.helpers.RoutingManager;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.util.MapPathFinder;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This action retrieves the dynamic map groups and stores their pathway points, booths, corners
 * and exhibitor locations.
 */
public final class MapsWebAction extends WebServiceBase {

    /**
     * Static, so all instances share it: every constructor resets it, and only a complete import
     * in onResult sets it to true.
     */
    private static boolean mapsLoaded = false;
    private final ContentResolver resolver;
    /**
     * Etag sent with the request, which onResult compares with the response etag; it stays empty
     * when the server URL has no host.
     */
    private String requestEtag = "";
    /**
     * Guards the import: while this is true, onResult does not re-import even when the etag has
     * changed.
     */
    private boolean busy = false;

    /**
     * Builds the request only when ServerConfig holds a server URL with a non-empty host;
     * otherwise baseUri, action and etag keep the values the superclass gave them.
     */
    public MapsWebAction(final String etag) {
        // Reset here so the flag reads false from the start of each new request until that
        // request's import completes.
        mapsLoaded = false;
        // Overrides the true set by WebServiceBase; onResult reads its data as a ResponseHolder
        // carrying a raw stream, which it parses itself.
        parseJson = false;
        // Resolved once here and used for every delete, batch and update in onResult.
        resolver = AttendeeApp.getAppContext().getContentResolver();

        final URL url = ServerConfig.getInstance().serverUrl;

        if (null != url && null != url.getHost() && !url.getHost().equals("")) {

            try {

                // Replaces the webServiceUri that WebServiceBase assigned, so this request uses
                // the plain server URL instead.
                baseUri = url.toURI();
                action = "DynamicMapsGroups.json";
                this.etag = etag;
                // Kept apart from the inherited etag so that onResult compares the response etag
                // with exactly the value that was sent.
                this.requestEtag = etag;

            } catch (URISyntaxException e) {
                // A malformed URL is only logged, and the request is left without this action's
                // endpoint.
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the map etag under "MAP_ETAG" in the shared "Settings" preferences; commit() writes
     * synchronously, so the value is stored before onResult continues.
     */
    private static void saveEtag(String value) {
        final SharedPreferences sharedPref = AttendeeApp.getAppContext().getSharedPreferences("Settings", Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor eprefs = sharedPref.edit();

        eprefs.putString("MAP_ETAG", value);
        eprefs.commit();
    }

    /**
     * Handles the response in three cases: null data is only logged; a changed, non-empty etag
     * triggers a full re-import; any other response skips the import. In both non-null cases, map
     * bitmaps are cached at the end.
     */
    @Override
    public final void onResult(Object data) {

        if (null != data) {

            // Etag the server returned for this response; if it is empty, the import is skipped.
            String responseEtag = ((JsonWebServiceDao.ResponseHolder) data).etag;

            // Re-imports only when the server reports a map version different from the one
            // requested, e.g. request "a1" and response "b2"; an identical or empty response etag
            // leaves the existing tables untouched.
            if (!TextUtils.isEmpty(responseEtag) && !requestEtag.equals(responseEtag) && !busy) {
                //Delete all data related in the database.
                resolver.delete(BoothContract.CONTENT_URI, null, null);
                resolver.delete(CornerContract.CONTENT_URI, null, null);
                resolver.delete(PathwayPointContract.CONTENT_URI, null, null);
                resolver.delete(PathwayPointXPathwayPointContract.CONTENT_URI, null, null);

                // Because the stored etag is cleared now, it holds a value again only after the
                // whole document parses; after an IOException it stays empty, and the tables keep
                // only the rows inserted before the failure.
                saveEtag("");

                final InputStream inputStream = ((JsonWebServiceDao.ResponseHolder) data).stream;
                // With a null stream the tables stay empty and the saved etag stays cleared; only
                // the bitmap caching below still runs.
                if (inputStream != null) {

                    final JsonFactory factory = LocalDataStore.newInstance().getCache();

                    List<String> mapNames = new ArrayList<>();
                    try {
                        final JsonParser jParser;
                        jParser = factory.createParser(inputStream);

                        //First node should be a root object
                        if (jParser.nextToken() != JsonToken.START_OBJECT) {
                            // A root that is not an object ends the import through the IOException
                            // handler, after the tables have already been emptied.
                            throw new IOException("Expected data to start with an Object");
                        }

                        Log.e("MapsWebAction", "Start maps: " + new Date());
                        // Each pass reads one root field: its name comes from the FIELD_NAME
                        // token, then nextToken steps onto its value, which is an object for a map
                        // or an array for locations.
                        while (jParser.nextToken() != JsonToken.END_OBJECT) {

                            final String fieldname = jParser.getCurrentName();
                            jParser.nextToken(); // move to value, or START_OBJECT/START_ARRAY

                            // Any root field other than the locations key is treated as a map
                            // name, and that name tags every row and in-memory shape built from
                            // its object.
                            if (!fieldname.equals(AppConstants.SECTION_LOCATIONS)) {

                                Log.d("MapsWebAction", "Map name: " + fieldname);
                                mapNames.add(fieldname);

                                // Walks the sections of the map object; each pass reads a section
                                // name and then steps onto that section's array.
                                while (jParser.nextToken() != JsonToken.END_OBJECT) {

                                    final String innerFieldName = jParser.getCurrentName();
                                    jParser.nextToken();

                                    // The MAP_BOOTHS array is stored as pathway points. Each
                                    // element becomes a PathwayPoint row with uid, x, y and map
                                    // name, and each entry in its connecting-points array becomes
                                    // a link row.
                                    if (innerFieldName.equals(AppConstants.MAP_BOOTHS)) {
                                        final ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>();

                                        // Stops at the end of the array or at the first element
                                        // that is not an object.
                                        while (jParser.nextToken() != JsonToken.END_ARRAY && jParser.getCurrentToken() == JsonToken.START_OBJECT) {

                                            final ArrayList<ContentValues> connPtsList = new ArrayList<>();
                                            final ContentValues content = new ContentValues();

                                            // Reads one point object field by field; names not
                                            // tested below, such as "type", add nothing to the
                                            // row.
                                            while (jParser.nextToken() != JsonToken.END_OBJECT) {

                                                final String entryName = jParser.getCurrentName();

                                                jParser.nextToken();

                                                // Each array item is a connecting point uid. The
                                                // link rows get their map name and owning point uid
                                                // only after the whole object is read, because the
                                                // uid may appear after this array.
                                                if (entryName.equals(AppConstants.KEY_CONNECTING_POINTS)) {

                                                    while (jParser.nextToken() != JsonToken.END_ARRAY) {
                                                        final ContentValues item = new ContentValues();
                                                        item.put("connectingpoint_uid", jParser.getText());
                                                        connPtsList.add(item);
                                                    }

                                                } else if (entryName.equals(AppConstants.KEY_UID)) {

                                                    content.put("uid", jParser.getText());
                                                    // The map name is added only in the uid branch, so a
                                                    // point without a uid gets neither value.
                                                    content.put("map_name", fieldname);

                                                } else if (entryName.equals(AppConstants.KEY_X)) {

                                                    // Coordinates are read as doubles; a non-numeric
                                                    // value makes getDoubleValue throw a Jackson parse
                                                    // exception, which is an IOException and ends the
                                                    // import.
                                                    content.put("x", jParser.getDoubleValue());

                                                } else if (entryName.equals(AppConstants.KEY_Y)) {

                                                    content.put("y", jParser.getDoubleValue());

                                                } else if (entryName.equals("type")) {

                                                    Log.d("MapsWebAction", "type: " + jParser.getText());
                                                }
                                            }

                                            // Link rows are inserted right away, in one batch per
                                            // point, so they reach the database before the point
                                            // rows, which wait for the end of the array. Example:
                                            // point "P1" with connecting points ["P2","P3"] gives
                                            // two rows, P1→P2 and P1→P3.
                                            if (connPtsList.size() > 0) {
                                                final ArrayList<ContentProviderOperation> batchOperations2 = new ArrayList<>();
                                                //Connecting points for this is recorded here.
                                                for (int i = 0; i < connPtsList.size(); i++) {
                                                    final ContentValues item = connPtsList.get(i);

                                                    item.put("map_name", fieldname);
                                                    item.put("pathwaypoint_uid", content.getAsString("uid"));

                                                    batchOperations2.add(ContentProviderOperation.newInsert(PathwayPointXPathwayPointContract.CONTENT_URI).withValues(item).build());
                                                }

                                                if (batchOperations2.size() > 0) {
                                                    try {
                                                        // A failed batch ends the import.
                                                        resolver.applyBatch("com.dranovio.csattendee.e685a", batchOperations2);
                                                    } catch (RemoteException e) {
                                                        // Both batch failures are rethrown as IOException,
                                                        // so the outer handler disables BlockDataSource and
                                                        // the etag is not saved.
                                                        throw new IOException(e);
                                                    } catch (OperationApplicationException e) {
                                                        throw new IOException(e);
                                                    }
                                                }

                                            }

                                            //Save value to DB
                                            batchOperations.add(ContentProviderOperation.newInsert(PathwayPointContract.buildPathwayUri(content.getAsString("uid"))).withValues(content).build());
                                        }

                                        // All point rows of this map are applied in one batch
                                        // after the array ends; each insert targets the per-uid
                                        // pathway URI.
                                        if (batchOperations.size() > 0) {
                                            try {
                                                resolver.applyBatch("com.dranovio.csattendee.e685a", batchOperations);
                                            } catch (RemoteException e) {
                                                throw new IOException(e);
                                            } catch (OperationApplicationException e) {
                                                throw new IOException(e);
                                            }
                                        }

                                        //Register the path finder
                                        RoutingManager.getInstance().registerRouter(fieldname, new MapPathFinder(fieldname));
                                    } else if (innerFieldName.equals(AppConstants.SECTION_BOOTHS)) {

                                        // Collected across every booth in this map's array, so the
                                        // parent flags are applied once, after all booth rows
                                        // exist.
                                        ArrayList<String> parentUIDList = null;
                                        final ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>();

                                        // Same stopping rule as the point array: the end of the
                                        // array or a non-object element.
                                        while (jParser.nextToken() != JsonToken.END_ARRAY && jParser.getCurrentToken() == JsonToken.START_OBJECT) {

                                            final ContentValues content = new ContentValues();

                                            // These values restart empty for each booth, so a
                                            // booth missing a field gets "" in its in-memory shape
                                            // rather than the previous booth's value.
                                            String sName = "";
                                            String bUid = "";
                                            String company = "";
                                            String orgId = "";
                                            String boothColor = "";

                                            // Corner coordinates in reading order; both lists feed
                                            // the bounding box and the point list below.
                                            List<Float> xs = new ArrayList<>();
                                            List<Float> ys = new ArrayList<>();
                                            ArrayList<ContentProviderOperation> cornerOps = null;
                                            ArrayList<ContentValues> cornerValues = null;
                                            // Number of corner objects, which sizes the points
                                            // array; each corner is expected to supply one x and
                                            // one y so that xs and ys line up with it.
                                            int cornerCount = 0;

                                            while (jParser.nextToken() != JsonToken.END_OBJECT) {

                                                final String entryName = jParser.getCurrentName();
                                                jParser.nextToken();

                                                if (entryName.equals(AppConstants.KEY_COMPANY)) {

                                                    company = jParser.getText();
                                                    content.put("company", company);

                                                } else if (entryName.equals(AppConstants.KEY_CORNERS)) {

                                                    // idx counts fields across all corners of the booth
                                                    // and is not reset per corner. With x read before y,
                                                    // the x fields fall on idx 1, 3, 5, which gives
                                                    // positions 0, 1, 2.
                                                    int idx = 0;
                                                    cornerCount = 0;

                                                    // New lists are created only for a booth that has a
                                                    // corners field; other booths keep cornerOps null,
                                                    // which skips corner saving later.
                                                    cornerValues = new ArrayList<>();
                                                    cornerOps = new ArrayList<>();

                                                    while (jParser.nextToken() != JsonToken.END_ARRAY && jParser.getCurrentToken() == JsonToken.START_OBJECT) {

                                                        cornerCount++;

                                                        final ContentValues cont = new ContentValues();

                                                        while (jParser.nextToken() != JsonToken.END_OBJECT) {

                                                            idx++;

                                                            final String name = jParser.getCurrentName();
                                                            jParser.nextToken();

                                                            if (name.equals(AppConstants.KEY_X)) {

                                                                final double x = jParser.getDoubleValue();
                                                                xs.add((float) x);

                                                                cont.put("x", x);
                                                                // Each corner carries an x and a y entry.
                                                                cont.put("position", (idx / 2));

                                                            } else if (name.equals(AppConstants.KEY_Y)) {

                                                                final double y = jParser.getDoubleValue();

                                                                ys.add((float) y);

                                                                cont.put("y", y);

                                                            }
                                                        }

                                                        // Added once per corner object, even an empty one,
                                                        // so cornerValues stays the same length as
                                                        // cornerCount.
                                                        cornerValues.add(cont);

                                                    }
                                                } else if (entryName.equals(AppConstants.KEY_PARENT_UIDS)) {

                                                    // Created on the first booth that lists parents;
                                                    // when no booth does, it stays null and the parent
                                                    // update is skipped.
                                                    if (null == parentUIDList) {
                                                        parentUIDList = new ArrayList<>();
                                                    }

                                                    // Parent uids from all booths go into one list; a
                                                    // uid listed twice matches the same rows.
                                                    while (jParser.nextToken() != JsonToken.END_ARRAY) {

                                                        String u_id = jParser.getText();
                                                        parentUIDList.add(u_id);
                                                    }

                                                } else if (entryName.equals(AppConstants.KEY_CUST_ID)) {
                                                    content.put("cust_id", jParser.getText());
                                                } else if (entryName.equals(AppConstants.KEY_UID)) {

                                                    bUid = jParser.getText();
                                                    content.put("uid", bUid);

                                                } else if (entryName.equals(AppConstants.KEY_LOCATION)) {

                                                    sName = jParser.getText();
                                                    content.put("booth_number", sName);

                                                } else if (entryName.equals(AppConstants.KEY_COLOR)) {

                                                    // The color is normalised by dropping "#", e.g.
                                                    // "#FF8800" becomes "FF8800". A JSON null, which
                                                    // getText reads as "null", or any exception while
                                                    // reading leaves boothColor as "".
                                                    String sColor = null;
                                                    try {
                                                        sColor = jParser.getText();
                                                        if (!TextUtils.isEmpty(sColor))
                                                            sColor = sColor.replace("#", "");
                                                    } catch (Exception e) {
                                                    }
                                                    if (null != sColor && !sColor.equalsIgnoreCase("null")) {
                                                        boothColor = sColor;
                                                    }
                                                    // The column is written whenever a color field is
                                                    // present, as "" when no usable color was given.
                                                    content.put("color", boothColor);

                                                } else if (entryName.equals(AppConstants.KEY_ORG_ID)) {

                                                    orgId = jParser.getText();
                                                    content.put("org_id", orgId);

                                                }

                                                // These are put after each field, overwriting the
                                                // same values, so any booth with at least one field
                                                // gets the map name; parents are later switched from
                                                // 2 to 1.
                                                content.put("map_name", fieldname);
                                                //a booth is not a parent unless identified
                                                content.put("is_parent", 2);
                                            }

                                            //Process and add the booth to memory.

                                            final PointF[] points = new PointF[cornerCount];
                                            final RectF rF = new RectF();

                                            float left = BlockDataSource.getInstance().findMin(xs);
                                            // The bounding box flips y by subtracting from 1500:
                                            // for example, ys of 100 and 400 give top 1500−400 =
                                            // 1100 and bottom 1500−100 = 1400, so top stays the
                                            // smaller value.
                                            float top = (1500 - BlockDataSource.getInstance().findMax(ys));
                                            float right = BlockDataSource.getInstance().findMax(xs);
                                            float bottom = (1500 - BlockDataSource.getInstance().findMin(ys));

                                            rF.set(left, top, right, bottom);

                                            // Each corner point gets the same flip, pairing xs[i]
                                            // with ys[i]; for example, (20, 300) becomes (20,
                                            // 1200).
                                            for (int i = 0; i < cornerCount; i++) {
                                                points[i] = new PointF(xs.get(i), (1500 - ys.get(i)));
                                            }

                                            // The first booth of a map creates that map's shape
                                            // list.
                                            if (BlockDataSource.getInstance().boothsByMapId.get(fieldname) == null) {
                                                BlockDataSource.getInstance().boothsByMapId.put(fieldname, new ArrayList<BlockDataSource.BoothShape>());
                                            }

                                            // The shape is kept in memory even when the booth has
                                            // no uid, although only booths with a uid get database
                                            // rows.
                                            BoothShape booth = BlockDataSource.getInstance().new BoothShape(bUid, company, sName, orgId, rF, points, boothColor);

                                            BlockDataSource.getInstance().boothsByMapId.get(fieldname).add(booth);

                                            // Corners are saved only for a booth with a uid and a
                                            // corners field. Each corner row gets the booth uid
                                            // and the map name, and the batch is applied per
                                            // booth, before the booth rows that wait for the end
                                            // of the array.
                                            if (!TextUtils.isEmpty(bUid) && cornerOps != null) {
                                                for (int i = 0; i < cornerValues.size(); i++) {
                                                    ContentValues item = cornerValues.get(i);
                                                    item.put("booth_uid", bUid);
                                                    item.put("map_name", fieldname);
                                                    //corner
                                                    cornerOps.add(ContentProviderOperation.newInsert(CornerContract.CONTENT_URI).withValues(item).build());
                                                }

                                                if (cornerOps.size() > 0) {
                                                    //Save corners
                                                    try {
                                                        resolver.applyBatch("com.dranovio.csattendee.e685a", cornerOps);
                                                        //Clear this batch
                                                        cornerOps.clear();
                                                    } catch (RemoteException e) {
                                                        throw new IOException(e);
                                                    } catch (OperationApplicationException e) {
                                                        throw new IOException(e);
                                                    }
                                                }
                                            }

                                            // Booths without a uid get no row; the rest are
                                            // applied in one batch after the array.
                                            if (!TextUtils.isEmpty(bUid)) {
                                                batchOperations.add(ContentProviderOperation.newInsert(BoothContract.buildBoothUri(content.getAsString("uid"))).withValues(content).build());
                                            }
                                        }

                                        if (batchOperations.size() > 0) {
                                            //Save booth
                                            try {
                                                resolver.applyBatch("com.dranovio.csattendee.e685a", batchOperations);
                                                batchOperations.clear();
                                            } catch (RemoteException e) {
                                                throw new IOException(e);
                                            } catch (OperationApplicationException e) {
                                                throw new IOException(e);
                                            }
                                        }

                                        // Marks every listed parent uid in the booth table; for
                                        // example, ["B1","B2"] gives the selection uid IN
                                        // ('B1','B2'), with each value quoted by sqlEscapeString.
                                        // The parents are then removed from this map's in-memory
                                        // shapes.
                                        if (parentUIDList != null && parentUIDList.size() > 0) {
                                            ContentValues values = new ContentValues();
                                            values.put("is_parent", 1);
                                            final StringBuilder joined = new StringBuilder();
                                            for (String parentUid : parentUIDList) {
                                                if (joined.length() > 0) {
                                                    joined.append(",");
                                                }
                                                joined.append(DatabaseUtils.sqlEscapeString(String.valueOf(parentUid)));
                                            }
                                            //Update the referenced entries in DB and memory
                                            resolver.update(BoothContract.CONTENT_URI, values, "uid IN (" + joined + ")", null);
                                            // Reached only after at least one booth was read, so
                                            // this map's list exists. The code filters a copy,
                                            // then clears the shared list and refills it with the
                                            // non-parent shapes, so boothsByMapId keeps the same
                                            // list object.
                                            CopyOnWriteArrayList<BoothShape> bList = new CopyOnWriteArrayList<>(BlockDataSource.getInstance().boothsByMapId.get(fieldname));
                                            ArrayList<BoothShape> temp = new ArrayList<>();
                                            for (BoothShape b : bList){
                                                if (!parentUIDList.contains(b.id))
                                                    temp.add(b);
                                            }

                                            //clear and replace list
                                            BlockDataSource.getInstance().boothsByMapId.get(fieldname).clear();
                                            BlockDataSource.getInstance().boothsByMapId.get(fieldname).addAll(temp);
                                        }
                                    }
                                }

                            } else {
                                // Location entries update existing exhibitor rows rather than
                                // inserting new ones: each object's location is written to the
                                // exhibitor row found by its org id.
                                if (fieldname.equals(AppConstants.SECTION_LOCATIONS)) {
                                    final ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>();

                                    // Same stopping rule as the other arrays: the end of the array
                                    // or a non-object element.
                                    while (jParser.nextToken() != JsonToken.END_ARRAY && jParser.getCurrentToken() == JsonToken.START_OBJECT) {

                                        final ContentValues content = new ContentValues();

                                        String orgId = "";

                                        while (jParser.nextToken() != JsonToken.END_OBJECT) {
                                            final String entryName = jParser.getCurrentName();
                                            jParser.nextToken();

                                            if (entryName.equals(AppConstants.KEY_LOCATION)) {

                                                final String booth_no = jParser.getText();

                                                content.put("location", booth_no);

                                            } else if (entryName.equals(AppConstants.KEY_ORG_ID)) {

                                                orgId = jParser.getText();

                                            }
                                        }

                                        // Entries without an org id are skipped, because the
                                        // update URI is built from it.
                                        if (!TextUtils.isEmpty(orgId))
                                            batchOperations.add(ContentProviderOperation.newUpdate(ExhibitorContract.buildUidPathUri(orgId)).withValues(content).build());

                                    }

                                    // All exhibitor updates are applied in one batch; an update
                                    // whose org id matches no row changes nothing.
                                    if (batchOperations.size() > 0) {
                                        try {
                                            resolver.applyBatch("com.dranovio.csattendee.e685a", batchOperations);
                                            batchOperations.clear();
                                        } catch (RemoteException e) {
                                            throw new IOException(e);
                                        } catch (OperationApplicationException e) {
                                            throw new IOException(e);
                                        }
                                    }
                                }
                            }
                        }

                        // Reached only after the root object closes without an IOException.
                        BlockDataSource.getInstance().setEnabled(true);
                        //Remember the etag of the processed maps
                        saveEtag(responseEtag);

                        // The response etag also becomes BlockDataSource's current map id.
                        BlockDataSource.getInstance().currentMapId = responseEtag;
                        mapsLoaded = true;

                    } catch (IOException e) {
                        e.printStackTrace();
                        // Any IOException, including rethrown batch failures and a root that is
                        // not an object, disables BlockDataSource, while the rows already written
                        // remain.
                        BlockDataSource.getInstance().setEnabled(false);
                    } finally {
                        // Runs after success and after an exception alike, so the stream is
                        // closed either way.
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.e("MapsWebAction", "End maps: " + new Date());
                    }

                }

            } else if (BlockDataSource.getInstance().currentMapId != null && !TextUtils.isEmpty(responseEtag)) {
                BlockDataSource.getInstance().currentMapId.equals(responseEtag);
            }

            // Runs for every non-null response, whether or not the maps were re-imported.
            BlockDataSource.getInstance().cacheMapBitmaps();

        } else {
            // Reached only when data is null.
            Log.e("MapsWebAction", "Error parsing JSON");
        }
    }
}
