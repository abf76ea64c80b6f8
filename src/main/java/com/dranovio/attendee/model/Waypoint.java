/*
 * Named route point that refers to a GraphNode and carries its own coordinates and radius.
 */
package com.dranovio.attendee.model;

public final class Waypoint {

    public String name;

    public GraphNode point;

    public double latitude = 0.0;
    public double longitude = 0.0;
    public double radius = 0.0;

    public Waypoint(final String name, final GraphNode point) {
        this.name = name;
        this.point = point;
    }

    /**
     * Equality depends on name alone, and two null names count as equal. Waypoints with the same
     * name but different points are therefore equal, so a HashSet keeps only one of them.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        Waypoint other = (Waypoint) obj;

        if (name == null) {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;

        return true;
    }

    /**
     * Uses name only, matching equals; a null name hashes to 31.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        // May return null when name is null.
        return name;
    }

}
