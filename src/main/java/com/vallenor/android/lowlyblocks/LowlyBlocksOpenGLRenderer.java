/*
 * Draws one or two block-puzzle boards each frame with OpenGL ES 1.x as a GLSurfaceView renderer.
 * onSurfaceCreated loads the two background textures, the sprite sheet and three bitmap-font text
 * renderers, then sets fixed GL state. onSurfaceChanged sets an orthographic projection whose y
 * axis grows downward over widthGLUnits by heightGLUnits. onDrawFrame takes a render snapshot from
 * each board through swapBuffers and passes it to renderBoard. renderBoard draws the background
 * directly, queues block, garbage, effect and overlay quads into four BlockRenderer batches,
 * flushes them in a fixed order, and then draws text straight to GL. widthGLUnits and
 * heightGLUnits are read by both loadTextures and the projection, so they need their values before
 * the surface is created.
 */
package com.vallenor.android.lowlyblocks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;

import com.vallenor.lowlyblocks.core.Block;
import com.vallenor.lowlyblocks.core.Board;
import com.vallenor.lowlyblocks.core.BlockRemovedEffect;
import com.vallenor.lowlyblocks.core.BoardRenderState;
import com.vallenor.lowlyblocks.core.Boards;
import com.vallenor.lowlyblocks.core.ChainNotice;
import com.vallenor.lowlyblocks.core.GarbageBlock;
import com.vallenor.lowlyblocks.core.MutableInteger;
import com.vallenor.lowlyblocks.core.Tutorial;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Texture handles, batches and the scratch char sequence live as instance state. They are created
 * once and reused for every frame and for both boards.
 */
public class LowlyBlocksOpenGLRenderer implements GLSurfaceView.Renderer {
	
	/**
	 * Size of the orthographic view in GL units. heightGLUnits is also the baseline for every y
	 * position, which is computed as heightGLUnits minus a height, and it scales the score and
	 * countdown fonts.
	 */
	public float widthGLUnits;
	public float heightGLUnits;
	/**
	 * GL texture names stay -1 until loadTextures uploads the bitmaps.
	 */
	private int mainSpriteSheetTexture = -1;
	private int backgroundTexture = -1;
	private int backgroundTexture2 = -1;
	
	/**
	 * The sprite sheet is taken to be 1024 by 1024 pixels. Pixel offsets are divided by these
	 * values to get texture coordinates, so a pixel x of 128 becomes s = 0.125.
	 */
	private static final int MAIN_SPRITE_IMAGE_WIDTH = 1024;
	private static final int MAIN_SPRITE_IMAGE_HEIGHT = 1024;
	
	/**
	 * Pixel sizes derived in loadTextures from the player 1 block size. They are used for the
	 * puzzle reset button and the tutorial pointer quads.
	 */
	private int resetButtonDimension = -1;
	private int pointerWidthPixels = -1;
	private int pointerHeightPixels = -1;
	
	/**
	 * Static timestamp of the end of the previous onDrawFrame, shared by every renderer instance.
	 */
	private static long lastTimeFinishMills = System.currentTimeMillis();
	/**
	 * Fraction of the power-of-two background texture that the cropped image fills. For example, a
	 * 600-pixel-wide crop padded to 1024 gives 0.586, so background parts map only into the filled
	 * area.
	 */
	private float backgroundTextureU = 1.0F;
	private float backgroundTextureV = 1.0F;
	/**
	 * A touch-selected block is drawn 20% larger. Its position is shifted back by half the extra
	 * size so it stays centred on its cell.
	 */
	private static final float TOUCH_SELECTED_BLOCK_DIMENSION_MULTIPLIER = 1.2F;
	/**
	 * Four quad batches are used. The second pair is flushed after the first pair in renderBoard,
	 * so anything queued there lands on top: the enlarged selected block, chain-notice angels and
	 * the tutorial pointer.
	 */
	private BlockRenderer blockRenderer = new BlockRenderer(400);
	private BlockRenderer nonTexturedBlockRenderer = new BlockRenderer(400);
	private BlockRenderer blockRenderer2 = new BlockRenderer(50);
	private BlockRenderer nonTexturedBlockRenderer2 = new BlockRenderer(50);
	private AndroidOpenGLTextRenderer scoreTextRenderer = null;
	private AndroidOpenGLTextRenderer chainTextRenderer = null;
	private AndroidOpenGLTextRenderer countDownTextRenderer = null;
	/**
	 * Maps block.type to a sprite-sheet column. Type 0 uses column 4, type 1 column 2, and so on.
	 * Any type or cleared value used as an index must lie in 0..6.
	 */
	public static int[] regularBlockSpriteOffset = new int[] {4, 2, 1, 5, 3, 0, 6};
	/**
	 * Scratch text buffer built with 5. It is refilled for chain numbers, the score, the clock and
	 * the countdown digit on every frame.
	 */
	private NonAllocatingCharSequence utilCharSequence = new NonAllocatingCharSequence(5);
	/**
	 * Background pieces adjusted for the crop, built in loadTextures. renderBoard reads indices 1
	 * to 4 each frame, so the list needs at least five entries.
	 */
	private ArrayList<BackgroundCoordinates.BackgroundPart> backgroundParts = null;
	
    private Context mContext = null;
   
    /**
     * Becomes true only at the end of loadTextures, after all textures and text renderers exist.
     */
    private boolean loaded = false;
    /**
     * Only stores the context. All bitmap decoding and GL work waits for onSurfaceCreated, where a
     * GL context exists.
     */
    public LowlyBlocksOpenGLRenderer(Context context) {
        mContext = context;
    }
    
    public boolean isLoaded() {
    	return loaded;
    }
    
	/**
	 * Runs on the GL thread from onSurfaceCreated. It decodes, crops, pads and uploads each image
	 * in turn, recycling every bitmap once it is no longer needed so that only one large image is
	 * held at a time. It then sizes the UI sprites and builds the text renderers. Because it reads
	 * the player 1 board dimensions and heightGLUnits, those need their values first.
	 */
	private void loadTextures(GL10 gl) {
		// Requests a collection before each large decode so memory freed by earlier recycles can
		// be reused.
		System.gc();
		Bitmap backgroundTextureFullSized = TextureUtils2D.loadBitmap(mContext, R.drawable.background01);
		// Crops the image to the aspect ratio of the visible board: blockWidth blocks wide by
		// blockHeight-1 blocks tall, because the top row of the board array is never shown.
		Bitmap croppedBackgroundPacked = BitmapUtils.cropBitmapPreserveAspectRatio(backgroundTextureFullSized, BoardRenderParameters.player1BlockRenderDimensionGL*Boards.player1Board.blockWidth, BoardRenderParameters.player1BlockRenderDimensionGL*(Boards.player1Board.blockHeight-1), false);
		// Aspect ratios are read here because the full-size bitmap is recycled on the next lines.
		float origAspectRatioY = (float)backgroundTextureFullSized.getHeight() / backgroundTextureFullSized.getWidth();
		float croppedAspectRatioY = (float)croppedBackgroundPacked.getHeight() / croppedBackgroundPacked.getWidth();
		float origAspectRatioX = (float)backgroundTextureFullSized.getWidth() / backgroundTextureFullSized.getHeight();
		float croppedAspectRatioX = (float)croppedBackgroundPacked.getWidth() / croppedBackgroundPacked.getHeight();
		backgroundTextureFullSized.recycle();
		System.gc();
		
		// Fraction trimmed from each side. For a 1000x1000 original cropped to 500x1000,
		// origAspectRatioX is 1 and croppedAspectRatioX is 0.5, so xCroppedFrac = 0.5/2 = 0.25: a
		// quarter of the width is removed on each side. BackgroundCoordinates uses these fractions
		// to re-map part rectangles into the cropped image.
		float xCroppedFrac = (origAspectRatioX - croppedAspectRatioX)/(2.0F * origAspectRatioX);
		float yCroppedFrac = (origAspectRatioY - croppedAspectRatioY)/(2.0F * origAspectRatioY);
		backgroundParts = BackgroundCoordinates.getBackgroundPartsForCrop(xCroppedFrac, yCroppedFrac);
		// Starting flags only. renderBoard overwrites parts 1 to 4 from backgroundAnimateFrame
		// every frame. Flag 0 draws a part from the first background and flag 1 from the second.
		backgroundParts.get(1).animation = 0;
		backgroundParts.get(2).animation = 1;
		// Pads the image to power-of-two dimensions, a common OpenGL ES 1.x texture requirement. U
		// and V then record how much of the padded texture holds real image data.
		Bitmap powerOfTwoBackground = BitmapUtils.growToPowerOfTwo(croppedBackgroundPacked);
		backgroundTextureU = (float)croppedBackgroundPacked.getWidth() / powerOfTwoBackground.getWidth();
		backgroundTextureV = (float)croppedBackgroundPacked.getHeight() / powerOfTwoBackground.getHeight();
		backgroundTexture = TextureUtils2D.loadGLTexture(gl, powerOfTwoBackground, false);
		// All bitmaps for the first background are recycled once the texture has been created from
		// them.
		powerOfTwoBackground.recycle();
		croppedBackgroundPacked.recycle();
		System.gc();
		
		
		Bitmap backgroundTextureFullSized2 = TextureUtils2D.loadBitmap(mContext, R.drawable.background02);
		// The second background is cropped to the same board size and drawn with the first image's
		// backgroundTextureU and backgroundTextureV. Both images must therefore crop and pad to
		// identical sizes, or the second one will be sampled at the wrong scale.
		Bitmap croppedBackgroundPacked2 = BitmapUtils.cropBitmapPreserveAspectRatio(backgroundTextureFullSized2, BoardRenderParameters.player1BlockRenderDimensionGL*Boards.player1Board.blockWidth, BoardRenderParameters.player1BlockRenderDimensionGL*(Boards.player1Board.blockHeight-1), false);
		Bitmap powerOfTwoBackground2 = BitmapUtils.growToPowerOfTwo(croppedBackgroundPacked2);
		backgroundTexture2 = TextureUtils2D.loadGLTexture(gl, powerOfTwoBackground2, false);
		powerOfTwoBackground2.recycle();
		croppedBackgroundPacked2.recycle();
		backgroundTextureFullSized2.recycle();
		System.gc();
		
		Bitmap mainSpriteSheetTextureBitmap = TextureUtils2D.loadBitmap(mContext, R.drawable.sprite_sheet);
		// The sprite sheet is uploaded uncropped. Every block, garbage, angel, button and pointer
		// coordinate in renderBoard assumes its 1024-pixel layout.
		mainSpriteSheetTexture = TextureUtils2D.loadGLTexture(gl, mainSpriteSheetTextureBitmap, false);
		mainSpriteSheetTextureBitmap.recycle();
		System.gc();
		// Reset button side as a fraction of the visible board height in pixels, truncated to an
		// int.
		resetButtonDimension = (int)(AndroidLoadImages.RESET_BUTTON_DIMENSION_FRAC_BOARD_HEIGHT*BoardRenderParameters.player1BlockRenderDimensionGL * (Boards.player1Board.blockHeight-1));
   		pointerHeightPixels = (int)(AndroidLoadImages.POINTER_HEIGHT_MULT_BLOCK_DIMENSION * BoardRenderParameters.player1BlockRenderDimensionGL);
   		// Fixed width-to-height ratio of the pointer sprite. A height of 49 gives a width of 36.
   		final float pointerAspectRatio = 36.0F/49.0F;
   		pointerWidthPixels = (int)((float)pointerHeightPixels * pointerAspectRatio);
		
		
		// Versus means player 1 faces player 2 and player 2 is human. The flag is passed to every
		// text renderer built below.
		boolean isVersus = Boards.player1Board.enemyBoard == Boards.player2Board && !Boards.player2Board.isAI;
		
		Paint fontPaint = new Paint();
		fontPaint.setARGB(0xff, 0x00, 0x00, 0x00);
		// Score font height is 5% of the view height; for example, 800 GL units gives 40.
		fontPaint.setTextSize(0.05F * heightGLUnits);
		fontPaint.setAntiAlias(true);
		fontPaint.setTypeface(TitleScreen.LOWLY_BLOCKS_FONT);
		fontPaint.setColor(Color.WHITE);
		scoreTextRenderer = new AndroidOpenGLTextRenderer(isVersus, true, false);
		// Characters 32 through 122 cover space through lowercase z, enough for puzzle names,
		// tutorial words and statistics rows.
		scoreTextRenderer.generateTextBitmap(fontPaint, 32, 122); //Include all easy-to-read ASCII
		scoreTextRenderer.prepareForGLDraw(gl);
		
		// Chain text is half a block tall. Its glyph set holds only digits and X because chain
		// notices show either "X" plus a number or a bare number.
		fontPaint.setTextSize(BoardRenderParameters.player1BlockRenderDimensionGL/2.0F);
		fontPaint.setColor(Color.BLACK);
		chainTextRenderer = new AndroidOpenGLTextRenderer(isVersus, true, false);
		chainTextRenderer.generateTextBitmap(fontPaint, "0123456789X");
		chainTextRenderer.prepareForGLDraw(gl);
		
		// The countdown font is 10% of the view height. renderBoard clamps the countdown to 1..3,
		// matching the glyphs generated here.
		fontPaint.setTextSize((int)(0.1F * heightGLUnits));
		fontPaint.setColor(Color.WHITE);
		countDownTextRenderer = new AndroidOpenGLTextRenderer(isVersus, true, false);
		countDownTextRenderer.generateTextBitmap(fontPaint, 49, 51); //Digits 1 to 3
		countDownTextRenderer.prepareForGLDraw(gl);
   		
   		loaded = true;
	}
	
