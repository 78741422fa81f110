/*
 * A grid view that paints an optional bitmap before its children, so the thumbnails are drawn on
 * top of it. The owner creates the bitmap at the size it wants and deletes it to free the pixels.
 * While no bitmap exists, the grid draws as a plain GridView.
 */
package com.vallenor.android.lowlyblocks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of puzzle thumbnails, drawn over the title background cropped to the screen.
 */
public class PuzzleView extends GridView {
	private Bitmap backgroundBitmap = null;
	
	public PuzzleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void createBackgroundBitmap(int width, int height) {
		backgroundBitmap = BitmapUtils.cropBitmapPreserveAspectRatio(TextureUtils2D.loadBitmap(getContext(), R.drawable.title), width, height, true);
	}
	
	public void deleteBackgroundBitmap() {
		if (backgroundBitmap != null) {
			// Setting the field to null after recycle stops dispatchDraw from drawing a recycled
			// bitmap.
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (backgroundBitmap != null) {
			canvas.drawBitmap(backgroundBitmap, 0, 0, null);
		}
		super.dispatchDraw(canvas);
	}
}
