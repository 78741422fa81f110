/*
 * Drives a one- or two-board block game at a fixed rate of 50 ticks per second. run() loops on its
 * own thread; each pass plays flagged sounds, resets boards that asked for it, ticks player 1 and,
 * in two-board modes, player 2, then updates music and sleeps out the rest of the period. The
 * start methods choose a mode under gameLock, which the tick body also holds: they seed each
 * board's gen, link enemy boards, clear frame, round and score counters, and pick AI or human
 * control. Static writers and readers write each board's controls per frame as "frame|flags" lines
 * and, in playback, feed them back as key presses.
 */
package com.vallenor.lowlyblocks.core;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;
import java.util.Scanner;

public class GameLoop implements Runnable {
	// display constants
	public static final int APP_WIDTH = 720;
	public final static int APP_EXTRA_HEIGHT = 60;
	/**
	 * Window height is twelve rows of Block.DIMENSION plus APP_EXTRA_HEIGHT; with a dimension of
	 * 50 that gives 600 + 60 = 660.
	 */
	public final static int APP_HEIGHT = (Block.DIMENSION*12)+APP_EXTRA_HEIGHT;
	public final static int APP_X_LOCATION = 200;
	public final static int APP_Y_LOCATION = 200;
	
	// game title and credits
	public final static String GAME_NAME = "Lowly Blocks";
	public final static String GAME_ABOUT_STRING = "Lowly Blocks was programmed by Sample Developer\n\nArtwork provided by Example Art Studio\nhttp://www.artstudio.example";
	
	/**
	 * The cast binds to 1e9 before the division, so this is the exact long 1,000,000,000 / 50 =
	 * 20,000,000 ns, the target length of one pass of run().
	 */
	public final static long PERIOD = (long) 1e9/50; //nanoseconds/ticks
	
	/**
	 * Held by every start method and by the reset-and-tick part of run(), so a mode switch never
	 * lands between the two boards' ticks of one pass.
	 */
	public static final Object gameLock = new Object();
	
	public static int cumulativePlayer1Hash = 0;
	public static int cumulativePlayer2Hash = 0;
	/**
	 * Source of the per-game seeds; every start method except startTutorial draws one or two longs
	 * from it.
	 */
	public static Random random = new Random();
			
	// testing state
	public static PrintWriter player1RecordWriter = null;
	public static PrintWriter player2RecordWriter = null;
	
	public static PrintWriter player1LogWriter = null;
	public static PrintWriter player2LogWriter = null;
	
	public static PrintWriter sendControlWriter = null;
	public static PrintWriter receiveControlWriter = null;
	
	public static Scanner player1RecordReader = null;
	public static Scanner player2RecordReader = null;
	
	/**
	 * Checked by the start methods: when true, each new game reopens the files through
	 * setupRecordingState and writes its seed as the first line. Only setupRecordingState sets it
	 * true.
	 */
	private static boolean recording = false;
	/**
	 * When true, run() appends one "frame|flags" line per ticked board per pass, even when that
	 * board's tick was skipped.
	 */
	public static boolean shouldRecordMoves = false;
	/**
	 * When true, run() adds keys read from the record files to each board's keyQueue before
	 * ticking; every start method sets it back to false.
	 */
	public static boolean playback = false;
	
	/**
	 * Written by setPaused and read by run() both at the top of a pass and again inside the lock.
	 */
	private boolean pause = false;
	private boolean killRequested = false;
	public boolean showPredicted = false;
	public boolean wantCopyPredicted = false;
	
	/**
	 * Thread of the latest run() call; an older loop compares itself against this and exits once
	 * it changes.
	 */
	private Thread currentThread = null;

	private LowlyBlocksSoundPlayer soundPlayer = null;

	public boolean gameStarted = false;

	/**
	 * 1 for single-board modes and 2 when player 2 is ticked too; run() only tests numBoards > 1.
	 */
	public int numBoards = 1;

