/*
 * Plays the three one-player modes through the activities: endless from the title screen, time
 * trial until its clock runs out, and puzzles picked from the category grid. Each test enters
 * through onePlayerMenu, which sets low graphics and opens the 1 Player submenu. The test then
 * drives the shared Boards.player1Board with App's simulated touches while the game thread runs.
 * Board contents are written only while holding GameLoop.gameLock, and polling waits confirm each
 * change the game thread makes.
 */
package com.vallenor.android.lowlyblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.vallenor.lowlyblocks.core.Block;
import com.vallenor.lowlyblocks.core.Board;
import com.vallenor.lowlyblocks.core.Boards;
import com.vallenor.lowlyblocks.core.Cell;
import com.vallenor.lowlyblocks.core.GameLoop;
import com.vallenor.lowlyblocks.core.Level;
import com.vallenor.lowlyblocks.core.Other;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnePlayerTest {
	
	@After
	public void stopGame() {
		Game.ensureGameThreadIsNotRunning();
	}
	
	static void setGraphics(String quality) {
		// commit writes the value synchronously, so a screen started right after this call already
		// sees the chosen quality.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("graphics", quality).commit();
	}
	
	/** The title screen's 1 Player menu, with games drawn on the canvas. */
	static TitleScreen onePlayerMenu() {
		setGraphics("Low");
		TitleScreen title = App.startToTitle();
		App.openMenu(title, R.id.player1MenuButton);
		return title;
	}
	
	@Test
	public void endlessPlaysFromTheTitleScreen() {
		TitleScreen title = onePlayerMenu();
		GameActivity game = App.press(title, R.id.endlessButton, GameActivity.class);
		Board board = Boards.player1Board;
		App.waitFor(() -> !board.inPrematch);
		synchronized (GameLoop.gameLock) {
			// The bottom row "001022" is one swap away from a match: swapping columns 2 and 3
			// gives "000122", three 0s in a row.
			App.setRows(board, "001022");
		}
		App.drag(game, board, 1, 2, 1, 3);
		App.waitFor(() -> board.score >= 3 * Board.EACH_BLOCK_CLEARED_SCORE);
		
		// Once the board is still and no chain is running, a swipe up raises the stack one row, so
		// the block in row 0 moves up to row 1.
		App.waitFor(() -> App.settled(board) && board.chains.size() == 0);
		Block incoming = board.board.get(0)[0];
		App.swipeUp(game, board);
		App.waitFor(() -> board.board.get(1)[0] == incoming);
		
		synchronized (GameLoop.gameLock) {
			// Filling every row up to the one below the top kills the player, which must then lead
			// to the high-score toast.
			App.fill(board, board.blockHeight - 1);
		}
		App.waitFor(() -> board.playerDead);
		App.waitFor(() -> "High Score Submitted".equals(ShadowToast.getTextOfLatestToast()));
		// The tap is made only after more than ALLOW_RESET_AFTER_GAME_OVER_DELAY frames have
		// passed since death, and it must bring the board back to life.
		App.waitFor(() -> board.gameFrame - board.frameOfDeath > Board.ALLOW_RESET_AFTER_GAME_OVER_DELAY);
		App.tap(game, board, 3, 3);
		App.waitFor(() -> !board.playerDead);
	}
	
	@Test
	public void timeTrialEndsByTimeAndSubmitsItsScore() {
		TitleScreen title = onePlayerMenu();
		App.press(title, R.id.timeTrialButton, GameActivity.class);
		Board board = Boards.player1Board;
		App.waitFor(() -> !board.inPrematch);
		// One row of blocks that make no match.
		String row = "1302413";
		synchronized (GameLoop.gameLock) {
			App.setRows(board, row);
		}
		// The finally block turns fast-forward off even if the wait fails, so later tests run at
		// normal speed.
		Other.fastForward = true;
		try {
			App.waitFor(() -> {
				synchronized (GameLoop.gameLock) {
					if (board.playerDead) {
						Other.fastForward = false;
						// Death may come only once the round has reached TIME_TRIAL_FRAMES.
						assertTrue(board.roundFrame >= Board.TIME_TRIAL_FRAMES);
						return true;
					}
					// Keeps the stack low, as a player clearing blocks would, so that the trial can only end by time.
					if (App.settled(board) && Arrays.stream(board.board.get(board.blockHeight / 2)).anyMatch(block -> !block.isEmpty())) {
						App.setRows(board, row);
					}
					return false;
				}
			});
		} finally {
			Other.fastForward = false;
		}
		App.waitFor(() -> "High Score Submitted".equals(ShadowToast.getTextOfLatestToast()));
	}
	
	@Test
	public void puzzlesAreChosenFromTheGridAndPlayedByTouch() {
		TitleScreen title = onePlayerMenu();
		PuzzleActivity puzzles = App.press(title, R.id.puzzleButton, PuzzleActivity.class);
		assertEquals("Easy Puzzles", App.puzzleTitle(puzzles));
		PuzzleView grid = (PuzzleView) puzzles.findViewById(R.id.puzzleView);
		assertEquals(Game.levelCategories.get(0).size(), grid.getAdapter().getCount());
		assertFalse(App.locked(puzzles, 0));
		// In the Easy category, level 0 is open and level 1 is locked until level 0 is completed.
		assertTrue(App.locked(puzzles, 1));
		
		PuzzleActivity category = puzzles;
		// Four presses of the right arrow step through the other three categories and wrap back to
		// Easy; one press of the left arrow from there goes to Expert.
		for (String name : new String[] { "Medium Puzzles", "Hard Puzzles", "Expert Puzzles", "Easy Puzzles" }) {
			category = App.press(category, R.id.puzzleRightArrow, PuzzleActivity.class);
			assertEquals(name, App.puzzleTitle(category));
		}
		assertEquals("Expert Puzzles", App.puzzleTitle(App.press(category, R.id.puzzleLeftArrow, PuzzleActivity.class)));
		// The arrow presses moved this shared static index, so it is set back to Easy before the
		// first puzzle is opened from the original screen.
		PuzzleActivity.puzzleCategoryIndex = 0;
		
		App.button(puzzles, 0).performClick();
		GameActivity game = App.next(puzzles, GameActivity.class);
		Board board = Boards.player1Board;
		Level level = Game.levelCategories.get(0).get(0);
		App.waitFor(() -> board.isPuzzleMode() && board.gameFrame > 0);
		for (Cell move : level.solution) {
			App.waitFor(() -> App.settled(board));
			// Each solution move is played as a drag one column to the right, with the row shifted
			// up by one because board row 0 holds the incoming blocks.
			App.drag(game, board, move.row + 1, move.col, move.row + 1, move.col + 1);
		}
		App.waitFor(() -> board.playerWon);
		assertTrue(AndroidLowlyBlocksSavedData.savedData.isLevelCompleted(level.name));
		
		// The next level follows; moving its block the wrong way uses its only move up and loses.
		App.waitFor(() -> !board.playerWon && board.gameFrame > 5);
		Cell next = Game.levelCategories.get(0).get(1).solution.get(0);
		// Drags one column left, the opposite of the solution's first move.
		App.drag(game, board, next.row + 1, next.col, next.row + 1, next.col - 1);
		App.waitFor(() -> board.playerDead);
		App.waitFor(() -> !board.playerDead);
		
		// The reset button restarts it with its moves.
		App.drag(game, board, next.row + 1, next.col, next.row + 1, next.col - 1);
		App.waitFor(() -> App.movesLeft(board) == 0);
		App.tapResetButton(game);
		// After the reset, the moves count goes from 0 back to 1.
		App.waitFor(() -> App.movesLeft(board) == 1);
		
		puzzles.onBackPressed();
		// A fresh puzzle screen, built after leaving this one, reads the saved completion, so
		// level 1 is now unlocked.
		PuzzleActivity again = Robolectric.buildActivity(PuzzleActivity.class).setup().get();
		assertFalse(App.locked(again, 1));
	}
}
