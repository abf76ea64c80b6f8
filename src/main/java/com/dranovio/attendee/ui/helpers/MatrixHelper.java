package com.dranovio.attendee.ui.helpers;

import javax.microedition.khronos.opengles.GL10;

/**
 * Helper to OpenGL matrix manipulations.
 */
public final class MatrixHelper
{
	/**
	 * Each array holds a 4×4 matrix as 16 floats.
	 */
	public float projectionMatrix[];
	public float modelViewMatrix[];

	public MatrixHelper()
	{
		projectionMatrix = new float[16];
		modelViewMatrix = new float[16];
	}
	
	/**
	 * Applies matrix to OpenGL engine (GL_PROJECTION or GL_MODELVIEW)
	 */
	public static void applyMatrix(GL10 gl, int type, float matrix[])
	{
		gl.glMatrixMode(type);
		gl.glLoadMatrixf(matrix, 0);

	}
	
}
