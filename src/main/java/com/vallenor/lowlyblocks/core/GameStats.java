/*
 * Counts combos by block count and chains by multiplier over a game, then turns them into the text
 * rows of an end-of-game screen. addCombo and addChain increment fixed arrays offset by 4 and 2,
 * createStatDisplay reads them back through getNumCombos and getNumChains, and resetStats zeroes
 * them and the position between games. Rows are built in a back buffer and swapped in at the end,
 * so the list returned by getDisplayRows is only filled while it is the back buffer.
 */
package com.vallenor.lowlyblocks.core;

import java.util.ArrayList;

public class GameStats {
	
	public static final int MAX_CHAIN = 100;
	public static final int MAX_COMBO = 100;
	/**
	 * 99 chain slots cover multipliers 2 to 100; 97 combo slots cover 4 to 100 blocks.
	 */
	private static final int MAX_NUM_CHAIN = MAX_CHAIN-1;
	private static final int MAX_NUM_COMBO = MAX_COMBO-3;
	
	private int[] chainCounts = new int[MAX_NUM_CHAIN];			// Counter for each size of chain, indexed by multiplier-2
	private int[] comboCounts = new int[MAX_NUM_COMBO];
	
	private static final float STARTING_POSITION = -0.5F;
	/**
	 * Advanced by tickPosition and put back to -0.5 by resetStats.
	 */
	public float position = STARTING_POSITION;
	
	private ArrayList<String> displayRowsBackBuffer = new ArrayList<String>();
	private ArrayList<String> displayRows = new ArrayList<String>();
	
	public ArrayList<String> getDisplayRows() {
		return displayRows;
	}
	
	public GameStats() {
		
	}
	
	public void tickPosition() {
		// Adds about 0.005714 per call, so from -0.5 it reaches 0 after about 88 calls.
		this.position += 0.02857142857f/5F;
	}
	
	/**
	 * A null points drops the WINS rows; with showComboAndChainStats false, both count loops stop
	 * at once.
	 */
	public void createStatDisplay(long score, Integer points, boolean won, boolean showComboAndChainStats) {
		this.displayRowsBackBuffer.clear();
		
		// For a win with points 3, score 1200 and no stats, the rows are YOU WIN!, blank, WINS: 3,
		// blank, SCORE: 1200, blank, TAP SCREEN, TO PLAY AGAIN.
		this.displayRowsBackBuffer.add(won ? "YOU WIN!" : "YOU LOSE!");
		this.displayRowsBackBuffer.add("");
		if (points != null) {
			this.displayRowsBackBuffer.add("WINS: " + points);
			this.displayRowsBackBuffer.add("");
		}
		this.displayRowsBackBuffer.add("SCORE: " + score);
		this.displayRowsBackBuffer.add("");

		boolean hadCombo = false;
		// Only sizes with a nonzero count get a row, and each section's heading is added just
		// before its first row.
		for (int i=4; showComboAndChainStats && i<=MAX_COMBO; i++) {
			int num = this.getNumCombos(i);
			if (num > 0) {
				if (!hadCombo) this.displayRowsBackBuffer.add("COMBOS");
				hadCombo = true;
				this.displayRowsBackBuffer.add(""+i + ": " + num);
			}
		}
		boolean hadChain = false;
		for (int i=2; showComboAndChainStats && i<=MAX_CHAIN; i++) {
			int num = this.getNumChains(i);
			if (num > 0) {
				if (!hadChain) {
					// A blank row separates the chain section from a combo section above it.
					if (hadCombo) this.displayRowsBackBuffer.add("");
					this.displayRowsBackBuffer.add("CHAINS");
				}
				hadChain = true;
				this.displayRowsBackBuffer.add("x"+i + ": " + num);
			}
		}

		if (hadChain || hadCombo) {
			this.displayRowsBackBuffer.add("");
		}
		
		this.displayRowsBackBuffer.add("TAP SCREEN");
		this.displayRowsBackBuffer.add("TO PLAY AGAIN");
		
		// swap the display rows variables between the front buffer and the back buffer
		ArrayList<String> temp = displayRows;
		this.displayRows = this.displayRowsBackBuffer;
		this.displayRowsBackBuffer = temp;
	}
	
	public void addCombo(int numBlocks) {
		// The count is stored at numBlocks - 4, so a 4-block combo goes to index 0. Larger combos
		// than MAX_COMBO are counted as MAX_COMBO.
		if (numBlocks > MAX_COMBO) numBlocks = MAX_COMBO;
		this.comboCounts[numBlocks-4]++;
	}
	
	public void addChain(int multiplier) {
		// Multipliers of 99 or more are all counted as 98, at index 96.
		if (multiplier >= MAX_NUM_CHAIN) multiplier = MAX_NUM_CHAIN-1;
		this.chainCounts[multiplier-2]++;
	}
	
	public int getNumCombos(int numBlocks) {
		// Reads the numBlocks - 4 slot that addCombo fills; valid sizes are 4 to 100.
		return this.comboCounts[numBlocks-4];
	}
	
	public int getNumChains(int multiplier) {
		// Reads the multiplier - 2 slot; valid multipliers are 2 to 100.
		return this.chainCounts[multiplier-2];
	}
	
	public void resetStats() {
		// Counts are zeroed in place, so the arrays keep their sizes; the display rows are left as
		// they were.
		for (int i=0; i<MAX_NUM_CHAIN; i++) this.chainCounts[i] = 0;
		for (int i=0; i<MAX_NUM_COMBO; i++) this.comboCounts[i] = 0;

		this.position = STARTING_POSITION;
	}
	
	
	
}
