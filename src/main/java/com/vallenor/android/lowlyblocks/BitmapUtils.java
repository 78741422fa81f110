/*
 * Bitmap helpers that each build a new ARGB_8888 bitmap from a source without altering it: a
 * 180-degree rotation, a copy padded to power-of-two sides, and a centre crop scaled to a target
 * size. Two shared black stroke paints are provided as well.
 */
package com.vallenor.android.lowlyblocks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapUtils {

	public static final Paint BLACK_PAINT_WIDTH_2 = new Paint();
	public static final Paint BLACK_PAINT_WIDTH_1;
	static {
		BLACK_PAINT_WIDTH_2.setARGB(255, 0, 0, 0);
		BLACK_PAINT_WIDTH_2.setStrokeWidth(2.0f);
		BLACK_PAINT_WIDTH_2.setStyle(Paint.Style.STROKE);
		
		BLACK_PAINT_WIDTH_1 = new Paint();
		BLACK_PAINT_WIDTH_1.setARGB(255, 0, 0, 0);
		// A stroke width of 0 draws a hairline, one pixel wide whatever the canvas scaling.
		BLACK_PAINT_WIDTH_1.setStrokeWidth(0);
		BLACK_PAINT_WIDTH_1.setStyle(Paint.Style.STROKE);
	}
	
	public static Bitmap reverseBitmap(Bitmap sourceBitmap) {
		int[] pixels = new int[sourceBitmap.getWidth()*sourceBitmap.getHeight()];
		sourceBitmap.getPixels(pixels, 0, sourceBitmap.getWidth(), 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
		int width = sourceBitmap.getWidth();
		int height = sourceBitmap.getHeight();
		
		int rowOffset, temp;
		
		// Mirrors each row, and the loop below then mirrors the rows top to bottom; together the
		// two loops rotate the image by 180 degrees. With an odd width or height, the middle
		// column or row stays in place.
		for(int r = 0; r < height; r++) {
			rowOffset = r * width;
			for(int c = 0; c < width/2; c++) {
				temp = pixels[rowOffset+c];
				pixels[rowOffset+c] = pixels[rowOffset+width-c-1];
				pixels[rowOffset+width-c-1] = temp;
			}
		}
		
		for(int r = 0; r < height/2; ++r) {
			rowOffset = r * width;
			int rowOffset2 = (height-r-1) * width;
			for(int c = 0; c < width; ++c) {
				// Swap the top and bottom
				temp = pixels[rowOffset + c];
				pixels[rowOffset + c] = pixels[rowOffset2 + c];
				pixels[rowOffset2 + c] = temp;
			}
		}
		
		Bitmap reversedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		reversedBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		
		return reversedBitmap;
	}
	
	public static Bitmap growToPowerOfTwo(Bitmap sourceBitmap) {
		// Each side doubles up to the first power of two at least as large, for example 100x300
		// becomes 128x512. The source sits at the top-left and the rest stays transparent.
		int width = 1; int height = 1;
		while (width < sourceBitmap.getWidth()) width *= 2;
		while (height < sourceBitmap.getHeight()) height *= 2;
		Bitmap powerTwoBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(powerTwoBitmap);
		c.drawBitmap(sourceBitmap, 0, 0, null);
		
		return powerTwoBitmap;
	}
	
	/**
	 * Crops the given sourceBitmap around its center to the aspect ratio of the requested size,
	 * then scales the cropped area to the requested size. allowUpscale is not used.
	 */
	public static Bitmap cropBitmapPreserveAspectRatio(Bitmap sourceBitmap, int boardWidth, int boardHeight, boolean allowUpscale) {		
		// Determine how much to crop the image from either end
		float boardAspectRatio = (float)boardHeight/(float)boardWidth;
		float backgroundTexWidthU = 1;
		float backgroundTexWidthV = 1;
		float aspectRatio = (float)sourceBitmap.getHeight()/(float)sourceBitmap.getWidth();
		
		// Ratios are height over width. Example: a 1000x500 source (0.5) for a 400x600 board (1.5)
		// takes the else branch, so U becomes 0.333 and the 333-pixel-wide centre strip starting
		// at x 333 is stretched to 400x600.
		if(aspectRatio >= boardAspectRatio) { // Chop from the top and bottom
			backgroundTexWidthV = boardAspectRatio/aspectRatio;	
		} else { // Chop from the sides
			backgroundTexWidthU = aspectRatio/boardAspectRatio;
		}
		
		int newWidth = (int)(sourceBitmap.getWidth()*backgroundTexWidthU);
		int newHeight = (int)(sourceBitmap.getHeight()*backgroundTexWidthV);
		
		int newWidthToenter = (sourceBitmap.getWidth()-newWidth)/2;
		int newHeightToenter = (sourceBitmap.getHeight()-newHeight)/2;
		
		Rect srcRect = new Rect(newWidthToenter, newHeightToenter, (int)(sourceBitmap.getWidth()*backgroundTexWidthU)+newWidthToenter, (int)(sourceBitmap.getHeight()*backgroundTexWidthV)+newHeightToenter);
		Rect dstRect = new Rect(0,0,boardWidth,boardHeight);
			
		Bitmap cropped = Bitmap.createBitmap(boardWidth, boardHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(cropped);
		
		c.drawBitmap(sourceBitmap, srcRect, dstRect, null);
	
		return cropped;
	}
}
