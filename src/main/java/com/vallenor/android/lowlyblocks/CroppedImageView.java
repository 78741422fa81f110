/*
 * An ImageView that ignores the usual image drawing and paints one cached bitmap, the title
 * drawable cropped to a given size, at its top-left corner.
 */
package com.vallenor.android.lowlyblocks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CroppedImageView extends ImageView {
	private Context context;
	private Bitmap backgroundBitmap = null;
	public CroppedImageView(Context context) {
		super(context);
		this.context = context;
	}
	public CroppedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	public CroppedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * Call with the target width and height before the view must show anything. The crop keeps the
	 * aspect ratio, and the result is also handed to setImageBitmap.
	 */
	public void createBackgroundBitmap(int width, int height) {
		backgroundBitmap = BitmapUtils.cropBitmapPreserveAspectRatio(TextureUtils2D.loadBitmap(context, R.drawable.title), width, height, true);
		setImageBitmap(backgroundBitmap);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// onDraw never calls super, so the view stays blank until createBackgroundBitmap has run.
		if (backgroundBitmap != null) {
			canvas.drawBitmap(backgroundBitmap, 0, 0, null);
		}
	}
}
