/*
 * Base for computer players, each tied at construction to the board it plays. setNextMove picks a
 * move, and the query methods describe that move as directions, a swap, a raise, or a touch swap
 * of the cell pair given by row and left column.
 */
package com.vallenor.lowlyblocks.core;

/**
 * A computer player. The board asks it for a move every frame it plays.
 */
public abstract class AI
{
	protected final Board board;
	
	public AI(Board board)
	{
		this.board = board;
	}
	
	public abstract void setNextMove();
	
	public abstract boolean shouldMoveUp();
	public abstract boolean shouldMoveDown();
	public abstract boolean shouldMoveLeft();
	public abstract boolean shouldMoveRight();
	public abstract boolean shouldSwap();
	public abstract boolean shouldRaise();
	
	public abstract boolean shouldTouchSwap();
	public abstract int getTouchSwapRow();
	public abstract int getTouchSwapLeftCol();
	
	public abstract void setDifficulty(int difficulty);
}