	public void setSoundPlayer(LowlyBlocksSoundPlayer player) {
		this.soundPlayer = player;
	}
	
	public LowlyBlocksSoundPlayer getSoundPlayer() {
		return this.soundPlayer;
	}
	
	/**
	 * FileWriter opens without append, so every call truncates all six files. A game started while
	 * recording closes and overwrites the previous recording. Any open failure ends the process.
	 */
	public static void setupRecordingState() {
		try {
			// Closes writers from any earlier recording before FileWriter truncates the same files
			// again. It also clears recording and shouldRecordMoves, which is why both are set
			// again right after.
			tearDownRecordingState();
			recording = true;
			playback = false;
			shouldRecordMoves = true;
			player1RecordWriter = new PrintWriter(new FileWriter("player1Recording.txt"));
			player2RecordWriter = new PrintWriter(new FileWriter("player2Recording.txt"));
			player1LogWriter = new PrintWriter(new FileWriter("player1Log.txt"));
			player2LogWriter = new PrintWriter(new FileWriter("player2Log.txt"));
			sendControlWriter = new PrintWriter(new FileWriter("sendControls.txt"));
			receiveControlWriter = new PrintWriter(new FileWriter("receiveControls.txt"));
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(0);
		}
	}
	
	/**
	 * Clears both flags before closing, so the tick loop stops writing; the null checks cover a
	 * call made before any writer was opened. The playback readers are not touched.
	 */
	public static void tearDownRecordingState() {
		recording = false;
		shouldRecordMoves = false;
		if (player1RecordWriter != null) player1RecordWriter.close();
		if (player2RecordWriter != null) player2RecordWriter.close();
		if (player1LogWriter != null) player1LogWriter.close();
		if (player2LogWriter != null) player2LogWriter.close();
		if (sendControlWriter != null) sendControlWriter.close();
		if (receiveControlWriter != null) receiveControlWriter.close();
	}
	
	/**
	 * Sets the state for automatically playing both the left and right board's inputs from saved files
	 */
	public static void setupPlayBackState() {
		try {
			recording = false;
			playback = true;
			shouldRecordMoves = false;
			// Closing the previous Scanners first means repeated calls do not leave the old files
			// open. A missing file raises FileNotFoundException, an IOException, and the process
			// exits.
			if (player1RecordReader != null) player1RecordReader.close();
			if (player2RecordReader != null) player2RecordReader.close();
			player1RecordReader = new Scanner(new FileReader("player1Recording.txt"));
			player2RecordReader = new Scanner(new FileReader("player2Recording.txt"));
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(0);
		}
	}
	
	public void startGame() {
		this.gameStarted = true;
	}
	
	public void stopGame() {
		this.gameStarted = false;
	}
	
	public boolean isGameStarted() {
		return this.gameStarted;
	}
	
	/**
	 * The loop sees the flag only at its next check, so it can first finish the current pass and
	 * one sleep, up to 100 ms while paused.
	 */
	public void kill() {this.killRequested = true;}
	
	/**
	 * Follows the same reset sequence as the other one-board modes, but with a fixed seed and an
	 * optional link to itself as enemy.
	 */
	public void startTutorial(boolean versusSelf) {
		synchronized(GameLoop.gameLock) {
			// reset the fields
			this.stopGame();
			GameLoop.playback = false;
			this.numBoards = 1;

			// set the seed
			long seed = 29348;
			// A fixed seed, where the other modes draw one from random, so every tutorial seeds
			// gen with the same value.
			Boards.player1Board.gen.setSeed(seed);
			if(recording) {
				// Runs only when a recording is already active: the files are restarted, so this
				// seed becomes the first line of the new player 1 recording.
				setupRecordingState();
				player1RecordWriter.println(""+seed);
				player1RecordWriter.flush();
			}

			// tutorial vs self with garbage
			Boards.player1Board.enemyBoard = null;
			// When versusSelf is true, enemyBoard points at the board itself, as in versus-self mode.
			if(versusSelf) {
				Boards.player1Board.enemyBoard = Boards.player1Board;
			}
			
			// not time trial
			Boards.player1Board.timeTrial = false;

			// basic game setup
			Boards.player1Board.gameFrame = 0;
			// Player 2's counters are cleared even in one-board modes, because run() checks player
			// 2 for resets on every pass.
			Boards.player2Board.gameFrame = 0;
			Boards.player1Board.initControlHistory();
			Boards.player2Board.initControlHistory();
			Boards.player1Board.round = 0;
			Boards.player2Board.round = 0;
			Boards.player1Board.points = 0;
			Boards.player2Board.points = 0;
			Boards.player1Board.unsetAI();
			Boards.player2Board.unsetAI();

			// start the game
			this.showPredicted = false;
			this.startGame();
		}
	}
	
