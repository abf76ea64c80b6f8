/*
 * Holds the floor-map data shared by the map screens: booth shapes grouped by map id,
 * per-exhibitor booth flags loaded from the exhibitor content provider, and a static cache of
 * downloaded map images. The key set of boothsByMapId drives getMapIds, getMapIdsByBoothCount and
 * cacheMapBitmaps, which downloads one image per map id over blocking HTTP. loadBooths rebuilds
 * boothDataById asynchronously from a cursor query. BoothShape turns a booth outline into a flat
 * vertex array for drawing, and setEnabled notifies the single listener.
 */
package com.dranovio.attendee.ui.helpers;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BlockDataSource
{

    /**
     * Map images keyed by map id, written by downloadBitmap; if BitmapFactory cannot decode a
     * body, null is stored under that id.
     */
    static     HashMap<String, Bitmap> bitmapCache = new HashMap<>();
    private static BlockDataSource instance = null;
    /**
     * Booth shapes per map id; its key set is the list of maps that getMapIds,
     * getMapIdsByBoothCount and cacheMapBitmaps work on.
     */
    public volatile ConcurrentHashMap<String, ArrayList<BoothShape>> boothsByMapId = new ConcurrentHashMap<>();
    /**
     * Booth flags by exhibitor uid, cleared and refilled by each completed loadBooths.
     */
    public volatile Map<String, BoothData> boothDataById = new HashMap<>();
    public boolean enabled = false;
    public BlockDataListener listener = null;
    public String currentMapId = null;

    private BlockDataSource()
    {
    }

    /**
     * An empty list yields Float.MAX_VALUE.
     */
    public static float findMin(List<Float> values)
    {
        float min = Float.MAX_VALUE;
        for (float value : values)
        {
            min = Math.min(min, value);
        }
        return min;
    }

    public static HashMap<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    /**
     * Fetches url synchronously on the calling thread and decodes the body into bitmapCache under
     * mapid. With a null mapid the request is still made but nothing is stored. A non-2xx response
     * throws IOException, which cacheMapBitmaps uses to try a fallback URL. The finally block
     * closes the body on every path, including after a throw.
     */
    private static void downloadBitmap(String mapid, String url) throws IOException {
        OkHttpClient client = new OkHttpClient();

        Log.d("BlockDataSource", "Get : " + url);

        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response = null;
        try {
            response = client.newCall(request).execute();
            if (mapid != null && response != null) {
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response);
                }
                Log.d("BlockDataSource", "Saved : " + mapid);
                bitmapCache.put(mapid, BitmapFactory.decodeStream(response.body().source().inputStream()));
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if (response != null) {
                response.body().close();
            }
        }
    }

    /**
     * Starts at -Float.MAX_VALUE, the most negative finite float, not Float.MIN_VALUE, which is
     * the smallest positive value; an empty list returns -Float.MAX_VALUE.
     */
    public static float findMax(List<Float> values)
    {
        float max = -Float.MAX_VALUE;
        for (float value : values)
        {
            max = Math.max(max, value);
        }
        return max;
    }

    /**
     * Creates the single instance on the first call and returns it afterwards.
     */
    public static BlockDataSource getInstance()
    {
        if (instance == null)
        {
            instance = new BlockDataSource();
        }
        return instance;
    }

    /**
     * Downloads every map image in turn and blocks until all requests finish, so it must run off
     * the main thread. With WebP enabled on API 16 or newer the URL comes from ImageLoader.
     * Otherwise it is serverHost, then the first comma-separated part of eventId, /maps/, the id
     * and .jpg. For eventId "e1,e2" and map id "Hall A" that tail reads e1/maps/Hall%20A.jpg. With
     * WebP enabled, a failure retries once with the JPEG URL; other failures are only logged and
     * the loop goes on.
     */
    public static void cacheMapBitmaps() {
        for(String mapid : getInstance().getMapIds())
        {
            ServerConfig sharedInstance = ServerConfig.getInstance();
            String[] segment = sharedInstance.eventId.split(",");
            String requestUrl = "";
            String url;
            if(AttendeeApp.isWebpEnabled() && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                url = ImageLoader.getImageUrl("maps", mapid);
                requestUrl = url.replaceAll(" ", "%20");
            } else
                requestUrl = (sharedInstance.serverHost + segment[0] + "/maps/" + mapid + ".jpg").replaceAll(" ", "%20");
            try {
                downloadBitmap(mapid, requestUrl);
            } catch (IOException e) {
                e.printStackTrace();
                if(AttendeeApp.isWebpEnabled()) {
                    Log.e("BlockDataSource", "Error getting a webp image : " + mapid);
                    String jpegUrl = (sharedInstance.serverHost + segment[0] + "/maps/" + mapid + ".jpg").replaceAll(" ", "%20");
                    try {
                        downloadBitmap(mapid, jpegUrl);
                    } catch (IOException e1) {
                        Log.e("BlockDataSource", "Error getting original imaage for map : " + mapid);
                        e1.printStackTrace();
                    }
                }
            }
        }
        Log.d("BlockDataSource", "Caching maps bitmaps complete");
    }

    /**
     * Stores the flag, then calls onDataChanged even when the value did not change.
     */
    public final void setEnabled(boolean flag)
    {
        enabled = flag;
        if (listener != null)
        {
            listener.onDataChanged();
        }
    }

    /**
     * Orders map ids by how many booths each has, largest first. Collections.sort is stable, so
     * equal counts keep the key-set iteration order. With A=3, B=5, C=3 iterated as A, B, C, the
     * result is B, A, C.
     */
    public final List<String> getMapIdsByBoothCount()
    {
        final ArrayList boothCountList = new ArrayList();
        for (String key : ((AbstractMap<String, ArrayList<BoothShape>>) boothsByMapId).keySet())
        {
            BoothCount boothCount = new BoothCount();
            boothCount.boothCount = boothsByMapId.get(key).size();
            boothCount.mapId = key;
            boothCountList.add(boothCount);
        }
        Collections.sort(boothCountList, new Comparator() {
            @Override
            public final int compare(Object o1, Object o2) {
                BoothCount boothCount = (BoothCount) o1;
                BoothCount boothCount1 = (BoothCount) o2;
                if (boothCount.boothCount == boothCount1.boothCount)
                    return 0;
                return boothCount.boothCount > boothCount1.boothCount ? -1 : 1;
            }
        });
        ArrayList mapIds = new ArrayList();
        BoothCount boothcount;
        // The add sits in the update clause, so it runs after next() has assigned boothcount in
        // the body; each id is added exactly once.
        for (Iterator iterator = boothCountList.iterator(); iterator.hasNext(); mapIds.add(boothcount.mapId))
        {
            boothcount = (BoothCount)iterator.next();
        }

        return mapIds;
    }

    /**
     * Copies the current keys into a new list in the map's iteration order, so callers can change
     * the list without touching boothsByMapId.
     */
    public final List<String> getMapIds()
    {
        ArrayList<String> arraylist = new ArrayList<String>();
        for (Iterator<String> iterator = ((AbstractMap<String, ArrayList<BoothShape>>) boothsByMapId).keySet().iterator(); iterator.hasNext(); )
        {
            String mapId = iterator.next();
            arraylist.add(mapId);
        }
        return arraylist;
    }

    // Load Booths
    public final void loadBooths()
    {
        (new CursorQuery(AttendeeContract.ExhibitorContract.CONTENT_URI, AttendeeContract.ExhibitorColumns.PROJECTION, null, null, null)).fetch().continueWith(new bolts.Continuation<Cursor, Object>() {

            // Reads each exhibitor row by column name, and a later row with the same uid replaces
            // the earlier entry. visited is true for any positive value, and hasMatchType is true
            // when matchType is neither null nor empty.
            @Override
            public final Object then(bolts.Task<Cursor> task) {
                // Nothing is cleared or loaded unless task.isCompleted() is true.
                if (task.isCompleted())
                {
                    Cursor cursor = task.getResult();
                    // The map is emptied before the null check, so a completed query with no
                    // cursor leaves it empty.
                    getInstance().boothDataById.clear();
                    if (cursor != null)
                    {
                        if (cursor.getCount() > 0)
                        {
                            // Walks rows 0 to count-1 with moveToPosition; the cursor is closed
                            // after this block whether or not it had rows.
                            for (int i = 0; i < cursor.getCount(); i++)
                            {
                                cursor.moveToPosition(i);
                                String uid = cursor.getString(cursor.getColumnIndex("uid"));
                                String imageUrl = cursor.getString(cursor.getColumnIndex("imageURL"));
                                boolean prematched = cursor.getInt(cursor.getColumnIndex("prematched")) == 1;
                                boolean visited = cursor.getLong(cursor.getColumnIndex("visited")) > 0L;
                                boolean featured = cursor.getInt(cursor.getColumnIndex("isFeatured")) == 1;
                                boolean hasMatchType = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("matchType")));
                                getInstance().boothDataById.put(uid,
                                        new BoothData(imageUrl, uid, hasMatchType, prematched, featured, visited));
                            }

                        }
                        cursor.close();
                        return null;
                    }
                }
                return null;
            }
        });
    }


    // Interface for DataChanged
    public interface BlockDataListener
    {

        void onDataChanged();
    }

    /**
     * Pairs a map id with its booth count only for the sort in getMapIdsByBoothCount.
     */
    private final class BoothCount {
        public String mapId = "";
        public int boothCount = 0;

        private BoothCount() {
        }
    }

    /**
     * Flags for one exhibitor, built from one cursor row in loadBooths.
     */
    public static final class BoothData
    {
        public String imageUrl;
        public boolean hasMatchType;
        public boolean prematched;
        public boolean visited;
        public boolean featured;
        String boothUid;

        public BoothData(String movimageurl, String movboothuid, boolean movhasmatchtype, boolean movprematched, boolean movisfeatured, boolean movvisited)
        {
            imageUrl = movimageurl;
            boothUid = movboothuid;
            hasMatchType = movhasmatchtype;
            prematched = movprematched;
            featured = movisfeatured;
            visited = movvisited;
        }
    }

    // This class is inner class to BlockDataSource, so it can access to
    // outer class
    public final class BoothShape {
        public boolean highlighted;
        /**
         * Together with id, this decides equals and hashCode. Changing it while the shape sits in
         * a hash-based collection changes its hash.
         */
        public GlRectangle boothView;
        public RectF bounds;
        public PointF[] corners;
        public String id;
        public String title;
        public String category;
        public String orgId;
        public String color;
        public Map<String, TextureQuad> attributes;
        /**
         * Array identity hash, not a hash of the point values, so two arrays holding equal points
         * give different values; it is 0 when corners is null.
         */
        private Integer cornerHash;
        private Integer hashKey;
        private PointF[] originalCorners;

        private float[] vertices;
        private int vertexCount;

        /**
         * A null id, title or category leaves that field null, while a null orgId leaves "". An
         * empty or null color falls back to the mapBoothColor resource with its '#' removed. The
         * corners are triangulated into a point list, and each point becomes three floats with z =
         * 0, so 6 points give 18 floats and vertexCount 6.
         */
        public BoothShape(String id, String title, String category, String orgId, RectF bounds, PointF[] corners,
                          String color) {
            this.orgId = "";
            this.attributes = new HashMap<>();
            // Only non-null values replace the defaults
            if (id != null) {
                this.id = id;
            }

            if (title != null) {
                this.title = title;
            }

            if (category != null) {
                this.category = category;
            }

            if (orgId != null) {
                this.orgId = orgId;
            }

            this.bounds = bounds;
            this.corners = corners;
            // Holds the same array as corners, not a copy, so changes to its elements show through
            // both.
            originalCorners = this.corners;
            this.color = color;
            String defaultBoothColor = AttendeeApp.getAppContext().getResources().getString(R.string.mapBoothColor).replace("#", "");
            if (TextUtils.isEmpty(this.color)) {
                this.color = defaultBoothColor;
            }

            // Filled with the triangulated outline of the booth
            List<PointF> contour = new ArrayList<PointF>();

            PolygonTriangulation.triangulatePolygon(this.corners, contour);

            // x, y, z per point
            List<Float> points = new ArrayList<Float>();
            for (PointF point : contour) {
                points.add(point.x);
                points.add(point.y);
                points.add(0.0f);
            }

            vertices = new float[points.size()];
            int i = 0;
            for (Float vertex : points) {
                // For each vertex assign floats
                vertices[i++] = vertex != null ? vertex : Float.NaN;
            }

            vertexCount = contour.size();
            cornerHash = this.corners != null ? this.corners.hashCode() : 0;
            // One more than cornerHash, so a null corners array gives 1.
            hashKey = cornerHash + 1;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other)
                return true;
            if (other == null || getClass() != other.getClass())
                return false;

            BoothShape that = (BoothShape) other;

            if (id != null ? !id.equals(that.id) : that.id != null)
                return false;
            return boothView != null ? boothView.equals(that.boothView) : that.boothView == null;
        }

        @Override
        public final int hashCode() {
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (boothView != null ? boothView.hashCode() : 0);
            return result;
        }

        @Override
        public final String toString() {
            StringBuilder text = new StringBuilder();
            text.append("\nTitle: " + title + "\norgId: " + orgId + "\n ");
            text.append("Corners: \n");
            for (int j = 0; j < corners.length; j++) {
                text.append(corners[j].x + ", " + corners[j].y + ", ");
            }
            text.append("\nRectF: \n");
            text.append(bounds.left).append(", ").append(bounds.top).append(", ").append(bounds.right).append(", ")
                    .append(bounds.bottom);
            return text.toString();
        }
    }



}