	/**
	 * Called whenever a GL context is created or re-created. Textures belong to the context, so
	 * they are all reloaded here before any GL state is set.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		loadTextures(gl);
		
        gl.glShadeModel(GL10.GL_FLAT);
        // Clears to opaque black.
        gl.glClearColor(0, 0, 0, 1);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		
        // Flat shading
        gl.glShadeModel(GL10.GL_FLAT);
        
        //Disable the depth test.
        //We won't need it for 2D
        gl.glDisable(GL10.GL_DEPTH_TEST);
        
        //Texture mapping is needed
        gl.glEnable(GL10.GL_TEXTURE_2D);
        
        // Disable dithering
        gl.glDisable(GL10.GL_DITHER);
		
        // Disable lighting
        gl.glDisable(GL10.GL_LIGHTING);
		
        // Set texture environment mode
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		// Blending is enabled only to set the blend function and is then switched off. renderBoard
		// sets the same function and enables blending itself just before queueing blocks, after
		// the backgrounds are drawn.
		gl.glEnable(GL10.GL_BLEND);
		// Specifies a correpsondance between source and destination alpha blend factors.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glDisable(GL10.GL_BLEND);
		
	}
	
	/**
	 * Mirrors a quad's top edge about the view height: new y = H - y - size. With H = 800, y = 100
	 * and size 40, the quad spanning 100..140 becomes 660..700, the exact mirror image.
	 */
	private float flipUpsideDownY(float y, float blockRenderDimensionGL) {
		return this.heightGLUnits - y - blockRenderDimensionGL;
	}
	
	/**
	 * Mirrors a cell's left edge within the board rather than the whole view. With boardXOffset
	 * 10, 6 columns and a 40-unit block, x = 10 (leftmost column) gives 6*40 + 10 - 0 - 40 = 210,
	 * the left edge of the rightmost column.
	 */
	private float flipUpsideDownX(float x, float blockRenderDimensionGL, float boardXOffset, float blockWidth){
		float relativeX = x - boardXOffset;
		return (blockWidth * blockRenderDimensionGL + boardXOffset - relativeX) - blockRenderDimensionGL;
	}
	
	/**
	 * Queues one textured quad for a regular block, or nothing if its type is negative or it is
	 * invisible. The sprite column comes from the type, and the sprite row from the cleared,
	 * grounded and death state. The quad is clipped against the top of the visible board and
	 * against the bottom edge, where a rising row shows only the part pushed up so far.
	 */
	private void renderRegularBlock(GL10 gl, BoardRenderState board, Block block, int boardXOffset, int boardYOffset, float deathAlpha, int topOfBoardGameUnits, float blockRenderDimensionGL, boolean isUpsideDown) {
		final float dimF = Block.DIMENSION;
		// Converts game units, Block.DIMENSION per block, into GL units.
		final float boardToScreenMult = blockRenderDimensionGL/dimF;
		BlockRenderer blockRenderer = this.blockRenderer;
		if(block.type >= 0 && block.visible) {
			float selectedMultiplier = 1.0F;
			//The touch-selected block is drawn enlarged through the second renderer.
			if(!board.isAI && block == board.touchSelectBlock && !block.cleared && block.grounded) {
				selectedMultiplier = TOUCH_SELECTED_BLOCK_DIMENSION_MULTIPLIER;
				blockRenderer = blockRenderer2;
			}
			
			// Top edge of the quad, measured down from heightGLUnits. The enlarged block is
			// shifted by half its extra size: 0.2*40/2 = 4 units for a 40-unit block. The sign
			// reverses when the board is upside down, because flipUpsideDownY uses the unscaled
			// size. So y0 - 4..y0 + 44 normally and y0 + 4 flipped give H - y0 - 44..H - y0 + 4,
			// the exact mirror.
			float y = this.heightGLUnits - block.y*boardToScreenMult - board.stackRaiseCount*boardToScreenMult - boardYOffset - board.bounceOffset*boardToScreenMult - (isUpsideDown ? -1 : 1)*(selectedMultiplier-1.0F)*blockRenderDimensionGL/2.0F;
			float x = boardXOffset+block.x*boardToScreenMult - (isUpsideDown ? -1 : 1)*(selectedMultiplier-1.0F)*blockRenderDimensionGL/2.0F + block.swapOffset*boardToScreenMult;
			
			// Column start in texture space, inset by half a texel. addBlock also trims one texel
			// from the width and height, so filtering does not pick up pixels from neighbouring
			// sprites.
			float sLocation = regularBlockSpriteOffset[block.type] * dimF/MAIN_SPRITE_IMAGE_WIDTH + 0.5F/MAIN_SPRITE_IMAGE_WIDTH;
			// The sprite row defaults to 0 for a falling block. Cleared blocks with animation 0
			// hold the last cleared frame. Grounded blocks use their expression, except that a
			// still block switches to the last about-to-die frame while deathTimer is below
			// finalDeathGraceTime.
			int tOffset = 0;
			
			if(block.cleared) {
				if(block.animation == 0) {
					tOffset = Block.clearedAnimationOffsets[Block.clearedAnimationOffsets.length-1];
				} else {
					tOffset = block.expression;
				}
			} else if(block.grounded) {
				if(block.animation != 0) {
					tOffset = block.expression;
				} else {
					tOffset = block.expression; 
					if(board.deathTimer < board.finalDeathGraceTime) {
						tOffset = Block.aboutToDieAnimationOffsets[Block.aboutToDieAnimationOffsets.length - 1];
					}
				}
			}
			
			// Height of the block's base above the board bottom in game units, including stack
			// raise and bounce. It decides whether the top clip applies.
			int effectiveY = (block.y + board.bounceOffset + board.stackRaiseCount);
			// Blocks with y above 0 are clipped only at the top. Blocks at y 0 or below sit under
			// the board bottom and show only the part that stack raise and bounce have pushed
			// above it.
			if(block.y > 0) {
				if(effectiveY < topOfBoardGameUnits) {
					if (isUpsideDown) {
						y = flipUpsideDownY(y, blockRenderDimensionGL);
						x = flipUpsideDownX(x, blockRenderDimensionGL, boardXOffset, board.blockWidth);
					}
					
					// Fully inside the board, so the whole sprite cell is drawn.
					float tLocation = (tOffset * dimF)/MAIN_SPRITE_IMAGE_HEIGHT + 0.5F/MAIN_SPRITE_IMAGE_HEIGHT;
					blockRenderer.addBlock(x, y, blockRenderDimensionGL*selectedMultiplier, blockRenderDimensionGL*selectedMultiplier, sLocation, tLocation, dimF/MAIN_SPRITE_IMAGE_WIDTH - 1.0F/MAIN_SPRITE_IMAGE_WIDTH, dimF/MAIN_SPRITE_IMAGE_HEIGHT - 1.0F/MAIN_SPRITE_IMAGE_HEIGHT, 1.0F, 1.0F, 1.0F, deathAlpha);
				} else if (effectiveY < topOfBoardGameUnits + dimF) {
					//Partly above the top of the board
					float fracVisible = 1.0F - (effectiveY - topOfBoardGameUnits)/dimF;
					// Skips the hidden top slice of the sprite. For example, with fracVisible 0.75
					// the texture starts a quarter cell lower and the quad is pushed down by a
					// quarter block.
					float tLocation = (tOffset*dimF + dimF*(1.0F-fracVisible))/MAIN_SPRITE_IMAGE_HEIGHT + 0.5F/MAIN_SPRITE_IMAGE_HEIGHT;
					y += (1.0F-fracVisible)*boardToScreenMult*dimF;
					if(isUpsideDown) {
						// After the flip, adding back the hidden slice makes the shortened quad
						// cover exactly the mirror of the visible part. Its top lands at H - y0 -
						// size and its bottom at H - y0 - hidden.
						y = flipUpsideDownY(y, blockRenderDimensionGL) + (1.0F-fracVisible)*blockRenderDimensionGL;
						x = flipUpsideDownX(x, blockRenderDimensionGL, boardXOffset, board.blockWidth);
					}
					blockRenderer.addBlock(x, y, blockRenderDimensionGL*selectedMultiplier, (blockRenderDimensionGL*selectedMultiplier)*fracVisible, sLocation, tLocation, dimF/MAIN_SPRITE_IMAGE_WIDTH - 1.0F/MAIN_SPRITE_IMAGE_WIDTH, dimF*fracVisible/MAIN_SPRITE_IMAGE_HEIGHT - 1.0F/MAIN_SPRITE_IMAGE_HEIGHT, 1.0F, 1.0F, 1.0F, deathAlpha);
				}
			} else if(effectiveY > 0) {
				float tLocation = (tOffset * dimF)/MAIN_SPRITE_IMAGE_HEIGHT + 0.5F/MAIN_SPRITE_IMAGE_HEIGHT;
				// Fraction of the rising row already above the board bottom. A quarter block of
				// stack raise gives a quad a quarter tall showing the top quarter of the sprite.
				float fracToShow = effectiveY/dimF;
				if (isUpsideDown) {
					y = flipUpsideDownY(y, blockRenderDimensionGL) + (1.0F-fracToShow)*blockRenderDimensionGL;
					x = flipUpsideDownX(x, blockRenderDimensionGL, boardXOffset, board.blockWidth);
				}
				blockRenderer.addBlock(x, y, blockRenderDimensionGL*selectedMultiplier, fracToShow*(blockRenderDimensionGL*selectedMultiplier), sLocation, tLocation, dimF/MAIN_SPRITE_IMAGE_WIDTH - 1.0F/MAIN_SPRITE_IMAGE_WIDTH, dimF*fracToShow/MAIN_SPRITE_IMAGE_HEIGHT - 1.0F/MAIN_SPRITE_IMAGE_HEIGHT, 1.0F, 1.0F, 1.0F, deathAlpha);
			}
			
		}
	}
	