	public void startSinglePlayerEndless() {
		synchronized(GameLoop.gameLock) {
			this.stopGame();
			GameLoop.playback = false;
			this.numBoards = 1;
			
			long seed = GameLoop.random.nextLong();
			Boards.player1Board.gen.setSeed(seed);
			if(recording) {
				setupRecordingState();
				player1RecordWriter.println(""+seed);
				player1RecordWriter.flush();
			}
			
			// No enemy board here, unlike the versus-self and two-board modes.
			Boards.player1Board.enemyBoard = null;
			Boards.player1Board.timeTrial = false;
			
			Boards.player1Board.gameFrame = 0;
			Boards.player2Board.gameFrame = 0;
			Boards.player1Board.initControlHistory();
			Boards.player2Board.initControlHistory();
			Boards.player1Board.round = 0;
			Boards.player2Board.round = 0;
			Boards.player1Board.points = 0;
			Boards.player2Board.points = 0;
			Boards.player1Board.unsetAI();
			Boards.player2Board.unsetAI();
			
			this.showPredicted = false;
			this.startGame();
		}
	}
	
	public void startSinglePlayerTimeTrial() {
		synchronized(GameLoop.gameLock) {
			this.stopGame();
			GameLoop.playback = false;
			this.numBoards = 1;
			
			long seed = GameLoop.random.nextLong();
			Boards.player1Board.gen.setSeed(seed);
			if(recording) {
				setupRecordingState();
				player1RecordWriter.println(""+seed);
				player1RecordWriter.flush();
			}
			
			Boards.player1Board.enemyBoard = null;
			// The only start method that sets timeTrial to true; every other one sets it false.
			Boards.player1Board.timeTrial = true;
			
			Boards.player1Board.gameFrame = 0;
			Boards.player2Board.gameFrame = 0;
			Boards.player1Board.initControlHistory();
			Boards.player2Board.initControlHistory();
			Boards.player1Board.round = 0;
			Boards.player2Board.round = 0;
			Boards.player1Board.points = 0;
			Boards.player2Board.points = 0;
			Boards.player1Board.unsetAI();
			Boards.player2Board.unsetAI();
			
			this.showPredicted = false;
			this.startGame();
		}
	}
	
	public void startSinglePlayerVersusSelf() {
		synchronized(GameLoop.gameLock) {
			this.stopGame();
			GameLoop.playback = false;
			this.numBoards = 1;
			
			long seed = GameLoop.random.nextLong();
			Boards.player1Board.gen.setSeed(seed);
			if(recording) {
				setupRecordingState();
				player1RecordWriter.println(""+seed);
				player1RecordWriter.flush();
			}
			
			// The board is its own enemy, the same link that startTutorial(true) makes.
			Boards.player1Board.enemyBoard = Boards.player1Board;
			Boards.player1Board.timeTrial = false;
			
			Boards.player1Board.gameFrame = 0;
			Boards.player2Board.gameFrame = 0;
			Boards.player1Board.initControlHistory();
			Boards.player2Board.initControlHistory();
			Boards.player1Board.round = 0;
			Boards.player2Board.round = 0;
			Boards.player1Board.points = 0;
			Boards.player2Board.points = 0;
			Boards.player1Board.unsetAI();
			Boards.player2Board.unsetAI();
			
			this.showPredicted = false;
			this.startGame();
		}
	}
	
