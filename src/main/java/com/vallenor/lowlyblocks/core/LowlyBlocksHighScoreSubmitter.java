/*
 * Submits a score for one mode and board size; boardSize takes one of the six constants below.
 */
package com.vallenor.lowlyblocks.core;

public interface LowlyBlocksHighScoreSubmitter
{
	public static final int ENDLESS_BOARD_SIZE_MEDIUM		= 0;
	public static final int ENDLESS_BOARD_SIZE_SMALL		= 1;
	public static final int ENDLESS_BOARD_SIZE_LARGE		= 2;
	
	public static final int TIME_TRIAL_BOARD_SIZE_MEDIUM	= 3;
	public static final int TIME_TRIAL_BOARD_SIZE_SMALL		= 4;
	public static final int TIME_TRIAL_BOARD_SIZE_LARGE		= 5;
	
	public void submitScore(long score, int boardSize);
}