	/**
	 * Queues a white, half-alpha, untextured quad over a cleared block on frames where the flicker
	 * is "on". Only cleared blocks produce anything. The clipping and upside-down handling mirror
	 * renderRegularBlock, except that no bottom-edge case exists.
	 */
	private void renderRegularBlockFlashingOverlay(GL10 gl, BoardRenderState board, Block block, int boardXOffset, int boardYOffset, float deathAlpha, int topOfBoardGameUnits, float blockRenderDimensionGL, boolean isUpsideDown) {
		final float dimF = Block.DIMENSION;
		final float boardToScreenMult = blockRenderDimensionGL/dimF;
		BlockRenderer nonTexturedBlockRenderer = this.nonTexturedBlockRenderer;
		if(block.type >= 0 && block.visible) {
			float selectedMultiplier = 1.0F;
			if(block == board.touchSelectBlock && !block.cleared && block.grounded) {
				selectedMultiplier = TOUCH_SELECTED_BLOCK_DIMENSION_MULTIPLIER;
				nonTexturedBlockRenderer = nonTexturedBlockRenderer2;
			}
			float y = this.heightGLUnits - block.y*boardToScreenMult - board.stackRaiseCount*boardToScreenMult - boardYOffset - board.bounceOffset*boardToScreenMult - (selectedMultiplier-1.0F)*blockRenderDimensionGL/2.0F;
			float x = boardXOffset+block.x*boardToScreenMult - (selectedMultiplier-1.0F)*blockRenderDimensionGL/2.0F + block.swapOffset*boardToScreenMult;
			if(block.cleared) {
				// The flicker speeds up as clearedFrame grows. At frame 0 the divisor is 8, so the
				// overlay is on for frames 0–7 and off for 8–15. At frame 18, perc is 0.5 and the
				// divisor is 4 (18/4 = 4, even, so on). From frame 36 the divisor would reach 0
				// and is held at 1, toggling every frame.
				float perc = block.clearedFrame / 36.0F;
				final int slowestFlicker = 8; //every 8 frames
				int divisor = (int)(slowestFlicker-slowestFlicker*perc);
				if(divisor <= 0) divisor = 1;
				// After frame 50 the overlay stays on without flicker.
				if((block.clearedFrame / divisor) % 2 == 0 || block.clearedFrame > 50) {
					int effectiveY = (block.y + board.bounceOffset + board.stackRaiseCount);
					if(effectiveY < topOfBoardGameUnits) {
						if (isUpsideDown) {
							y = flipUpsideDownY(y, blockRenderDimensionGL);
							x = flipUpsideDownX(x, blockRenderDimensionGL, boardXOffset, board.blockWidth);
						}
						nonTexturedBlockRenderer.addBlockColorOnly(x, y, blockRenderDimensionGL, blockRenderDimensionGL, 1.0F, 1.0F, 1.0F, 0.5F*deathAlpha);
					}  else if (effectiveY < topOfBoardGameUnits + dimF) {
						float fracVisible = 1.0F - (effectiveY - topOfBoardGameUnits)/dimF;
						y += (1.0F-fracVisible)*boardToScreenMult*dimF;
						if(isUpsideDown) {
							y = flipUpsideDownY(y, blockRenderDimensionGL) + (1.0F-fracVisible)*blockRenderDimensionGL;
							x = flipUpsideDownX(x, blockRenderDimensionGL, boardXOffset, board.blockWidth);
						}
						nonTexturedBlockRenderer.addBlockColorOnly(x, y, blockRenderDimensionGL, blockRenderDimensionGL*fracVisible, 1.0F, 1.0F, 1.0F, 0.5F*deathAlpha);
					}
				}
			}
		}
	}
	
	/**
	 * Static output holders shared by every call and every renderer instance. Callers read both
	 * values right after each call, before the next call overwrites them.
	 */
	private static final MutableInteger spriteSheetXOffsetUtil = new MutableInteger();
	private static final MutableInteger spriteSheetYOffsetUtil = new MutableInteger();
	/**
	 * Chooses the tile of the garbage sprite region for cell (r, c) of a blockWidth by blockHeight
	 * garbage block. Row 0 is the bottom row. x picks column 0 for the left edge, 1 for the
	 * middle, 2 for the right edge and 4 for a single column. y picks 2 for the bottom, 1 for the
	 * middle, 0 for the top and 3 for a single row. Blocks at least 3x3 also get face tiles at
	 * their centre.
	 */
	private static void getSpriteSheetOffsetsForGarbageBlock(int blockWidth, int blockHeight, int r, int c, MutableInteger xOffsetStore, MutableInteger yOffsetStore) {
		// Blocks under 3 in either dimension get only edge and corner tiles, no face.
		if (blockWidth < 3 || blockHeight < 3) {
			xOffsetStore.value = 0;
			yOffsetStore.value = 2;
			if(c > 0 && c < blockWidth-1) {
				xOffsetStore.value = 1;
			}
			if(r > 0 && r < blockHeight-1) {
				yOffsetStore.value = 1;
			}
			if(c==blockWidth-1) {
				xOffsetStore.value = 2;
			}
			if(r==blockHeight-1) {
				yOffsetStore.value = 0;
			}
			// Single-column and single-row checks run last, so they override the edge choices
			// above.
			if(blockWidth==1) {
				xOffsetStore.value = 4;
			}
			if(blockHeight==1) {
				yOffsetStore.value = 3;
			}
			return;
		}
		
		// Clearing the low bit with a shift pair tests evenness: width 5 gives 2<<1 = 4, not 5, so
		// it is odd.
		boolean evenWidth = (blockWidth >> 1) << 1 == blockWidth;
		boolean evenHeight = (blockHeight >> 1) << 1 == blockHeight;
		
		// The face spans the two middle columns when the width is even and the single middle
		// column when it is odd. For a width of 6, faceCol0 is 2 and faceCol1 is 3. For a width of
		// 5, both are 2.
		int faceCol1 = blockWidth/2;
		final int faceCol0;
		if(evenWidth)  {
			faceCol0 = faceCol1-1;
		} else {
			faceCol0 = faceCol1;
		}
		
		int faceRow1 = blockHeight/2;
		final int faceRow0;
		if(evenHeight) {
			faceRow0 = faceRow1-1;
		} else {
			faceRow0 = faceRow1;
		}
		
		// Example: a 6x3 block has face columns 2 and 3 and face row 1. Cell (1, 2) gets x 3 and y
		// 2, and cell (1, 3) gets x 4 and y 2. In a 4x4 block, cell (1, 1) gets x 3, y 1 and cell
		// (2, 2) gets x 4, y 0.
		boolean faceBlock = (c == faceCol0 || c == faceCol1) && (r == faceRow0 || r == faceRow1);
		if (faceBlock) {
			if (evenWidth && evenHeight) {
				int i = (c==faceCol0 ? 0 : 1);
				xOffsetStore.value = i + 3;
				yOffsetStore.value = (r == faceRow0 ? 1 : 0);
				return;
			} else if (evenWidth) {
				int i = (c==faceCol0 ? 0 : 1);
				xOffsetStore.value = i + 3;
				yOffsetStore.value = 2;
				return;
			} else if (evenHeight) {
				xOffsetStore.value = 5;
				yOffsetStore.value = (r == faceRow0 ? 1 : 0);
				return;
			} else {
				xOffsetStore.value = 5;
				yOffsetStore.value = 2;
				return;
			}
		} else {
			// Cells outside the face use the same edge and corner rules as small blocks.
			xOffsetStore.value = 0;
			yOffsetStore.value = 2;
			if(c > 0 && c < blockWidth-1) {
				xOffsetStore.value = 1;
			}
			if(r > 0 && r < blockHeight-1) {
				yOffsetStore.value = 1;
			}
			if(c==blockWidth-1) {
				xOffsetStore.value = 2;
			}
			if(r==blockHeight-1) {
				yOffsetStore.value = 0;
			}
			if(blockWidth==1) {
				xOffsetStore.value = 4;
			}
			if(blockHeight==1) {
				yOffsetStore.value = 3;
			}
			return;
		}
	}
	