	public void startSinglePlayerVSAI() {
		synchronized(GameLoop.gameLock) {
			this.stopGame();
			GameLoop.playback = false;
			this.numBoards = 2;
			
			long seed = GameLoop.random.nextLong();
			// Only player 1's gen is seeded here, and that single seed is written to both record
			// files.
			Boards.player1Board.gen.setSeed(seed);
			if(recording) {
				setupRecordingState();
				player1RecordWriter.println(""+seed);
				player1RecordWriter.flush();
				player2RecordWriter.println(""+seed);
				player2RecordWriter.flush();
			}
			
			Boards.player1Board.enemyBoard = Boards.player2Board;
			Boards.player2Board.enemyBoard = Boards.player1Board;
			Boards.player1Board.timeTrial = false;
			
			Boards.player1Board.gameFrame = 0;
			Boards.player2Board.gameFrame = 0;
			Boards.player1Board.initControlHistory();
			Boards.player2Board.initControlHistory();
			Boards.player1Board.round = 0;
			Boards.player2Board.round = 0;
			Boards.player1Board.points = 0;
			Boards.player2Board.points = 0;
			Boards.player1Board.unsetAI();
			// Player 2 plays by AI while player 1 stays human; swapResetsSwapPressedTimer is false
			// for an AI player 2 and true in startMultiplayerBothHumans.
			Boards.player2Board.setUsingAI();
			Boards.player2Board.swapResetsSwapPressedTimer = false;
			
			this.showPredicted = false;
			this.startGame();
		}
	}
	
	public void startAIVsAI() {
		synchronized(GameLoop.gameLock) {
			this.stopGame();
			GameLoop.playback = false;
			this.numBoards = 2;
			
			// Each board gets its own seed, drawn in order player 1 then player 2, and each seed
			// goes to its own record file.
			long player1Seed = GameLoop.random.nextLong();
			Boards.player1Board.gen.setSeed(player1Seed);

			long player2Seed = GameLoop.random.nextLong();
			Boards.player2Board.gen.setSeed(player2Seed);

			if(GameLoop.recording) {
				GameLoop.setupRecordingState();
				player1RecordWriter.println(""+player1Seed);
				player1RecordWriter.flush();
				player2RecordWriter.println(""+player2Seed);
				player2RecordWriter.flush();
			}

			Boards.player1Board.enemyBoard = Boards.player2Board;
			Boards.player2Board.enemyBoard = Boards.player1Board;
			Boards.player1Board.timeTrial = false;
			
			Boards.player1Board.gameFrame = 0;
			Boards.player2Board.gameFrame = 0;
			Boards.player1Board.initControlHistory();
			Boards.player2Board.initControlHistory();
			Boards.player1Board.points = 0;
			Boards.player2Board.points = 0;
			Boards.player1Board.round = 0;
			Boards.player2Board.round = 0;
			Boards.player1Board.setUsingAI();
			Boards.player2Board.setUsingAI();
			Boards.player2Board.swapResetsSwapPressedTimer = false;
			
			this.showPredicted = false;
			this.startGame();
		}
	}
	
