/*
 * Turns drawables into OpenGL textures in two steps: loadBitmap decodes one as 32-bit ARGB at its
 * stored size, and loadGLTexture uploads a bitmap to a new texture name on the current GL context.
 * The bitmap stays with the caller.
 */
package com.vallenor.android.lowlyblocks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

public class TextureUtils2D {
	
	/**
	 * Decodes a drawable at its own pixel size, unscaled by screen density, so sprite-sheet
	 * coordinates hold.
	 */
	public static Bitmap loadBitmap(Context context, int resourceID) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeResource(context.getResources(), resourceID, options);
	}
	
	/**
	 * Uploads the bitmap as a new clamped 2D texture and returns its GL name. Without linear
	 * filtering texels are sampled directly, so neighbouring sprites don't bleed in.
	 */
	public static int loadGLTexture(GL10 gl, Bitmap bitmap, boolean linearFiltering) {
		int[] textures = new int[1];
		// glGenTextures writes one new name into textures[0]. It is bound first because the
		// parameter and upload calls below act on the bound texture.
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		
		float filter = linearFiltering ? GL10.GL_LINEAR : GL10.GL_NEAREST;
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
		// Clamping to the edge keeps texels from the opposite border out of samples taken at the
		// edges.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		
		// Only level 0 is uploaded, with no mipmaps, which the non-mipmap min filters set above
		// allow.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		return textures[0];
	}
}
