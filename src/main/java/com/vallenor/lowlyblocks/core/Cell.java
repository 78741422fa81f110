/*
 * A mutable pair of row and column with public fields, naming a board position without a Block.
 */
package com.vallenor.lowlyblocks.core;

/**
 * A board position: row counts up from the incoming row 0, col from the left.
 */
public class Cell
{
	public int row;
	public int col;
	
	public Cell(int row, int col)
	{
		this.row = row;
		this.col = col;
	}
}
