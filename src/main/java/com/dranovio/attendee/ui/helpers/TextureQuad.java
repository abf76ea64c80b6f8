/*
 * Builds fixed vertex and texture-coordinate buffers for a width-by-height quad, 1024 by 2048,
 * with corners in zigzag order (0,0), (w,0), (0,h), (w,h). Changing width, height, maxU or maxV
 * after construction does not change the buffers.
 */
package com.dranovio.attendee.ui.helpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;


public final class TextureQuad
{
	public FloatBuffer vertexBuffer;
	public FloatBuffer texCoordBuffer;
	public int bufferIds[] = new int[1];
	
	public float width = 1024;
	public float height = 2048;
	float maxU = 1.0f;
	float maxV = 1.0f;

	
	public TextureQuad()
	{
		float vertices[] = new float[] {	0,		0,		 0,
											width,  0,		 0,
											0,		height,	 0,
											width,  height,  0 };
		
		ByteBuffer vbb = ByteBuffer.allocateDirect(4*vertices.length);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		
		// The 32 bytes hold the eight texture floats. v runs opposite to y, so the corners at y 0
		// get v = maxV.
		ByteBuffer titlebb = ByteBuffer.allocateDirect(32);
		titlebb.order(ByteOrder.nativeOrder());
		texCoordBuffer = titlebb.asFloatBuffer();
		float texCoords[] = new float[] { 0, maxV, maxU, maxV, 0, 0, maxU, 0 };
		texCoordBuffer.clear();
		texCoordBuffer.put(texCoords);
		texCoordBuffer.position(0);
	}
	
}