	/**
	 * Draws one board. The background passes, or the miniboard outline, are drawn immediately.
	 * Blocks, overlays, garbage, the selected block, chain angels, removal effects, the rising-row
	 * shade, the reset button and the tutorial pointer are queued in that order, then the four
	 * batches are flushed. Text for chains, puzzle info, score and time, the countdown, the
	 * tutorial and statistics is drawn last, directly. GL units and game units are linked through
	 * blockRenderDimensionGL / Block.DIMENSION.
	 */
	private void renderBoard(GL10 gl, BoardRenderState board, int boardXOffset, int boardYOffset, boolean isBlue, float blockRenderDimensionGL, boolean isMiniboard, boolean garbageColor, boolean isUpsideDown) {
		// Every batch gets this board's orientation before anything is queued, because the same
		// batches serve both boards in one frame.
		this.blockRenderer.setUpsideDown(isUpsideDown);
		this.blockRenderer2.setUpsideDown(isUpsideDown);
		this.nonTexturedBlockRenderer.setUpsideDown(isUpsideDown);
		this.nonTexturedBlockRenderer2.setUpsideDown(isUpsideDown);
		final int dim = Block.DIMENSION;
		final float dimF = (float)dim;
		final float boardToScreenMult = blockRenderDimensionGL/dimF;
		// Height of the visible area in game units. The top row of the board array is hidden, so
		// 13 rows give 12 visible rows.
		int topOfBoardGameUnits = (board.blockHeight-1)*dim;
		
		float deathAlpha = 1.0F;
		if(board.playerDead && board.frameOfDeath > 0) {
			// Alpha stays 1 for DEATH_DELAY_FRAMES after the frame of death, then falls linearly
			// to 0 over DEATH_FADE_FRAMES. For example, with a delay of 10, a fade of 20,
			// frameOfDeath 100 and gameFrame 119: (120 - 100 - 10)/20 = 0.5, giving alpha 0.5.
			deathAlpha = ((float)(board.gameFrame+1) - board.frameOfDeath - Board.DEATH_DELAY_FRAMES) / Board.DEATH_FADE_FRAMES;
			if(deathAlpha < 0) deathAlpha = 0;
			if(deathAlpha > 1) deathAlpha = 1;
			deathAlpha = 1.0F - deathAlpha;
		} else if (!board.isPuzzleMode && board.isPrematch) {
			// Before a non-puzzle match, blocks fade in from 0 and are capped at 0.4 until the
			// match starts.
			deathAlpha = Math.min(0.4F, board.prematchCount*0.4F/Board.PRE_MATCH_FADE_IN_FRAME_LENGTH);
		}
		
		float garbageFadeAlpha = 1.0F;
		if(board.playerWon) {
			// After a win, garbage fades out over WIN_GARBAGE_BLOCK_FADE_FRAMES. The value is
			// clamped at 0 but not at 1.
			garbageFadeAlpha = 1.0F - (board.gameFrame - board.frameOfWin) / (float)Board.WIN_GARBAGE_BLOCK_FADE_FRAMES;
			if(garbageFadeAlpha < 0) garbageFadeAlpha = 0;
		}
		
		if(isMiniboard) {
			// Miniboards are drawn 25% more transparent on top of any death or prematch fade.
			deathAlpha *= 0.75F;
		}
		
		// The angel is two blocks wide. Its height is the sprite's pixel height scaled by the same
		// factor as game units.
		final float angelWorldHeight = boardToScreenMult*AndroidLoadImages.ANGEL_SPRITE_SHEET_HEIGHT;
		final float angelWorldWidth = blockRenderDimensionGL*2.0F;
		
		float y = 0;
		if(!isMiniboard) {
			// The background is drawn in two passes. Parts flagged 0 come from the first texture
			// and parts flagged 1 from the second, so each part is drawn once from one image. A
			// part with any other flag is drawn in neither pass.
			RectangleGL.prepareDrawingTexturedRects(gl, backgroundTexture);
			// Top of the visible board in GL units. An upside-down board instead starts
			// boardYOffset below the top of the view.
			y = heightGLUnits - boardYOffset - (board.blockHeight-1)*blockRenderDimensionGL;
			if (isUpsideDown) {
				y = boardYOffset;
			}
			gl.glPushMatrix();
			gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
			// Parts 1 to 4 follow the board's per-frame flags. backgroundAnimateFrame needs at
			// least 4 entries.
			backgroundParts.get(1).animation = board.backgroundAnimateFrame[0] ? 1 : 0;
			backgroundParts.get(2).animation = board.backgroundAnimateFrame[1] ? 1 : 0;
			backgroundParts.get(3).animation = board.backgroundAnimateFrame[2] ? 1 : 0;
			backgroundParts.get(4).animation = board.backgroundAnimateFrame[3] ? 1 : 0;

			int numBackgroundParts = backgroundParts.size();
			for(int i = 0; i < numBackgroundParts; i++) {
				BackgroundCoordinates.BackgroundPart part = backgroundParts.get(i);
				if(part.animation == 0) {
					gl.glPushMatrix();
					
					if (isUpsideDown) {
						// When upside down, the part's rectangle is mirrored inside the board. It
						// is placed from the right edge using part.right and from the bottom using
						// 1 - part.bottom.
						gl.glTranslatef(boardXOffset+board.blockWidth*blockRenderDimensionGL - part.right*(board.blockWidth*blockRenderDimensionGL), (1.0F-part.bottom)*((board.blockHeight-1)*blockRenderDimensionGL)+y, 0);
					} else {
						gl.glTranslatef(boardXOffset+part.left*(board.blockWidth*blockRenderDimensionGL), part.top*((board.blockHeight-1)*blockRenderDimensionGL)+y, 0);
					}
					float boardWidthGL = board.blockWidth*blockRenderDimensionGL;
					float partWidthGL = (part.right-part.left)*boardWidthGL;
					float boardHeightGL = (board.blockHeight-1)*blockRenderDimensionGL;
					float partHeightGL = (part.bottom-part.top)*boardHeightGL;
					// Part rectangles are fractions (0..1) of the cropped image. Scaling by
					// backgroundTextureU and backgroundTextureV maps them into the padded texture.
					// For example, left 0.5 with U 0.586 gives u 0.293.
					float partTextureU = part.left*backgroundTextureU;
					float partTextureV = part.top*backgroundTextureV;
					float partFractionWidth = (part.right-part.left);
					RectangleGL.drawTexturedRect2D(gl, partWidthGL, partHeightGL, partTextureU, partTextureV, partFractionWidth*backgroundTextureU, (part.bottom-part.top)*backgroundTextureV, isUpsideDown);
					gl.glPopMatrix();
				}
			}
			gl.glPopMatrix();
			RectangleGL.unprepareDrawingTexturedRects(gl);
			//Setup for the next texture
			RectangleGL.prepareDrawingTexturedRects(gl, backgroundTexture2);
			y = heightGLUnits - boardYOffset - (board.blockHeight-1)*blockRenderDimensionGL;
			if (isUpsideDown) {
				y = boardYOffset;
			}
			gl.glPushMatrix();
			gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
			for(int i = 0; i < numBackgroundParts; i++) {
				BackgroundCoordinates.BackgroundPart part = backgroundParts.get(i);
				if(part.animation == 1) {
					gl.glPushMatrix();
					if (isUpsideDown) {
						gl.glTranslatef(boardXOffset+board.blockWidth*blockRenderDimensionGL - part.right*(board.blockWidth*blockRenderDimensionGL), (1.0F-part.bottom)*((board.blockHeight-1)*blockRenderDimensionGL)+y, 0);
					} else {
						gl.glTranslatef(boardXOffset+part.left*(board.blockWidth*blockRenderDimensionGL), part.top*((board.blockHeight-1)*blockRenderDimensionGL)+y, 0);
					}
					float boardWidthGL = board.blockWidth*blockRenderDimensionGL;
					float partWidthGL = (part.right-part.left)*boardWidthGL;
					float boardHeightGL = (board.blockHeight-1)*blockRenderDimensionGL;
					float partHeightGL = (part.bottom-part.top)*boardHeightGL;
					float partTextureU = part.left*backgroundTextureU;
					float partTextureV = part.top*backgroundTextureV;
					float partFractionWidth = (part.right-part.left);
					RectangleGL.drawTexturedRect2D(gl, partWidthGL, partHeightGL, partTextureU, partTextureV, partFractionWidth*backgroundTextureU, (part.bottom-part.top)*backgroundTextureV, isUpsideDown);
					gl.glPopMatrix();
				}
			}
			gl.glPopMatrix();
			RectangleGL.unprepareDrawingTexturedRects(gl);
		} else {
			// Miniboards get a black outlined box instead of a background. The colour is reset to
			// white right after.
			y = heightGLUnits - boardYOffset - (board.blockHeight-1)*blockRenderDimensionGL;
			gl.glPushMatrix();
			gl.glTranslatef(boardXOffset, y, 0);
			gl.glColor4f(0, 0, 0, 1.0F);
			RectangleGL.drawOutlinedBox(gl, board.blockWidth * blockRenderDimensionGL, (board.blockHeight-1) * blockRenderDimensionGL);
			gl.glPopMatrix();
		}
		
		// Sets the current colour's alpha to deathAlpha ahead of the blending switch below.
		gl.glColor4f(1.0F, 1.0F, 1.0F, deathAlpha);
		
		
		// Blending must be on before the batches flush, so that the fade alphas and translucent
		// overlays take effect.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);
		
		//Regular blocks first; the touch-selected block is drawn later, on top.
		
		Block currentTouchSelectBlock = board.touchSelectBlock;
		// Iterates by index over the live list. The selected block is skipped here in both loops
		// and queued after the garbage.
		for(int i = 0; i < board.regularBlocks.size(); i++) {
			Block block = board.regularBlocks.get(i);
			if(block == currentTouchSelectBlock) continue;
			this.renderRegularBlock(gl, board, block, boardXOffset, boardYOffset, deathAlpha, topOfBoardGameUnits, blockRenderDimensionGL, isUpsideDown);
		}
		
		for(int i = 0; i < board.regularBlocks.size(); i++) {
			Block block = board.regularBlocks.get(i);
			if(block == currentTouchSelectBlock) continue;
			this.renderRegularBlockFlashingOverlay(gl, board, block, boardXOffset, boardYOffset, deathAlpha, topOfBoardGameUnits, blockRenderDimensionGL, isUpsideDown);
		}
		
		// The garbage sprite region starts at column 7. Row set 0 is used for garbageColor, 4
		// otherwise, and 8 for separators, which override both.
		int garbageBlockColorXOffset = 7;
		RectangleGL.prepareDrawingTexturedRects(gl, mainSpriteSheetTexture);
		
		for(int i = 0; i < board.garbageBlocks.size(); i++) {
			GarbageBlock block = board.garbageBlocks.get(i);
			int garbageBlockColorYOffset = 0;
			if(!garbageColor) {
				garbageBlockColorYOffset = 4;
			}
			if(block.isSeparator) {
				garbageBlockColorYOffset = 8;
			}
			// y is the top edge of the garbage block's highest row.
			y = this.heightGLUnits - block.y*boardToScreenMult - board.stackRaiseCount*boardToScreenMult - Block.DIMENSION*(block.blockHeight-1)*boardToScreenMult - boardYOffset - board.bounceOffset*boardToScreenMult;
			float x = boardXOffset+block.x*boardToScreenMult;
			
			if(!block.garbageClearing && !block.garbageCleared) {
				for(int r = 0; r < block.blockHeight; r++) {
					for(int c = 0; c < block.blockWidth; c++) {
						// Row r sits blockHeight-1-r rows below that top, so row 0 is the lowest.
						// In a 3-high block, r = 0 is at y + 2 blocks and r = 2 at y.
						float y1 = y + (block.blockHeight*Block.DIMENSION - (r+1)*Block.DIMENSION)*boardToScreenMult;
						float x1 = x + c*Block.DIMENSION*boardToScreenMult;
						int twoBlockDimension = (Block.DIMENSION * 2);
						// The shared static outputs are read on the next two lines, before the
						// next cell's call replaces them.
						getSpriteSheetOffsetsForGarbageBlock(block.blockWidth, block.blockHeight, r, c, LowlyBlocksOpenGLRenderer.spriteSheetXOffsetUtil, LowlyBlocksOpenGLRenderer.spriteSheetYOffsetUtil);
						int srcX = Block.DIMENSION * LowlyBlocksOpenGLRenderer.spriteSheetXOffsetUtil.value;
						int srcY = Block.DIMENSION * LowlyBlocksOpenGLRenderer.spriteSheetYOffsetUtil.value;
						
						// Base height of row r above the board bottom. Rows inside the board draw
						// in full, rows crossing the top are clipped as regular blocks are, and
						// rows at or below the bottom draw at effectiveY/DIMENSION of their
						// height.
						int effectiveY = (block.y + board.bounceOffset + board.stackRaiseCount + Block.DIMENSION*r);
						if(effectiveY > 0) {
							if(effectiveY < topOfBoardGameUnits) {
								float sLocation = (garbageBlockColorXOffset * dimF + srcX)/MAIN_SPRITE_IMAGE_WIDTH + 0.5F/MAIN_SPRITE_IMAGE_WIDTH;
								float tLocation = (garbageBlockColorYOffset * dimF + srcY)/MAIN_SPRITE_IMAGE_HEIGHT + 0.5F/MAIN_SPRITE_IMAGE_HEIGHT;
								if (isUpsideDown) {
									y1 = flipUpsideDownY(y1, blockRenderDimensionGL);
									x1 = flipUpsideDownX(x1, blockRenderDimensionGL, boardXOffset, board.blockWidth);
								}
								blockRenderer.addBlock(x1, y1, blockRenderDimensionGL, blockRenderDimensionGL, sLocation, tLocation, dimF/MAIN_SPRITE_IMAGE_WIDTH - 1.0F/MAIN_SPRITE_IMAGE_WIDTH, dimF/MAIN_SPRITE_IMAGE_HEIGHT - 1.0F/MAIN_SPRITE_IMAGE_HEIGHT, 1.0F, 1.0F, 1.0F, deathAlpha*garbageFadeAlpha);
							} else if (effectiveY < topOfBoardGameUnits + dimF) {
								//Partly above the top of the board
								float fracVisible = 1.0F - (effectiveY - topOfBoardGameUnits)/dimF;
								float sLocation = (garbageBlockColorXOffset * dimF + srcX)/MAIN_SPRITE_IMAGE_WIDTH  + 0.5F/MAIN_SPRITE_IMAGE_WIDTH;
								float tLocation = (garbageBlockColorYOffset * dimF + srcY + dimF*(1.0F-fracVisible))/MAIN_SPRITE_IMAGE_HEIGHT + 0.5F/MAIN_SPRITE_IMAGE_HEIGHT;
								if (isUpsideDown) {
									y1 = flipUpsideDownY(y1, blockRenderDimensionGL) - (1.0F-fracVisible)*blockRenderDimensionGL;
									x1 = flipUpsideDownX(x1, blockRenderDimensionGL, boardXOffset, board.blockWidth);
								}
								blockRenderer.addBlock(x1, y1+(1.0F-fracVisible)*boardToScreenMult*dimF, blockRenderDimensionGL, (blockRenderDimensionGL)*fracVisible, sLocation, tLocation, dimF/MAIN_SPRITE_IMAGE_WIDTH - 1.0F/MAIN_SPRITE_IMAGE_WIDTH, dimF*fracVisible/MAIN_SPRITE_IMAGE_HEIGHT - 1.0F/MAIN_SPRITE_IMAGE_HEIGHT, 1.0F, 1.0F, 1.0F, deathAlpha*garbageFadeAlpha);
							}
						}	else {
							float fracVisible = effectiveY/(float)Block.DIMENSION;
							float sLocation = (garbageBlockColorXOffset * dimF + srcX)/MAIN_SPRITE_IMAGE_WIDTH + 0.5F/MAIN_SPRITE_IMAGE_WIDTH;
							float tLocation = (garbageBlockColorYOffset * dimF + srcY + dimF*(1.0F-fracVisible))/MAIN_SPRITE_IMAGE_HEIGHT + 0.5F/MAIN_SPRITE_IMAGE_HEIGHT;

							if (isUpsideDown) {
								y1 = flipUpsideDownY(y1, blockRenderDimensionGL) - (1.0F-fracVisible)*blockRenderDimensionGL;
								x1 = flipUpsideDownX(x1, blockRenderDimensionGL, boardXOffset, board.blockWidth);
							}
							blockRenderer.addBlock(x1, y1+(1.0F-fracVisible)*boardToScreenMult*dimF, blockRenderDimensionGL, (blockRenderDimensionGL)*fracVisible, sLocation, tLocation, dimF/MAIN_SPRITE_IMAGE_WIDTH - 1.0F/MAIN_SPRITE_IMAGE_WIDTH, dimF*fracVisible/MAIN_SPRITE_IMAGE_HEIGHT - 1.0F/MAIN_SPRITE_IMAGE_HEIGHT, 1.0F, 1.0F, 1.0F, deathAlpha*garbageFadeAlpha);
						}
					}
				}
			}
			
			// While clearing, each cell is drawn in one of three ways. A null cell draws a blank
			// tile. A cell holding a block type draws that block with its normal face under a 40%
			// black overlay. A cell holding -10 draws as part of a garbage block one row shorter.
			if(block.garbageClearing || block.garbageCleared) {
				for(int r = 0; r < block.blockHeight; r++) {
					for(int c = 0; c < block.blockWidth; c++) {
						float y1 = y + (block.blockHeight*Block.DIMENSION - (r+1)*Block.DIMENSION)*boardToScreenMult;
						float x1 = x + c*Block.DIMENSION*boardToScreenMult;
						if(block.clearedBlocks[r][c] == null) {
							//Cell without a cleared block
							int srcX = 0;
							// The blank tile comes from column 11 and row 3 of the current colour
							// set.
							int srcY = Block.DIMENSION * 3;
							int effectiveY = (block.y + board.bounceOffset + board.stackRaiseCount + Block.DIMENSION*r);
							if(effectiveY < topOfBoardGameUnits) {
								float sLocation = (11.0F * dimF + srcX)/MAIN_SPRITE_IMAGE_WIDTH + 0.5F/MAIN_SPRITE_IMAGE_WIDTH;
								float tLocation = (garbageBlockColorYOffset * dimF + srcY)/MAIN_SPRITE_IMAGE_HEIGHT + 0.5F/MAIN_SPRITE_IMAGE_HEIGHT;
								
								if (isUpsideDown) {
									y1 = flipUpsideDownY(y1, blockRenderDimensionGL);
									x1 = flipUpsideDownX(x1, blockRenderDimensionGL, boardXOffset, board.blockWidth);
								}
								
								blockRenderer.addBlock(x1, y1, blockRenderDimensionGL, blockRenderDimensionGL, sLocation, tLocation, dimF/MAIN_SPRITE_IMAGE_WIDTH - 1.0F/MAIN_SPRITE_IMAGE_WIDTH, dimF/MAIN_SPRITE_IMAGE_HEIGHT - 1.0F/MAIN_SPRITE_IMAGE_HEIGHT, 1.0F, 1.0F, 1.0F, deathAlpha*garbageFadeAlpha);
							} else if (effectiveY < topOfBoardGameUnits + dimF) {
								float fracVisible = 1.0F - (effectiveY - topOfBoardGameUnits)/(float)Block.DIMENSION;
								if (isUpsideDown) {
									y1 = flipUpsideDownY(y1, blockRenderDimensionGL) - (1.0F-fracVisible)*blockRenderDimensionGL;
									x1 = flipUpsideDownX(x1, blockRenderDimensionGL, boardXOffset, board.blockWidth);
								}
								float sLocation = (11.0F * dimF + srcX)/MAIN_SPRITE_IMAGE_WIDTH + 0.5F/MAIN_SPRITE_IMAGE_WIDTH;
								float tLocation = (garbageBlockColorYOffset * dimF + srcY + dimF*(1.0F-fracVisible))/MAIN_SPRITE_IMAGE_HEIGHT + 0.5F/MAIN_SPRITE_IMAGE_HEIGHT;
								blockRenderer.addBlock(x1, y1+(1.0F-fracVisible)*boardToScreenMult*dimF, blockRenderDimensionGL, (blockRenderDimensionGL)*fracVisible, sLocation, tLocation, dimF/MAIN_SPRITE_IMAGE_WIDTH - 1.0F/MAIN_SPRITE_IMAGE_WIDTH, dimF*fracVisible/MAIN_SPRITE_IMAGE_HEIGHT - 1.0F/MAIN_SPRITE_IMAGE_HEIGHT, 1.0F, 1.0F, 1.0F, deathAlpha*garbageFadeAlpha);
							}
							// The null case is finished here, so the cell does not also reach the
							// -10 or block-type branches below.
							continue;
						}
						// Any value other than -10 indexes regularBlockSpriteOffset, so it must be
						// 0..6.
						if(block.clearedBlocks[r][c] != null && block.clearedBlocks[r][c].intValue() != -10) {
							float sLocation = regularBlockSpriteOffset[block.clearedBlocks[r][c].intValue()] * dimF/MAIN_SPRITE_IMAGE_WIDTH + 0.5F/MAIN_SPRITE_IMAGE_WIDTH;
							int tOffset = Block.NORMAL_EXPRESSION;
							int effectiveY = (block.y + board.bounceOffset + board.stackRaiseCount + Block.DIMENSION*r);
							if(effectiveY < topOfBoardGameUnits) {
								float tLocation = (tOffset * dimF)/MAIN_SPRITE_IMAGE_HEIGHT + 0.5F/MAIN_SPRITE_IMAGE_HEIGHT;
								
								if (isUpsideDown) {
									y1 = flipUpsideDownY(y1, blockRenderDimensionGL);
									x1 = flipUpsideDownX(x1, blockRenderDimensionGL, boardXOffset, board.blockWidth);
								}
								
								blockRenderer.addBlock(x1, y1, blockRenderDimensionGL, blockRenderDimensionGL, sLocation, tLocation, dimF/MAIN_SPRITE_IMAGE_WIDTH - 1.0F/MAIN_SPRITE_IMAGE_WIDTH, dimF/MAIN_SPRITE_IMAGE_HEIGHT - 1.0F/MAIN_SPRITE_IMAGE_HEIGHT, 1.0F, 1.0F, 1.0F, deathAlpha*garbageFadeAlpha);
								// The untextured black overlay at 40% alpha dims the revealed
								// block. It is queued at the same position as the sprite.
								nonTexturedBlockRenderer.addBlockColorOnly(x1, y1, blockRenderDimensionGL, blockRenderDimensionGL, 0, 0, 0, 0.4F*deathAlpha*garbageFadeAlpha);
							} else if (effectiveY < topOfBoardGameUnits + dimF) {
								float fracVisible = 1.0F - (effectiveY - topOfBoardGameUnits)/(float)Block.DIMENSION;
								float tLocation = (tOffset*Block.DIMENSION + Block.DIMENSION*(1.0F-fracVisible))/MAIN_SPRITE_IMAGE_HEIGHT + 0.5F/MAIN_SPRITE_IMAGE_HEIGHT;
								if (isUpsideDown) {
									y1 = flipUpsideDownY(y1, blockRenderDimensionGL) - (1.0F-fracVisible)*blockRenderDimensionGL;
									x1 = flipUpsideDownX(x1, blockRenderDimensionGL, boardXOffset, board.blockWidth);
								}
								blockRenderer.addBlock(x1, y1+(1.0F-fracVisible)*boardToScreenMult*dimF, blockRenderDimensionGL, (blockRenderDimensionGL)*fracVisible, sLocation, tLocation, dimF/MAIN_SPRITE_IMAGE_WIDTH - 1.0F/MAIN_SPRITE_IMAGE_WIDTH, dimF*fracVisible/MAIN_SPRITE_IMAGE_HEIGHT - 1.0F/MAIN_SPRITE_IMAGE_HEIGHT, 1.0F, 1.0F, 1.0F, deathAlpha*garbageFadeAlpha);
								nonTexturedBlockRenderer.addBlockColorOnly(x1, y1+(1.0F-fracVisible)*boardToScreenMult*dimF, blockRenderDimensionGL, (blockRenderDimensionGL)*fracVisible, 0, 0, 0, 0.4F*deathAlpha*garbageFadeAlpha);
							}
						} else {
							//Drawn as part of a garbage block one row shorter
							int newBlockHeight = block.blockHeight;
							// The tile is looked up as row r-1 of a block one row shorter. For
							// example, cell r = 2 of a 3-high block takes the top tile of a 2-high
							// block. y1 was computed before r changed, so the position is
							// unaffected.
							newBlockHeight--;
							r--;
							int twoBlockDimension = (Block.DIMENSION * 2);
							getSpriteSheetOffsetsForGarbageBlock(block.blockWidth, newBlockHeight, r, c, LowlyBlocksOpenGLRenderer.spriteSheetXOffsetUtil, LowlyBlocksOpenGLRenderer.spriteSheetYOffsetUtil);
							int srcX = Block.DIMENSION * LowlyBlocksOpenGLRenderer.spriteSheetXOffsetUtil.value;
							int srcY = Block.DIMENSION * LowlyBlocksOpenGLRenderer.spriteSheetYOffsetUtil.value;
							// r+1 restores the cell's own row for clipping.
							int effectiveY = (block.y + board.bounceOffset + board.stackRaiseCount + Block.DIMENSION*(r+1));
							if(effectiveY < topOfBoardGameUnits) {
								float sLocation = (garbageBlockColorXOffset * dimF + srcX)/MAIN_SPRITE_IMAGE_WIDTH + 0.5F/MAIN_SPRITE_IMAGE_WIDTH;
								float tLocation = (garbageBlockColorYOffset * dimF + srcY)/MAIN_SPRITE_IMAGE_HEIGHT + 0.5F/MAIN_SPRITE_IMAGE_HEIGHT;
								
								if (isUpsideDown) {
									y1 = flipUpsideDownY(y1, blockRenderDimensionGL);
									x1 = flipUpsideDownX(x1, blockRenderDimensionGL, boardXOffset, board.blockWidth);
								}
								
								blockRenderer.addBlock(x1, y1, blockRenderDimensionGL, blockRenderDimensionGL, sLocation, tLocation, dimF/MAIN_SPRITE_IMAGE_WIDTH - 1.0F/MAIN_SPRITE_IMAGE_WIDTH, dimF/MAIN_SPRITE_IMAGE_HEIGHT - 1.0F/MAIN_SPRITE_IMAGE_HEIGHT, 1.0F, 1.0F, 1.0F, deathAlpha*garbageFadeAlpha);
							} else if (effectiveY < topOfBoardGameUnits + dimF) {
								float fracVisible = 1.0F - (effectiveY - topOfBoardGameUnits)/(float)Block.DIMENSION;
								if (isUpsideDown) {
									y1 = flipUpsideDownY(y1, blockRenderDimensionGL) - (1.0F-fracVisible)*blockRenderDimensionGL;
									x1 = flipUpsideDownX(x1, blockRenderDimensionGL, boardXOffset, board.blockWidth);
								}
								final float sLocation = (garbageBlockColorXOffset * dimF + srcX)/MAIN_SPRITE_IMAGE_WIDTH + 0.5F/MAIN_SPRITE_IMAGE_WIDTH;
								float tLocation = (garbageBlockColorYOffset * dimF + srcY + dimF*(1.0F-fracVisible))/MAIN_SPRITE_IMAGE_HEIGHT + 0.5F/MAIN_SPRITE_IMAGE_HEIGHT;
								blockRenderer.addBlock(x1, y1+(1.0F-fracVisible)*boardToScreenMult*dimF, blockRenderDimensionGL, (blockRenderDimensionGL)*fracVisible, sLocation, tLocation, dimF/MAIN_SPRITE_IMAGE_WIDTH - 1.0F/MAIN_SPRITE_IMAGE_WIDTH, dimF*fracVisible/MAIN_SPRITE_IMAGE_HEIGHT - 1.0F/MAIN_SPRITE_IMAGE_HEIGHT, 1.0F, 1.0F, 1.0F, deathAlpha*garbageFadeAlpha);
							}
							// Restores the loop variable. It must run after every use of r in this
							// branch, or rows would repeat or be skipped.
							r++;
						}
					}
				}
			}
		}
		
		// Second garbage pass: while a clearing block is in its start delay, one white half-alpha
		// quad covers the whole block on flicker-on frames. This pass is skipped after a win.
		for(int i = 0; i < board.garbageBlocks.size(); i++) {
			GarbageBlock block = board.garbageBlocks.get(i);
			
			y = this.heightGLUnits - block.y*boardToScreenMult - board.stackRaiseCount*boardToScreenMult - Block.DIMENSION*(block.blockHeight-1)*boardToScreenMult - boardYOffset - board.bounceOffset*boardToScreenMult;
			float x = boardXOffset+block.x*boardToScreenMult;
			
			// Base height of the block's top row.
			int effectiveY = (block.y + board.bounceOffset + board.stackRaiseCount + Block.DIMENSION*(block.blockHeight-1));
			if(!board.playerWon && block.garbageClearing) {
				if(block.garbageStartClearDelayCounter < block.garbageStartClearDelay) {
					// The flicker speeds up through the delay. With a delay of 40, counter 0 gives
					// divisor 4, counter 20 gives 2, and from counter 30 the divisor is 1,
					// toggling every frame.
					float perc = block.garbageStartClearDelayCounter / (float)block.garbageStartClearDelay;
					final int slowestFlicker = 4; //every 4 frames
					int divisor = (int)(slowestFlicker-slowestFlicker*perc);
					if(divisor <= 0) divisor = 1;
					if((block.garbageStartClearDelayCounter / divisor) % 2 == 0) {
						// Blocks wholly above the visible top are skipped. A block crossing the
						// top is shortened by the hidden fraction of its total height.
						if(effectiveY - block.blockHeight*Block.DIMENSION < topOfBoardGameUnits) {
							if(effectiveY > topOfBoardGameUnits) {
								float fracVisible = 1.0F - (effectiveY - topOfBoardGameUnits)/(float)(block.blockHeight*Block.DIMENSION);
								y += block.blockHeight*blockRenderDimensionGL * (1.0F - fracVisible);
								if(isUpsideDown) {
									y = flipUpsideDownY(y, blockRenderDimensionGL) - (block.blockHeight-1)*blockRenderDimensionGL + block.blockHeight*blockRenderDimensionGL * (1.0F - fracVisible);
									// Flipping mirrors the left cell's position, so the full-width
									// quad is moved left by the remaining blockWidth-1 columns. It
									// moves up by blockHeight-1 rows for the same reason.
									x = flipUpsideDownX(x, blockRenderDimensionGL, boardXOffset, board.blockWidth) - (block.blockWidth-1)*blockRenderDimensionGL;
								}
								nonTexturedBlockRenderer.addBlockColorOnly(x, y, blockRenderDimensionGL*block.blockWidth, block.blockHeight*blockRenderDimensionGL*fracVisible, 1.0F, 1.0F, 1.0F, 0.5F*deathAlpha*garbageFadeAlpha);
							} else {
								if(isUpsideDown) {
									y = flipUpsideDownY(y, blockRenderDimensionGL) - (block.blockHeight-1)*blockRenderDimensionGL;
									x = flipUpsideDownX(x, blockRenderDimensionGL, boardXOffset, board.blockWidth) - (block.blockWidth-1)*blockRenderDimensionGL;
								}
								
								nonTexturedBlockRenderer.addBlockColorOnly(x, y, blockRenderDimensionGL*block.blockWidth, blockRenderDimensionGL*block.blockHeight, 1.0F, 1.0F, 1.0F, 0.5F*deathAlpha*garbageFadeAlpha);
							}
						}
					}
				}
			}
		}
		
		// Queued last so that, for a human board, its quad goes into blockRenderer2, which is
		// flushed after the main batch. Its overlay goes into nonTexturedBlockRenderer2.
		if(currentTouchSelectBlock != null) {
			this.renderRegularBlock(gl, board, currentTouchSelectBlock, boardXOffset, boardYOffset, deathAlpha, topOfBoardGameUnits, blockRenderDimensionGL, isUpsideDown);
			this.renderRegularBlockFlashingOverlay(gl, board, currentTouchSelectBlock, boardXOffset, boardYOffset, deathAlpha, topOfBoardGameUnits, blockRenderDimensionGL, isUpsideDown);
		}

		int sizeUtil = board.chainNotices.size();
		if(sizeUtil > 0) {
			// Reads the backing array only up to size; any slots past size are ignored.
			ChainNotice[] chainNoticesBackingArray = board.chainNotices.getBackingArray();
			for(int i = 0; i < sizeUtil; i++) {
				ChainNotice cn = chainNoticesBackingArray[i];
				
				// The angel's top edge is placed one block above the notice's y.
				y = this.heightGLUnits - (cn.y+dimF)*boardToScreenMult - boardYOffset;
				float x;
				if(isUpsideDown) {
					y = flipUpsideDownY(y, angelWorldHeight);
					// The angel is offset 23 game units from the notice: leftward normally,
					// rightward before the mirror when upside down.
					x = cn.x*boardToScreenMult+boardXOffset + 23*boardToScreenMult;
					x = flipUpsideDownX(x, blockRenderDimensionGL, boardXOffset, board.blockWidth);
				} else {
					x = cn.x*boardToScreenMult+boardXOffset - 23*boardToScreenMult;
				}
				// Angel frames are stacked vertically in the sprite sheet starting 119 pixels
				// down, one sprite height per animationIndex.
				float angelTexY = cn.animationIndex*AndroidLoadImages.ANGEL_SPRITE_SHEET_HEIGHT+119;
				
				int fullyOpaqueCutoff = 32;
				float linearAlpha = deathAlpha;
				// Notices fade over their last 32 life frames. A life of 16 gives half of
				// deathAlpha.
				if(cn.life < fullyOpaqueCutoff) {
					linearAlpha = cn.life/(float)fullyOpaqueCutoff * deathAlpha;
				}
				float sLocation = (13*Block.DIMENSION + 1.0F) /MAIN_SPRITE_IMAGE_WIDTH;
				float tLocation = angelTexY / MAIN_SPRITE_IMAGE_HEIGHT;
				blockRenderer2.addBlock(x, y, angelWorldWidth, angelWorldHeight, sLocation, tLocation, (float)AndroidLoadImages.ANGEL_SPRITE_SHEET_WIDTH/MAIN_SPRITE_IMAGE_WIDTH, (float)AndroidLoadImages.ANGEL_SPRITE_SHEET_HEIGHT/MAIN_SPRITE_IMAGE_HEIGHT, 1, 1, 1, linearAlpha);
			}
		}
		
		// Removal effects grow and fade as life runs from 10 to 0. At life 10 there is no growth
		// and full alpha. At life 5, blockExpandPercent is 0.6, so the sprite is 1.6 blocks wide
		// at half alpha. At 0 it is 2.2 blocks and transparent. Half the growth is subtracted from
		// x and y to keep it centred.
		sizeUtil = board.blockRemovedEffects.size();
		BlockRemovedEffect[] blockRemovedEffectsBackingArray = board.blockRemovedEffects.getBackingArray();
		float x;
		for(int i = 0; i < sizeUtil; i++) {
			BlockRemovedEffect effect = blockRemovedEffectsBackingArray[i];
			int type = effect.blockType;
			float maxPercent = 1.20F; //The most a block can expand
			float blockExpandPercent = maxPercent*(1.0F-effect.life / 10.0F);
			float newBlockDim = dimF*(1.0F+blockExpandPercent);
			y = this.heightGLUnits - effect.y*boardToScreenMult - board.stackRaiseCount*boardToScreenMult - boardYOffset - board.bounceOffset*boardToScreenMult - blockExpandPercent*boardToScreenMult*dimF*0.5F;
			x = effect.x*boardToScreenMult+boardXOffset - blockExpandPercent*boardToScreenMult*dimF*0.5F;
			
			if(isUpsideDown) {
				// Upside down, the centring shift is applied with the opposite sign before
				// flipping with the unscaled block size. This is the same mirroring rule used for
				// the selected block.
				y = this.heightGLUnits - effect.y*boardToScreenMult - board.stackRaiseCount*boardToScreenMult - boardYOffset - board.bounceOffset*boardToScreenMult + blockExpandPercent*boardToScreenMult*dimF*0.5F;
				y = flipUpsideDownY(y, blockRenderDimensionGL);
				x = effect.x*boardToScreenMult+boardXOffset + blockExpandPercent*boardToScreenMult*dimF*0.5F;
				x = flipUpsideDownX(x, blockRenderDimensionGL, boardXOffset, board.blockWidth);
			}
			float linearAlpha = (1.0F-blockExpandPercent/maxPercent)*deathAlpha;
			float sLocation = regularBlockSpriteOffset[type] * dimF/MAIN_SPRITE_IMAGE_WIDTH;
			// Sprite row 6, sampled without the half-texel inset used for ordinary blocks.
			int tOffset = 6;
 			float tLocation = (tOffset * dimF)/MAIN_SPRITE_IMAGE_HEIGHT;
			blockRenderer.addBlock(x, y, boardToScreenMult*newBlockDim, boardToScreenMult*newBlockDim, sLocation, tLocation, dimF/MAIN_SPRITE_IMAGE_WIDTH, dimF/MAIN_SPRITE_IMAGE_HEIGHT, 1.0F, 1.0F, 1.0F, linearAlpha);
		}
		
		x = boardXOffset;
		y = this.heightGLUnits - boardYOffset; 
		if(isUpsideDown) {
			y = 0;
		} else {
			y -= board.stackRaiseCount*boardToScreenMult + board.bounceOffset*boardToScreenMult;
		}
		// A 40% black strip covers the rising row, starting at the board bottom and extending by
		// stackRaiseCount + bounceOffset. Upside down, it starts at the top of the view.
		nonTexturedBlockRenderer.addBlockColorOnly(x, y, boardToScreenMult*(board.blockWidth*dim), boardToScreenMult*(board.bounceOffset+board.stackRaiseCount), 0, 0, 0, 0.4F*deathAlpha);
		
		if(board.isPuzzleMode) {
			// Reset button in the board's top-right corner, inset 5 units. It is taken from its
			// sprite-sheet pixel rectangle at 75% opacity.
			x = boardXOffset+board.blockWidth*blockRenderDimensionGL - resetButtonDimension - 5.0F;
			y = heightGLUnits - (board.blockHeight-1)*blockRenderDimensionGL - boardYOffset + 5.0F;
			float u = 0.5F/MAIN_SPRITE_IMAGE_WIDTH;
			float v = 405.5F/MAIN_SPRITE_IMAGE_HEIGHT;
			float uDim = 131.5F/MAIN_SPRITE_IMAGE_WIDTH;
			float vDim = 131.5F/MAIN_SPRITE_IMAGE_HEIGHT;
			blockRenderer.addBlock(x, y, resetButtonDimension, resetButtonDimension, u, v, uDim, vDim, 1, 1, 1, 0.75F);
		}

		Tutorial.PointerMotion pointerMotion = board.tutorialPointerMotion;
		if(pointerMotion != null) {
			float xStart = boardXOffset+pointerMotion.startCol*blockRenderDimensionGL + blockRenderDimensionGL/2.0F;
			float yStart = (this.heightGLUnits - (pointerMotion.startRow-1)*blockRenderDimensionGL) - blockRenderDimensionGL/2.0F - boardYOffset;
			float xEnd = boardXOffset+pointerMotion.endCol*blockRenderDimensionGL+blockRenderDimensionGL/2.0F;
			float yEnd = (this.heightGLUnits - (pointerMotion.endRow-1)*blockRenderDimensionGL) - blockRenderDimensionGL/2.0F - boardYOffset;
			// Progress through the pointer's motion. For start 100, end 150 and roundFrame 125,
			// time is 0.5 and the pointer sits midway. The value is not clamped, so frames outside
			// the range extrapolate past the endpoints.
			float time = (board.roundFrame - pointerMotion.startRoundFrame)/(float)(pointerMotion.endRoundFrame - pointerMotion.startRoundFrame);
			x = xStart + (xEnd - xStart)*time;
			y = yStart + (yEnd - yStart)*time;
			float u = 134.5F/MAIN_SPRITE_IMAGE_WIDTH;
			float v = 405.5F/MAIN_SPRITE_IMAGE_HEIGHT;
			float uDim = 179.5F/MAIN_SPRITE_IMAGE_WIDTH;
			float vDim = 244.5F/MAIN_SPRITE_IMAGE_HEIGHT;
			float localPointerWidthPixels = pointerWidthPixels;
			float localPointerHeightPixels = pointerHeightPixels;
			float alpha = AndroidLoadImages.POINTER_UP_ALPHA;
			// A pressed pointer is drawn smaller and with the pressed alpha.
			if(pointerMotion.pressed) {
				localPointerWidthPixels *= AndroidLoadImages.POINTER_DOWN_SIZE_FRAC;
				localPointerHeightPixels *= AndroidLoadImages.POINTER_DOWN_SIZE_FRAC;
				alpha = AndroidLoadImages.POINTER_DOWN_ALPHA;
			}
			// Shifted left by a third of its width so the fingertip, not the sprite corner, sits
			// on the cell centre.
			x -= localPointerWidthPixels/3.0F;
			blockRenderer2.addBlock(x, y, localPointerWidthPixels, localPointerHeightPixels, u, v, uDim, vDim, 1, 1, 1, alpha);
		}
		
		gl.glColor4f(1.0F, 1.0F, 1.0F, deathAlpha);
		
		// Flush order sets stacking. Textured blocks go first, then their white flashes and dark
		// shades, then the second pair with the selected block, angels and pointer. The same
		// sprite-sheet texture is passed to every batch.
		blockRenderer.renderBlocks(gl, mainSpriteSheetTexture);
		nonTexturedBlockRenderer.renderBlocks(gl, mainSpriteSheetTexture);
		
		blockRenderer2.renderBlocks(gl, mainSpriteSheetTexture);
		nonTexturedBlockRenderer2.renderBlocks(gl, mainSpriteSheetTexture);
		
		// Chain numbers are drawn after the flush so they appear over the angel sprites.
		// Miniboards get none.
		if(!isMiniboard) {
			sizeUtil = board.chainNotices.size();
			ChainNotice[] chainNoticesBackingArray = board.chainNotices.getBackingArray();
			for(int i = 0; i < sizeUtil; i++) {
				ChainNotice cn = chainNoticesBackingArray[i];
				
				y = this.heightGLUnits - (cn.y+dimF)*boardToScreenMult - boardYOffset;
				if(isUpsideDown) {
					y = flipUpsideDownY(y, angelWorldHeight);
					x = cn.x*boardToScreenMult+boardXOffset + 23*boardToScreenMult;
					x = flipUpsideDownX(x, blockRenderDimensionGL, boardXOffset, board.blockWidth);
				} else {
					x = cn.x*boardToScreenMult+boardXOffset - 23*boardToScreenMult;
				}

				float textR = 0;
				float textG = 0;
				float textB = 0;
				utilCharSequence.clear();
				// Type 0 notices read "X" followed by the value; any other type shows the value
				// alone.
				if(cn.type == 0) {
					utilCharSequence.put(0, 'X');
					utilCharSequence.setToInteger(1, cn.value);
				} else {
					utilCharSequence.setToInteger(cn.value);
				}

				int fullyOpaqueCutoff = 32;
				float linearAlpha = deathAlpha;
				if(cn.life < fullyOpaqueCutoff) {
					linearAlpha = cn.life/(float)fullyOpaqueCutoff * deathAlpha;
				}

				float textHeightGL = chainTextRenderer.getTextHeight();
				float textLength = chainTextRenderer.getTextWidth(utilCharSequence);
				if(isUpsideDown) {
					// Centres the text horizontally in the angel at 67.5% of its height. Upside
					// down, it sits at 32.5% with a further sixteenth-width shift left.
					x += angelWorldWidth/2.0F - textLength/2.0F - angelWorldWidth/16.0F;
					y += 0.325F*angelWorldHeight - textHeightGL/2.0F;
				} else {
					x += angelWorldWidth/2.0F - textLength/2.0F;
					y += 0.675F*angelWorldHeight - textHeightGL/2.0F;
				}

				// Each text draw is wrapped in a push and pop so its translation does not carry
				// into the next draw.
				gl.glPushMatrix();
				gl.glTranslatef(x, y, 0);
				gl.glColor4f(textR, textG, textB, linearAlpha);
				if(!isUpsideDown) {
					chainTextRenderer.drawText(gl, utilCharSequence);
				} else {
					chainTextRenderer.drawTextUpsideDown(gl, utilCharSequence);
				}
				gl.glPopMatrix();

			}
		}
		
		/**
		 * SCORE (PUZZLE)
		 */
		if(board.isPuzzleMode) {
			// Puzzle mode shows the puzzle name in the top-left corner, inset 5 units, with the
			// moves left one line below.
			x = boardXOffset+5;
			y = heightGLUnits - (board.blockHeight-1)*blockRenderDimensionGL - boardYOffset + 5.0F;
			gl.glColor4f(0.9F, 0.9F, 0.9F, 1.0F);
			gl.glPushMatrix();
			gl.glTranslatef(x, y, 0);
			scoreTextRenderer.drawText(gl, board.puzzleName);
			gl.glPopMatrix();
		
			// Next line down: one text height plus a 5-unit gap.
			y += (scoreTextRenderer.getTextHeight() + 5);
			gl.glPushMatrix();
			gl.glTranslatef(x, y, 0);
			scoreTextRenderer.drawText(gl, "Moves: " + board.numMovesLeft);
			gl.glPopMatrix();
		}
		
		// Modes that are neither puzzle nor battle show the score at the top left and a clock at
		// the top right.
		if(!board.isPuzzleMode && !board.isBattleMode) {
			float invLeftBoardWidth = 5;
			x = boardXOffset+invLeftBoardWidth;
			y = heightGLUnits - (board.blockHeight-1)*blockRenderDimensionGL - boardYOffset + invLeftBoardWidth;
			gl.glColor4f(0.9F, 0.9F, 0.9F, 1.0F);
			gl.glPushMatrix();
			gl.glTranslatef(x, y, 0);
			utilCharSequence.setToInteger(board.score);
			scoreTextRenderer.drawText(gl, utilCharSequence);
			gl.glPopMatrix();
			
			// The clock counts 50 frames per second.
			int seconds = board.roundFrame / 50;
			if(board.isTimeTrial) {
				// Time trial counts down, rounding up. 50 frames left shows 1 second and 51 frames
				// left shows 2.
				seconds = (Board.TIME_TRIAL_FRAMES - board.roundFrame + 49) / 50;
			}
			// For example, 125 seconds become 2 minutes and 5 seconds.
			int minutes = seconds/60;
			seconds %= 60;
			utilCharSequence.setToTimeString(minutes, seconds);
			
			float timeStringWidthGL = scoreTextRenderer.getTextWidth(utilCharSequence);
			gl.glPushMatrix();
			// Right-aligned against the board's right edge with the same 5-unit inset.
			x = boardXOffset + board.blockWidth*blockRenderDimensionGL - timeStringWidthGL - invLeftBoardWidth;
			gl.glTranslatef(x, y, 0);
			scoreTextRenderer.drawText(gl, utilCharSequence);
			gl.glPopMatrix();
		}
		
		if(!isMiniboard && !board.isPuzzleMode && board.isPrematch) {
			// Splits the prematch into thirds showing 3, 2, then 1. With a length of 150 frames, a
			// count of 60 gives 60/150*3 = 1.2, which truncates to 1, so the number is 2. The
			// clamp keeps 1..3 at both ends.
			int number = 3-(int)(board.prematchCount/(float)Board.PREMATCH_FRAME_LENGTH*3.0F);
			number = Math.max(number, 1);
			number = Math.min(number, 3);
			utilCharSequence.clear();
			// 48 + number gives the ASCII digit, matching the glyphs built in loadTextures.
			utilCharSequence.put(0, (char)(number+48));
			int textWidth = countDownTextRenderer.getTextWidth(utilCharSequence);
			int textHeight = countDownTextRenderer.getTextHeight();
			
			if(!isUpsideDown) {	
				// Centred on the visible board. The upside-down branch instead centres on the view
				// height and drawTextUpsideDown rotates the digit.
				x = boardXOffset + board.blockWidth*blockRenderDimensionGL / 2.0F - textWidth / 2;
				y = heightGLUnits - (board.blockHeight-1)*blockRenderDimensionGL/2.0F - boardYOffset - textHeight / 2;
				gl.glPushMatrix();
				gl.glColor4f(0.9F, 0.9F, 0.9F, 1.0F);
				gl.glTranslatef(x, y, 0);
				countDownTextRenderer.drawText(gl, utilCharSequence);
				gl.glPopMatrix();
			} else {
				x = boardXOffset + board.blockWidth*blockRenderDimensionGL / 2.0F + textWidth / 2 - textHeight / 2;
				y = heightGLUnits / 2.0F - textHeight/2 - textHeight/4;
				gl.glPushMatrix();
				gl.glColor4f(0.9F, 0.9F, 0.9F, 1.0F);
				gl.glTranslatef(x, y, 0);
				countDownTextRenderer.drawTextUpsideDown(gl, utilCharSequence);
				gl.glPopMatrix();
			}
		}
		
		// Tutorial text is word-wrapped between 5-unit margins, starting one line below the score,
		// and revealed a character at a time up to numTutorialCharsToShow.
		if(board.tutorialText != null) {
			gl.glColor4f(0.9F, 0.9F, 0.9F, 1.0F);
			y = heightGLUnits - boardYOffset - (board.blockHeight-1)*blockRenderDimensionGL + 5.0F + scoreTextRenderer.getTextHeight();
			int rightBoundary = (int)(boardXOffset + board.blockWidth*blockRenderDimensionGL) - 5;
			int leftBoundary = boardXOffset + 5;
			x = leftBoundary;
			int charsSoFar = 0;
			for(String word : board.tutorialText) {
				int textWidth = this.scoreTextRenderer.getTextWidth(word);
				// Wraps before drawing a word that would reach the right boundary. A word wider
				// than the whole line is still drawn from the left boundary.
				if(textWidth + x >= rightBoundary) {
					y += this.scoreTextRenderer.getTextHeight();
					x = leftBoundary;
				}
				boolean lastWord = false;
				// Truncates the word that crosses the character limit. With a limit of 7, "Swap"
				// shows in full and "blocks" shows as "blo". Later words become empty strings,
				// though they still advance x and can still wrap. Spaces are not counted.
				if(word.length() + charsSoFar > board.numTutorialCharsToShow) {
					word = word.substring(0, board.numTutorialCharsToShow - charsSoFar);
				}
				gl.glPushMatrix();
				gl.glTranslatef(x, y, 0);
				scoreTextRenderer.drawText(gl, word);
				gl.glPopMatrix();
				x += this.scoreTextRenderer.getSpaceWidth() + textWidth;
				charsSoFar += word.length();
				if(lastWord) break;
			}
		}
		
		
		/** Game statistics */
		if(!isMiniboard && board.gameStats != null && !Boards.player1Board.isTutorial()) {
			ArrayList<String> textRows = board.gameStats.getDisplayRows();
			int size = textRows.size();
			
			float textFracScreen = this.scoreTextRenderer.getTextHeight() / ((float)(board.blockHeight-1)*blockRenderDimensionGL);
			float statsFrac = textFracScreen*size;
			float maxPosition = statsFrac;
			if(maxPosition < 1.0F) {
				// Caps the slide so a short panel stops centred. For rows filling 40% of the
				// board, maxPosition is 1 - 0.6/2 = 0.7, which leaves 30% above and below.
				maxPosition = 1.0F - (1.0F-maxPosition)/2.0F;
			}
			
			if(!isUpsideDown) {
				y = heightGLUnits - boardYOffset - Math.round(Math.min(maxPosition, board.gameStats.position) * (board.blockHeight-1)*blockRenderDimensionGL);
			} else {
				// Upside down, the panel is measured from the top of the view and rows are stepped
				// upward.
				y = Math.round(Math.min(maxPosition, board.gameStats.position) * (board.blockHeight-1)*blockRenderDimensionGL) - this.scoreTextRenderer.getTextHeight();
			}
			for(int i = 0; i < size; i++) {
				String text = textRows.get(i);
				int textWidth = this.scoreTextRenderer.getTextWidth(text);
				x = boardXOffset + board.blockWidth*blockRenderDimensionGL / 2.0F - textWidth / 2;
				gl.glPushMatrix();
				gl.glTranslatef(x, y, 0);
				gl.glColor4f(0.9F, 0.9F, 0.9F, 1.0F);
				if(!isUpsideDown) {
					this.scoreTextRenderer.drawText(gl, text);
				} else {
					this.scoreTextRenderer.drawTextUpsideDown(gl, text);
				}
				gl.glPopMatrix();
				
				if(!isUpsideDown) {
					y += this.scoreTextRenderer.getTextHeight();
				} else {
					y -= this.scoreTextRenderer.getTextHeight();
				}
			}
		}
	}
    
