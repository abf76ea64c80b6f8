/*
 * Renders a small textured square marker in OpenGL ES 1.1. The constructor builds a four-unit
 * square around the given location in edge order. initialize() needs a current GL context: it
 * triangulates and uploads the corners, makes a texture from the given bitmap or from a solid blue
 * one, and uploads texture coordinates. draw() renders the square shifted by how far nextLocation
 * lies from the original center. initialize() must run before draw(), which relies on the buffer
 * ids, texture id and indices it sets.
 */
package com.dranovio.attendee.ui.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.opengl.GLES11;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public final class SourcePin
{
	/** The buffer holding the vertices */
	public FloatBuffer vertexBuffer;
	/** The buffer holding the texture coordinates */
	public FloatBuffer texCoordBuffer;

	/** The buffer holding the indices */
	public ShortBuffer indexBuffer;

	/** Our texture pointer */
	int textureId;

	/** The initial vertex definition */
	public float vertices[];

	/** The initial texture coordinates (u, v) */
	public float texCoords[];

	/** The initial indices definition */
	public short indices[];
	
	/** Center location of the pin */
	public PointF center;
	ArrayList<PointF> corners;
	
	int vertexBufferId;
	int texCoordBufferId;


	
	/** Initializes the shape */
	public SourcePin(PointF location)
	{
		center = location;
		// Corners are offset by 2 each way. Location (10,10) gives, in the add order below, (8,8),
		// (12,8), (12,12) and (8,12), which walks around the square's edge rather than zigzagging.
		int offset = 2;
		PointF p1 = new PointF(location.x - offset, location.y - offset);
		PointF p2 = new PointF(location.x - offset, location.y + offset);
		PointF p3 = new PointF(location.x + offset, location.y - offset);
		PointF p4 = new PointF(location.x + offset, location.y + offset);
		corners = new ArrayList<PointF>();
		corners.add(p1);
		corners.add(p3);
		corners.add(p4);
		corners.add(p2);
		Log.d("SourcePin", "Object created with " + corners);
	}

	//builds the vector object
	public final void initialize(GL10 gl, Bitmap img)
	{
		List<Float> xx = new ArrayList<Float>();
		xx.clear();
		// Every corner sits at z 2.0, and the vertices stay at the constructed location; any later
		// movement comes only from the translation in draw().
		float z = 2.0f;
		for (PointF pt : corners)
		{
			xx.add(pt.x);
			xx.add(pt.y);
			xx.add(z);
		}
		float tt[] = new float[xx.size()];
		int i = 0;
		for (Float f : xx) 
		{
			tt[i++] = (f != null ? f : Float.NaN);
		}

		vertices = tt;		
		
		// The length of this index array sets the count passed to glDrawElements in draw().
		indices = PolygonTriangulation.triangulate(vertices);
	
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
		
		// A null bitmap is replaced by a 256x256 bitmap filled entirely with blue, so the marker
		// is opaque blue.
		if (img == null)
		{
			// no image given: use a plain blue texture
			img = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
			img.eraseColor(0);

			Canvas canvas = new Canvas(img);
			Paint p = new Paint();
			p.setColor(Color.BLUE);
			p.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, 256, 256, p);

			int textureIds[] = new int[1];
			gl.glGenTextures(1, textureIds, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
			textureId = textureIds[0];
			
			//and set the texture properties
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, img, 0);

			// The generated bitmap is recycled once texImage2D has copied its pixels into the
			// texture; a bitmap passed in by the caller is left for the caller to manage.
			img.recycle();
		}
		else
		{
			int textureIds[] = new int[1];
			//generate texture on gl and get id. The texture name returned is a unsigned int.
			gl.glGenTextures(1, textureIds, 0);
			//bind to created texture
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
			textureId = textureIds[0];
			
			//and set the texture properties
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);
			//finally populate our texture
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, img, 0);
		}

		// Texture coordinates follow the corner order. With the example above, (8,8) maps to
		// (0,0), (12,8) to (0,1), (12,12) to (1,1) and (8,12) to (1,0).
		texCoords = new float[] {0.0f, 0.0f, 0.0f,1.0f, 1.0f,1.0f, 1.0f, 0.0f};
		ByteBuffer byteBuf3 = ByteBuffer.allocateDirect(texCoords.length * 4);
		byteBuf3.order(ByteOrder.nativeOrder());
		texCoordBuffer = byteBuf3.asFloatBuffer();
		texCoordBuffer.put(texCoords);
		texCoordBuffer.position(0);

		int[] tbos = new int[1];
		GLES11.glGenBuffers(1, tbos, 0);
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, tbos[0]);
		GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, texCoords.length * 4, texCoordBuffer, GLES11.GL_STATIC_DRAW);
		texCoordBufferId = tbos[0];
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);

		Log.d("SourcePin", "Initialized with " + corners);
	}
	


	public final void draw(GL10 gl, PointF nextLocation)
	{
		GLES11.glPushMatrix();
		
		//bind the previously generated vertex VBO
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexBufferId);
		GLES11.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// An offset of 0 into the bound buffer objects means vertices and texture coordinates come
		// from the uploads in initialize(), while indices are read from the client-side
		// indexBuffer.
		GLES11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);

		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, texCoordBufferId);
		GLES11.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		GLES11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);

		GLES11.glEnable(GL10.GL_TEXTURE_2D);
		GLES11.glEnable(GL10.GL_BLEND);
		GLES11.glBlendFunc(GLES11.GL_SRC_ALPHA,GLES11.GL_ONE_MINUS_SRC_ALPHA);
		GLES11.glFrontFace(GL10.GL_CW);
		
		GLES11.glColor4f(1, 1, 1, 1);
		GLES11.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		// check for errors
		int error = gl.glGetError();
		if (error != GL10.GL_NO_ERROR)
		{
		    Log.e("OPENGL", "GL Texture Load Error: " + GLU.gluErrorString(error));
		}

		if (nextLocation != null)
		{
			// The shift is measured from the construction-time center, not from the last drawn
			// position. For example, center (10,10) and nextLocation (14,7) draw the square around
			// (14,7). The translation sits inside the push/pop pair, so it is undone after this
			// draw.
			float dx = nextLocation.x - center.x;
			float dy = nextLocation.y - center.y;
			// Translation happens only if dx or dy is non-zero. Example: (-3,-1) shifts by
			// (-3,-1), while (5,-2) shifts by (5,-2).
			if (dx != 0 || dy != 0)
			{
				GLES11.glTranslatef(dx, dy, 0);
			}
		}

		GLES11.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);

		//disable the texture and client state before leaving
		GLES11.glDisable(GL10.GL_BLEND);
		GLES11.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		GLES11.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		GLES11.glDisable(GL10.GL_TEXTURE_2D);
		GLES11.glPopMatrix();
	}


}
