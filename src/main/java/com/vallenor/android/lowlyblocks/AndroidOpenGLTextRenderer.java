/*
 * Draws strings built from a fixed character set, either through OpenGL ES 1.0 or onto an Android
 * Canvas. generateTextBitmap must run first. It measures each character with the given Paint and
 * draws it into its own bitmap, plus a flipped copy when upside-down support is on. It takes the
 * largest glyph size as the cell size and, for OpenGL, packs all glyphs into one square atlas.
 * prepareForGLDraw then uploads that atlas as a texture, and the GL draw methods map each
 * character to its atlas cell. Widths come from each glyph's measured bounds, and a space counts
 * as half a cell.
 */
package com.vallenor.android.lowlyblocks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLUtils;

import com.vallenor.lowlyblocks.core.MutableCharacter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class AndroidOpenGLTextRenderer {
	private List<Bitmap> textBitmaps = null;
	private List<Bitmap> textBitmapsReversed = null;
	private List<Rect> textBoundsList = null;
	/**
	 * Maps each character to its index in textBoundsList and the glyph bitmap lists. Lookups
	 * report a missing character as index numGlyphs, and every lookup then rejects that index.
	 */
	private HashMap<MutableCharacter, Integer> charToIndex = null;
	/**
	 * One key object is reused by setting its value before each map lookup, so no object is
	 * allocated per character; since it is shared, lookups from several threads at once would
	 * overwrite each other's key.
	 */
	private MutableCharacter lookUpChar = new MutableCharacter((char) 0);

	/**
	 * Cell size is the largest measured glyph width and height, so any glyph fits in one atlas
	 * cell.
	 */
	private int cellHeight = 0;
	private int cellWidth = 0;
	/**
	 * Each atlas line holds numRows glyphs, and there are up to numCols lines; the draw methods
	 * split a glyph index the same way.
	 */
	private int numRows = 0;
	private int numCols = 0;
	
	private int numGlyphs = 0;
	private int bitmapWidth = 0;
	private int bitmapHeight = 0;
	
	/**
	 * Font ascent from Paint.FontMetrics, truncated to int; it is negative because it lies above
	 * the baseline, which the vertical offsets in the draw methods take into account.
	 */
	private int ascent = 0;

	/**
	 * Fraction of a cell advanced for a space; a 20 pixel cell gives 10.
	 */
	private static final float SPACE_LENGTH = 0.5f;
	private boolean initialized = false;
	
	private Bitmap fontAtlas = null;
	
	private int texID;
	private boolean preparedGLDraw = false;

	/**
	 * Fixed at construction: upside-down drawing needs the flipped bitmaps, OpenGL needs the
	 * atlas, and Canvas drawing keeps the per-glyph bitmaps after the atlas is built.
	 */
	private boolean supportUpsideDown = false;
	private boolean supportsOpenGL = false;
	private boolean supportsCanvas = false;

	
	public AndroidOpenGLTextRenderer(boolean supportUpsideDown, boolean supportsOpenGL, boolean supportsCanvas) {
		this.supportUpsideDown = supportUpsideDown;
		this.supportsOpenGL = supportsOpenGL;
		this.supportsCanvas = supportsCanvas;
	}

	/**
	 * Only set when supportsOpenGL is true, otherwise it stays null after initialization.
	 */
	public Bitmap getFontAtlas() {
		if (!initialized) {
			throw new IllegalStateException(
					"Not initialized!  Cannot get font atlas");
		}
		return fontAtlas;
	}
	
	public int getTextHeight() {
		return cellHeight;
	}

	public int getSpaceWidth() {
		return (int) (SPACE_LENGTH * cellWidth);
	}

	
	/**
	 * Runs on the thread that owns the GL context, after generateTextBitmap. Nearest filtering
	 * keeps texels from being blended with neighbouring cells. After the upload the atlas bitmap
	 * is recycled, so getFontAtlas then returns a recycled bitmap.
	 */
	public void prepareForGLDraw(GL10 gl) {
		if (!initialized) {
			throw new IllegalStateException(
					"Not initialized!  Cannot call prepareForGLDraw.  Call generateTextBitmap first.");
		}
		if (!supportsOpenGL) {
			throw new IllegalStateException(
					"Not configured to use OpenGL!");
		}
		int[] temp = new int[1];
		gl.glGenTextures(1, temp, 0);
		texID = temp[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texID);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_NEAREST);

		// Stops tiling (for example, a 10x10 square would use texture from a 1x1
		// square multiple times, this would be the case for a 2x2 square where
		// the texture image only goes up to 1.0
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);

		// Pass to GLUtils
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texID);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, fontAtlas, 0);
		fontAtlas.recycle();
		System.gc();
				
		preparedGLDraw = true;
	}
	

	/**
	 * Looks only at the first character and returns how far its width falls short of a full cell,
	 * or 0 for a space or empty text; a 20 pixel cell with a 12 pixel first glyph gives 8.
	 */
	public int getTextWidthUpsideDownOffset(CharSequence text) {
		if (text == null || text.length() == 0) {
			return 0;
		}
		int lastCharWidthDifference = 0;
		
		char c = text.charAt(0);
		int ascii = c;
		lookUpChar.value = c;
		int charPosition = charToIndex.containsKey(lookUpChar) ? charToIndex.get(lookUpChar) : numGlyphs;

		if ((charPosition >= numGlyphs) || (charPosition < 0)) {
			throw new IllegalArgumentException("Character: " + c
					+ " (ascii" + ascii + ") is not supported");
		}

		Rect charBounds = textBoundsList.get(charPosition);
		int charWidth = charBounds.width();

		if (ascii == 32) {
			lastCharWidthDifference = 0;
		} else {
			lastCharWidthDifference = cellWidth - charWidth;
		}
		return lastCharWidthDifference;
	}
	
	/**
	 * Sums measured glyph widths, counting a space as (int)(cellWidth * 0.5); with cellWidth 20,
	 * "a b" with glyph widths 12 and 15 gives 12 + 10 + 15 = 37.
	 */
	public int getTextWidth(CharSequence text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int ascii = c;
			lookUpChar.value = c;
			int charPosition = charToIndex.containsKey(lookUpChar) ? charToIndex.get(lookUpChar) : numGlyphs;

			if ((charPosition >= numGlyphs) || (charPosition < 0)) {
				throw new IllegalArgumentException("Character: " + c
						+ " (ascii" + ascii + ") is not supported");
			}

			Rect charBounds = textBoundsList.get(charPosition);
			
			int charWidth = charBounds.width();
			if (ascii == 32) {
				width += (int) (cellWidth*SPACE_LENGTH);
			} else {
				width += charWidth;
			}
			
		}
		return width;
  }

	
	public void drawTextUpsideDown(GL10 gl, CharSequence text) {
		if (!supportUpsideDown) {
			throw new IllegalStateException(
					"Not configured to draw upside down!");
		}
		if (!preparedGLDraw) {
			throw new IllegalStateException(
					"Not initialized! Call prepareForGLDraw first.");
		}
		// Fraction of atlas width left past the last cell column: a 256 pixel atlas with ten 20
		// pixel cells gives (256 - 200) / 256 = 0.21875, so u_width = 20 / (256 - 0.21875) ≈
		// 0.0782.
		float texture_dx = (float) (bitmapWidth - cellWidth * numCols) / bitmapWidth;
		float texture_dy = (float) (bitmapHeight - cellHeight * numRows) / bitmapHeight;
		float u_width = ((float) cellWidth) / (fontAtlas.getWidth() - texture_dx);
		float v_width = ((float) cellHeight) / (fontAtlas.getHeight() - texture_dy);

		RectangleGL.prepareDrawingTexturedRects(gl, texID);
		
    // Start x for the first glyph, which then moves left. For "ab" with widths 12 and 15 and a 20
    // pixel cell, the start is 27 + 8 - 20 = 15, and after 'a' it moves left by 12 to 3.
    int xOffset = getTextWidth(text) + getTextWidthUpsideDownOffset(text) - cellWidth;
    
		for (int i = 0; i < text.length(); i++) {
			gl.glPushMatrix();

			char c = text.charAt(i);
			int ascii = c;
			lookUpChar.value = c;
			int charPosition = charToIndex.containsKey(lookUpChar) ? charToIndex.get(lookUpChar) : numGlyphs;

			if ((charPosition >= numGlyphs) || (charPosition < 0)) {
				throw new IllegalArgumentException("Character: " + c
						+ " (ascii" + ascii + ") is not supported");
			}

			Rect charBounds = textBoundsList.get(charPosition);
			int charWidth = charBounds.width();

			int charRow = charPosition / numRows;
			int charCol = charPosition - numRows * charRow;

			float u = u_width * charCol;
			float v = v_width * charRow;

			// The cellHeight terms cancel, leaving height - bottom + ascent, the exact negative of
			// the vertical shift in drawText.
			gl.glTranslatef(xOffset, -cellHeight + charBounds.height()
					- charBounds.bottom + (ascent + cellHeight), 0);
			
			RectangleGL.drawTexturedRect2D(gl, cellWidth, cellHeight, u, v,
					u_width, v_width, true);
			
			if (ascii == 32) {
				xOffset -= cellWidth * SPACE_LENGTH;
			} else {
				// Together with the next line this moves left by the glyph's own width.
				xOffset -= cellWidth;
				xOffset += (cellWidth - charWidth);
			}
			// Popping restores the matrix so each glyph's translation starts from the caller's
			// origin, not from the previous glyph.
			gl.glPopMatrix();
		}
		
		RectangleGL.unprepareDrawingTexturedRects(gl);
	}

	
	/**
	 * Draws left to right from the current GL origin using the texture bound by prepareForGLDraw,
	 * so that call must already have run.
	 */
	public void drawText(GL10 gl, CharSequence text) {
		if (!preparedGLDraw) {
			throw new IllegalStateException(
					"Not initialized! Call prepareForGLDraw first.");
		}

		float texture_dx = (float) (bitmapWidth - cellWidth * numCols) / bitmapWidth;
		float texture_dy = (float) (bitmapHeight - cellHeight * numRows) / bitmapHeight;
		float u_width = ((float) cellWidth) / (fontAtlas.getWidth() - texture_dx);
		float v_width = ((float) cellHeight) / (fontAtlas.getHeight() - texture_dy);

		RectangleGL.prepareDrawingTexturedRects(gl, texID);
    int xOffset = 0;
		for (int i = 0; i < text.length(); i++) {
			gl.glPushMatrix();

			char c = text.charAt(i);
			int ascii = c;
			lookUpChar.value = c;
			int charPosition = charToIndex.containsKey(lookUpChar) ? charToIndex.get(lookUpChar) : numGlyphs;

			if ((charPosition >= numGlyphs) || (charPosition < 0)) {
				throw new IllegalArgumentException("Character: " + c
						+ " (ascii" + ascii + ") is not supported");
			}

			Rect charBounds = textBoundsList.get(charPosition);
			int charWidth = charBounds.width();

			int charRow = charPosition / numRows;
			int charCol = charPosition - numRows * charRow;

			float u = u_width * charCol;
			float v = v_width * charRow;

			// cellHeight cancels, leaving bottom - height - ascent, which offsets each glyph by
			// its own measured height and descent.
			gl.glTranslatef(xOffset, cellHeight
			    - charBounds.height() + charBounds.bottom
			    - (ascent + cellHeight), 0);
			
			RectangleGL.drawTexturedRect2D(gl, cellWidth, cellHeight, u, v,
					u_width, v_width, false);
			if (ascii == 32) {
				xOffset += (int)(cellWidth * SPACE_LENGTH);
			} else {
				xOffset += charWidth;
			}
			gl.glPopMatrix();
		}
		
		RectangleGL.unprepareDrawingTexturedRects(gl);
	}

	
	/**
	 * Canvas variant using the flipped bitmaps: it walks left from x plus the total width, placing
	 * each glyph's right edge at the current offset.
	 */
	public void drawTextUpsideDown(CharSequence text, Canvas canvas, int x, int y,
			Paint paint) {
		if (!supportUpsideDown) {
			throw new IllegalStateException(
					"Not configured to draw upside down!");
		}
		if (!initialized) {
			throw new IllegalStateException(
					"Not initialized!  Cannot call drawText.  Call generateTextBitmap first.");
		}
		int xOffset = x + getTextWidth(text);
		int yOffset = y;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int ascii = c;
			lookUpChar.value = c;
			int charPosition = charToIndex.containsKey(lookUpChar) ? charToIndex.get(lookUpChar) : numGlyphs;

			if ((charPosition >= numGlyphs)) {
				throw new IllegalArgumentException("Character: " + c
						+ " (ascii" + ascii + ") is not supported");
			}

			Rect charBounds = textBoundsList.get(charPosition);
			int charWidth = charBounds.width();

			canvas.drawBitmap(textBitmapsReversed.get(charPosition), xOffset - charWidth, yOffset
					- charBounds.bottom + (ascent + cellHeight), paint);
			if (ascii == 32) {
			  xOffset -= cellWidth * SPACE_LENGTH;			  
			} else {
				xOffset -= charWidth;
			}
		}
	}

	
	/**
	 * Draws per-glyph bitmaps left to right from (x, y); when OpenGL is also on, these bitmaps
	 * exist only if supportsCanvas is true, since generateBitmap otherwise discards them.
	 */
	public void drawText(CharSequence text, Canvas canvas, int x, int y,
			Paint paint) {
		if (!initialized) {
			throw new IllegalStateException(
					"Not initialized!  Cannot call drawText.  Call generateTextBitmap first.");
		}
		int xOffset = x;
		int yOffset = y;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int ascii = c;
			lookUpChar.value = c;
			int charPosition = charToIndex.containsKey(lookUpChar) ? charToIndex.get(lookUpChar) : numGlyphs;

			if ((charPosition >= numGlyphs)) {
				throw new IllegalArgumentException("Character: " + c
						+ " (ascii" + ascii + ") is not supported");
			}

			Rect charBounds = textBoundsList.get(charPosition);
			int charWidth = charBounds.width();

			// cellHeight cancels again, so each glyph lands at y + bottom - height - ascent.
			canvas.drawBitmap(textBitmaps.get(charPosition), xOffset
			    , cellHeight
			    - charBounds.height() + charBounds.bottom
			    - (ascent + cellHeight) + yOffset, paint);
			if (ascii == 32) {
				xOffset += cellWidth * SPACE_LENGTH;
			} else {
				xOffset += charWidth;
			}
		}
	}

	
	/**
	 * Lays out a near-square grid; 95 glyphs give numCols = ceil(sqrt(95)) = 10 and numRows =
	 * ceil(95 / 10) = 10.
	 */
	private Bitmap generateBitmap() {
		numCols = (int) Math.ceil(Math.sqrt(numGlyphs));
		numRows = (int) Math.ceil(((float) numGlyphs) / numCols);
		int dimensionOfMonsterBitmap = 2;

		// The square atlas side doubles from 2 until numCols cells fit both ways, since rows of
		// numRows glyphs take up to numCols rows; 10 rows of 20 pixel cells need 256. Sides over
		// 1024 are rejected.
		while (dimensionOfMonsterBitmap < numCols * cellWidth
				|| dimensionOfMonsterBitmap < numCols * cellHeight) {
			dimensionOfMonsterBitmap *= 2;
		}

		if (dimensionOfMonsterBitmap > 1024) {
			throw new IllegalArgumentException(
					"This font size requires too large a bitmap ("
							+ dimensionOfMonsterBitmap + " x " + dimensionOfMonsterBitmap + ")");
		}

		Bitmap monsterBitmap = Bitmap.createBitmap(dimensionOfMonsterBitmap,
				dimensionOfMonsterBitmap, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(monsterBitmap);

		int x = 0;
		int y = 0;
		for (int i = 0; i < textBitmaps.size(); i++) {
			// Starts a new line, one cell lower, after every numRows glyphs.
			if (i != 0 && (i % numRows == 0)) {
				y += cellHeight;
				x = 0;
			}
			
			Paint paint = null;
			canvas.drawBitmap(textBitmaps.get(i), x, y, paint);
			x += cellWidth;
		}

		bitmapWidth = monsterBitmap.getWidth();
		bitmapHeight = monsterBitmap.getHeight();
		
		//Recycle trash to save memory, since monsterBitmap is what we really want
		if (!supportsCanvas) {
			for (int i = 0; i < textBitmaps.size(); i++) {
				textBitmaps.get(i).recycle();
			}	
			textBitmaps.clear();
			textBitmaps = null;
			
			if (supportUpsideDown) {
				for (int i = 0; i < textBitmapsReversed.size(); i++) {
					textBitmapsReversed.get(i).recycle();
				}	
				textBitmapsReversed.clear();
				textBitmapsReversed = null;
			}
			
			System.gc();
			
			return monsterBitmap;
		}
		return monsterBitmap;
	}

	public void generateTextBitmap(Paint paint, CharSequence legalChars) {
		ArrayList<Integer> legalIntegerChars = new ArrayList<Integer>();
		for (int i = 0; i < legalChars.length(); i++) {
			legalIntegerChars.add((int) legalChars.charAt(i));
		}
		generateTextBitmap(paint, legalIntegerChars);
	}

	/**
	 * Both bounds are inclusive, so 32 to 126 gives 95 glyphs.
	 */
	public void generateTextBitmap(Paint paint, int firstAsciiChar,
			int lastAsciiChar) {
		ArrayList<Integer> legalIntegerChars = new ArrayList<Integer>();
		for (int i = firstAsciiChar; i <= lastAsciiChar; i++) 
			legalIntegerChars.add(i);
		generateTextBitmap(paint, legalIntegerChars);
	}

	/**
	 * Rebuilds all glyph state from scratch; a repeated character keeps only its last index in
	 * charToIndex but still takes a glyph slot.
	 */
	public void generateTextBitmap(Paint paint, ArrayList<Integer> asciiChars) {
		numGlyphs = asciiChars.size();
		textBoundsList = new ArrayList<Rect>(numGlyphs);
		textBitmaps = new ArrayList<Bitmap>(numGlyphs);
		
		if (supportUpsideDown) {
			textBitmapsReversed = new ArrayList<Bitmap>(
					numGlyphs);
		}
		
		charToIndex = new HashMap<MutableCharacter, Integer>();

		int maxWidth = Integer.MIN_VALUE;
		int maxHeight = Integer.MIN_VALUE;
		Paint.FontMetrics fm = paint.getFontMetrics();

		ascent = (int)fm.ascent;

		for (int i = 0; i < asciiChars.size(); i++) {
			char c = (char) (int) asciiChars.get(i);
			
			charToIndex.put(new MutableCharacter(c),
					textBoundsList.size());
			
      String textToRender = "" + c;

    	Rect r = new Rect();
			paint.getTextBounds(textToRender, 0, textToRender.length(), r);
			textBoundsList.add(r);
			int charWidth = r.right - r.left;
			// Height counts both bound rows, hence the +1; widths or heights below 1 are raised to
			// 1 because a bitmap needs a positive size.
			int charHeight = (r.bottom - r.top + 1);
			if (charWidth <= 0) charWidth = 1;
			if (charHeight <= 0) charHeight = 1;

			if (charWidth > maxWidth)
				maxWidth = charWidth;
			if (charHeight > maxHeight)
				maxHeight = charHeight;

			Bitmap textBitmap = Bitmap.createBitmap(charWidth,
					charHeight, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(textBitmap);

			// Puts the baseline charHeight - bottom pixels down so the descent ends at the
			// bitmap's lower edge; bounds top -14, bottom 4 give height 19 and baseline 15.
			canvas.drawText(textToRender, 0, charHeight - r.bottom, paint);
	
			textBitmaps.add(textBitmap);

			if (supportUpsideDown) {
				textBitmapsReversed.add(BitmapUtils
						.reverseBitmap(textBitmap));
			}
		}

		cellHeight = maxHeight;
		cellWidth = maxWidth;
		
		if (supportsOpenGL) {
			fontAtlas = generateBitmap();
		}
		
		// Set last, after any atlas exists, so the guards in the draw methods pass only once
		// everything is built.
		initialized = true;
	}

}
