/*
 * Node of a point graph: coordinates, an id and the ids of its connected points.
 */
package com.dranovio.attendee.model;

import java.util.ArrayList;
import java.util.List;

public final class GraphNode {

    public double latitude;
    public double longitude;
    public String pointId;

    public List<String> connectedPoints;

    public GraphNode() {
        connectedPoints = new ArrayList<>();
    }

    @Override
    public final String toString() {
        // For example: {1.0,2.0}, then "ID: p1" and "connectedPoints: [p2]" on new lines.
        return "{" + latitude + "," + longitude + "}" + ", \nID: " + pointId + " \nconnectedPoints: " + connectedPoints;
    }

}
