/*
 * Holds process-wide static game state: the shared GameLoop, the puzzle level lists and the one
 * thread that runs the loop. ensureResourcesLoaded starts a background loader and blocks its
 * caller until loadResources sets resourcesLoaded. loadResources builds saved data, then boards,
 * font, animations, levels and sounds, and gives the sound player to the game loop last.
 * ensureGameThreadRunning and ensureGameThreadIsNotRunning start and stop the loop thread.
 */
package com.vallenor.android.lowlyblocks;

import android.content.Context;
import android.graphics.Typeface;

import com.vallenor.lowlyblocks.core.Board;
import com.vallenor.lowlyblocks.core.Boards;
import com.vallenor.lowlyblocks.core.GameLoop;
import com.vallenor.lowlyblocks.core.Level;

import java.util.ArrayList;

public class Game {
	
	public static GameLoop gameLoop = new GameLoop();
	
	/**
	 * levelCategories and levelCategoryNames are parallel lists, so index i of one names the list
	 * at index i of the other; loadLevels adds to both in step.
	 */
	public static ArrayList<ArrayList<Level>> levelCategories = new ArrayList<ArrayList<Level>>(); 
	
	public static ArrayList<String> levelCategoryNames = new ArrayList<String>();

	public final static boolean SCORE_LOOP_ENABALED = true;
	
	private static void loadLevels(Context context) {
		levelCategories.add(AndroidLoadLevels.loadLevels(context, R.raw.easy_puzzle_levels, "Easy"));
		levelCategoryNames.add("Easy Puzzles");
		levelCategories.add(AndroidLoadLevels.loadLevels(context, R.raw.medium_puzzle_levels, "Medium"));
		levelCategoryNames.add("Medium Puzzles");
		levelCategories.add(AndroidLoadLevels.loadLevels(context, R.raw.hard_puzzle_levels, "Hard"));
		levelCategoryNames.add("Hard Puzzles");
		levelCategories.add(AndroidLoadLevels.loadLevels(context, R.raw.expert_puzzle_levels, "Expert"));
		levelCategoryNames.add("Expert Puzzles");
	}
	
	private static Thread gameThread = null;
	
	public static synchronized void ensureGameThreadRunning() {
		gameLoop.setPaused(false);
		// Unpausing comes before the null check, so a call while the thread already runs just
		// resumes the loop, and a second thread is never created while gameThread is set.
		if (gameThread == null) {
			gameThread = new Thread(gameLoop);
			gameThread.start();
		}
	}
	
	public static synchronized void ensureGameThreadIsNotRunning() {
		if (gameThread != null) {
			gameLoop.kill();
			// Clearing the reference lets a later ensureGameThreadRunning start a fresh thread on
			// the same gameLoop.
			gameThread = null;
			gameLoop.setPaused(true);
		}
	}

	//Resources are loaded on a separate thread; other threads
	//wait on resourcesLoaded.
	public static volatile boolean resourcesLoaded = false;
	public static volatile boolean loadingResources = false;
	
	public static void ensureResourcesLoaded(final Context context) {
		if (!resourcesLoaded) {
			if (!loadingResources) {
				new Thread() {
					@Override
					public void run() {
						loadResources(context);
					}
				}.start();
			}
			// Polls every 50 ms and ignores interrupts, so the caller blocks here even when
			// another thread started the load.
			while (!resourcesLoaded) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {}
			}
			return;
		}
	}
	
	//Loads resources only once; resourcesLoaded should be monitored by other threads
	public static synchronized void loadResources(Context context) {
		if (loadingResources || resourcesLoaded) {
			return;
		}
		// Set before any work so ensureResourcesLoaded callers arriving during loading wait
		// instead of starting another loader.
		loadingResources = true;

		AndroidLowlyBlocksSavedData.savedData = new AndroidLowlyBlocksSavedData(context);

		Board.CHAIN_NOTICE_Y_DISPLACEMENT_MULTIPLIER_BLOCK = 1.7f;
		// The boards must exist before setSavedData is called on both players.
		Boards.initBoards();
		
		Boards.player1Board.setSavedData(AndroidLowlyBlocksSavedData.savedData);
		Boards.player2Board.setSavedData(AndroidLowlyBlocksSavedData.savedData);
		
		try {
			TitleScreen.LOWLY_BLOCKS_FONT = Typeface.createFromAsset(context.getAssets(), "djhappeefont.ttf");
	
			LoadAnimations.loadAnimations(context, R.raw.animations);
			
			loadLevels(context);
			
			AndroidSoundPlayer androidSoundPlayer = new AndroidSoundPlayer(context);
			
			androidSoundPlayer.loadSounds();
			
			gameLoop.setSoundPlayer(androidSoundPlayer);
			
		} catch (Exception e) {
			throw new RuntimeException("Unable to load resources.", e);
		}
		// Set only after every step succeeds; volatile so polling threads see the change.
		resourcesLoaded = true;
	}
}
