/*
 * A solution swap cell that may carry a board hash, which LevelLoader fills in from the solution
 * line.
 */
package com.vallenor.lowlyblocks.core;

public class PuzzleSolutionSwap extends Cell
{
	public String boardHashForSwap = null;
	
	public PuzzleSolutionSwap(int row, int col)
	{
		super(row, col);
		
	}

}
