/*
 * Tests the core Board without Android: swaps, falls, chains, combos, battle garbage, stack
 * raising and death, time trial, the AI, a tutorial and puzzles, plus GameLoop recording and
 * playback and the rewindable random generator. Boards come from endlessBoard, which runs past the
 * countdown and writes rows from row 1 upward as digit types, with '.' for empty. tick advances a
 * board one frame at a time, swapRight makes touch swaps, and row turns a board row back into that
 * digit form for assertions.
 */
package com.vallenor.lowlyblocks.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Plays boards the way GameLoop drives them: a gameTick and a fillBackBuffer per frame, with
 * touches queued as GameActivity queues them.
 */
public class BoardTest {
	
	/** An endless board past its countdown, rows 1 and up emptied and then filled from the bottom. */
	static Board endlessBoard(String... rowsFromBottom) {
		// A 6-wide, 12-high board. Row 0 is left as the countdown left it, rows 1 and up are
		// emptied, and rowsFromBottom[0] goes to row 1; a character '3' sets type 3.
		Board board = new Board(6, 12);
		tick(board, Board.PREMATCH_FRAME_LENGTH + 1);
		for (int r = 1; r < board.board.size(); r++) {
			for (Block cell : board.board.get(r)) {
				cell.setEmpty();
			}
		}
		for (int r = 0; r < rowsFromBottom.length; r++) {
			for (int c = 0; c < rowsFromBottom[r].length(); c++) {
				char ch = rowsFromBottom[r].charAt(c);
				if (ch != '.') {
					board.board.get(r + 1)[c].setType(ch - '0');
				}
			}
		}
		return board;
	}
	
	static void tick(Board board, int frames) {
		for (int i = 0; i < frames; i++) {
			board.gameTick(1);
			board.fillBackBuffer();
		}
	}
	
	/** Touches the block at (row, col) and drags it one column right. */
	static void swapRight(Board board, int row, int col) {
		// The select and the swap are both queued before the single tick that handles them, and
		// the touch is ended after that frame.
		board.enqueueTouchSelectBlock(row, col);
		board.enqueueTouchScreenSwap(row, col + 1);
		tick(board, 1);
		board.stopTouchSwapping();
	}
	
	static String row(Board board, int r) {
		StringBuilder sb = new StringBuilder();
		for (Block cell : board.board.get(r)) {
			// Empty cells print as '.' and others as their type, so cells of types 0, 0, empty and
			// 1 print as "00.1".
			sb.append(cell.isEmpty() ? "." : "" + cell.type);
		}
		return sb.toString();
	}
	
	@Test
	public void swapThatLinesUpThreeClearsThemAndScores() {
		Board board = endlessBoard("001022");
		swapRight(board, 1, 2);
		// Swapping columns 2 and 3 of "001022" gives "000122"; 100 frames later the three 0s are
		// gone, leaving "...122" and the score for three blocks.
		assertEquals("000122", row(board, 1));
		tick(board, 100);
		assertEquals("...122", row(board, 1));
		assertEquals(3 * Board.EACH_BLOCK_CLEARED_SCORE, board.score);
	}
	
	@Test
	public void swapIntoGapFallsAndUnsupportedBlocksFall() {
		Board board = endlessBoard("0.1", "2..");
		swapRight(board, 2, 0);
		// The 2 moves into column 1 of row 2, over the gap in row 1, and falls into it, so row 1
		// becomes "021...".
		assertEquals(".2....", row(board, 2));
		tick(board, 30);
		assertEquals("021...", row(board, 1));
		assertEquals("......", row(board, 2));
	}
	
	@Test
	public void aMatchMadeByFallingBlocksIsAChain() {
		Board board = endlessBoard("0010", "3114");
		swapRight(board, 1, 2);
		// The swap makes row 1 "0001", and its three 0s clear. The 3, 1 and 1 above them fall to
		// give "3111", whose three 1s clear as a chain of 2. The 4 then falls beside the 3,
		// leaving "3..4..", with six blocks and two chain bonuses scored.
		tick(board, 300);
		assertEquals("3..4..", row(board, 1));
		assertEquals(1, board.gameStats.getNumChains(2));
		assertEquals(6 * Board.EACH_BLOCK_CLEARED_SCORE + Board.CHAIN_SCORE * 2, board.score);
	}
	
