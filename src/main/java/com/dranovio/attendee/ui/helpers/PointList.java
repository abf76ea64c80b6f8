/*
 * Holds a copy of a point list as an array and flattens it for OpenGL. toFloatArray() returns x, y
 * and a fixed z of 1.3 for each point, so three points give nine floats.
 */
package com.dranovio.attendee.ui.helpers;

import android.graphics.PointF;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class PointList 
{
	/** The buffer holding the vertices */
	public FloatBuffer vertexBuffer;

	/** The initial vertex definition */
	public float vertices[];

	PointF[] points;
	public int count;

	public PointList(LinkedList<PointF> pts)
	{
		// Only the list is copied; the PointF objects are shared with the caller.
		points = new PointF[pts.size()];
		int i = 0;
		for (PointF point : pts)
		{
			points[i++] = point;
		}
	}


	public final float[] toFloatArray()
	{
		List<Float> clist = new ArrayList<Float>();
		clist.clear();
		float zval = 1.3f;			// flatten all geometry to be on same plane
		
		for (PointF pt : points)
		{
			clist.add(pt.x);
			clist.add(pt.y);
			clist.add(zval);
		}
		float cvals[] = new float[clist.size()];
		int i = 0;
		for (Float f : clist) 
		{
			cvals[i++] = (f != null ? f : Float.NaN);
		}

		return cvals;
	}
}
