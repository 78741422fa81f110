/*
 * Holds one puzzle as built by LevelLoader: its name, rows of block types with row 0 taken from
 * the last row line, description, allowed move count and solution swaps.
 */
package com.vallenor.lowlyblocks.core;

import java.util.ArrayList;

public class Level 
{
	public String name = null;
	public ArrayList<int[]> board = null;
	public ArrayList<PuzzleSolutionSwap> solution = null;
	public String description = null;
	public int numMoves;
	
	public Level(String name,
			ArrayList<int[]> board,
			String description,
			int numMoves,
			ArrayList<PuzzleSolutionSwap> solution)
	{
		this.name = name;
		this.board = board;
		this.description = description;
		this.numMoves = numMoves;
		this.solution = solution;
	}
	
	
}