	@Test
	public void clearingMoreThanThreeAtOnceIsACombo() {
		Board board = endlessBoard("0010", "..0.", "..0.");
		swapRight(board, 1, 2);
		// The swap puts a 0 in row 1, column 2, completing three across in row 1 and three up
		// column 2; the shared block makes a combo of 5.
		tick(board, 150);
		assertEquals(1, board.gameStats.getNumCombos(5));
		assertEquals(5 * Board.EACH_BLOCK_CLEARED_SCORE + Board.COMBO_SCORE * 4, board.score);
		assertEquals(0, board.gameStats.getNumChains(2));
		// A combo larger than the stats list is counted at the largest size.
		board.gameStats.addCombo(GameStats.MAX_COMBO + 1);
		assertEquals(1, board.gameStats.getNumCombos(GameStats.MAX_COMBO));
	}
	
	@Test
	public void inBattleAChainSendsGarbageAndAClearNextToGarbageBreaksIt() {
		Board board = endlessBoard("0010", "3114");
		Board enemy = endlessBoard("2343", "3434", "5.55");
		// Each board's enemyBoard points to the other, so a chain on one sends garbage to the
		// other; both boards are ticked in turn for up to 400 frames until garbage appears.
		board.enemyBoard = enemy;
		enemy.enemyBoard = board;
		swapRight(board, 1, 2);
		for (int i = 0; i < 400 && enemy.garbageBlocks.size() == 0; i++) {
			tick(board, 1);
			tick(enemy, 1);
		}
		assertEquals(1, enemy.garbageBlocks.size());
		GarbageBlock garbage = enemy.garbageBlocks.get(0);
		assertEquals(enemy.blockWidth, garbage.blockWidth);
		tick(enemy, 100);
		assertTrue(garbage.grounded);
		// The enemy holds three rows of blocks, so the full-width garbage settles on row 4, just
		// above them.
		assertEquals(4, garbage.row);
		
		// The swap turns row 3 from "5.55" into ".555", clearing three blocks directly under the
		// garbage, which must then be marked reapMe.
		swapRight(enemy, 3, 0);
		tick(enemy, 600);
		assertTrue(garbage.reapMe);
		for (int c = 0; c < enemy.blockWidth; c++) {
			// Every cell of row 3 must then hold a non-negative type or be empty.
			assertTrue(enemy.board.get(3)[c].type >= 0 || enemy.board.get(3)[c].isEmpty());
		}
	}
	
	@Test
	public void stackRaisesAndAFullBoardDies() {
		String[] rows = new String[10];
		for (int r = 0; r < rows.length; r++) {
			StringBuilder sb = new StringBuilder();
			for (int c = 0; c < 6; c++) {
				// Row r, column c gets (r + 2c) mod 5, so row 0 is "024130" and row 1 is "130241".
				// Cells next to each other in a row differ by 2 and cells in a column differ by 1,
				// so no three ever match.
				sb.append((r + 2 * c) % 5);
			}
			rows[r] = sb.toString();
		}
		Board board = endlessBoard(rows);
		final List<Long> submitted = new ArrayList<Long>();
		board.setHighScoreSubmitter(new LowlyBlocksHighScoreSubmitter() {
			public void submitScore(long score, int boardSize) {
				submitted.add(score);
			}
		});
		String bottom = row(board, 1);
		for (int i = 0; i < 100 && !board.stackRaisedCompletely; i++) {
			// board.raise is queued each frame, for at most 100 frames, until the stack has fully
			// risen; the old row 1 must then be row 2 and the board full.
			board.keyQueue.add(board.raise);
			tick(board, 1);
		}
		assertEquals(bottom, row(board, 2));
		assertFalse(board.isBoardNotFull());
		tick(board, 200);
		// Death on the full board must submit the score exactly once.
		assertTrue(board.playerDead);
		assertEquals(1, submitted.size());
	}
	