    /**
     * Renders one frame. Both boards are asked for a fresh snapshot every frame, even when player
     * 2 will not be drawn.
     */
    public void onDrawFrame(GL10 gl) {
    	BoardRenderState player1RenderState = Boards.player1Board.swapBuffers();
    	BoardRenderState player2RenderState = Boards.player2Board.swapBuffers();
		
    	// Without a player 1 snapshot, nothing is cleared or drawn this frame.
    	if(player1RenderState != null) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	        
	        boolean isUpsideDown = false;
	        
			this.renderBoard(gl, player1RenderState, BoardRenderParameters.player1XOffset, BoardRenderParameters.player1YOffset, false, BoardRenderParameters.player1BlockRenderDimensionGL, false, false, isUpsideDown);
			
			// Player 2 is drawn only outside puzzle mode and only when it is player 1's opponent.
			// An AI opponent is a miniboard unless renderFullPlayer2Board is set. A human opponent
			// is always full size and upside down, facing player 1. Player 2's garbage uses the
			// first colour set, and player 1's uses the second.
			if(player2RenderState != null && !player1RenderState.isPuzzleMode) {
				if(Boards.player1Board.enemyBoard == Boards.player2Board) {
					boolean miniboard = true;
					if (BoardRenderParameters.renderFullPlayer2Board) {
						miniboard = false;
					}
					boolean garbageColor = true;
					if(!player2RenderState.isAI) {
						isUpsideDown = true;
						miniboard = false;
					}
					this.renderBoard(gl, player2RenderState, BoardRenderParameters.player2XOffset, BoardRenderParameters.player2YOffset, false, BoardRenderParameters.player2BlockRenderDimensionGL, miniboard, garbageColor, isUpsideDown);
				}
			}
			
			// Submits the queued GL commands for the frame.
			gl.glFlush();
    	}
    	
    	int frameMillis = (int) (System.currentTimeMillis() - lastTimeFinishMills);
    	lastTimeFinishMills = System.currentTimeMillis();
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
         // The viewport covers the whole surface. A height of 0 is replaced by 1.
         gl.glViewport(0, 0, width, (height == 0) ? 1 : height);

         gl.glMatrixMode(GL10.GL_PROJECTION);
         gl.glLoadIdentity();
         // Top is 0 and bottom is heightGLUnits, so y grows downward and all drawing uses GL units
         // regardless of pixel size. The depth range of -100..100 includes z = 0, where everything
         // is drawn.
         gl.glOrthof(0.0f, widthGLUnits, heightGLUnits, 0.0f, -100f, 100f);

         gl.glMatrixMode(GL10.GL_MODELVIEW);
         gl.glLoadIdentity();
     }
}
