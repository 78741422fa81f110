/*
 * Draws a small preview of one level's board and starts that level when tapped. A level is
 * unlocked if it is the first in the list or if saved data marks the level before it as completed.
 * A tap on an unlocked thumbnail starts a thread that flashes the view, puts player 1's board into
 * puzzle mode at this index, starts the game loop, waits for screen dimensions and opens
 * GameActivity. onDraw layers a tint, the blocks, the level number, the lock icon, the flash
 * overlay and a border, in that order.
 */
package com.vallenor.android.lowlyblocks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.vallenor.lowlyblocks.core.Boards;
import com.vallenor.lowlyblocks.core.Level;
import com.vallenor.lowlyblocks.core.MutableBoolean;

import java.util.ArrayList;

public class PuzzleButtonView extends View implements View.OnClickListener
{
	/**
	 * When true, the constructor clears the lock on every level after the first.
	 */
	private static final boolean UNLOCK_ALL_PUZZLES = false;
	private Rect rectUtil = new Rect();
	private int blockPixelDimension;
	private Bitmap [] regularBlockBitmaps;
	private Bitmap lockBitmap;
	private Level level = null;
	private ArrayList<Level> puzzleLevels;
	private int levelIndex;
	private PuzzleActivity puzzleActivity;
	private boolean locked = true;
	/**
	 * Cleared while a launch thread runs, so repeated taps do not start a second one.
	 */
	private boolean clickable = true;
	/**
	 * Flash state, set by the launch thread and read by onDraw; true darkens the thumbnail.
	 */
	private final MutableBoolean selectedOverlay = new MutableBoolean(false);
	private Paint unlockedPaint;
	private Paint lockedPaint;
	private Paint fontPaint;

	public PuzzleButtonView(Context context, int blockPixelDimension, Bitmap [] regularBlockBitmaps, Bitmap lockBitmap, Paint fontPaint, ArrayList<Level> puzzleLevels, int levelIndex, PuzzleView puzzleView, PuzzleActivity puzzleActivity) {
		super(context);
		this.blockPixelDimension = blockPixelDimension;
		this.regularBlockBitmaps = regularBlockBitmaps;
		this.lockBitmap = lockBitmap;
		this.puzzleLevels = puzzleLevels;
		this.levelIndex = levelIndex;
		level = puzzleLevels.get(levelIndex);
		
		if (levelIndex == 0)
			locked = false;
		else
		{
			// Unlocking is chained: level 3 opens only once the level at index 2 is saved as
			// completed.
			locked = !AndroidLowlyBlocksSavedData.savedData.isLevelCompleted(puzzleLevels.get(levelIndex - 1).name);
			if (UNLOCK_ALL_PUZZLES) locked = false;
		}
		
		this.puzzleActivity = puzzleActivity;
		
		unlockedPaint = new Paint();
		// White at alpha 100 brightens an unlocked thumbnail; lockedPaint, black at alpha 50,
		// darkens it and, used as a bitmap paint, draws the blocks faint.
		unlockedPaint.setARGB(100, 255, 255, 255);
		lockedPaint = new Paint();
		lockedPaint.setARGB(50, 0, 0, 0);
		
		this.fontPaint = fontPaint;
		

		setOnClickListener(this);
		setClickable(true);
	}
	@Override
	public void onClick(View v) {
		if (!locked && clickable) {
			clickable = false;
			new Thread() {
				@Override
				public void run() {
					// Two toggles with 150 ms waits give one dark blink: false to true, wait, true
					// to false, wait.
					for (int i = 0; i < 2; i++) {
						selectedOverlay.value = !selectedOverlay.value;
						postInvalidate();
						try {
							Thread.sleep(150);
						}
						catch (InterruptedException e) {}
					}
					selectedOverlay.value = false;
					
					// player is fixed at 1, so singlePlayer becomes true and
					// renderFullPlayer2Board false.
					final int player = 1;
					BoardRenderParameters.renderFullPlayer2Board = (player == 2);
					BoardRenderParameters.singlePlayer = (player == 1);
					Boards.player1Board.setTutorial(false, 0);
					// The board gets the whole level list plus this index.
					Boards.player1Board.setPuzzleMode(puzzleLevels);
					Boards.player1Board.setPuzzleIndex(levelIndex);
					Game.gameLoop.startSinglePlayerEndless();
					
					// Waits on the dimension helper before GameActivity is started.
					AndroidScreenHeightMinusMenuBar.blockUntilNonZero();
					Intent intent = new Intent();
					intent.setClass(puzzleActivity, GameActivity.class);
					puzzleActivity.startActivity(intent);
					// Taps are allowed again only after the launch call returns.
					clickable = true;
				}
			}.start();
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if (locked) {
			canvas.drawPaint(lockedPaint);
		}
        else
        if (!selectedOverlay.value) {
        	canvas.drawPaint(unlockedPaint);
        }
		
		// Row 0 is drawn at the bottom: with 41 px blocks, row 0 sits at y 410 and row 10 at y 0.
		final int h = level.board.size();
		for (int r = 0; r < h; r++) {
			final int cEnd = level.board.get(r).length;
			for (int c = 0; c < cEnd; c++) {
				final int type = level.board.get(r)[c];
				// Cells with types outside 0 to 6 are left empty.
				if (type >= 0 && type < 7) {
					Paint paint = null;
					if (locked || selectedOverlay.value) paint = lockedPaint;
					canvas.drawBitmap(
				    		regularBlockBitmaps[
				                LowlyBlocksOpenGLRenderer.regularBlockSpriteOffset[type]
				                ],
				    		blockPixelDimension * c,
				    		(blockPixelDimension * 11) - (r + 1) * blockPixelDimension,
				    		paint
				    );
				}
			}
		}
        
		// The level number is 1-based; a baseline at 5 plus the text height puts its top about 5
		// px from the edge.
		String boardText = "" + (1 + levelIndex);
		fontPaint.getTextBounds(boardText, 0, boardText.length(), rectUtil);
		canvas.drawText(boardText, 5, 5 + rectUtil.height(), fontPaint);
		
        if (locked) {
        	canvas.drawBitmap(lockBitmap,
        			(getWidth() - lockBitmap.getWidth()) / 2,
        			(getHeight() - lockBitmap.getHeight()) / 2, null);
        }
		// During the flash, the dark wash goes over the blocks that were already drawn faint.
		if (!locked && selectedOverlay.value) {
			canvas.drawPaint(lockedPaint);
		}
		// Border inset by 1 px, drawn with the shared black paint.
		canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, BitmapUtils.BLACK_PAINT_WIDTH_2);
	}
}