	/** Runs the loop on its own thread until done holds, for at most about five seconds. */
	static void runUntil(GameLoop loop, BooleanSupplier done) throws InterruptedException {
		Thread thread = new Thread(loop);
		thread.start();
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		// kill and then join make sure the thread has ended before done is checked a final time,
		// after at most 500 waits of 10 ms.
		loop.kill();
		thread.join();
		assertTrue(done.getAsBoolean());
	}
	
	@Test
	public void aRecordedTwoPlayerGamePlaysBackWithoutASoundPlayer() throws InterruptedException {
		Boards.initBoards();
		GameLoop loop = new GameLoop();
		try {
			GameLoop.setupRecordingState();
			loop.startMultiplayerBothHumans();
			// The first run records two human players until player two reaches frame 20, and
			// tearDownRecordingState then ends the recording. The same game is then played back
			// and must reach frame 10.
			runUntil(loop, () -> Boards.player2Board.gameFrame >= 20);
			GameLoop.tearDownRecordingState();
			
			loop.startMultiplayerBothHumans();
			GameLoop.setupPlayBackState();
			runUntil(loop, () -> Boards.player2Board.gameFrame >= 10);
		} finally {
			// Playback is switched off and the recording and log files are deleted from the
			// working directory even if a run fails.
			GameLoop.playback = false;
			for (String file : new String[] { "player1Recording.txt", "player2Recording.txt", "player1Log.txt", "player2Log.txt", "sendControls.txt", "receiveControls.txt" }) {
				new File(file).delete();
			}
		}
	}
	
	@Test
	public void rewoundDrawsReplayTheLatestOnesAfterTheHistoryWraps() {
		MyRandom gen = new MyRandom(true);
		int[] drawn = new int[MyRandom.CAPACITY + 2];
		for (int i = 0; i < drawn.length; i++) {
			drawn[i] = gen.nextInt(Integer.MAX_VALUE);
		}
		gen.rewound = 3;
		// Drawing CAPACITY + 2 values wraps the history. With rewound set to 3, the next three
		// draws must repeat the last three drawn, drawn[CAPACITY - 1] through drawn[CAPACITY + 1].
		for (int i = drawn.length - 3; i < drawn.length; i++) {
			assertEquals(drawn[i], gen.nextInt(Integer.MAX_VALUE));
		}
	}
	
	@Test
	public void timeTrialEndsAfterItsFrames() {
		Board board = new Board(6, 12);
		// timeTrial is set before resetBoard. Ticking to one frame short of TIME_TRIAL_FRAMES in
		// roundFrame leaves the board alive, and two more frames end it.
		board.timeTrial = true;
		board.resetBoard();
		board = endlessBoardFrom(board);
		tick(board, Board.TIME_TRIAL_FRAMES - board.roundFrame - 1);
		assertFalse(board.playerDead);
		tick(board, 2);
		assertTrue(board.playerDead);
	}
	
	/**
	 * Does the same as endlessBoard, but on a board already set up, and leaves rows 1 and up
	 * empty.
	 */
	static Board endlessBoardFrom(Board board) {
		tick(board, Board.PREMATCH_FRAME_LENGTH + 1);
		for (int r = 1; r < board.board.size(); r++) {
			for (Block cell : board.board.get(r)) {
				cell.setEmpty();
			}
		}
		return board;
	}
	
	@Test
	public void aiMakesClearsOnItsOwnBoard() {
		Board board = new Board(6, 12);
		board.setAI(new AIFast(board));
		board.ai.setDifficulty(5);
		tick(board, Board.PREMATCH_FRAME_LENGTH);
		boolean cleared = false;
		// At difficulty 5, the AI must clear blocks on its own within 3000 frames after the
		// countdown.
		for (int i = 0; i < 3000 && !cleared; i++) {
			tick(board, 1);
			cleared = board.clearBlockEvents.size() > 0;
		}
		assertTrue(cleared);
	}
	
