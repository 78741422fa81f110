package com.vallenor.android.lowlyblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.vallenor.lowlyblocks.core.Board;
import com.vallenor.lowlyblocks.core.Boards;
import com.vallenor.lowlyblocks.core.GameLoop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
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
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("graphics", quality).commit();
	}
	
	@Test
	public void endlessPlaysFromTheTitleScreen() {
		setGraphics("Low");
		TitleScreen title = App.startToTitle();
		title.findViewById(R.id.player1MenuButton).performClick();
		App.waitFor(() -> App.shownMenu(title).startsWith("Puzzle"));
		title.findViewById(R.id.endlessButton).performClick();
		GameActivity game = App.next(title, GameActivity.class);
		Board board = Boards.player1Board;
		App.waitFor(() -> !board.inPrematch);
		synchronized (GameLoop.gameLock) {
			App.setRow(board, 1, "001022");
		}
		App.drag(game, board, 1, 2, 1, 3);
		App.waitFor(() -> board.score >= 15);
		assertTrue(board.board.get(1)[0].isEmpty() || board.board.get(1)[0].type != 0);
		
		int raised = board.stackRaiseCount;
		App.swipeUp(game, board);
		App.waitFor(() -> board.stackRaisedCompletely || board.stackRaiseCount > raised + 10);
		
		synchronized (GameLoop.gameLock) {
			App.fill(board, board.blockHeight - 1);
		}
		App.waitFor(() -> board.playerDead);
		App.waitFor(() -> "High Score Submitted".equals(ShadowToast.getTextOfLatestToast()));
		App.waitFor(() -> board.gameFrame - board.frameOfDeath > Board.ALLOW_RESET_AFTER_GAME_OVER_DELAY);
		App.tap(game, board, 3, 3);
		App.waitFor(() -> !board.playerDead);
	}
}
