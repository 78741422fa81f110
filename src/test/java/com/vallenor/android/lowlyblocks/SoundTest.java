/*
 * Follows sound through a game: the title's music, the countdown beep, the swap and clear effects,
 * a change of track once the stack is high, and silence when both sound settings are off. Music
 * must return when it is switched back on and the game resumes. The test reaches the sound
 * player's private SoundPool and MediaPlayer array by reflection and watches them through
 * Robolectric's shadows. Here music[4] plays on the title, music[0] during a game and music[1]
 * once the stack is high.
 */
package com.vallenor.android.lowlyblocks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.vallenor.lowlyblocks.core.Board;
import com.vallenor.lowlyblocks.core.Boards;
import com.vallenor.lowlyblocks.core.GameLoop;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	
	@After
	public void stopGame() {
		Game.ensureGameThreadIsNotRunning();
	}
	
	@Test
	public void effectsAndMusicFollowTheGameAndTheSettings() {
		OnePlayerTest.setGraphics("Low");
		// Effects played in earlier tests are throttled by the host's clock; let it pass a while.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TitleScreen title = App.startToTitle();
		AndroidSoundPlayer player = (AndroidSoundPlayer) Game.gameLoop.getSoundPlayer();
		ShadowSoundPool effects = shadowOf((SoundPool) ReflectionHelpers.getField(player, "soundPool"));
		MediaPlayer[] music = ReflectionHelpers.getField(player, "musicPlayers");
		for (MediaPlayer track : music) {
			// As on a device, a call that the player's state does not allow puts it in its error state.
			shadowOf(track).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		}
		App.waitFor(() -> music[4].isPlaying());
		
		GameActivity game = App.press(title, R.id.endlessButton, GameActivity.class);
		Board board = Boards.player1Board;
		// The countdown beep must play first, and music[0] must start once the countdown ends,
		// replacing the title's track.
		App.waitFor(() -> effects.wasResourcePlayed(R.raw.beep0));
		App.waitFor(() -> !board.inPrematch && music[0].isPlaying());
		assertFalse(music[4].isPlaying());
		synchronized (GameLoop.gameLock) {
			App.setRows(board, "001022");
		}
		App.drag(game, board, 1, 2, 1, 3);
		App.waitFor(() -> effects.wasResourcePlayed(R.raw.swap) && effects.wasResourcePlayed(R.raw.plop));
		
		synchronized (GameLoop.gameLock) {
			// Fills to 70% of the board height plus one row; on a 12-row board that is (int) 8.4 +
			// 1 = 9 rows, enough to switch the game from music[0] to music[1].
			App.fill(board, (int) (board.blockHeight * 0.7f) + 1);
		}
		App.waitFor(() -> music[1].isPlaying() && !music[0].isPlaying());
		
		// The first game's thread is stopped before the preferences change, so the next game
		// starts with both sounds off.
		Game.ensureGameThreadIsNotRunning();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("sound_effects_on", false).putBoolean("music_on", false).commit();
		ActivityController<GameActivity> controller = App.pressForController(title, R.id.endlessButton, GameActivity.class);
		game = controller.get();
		// Waits five frames past the countdown before clearing the played-effects record, so
		// countdown beeps are not counted.
		App.waitFor(() -> !board.inPrematch && board.gameFrame > Board.PREMATCH_FRAME_LENGTH + 5);
		effects.clearPlayed();
		synchronized (GameLoop.gameLock) {
			App.setRows(board, "001022");
		}
		App.drag(game, board, 1, 2, 1, 3);
		App.waitFor(() -> board.score >= 3 * Board.EACH_BLOCK_CLEARED_SCORE);
		// With effects off, the swap that clears blocks plays no swap effect, and with music off
		// no track plays.
		assertFalse(effects.wasResourcePlayed(R.raw.swap));
		for (MediaPlayer track : music) {
			assertFalse(track.isPlaying());
		}
		
		// Music turned on in the settings plays the game's track when the game resumes.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("music_on", true).commit();
		controller.pause().resume();
		App.waitFor(() -> music[0].isPlaying());
	}
}