	public void startMultiplayerBothHumans() {
		synchronized(GameLoop.gameLock) {
			this.stopGame();
			GameLoop.playback = false;
			this.numBoards = 2;

			long player1Seed = GameLoop.random.nextLong();
			Boards.player1Board.gen.setSeed(player1Seed);

			long player2Seed = GameLoop.random.nextLong();
			Boards.player2Board.gen.setSeed(player2Seed);

			if(GameLoop.recording) {
				GameLoop.setupRecordingState();
				player1RecordWriter.println(""+player1Seed);
				player1RecordWriter.flush();
				player2RecordWriter.println(""+player2Seed);
				player2RecordWriter.flush();
			}
			
			Boards.player1Board.gameFrame = 0;
			Boards.player2Board.gameFrame = 0;
			Boards.player1Board.initControlHistory();
			Boards.player2Board.initControlHistory();
			Boards.player1Board.timeTrial = false;
			Boards.player1Board.points = 0;
			Boards.player2Board.points = 0;
			
			Boards.player1Board.enemyBoard = Boards.player2Board;
			Boards.player2Board.enemyBoard = Boards.player1Board;
			Boards.player1Board.round = 0;
			Boards.player2Board.round = 0;
			Boards.player1Board.unsetAI();
			Boards.player2Board.unsetAI();
			Boards.player2Board.swapResetsSwapPressedTimer = true;

			this.showPredicted = false;
			this.startGame();
		}
	}
	
	/**
	 * Takes effect at the next check in run(). While paused, the loop sleeps in 100 ms steps and
	 * neither ticks nor plays sounds.
	 */
	public void setPaused(boolean paused) {
		this.pause = paused;
	}
	
