/*
 * Runs each of the three tutorials from the title's Tutorial submenu at fast-forward speed until
 * its activity finishes by itself. While waiting, the test reads the board's render state under
 * GameLoop.gameLock, collects each distinct tutorial text and notes whether a pointer motion was
 * ever shown. Each section must show more than one text, point at least once and score. stopGame
 * also clears fastForward, so a failed wait cannot leave later tests running fast.
 */
package com.vallenor.android.lowlyblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallenor.lowlyblocks.core.Board;
import com.vallenor.lowlyblocks.core.BoardRenderState;
import com.vallenor.lowlyblocks.core.Boards;
import com.vallenor.lowlyblocks.core.GameLoop;
import com.vallenor.lowlyblocks.core.Other;
import com.vallenor.lowlyblocks.core.Tutorial;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
	
	@After
	public void stopGame() {
		Other.fastForward = false;
		Game.ensureGameThreadIsNotRunning();
	}
	
	@Test
	public void basicChainsAndBattleTutorialsPlayTheirScriptsAndReturnToTheTitle() {
		OnePlayerTest.setGraphics("Low");
		TitleScreen title = App.startToTitle();
		App.openMenu(title, R.id.tutorialButton);
		int[] buttons = { R.id.basicTutorialButton, R.id.chainsTutorialButton, R.id.battleTutorialButton };
		for (int section = 0; section < buttons.length; section++) {
			GameActivity game = App.press(title, buttons[section], GameActivity.class);
			Board board = Boards.player1Board;
			assertTrue(board.isTutorial());
			// The section index must match the button's position: 0 for basic, 1 for chains and 2
			// for battle.
			assertEquals(section, Tutorial.currentSection);
			Set<String> texts = new HashSet<String>();
			boolean[] pointed = new boolean[1];
			Other.fastForward = true;
			App.waitFor(() -> {
				synchronized (GameLoop.gameLock) {
					BoardRenderState shown = board.swapBuffers();
					if (shown.tutorialText != null) {
						// Each text's lines are joined into one string, so a text shown on many
						// frames counts only once in the set.
						texts.add(String.join(" ", shown.tutorialText));
					}
					pointed[0] |= shown.tutorialPointerMotion != null;
				}
				return game.isFinishing();
			});
			Other.fastForward = false;
			// The game thread is stopped before the next section's button is pressed.
			Game.ensureGameThreadIsNotRunning();
			assertTrue(texts.size() > 1);
			assertTrue(pointed[0]);
			assertTrue(board.score > 0);
		}
	}
}
