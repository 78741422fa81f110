/*
 * Static helpers draw rectangles that start at the origin through the GL10 fixed pipeline, using
 * one shared set of vertex, texture-coordinate and index buffers. For textured rectangles,
 * prepareDrawingTexturedRects binds the texture and enables the arrays, drawTexturedRect2D fills
 * the shared buffers and draws, and unprepareDrawingTexturedRects turns the state off. Plain
 * rectangles follow the same pattern with prepareDrawingRects, drawRect2D and
 * unprepareDrawingRects. drawOutlinedBox enables and disables its own vertex array. Each draw call
 * overwrites the shared arrays, so one draw's data lasts only until the next call.
 */
package com.vallenor.android.lowlyblocks;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class RectangleGL
{
	/**
	 * Two triangles cover the quad: corner 0 at the origin, 1 at (x, 0), 2 at (x, y), 3 at (0, y).
	 */
	private static short [] indices = new short[] { 0, 1, 2, 0, 2, 3 };
	
	/**
	 * Public scratch arrays that every draw call rewrites.
	 */
	public static float [] vertices = new float[8];
	public static float [] textureCoordinates = new float[8];
	private static FloatBuffer vertexBuffer;
	private static ShortBuffer indexBuffer;
	private static FloatBuffer textureBuffer;
	/**
	 * The four corners in order, drawn as a closed line loop.
	 */
	private static short [] outlineBoxIndices = new short[] { 0, 1, 2, 3 };
	private static ShortBuffer outlineBoxIndexBuffer;
	static {
		// GL reads client arrays from direct buffers in native byte order; 8 floats take 32 bytes
		// and 6 shorts take 12.
		ByteBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4);
		buffer.order(ByteOrder.nativeOrder());
		vertexBuffer = buffer.asFloatBuffer();
		
		buffer = ByteBuffer.allocateDirect(indices.length * 2);
		buffer.order(ByteOrder.nativeOrder());
		indexBuffer = buffer.asShortBuffer();
		// Index buffers never change, so they are filled and rewound once; the vertex and texture
		// buffers are refilled on each draw.
		indexBuffer.put(indices);
		((Buffer) indexBuffer).position(0);
		
		buffer = ByteBuffer.allocateDirect(outlineBoxIndices.length * 2);
		buffer.order(ByteOrder.nativeOrder());
		outlineBoxIndexBuffer = buffer.asShortBuffer();
		outlineBoxIndexBuffer.put(outlineBoxIndices);
		((Buffer) outlineBoxIndexBuffer).position(0);
		
		buffer = ByteBuffer.allocateDirect(textureCoordinates.length * 4);
		buffer.order(ByteOrder.nativeOrder());
		textureBuffer = buffer.asFloatBuffer();
	}
	/**
	 * Sets up and tears down the vertex array itself, so no prepare call is needed.
	 */
	public static void drawOutlinedBox(GL10 gl, float worldDimensionX, float worldDimensionY) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		vertices[0] = 0;
		vertices[1] = 0;
		vertices[2] = worldDimensionX;
		vertices[3] = 0;
		vertices[4] = worldDimensionX;
		vertices[5] = worldDimensionY;
		vertices[6] = 0;
		vertices[7] = worldDimensionY;
		// put moves the position to 8, so it is rewound for GL to read from the first vertex.
		vertexBuffer.put(vertices);
		((Buffer) vertexBuffer).position(0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glDrawElements(GL10.GL_LINE_LOOP, outlineBoxIndices.length, GL10.GL_UNSIGNED_SHORT, outlineBoxIndexBuffer);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
	/*
	Draws a textured rectangle spanning from the origin to the given world dimensions.
	 */
	public static void drawTexturedRect2D(GL10 gl, float worldDimensionX, float worldDimensionY, float texLocationS, float texLocationT, float texDimensionS, float texDimensionT, boolean upsideDown) {
		if (!upsideDown) {
			vertices[0] = 0;
			vertices[1] = 0;
			vertices[2] = worldDimensionX;
			vertices[3] = 0;
			vertices[4] = worldDimensionX;
			vertices[5] = worldDimensionY;
			vertices[6] = 0;
			vertices[7] = worldDimensionY;
		}
		else {
			// Corners shift two places: texture corner 0 lands at (x, y) and corner 2 at the
			// origin, so the image appears turned 180 degrees in the same rectangle.
			vertices[4] = 0;
			vertices[5] = 0;
			vertices[6] = worldDimensionX;
			vertices[7] = 0;
			vertices[0] = worldDimensionX;
			vertices[1] = worldDimensionY;
			vertices[2] = 0;
			vertices[3] = worldDimensionY;
		}
		vertexBuffer.put(vertices);
		((Buffer) vertexBuffer).position(0);
		
		// Texture corners follow vertex order: s 0.25, t 0 with size 0.25 by 0.5 maps corner 0 to
		// (0.25, 0) and corner 2 to (0.5, 0.5).
		textureCoordinates[0] = texLocationS;
		textureCoordinates[1] = texLocationT;
		textureCoordinates[2] = texLocationS + texDimensionS;
		textureCoordinates[3] = texLocationT;
		textureCoordinates[4] = texLocationS + texDimensionS;
		textureCoordinates[5] = texLocationT + texDimensionT;
		textureCoordinates[6] = texLocationS;
		textureCoordinates[7] = texLocationT + texDimensionT;
		textureBuffer.put(textureCoordinates);
		((Buffer) textureBuffer).position(0);
		
		// Relies on prepareDrawingTexturedRects having bound the texture and enabled both arrays.
		drawTexture(gl);
	}
	public static void drawRect2D(GL10 gl, float worldDimensionX, float worldDimensionY) {
		vertices[0] = 0;
		vertices[1] = 0;
		vertices[2] = worldDimensionX;
		vertices[3] = 0;
		vertices[4] = worldDimensionX;
		vertices[5] = worldDimensionY;
		vertices[6] = 0;
		vertices[7] = worldDimensionY;
		vertexBuffer.put(vertices);
		((Buffer) vertexBuffer).position(0);
		
		// Relies on prepareDrawingRects having enabled the vertex array.
		draw(gl);
	}
	public static void prepareDrawingTexturedRects(GL10 gl, int textureID) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
	public static void unprepareDrawingTexturedRects(GL10 gl) {
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
	/**
	 * Draws whatever the shared buffers last held; if called directly, it repeats the last
	 * coordinates written.
	 */
	public static void drawTexture(GL10 gl) {
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
	}
	public static void prepareDrawingRects(GL10 gl) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	}
	public static void unprepareDrawingRects(GL10 gl) {
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
	public static void draw(GL10 gl) {
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
	}
}