	@Test
	public void basicTutorialPlaysItsScriptToTheEnd() {
		Board board = new Board(7, 12);
		final List<Integer> ended = new ArrayList<Integer>();
		board.setEndOfTutorialHandler(new LowlyBlocksEndOfTutorialHandler() {
			public void endOfTutorial(int tutorialIndex) {
				ended.add(tutorialIndex);
			}
		});
		board.setTutorial(true, 0);
		board.resetBoard();
		List<Tutorial.TutorialText> shown = new ArrayList<Tutorial.TutorialText>();
		// Runs up to 20000 frames until the end handler fires. Each distinct text is counted once,
		// and their number must equal section 0's text count, with no scripted swap left.
		for (int i = 0; i < 20000 && ended.isEmpty(); i++) {
			tick(board, 1);
			Tutorial.TutorialText text = Tutorial.getCurrentTutorialText();
			if (text != null && !shown.contains(text)) {
				shown.add(text);
			}
		}
		assertEquals(0, (int) ended.get(0));
		assertEquals(Tutorial.tutorialSections.get(0).text.size(), shown.size());
		assertEquals(null, Tutorial.getNextSwap());
		assertTrue(board.score > 0);
	}
	
	static ArrayList<Level> shippedLevels(String category) throws IOException {
		// The path is relative to the working directory, so the test expects to be run from the
		// project root.
		return LevelLoader.loadLevels(new BufferedReader(new FileReader("src/main/res/raw/" + category + "_puzzle_levels")), category);
	}
	
	@Test
	public void everyShippedPuzzleIsWonByItsOwnSolution() throws IOException {
		for (String category : new String[] { "easy", "medium", "hard", "expert" }) {
			ArrayList<Level> levels = shippedLevels(category);
			assertFalse(category, levels.isEmpty());
			for (Level level : levels) {
				// Each level must list as many solution moves as its move count.
				assertEquals(level.name, level.numMoves, level.solution.size());
				assertTrue(level.name, Board.verifyPuzzleSolution(level));
			}
		}
	}
	
	/** A puzzle board at the given level, keeping completion in a set. */
	static Board puzzleBoard(ArrayList<Level> levels, int index, final Set<String> completed) {
		Board board = new Board(7, 12);
		board.setSavedData(new LowlyBlocksSavedData() {
			public boolean isLevelCompleted(String levelName) { return completed.contains(levelName); }
			public void setLevelCompleted(String levelName, boolean isCompleted) { completed.add(levelName); }
			public void clearAllData() { completed.clear(); }
		});
		board.setPuzzleMode(levels);
		board.setPuzzleIndex(index);
		board.resetBoard();
		return board;
	}
	
	@Test
	public void aPuzzleIsWonByItsSolutionAndLostWhenAWrongSwapUsesItsMoves() throws IOException {
		ArrayList<Level> levels = shippedLevels("easy");
		Set<String> completed = new HashSet<String>();
		Cell move = levels.get(0).solution.get(0);
		
		Board board = puzzleBoard(levels, 0, completed);
		// Swaps one column right of the solution first; the solution's own swap after it must
		// leave the row unchanged. The board must then be lost, with no completion recorded.
		swapRight(board, move.row + 1, move.col + 1);
		String afterWrongSwap = row(board, move.row + 1);
		swapRight(board, move.row + 1, move.col);
		assertEquals(afterWrongSwap, row(board, move.row + 1));
		tick(board, 300);
		assertFalse(board.playerWon);
		assertTrue(board.playerDead);
		assertTrue(completed.isEmpty());
		
		board = puzzleBoard(levels, 0, completed);
		// A fresh board at the same level, played with the solution's first swap, is won and
		// records its completion.
		swapRight(board, move.row + 1, move.col);
		tick(board, 300);
		assertTrue(board.playerWon);
		assertTrue(completed.contains(levels.get(0).name));
	}
	
	@Test(expected = IllegalArgumentException.class)
	public void levelLoaderRejectsDuplicateIds() throws Exception {
		// Two levels share the line "^same", and loading them must throw IllegalArgumentException.
		String levels = "!one\n^same\n#1\nR1101\n&0,2\n!two\n^same\n#1\nR1101\n&0,2\n";
		LevelLoader.loadLevels(new BufferedReader(new StringReader(levels)), "Test");
	}
}
