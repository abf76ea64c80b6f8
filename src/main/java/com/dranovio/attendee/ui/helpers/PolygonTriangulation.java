/*
 * Both public entry points copy their points into separate x and y arrays and pass them to one
 * private ear-clipping routine, which returns corner indices three per triangle. triangulate
 * converts those indices to shorts for an index buffer; triangulatePolygon turns them back into
 * points added to the caller's list. The routine first orders the vertices by the sign of the
 * polygon's area. It then keeps cutting off a convex corner that contains no other remaining
 * vertex.
 */
package com.dranovio.attendee.ui.helpers;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a simple polygon into triangles by ear clipping, in either winding.
 */
public final class PolygonTriangulation {

    private PolygonTriangulation() {
    }

    /**
     * vertices holds x, y, z per point (z is ignored). Returns three point indices per triangle, or
     * null for fewer than three points or a polygon that cannot be split.
     */
    public static short[] triangulate(float[] vertices) {
        // Trailing values that do not make a whole point are ignored; 10 floats give 3 points.
        int n = vertices.length / 3;
        float[] x = new float[n];
        float[] y = new float[n];
        for (int i = 0; i < n; i++) {
            x[i] = vertices[i * 3];
            y[i] = vertices[i * 3 + 1];
        }
        List<Integer> triangles = triangulate(x, y);
        if (triangles == null) {
            return null;
        }
        short[] indices = new short[triangles.size()];
        for (int i = 0; i < indices.length; i++) {
            // Indices above 32767 do not fit in a short and wrap to negative values.
            indices[i] = triangles.get(i).shortValue();
        }
        return indices;
    }

    /** Adds the corners of each triangle to contour, three points per triangle. */
    public static void triangulatePolygon(PointF[] corners, List<PointF> contour) {
        if (corners == null) {
            return;
        }
        float[] x = new float[corners.length];
        float[] y = new float[corners.length];
        for (int i = 0; i < corners.length; i++) {
            x[i] = corners[i].x;
            y[i] = corners[i].y;
        }
        List<Integer> triangles = triangulate(x, y);
        if (triangles != null) {
            for (int index : triangles) {
                // A corner is repeated once for each triangle that uses it; a square adds six
                // points.
                contour.add(new PointF(corners[index].x, corners[index].y));
            }
        }
    }

    private static List<Integer> triangulate(float[] x, float[] y) {
        int n = x.length;
        if (n < 3) {
            return null;
        }
        float area = 0;
        // Shoelace sum, with j one step behind i and wrapping from the last point to the first.
        // For (0,0), (1,0), (1,1), (0,1) in that order it gives 2, which is positive, so the order
        // is kept.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            area += x[j] * y[i] - x[i] * y[j];
        }
        List<Integer> remaining = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // A negative area reverses the order, so the loop always walks the outline with
            // positive area, which isEar's positive cross test expects. A zero area (all points on
            // a line) is also reversed; then no corner passes the test and the guard ends with
            // null.
            remaining.add(area > 0 ? i : n - 1 - i);
        }
        List<Integer> result = new ArrayList<>();
        // Limits failed tries: after 2n corners in a row without an ear, the polygon is treated as
        // unsplittable and null is returned. Each cut resets the limit to twice the remaining
        // count.
        int guard = 2 * n;
        int v = 0;
        while (remaining.size() > 2) {
            if (guard-- <= 0) {
                return null;
            }
            int count = remaining.size();
            int a = remaining.get(v % count);
            int b = remaining.get((v + 1) % count);
            int c = remaining.get((v + 2) % count);
            if (isEar(x, y, remaining, a, b, c)) {
                result.add(a);
                result.add(b);
                result.add(c);
                // v is not advanced, so the next try starts at the same position in the shortened
                // list.
                remaining.remove((v + 1) % count);
                guard = 2 * remaining.size();
            } else {
                v++;
            }
        }
        return result;
    }

    private static boolean isEar(float[] x, float[] y, List<Integer> remaining, int a, int b, int c) {
        float cross = (x[b] - x[a]) * (y[c] - y[a]) - (y[b] - y[a]) * (x[c] - x[a]);
        // A cross product of zero or less means a reflex or straight corner at b, which cannot be
        // cut off.
        if (cross <= 0) {
            return false;
        }
        for (int p : remaining) {
            // Any other remaining vertex inside the triangle or on its edge blocks the cut.
            if (p != a && p != b && p != c && inside(x[p], y[p], x[a], y[a], x[b], y[b], x[c], y[c])) {
                return false;
            }
        }
        return true;
    }

    private static boolean inside(float px, float py, float ax, float ay, float bx, float by, float cx, float cy) {
        float d1 = (px - bx) * (ay - by) - (ax - bx) * (py - by);
        float d2 = (px - cx) * (by - cy) - (bx - cx) * (py - cy);
        float d3 = (px - ax) * (cy - ay) - (cx - ax) * (py - ay);
        // The point counts as inside when the three edge signs never disagree; a zero sign agrees
        // with either side, so points on an edge count as inside.
        boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(negative && positive);
    }
}
