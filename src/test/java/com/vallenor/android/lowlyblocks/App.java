/*
 * Test helpers that drive the real activities under Robolectric. They start each screen from the
 * intent the app itself sent, feed MotionEvents to activities, and read private fields and methods
 * of game classes by reflection to find cells and check state. Timing rests on waitFor, which
 * idles the main looper and sleeps between checks so the app's threads run in real time. Helpers
 * that count frames read board.gameFrame. Changes to a board's cells are made under
 * GameLoop.gameLock, so the game's ticking does not overlap them.
 */
package com.vallenor.android.lowlyblocks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenor.lowlyblocks.core.Block;
import com.vallenor.lowlyblocks.core.Board;
import com.vallenor.lowlyblocks.core.GameLoop;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app as a user would, with Robolectric as its host.
 */
public class App {
	
	/** The host's part: every media file plays for a second. */
	public static void provideMedia() {
		// The provider applies to every data source for the rest of the run, so it is set before
		// any screen creates a player.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}
	
	/**
	 * Runs the main looper until check holds, letting the app's threads work in real time; gives
	 * up after about thirty seconds, time enough for a slow machine. The looper's clock is left alone.
	 */
	public static void waitFor(java.util.function.BooleanSupplier check) {
		for (int i = 0; !check.getAsBoolean(); i++) {
			// 3000 checks with at least 10 ms of sleep each give the thirty seconds.
			if (i == 3000) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more idle after the check holds runs any messages posted along with the change.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** Waits for the activity to start another and starts it as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		return nextController(from, expected).get();
	}
	
	/** Clicks a button and starts the screen it opens. */
	public static <T extends Activity> T press(Activity on, int buttonId, Class<T> opens) {
		return pressForController(on, buttonId, opens).get();
	}
	
	/** As press, returning the controller that takes the opened screen through its lifecycle. */
	public static <T extends Activity> ActivityController<T> pressForController(Activity on, int buttonId, Class<T> opens) {
		on.findViewById(buttonId).performClick();
		return nextController(on, opens);
	}
	
	public static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> expected) {
		// A one-element array, because the lambda can only capture an effectively final local but
		// must store the intent it finds.
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each start is consumed once.
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		// A screen other than the expected one fails with the component that was actually started.
		if (!started[0].getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("started " + started[0].getComponent());
		}
		// setup takes the new activity through create, start, resume and visible, so it is ready
		// for clicks.
		return Robolectric.buildActivity(expected, started[0]).setup();
	}
	
	public static void touch(Activity activity, int action, float x, float y) {
		// Each event gets its own downTime, so the events of one gesture do not share one as they
		// would on a device.
		long now = SystemClock.uptimeMillis();
		// The event goes straight to the activity's onTouchEvent, bypassing the view hierarchy.
		activity.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
	
	/** From the launcher through both splash screens, each skipped by a touch, to the title. */
	public static TitleScreen startToTitle() {
		provideMedia();
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		touch(splash, MotionEvent.ACTION_DOWN, 10, 10);
		SplashScreenActivity2 splash2 = next(splash, SplashScreenActivity2.class);
		touch(splash2, MotionEvent.ACTION_DOWN, 10, 10);
		return next(splash2, TitleScreen.class);
	}
	
	/**
	 * Sets rows 1, 2, ... of the board from digits, '.' or nothing for empty, and empties every row
	 * above them, so that no block left from the random start falls or matches. Call under
	 * GameLoop.gameLock.
	 */
	public static void setRows(Board board, String... rows) {
		// Starting at row 1 leaves the incoming row 0 as it was.
		for (int r = 1; r < board.board.size(); r++) {
			for (int c = 0; c < board.blockWidth; c++) {
				// rows[0] sets row 1. A row string shorter than the board leaves its other columns
				// empty; for example, "..0." puts a block only in column 2.
				char type = r <= rows.length && c < rows[r - 1].length() ? rows[r - 1].charAt(c) : '.';
				if (type == '.') {
					board.board.get(r)[c].setEmpty();
				} else {
					// A digit d gives colour d.
					board.board.get(r)[c].setType(type - '0');
				}
			}
		}
	}
	
	/** Fills rows 1 to rows with blocks that make no match. Call under GameLoop.gameLock. */
	public static void fill(Board board, int rows) {
		for (int r = 1; r <= rows; r++) {
			for (int c = 0; c < board.blockWidth; c++) {
				// (r + 2c) % 5 makes row 1 read 1,3,0,2,4,1 and row 2 read 2,4,1,3,0,2. Neighbours
				// in a row differ by 2 mod 5 and neighbours in a column by 1, so no two adjacent
				// cells share a colour.
				board.board.get(r)[c].setType((r + 2 * c) % 5);
			}
		}
	}
	
	/** The screen point at the middle of player 2's cell (row, col) when its board is drawn upside down. */
	public static float[] upsideDownCellPoint(Board board, int row, int col) {
		// Player 2's board is mirrored: column 0 sits at the right, so x counts back from
		// blockWidth * dim, and rows go down from the reserved top strip. The raise, in game
		// units, is scaled by player 1's cell size.
		int dim = BoardRenderParameters.player2BlockRenderDimensionGL;
		int raised = board.stackRaiseCount * BoardRenderParameters.player1BlockRenderDimensionGL / Block.DIMENSION;
		return new float[] { BoardRenderParameters.player2XOffset + board.blockWidth * dim - col * dim - dim / 2f,
				GameActivity.RESERVED_TOP_PIXELS + raised + (row - 1) * dim + dim / 2f };
	}
	
	/** Clicks a title button that changes the menu and waits for the slide to finish. */
	public static void openMenu(TitleScreen title, int buttonId) {
		title.findViewById(buttonId).performClick();
		// Waits on TitleScreen's private menuChanging flag until it reads false.
		waitFor(() -> !((com.vallenor.lowlyblocks.core.MutableBoolean) ReflectionHelpers.getField(title, "menuChanging")).value);
	}
	
	/** The screen point at the middle of player 1's cell (row, col). */
	public static float[] cellPoint(GameActivity game, Board board, int row, int col) {
		int dim = BoardRenderParameters.player1BlockRenderDimensionGL;
		// bottomOfPlayer1Board is a private screen y. Player 1's rows go up from it, so the middle
		// of row 1 is bottom - player1YOffset - raised - dim / 2.
		int bottom = ReflectionHelpers.getField(game, "bottomOfPlayer1Board");
		int raised = board.stackRaiseCount * dim / Block.DIMENSION;
		return new float[] { BoardRenderParameters.player1XOffset + col * dim + dim / 2f,
				bottom - BoardRenderParameters.player1YOffset - raised - (row - 1) * dim - dim / 2f };
	}
	
	/**
	 * Touches a block and drags it to another cell of its row, one frame per step. The move carries
	 * the touch-down point as a historical sample, as a device batches a swipe's samples.
	 */
	public static void drag(GameActivity game, Board board, int row, int fromCol, int toRow, int toCol) {
		float[] from = cellPoint(game, board, row, fromCol);
		touch(game, MotionEvent.ACTION_DOWN, from[0], from[1]);
		// Two frames pass between the touch-down and the move.
		waitFrames(board, 2);
		float[] to = cellPoint(game, board, toRow, toCol);
		long now = SystemClock.uptimeMillis();
		MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, from[0], from[1], 0);
		// After addBatch, the event's current position is the target, and the start becomes its
		// older sample.
		move.addBatch(now, to[0], to[1], 1, 1, 0);
		game.onTouchEvent(move);
		// Two frames plus two per column crossed before lifting; for example, a one-column drag
		// waits 4 frames.
		waitFrames(board, 2 + 2 * Math.abs(toCol - fromCol));
		touch(game, MotionEvent.ACTION_UP, to[0], to[1]);
	}
	
	public static void tap(GameActivity game, Board board, int row, int col) {
		float[] p = cellPoint(game, board, row, col);
		// Down and up are sent together, with no frame between them.
		touch(game, MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(game, MotionEvent.ACTION_UP, p[0], p[1]);
	}
	
	/** A quick swipe up from the bottom row over half the board. */
	public static void swipeUp(GameActivity game, Board board) {
		float[] p = cellPoint(game, board, 1, 0);
		touch(game, MotionEvent.ACTION_DOWN, p[0], p[1]);
		// Screen y grows downward, so subtracting half the screen height moves the touch up.
		touch(game, MotionEvent.ACTION_MOVE, p[0], p[1] - game.getResources().getDisplayMetrics().heightPixels / 2f);
		touch(game, MotionEvent.ACTION_UP, p[0], p[1] - game.getResources().getDisplayMetrics().heightPixels / 2f);
	}
	
	public static void waitFrames(Board board, int frames) {
		// Counts from the frame read now, so frames already past don't count.
		int until = board.gameFrame + frames;
		waitFor(() -> board.gameFrame >= until);
	}
	
	public static String puzzleTitle(PuzzleActivity puzzles) {
		return ((TextView) puzzles.findViewById(R.id.puzzleTitleTextView)).getText().toString();
	}
	
	/** The grid's button for a level, laid out as the grid shows it. */
	public static PuzzleButtonView button(PuzzleActivity puzzles, int index) {
		PuzzleView grid = (PuzzleView) puzzles.findViewById(R.id.puzzleView);
		// Asking the adapter with no convertView builds a new button for the test, not the one on
		// screen.
		return (PuzzleButtonView) grid.getAdapter().getView(index, null, grid);
	}
	
	public static boolean locked(PuzzleActivity puzzles, int index) {
		return ReflectionHelpers.getField(button(puzzles, index), "locked");
	}
	
	public static boolean settled(Board board) {
		// canTickStopTime is private on Board. Calling it under gameLock keeps the game from
		// ticking during the read.
		synchronized (GameLoop.gameLock) {
			return ReflectionHelpers.callInstanceMethod(board, "canTickStopTime");
		}
	}
	
	public static int movesLeft(Board board) {
		return ReflectionHelpers.getField(board, "numSwapsLeft");
	}
	
	public static void tapResetButton(GameActivity game) {
		int x = ReflectionHelpers.getField(game, "resetButtonX");
		int y = ReflectionHelpers.getField(game, "resetButtonY");
		int dim = ReflectionHelpers.getField(game, "resetButtonDim");
		// Touches the centre of the reset button's square, taken from its private position and
		// size.
		touch(game, MotionEvent.ACTION_DOWN, x + dim / 2f, y + dim / 2f);
		touch(game, MotionEvent.ACTION_UP, x + dim / 2f, y + dim / 2f);
	}
	
	/** The words on the buttons of the title menu now shown. */
	public static String shownMenu(TitleScreen title) {
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.menuButtonsLayout, R.id.player1Layout, R.id.player2Layout, R.id.tutorialLayout }) {
			LinearLayout menu = (LinearLayout) title.findViewById(id);
			// A menu counts as shown only if it is visible and its top margin lies within the
			// screen height, so menus slid above or below the screen are skipped.
			if (menu.getVisibility() == View.VISIBLE && ((android.widget.RelativeLayout.LayoutParams) menu.getLayoutParams()).topMargin >= 0
					&& ((android.widget.RelativeLayout.LayoutParams) menu.getLayoutParams()).topMargin < title.getResources().getDisplayMetrics().heightPixels) {
				for (int i = 0; i < menu.getChildCount(); i++) {
					// Each child of these layouts is read as a Button; labels join with ", " in
					// the order the layouts are listed.
					sb.append(sb.length() > 0 ? ", " : "").append(((Button) menu.getChildAt(i)).getText());
				}
			}
		}
		return sb.toString();
	}
}
