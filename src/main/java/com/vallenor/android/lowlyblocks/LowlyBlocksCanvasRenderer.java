/*
 * Draws one game board per call onto an Android Canvas, from bitmaps cut out of a single sprite
 * sheet. loadTextures must run once before drawing: it slices the sheet into 45-pixel cells,
 * scales them to the block sizes in BoardRenderParameters, builds reversed copies for a second,
 * flipped board, and sets up three text renderers. Until loading finishes, the resourcesLoaded
 * flag keeps drawFrame from drawing anything. drawFrame turns the board's game-unit coordinates
 * into pixels and draws in layers: background, blocks, garbage, selection, chain notices, then
 * text and overlays. Later layers land on top of earlier ones. Scratch rects, paints and a char
 * sequence are reused on every frame instead of being allocated.
 */
package com.vallenor.android.lowlyblocks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.vallenor.lowlyblocks.core.Block;
import com.vallenor.lowlyblocks.core.Board;
import com.vallenor.lowlyblocks.core.BoardRenderState;
import com.vallenor.lowlyblocks.core.Boards;
import com.vallenor.lowlyblocks.core.ChainNotice;
import com.vallenor.lowlyblocks.core.GarbageBlock;
import com.vallenor.lowlyblocks.core.MutableInteger;
import com.vallenor.lowlyblocks.core.Tutorial;

import java.util.ArrayList;

/**
 * Holds every scaled bitmap and paint that drawFrame needs. Arrays whose first index is 0 or 1
 * hold the normal set and the second set: the second set is either scaled to player 2's block size
 * or is a reversed copy for an upside-down board.
 */
public class LowlyBlocksCanvasRenderer implements CanvasSurfaceView.Renderer {
	
	/**
	 * The enlarged sprite for a touch-selected block is 1.2 times the block size, so a 40-pixel
	 * block gets a 48-pixel highlight.
	 */
	private static final float TOUCH_SELECTED_BLOCK_DIMENSION_MULTIPLIER = 1.2f;
	
	/**
	 * These are static, so every renderer instance shares them. drawFrame resets both before each
	 * clipped draw, which means two instances drawing at the same time would overwrite each
	 * other's values.
	 */
	private static final Rect srcRectUtil = new Rect(0, 0, 1, 1);
	private static final Rect dstRectUtil = new Rect(0, 0, 1, 1);
	
	/**
	 * getSpriteSheetOffsetsForGarbageBlock writes its two results into these holders. drawFrame
	 * reads them straight after each call, before the next call overwrites them.
	 */
	public static final MutableInteger spriteSheetXOffsetUtil = new MutableInteger();
	public static final MutableInteger spriteSheetYOffsetUtil = new MutableInteger();
	
	/**
	 * Both start at 1 and are set from outside. screenHeightPixels must hold the real height
	 * before loadTextures runs, because the reset button and all font sizes are derived from it.
	 * Every vertical flip in drawFrame also uses it.
	 */
	public int screenHeightPixels = 1;
	public int screenWidthPixels = 1;

	/**
	 * Index 0 is the cropped background and index 1 is its reversed copy. The copy is built only
	 * when two full boards are shown.
	 */
	private Bitmap[] backgroundBitmap = new Bitmap[2];
	
	/**
	 * Indexed [set][sprite-sheet column 0..6][expression row 0..8]. This matches the 7 by 9 grid
	 * of 45-pixel cells read by loadTextures.
	 */
	private Bitmap[][][] regularBlockBitmaps = new Bitmap[2][7][9];
	/**
	 * Holds only the normal-expression sprite of each column, enlarged by
	 * TOUCH_SELECTED_BLOCK_DIMENSION_MULTIPLIER.
	 */
	private Bitmap[][] regularBlockSelectedBitmaps = new Bitmap[2][7];
	/**
	 * Indexed [set][garbage colour 0..2][piece x 0..5][piece y 0..3]. The piece indices come from
	 * getSpriteSheetOffsetsForGarbageBlock.
	 */
	private Bitmap[][][][] bigGarbageBlockBitmaps = new Bitmap[2][3][6][4];
	/**
	 * One cell per garbage colour, indexed [set][colour]. It is drawn for the garbage spots that
	 * have no block assigned while the garbage is clearing.
	 */
	private Bitmap[][] smallGarbageBlockBitmaps = new Bitmap[2][3];
	/**
	 * Five animation frames, each scaled to two blocks wide. drawFrame picks a frame by
	 * ChainNotice.animationIndex.
	 */
	private Bitmap[][] angels = new Bitmap[2][5];
	private Bitmap resetButtonBitmap = null;
	
	/**
	 * The up and down images of the tutorial pointer. The down image is the same sprite shrunk by
	 * POINTER_DOWN_SIZE_FRAC.
	 */
	private Bitmap handBitmapUp = null;
	private Bitmap handBitmapDown = null;
	
	/**
	 * A scratch rectangle, reset before each flash or overlay fill.
	 */
	private final Rect renderRect;
	
	/**
	 * Colours for these paints are set in loadTextures. drawFrame later changes the alpha of some
	 * of them on every frame.
	 */
	private final Paint bottomOverlayPaint;
	private final Paint flashingPaint;
	
	private final Paint topOverlayPaint;
	private final Paint deathFadePaint;
	/**
	 * Used only after a win, so that garbage fades while regular blocks stay opaque.
	 */
	private final Paint garbageBlockFadePaint;
	private final Paint angelPaint;
	private final Paint resetButtonPaint;
	private final Paint handPaint;
	
	/**
	 * All three are null until loadTextures creates them. drawFrame is guarded by resourcesLoaded,
	 * so it never reaches them while they are null.
	 */
	private AndroidOpenGLTextRenderer chainTextRenderer = null;
	private AndroidOpenGLTextRenderer scoreTextRenderer = null;
	private AndroidOpenGLTextRenderer countDownTextRenderer = null;
	
	/**
	 * Reused for every number, time and countdown string, so no String objects are built for these
	 * per frame.
	 */
	private NonAllocatingCharSequence utilCharSequence = new NonAllocatingCharSequence(5);
	
	/**
	 * Becomes true only at the very end of loadTextures.
	 */
	private boolean resourcesLoaded;
		
