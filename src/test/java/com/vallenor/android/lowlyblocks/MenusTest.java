/*
 * Drives the title screen, its submenus, the settings screen, the high-score flow and the in-game
 * back dialog, checking which activities start, which dialogs show and how the game's board
 * reacts. The helpers read the app's default preferences, fetch the latest alert dialog once it is
 * confirmed showing with the expected title, and check the next activity that a screen started.
 * Tests that start a game rely on stopGame to end the game thread afterwards. SystemClockSleep
 * gives that thread real time to act before frame counters are read.
 */
package com.vallenor.android.lowlyblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;
import com.vallenor.lowlyblocks.core.Board;
import com.vallenor.lowlyblocks.core.Boards;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
	
	@After
	public void stopGame() {
		Game.ensureGameThreadIsNotRunning();
	}
	
	/**
	 * These are the default preferences the settings screen edits; values put here show up in the
	 * games started afterwards, as the width and colour checks below confirm.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
	
	/**
	 * Takes the most recent alert dialog Robolectric recorded; it must be showing and have exactly
	 * this title, or an assertion fails before the dialog is returned.
	 */
	static AlertDialog shownDialog(String title) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle());
		return dialog;
	}
	
	/**
	 * Takes the next recorded start intent and compares its component class name. Each call uses
	 * up one intent, so successive calls check successive starts. If nothing was started, the
	 * intent is null and this throws.
	 */
	static void assertStarted(android.app.Activity from, Class<?> expected) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), started.getComponent().getClassName());
	}
	
	@Test
	public void settingsOpenFromEveryScreenHoldEveryPreferenceAndShapeTheGames() {
		OnePlayerTest.setGraphics("Low");
		TitleScreen title = App.startToTitle();
		PreferencesActivity settings = App.press(title, R.id.settingsButton, PreferencesActivity.class);
		// Each key must be found on the settings screen; a missing key fails with that key as the
		// message.
		for (String key : new String[] { "board_width", "board_height", "auto_raise_perc", "cpu_difficulty", "numberOfColors", "graphics",
				"cpu_fullboard", "right_handed", "exploding_lift", "sound_effects_on", "music_on" }) {
			assertNotNull(key, settings.findPreference(key));
		}
		shadowOf(title).clickMenuItem(R.id.settings);
		assertStarted(title, PreferencesActivity.class);
		
		// Width and colour count are set to 6 before the game starts, and both are checked on
		// player one's board once it has started.
		prefs().edit().putString("board_width", "6").putString("numberOfColors", "6").commit();
		App.openMenu(title, R.id.player1MenuButton);
		PuzzleActivity puzzles = App.press(title, R.id.puzzleButton, PuzzleActivity.class);
		shadowOf(puzzles).clickMenuItem(R.id.settings);
		assertStarted(puzzles, PreferencesActivity.class);
		shadowOf(puzzles).clickMenuItem(R.id.exit);
		assertTrue(puzzles.isFinishing());
		
		ActivityController<GameActivity> controller = App.pressForController(title, R.id.endlessButton, GameActivity.class);
		GameActivity game = controller.get();
		assertEquals(6, Boards.player1Board.blockWidth);
		assertEquals(6, Boards.player1Board.numBlockColors);
		shadowOf(game).clickMenuItem(R.id.settings);
		assertStarted(game, PreferencesActivity.class);
		
		prefs().edit().putString("board_width", "8").commit();
		// Changing the width to 8 and then pausing and resuming brings up the restart dialog;
		// confirming it finishes this game and starts another.
		controller.pause().resume();
		shownDialog("Restart game?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> game.isFinishing());
		controller.pause();
		GameActivity restarted = App.next(game, GameActivity.class);
		// The finished game, destroyed after its successor starts, hands its layout to the destroy callbacks.
		View layout = game.findViewById(R.id.game_layout);
		View[] destroyed = new View[1];
		// The callback is added only around the destroy call and removed in finally, so a failing
		// destroy cannot leave it in the static list for later tests.
		GameActivity.GameActivityOnDestroyCallBack callback = (activity, gameLayout) -> destroyed[0] = gameLayout;
		GameActivity.gameOnDestroyCallbacks.add(callback);
		try {
			controller.stop().destroy();
		} finally {
			GameActivity.gameOnDestroyCallbacks.remove(callback);
		}
		assertSame(layout, destroyed[0]);
		// The restarted game uses the new width of 8.
		assertEquals(8, Boards.player1Board.blockWidth);
		App.waitFrames(Boards.player1Board, 5);
		shadowOf(restarted).clickMenuItem(R.id.exit);
		assertTrue(restarted.isFinishing());
	}
	
	@Test
	public void highScoresAskForTheTermsThenListTheSubmittedScores() {
		TitleScreen title = App.startToTitle();
		// A score of 1234 in mode 18 is reported before high scores are opened, and the
		// leaderboard's first row must read "1234 (mode 18)".
		ScoreloopManagerSingleton.get().onGamePlayEnded(1234.0, 18);
		title.findViewById(R.id.highScoresButton).performClick();
		// The "High Scores" dialog must be accepted before the leaderboard activity starts.
		shownDialog("High Scores").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		LeaderboardsScreenActivity board = App.next(title, LeaderboardsScreenActivity.class);
		// The score list is taken as the first child of the leaderboard's content view.
		ListView scores = (ListView) ((android.view.ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("1234 (mode 18)", scores.getAdapter().getItem(0));
	}
	
	@Test
	public void aboutShowsItsDialogAndTheStudioLogoOpensItsPage() {
		TitleScreen title = App.startToTitle();
		RelativeLayout layout = (RelativeLayout) title.findViewById(R.id.TheTitleLayout);
		List<ImageButton> buttons = new ArrayList<ImageButton>();
		// Collects the image buttons directly under the title layout in child order. Exactly two
		// are expected: the first opens the about dialog and the second starts a view intent for
		// the studio's page.
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof ImageButton) {
				buttons.add((ImageButton) layout.getChildAt(i));
			}
		}
		assertEquals(2, buttons.size());
		buttons.get(0).performClick();
		shownDialog("About Lowly Blocks");
		buttons.get(1).performClick();
		Intent view = shadowOf(title).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://artstudio.example", view.getDataString());
	}
	
	@Test
	public void submenusOpenAndReturnAndBackAsksBeforeLeaving() {
		OnePlayerTest.setGraphics("Low");
		TitleScreen title = App.startToTitle();
		String main = "Tutorial, 1 Player, 2 Player, Settings, High Scores";
		App.openMenu(title, R.id.player1MenuButton);
		assertEquals("Puzzle, Endless, Time Trial, Battle vs CPU, Main Menu", App.shownMenu(title));
		App.openMenu(title, R.id.singlePlayerMainMenuButton);
		assertEquals(main, App.shownMenu(title));
		App.openMenu(title, R.id.player2MenuButton);
		assertEquals("Battle, Main Menu", App.shownMenu(title));
		App.openMenu(title, R.id.twoPlayerMainMenuButton);
		assertEquals(main, App.shownMenu(title));
		App.openMenu(title, R.id.tutorialButton);
		assertEquals("Basic, Chains, Battle, Main Menu", App.shownMenu(title));
		title.onBackPressed();
		// Polls rather than asserting at once, so the return to the main menu is allowed time to
		// take effect.
		App.waitFor(() -> main.equals(App.shownMenu(title)));
		
		GameActivity game = App.press(title, R.id.endlessButton, GameActivity.class);
		Board board = Boards.player1Board;
		App.waitFrames(board, 5);
		game.onBackPressed();
		AlertDialog back = shownDialog("Back");
		assertEquals("Exit Game", back.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		// Two readings of gameFrame taken 200 ms apart, after a first 200 ms wait, must match,
		// showing that the game stays still while the back dialog is shown.
		SystemClockSleep.sleep(200);
		int stopped = board.gameFrame;
		SystemClockSleep.sleep(200);
		assertEquals(stopped, board.gameFrame);
		// The negative button dismisses the dialog, and the game must then run five more frames.
		back.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		App.waitFrames(board, 5);
		
		game.onBackPressed();
		SystemClockSleep.sleep(200);
		int before = board.roundFrame;
		shownDialog("Back").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button restarts the round: roundFrame goes back to 0 and the board is in
		// its countdown again, while gameFrame still shows frames run.
		App.waitFor(() -> board.roundFrame == 0 && board.inPrematch && board.gameFrame > 0);
		
		game.onBackPressed();
		SystemClockSleep.sleep(200);
		// The neutral button, labelled "Exit Game", finishes the game activity.
		shownDialog("Back").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		App.waitFor(() -> game.isFinishing());
		
		title.onBackPressed();
		// Back on the title screen asks "Exit?" first; confirming it finishes the title.
		shownDialog("Exit?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> title.isFinishing());
	}
	
	/** A real pause, so the game thread can act on what it was told. */
	static class SystemClockSleep {
		static void sleep(long millis) {
			try {
				// An interrupt fails the test as an AssertionError, so callers need not declare
				// InterruptedException.
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
