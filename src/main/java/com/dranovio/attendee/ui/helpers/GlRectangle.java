/*
 * Draws a rectangle as a quad in OpenGL ES 1.1, optionally scaled, rotated about the origin and
 * offset. The constructor only stores bounds and a texture id. build() needs a current GL context:
 * it computes and uploads the four corners, then uploads either texture coordinates (non-zero
 * textureId) or a flat per-vertex color (zero textureId). draw() renders whichever path build()
 * chose. A zero textureId means a colored fill with a gray outline, so color must be set before
 * build() in that case.
 */
package com.dranovio.attendee.ui.helpers;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES11;
import android.opengl.GLU;
import android.text.TextPaint;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class GlRectangle
{
	/** The buffer holding the vertices */
	public FloatBuffer vertexBuffer;
	/** The buffer holding the texture coordinates */
	public FloatBuffer texCoordBuffer;

	/** The buffer holding the indices */
	public ShortBuffer indexBuffer;

	/** Our texture pointer */
	public int textureId;

	/** The initial vertex definition */
	public float vertices[];

	/** The initial texture coordinates (u, v) */
	public float texCoords[];

	/** The initial indices definition */
	public short indices[];
	
	/** Bounds in pixels */
	public RectF bounds;
	
	/** Screen offset */
	PointF offset;
	
	/** zoom scale */
	float scale;
	
	/** Screen rotation */
	float rotation;
	
	/**
	 * texCoordBufferId holds the texture-coordinate buffer when textureId is non-zero and the
	 * color buffer when it is zero; draw() binds it to match.
	 */
	int vertexBufferId;
	int texCoordBufferId;


	public float color[];
	public FloatBuffer colorBuffer;

	// Paint object for drawing the text
	public TextPaint textPaint = new TextPaint();
	
	/** Initializes the shape */
	public GlRectangle(float x1, float y1, float x2, float y2, int id)
	{
		bounds = new RectF(x1, y1, x2, y2);
		offset = new PointF(0, 0);
		scale = 1.0f;
		rotation = 0;
		textureId = id;
		color = null;
	}

	//builds the vector object
	public final void build()
	{
		float x1 = bounds.left * scale;
		float x2 = bounds.right * scale;
		// y1 takes bounds.bottom and y2 takes bounds.top, so p1 and p4 share the top value. With
		// bounds (0,0,10,20), scale 1, rotation 0 and zero offset, the corners are p1 (0,0), p2
		// (0,20), p3 (10,20) and p4 (10,0).
		float y1 = bounds.bottom * scale;
		float y2 = bounds.top * scale;
		PointF p1 = new PointF(x1, y2);	// upper left
		PointF p2 = new PointF(x1, y1);	// lower left
		PointF p3 = new PointF(x2, y1);	// lower right
		PointF p4 = new PointF(x2, y2);	// upper right
		float sinTheta = (float)Math.sin(rotation);
		float cosTheta = (float)Math.cos(rotation);
		float z = 0.5f;
		// Colored rectangles (textureId 0) sit at z 0.5 and textured ones at z 2.0.
		switch(this.textureId)
		{
		case 0:
			z = 0.5f;
			break;
		default:
			z = 2.0f;
			break;
		}
		// Each corner is rotated by rotation radians about the origin, overwriting the unrotated
		// values set above, and only then is the offset added. With rotation pi/2, p4 (10,0)
		// becomes (0,10).
		p1.x = x1 * cosTheta - y2 * sinTheta;
		p1.y = x1 * sinTheta + y2 * cosTheta;
		p2.x = x1 * cosTheta - y1 * sinTheta;
		p2.y = x1 * sinTheta + y1 * cosTheta;
		p3.x = x2 * cosTheta - y1 * sinTheta;
		p3.y = x2 * sinTheta + y1 * cosTheta;
		p4.x = x2 * cosTheta - y2 * sinTheta;
		p4.y = x2 * sinTheta + y2 * cosTheta;
		p1.x += offset.x;
		p1.y += offset.y;
		p2.x += offset.x;
		p2.y += offset.y;
		p3.x += offset.x;
		p3.y += offset.y;
		p4.x += offset.x;
		p4.y += offset.y;
		vertices = new float[] {p1.x,p1.y,z, p2.x,p2.y,z, p3.x,p3.y,z, p4.x,p4.y,z};		
		// Two triangles, p1-p2-p3 and p1-p3-p4, share the p1-p3 diagonal.
		indices = new short[] {0, 1, 2, 0, 2, 3};
	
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

		//the two arrays are set. Now just build the float buffer.
		if (this.textureId != 0)
		{
			// Texture coordinates follow the p1..p4 order, so (0,0) lands on p1 and (1,1) on p3.
			texCoords = new float[] {0.0f,0.0f, 0.0f,1.0f, 1.0f,1.0f, 1.0f,0.0f};
			
			ByteBuffer byteBuf3 = ByteBuffer.allocateDirect(texCoords.length * 4);
			byteBuf3.order(ByteOrder.nativeOrder());
			texCoordBuffer = byteBuf3.asFloatBuffer();
			texCoordBuffer.put(texCoords);
			texCoordBuffer.position(0);

			int[] tbos = new int[1];
			GLES11.glGenBuffers(1, tbos, 0);
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, tbos[0]);
			GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, texCoords.length*4, texCoordBuffer, GLES11.GL_STATIC_DRAW);
			texCoordBufferId = tbos[0];

			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER,0);
		}
		else
		{
			// Indexing color throws NullPointerException if it is still the constructor's null.
			// All four vertices get the same RGB, scaled from 0-255 to 0-1, with alpha 1.
			float cvals[] = {	color[0] / 255f, color[1] / 255f, color[2] / 255f, 1.0f,
								color[0] / 255f, color[1] / 255f, color[2] / 255f, 1.0f,
								color[0] / 255f, color[1] / 255f, color[2] / 255f, 1.0f,
								color[0] / 255f, color[1] / 255f, color[2] / 255f, 1.0f	};
			
			ByteBuffer byteBuf3 = ByteBuffer.allocateDirect(cvals.length * 4);
			byteBuf3.order(ByteOrder.nativeOrder());
			colorBuffer = byteBuf3.asFloatBuffer();
			colorBuffer.put(cvals);
			colorBuffer.position(0);
			
			int[] tbos = new int[1];
			GLES11.glGenBuffers(1, tbos, 0);
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, tbos[0]);
			GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, cvals.length * 4, colorBuffer, GLES11.GL_STATIC_DRAW);
			texCoordBufferId = tbos[0];

			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER,0);
		}
	}
	


	public final void draw(GL10 gl)
	{
		// indices stays null until build() has run, so drawing before then does nothing.
		if (indices == null)
			return;
		if (this.textureId == 0)
		{
			GLES11.glPushMatrix();
			
			//bind the previously generated vertex VBO
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexBufferId);
			GLES11.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			GLES11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);

			GLES11.glFrontFace(GL10.GL_CW);

			GLES11.glColor4f(.8f, .8f, .8f, .8f);
			GLES11.glLineWidth(3);
			
			// The outline is drawn before the color array is enabled, so it takes the constant
			// gray from glColor4f rather than the per-vertex colors.
			GLES11.glDrawArrays(GL10.GL_LINE_LOOP, 0, 4);
			
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, texCoordBufferId);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			GLES11.glColorPointer(4, GL10.GL_FLOAT, 0, 0);
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
			// The fill reads indices from the client-side indexBuffer, while vertices and colors
			// come from the buffer objects that were bound when their pointers were set.
			GLES11.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
			
			//disable the client state before leaving
			GLES11.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			GLES11.glDisableClientState(GL10.GL_COLOR_ARRAY);
			GLES11.glPopMatrix();
		}
		else
		{
			GLES11.glPushMatrix();
			
		    //bind the previously generated vertex VBO
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexBufferId);
		    GLES11.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		    GLES11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);

			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, texCoordBufferId);
			GLES11.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			GLES11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);

			GLES11.glEnable(GL10.GL_TEXTURE_2D);
			GLES11.glEnable(GL10.GL_BLEND);
			GLES11.glBlendFunc(GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
			GLES11.glFrontFace(GL10.GL_CW);

			GLES11.glColor4f(1, 1, 1, 1);
			GLES11.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			// check for errors
			int error = gl.glGetError();
			if (error != GL10.GL_NO_ERROR)
			{
			    Log.e("OPENGL", "GL Texture Load Error: " + GLU.gluErrorString(error));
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


}
