/*
 * Batches textured and/or coloured rectangles into client-side arrays and draws them with OpenGL
 * ES 1.0 in a single glDrawElements call. Each addBlock method appends one quad, four vertices of
 * two coordinates each, at slot numBlocks of the float arrays. renderBlocks copies the used part
 * into direct native-order buffers, enables only the arrays the batch needs, draws, and then
 * empties the batch. The index buffer is filled once at construction and reused for every batch,
 * so all add calls for a frame must come before that frame's renderBlocks call.
 */
package com.vallenor.android.lowlyblocks;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class BlockRenderer {
	
	/**
	 * numBlocks is both the next free slot and the number of quads drawn; renderBlocks sets it
	 * back to 0.
	 */
	private int numBlocks = 0;
	private int maxNumBlocks = 0;
	
	private IntBuffer vertexBuffer; // buffer holding the vertices
	private float vertexCoordinates[];
	private int vertexCoordinatesInt[];
	
	private IntBuffer textureBuffer; // buffer holding the texture coordinates
	private float textureCoordinates[];
	private int textureCoordinatesInt[];
	
	private IntBuffer colorBuffer; // Buffer for colors
	private float colorCoordinates[];
	private int colorCoordinatesInt[];
	
	private ShortBuffer indexBuffer; // buffer for indexes
	
	/**
	 * These flags apply to the whole batch: once any block needs colours or texture coordinates,
	 * that array is enabled for every block drawn in the same call.
	 */
	private boolean useColorPointer = false;
	private boolean useTexturePointer = false;	
	
	/**
	 * Read when a block is added, so a change affects only blocks added afterwards.
	 */
	private boolean upsideDown = false;
	
	public BlockRenderer(int maxNumBlocks){
		numBlocks = 0;
		this.maxNumBlocks = maxNumBlocks;
		// 8 values per block (4 vertices x 2 coordinates) at 4 bytes each.
		int numVerterBufferBytes = maxNumBlocks*32;
		
		ByteBuffer vbb = ByteBuffer.allocateDirect(numVerterBufferBytes); 
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asIntBuffer();
		vertexCoordinates = new float[maxNumBlocks*8];
		vertexCoordinatesInt = new int[vertexCoordinates.length];
		
		ByteBuffer bb = ByteBuffer.allocateDirect(numVerterBufferBytes);
		bb.order(ByteOrder.nativeOrder());
		textureBuffer = bb.asIntBuffer();
		textureCoordinates = new float[maxNumBlocks*8]; // Same size as vertex
		textureCoordinatesInt = new int[textureCoordinates.length];
		
		ByteBuffer cbb = ByteBuffer.allocateDirect(numVerterBufferBytes*4); // 4 floats per vertex
		cbb.order(ByteOrder.nativeOrder());
		colorBuffer = cbb.asIntBuffer();
		colorCoordinates = new float[maxNumBlocks*32]; // 4 floats per vertex
		colorCoordinatesInt = new int[colorCoordinates.length];
		
		ByteBuffer ibb = ByteBuffer.allocateDirect(maxNumBlocks*2*6); // 2 bytes for a short * 6 specifiers
		ibb.order(ByteOrder.nativeOrder());
		indexBuffer = ibb.asShortBuffer();
		short[] indexes = new short[maxNumBlocks*6];
		// Each quad becomes triangles (0,1,2) and (0,2,3) over its own four vertices. GL reads the
		// indices as unsigned shorts, so vertex numbers up to 65535, that is up to 16384 blocks,
		// come out right even where the cast to short turns negative.
		for (int i = 0; i < maxNumBlocks; i++) {
			indexes[i*6] = (short) (i*4);
			indexes[i*6+1] = (short) (i*4 + 1);
			indexes[i*6+2] = (short) (i*4 + 2);
			indexes[i*6+3] = (short) (i*4);
			indexes[i*6+4] = (short) (i*4 + 2);
			indexes[i*6+5] = (short) (i*4 + 3);
		}
		indexBuffer.put(indexes);
		((Buffer) indexBuffer).position(0);
	}
	
	public void setUpsideDown(boolean upsideDown) {
		this.upsideDown = upsideDown;
	}
	
	private boolean addBlockVertexData(float x, float y, float widthGL, float heightGL) {
		// When the batch is full, the block and all of its data are dropped without notice until
		// renderBlocks empties the batch.
		if(numBlocks >= maxNumBlocks) {
			return false;
		} else {
			// Add vertex data
			if (!upsideDown) {
				vertexCoordinates[numBlocks*8] = x;
				vertexCoordinates[numBlocks*8+1] = y;
				vertexCoordinates[numBlocks*8+2] = x + widthGL;
				vertexCoordinates[numBlocks*8+3] = y;
				vertexCoordinates[numBlocks*8+4] = x + widthGL;
				vertexCoordinates[numBlocks*8+5] = y + heightGL;
				vertexCoordinates[numBlocks*8+6] = x;
				vertexCoordinates[numBlocks*8+7] = y + heightGL;
			} else {
				// Upside down
				vertexCoordinates[numBlocks*8+4] = x;
				vertexCoordinates[numBlocks*8+5] = y;
				vertexCoordinates[numBlocks*8+6] = x + widthGL;
				vertexCoordinates[numBlocks*8+7] = y;
				vertexCoordinates[numBlocks*8] = x + widthGL;
				vertexCoordinates[numBlocks*8+1] = y + heightGL;
				vertexCoordinates[numBlocks*8+2] = x;
				vertexCoordinates[numBlocks*8+3] = y + heightGL;
			}
			return true;
		}		
	}
	
	private void addBlockTextureData(float u, float v, float texWidth, float texHeight) {

	// Add default texture data
		textureCoordinates[numBlocks*8] = u;
		textureCoordinates[numBlocks*8+1] = v;
		textureCoordinates[numBlocks*8+2] = u + texWidth;
		textureCoordinates[numBlocks*8+3] = v;
		textureCoordinates[numBlocks*8+4] = u + texWidth;
		textureCoordinates[numBlocks*8+5] = v + texHeight;
		textureCoordinates[numBlocks*8+6] = u;
		textureCoordinates[numBlocks*8+7] = v + texHeight;
	}
	
	private void addColorData(float r, float g, float b, float a) {
		// The same colour goes to all four vertices, 16 floats per block.
		for (int i = 0; i < 4; i++) {
			colorCoordinates[numBlocks*16+(i*4)+0] = r;
			colorCoordinates[numBlocks*16+(i*4)+1] = g;
			colorCoordinates[numBlocks*16+(i*4)+2] = b;
			colorCoordinates[numBlocks*16+(i*4)+3] = a;
		}

	}
	
	public void addBlock(float x, float y, float widthGL, float heightGL, 
			float u, float v, float texWidth, float texHeight) {
		if(addBlockVertexData(x, y, widthGL, heightGL))  {
			addBlockTextureData(u, v, texWidth, texHeight);
			// White is written so this block still has a colour entry if another block in the
			// batch enables the colour array; under the default modulate texture environment,
			// white leaves the texture colour unchanged.
			addColorData(1, 1, 1, 1);
			useTexturePointer = true;
			++numBlocks;
		}
	}
	
	public void addBlock(float x, float y, float widthGL, float heightGL, 
			float u, float v, float texWidth, float texHeight,
			float r, float g, float b, float a) {
		if(addBlockVertexData(x, y, widthGL, heightGL))  {
			addBlockTextureData(u, v, texWidth, texHeight);
			addColorData(r, g, b, a);
			useColorPointer = true;
			useTexturePointer = true;
			++numBlocks;
		}
	}
	
	public void addBlockColorOnly(float x, float y, float widthGL, float heightGL, 
			float r, float g, float b, float a) {
		// No texture coordinates are written here; if the batch also has textured blocks, this
		// slot keeps whatever texture coordinates were last stored in it.
		if(addBlockVertexData(x, y, widthGL, heightGL) ) {
			addColorData(r, g, b, a);
			useColorPointer = true;
			++numBlocks;
		}
	}
	
	public void renderBlocks(GL10 gl, int textureAtlasID) {	
		if(numBlocks > 0) {
			
			int size = numBlocks*8;
			// Enabled the vertices buffer for writing and to be used during rendering.
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);	
			
			for(int i = 0; i < size; ++i) {
				// floatToIntBits in a native-order IntBuffer produces the same bytes a FloatBuffer
				// would hold, so GL_FLOAT reads them correctly. Only the first numBlocks*8 values
				// are copied.
				vertexCoordinatesInt[i] = Float.floatToIntBits(vertexCoordinates[i]);
			}
			vertexBuffer.put(vertexCoordinatesInt, 0, size);
			// Reset the buffer position to the beginning
			((Buffer) vertexBuffer).position(0);		

			if(useTexturePointer) {
				// Enabled to be used as a texture
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				// Bind the texture atlas
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textureAtlasID);
				for(int i = 0; i < size; ++i) {
					textureCoordinatesInt[i] = Float.floatToIntBits(textureCoordinates[i]);
				}
				textureBuffer.put(textureCoordinatesInt, 0, size);
				((Buffer) textureBuffer).position(0);
				// Active the texture coordinates buffer for writing and to be used during rendering
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
			}
			if(useColorPointer) {
				gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
				// Colours take 16 values per block instead of 8.
				size = numBlocks*16;
				for(int i = 0; i < size; ++i) {
					colorCoordinatesInt[i] = Float.floatToIntBits(colorCoordinates[i]);
				}
				colorBuffer.put(colorCoordinatesInt, 0, size);
				((Buffer) colorBuffer).position(0);
				// Active the color buffer to be used during rendering
				gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
			}

			// Specify the vertices that will form the primitives.
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);

			// Draw the vertices as triangles, based on the Index Buffer information
			gl.glDrawElements(GL10.GL_TRIANGLES, numBlocks*6, GL10.GL_UNSIGNED_SHORT, indexBuffer); 	
			
			// Disabled the client state before leaving
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			if(useTexturePointer) {
				// Everything enabled above is disabled again, so texturing and the client arrays
				// are off after every call whatever this batch used.
				gl.glDisable(GL10.GL_TEXTURE_2D);
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);		
			}
			if(useColorPointer) {
				gl.glDisableClientState(GL10.GL_COLOR_ARRAY);	
			}	
			// Clear the block buffer
			numBlocks = 0;
			useColorPointer = false;
			useTexturePointer = false;
		}
	}
	
}
