/*
 * Plays battle mode end to end on the real screens. The first test faces the CPU: player 1 builds
 * a match to send garbage, then has the board filled to lose. The second runs two humans on one
 * landscape screen and checks that each drag reaches only the board under it, including player 2's
 * mirrored board. After each test the game thread is stopped so it cannot run into the next one.
 */
package com.vallenor.android.lowlyblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.vallenor.lowlyblocks.core.AIFast;
import com.vallenor.lowlyblocks.core.Board;
import com.vallenor.lowlyblocks.core.Boards;
import com.vallenor.lowlyblocks.core.GameLoop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BattleTest {
	
	@After
	public void stopGame() {
		Game.ensureGameThreadIsNotRunning();
	}
	
	@Test
	public void battleAgainstTheCpuSendsGarbageAndEndsWithAWinner() {
		OnePlayerTest.setGraphics("Low");
		// commit writes synchronously, so the difficulty is stored before the game starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("cpu_difficulty", "6").commit();
		TitleScreen title = App.startToTitle();
		App.openMenu(title, R.id.player1MenuButton);
		GameActivity game = App.press(title, R.id.player1BattleButton, GameActivity.class);
		Board player = Boards.player1Board;
		Board cpu = Boards.player2Board;
		assertTrue(cpu.ai instanceof AIFast);
		// The stored "6" becomes difficultyLevel 5, one less than the preference value.
		assertEquals(5, (int) ReflectionHelpers.getField(cpu.ai, "difficultyLevel"));
		// Waiting for the CPU to clear something shows its AI is playing before the player's board
		// is set up.
		App.waitFor(() -> cpu.clearBlockEvents.size() > 0);
		
		synchronized (GameLoop.gameLock) {
			// Dragging the 1 at column 2 right makes row 1 read 0001. This forms a row of three 0s
			// and a column of three 0s that share column 2, five blocks in one match.
			App.setRows(player, "0010", "..0.", "..0.");
		}
		App.drag(game, player, 1, 2, 1, 3);
		App.waitFor(() -> cpu.garbageBlocks.size() > 0);
		
		synchronized (GameLoop.gameLock) {
			// Filling every row but row 0 with the no-match pattern tops the board out, so player
			// 1 loses.
			App.fill(player, player.blockHeight - 1);
		}
		App.waitFor(() -> player.playerDead && cpu.playerWon);
		// The win gives the CPU one point and the loser none.
		assertEquals(1, cpu.points);
		assertEquals(0, player.points);
	}
	
	@Test
	public void twoPlayersShareTheScreenEachTouchingTheirOwnBoard() {
		OnePlayerTest.setGraphics("Low");
		TitleScreen title = App.startToTitle();
		App.openMenu(title, R.id.player2MenuButton);
		GameActivity game = App.press(title, R.id.player2BattleButton, GameActivity.class);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
		Board one = Boards.player1Board;
		Board two = Boards.player2Board;
		// Rows are set only after both prematch countdowns end.
		App.waitFor(() -> !one.inPrematch && !two.inPrematch);
		synchronized (GameLoop.gameLock) {
			// Dragging column 2 onto column 3 turns 001022 into 000122, whose three 0s clear for 3
			// * EACH_BLOCK_CLEARED_SCORE.
			App.setRows(one, "001022");
			App.setRows(two, "001022");
		}
		App.drag(game, one, 1, 2, 1, 3);
		App.waitFor(() -> one.score >= 3 * Board.EACH_BLOCK_CLEARED_SCORE);
		// Player 2's identical row is untouched, which shows player 1's drag stayed on its own
		// board.
		assertEquals(0, two.score);
		
		// On the mirrored board, column 3 lies left of column 2, so the same swap is a drag
		// leftward on screen.
		float[] from = App.upsideDownCellPoint(two, 1, 2);
		float[] to = App.upsideDownCellPoint(two, 1, 3);
		App.touch(game, MotionEvent.ACTION_DOWN, from[0], from[1]);
		App.waitFrames(two, 2);
		// A plain move with no batched samples, followed by four frames before lifting.
		App.touch(game, MotionEvent.ACTION_MOVE, to[0], to[1]);
		App.waitFrames(two, 4);
		App.touch(game, MotionEvent.ACTION_UP, to[0], to[1]);
		App.waitFor(() -> two.score >= 3 * Board.EACH_BLOCK_CLEARED_SCORE);
	}
}