	/**
	 * Cuts the 24 big-garbage pieces of one colour band and scales each to blockDimension square.
	 * It loads the sprite sheet itself when none is passed, and frees that sheet afterwards. A
	 * sheet supplied by the caller is never recycled here.
	 */
	public static Bitmap[][] loadGarbageBlockBitmaps(int blockDimension, int garbageBlockColor, Bitmap mainSpriteSheetTexture, Context context) {
		boolean weAllocatedSpriteSheetTexture = false;
		if(mainSpriteSheetTexture == null) {
			mainSpriteSheetTexture = TextureUtils2D.loadBitmap(context, R.drawable.sprite_sheet);
			weAllocatedSpriteSheetTexture = true;
		}
		
		Bitmap[][] garbageBlockPieces = new Bitmap[6][4];
		Rect srcRect = new Rect(0, 0, 1, 1);
		Rect dstRect = new Rect(0, 0, 45, 45);
		// This next section is used for loading big garbage blocks.
		for(int k = 0; k < 6; k++) {
			for(int j = 0; j < 4; j++) {
				// The pieces sit in sheet columns 7..12, and each colour uses four rows starting
				// at row colour*4. For colour 1, k=0, j=2 this gives x 315..360 and y 270..315.
				srcRect.set((k+7)*45, (garbageBlockColor*4+j)*45, (k+7+1)*45, (garbageBlockColor*4+j+1)*45);
				Bitmap bitmap = Bitmap.createBitmap(45, 45, Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawBitmap(mainSpriteSheetTexture, srcRect, dstRect, null);
				// Here we scale the bitmap to match the values of the board block size.
				garbageBlockPieces[k][j] = Bitmap.createScaledBitmap(bitmap, blockDimension, blockDimension, true);
				bitmap.recycle();
			}
		}
		
		// Recycles only the sheet this method loaded, so a caller that passed its own sheet can
		// keep using it.
		if(weAllocatedSpriteSheetTexture) {
			mainSpriteSheetTexture.recycle();
			System.gc();
		}
		
		return garbageBlockPieces;
	}
	
	/**
	 * Only allocates the paint and rect objects. Colours and bitmaps come later from loadTextures.
	 */
	public LowlyBlocksCanvasRenderer() {
		renderRect = new Rect(0, 0, 1, 1);
		bottomOverlayPaint = new Paint();
		flashingPaint = new Paint();
		topOverlayPaint = new Paint();
		deathFadePaint = new Paint();
		garbageBlockFadePaint = new Paint();
		angelPaint = new Paint();
		resetButtonPaint = new Paint();
		handPaint = new Paint();
		resourcesLoaded = false;
	}
	
	// Mirrors a y coordinate vertically on the screen.
	private int flipUpsideDownY(int y, int blockRenderDimensionGL) {
		return screenHeightPixels - y - blockRenderDimensionGL;
	}
	
	/**
	 * Mirrors a column inside the board's own span, not the whole screen. With 6 columns, 40-pixel
	 * blocks and offset 20, x=60 (column 1) becomes 240+20-40-40 = 180, which is column 4.
	 */
	private int flipUpsideDownX(int x, int blockRenderDimensionGL, int boardXOffset, int blockWidth) {
		int relativeX = x - boardXOffset;
		return blockWidth * blockRenderDimensionGL + boardXOffset - relativeX - blockRenderDimensionGL;
	}
	
	public boolean isLoaded() {
		return resourcesLoaded;
	}
	
	/**
	 * Slices the whole sprite sheet in one pass. Each 45-pixel cell is drawn into a temporary
	 * bitmap, scaled, and the temporary is recycled. System.gc() is called between groups. Reads
	 * BoardRenderParameters and Boards, so both must already be set for the current match.
	 */
	public void loadTextures(Context context) {
		System.gc();
		
		Bitmap mainSpriteSheetTexture = TextureUtils2D.loadBitmap(context, R.drawable.sprite_sheet);
		boolean displayTwoPlayerBoards = BoardRenderParameters.isFullTwoPlayerBoard();
		Bitmap backgroundTextureFullSized = TextureUtils2D.loadBitmap(context, R.drawable.background01);
		// The background is cropped to blockHeight-1 rows. That is the same visible height that
		// drawFrame uses for topOfBoardGameUnits and for placing the background.
		backgroundBitmap[0] = BitmapUtils.cropBitmapPreserveAspectRatio(backgroundTextureFullSized, BoardRenderParameters.player1BlockRenderDimensionGL * Boards.player1Board.blockWidth, BoardRenderParameters.player1BlockRenderDimensionGL * (Boards.player1Board.blockHeight - 1), true);
		backgroundTextureFullSized.recycle();
		System.gc();
		
		if(displayTwoPlayerBoards) {
			// A reversed copy is only needed when a second full board is drawn upside down.
			backgroundBitmap[1] = BitmapUtils.reverseBitmap(backgroundBitmap[0]);
		}
		
		// Alpha 128 is about half-transparent black for the incoming row. Alpha 96 gives a faint
		// white flash over blocks being cleared.
		bottomOverlayPaint.setARGB(128, 0, 0, 0);
		flashingPaint.setARGB(96, 255, 255, 255);
		topOverlayPaint.setARGB(255, 0, 0, 0); // 100%
		
		Rect srcRect = new Rect(0, 0, 1, 1);
		Rect dstRect = new Rect(0, 0, 45, 45);
		
		// Column i is a block sprite and row j is an expression. Each cell's source is (i*45,
		// j*45) to ((i+1)*45, (j+1)*45).
		for(int i = 0; i < 7; i++) {
			for(int j = 0; j < 9; j++) {
				srcRect.set(i*45, j*45, (i+1)*45, (j+1)*45);
				Bitmap bitmap = Bitmap.createBitmap(45, 45, Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawBitmap(mainSpriteSheetTexture, srcRect, dstRect, null);
				// Only the normal-expression cell feeds the selection highlight. It is scaled to
				// player1 size * 1.2, so 40 pixels becomes 48.
				if(j == Block.NORMAL_EXPRESSION) {
					int selectedDimension = (int) (BoardRenderParameters.player1BlockRenderDimensionGL*TOUCH_SELECTED_BLOCK_DIMENSION_MULTIPLIER);
					regularBlockSelectedBitmaps[0][i] = Bitmap.createScaledBitmap(bitmap, selectedDimension, selectedDimension, true);
					if(displayTwoPlayerBoards) {
						regularBlockSelectedBitmaps[1][i] = BitmapUtils.reverseBitmap(regularBlockSelectedBitmaps[0][i]);
					}
				}
				regularBlockBitmaps[0][i][j] = Bitmap.createScaledBitmap(bitmap, BoardRenderParameters.player1BlockRenderDimensionGL, BoardRenderParameters.player1BlockRenderDimensionGL, true);
				// When the two players' block sizes differ, set 1 is rescaled from the 45-pixel
				// cell. When they match, set 1 reuses set 0, or a reversed copy of it when two
				// boards are shown.
				if(BoardRenderParameters.player1BlockRenderDimensionGL != BoardRenderParameters.player2BlockRenderDimensionGL) {
					regularBlockBitmaps[1][i][j] = Bitmap.createScaledBitmap(bitmap, BoardRenderParameters.player2BlockRenderDimensionGL, BoardRenderParameters.player2BlockRenderDimensionGL, true);
				}
				else {
					regularBlockBitmaps[1][i][j] = regularBlockBitmaps[0][i][j];
					if(displayTwoPlayerBoards) {
						regularBlockBitmaps[1][i][j] = BitmapUtils.reverseBitmap(regularBlockBitmaps[1][i][j]);
					}
				}
				bitmap.recycle();
			}
		}
		System.gc();
		// Small garbage blocks
		for(int i = 0; i < 3; i++) {
			// Column 11, with the right edge at 540 = 12*45. The row is the last of each colour's
			// four-row band: colour 0 reads rows 135..180, and colour 2 reads row 11.
			srcRect.set(11*45, ((i+1)*4-1)*45, 540, (i+1)*4*45);
			Bitmap bitmap = Bitmap.createBitmap(45, 45, Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(mainSpriteSheetTexture, srcRect, dstRect, null);
			// Here we scale the bitmap to match the values of the board block size.
			smallGarbageBlockBitmaps[0][i] = Bitmap.createScaledBitmap(bitmap, BoardRenderParameters.player1BlockRenderDimensionGL, BoardRenderParameters.player1BlockRenderDimensionGL, true);
			if(BoardRenderParameters.player1BlockRenderDimensionGL != BoardRenderParameters.player2BlockRenderDimensionGL) {
				smallGarbageBlockBitmaps[1][i] = Bitmap.createScaledBitmap(bitmap, BoardRenderParameters.player2BlockRenderDimensionGL, BoardRenderParameters.player2BlockRenderDimensionGL, true);
			}
			else {
				smallGarbageBlockBitmaps[1][i] = smallGarbageBlockBitmaps[0][i];
				if(displayTwoPlayerBoards) {
					smallGarbageBlockBitmaps[1][i] = BitmapUtils.reverseBitmap(smallGarbageBlockBitmaps[1][i]);
				}
			}
			bitmap.recycle();
		}
		System.gc();
		// Big garbage blocks
		for(int i = 0; i < 3; i++) {
			for(int k = 0; k < 6; k++) {
				for(int j = 0; j < 4; j++) {
					srcRect.set((k+7)*45, (i*4+j)*45, (k+7+1)*45, (i*4+j+1)*45);
					Bitmap bitmap = Bitmap.createBitmap(45, 45, Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					canvas.drawBitmap(mainSpriteSheetTexture, srcRect, dstRect, null);
					bigGarbageBlockBitmaps[0][i][k][j] = Bitmap.createScaledBitmap(bitmap, BoardRenderParameters.player1BlockRenderDimensionGL, BoardRenderParameters.player1BlockRenderDimensionGL, true);
					if(BoardRenderParameters.player1BlockRenderDimensionGL != BoardRenderParameters.player2BlockRenderDimensionGL) {
						bigGarbageBlockBitmaps[1][i][k][j] = Bitmap.createScaledBitmap(bitmap, BoardRenderParameters.player2BlockRenderDimensionGL, BoardRenderParameters.player2BlockRenderDimensionGL, true);
					}
					else {
						bigGarbageBlockBitmaps[1][i][k][j] = bigGarbageBlockBitmaps[0][i][k][j];
						if(displayTwoPlayerBoards) {
							bigGarbageBlockBitmaps[1][i][k][j] = BitmapUtils.reverseBitmap(bigGarbageBlockBitmaps[1][i][k][j]);
						}
					}
					bitmap.recycle();
				}
			}
		}
		System.gc();
			
		// The angel frames are stacked vertically in one sheet column, one frame height apart,
		// starting from a fixed offset.
		int angelTexXLoc = 585;
		for(int i = 0; i < 5; i++) {
			int angelTexY;
			angelTexY = i * AndroidLoadImages.ANGEL_SPRITE_SHEET_HEIGHT + 119;
			dstRect.set(0, 0, AndroidLoadImages.ANGEL_SPRITE_SHEET_WIDTH, AndroidLoadImages.ANGEL_SPRITE_SHEET_HEIGHT);
			srcRect.set(angelTexXLoc, angelTexY, angelTexXLoc + AndroidLoadImages.ANGEL_SPRITE_SHEET_WIDTH, angelTexY + AndroidLoadImages.ANGEL_SPRITE_SHEET_HEIGHT);
			Bitmap bitmap = Bitmap.createBitmap(AndroidLoadImages.ANGEL_SPRITE_SHEET_WIDTH, AndroidLoadImages.ANGEL_SPRITE_SHEET_HEIGHT, Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Height over width of the source frame. The scaled angel is two blocks wide and keeps
			// this ratio: a 40-pixel block gives an 80-pixel-wide angel.
			float angelAspectRatio = (float)dstRect.height() / dstRect.width();
			canvas.drawBitmap(mainSpriteSheetTexture, srcRect, dstRect, null);
			angels[0][i] = Bitmap.createScaledBitmap(bitmap, BoardRenderParameters.player1BlockRenderDimensionGL*2, (int) (BoardRenderParameters.player1BlockRenderDimensionGL*2*angelAspectRatio), true);
			if(BoardRenderParameters.player1BlockRenderDimensionGL != BoardRenderParameters.player2BlockRenderDimensionGL) {
				angels[1][i] = Bitmap.createScaledBitmap(bitmap, BoardRenderParameters.player2BlockRenderDimensionGL*2, (int) boardYToScreenY(AndroidLoadImages.ANGEL_SPRITE_SHEET_HEIGHT, BoardRenderParameters.player2BlockRenderDimensionGL), true);
			}
			else {
				angels[1][i] = angels[0][i];
				if(displayTwoPlayerBoards) {
					angels[1][i] = BitmapUtils.reverseBitmap(angels[1][i]);
				}
			}
			bitmap.recycle();
		}
		System.gc();
		// Pointing hand.
		dstRect.set(0, 0, AndroidLoadImages.POINTER_SPRITE_SHEET_WIDTH, AndroidLoadImages.POINTER_SPRITE_SHEET_HEIGHT);
		srcRect.set(AndroidLoadImages.POINTER_SPRITE_SHEET_X, AndroidLoadImages.POINTER_SPRITE_SHEET_Y, AndroidLoadImages.POINTER_SPRITE_SHEET_X+AndroidLoadImages.POINTER_SPRITE_SHEET_WIDTH, AndroidLoadImages.POINTER_SPRITE_SHEET_Y+AndroidLoadImages.POINTER_SPRITE_SHEET_HEIGHT);
		{
			Bitmap bitmap = Bitmap.createBitmap(AndroidLoadImages.POINTER_SPRITE_SHEET_WIDTH, AndroidLoadImages.POINTER_SPRITE_SHEET_HEIGHT, Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(mainSpriteSheetTexture, srcRect, dstRect, null);
			// The pointer's height is a multiple of the block size, and its width follows the
			// sprite's own aspect ratio.
			int pointerHeightPixels = (int) (BoardRenderParameters.player1BlockRenderDimensionGL * AndroidLoadImages.POINTER_HEIGHT_MULT_BLOCK_DIMENSION);
			float pointerAspectRatio = (float)dstRect.width()/dstRect.height();
			int pointerWidthPixels = (int) (pointerHeightPixels * pointerAspectRatio);
			handBitmapUp = Bitmap.createScaledBitmap(bitmap, pointerWidthPixels, pointerHeightPixels, true);
			handBitmapDown = Bitmap.createScaledBitmap(bitmap, (int)(pointerWidthPixels*AndroidLoadImages.POINTER_DOWN_SIZE_FRAC), (int)(pointerHeightPixels*AndroidLoadImages.POINTER_DOWN_SIZE_FRAC), true);
			bitmap.recycle();
		}
		
		// Reset button
		int resetButtonDim = (int) (screenHeightPixels * 0.1f);
		dstRect.set(0, 0, AndroidLoadImages.RESET_BUTTON_SPRITE_SHEET_DIMENSION, AndroidLoadImages.RESET_BUTTON_SPRITE_SHEET_DIMENSION);
		srcRect.set(AndroidLoadImages.RESET_BUTTON_SPRITE_SHEET_X, AndroidLoadImages.RESET_BUTTON_SPRITE_SHEET_Y, AndroidLoadImages.RESET_BUTTON_SPRITE_SHEET_X+AndroidLoadImages.RESET_BUTTON_SPRITE_SHEET_DIMENSION, AndroidLoadImages.RESET_BUTTON_SPRITE_SHEET_Y+AndroidLoadImages.RESET_BUTTON_SPRITE_SHEET_DIMENSION);
		Bitmap temp = Bitmap.createBitmap(AndroidLoadImages.RESET_BUTTON_SPRITE_SHEET_DIMENSION, AndroidLoadImages.RESET_BUTTON_SPRITE_SHEET_DIMENSION, Config.ARGB_8888);
		Canvas resetCanvas = new Canvas(temp);
		resetCanvas.drawBitmap(mainSpriteSheetTexture, srcRect, dstRect, null);
		resetButtonBitmap = Bitmap.createScaledBitmap(temp, resetButtonDim, resetButtonDim, true);
		temp.recycle();
		// 191 of 255 leaves the reset button about three quarters opaque.
		resetButtonPaint.setAlpha(191);
		
		// Every cell has now been copied into its own bitmap, so the full sheet is freed.
		mainSpriteSheetTexture.recycle();
		
		System.gc();
		
		// Load font
		boolean isVersusBoard = Boards.player1Board.enemyBoard == Boards.player2Board && !Boards.player2Board.isAI;
		
		Paint fontPaint;
		// Create the score font
		fontPaint = new Paint();
		fontPaint.setARGB(255, 0, 0, 0);
		// The score font is 5% of the screen height.
		fontPaint.setTextSize(screenHeightPixels*0.05f);
		fontPaint.setAntiAlias(true);
		fontPaint.setTypeface(TitleScreen.LOWLY_BLOCKS_FONT);
		fontPaint.setColor(Color.WHITE);
		scoreTextRenderer = new AndroidOpenGLTextRenderer(isVersusBoard, false, true);
		scoreTextRenderer.generateTextBitmap(fontPaint, 32, 122);
		System.gc();
		
		// Create the chain text font
		fontPaint.setTextSize(BoardRenderParameters.player1BlockRenderDimensionGL/2.f);
		fontPaint.setColor(Color.BLACK);
		chainTextRenderer = new AndroidOpenGLTextRenderer(isVersusBoard, false, true);
		chainTextRenderer.generateTextBitmap(fontPaint, "0123456789X");
		System.gc();
		
		// Create the countdown text font
		fontPaint.setTextSize((int)(screenHeightPixels * 0.1f));
		fontPaint.setColor(Color.WHITE);
		countDownTextRenderer = new AndroidOpenGLTextRenderer(isVersusBoard, false, true);
		// 49..51 are the codes that drawFrame produces as number+48 for the countdown values 1..3.
		countDownTextRenderer.generateTextBitmap(fontPaint, 49, 51);
		
		// Set last, so drawFrame never draws with a partly loaded set of bitmaps.
		resourcesLoaded = true;
		System.gc();
	}
	
	/**
	 * Converts game units to pixels. A distance of Block.DIMENSION becomes exactly
	 * blockRenderDimension pixels, and half of it becomes half a block.
	 */
	private float boardXToScreenX(float x, int blockRenderDimension) {
		return ((float)blockRenderDimension)/Block.DIMENSION * x;
	}
	
	private float boardYToScreenY(float y, int blockRenderDimension) {
		return ((float)blockRenderDimension)/Block.DIMENSION * y;
	}
	
	/**
	 * Picks which sprite piece a cell of a garbage block uses. Row r counts up from the bottom
	 * row. Y index 0 is the top edge, 1 the middle, 2 the bottom and 3 a one-row block. X index 0
	 * is the left edge, 1 the middle, 2 the right edge and 4 a one-column block. Blocks at least 3
	 * by 3 put a face piece at the centre cell or cells. The result goes into the two
	 * MutableInteger holders.
	 */
	public static void getSpriteSheetOffsetsForGarbageBlock(int blockWidth, int blockHeight, int r, int c, MutableInteger xOffsetStore, MutableInteger yOffsetStore) {
		// The sprite sheet offsets that determine which piece to show.
		if(blockWidth >= 3 && blockHeight >= 3) {
			// Clearing the lowest bit and comparing tests for evenness: 4 stays 4, while 5 becomes
			// 4.
			boolean evenWidth = (blockWidth >> 1) << 1 == blockWidth;
			boolean evenHeight = (blockHeight >> 1) << 1 == blockHeight;
			
			// For width 4 the face uses columns 1 and 2. For width 5 both face columns are 2, so
			// only one column qualifies.
			int faceCol0 = blockWidth/2;
			if(evenWidth) {
				faceCol0 -= 1;
			}
			int faceCol1 = blockWidth/2;
			
			int faceRow0 = blockHeight/2;
			if(evenHeight) {
				faceRow0 -= 1;
			}
			int faceRow1 = blockHeight/2;

			boolean faceBlock = (c == faceCol0 || c == faceCol1) && (r == faceRow0 || r == faceRow1);
			
			if(faceBlock) {
				// Even sizes use a 2 by 2 face in x 3..4. The lower face row gets y 1 and the
				// upper gets y 0. Odd sizes use the single face piece at x 5 or y 2.
				if(evenWidth && evenHeight) { // Even-even
					xOffsetStore.value = (c == faceCol0 ? 0 : 1) + 3;
					yOffsetStore.value = (r == faceRow0 ? 1 : 0);
					return;
				}
				else if(evenWidth) { // Even-odd 
					xOffsetStore.value = (c == faceCol0 ? 0 : 1) + 3;
					yOffsetStore.value = 2;
					return;
				}
				else if(evenHeight) { // Odd-even
					xOffsetStore.value = 5;
					yOffsetStore.value = (r == faceRow0 ? 1 : 0);
					return;
				}
				else { // Odd-odd
					xOffsetStore.value = 5;
					yOffsetStore.value = 2;
					return;
				}
			}
		}

		// The order of these checks matters. Later checks override earlier ones, so a single
		// column ends at x 4 even though c equals blockWidth-1. For a 6 by 1 block, c=0 gives
		// (0,3), c=3 gives (1,3) and c=5 gives (2,3).
		xOffsetStore.value = 0;
		yOffsetStore.value = 2;
		if(c > 0 && c < blockWidth-1) { // Not on left or right edge.
			xOffsetStore.value = 1;
		}
		if(r > 0 && r < blockHeight-1) { // Not on top or bottom edge.
			yOffsetStore.value = 1;
		}
		if(c == blockWidth-1) { // Right edge.
			xOffsetStore.value = 2;
		}
		if(r == blockHeight-1) { // Top edge.
			yOffsetStore.value = 0;
		}
		if(blockWidth == 1) {
			xOffsetStore.value = 4;
		}
		if(blockHeight == 1) {
			yOffsetStore.value = 3;
		}
		return;
	}
	
	/**
	 * Does nothing. Screen size comes in through the public screenWidthPixels and
	 * screenHeightPixels fields.
	 */
	@Override
	public void sizeChanged(int width, int height) {
	}
	
	@Override
	public void drawFrame(Canvas canvas, BoardRenderState board, int boardXOffset, int boardYOffset, boolean isBlue, int blockRenderDimensionPixels, boolean isMiniboard, boolean garbageColor, boolean isUpsideDown) {
		if(!resourcesLoaded) {
			return;
		}
		
		// Pixels per game unit. The partial-visibility code multiplies by it to move clipped
		// sprites.
		float boardToScreenMult = ((float)blockRenderDimensionPixels)/Block.DIMENSION;
		
		final int bitmapIndex;
		// Miniboards and upside-down boards both draw from set 1, which holds player 2's scale or
		// the reversed copies.
		if(isMiniboard || isUpsideDown) {
			bitmapIndex = 1;
		}
		else {
			bitmapIndex = 0;
		}
		
		// First, the background.
		if(!isMiniboard) {
			if(isUpsideDown) {
				canvas.drawBitmap(backgroundBitmap[1], boardXOffset, boardYOffset, null);
			}
			else {
				// The offsets place the board's bottom edge. The top of the background is that
				// bottom edge raised by blockHeight-1 rows.
				canvas.drawBitmap(backgroundBitmap[0], boardXOffset, screenHeightPixels - boardYOffset - (board.blockHeight-1)*blockRenderDimensionPixels, null);
			}
		}
		else {
			// A miniboard gets only a rectangle drawn with BLACK_PAINT_WIDTH_1 around its visible
			// rows, with no background image.
			canvas.drawRect(boardXOffset, screenHeightPixels - boardYOffset - (board.blockHeight-1)*blockRenderDimensionPixels, boardXOffset + board.blockWidth * blockRenderDimensionPixels, screenHeightPixels - boardYOffset, BitmapUtils.BLACK_PAINT_WIDTH_1);
		}
		
		// Blocks whose game y reaches this height are clipped at the top of the visible area.
		int topOfBoardGameUnits = (board.blockHeight-1) * Block.DIMENSION;
		Paint blockFadePaint = null;
		Paint garbageBlockPaint = null;
		
		// deathAlpha stays 1 in normal play. It is reused later for the angel alpha and the
		// incoming-row overlay.
		float deathAlpha = 1.0f;
		if(isMiniboard || (board.playerDead && board.frameOfDeath > 0)) {
			// The fade starts DEATH_DELAY_FRAMES after frameOfDeath and lasts DEATH_FADE_FRAMES.
			// The value is clamped to 0..1 and then inverted, so the opacity falls from 1 to 0. A
			// miniboard always takes this branch and halves the result, so an unfaded miniboard
			// draws at 0.5.
			deathAlpha = (((float)(board.gameFrame + 1) - board.frameOfDeath - Board.DEATH_DELAY_FRAMES) / Board.DEATH_FADE_FRAMES);
			if(deathAlpha < 0) {
				deathAlpha = 0.f;
			}
			if(deathAlpha > 1.f) {
				deathAlpha = 1.f;
			}
			deathAlpha = 1.f-deathAlpha;
			if(isMiniboard) {
				deathAlpha *= 0.5f;
			}
			// The same white paint with this alpha is used for regular and garbage blocks, so both
			// fade together.
			blockFadePaint = deathFadePaint;
			blockFadePaint.setARGB((int)(255 * deathAlpha), 255, 255, 255);
			
			garbageBlockPaint = blockFadePaint;
		}
		else if(!board.isPuzzleMode && board.isPrematch) {
			// Before a non-puzzle match, the opacity rises linearly and is capped at 0.4. Halfway
			// through PRE_MATCH_FADE_IN_FRAME_LENGTH it is 0.2.
			deathAlpha = Math.min(0.4f, (board.prematchCount*0.4f)/Board.PRE_MATCH_FADE_IN_FRAME_LENGTH);
			blockFadePaint = deathFadePaint;
			blockFadePaint.setARGB((int)(255 * deathAlpha), 255, 255, 255);
			garbageBlockPaint = blockFadePaint;
		}
		else if(board.playerWon) {
			// Fade out the garbage blocks after the win.
			float garbageFadeAlpha = 1.f;
			if(board.playerWon) {
				// After a win only the garbage paint fades, over WIN_GARBAGE_BLOCK_FADE_FRAMES,
				// and it is clamped at 0. Regular blocks keep a null paint and stay fully opaque.
				garbageFadeAlpha = 1.f-((float)(board.gameFrame-board.frameOfWin) / Board.WIN_GARBAGE_BLOCK_FADE_FRAMES);
				if(garbageFadeAlpha < 0) {
					garbageFadeAlpha = 0.f;
				}
			}
			garbageBlockPaint = garbageBlockFadePaint;
			garbageBlockPaint.setARGB((int)(255 * garbageFadeAlpha), 255, 255, 255);
		}
		
		int count = board.regularBlocks.size();
		// The backing array can be longer than the list, so only the first count entries are read.
		Block[] backingBlockArray = board.regularBlocks.getBackingArray();
		for(int i = 0; i < count; i++) {
			Block block = backingBlockArray[i];
			// Blocks with a negative type or that are not visible take no space on screen and are
			// skipped.
			if(block.type < 0 || !block.visible) {
				continue;
			}

			int animationIndex;
			// The expression row is chosen in this order. A cleared block that has stopped
			// animating shows the last cleared frame. A falling block shows row 0. A grounded idle
			// block shows the last about-to-die frame while deathTimer is below
			// finalDeathGraceTime. Every other case uses block.expression.
			if(block.cleared) {
				if(block.animation == 0) {
					animationIndex = Block.clearedAnimationOffsets[Block.clearedAnimationOffsets.length - 1];
				}
				else {
					animationIndex = block.expression;
				}
			}
			else if(!block.grounded) {
				animationIndex = 0;
			}
			else if(block.animation != 0) {
				animationIndex = block.expression;
			}
			else {
				animationIndex = block.expression;
				if(board.deathTimer < board.finalDeathGraceTime) {
					animationIndex = Block.aboutToDieAnimationOffsets[Block.aboutToDieAnimationOffsets.length - 1];
				}
				else {
					animationIndex = block.expression;
				}
			}
			// The top-left pixel comes from the block's own height plus the stack raise and
			// bounce, all converted separately and subtracted from the screen height.
			int y = screenHeightPixels - (int)boardYToScreenY(block.y, blockRenderDimensionPixels) - (int)boardYToScreenY(board.stackRaiseCount, blockRenderDimensionPixels) - boardYOffset - (int)boardYToScreenY(board.bounceOffset, blockRenderDimensionPixels);
			// swapOffset slides the block sideways during a swap animation.
			int x = block.col * blockRenderDimensionPixels + boardXOffset + (int)(boardXToScreenX(block.swapOffset, blockRenderDimensionPixels));
			
			// A y of zero or less means the block is in the row still rising into view from below.
			if(block.y > 0) { // Block is above the ground
				int effectiveY = block.y + board.bounceOffset + board.stackRaiseCount;
				if(effectiveY < topOfBoardGameUnits) { // Block is fully visible
					if(isUpsideDown) {
						y = flipUpsideDownY(y, blockRenderDimensionPixels);
						x = flipUpsideDownX(x, blockRenderDimensionPixels, boardXOffset, board.blockWidth);
					}
					canvas.drawBitmap(regularBlockBitmaps[bitmapIndex][LowlyBlocksOpenGLRenderer.regularBlockSpriteOffset[block.type]][animationIndex], x, y, blockFadePaint);
				}
				else if(effectiveY < topOfBoardGameUnits + Block.DIMENSION) { // Block will be partially visible
					float fracVisible = 1.f-(float)(effectiveY-topOfBoardGameUnits)/Block.DIMENSION;
					// Move the y down by the amount it is covered up.
					y = (int)(y + ((1.f-fracVisible) * boardToScreenMult)*Block.DIMENSION);
					if(isUpsideDown) {
						// After mirroring, the kept slice starts at row 0 of the bitmap, and the
						// destination is pushed down so the visible part sits against the flipped
						// edge.
						y = (int)(flipUpsideDownY(y, blockRenderDimensionPixels) + ((1.f-fracVisible) * blockRenderDimensionPixels));
						x = flipUpsideDownX(x, blockRenderDimensionPixels, boardXOffset, board.blockWidth);
						// Get the top of the block, cut out the bottom.
						srcRectUtil.set(0, 0, blockRenderDimensionPixels, (int)(blockRenderDimensionPixels*fracVisible));
						// The destination height is rounded up while the source height is rounded
						// down. This way the slice always fills at least its fractional height.
						dstRectUtil.set(x, y, x+blockRenderDimensionPixels, (int)Math.ceil(blockRenderDimensionPixels*fracVisible)+y);
					}
					else {
						// Get the bottom of the block.
						srcRectUtil.set(0, (int)(blockRenderDimensionPixels*(1.f-fracVisible)), blockRenderDimensionPixels, blockRenderDimensionPixels);
						dstRectUtil.set(x, y, x+blockRenderDimensionPixels, (int)Math.ceil(blockRenderDimensionPixels*fracVisible)+y);
					}
					canvas.drawBitmap(regularBlockBitmaps[bitmapIndex][LowlyBlocksOpenGLRenderer.regularBlockSpriteOffset[block.type]][animationIndex], srcRectUtil, dstRectUtil, blockFadePaint);
				}
			}
			else { // Block is below ground. Partially visible
				int totalRaisedCount = board.stackRaiseCount + board.bounceOffset;

				// The visible share equals how far the stack has risen. A rise of half a block
				// gives 0.5, so half of the bitmap is drawn.
				float fracToShow = (float) totalRaisedCount/Block.DIMENSION;
				// No need to modify the y.
				if(isUpsideDown) {
					y = (int)(flipUpsideDownY(y, blockRenderDimensionPixels) + ((1.f-fracToShow) * blockRenderDimensionPixels));
					x = flipUpsideDownX(x, blockRenderDimensionPixels, boardXOffset, board.blockWidth);
					// Get the bottom of the block.
					srcRectUtil.set(0, (int)(blockRenderDimensionPixels*(1.f-fracToShow)), blockRenderDimensionPixels, blockRenderDimensionPixels);
					dstRectUtil.set(x, y, x+blockRenderDimensionPixels, (int)Math.ceil(blockRenderDimensionPixels*fracToShow)+y);
				}
				else {
					// Get the top of the block, cut out the bottom.
					srcRectUtil.set(0, 0, blockRenderDimensionPixels, (int)(blockRenderDimensionPixels*fracToShow));
					dstRectUtil.set(x, y, x+blockRenderDimensionPixels, (int)Math.ceil(blockRenderDimensionPixels*fracToShow)+y);
				}
				canvas.drawBitmap(regularBlockBitmaps[bitmapIndex][LowlyBlocksOpenGLRenderer.regularBlockSpriteOffset[block.type]][animationIndex], srcRectUtil, dstRectUtil, blockFadePaint);
			}
			if(block.cleared) {
				// The flash rate speeds up over 36 frames. The divisor drops from 8 toward 1, and
				// the flash is on when clearedFrame/divisor is even. Frame 9 gives divisor 6 and
				// 9/6 = 1, so no flash. Frame 12 gives 12/6 = 2, so it flashes. Past frame 50 the
				// flash stays on.
				float perc = ((float)block.clearedFrame)/36.f;
				int slowestFlicker = 8;
				int divisor = (int)(slowestFlicker - slowestFlicker*perc);
				if(divisor <= 0) {
					divisor = 1;
				}
				if(block.clearedFrame/divisor % 2 == 0 || block.clearedFrame > 50) {
					int effectiveY = block.y + board.bounceOffset + board.stackRaiseCount;
					// The flash uses the x and y already mirrored or shifted above. For a clipped
					// block it covers only the visible fraction.
					if(effectiveY < topOfBoardGameUnits) {
						renderRect.set(x, y, x + blockRenderDimensionPixels, y + blockRenderDimensionPixels);
						canvas.drawRect(renderRect, flashingPaint);
					}
					else if(effectiveY < topOfBoardGameUnits + Block.DIMENSION) { // Block will be partially visible
						float fracVisible = 1.f-(float)(effectiveY-topOfBoardGameUnits)/Block.DIMENSION;
						if(isUpsideDown) {
							renderRect.set(x, y, x + blockRenderDimensionPixels, y + (int)(blockRenderDimensionPixels*fracVisible));
							canvas.drawRect(renderRect, flashingPaint);
						}
						else {
							renderRect.set(x, y, x + blockRenderDimensionPixels, y + (int)(blockRenderDimensionPixels*fracVisible));
							canvas.drawRect(renderRect, flashingPaint);
						}
					}
				}
			}
		}
		
		count = board.garbageBlocks.size();
		GarbageBlock[] backingGarbageBlockArray = board.garbageBlocks.getBackingArray();
		
		for(int i = 0; i < count; i++) {
			GarbageBlock block = backingGarbageBlockArray[i];
			// garbageColor true selects colour 0 and false selects colour 1. Separators always use
			// colour 2.
			int garbageBlockColorIndex = garbageColor ? 0 : 1;
			if(block.isSeparator) {
				garbageBlockColorIndex = 2;
			}
			// y is the top-left of the garbage block's top row, so (blockHeight-1) rows are
			// subtracted on top of a single-block position.
			int y = screenHeightPixels - (int)(boardYToScreenY(block.y, blockRenderDimensionPixels)) - boardYOffset - (int)boardYToScreenY(board.stackRaiseCount, blockRenderDimensionPixels) - (int)boardYToScreenY(board.bounceOffset, blockRenderDimensionPixels) - (block.blockHeight-1)*blockRenderDimensionPixels;
			int x = block.col * blockRenderDimensionPixels + boardXOffset;
			
			// This garbage block is not being cleared or in the delay period.
			if(!block.garbageClearing && !block.garbageCleared) {
				for(int r = 0; r < block.blockHeight; r++) {
					for(int c = 0; c < block.blockWidth; c++) {
						
						// Row 0 is drawn lowest. For a block 3 rows tall, r=0 lands two block
						// heights below y.
						int y2 = y + (block.blockHeight*blockRenderDimensionPixels - (r+1)*blockRenderDimensionPixels);
						int x2 = x + c*blockRenderDimensionPixels;
						
						getSpriteSheetOffsetsForGarbageBlock(block.blockWidth, block.blockHeight, r, c, spriteSheetXOffsetUtil, spriteSheetYOffsetUtil);

						int garbageBlockXIndex = spriteSheetXOffsetUtil.value;
						int garbageBlockYIndex = spriteSheetYOffsetUtil.value;
						
						// Each row sits one Block.DIMENSION higher, so clipping is tested row by
						// row.
						int effectiveY = block.y + board.bounceOffset + board.stackRaiseCount + Block.DIMENSION*r;
						if(effectiveY < topOfBoardGameUnits) { // Block is fully visible
							if(isUpsideDown) {
								y2 = flipUpsideDownY(y2, blockRenderDimensionPixels);
								x2 = flipUpsideDownX(x2, blockRenderDimensionPixels, boardXOffset, board.blockWidth);
							}
							canvas.drawBitmap(bigGarbageBlockBitmaps[bitmapIndex][garbageBlockColorIndex][garbageBlockXIndex][garbageBlockYIndex], x2, y2, garbageBlockPaint);
						}
						else if(effectiveY < topOfBoardGameUnits + Block.DIMENSION) { // Block will be partially visible
							float fracVisible = 1.f-(float)(effectiveY-topOfBoardGameUnits)/Block.DIMENSION;
							// Move the y down by the amount it is covered up.
							y2 = (int)(y2 + ((1.f-fracVisible) * boardToScreenMult)*Block.DIMENSION);
							if(isUpsideDown) {
								y2 = (int)(flipUpsideDownY(y2, blockRenderDimensionPixels) + ((1.f-fracVisible) * blockRenderDimensionPixels));
								x2 = flipUpsideDownX(x2, blockRenderDimensionPixels, boardXOffset, board.blockWidth);
								// Get the top of the block, cut out the bottom.
								srcRectUtil.set(0, 0, blockRenderDimensionPixels, (int)(blockRenderDimensionPixels*fracVisible));
								dstRectUtil.set(x2, y2, x2+blockRenderDimensionPixels, (int)Math.ceil(blockRenderDimensionPixels*fracVisible)+y2);
							}
							else {
								// Get the bottom of the block.
								srcRectUtil.set(0, (int)(blockRenderDimensionPixels*(1.f-fracVisible)), blockRenderDimensionPixels, blockRenderDimensionPixels);
								dstRectUtil.set(x2, y2, x2+blockRenderDimensionPixels, (int)Math.ceil(blockRenderDimensionPixels*fracVisible)+y2);
							}
							canvas.drawBitmap(bigGarbageBlockBitmaps[bitmapIndex][garbageBlockColorIndex][garbageBlockXIndex][garbageBlockYIndex], srcRectUtil, dstRectUtil, garbageBlockPaint);
						}
					}
				}
			}
			
			// While the garbage is clearing, each cell is one of three things: a regular block
			// waiting to appear (any value other than -10), a -10 spot drawn as garbage, or null,
			// drawn as a small garbage cell.
			if(block.garbageClearing || block.garbageCleared) {
				for(int r = 0; r < block.blockHeight; r++) {
					for(int c = 0; c < block.blockWidth; c++) {
						int y2 = y + (block.blockHeight*blockRenderDimensionPixels - (r+1)*blockRenderDimensionPixels);
						int x2 = x + c*blockRenderDimensionPixels;
						
						if(block.clearedBlocks[r][c] != null) {
							// This is a regular block.
							if(block.clearedBlocks[r][c] != null && block.clearedBlocks[r][c].intValue() != -10) {
								int effectiveY = block.y + board.bounceOffset + board.stackRaiseCount + Block.DIMENSION*r;
								if(effectiveY < topOfBoardGameUnits) { // Block is fully visible
									if(isUpsideDown) {
										y2 = flipUpsideDownY(y2, blockRenderDimensionPixels);
										x2 = flipUpsideDownX(x2, blockRenderDimensionPixels, boardXOffset, board.blockWidth);
									}
									// The block shows its normal expression. It uses
									// garbageBlockPaint so that it fades with the garbage around
									// it.
									canvas.drawBitmap(regularBlockBitmaps[bitmapIndex][LowlyBlocksOpenGLRenderer.regularBlockSpriteOffset[block.clearedBlocks[r][c]]][Block.NORMAL_EXPRESSION], x2, y2, garbageBlockPaint);
								}
								else if(effectiveY < topOfBoardGameUnits + Block.DIMENSION) { // Block will be partially visible
									float fracVisible = 1.f-(float)(effectiveY-topOfBoardGameUnits)/Block.DIMENSION;
									// Move the y down by the amount it is covered up.
									y2 = (int)(y2 + ((1.f-fracVisible) * boardToScreenMult)*Block.DIMENSION);
									if(isUpsideDown) {
										y2 = (int)(flipUpsideDownY(y2, blockRenderDimensionPixels) + ((1.f-fracVisible) * blockRenderDimensionPixels));
										x2 = flipUpsideDownX(x2, blockRenderDimensionPixels, boardXOffset, board.blockWidth);
										// Get the top of the block, cut out the bottom.
										srcRectUtil.set(0, 0, blockRenderDimensionPixels, (int)(blockRenderDimensionPixels*fracVisible));
										dstRectUtil.set(x2, y2, x2+blockRenderDimensionPixels, (int)Math.ceil(blockRenderDimensionPixels*fracVisible)+y2);
									}
									else {
										// Get the bottom of the block.
										srcRectUtil.set(0, (int)(blockRenderDimensionPixels*(1.f-fracVisible)), blockRenderDimensionPixels, blockRenderDimensionPixels);
										dstRectUtil.set(x2, y2, x2+blockRenderDimensionPixels, (int)Math.ceil(blockRenderDimensionPixels*fracVisible)+y2);
									}
									canvas.drawBitmap(regularBlockBitmaps[bitmapIndex][LowlyBlocksOpenGLRenderer.regularBlockSpriteOffset[block.clearedBlocks[r][c]]][Block.NORMAL_EXPRESSION], srcRectUtil, dstRectUtil, garbageBlockPaint);
								}
							}
							else { // Marked spot: draw it as a piece of the garbage block one row shorter.
								int newBlockHeight = block.blockHeight - 1;
								r = r-1;
								// Use the smaller block instead
								getSpriteSheetOffsetsForGarbageBlock(block.blockWidth, newBlockHeight, r, c, spriteSheetXOffsetUtil, spriteSheetYOffsetUtil);

								int garbageBlockXIndex = spriteSheetXOffsetUtil.value;
								int garbageBlockYIndex = spriteSheetYOffsetUtil.value;
								
								int effectiveY = block.y + board.bounceOffset + board.stackRaiseCount + Block.DIMENSION*(r+1);
								if(effectiveY < topOfBoardGameUnits) { // Block is fully visible
									if(isUpsideDown) {
										y2 = flipUpsideDownY(y2, blockRenderDimensionPixels);
										x2 = flipUpsideDownX(x2, blockRenderDimensionPixels, boardXOffset, board.blockWidth);
									}
									canvas.drawBitmap(bigGarbageBlockBitmaps[bitmapIndex][garbageBlockColorIndex][garbageBlockXIndex][garbageBlockYIndex], x2, y2, garbageBlockPaint);
								}
								else if(effectiveY < topOfBoardGameUnits + Block.DIMENSION) { // Block will be partially visible
									float fracVisible = 1.f-(float)(effectiveY-topOfBoardGameUnits)/Block.DIMENSION;
									// Move the y down by the amount it is covered up.
									y2 = (int)(y2 + ((1.f-fracVisible) * boardToScreenMult)*Block.DIMENSION);
									if(isUpsideDown) {
										y2 = (int)(flipUpsideDownY(y2, blockRenderDimensionPixels) + ((1.f-fracVisible) * blockRenderDimensionPixels));
										x2 = flipUpsideDownX(x2, blockRenderDimensionPixels, boardXOffset, board.blockWidth);
										// Get the top of the block, cut out the bottom.
										srcRectUtil.set(0, 0, blockRenderDimensionPixels, (int)(blockRenderDimensionPixels*fracVisible));
										dstRectUtil.set(x2, y2, x2+blockRenderDimensionPixels, (int)Math.ceil(blockRenderDimensionPixels*fracVisible)+y2);
									}
									else {
										// Get the bottom of the block.
										srcRectUtil.set(0, (int)(blockRenderDimensionPixels*(1.f-fracVisible)), blockRenderDimensionPixels, blockRenderDimensionPixels);
										dstRectUtil.set(x2, y2, x2+blockRenderDimensionPixels, (int)Math.ceil(blockRenderDimensionPixels*fracVisible)+y2);
									}
									canvas.drawBitmap(bigGarbageBlockBitmaps[bitmapIndex][garbageBlockColorIndex][garbageBlockXIndex][garbageBlockYIndex], srcRectUtil, dstRectUtil, garbageBlockPaint);
								}
								
								// Restores r before the column loop continues. Without this, the
								// row loop would revisit or skip rows.
								r = r+1;
							}
						}
						else { // There is no cleared block assigned to this garbage block spot.
							// Which means we use the small garbage block image.
							int effectiveY = block.y + board.bounceOffset + board.stackRaiseCount + Block.DIMENSION*r;
							if(effectiveY < topOfBoardGameUnits) { // Block is fully visible
								if(isUpsideDown) {
									y2 = flipUpsideDownY(y2, blockRenderDimensionPixels);
									x2 = flipUpsideDownX(x2, blockRenderDimensionPixels, boardXOffset, board.blockWidth);
								}
								canvas.drawBitmap(smallGarbageBlockBitmaps[bitmapIndex][garbageBlockColorIndex], x2, y2, garbageBlockPaint);
							}
							else if(effectiveY < topOfBoardGameUnits + Block.DIMENSION) { // Block will be partially visible
								float fracVisible = 1.f-(float)(effectiveY-topOfBoardGameUnits)/Block.DIMENSION;
								// Move the y down by the amount it is covered up.
								y2 = (int)(y2 + ((1.f-fracVisible) * boardToScreenMult)*Block.DIMENSION);
								if(isUpsideDown) {
									y2 = (int)(flipUpsideDownY(y2, blockRenderDimensionPixels) + ((1.f-fracVisible) * blockRenderDimensionPixels));
									x2 = flipUpsideDownX(x2, blockRenderDimensionPixels, boardXOffset, board.blockWidth);
									// Get the top of the block, cut out the bottom.
									srcRectUtil.set(0, 0, blockRenderDimensionPixels, (int)(blockRenderDimensionPixels*fracVisible));
									dstRectUtil.set(x2, y2, x2+blockRenderDimensionPixels, (int)Math.ceil(blockRenderDimensionPixels*fracVisible)+y2);
								}
								else {
									// Get the bottom of the block.
									srcRectUtil.set(0, (int)(blockRenderDimensionPixels*(1.f-fracVisible)), blockRenderDimensionPixels, blockRenderDimensionPixels);
									dstRectUtil.set(x2, y2, x2+blockRenderDimensionPixels, (int)Math.ceil(blockRenderDimensionPixels*fracVisible)+y2);
								}
								canvas.drawBitmap(smallGarbageBlockBitmaps[bitmapIndex][garbageBlockColorIndex], srcRectUtil, dstRectUtil, garbageBlockPaint);
							}
						}
					}
				}
			}
			
			// The game y of the bottom of the garbage block's top row. The flash below uses it to
			// decide how much of the block to cover.
			int effectiveY = block.y + board.bounceOffset + board.stackRaiseCount + Block.DIMENSION*(block.blockHeight-1);
			// Flash the garbage block during its clear delay.
			if(!board.playerWon && block.garbageClearing && block.garbageStartClearDelayCounter < block.garbageStartClearDelay) {
				// The same speeding-up flicker as cleared blocks, but the divisor starts at 4 and
				// runs across garbageStartClearDelay. It is skipped once the player has won.
				float perc = (float)block.garbageStartClearDelayCounter/block.garbageStartClearDelay;
				int slowestFlicker = 4;
				int divisor = (int)(slowestFlicker - slowestFlicker*perc);
				if(divisor <= 0) {
					divisor = 1;
				}
				
				if(block.garbageStartClearDelayCounter/divisor % 2 == 0) {
					// Make sure part of it is below the top of the board
					if(effectiveY - (block.blockHeight*Block.DIMENSION) < topOfBoardGameUnits) {
						if(effectiveY > topOfBoardGameUnits) { // Part is visible, the top part is invisible

							// The visible fraction is measured over the whole garbage height, and
							// the flash covers only that part.
							float fracVisible = 1.f-(float)(effectiveY-topOfBoardGameUnits)/(block.blockHeight*Block.DIMENSION);
							int xOffset = 0;
							int yOffset = 0;
							// x and y point at the anchor cell. After mirroring, the offsets step
							// back by width-1 columns and height-1 rows so the rectangle covers
							// the whole block. x and y are not read again in this iteration.
							if(isUpsideDown) {
								y = flipUpsideDownY(y, blockRenderDimensionPixels);
								x = flipUpsideDownX(x, blockRenderDimensionPixels, boardXOffset, board.blockWidth);
								xOffset = -(block.blockWidth - 1)*blockRenderDimensionPixels;
								yOffset = -(block.blockHeight-1)*blockRenderDimensionPixels;
								// Get the top of the garbage block, cut out the bottom.
								renderRect.set(x+xOffset, y+yOffset, x+xOffset+block.blockWidth*blockRenderDimensionPixels, y+yOffset+(block.blockHeight*blockRenderDimensionPixels - (int)(block.blockHeight*blockRenderDimensionPixels*(1.f-fracVisible))));
								canvas.drawRect(renderRect, flashingPaint);
							}
							else {
								renderRect.set(x+xOffset, y+yOffset + (int)(block.blockHeight*blockRenderDimensionPixels*(1.f-fracVisible)), x+xOffset+block.blockWidth*blockRenderDimensionPixels, y+yOffset+block.blockHeight*blockRenderDimensionPixels);
								canvas.drawRect(renderRect, flashingPaint);
							}
						}
						else { // Fully visible.
							int xOffset = 0;
							int yOffset = 0;
							if(isUpsideDown) {
								y = flipUpsideDownY(y, blockRenderDimensionPixels);
								x = flipUpsideDownX(x, blockRenderDimensionPixels, boardXOffset, board.blockWidth);
								xOffset = -(block.blockWidth - 1)*blockRenderDimensionPixels;
								yOffset = -(block.blockHeight-1)*blockRenderDimensionPixels;
							}
							renderRect.set(x+xOffset, y+yOffset, x+xOffset+block.blockWidth*blockRenderDimensionPixels, y+yOffset+block.blockHeight*blockRenderDimensionPixels);
							canvas.drawRect(renderRect, flashingPaint);
						}
					}
				}
			}
			
		}
		// Only human boards show a selection. The highlight is drawn only on a grounded block that
		// is not cleared.
		if(!board.isAI && board.touchSelectBlock != null) {
			Block block = board.touchSelectBlock;
			if(!block.cleared && block.grounded) {
				// Centres the larger sprite over the block. A 48-pixel highlight on a 40-pixel
				// block gives an offset of 4. The sign is reversed when upside down because the
				// flip is applied afterwards. All selected sprites share one size, so entry 0
				// gives the width.
				int offset = (isUpsideDown ? -1 : 1)*(regularBlockSelectedBitmaps[isUpsideDown ? 1 : 0][0].getWidth() - blockRenderDimensionPixels)/2;
			
				if(block.type >= 0 && block.visible) {
					int y = screenHeightPixels - (int)boardYToScreenY(block.y, blockRenderDimensionPixels) - (int)boardYToScreenY(board.stackRaiseCount, blockRenderDimensionPixels) - boardYOffset - (int)boardYToScreenY(board.bounceOffset, blockRenderDimensionPixels) - offset;
					int x = block.col * blockRenderDimensionPixels + boardXOffset + (int)(boardXToScreenX(block.swapOffset, blockRenderDimensionPixels)) - offset;
					
					if(isUpsideDown) {
						y = flipUpsideDownY(y, blockRenderDimensionPixels);
						x = flipUpsideDownX(x, blockRenderDimensionPixels, boardXOffset, board.blockWidth);
					}
					
					canvas.drawBitmap(regularBlockSelectedBitmaps[isUpsideDown ? 1 : 0][LowlyBlocksOpenGLRenderer.regularBlockSpriteOffset[block.type]], x, y, blockFadePaint);
		
					if(block.cleared) {
						float perc = ((float)block.clearedFrame)/36.f;
						int slowestFlicker = 8;
						int divisor = (int)(slowestFlicker - slowestFlicker*perc);
						if(divisor <= 0) {
							divisor = 1;
						}
						if(block.clearedFrame/divisor % 2 == 0) {
							renderRect.set(x, y, x + blockRenderDimensionPixels, y + blockRenderDimensionPixels);
							canvas.drawRect(renderRect, flashingPaint);
						}
					}
				}
			}
		}
		
		count = board.chainNotices.size();
		if(count > 0) {
			ChainNotice[] chainNoticesBackingArray = board.chainNotices.getBackingArray();
			for(int i = 0; i < count; i++) {
				ChainNotice cn = chainNoticesBackingArray[i];
				// The angel's y is measured from the notice's top, which is cn.y plus one block.
				// It is shifted 23 game units to the side, mirrored when upside down.
				int y = (int) (screenHeightPixels - (cn.y + Block.DIMENSION) * boardToScreenMult - boardYOffset);
				int x;
				if(isUpsideDown) {
					y = flipUpsideDownY(y, angels[bitmapIndex][cn.animationIndex].getHeight());
					x = (int) (cn.x*boardToScreenMult + boardXOffset + 23*boardToScreenMult);
					x = flipUpsideDownX(x, blockRenderDimensionPixels, boardXOffset, board.blockWidth);
				}
				else {
					x = (int) (cn.x*boardToScreenMult + boardXOffset - 23*boardToScreenMult);
				}
				
				int fullyOpaqueCutoff = 32;
				float linearAlpha = deathAlpha;
				// During the last 32 frames of life the opacity scales down linearly and is
				// multiplied by deathAlpha. A life of 16 gives half of deathAlpha.
				if(cn.life < fullyOpaqueCutoff) {
					linearAlpha = (float)cn.life / fullyOpaqueCutoff * deathAlpha;
				}
				angelPaint.setARGB((int)(255.0f * linearAlpha), 255, 255, 255);
				canvas.drawBitmap(angels[bitmapIndex][cn.animationIndex], x, y, angelPaint);
				// Miniboards show the angel without the number.
				if(isMiniboard) {
					continue;
				}
				utilCharSequence.clear();
				// Type 0 writes X at index 0 and the value after it, so 3 becomes X3. Other types
				// show only the number.
				if(cn.type == 0) {
					utilCharSequence.put(0, 'X');
					utilCharSequence.setToInteger(1, cn.value);
				}
				else {
					utilCharSequence.setToInteger(cn.value);
				}
				int textHeightGL = chainTextRenderer.getTextHeight();
				int textLength = chainTextRenderer.getTextWidth(utilCharSequence);
				
				int angelWorldWidth = angels[bitmapIndex][cn.animationIndex].getWidth();
				int angelWorldHeight = angels[bitmapIndex][cn.animationIndex].getHeight();

				if(isUpsideDown) {
					x += (angelWorldWidth/2-textLength/2);
					// 0.325 vs. 0.675 instead of 0.675 vs. 0.325 because the screen is flipped,
					// and the white below the text in the sprite sheet is above the text instead of below.
					y = (int) (y + (angelWorldHeight*0.325f - textHeightGL/2));
				}
				else {
					// The text is centred horizontally on the angel. Its middle sits at 67.5% of
					// the angel's height.
					x += (angelWorldWidth/2-textLength/2);
					y = (int) (y + (angelWorldHeight*0.675f - textHeightGL/2));
				}
				
				if(isUpsideDown) {
					chainTextRenderer.drawTextUpsideDown(utilCharSequence, canvas, x, y, angelPaint);
				}
				else {
					chainTextRenderer.drawText(utilCharSequence, canvas, x, y, angelPaint);
				}
			}
		}
		
		// In puzzle mode the top-left corner shows the puzzle name and the moves left, one line
		// down. The reset button goes 5 pixels inside the top-right corner.
		if(board.isPuzzleMode) {
			int x = boardXOffset + 5;
			int y = screenHeightPixels - (board.blockHeight-1)*blockRenderDimensionPixels - boardYOffset + 5;
			
			scoreTextRenderer.drawText(board.puzzleName, canvas, x, y, null);
			y += scoreTextRenderer.getTextHeight()+5;
			scoreTextRenderer.drawText("Moves: " + board.numMovesLeft, canvas, x, y, null);
			
			x = board.blockWidth * blockRenderDimensionPixels + boardXOffset - resetButtonBitmap.getWidth() - 5;
			y = screenHeightPixels - (board.blockHeight-1)*blockRenderDimensionPixels - boardYOffset + 5;
			canvas.drawBitmap(resetButtonBitmap, x, y, resetButtonPaint);
		}
		
		Tutorial.PointerMotion pointerMotion = board.tutorialPointerMotion;
		if(pointerMotion != null) {
			// Each end of the pointer path is the centre of a cell. Row 1 lands half a block above
			// boardYOffset.
			float xStart = pointerMotion.startCol * blockRenderDimensionPixels + boardXOffset + blockRenderDimensionPixels/2;
			float yStart = screenHeightPixels - (pointerMotion.startRow-1) * blockRenderDimensionPixels - blockRenderDimensionPixels/2 - boardYOffset;
			float xEnd = pointerMotion.endCol * blockRenderDimensionPixels + boardXOffset + blockRenderDimensionPixels/2;
			float yEnd = screenHeightPixels - (pointerMotion.endRow-1) * blockRenderDimensionPixels - blockRenderDimensionPixels/2 - boardYOffset;
			
			// The pointer moves linearly between the two centres according to the fraction of the
			// round frames elapsed. A fraction of 0.5 puts it at the midpoint.
			float time = ((float)(board.roundFrame-pointerMotion.startRoundFrame)) / (pointerMotion.endRoundFrame-pointerMotion.startRoundFrame);
			
			int x = Math.round((xEnd-xStart)*time + xStart);
			int y = Math.round((yEnd-yStart)*time + yStart);
			if(pointerMotion.pressed) {
				// Draw down hand
				handPaint.setAlpha(229);
				x -= handBitmapDown.getWidth()/3;
				canvas.drawBitmap(handBitmapDown, x, y, handPaint);
			}
			else {
				// Draw up hand
				handPaint.setAlpha(102);
				x -= handBitmapUp.getWidth()/3;
				canvas.drawBitmap(handBitmapUp, x, y, handPaint);
			}
		}
		
		// Outside puzzle and battle modes, the score goes top-left and the time goes top-right.
		if(!board.isPuzzleMode && !board.isBattleMode) {
			
			int x = boardXOffset + 5;
			int y = screenHeightPixels - (board.blockHeight-1)*blockRenderDimensionPixels - boardYOffset + 5;

			utilCharSequence.setToInteger(board.score);
			scoreTextRenderer.drawText(utilCharSequence, canvas, x, y, null);
			
			// Treats 50 frames as one second. A time trial counts down and rounds up: with 51
			// frames left, (51+49)/50 gives 2 seconds.
			int seconds = board.roundFrame/50;
			if(board.isTimeTrial) {
				seconds = (Board.TIME_TRIAL_FRAMES - board.roundFrame + 49)/50;
			}
			// 125 seconds becomes 2 minutes and 5 seconds.
			int minutes = seconds/60;
			seconds %= 60;
			
			utilCharSequence.setToTimeString(minutes, seconds);
			
			int timeStringWidthGL = scoreTextRenderer.getTextWidth(utilCharSequence);

			x = board.blockWidth * blockRenderDimensionPixels + boardXOffset - timeStringWidthGL - 5;
			scoreTextRenderer.drawText(utilCharSequence, canvas, x, y, null);
		}

		// Prematch count
		if(!isMiniboard && !board.isPuzzleMode && board.isPrematch) {
			// Counts 3, 2, 1 across PREMATCH_FRAME_LENGTH and is clamped to that range. At 40% of
			// the length, 3 - 1 = 2. Adding 48 turns the digit into its character.
			int number = 3 - (int) (board.prematchCount/(float)Board.PREMATCH_FRAME_LENGTH*3);
			if(number > 3) {
				number = 3;
			}
			else if(number < 1) {
				number = 1;
			}

			utilCharSequence.clear();
			utilCharSequence.put(0, (char) (number+48));
			
			int textWidth = countDownTextRenderer.getTextWidth(utilCharSequence);
			int textHeight = countDownTextRenderer.getTextHeight();
			
			if(!isUpsideDown) {
				int x = board.blockWidth * blockRenderDimensionPixels / 2 + boardXOffset - textWidth/2;
				int y = screenHeightPixels - (board.blockHeight-1)*blockRenderDimensionPixels/2 - boardYOffset - textHeight/2;
				countDownTextRenderer.drawText(utilCharSequence, canvas, x, y, null);
			}
			else {
				int x = board.blockWidth * blockRenderDimensionPixels / 2 + boardXOffset - textWidth/2;
				// An upside-down board puts the countdown around the middle of the screen, raised
				// by a quarter of the text height.
				int y = screenHeightPixels/2 - textHeight/2 - textHeight/4;
				countDownTextRenderer.drawTextUpsideDown(utilCharSequence, canvas, x, y, null);
			}
		}
		if(board.tutorialText != null) {
			// The tutorial text starts one score line below the top of the board.
			int y = screenHeightPixels - boardYOffset - (board.blockHeight-1)*blockRenderDimensionPixels + 5 + scoreTextRenderer.getTextHeight();
			
			int rightBoundary = board.blockWidth * blockRenderDimensionPixels + boardXOffset - 5;
			int leftBoundary = boardXOffset + 5;
			
			int x = leftBoundary;
			int charsSoFar = 0;
			// Word-wraps the text and reveals only numTutorialCharsToShow characters. The width
			// test uses the full word, so line breaks do not move while letters appear. With a
			// limit of 7 and the words Swap and blocks, this draws Swap and blo. Later words are
			// cut to empty strings.
			for(String word : board.tutorialText) {
				int textWidth = scoreTextRenderer.getTextWidth(word);
				if(x+textWidth >= rightBoundary) {
					y += scoreTextRenderer.getTextHeight();
					x = leftBoundary;
				}
				boolean lastWord = false;
				if(word.length() + charsSoFar > board.numTutorialCharsToShow) {
					word = word.substring(0, board.numTutorialCharsToShow - charsSoFar);
				}
				scoreTextRenderer.drawText(word, canvas, x, y, null);
				x += scoreTextRenderer.getSpaceWidth() + textWidth;
				charsSoFar += word.length();
				if(lastWord) {
					break;
				}
			}
		}
		
		if(!isMiniboard && board.gameStats != null && !Boards.player1Board.isTutorial()) {
			ArrayList<String> rows = board.gameStats.getDisplayRows();
			int numRow = rows.size();
			// textFracScreen is the share of the visible board height taken by one text row.
			float textFracScreen = ((float)(scoreTextRenderer.getTextHeight()))/((board.blockHeight-1)*blockRenderDimensionPixels);
			float numRowsOnScreen = textFracScreen*numRow;
			float maxPosition = numRowsOnScreen;
			// Stats shorter than the board are kept centred. A block taking 0.4 of the height gets
			// a cap of 1 - 0.6/2 = 0.7, so it spans from 0.7 down to 0.3.
			if(maxPosition < 1.f) {
				maxPosition = 1.f-(1.f-maxPosition)/2;
			}
			
			int y;
			if(!isUpsideDown) {
				// gameStats.position, capped by maxPosition, sets how far above the board bottom
				// the first row sits, as a fraction of the visible height.
				y = screenHeightPixels - boardYOffset - Math.round(Math.min(maxPosition, board.gameStats.position)*(board.blockHeight-1)*blockRenderDimensionPixels);
			}
			else {
				y = Math.round(Math.min(maxPosition, board.gameStats.position)*(board.blockHeight-1)*blockRenderDimensionPixels) - scoreTextRenderer.getTextHeight();
			}

			for(int i  = 0; i < numRow; i++) {
				String text = rows.get(i);
				int textWidth = scoreTextRenderer.getTextWidth(text);
				int x = board.blockWidth * blockRenderDimensionPixels / 2 + boardXOffset - textWidth/2;
				
				if(!isUpsideDown) {
					scoreTextRenderer.drawText(text, canvas, x, y, null);
				}
				else {
					scoreTextRenderer.drawTextUpsideDown(text, canvas, x, y, null);
				}
				// Rows go down the screen, or up when the board is upside down.
				if(!isUpsideDown) {
					y += scoreTextRenderer.getTextHeight();
				}
				else {
					y -= scoreTextRenderer.getTextHeight();
				}
			}
		}
		
		if(!isMiniboard) { // Darken the incoming row.
			// Covers the partly raised incoming row: from the ground line, one block down when
			// upright, or from the screen top down by the raised amount when upside down.
			if(!isUpsideDown) {
				int y = screenHeightPixels - (int)boardYToScreenY(board.stackRaiseCount, blockRenderDimensionPixels) - boardYOffset - (int)boardYToScreenY(board.bounceOffset, blockRenderDimensionPixels);
				renderRect.set(boardXOffset, y, board.blockWidth*blockRenderDimensionPixels + boardXOffset, y + blockRenderDimensionPixels);
			}
			else {
				renderRect.set(boardXOffset, 0, board.blockWidth*blockRenderDimensionPixels + boardXOffset, (int)boardYToScreenY(board.stackRaiseCount + board.bounceOffset, blockRenderDimensionPixels));
			}
			// Half-transparent black, scaled by deathAlpha: 127 while alive, falling to 0 as a
			// dead board fades.
			bottomOverlayPaint.setARGB((int)(0.5f * deathAlpha * 255), 0, 0, 0);
			canvas.drawRect(renderRect, bottomOverlayPaint);
		}
		
	}
}
