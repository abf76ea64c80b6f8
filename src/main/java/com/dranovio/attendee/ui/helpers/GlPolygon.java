/*
 * Turns a booth's corner list into an OpenGL ES 1.1 polygon. The constructor copies the corners
 * and the booth's text fields. build() needs a current GL context: it lays the corners out at z
 * 2.0, triangulates them, fills direct native-order buffers, and uploads vertices and per-vertex
 * colors into two buffer objects whose ids it stores in vertexBufferId and colorBufferId. build()
 * must run after construction with a non-null color, because its last step, buildColorBuffer,
 * reads the RGB values and the point count.
 */
package com.dranovio.attendee.ui.helpers;

import android.graphics.PointF;
import android.opengl.GLES11;
import android.text.TextPaint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class GlPolygon 
{
	/** The buffer holding the vertices */
	public FloatBuffer vertexBuffer;

	/** The buffer holding the indices */
	public ShortBuffer indexBuffer;

	/** Base RGB color (0-255) */
	public float colors[];

	/** The initial vertex definition */
	public float vertices[];

	
	/** The initial indices definition */
	public short indices[];

	BlockDataSource.BoothShape source;

	public int vertexBufferId;
	public int colorBufferId;
	
	/** Polygon corner points */
	public PointF points[];

	
	// Paint object for drawing the text
	TextPaint textPaint = new TextPaint();
	public int count;
	
	String nameText;
	public String detailText;
	public String noteText;
	
	public float extras[];
	public FloatBuffer colorBuffer;
	
	/** Initializes the shape */
	public GlPolygon(BlockDataSource.BoothShape booth, float color[])
	{
		LinkedList<PointF> canvas_points = new LinkedList<PointF>(Arrays.asList(booth.corners));
		// Exactly seven corners lose the last one, so a seven-corner booth becomes a six-point
		// polygon; any other count is kept as is. Arrays.asList copies no elements, so the PointF
		// objects are shared with the booth.
		if (canvas_points.size() == 7)
		{
			canvas_points.remove(6);	// drop the seventh corner
		}
		points = new PointF[canvas_points.size()];
		int i = 0;
		for (PointF point : canvas_points)
		{
			points[i++] = point;
		}
		nameText = booth.title;
		detailText = booth.orgId;
		noteText = booth.category;
		source = booth;
		colors = color;
	}

	/**
	 * Expands one RGB triple (0-255) into an RGBA entry per corner with alpha 1. For example,
	 * {255, 128, 0} with six points gives six copies of (1.0, 0.502, 0.0, 1.0), which is 24 floats
	 * or 96 bytes, uploaded as a static buffer.
	 */
	private void buildColorBuffer(float[] cval)
	{
		List<Float> clist = new ArrayList<Float>();
		for (int i = 0 ; i < points.length ; i++)
		{
			clist.add(cval[0] / 255f);
			clist.add(cval[1] / 255f);
			clist.add(cval[2] / 255f);
			clist.add(1.0f);							// alpha
		}
		float cvals[] = new float[clist.size()];
		int i = 0;
		for (Float f : clist) 
		{
			cvals[i++] = (f != null ? f : Float.NaN);
		}

		ByteBuffer byteBuf3 = ByteBuffer.allocateDirect(cvals.length * 4);
		byteBuf3.order(ByteOrder.nativeOrder());
		colorBuffer = byteBuf3.asFloatBuffer();
		colorBuffer.put(cvals);
		colorBuffer.position(0);
		
		int[] tbos = new int[1];
		GLES11.glGenBuffers(1, tbos, 0);
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, tbos[0]);
		GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, cvals.length*4, colorBuffer, GLES11.GL_STATIC_DRAW);
		colorBufferId = tbos[0];
		
		// Unbinding leaves GL_ARRAY_BUFFER at 0, so later pointer calls that pass client-side
		// arrays are not read as offsets into this buffer.
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER,0);		
	}


	public final void build()
	{
		//build the vertices array
		List<Float> clist = new ArrayList<Float>();
		clist.clear();
		float zval = 2.0f;			// flatten all geometry to be on same plane
		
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

		vertices = cvals;
		
		indices = PolygonTriangulation.triangulate(vertices);
		// When triangulation returns null, the indices fall back to 0..n-1 in corner order, e.g.
		// {0,1,2,3} for four corners.
		if (indices == null)
		{
			indices = new short[points.length];
			for (i = 0 ; i < points.length ; i++)
			{
				indices[i] = (short)i;
			}
		}
		
		//a float has 4 bytes so we allocate for each coordinate 4 bytes
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuf.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		
		ByteBuffer byteBuf2 = ByteBuffer.allocateDirect(indices.length * 2);
		byteBuf2.order(ByteOrder.nativeOrder());
		indexBuffer = byteBuf2.asShortBuffer();
		indexBuffer.put(indices);
		indexBuffer.position(0);
		
		int[] vbos = new int[1];
		GLES11.glGenBuffers(1, vbos, 0);
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vbos[0]);
		GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, vertices.length*4, vertexBuffer, GLES11.GL_STATIC_DRAW);
		vertexBufferId = vbos[0];

		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER,0);
		
		buildColorBuffer(colors);
	}

}
