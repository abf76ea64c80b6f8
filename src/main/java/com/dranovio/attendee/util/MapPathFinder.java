/*
 * Finds a walking route between two points on one named map, using an A*-style search over pathway
 * and booth records read from the content provider. findPath resets the frontier and visited
 * lists, then repeatedly pops the cheapest frontier entry into the visited list and expands its
 * neighbors; loadNode re-queries coordinates and connections on every call. A Waypoint keeps its f
 * score in latitude, accumulated cost in longitude, heuristic in radius and its parent's graph
 * node in point. buildPath then walks those parent links back to produce screen points. The list
 * fields are shared per instance, so searches on one instance must not overlap.
 */
package com.dranovio.attendee.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.PointF;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.model.GraphNode;
import com.dranovio.attendee.model.Waypoint;
import com.dranovio.attendee.provider.AttendeeContract;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapPathFinder {
    ContentResolver contentResolver;
    /**
     * Every lookup filters on this map name as well as uid, so equal uids on other maps are kept
     * apart.
     */
    private String mapName;
    /**
     * Open list of candidate waypoints, replaced with a new list at the start of each findPath
     * call.
     */
    private ArrayList<Waypoint> frontier = new ArrayList<>();
    /**
     * Closed list in the order nodes were popped; buildPath and logPath begin their backward walk
     * at its last element.
     */
    private ArrayList<Waypoint> visitedNodes = new ArrayList<>();


    /**
     * The argument is the map name that scopes all queries.
     */
    public MapPathFinder(String stringExtra) {
        mapName = stringExtra;
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
    }

    /**
     * Reads x into latitude and y into longitude with parseDouble, so a non-numeric value throws.
     * The booth table is queried only when the pathway query returns no rows. If several
     * rows match, the last row's values are kept. Returns null when both cursors are null.
     */
    private GraphNode loadNode(String name) {
        GraphNode node = null;
        Cursor cursor = contentResolver.query(AttendeeContract.PathwayPointContract.CONTENT_URI, AttendeeContract.PathwayPointColumns.PROJECTION,
                "uid=? AND map_name=?", new String[]{name, mapName}, null);
        // Closing and nulling the empty cursor is what sends control to the booth branch; a null
        // cursor from the pathway query goes there too.
        if (cursor != null && cursor.getCount() == 0) {
            cursor.close();
            cursor = null;
        }
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                do {
                    node = new GraphNode();
                    node.pointId = name;
                    node.latitude = Double.parseDouble(cursor.getString(cursor
                            .getColumnIndex("x")));
                    node.longitude = Double.parseDouble(cursor.getString(cursor
                            .getColumnIndex("y")));
                    // Connections come from the pathway-to-pathway link table for both pathway
                    // points and booths, keyed on the same uid and map.
                    Cursor connections = AttendeeApp.getAppContext().getContentResolver().query(
                            AttendeeContract.PathwayPointXPathwayPointContract.CONTENT_URI, new String[]{
                                    "connectingpoint_uid"},
                            "pathwaypoint_uid=? AND map_name=?", new String[]{name, mapName}, null);
                    if (connections != null) {
                        try {
                            while (connections.moveToNext()) {
                                node.connectedPoints.add(connections.getString(0));
                            }
                        } finally {
                            connections.close();
                        }
                    }
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        } else {
            Cursor booths = contentResolver.query(AttendeeContract.BoothContract.CONTENT_URI, AttendeeContract.BoothContract.PROJECTION,
                    "uid=? AND map_name=?", new String[]{name, mapName}, null);
            if (booths != null) {
                try {
                booths.moveToFirst();
                do {

                    node = new GraphNode();
                    node.pointId = name;
                    node.latitude = Double.parseDouble(booths.getString(booths
                            .getColumnIndex("x")));
                    node.longitude = Double.parseDouble(booths.getString(booths
                            .getColumnIndex("y")));
                    Cursor connections = AttendeeApp.getAppContext().getContentResolver().query(
                            AttendeeContract.PathwayPointXPathwayPointContract.CONTENT_URI, new String[]{"connectingpoint_uid"},
                            "pathwaypoint_uid=? AND map_name=?", new String[]{name, mapName}, null);
                    if (connections != null) {
                        while (connections.moveToNext()) {
                            node.connectedPoints.add(connections.getString(0));
                        }
                        connections.close();
                    }
                } while (booths.moveToNext());
                } finally {
                    booths.close();
                }

            } else {
                // Here node stays null. expandNeighbors then yields no neighbors for a null
                // current node, but a null neighbor or goal node throws there, and findPath
                // returns a failed result.
                Log.e("MapsV3", "iNode is a booth but it is null? " + name + " mapName: " + mapName);
            }
        }
        return node;
    }

    private Waypoint pollCheapestNode() {
        // Integer.MAX_VALUE is the starting bound, so an f score above it is never chosen; because
        // the test is >=, a tie goes to the later entry in list order.
        double lowest = Integer.MAX_VALUE;
        Waypoint lowestNode = null;
        // The scan reads a copy, so changes to frontier made during it are not seen.
        final CopyOnWriteArrayList<Waypoint> array = new CopyOnWriteArrayList<>(frontier);
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < array.size(); i++) {
            Waypoint node = array.get(i);
            if (node != null && lowest >= node.latitude) {
                lowest = node.latitude;
                lowestNode = node;
            }
        }
        // Null when the frontier is empty or holds only null entries.
        return lowestNode;
    }

    private PathResult buildPath(Waypoint goal) {
        boolean reachable;
        // Both lists are filled in walk order, so they run from the last visited entry back toward
        // the root.
        LinkedList<PointF> points = new LinkedList<>();
        List<String> ids = new ArrayList<>();
        int p = 0;
        boolean done = false;
        int iNode = visitedNodes.size() - 1; // Start at the end, because we walk backward from the goal to the origin.
        do {
            Cursor cursor = contentResolver.query(AttendeeContract.PathwayPointContract.CONTENT_URI, AttendeeContract.PathwayPointColumns.PROJECTION,
                    "uid=? AND map_name=?", new String[]{visitedNodes.get(iNode).name, mapName}, null);
            if (cursor != null && cursor.getCount() == 0) {
                cursor.close();
                cursor = null;
            }
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    // Pathway y values are flipped against 1500, so a stored y of 400 becomes
                    // 1100; booth coordinates further down are used as stored.
                    points.add(p, new PointF(Float.parseFloat(cursor.getString(cursor.getColumnIndex("x"))), 1500 - (Float.parseFloat(cursor.getString(cursor.getColumnIndex("y"))))));
                    ids.add(visitedNodes.get(iNode).point.pointId);
                    if (visitedNodes.get(iNode).equals(goal)) {
                        done = true;
                        break;
                    }
                    // Moves to the parent. point holds the parent's graph node, so its pointId is
                    // looked up among visited entries; for the root, point is its own node. If the
                    // parent is absent, indexOf gives -1, the next get throws, and findPath turns
                    // that into a failed result.
                    iNode = visitedNodes.indexOf(new Waypoint(visitedNodes.get(iNode).point.pointId, null));
                    p++;
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                Cursor booths = contentResolver.query(AttendeeContract.BoothContract.CONTENT_URI, AttendeeContract.BoothContract.PROJECTION,
                        "uid=? AND map_name=?", new String[]{visitedNodes.get(iNode).name, mapName}, null);
                if (booths != null) {
                    booths.moveToFirst();
                    do {

                        points.add(p, new PointF(Float.parseFloat(booths.getString(booths.getColumnIndex("x"))),
                                Float.parseFloat(booths.getString(booths.getColumnIndex("y")))));
                        ids.add(visitedNodes.get(iNode).point.pointId);
                        if (visitedNodes.get(iNode).equals(goal)) {
                            done = true;
                            break;
                        }
                        iNode = visitedNodes.indexOf(new Waypoint(visitedNodes.get(iNode).point.pointId, null));
                        p++;
                    } while (booths.moveToNext());
                    booths.close();
                }
            }
        } while (!done && visitedNodes.size() > 0);
        Log.e("Path", " ---points:" + points);
        Log.e("Path", " ---ids:" + ids);
        // The last id is the root's own pointId when the walk reached the root; findPath then
        // overwrites this flag with whether the goal was popped.
        if (String.valueOf(ids.get(ids.size() - 1)).equals(goal.name)) {
            reachable = true;
        } else {
            reachable = false;
        }

        return new PathResult(points, reachable);
    }

    /**
     * Loads the current, neighbor and goal nodes from the provider anew for each connection.
     */
    private ArrayList<Waypoint> expandNeighbors(Waypoint node, Waypoint goal) {
        GraphNode nodeNode;
        nodeNode = loadNode(node.name);
        ArrayList<Waypoint> neighbors = new ArrayList<>();
        if (nodeNode != null && nodeNode.connectedPoints != null && nodeNode.connectedPoints.size() > 0) {
            for (String connectionId : nodeNode.connectedPoints) {
                // Only follow pathway points (ids ending in "p") or the goal itself.
                if (!connectionId.endsWith("p") && !goal.name.equals(connectionId)) {
                    continue;
                }
                Waypoint neighbor = new Waypoint(connectionId, nodeNode);
                GraphNode neighborNode = loadNode(neighbor.name);
                GraphNode goalNode = loadNode(goal.name);
                // The cost so far is the parent's accumulated cost (node.longitude) plus the
                // Manhattan step, and the heuristic is the Manhattan distance to the goal.
                // Example: parent at (0,0) with cost 5, neighbor at (3,4), goal at (10,4) gives
                // cost 3+5+4=12, heuristic 7 and f score 19.
                double neighborWeight = Math.abs(neighborNode.latitude - nodeNode.latitude) + node.longitude + Math.abs(neighborNode.longitude - nodeNode.longitude);
                double heuristic = Math.abs(neighborNode.latitude - goalNode.latitude) + Math.abs(neighborNode.longitude - goalNode.longitude);
                // pollCheapestNode and the frontier replacement in findPath compare these fields.
                neighbor.latitude = neighborWeight + heuristic;
                neighbor.longitude = neighborWeight;
                neighbor.radius = heuristic;
                neighbors.add(neighbor);
            }
        }
        return neighbors;
    }

    /**
     * Debug log of the same backward walk as buildPath, joining each visited entry's string form
     * with "->".
     */
    private void logPath(Waypoint goal) {
        String path = "";
        int iNode = visitedNodes.size() - 1;
        do {
            path += String.valueOf(visitedNodes.get(iNode)) + "->";
            if (visitedNodes.get(iNode).equals(goal)) {
                break;
            }
            iNode = visitedNodes.indexOf(new Waypoint(visitedNodes.get(iNode).point.pointId, null));
        } while (visitedNodes.size() > 0);
        Log.e("MAPSV3", "PATH: " + path);
    }

    /**
     * Each call starts with fresh lists; the start node is loaded here, while the goal is known
     * only by name.
     */
    public final PathResult findPath(String startPoint, String endPoint) {
        frontier = new ArrayList<>();
        visitedNodes = new ArrayList<>();
        Waypoint goal;

        PathResult result;
        boolean found = false;
        try {
            GraphNode oStartPoint = loadNode(startPoint);
            Waypoint root = new Waypoint(startPoint, oStartPoint);
            frontier.add(root);
            goal = new Waypoint(endPoint, null);
            do {
                // Get node with lowest F score
                Waypoint node = pollCheapestNode();
                if (node != null) {
                    visitedNodes.add(node);
                    frontier.remove(node);
                    // The search stops when the goal is popped, not when it is first added, so a
                    // cheaper route found in the meantime can still replace it in the frontier.
                    if (node.name != null && goal.name != null && node.name.equals(goal.name)) {
                        found = true;
                        break;
                    }
                    ArrayList<Waypoint> neighbors = expandNeighbors(node, goal);
                    for (Waypoint neighbor : neighbors) {
                        // Visited entries are final. A neighbor already on the frontier is swapped
                        // out only when the new f score is strictly lower, and the replacement
                        // goes to the end of the list.
                        if (visitedNodes.contains(neighbor)) {
                            continue;
                        }
                        if (!frontier.contains(neighbor)) {
                            frontier.add(neighbor);
                        } else {
                            int idx = frontier.indexOf(neighbor);
                            Waypoint existingNeighbor = frontier.get(idx);
                            if (existingNeighbor.latitude > neighbor.latitude) {
                                frontier.remove(idx);
                                frontier.add(neighbor);
                            }
                        }
                    }
                }
            } while (frontier.size() > 0);
            // Both walks start from the last visited entry, which is the goal when it was found,
            // and stop at the root passed in.
            logPath(root);
            result = buildPath(root);
            result.reachable = found;

        } catch (Exception e) {
            e.printStackTrace();
            result = new PathResult(null, false);

        }
        return result;
    }

    /**
     * A non-static inner class, so instances are created through a MapPathFinder; points run from
     * the route's end back to its start and are null after a failure.
     */
    public final class PathResult {

        public LinkedList<PointF> points;
        public boolean reachable;

        public PathResult(LinkedList<PointF> points, boolean reachable) {
            this.points = points;
            this.reachable = reachable;
        }
    }
}