	/**
	 * The loop exits when kill() is called or when run() is entered on another thread, because
	 * that overwrites currentThread. killRequested is cleared on entry, so the same instance can be
	 * run again even while the thread it replaces has not yet exited.
	 */
	public void run() {
		this.currentThread = Thread.currentThread();
		this.killRequested = false;
		
		// Passed to every gameTick call; it is fixed at 1.
		int tickRate = 1;
		
		long beforeTime = System.nanoTime();
		long beforeTimeTest = System.currentTimeMillis();
		long gameTime = 0;
		while (!this.killRequested && this.currentThread == Thread.currentThread()) {
			
			if (this.pause) {
				try {
					Thread.sleep(100, 0);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					System.exit(0);
				}
				continue;
			}

			// No game started yet: poll every 20 ms, one PERIOD, until a start method sets
			// gameStarted.
			if(!this.isGameStarted()) {
				try {
					Thread.sleep(20, 0);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					System.exit(0);
				}
				continue;
			}

			// play every sound flagged since the last frame
			if (soundPlayer != null) {
				// soundFlags is walked in order and the position is the sound ID, so a set flag at
				// index 3 plays sound 3.
				int soundID = 0;
				for (boolean flag: Sound.soundFlags) {
					if (flag) {
						soundPlayer.playSound(soundID);
					}
					soundID++;
				}
			}
			// Flags are cleared even without a sound player, so sounds flagged while there is none
			// are dropped rather than played later.
			Sound.resetSoundFlags();

			long computationTime = System.nanoTime();

			synchronized(GameLoop.gameLock) {

				boolean resetBoards = false;
				// A reset asked for by either board resets both. Otherwise, outside the tutorial,
				// a dead board with requestResetIfGameOver set resets both once more than 100
				// frames have passed since frameOfDeath; for example, a death at frame 400
				// triggers at frame 501.
				if (Boards.player1Board.requestReset || Boards.player2Board.requestReset) resetBoards = true;
				else if (!Boards.player1Board.isTutorial()) {
					if (Boards.player1Board.playerDead && Boards.player1Board.requestResetIfGameOver && Boards.player1Board.gameFrame-Boards.player1Board.frameOfDeath > 100) {
						resetBoards = true;
					}
					if (Boards.player2Board.playerDead && Boards.player2Board.requestResetIfGameOver && Boards.player2Board.gameFrame-Boards.player2Board.frameOfDeath > 100) {
						resetBoards = true;
					}
				}

				if (resetBoards) Boards.player1Board.resetBoard();
				if (resetBoards) Boards.player2Board.resetBoard();
				// Separately, each board resets on its own once its gameFrame reaches
				// playerDeadResetTime. When recording, a log line with both boards' frames is
				// written first.
				if (Boards.player1Board.gameFrame >= Boards.player1Board.playerDeadResetTime) {

					if (recording) {
						player1LogWriter.println(""+Boards.player1Board.gameFrame+"|Resetting|enemyFrame:"+Boards.player2Board.gameFrame);
						player1LogWriter.flush();
					}

					Boards.player1Board.resetBoard();
				}
				if (Boards.player2Board.gameFrame >= Boards.player2Board.playerDeadResetTime) {

					if (recording) {
						player2LogWriter.println(""+Boards.player2Board.gameFrame+"|Resetting|enemyFrame:"+Boards.player1Board.gameFrame);
						player2LogWriter.flush();						
					}
					Boards.player2Board.resetBoard();
				}
				// Player 2's round is copied from player 1's on every pass, so both boards report
				// the same round.
				Boards.player2Board.round = Boards.player1Board.round;

				// Re-checked inside the lock because setPaused may have been called while this
				// pass waited for gameLock.
				if (!pause) {

					boolean shouldTick = true;

					// Playback reads one "frame|flags" line per board per pass and queues the
					// flagged keys before the tick. Any failure skips that board's tick for this
					// pass, including the seed line at the top of the file, a line without '|', or
					// end of file.
					if (playback) {
						try {
							String line = player1RecordReader.nextLine().trim();
							String[] tokens = line.split("\\|");
							int frameNumber = Integer.parseInt(tokens[0]);

							String commands = tokens[1];

							ControlInput recordInput = new ControlInput();
							recordInput.setFromFlags(commands);

							// Keys are added under the queue's own lock in a fixed order: left,
							// up, right, down, swap, raise.
							synchronized (Boards.player1Board.keyQueue) {
								if (recordInput.left) Boards.player1Board.keyQueue.add(Boards.player1Board.left);
								if (recordInput.up) Boards.player1Board.keyQueue.add(Boards.player1Board.up);
								if (recordInput.right) Boards.player1Board.keyQueue.add(Boards.player1Board.right);
								if (recordInput.down) Boards.player1Board.keyQueue.add(Boards.player1Board.down);
								if (recordInput.swap) Boards.player1Board.keyQueue.add(Boards.player1Board.swap);
								if (recordInput.raise) Boards.player1Board.keyQueue.add(Boards.player1Board.raise);
							}
						} catch (Exception e) {
							shouldTick = false;

						}
					}

					// fillBackBuffer runs only after a tick, so a skipped tick also leaves the
					// back buffer unchanged.
					if (shouldTick) {
						Boards.player1Board.gameTick(tickRate);
						Boards.player1Board.fillBackBuffer();
					}
					// Writes gameFrame - 1 with the current flags, in the same "frame|flags" form
					// that playback parses; for example, gameFrame 120 gives a line starting
					// "119|".
					if (shouldRecordMoves) {
						// record the move we made

						player1RecordWriter.println(""+(Boards.player1Board.gameFrame-1)+"|"+Boards.player1Board.currentControls.getFlags());
						player1RecordWriter.flush();
					}
					
					// Player 2 is ticked only in two-board modes, after player 1, and with the
					// same playback and recording rules.
					if (this.numBoards > 1) {
						// Reset for player 2, so a failed player 1 playback line does not also
						// skip player 2's tick.
						shouldTick = true;

						if (playback) {
							try {
								String line = player2RecordReader.nextLine().trim();
								String[] tokens = line.split("\\|");
								int frameNumber = Integer.parseInt(tokens[0]);

								String commands = tokens[1];

								ControlInput recordInput = new ControlInput();
								recordInput.setFromFlags(commands);

								synchronized (Boards.player2Board.keyQueue) {
									if (recordInput.left) Boards.player2Board.keyQueue.add(Boards.player2Board.left);
									if (recordInput.up) Boards.player2Board.keyQueue.add(Boards.player2Board.up);
									if (recordInput.right) Boards.player2Board.keyQueue.add(Boards.player2Board.right);
									if (recordInput.down) Boards.player2Board.keyQueue.add(Boards.player2Board.down);
									if (recordInput.swap) Boards.player2Board.keyQueue.add(Boards.player2Board.swap);
									if (recordInput.raise) Boards.player2Board.keyQueue.add(Boards.player2Board.raise);
								}
							} catch (Exception e) {
								shouldTick = false;
							}
						}


						if (shouldTick) {
							Boards.player2Board.gameTick(tickRate);
							Boards.player2Board.fillBackBuffer();
						}
						if (shouldRecordMoves) {
							player2RecordWriter.println(""+(Boards.player2Board.gameFrame-1)+"|"+Boards.player2Board.currentControls.getFlags());
							player2RecordWriter.flush();
						}
					}
				}
			}
			/////////////////////////////////////////////////////////////////////////////////////////////
			int normalMusic = Sound.getRegularMusicForBoard(Boards.player1Board);
			int dangerMusic = Sound.getDangerMusicForBoard(Boards.player1Board);

			// Music needs a sound player, as the sounds above do.
			if (soundPlayer != null) {
				// In puzzle mode the normal track is looped again on every pass and the danger
				// switch below is skipped.
				if (Boards.player1Board.isPuzzleMode()) {
					soundPlayer.loopMusic(normalMusic);
				} else {

					if (Boards.player1Board.isDangerMode() && !Boards.player1Board.inPrematch) {
						// The board's dangerMode flag records which track is playing, so tracks
						// change only on a transition rather than every pass. Both tracks are
						// stopped first so that only one loops.
						if (!Boards.player1Board.dangerMode) {
							Boards.player1Board.dangerMode = true;
							soundPlayer.stopMusic(normalMusic);
							soundPlayer.stopMusic(dangerMusic);
							soundPlayer.loopMusic(dangerMusic);
						}
					}
					else if (!Boards.player1Board.inPrematch) {
						if (Boards.player1Board.dangerMode) {

							Boards.player1Board.dangerMode = false;
							soundPlayer.stopMusic(normalMusic);
							soundPlayer.stopMusic(dangerMusic);
							soundPlayer.loopMusic(normalMusic);
						}
					}

					// During the prematch both tracks are stopped on each pass and dangerMode is
					// left as it was.
					if (Boards.player1Board.inPrematch) {
						soundPlayer.stopMusic(normalMusic);
						soundPlayer.stopMusic(dangerMusic);
					}
				}
			}

			long computationNanos = System.nanoTime() - computationTime;

			// make sure the frame rate isn't too fast
			long elapsedMillis = System.currentTimeMillis() - beforeTimeTest;
			// beforeTime was taken after the previous sleep, so timeDiff covers only this pass's
			// work.
			long timeDiff = System.nanoTime() - beforeTime;
			
			// Example: a pass that took 3,500,000 ns leaves 16,500,000 ns, which is split into 16
			// ms plus 500,000 ns for Thread.sleep.
			long sleepTimeNano =(GameLoop.PERIOD)-timeDiff;
			long sleepTimeMilli = 0; int sleepTimeNanoSub = 0;
			// A pass that overran the period still sleeps 2 ms rather than running straight on.
			if (sleepTimeNano <= 0) {
				sleepTimeMilli = 2;
				sleepTimeNanoSub = 0;
			} else {
				sleepTimeMilli = (sleepTimeNano / 1000000);
				sleepTimeNanoSub = (int) (sleepTimeNano - (sleepTimeMilli*1000000));
			}
			
			/////////////////////////////////////////////////////////////////////////////////////////
			
			long overslept = System.nanoTime();
			
			try {
				// When Other.fastForward is set the sleep is skipped, so passes run as fast as the
				// work allows.
				if (!Other.fastForward) Thread.sleep(sleepTimeMilli, sleepTimeNanoSub);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				System.exit(0);
			}

			// Taken after the sleep so that the next timeDiff leaves it out.
			beforeTime = System.nanoTime();
			beforeTimeTest = System.currentTimeMillis();
			
			gameTime++;
		}

	}
}
