/*
 * Models a garbage slab on the board and reveals it one cell at a time. clearNextBlock waits out a
 * start delay, then waits for any linked slab to finish, then fills clearedBlocks in row-major
 * order, choosing random colors only for the top row. transferBlocks then copies that top row onto
 * the board's cells, makes the slab one row shorter and resets its clearing state so the rest can
 * clear again later. framesLeftUntilBlockFalls adds up the remaining waits along the link chain.
 */
package com.vallenor.lowlyblocks.core;

import java.lang.reflect.Array;

public class GarbageBlock extends Block
{
	public static final int MIN_GARBAGE_START_CLEAR_DELAY = 30;
	public static final int MAX_GARBAGE_START_CLEAR_DELAY = 60;
	public static final int MIN_GARBAGE_CLEAR_DELAY = 4;
	public static final int MAX_GARBAGE_CLEAR_DELAY = 6;
	
	public static final int DONE_CLEARING_PAUSE_LENGTH = 20;
	
	/**
	 * Scratch array shared by every instance, with one flag per block type. clearNextBlock resets
	 * it before each pick, so any type read from a neighbour must be below 7.
	 */
	public static boolean[] getRandomBlockHelper = new boolean[7];
	
	/**
	 * Row-major cursor of the next cell to reveal; every cell before it in clearedBlocks already
	 * holds a value.
	 */
	int clearRow = 0;
	int clearCol = 0;
	
	/**
	 * Counts calls since the last reveal; a cell is revealed only once this has reached
	 * garbageClearDelay.
	 */
	int blockClearCounter = 0;
	
	/**
	 * Slab whose clearing must finish before this one starts revealing cells.
	 */
	public GarbageBlock garbageLink = null;
	public GarbageBlock garbageLinkEnd = null;
	
	public boolean garbageClearing = false;
	public boolean garbageCleared = false;
	public boolean transferred = false;
	
	public int garbageStartClearDelayCounter = 0;
	public int garbageClearDelay = MAX_GARBAGE_CLEAR_DELAY;
	public int garbageStartClearDelay = MAX_GARBAGE_START_CLEAR_DELAY;
	
	public int doneClearingPauseCounter = 0;
	
	public boolean isSeparator = false;
	
	public int blockWidth;
	public int blockHeight;
	
	/**
	 * One entry per cell of the slab, null until revealed; top-row cells get a color index and
	 * lower rows get -10.
	 */
	public Integer clearedBlocks[][];
	
	public int lastTransferFrame = 0;
	
	public GarbageBlock()
	{
		;
	}
	
	public GarbageBlock(int row, int col, int blockWidth, int blockHeight, int garbageClearDelay, int garbageStartClearDelay)
	{
		// Type -3 marks a garbage cell, which the check against the cell above in clearNextBlock
		// relies on.
		super(row, col, -3);
		
		this.garbageClearDelay = garbageClearDelay;
		this.garbageStartClearDelay = garbageStartClearDelay;
		
		this.blockWidth  = blockWidth;
		this.blockHeight = blockHeight;
		
		this.grounded	 = false;
		
		clearedBlocks = (Integer[][]) Array.newInstance(Integer.class, blockHeight, blockWidth);
		for (int i = 0; i < blockHeight; ++i)
		{
			clearedBlocks[i] = (Integer[]) Array.newInstance(Integer.class, blockWidth);
		}
		
	}
	
	public void advanceClearingPause()
	{
		++doneClearingPauseCounter;
	}
	
	public boolean isDoneClearingPause()
	{
		return (doneClearingPauseCounter >= DONE_CLEARING_PAUSE_LENGTH);
	}
	
	/**
	 * Sums this slab's remaining waits: the per-cell delay for each unrevealed cell, the unused
	 * start delay, the done-clearing pause and the linked slab's own total. Example: width 3,
	 * height 2 and the cursor at row 1, col 1 give 4 revealed and 2 left; with delay 5, the start
	 * delay used up and the pause counter at 0, that is 10 + 0 + 20 = 30, plus the link.
	 */
	public int framesLeftUntilBlockFalls()
	{
		int numClearedBlocks = (clearRow * blockWidth + clearCol);
		int blocksLeftToClear = blockWidth * blockHeight - numClearedBlocks;
		
		int framesLeftRecursive = garbageClearDelay * blocksLeftToClear +
				(garbageStartClearDelay - garbageStartClearDelayCounter);
		
		if (garbageLink != null) framesLeftRecursive += garbageLink.framesLeftUntilBlockFalls();
		
		framesLeftRecursive += (DONE_CLEARING_PAUSE_LENGTH - doneClearingPauseCounter);
		
		return framesLeftRecursive;
	}
	
	//return true if block was cleared, and false otherwise
	public boolean clearNextBlock(Board board)
	{
		int clearIndex;
		int newBlockType;
		
		// The checks run in this order: the start delay is used up first, even on a slab that is
		// already cleared, then the linked slab must be fully cleared, then the per-cell delay
		// must pass. Any wait returns false without revealing a cell.
		if (garbageStartClearDelayCounter < garbageStartClearDelay)
		{
			++garbageStartClearDelayCounter;
			return false;
		}
		
		if (garbageCleared)
		{
			return false;
		}
		
		if (garbageLink != null && !garbageLink.garbageCleared)
		{
			return false;
		}
		
		if (blockClearCounter < garbageClearDelay)
		{
			++blockClearCounter;
			return false;
		}
		
		blockClearCounter = 0;
		
		//rows below the top stay -10 until transferred
		newBlockType = -10;
		
		// Only the top row gets a real color. It is chosen to differ from its revealed left and
		// right neighbours, and from the cell above when that cell belongs to a garbage slab and
		// has a non-negative revealed type.
		if (clearRow == 0)
		{
			int numLegalBlocks = board.numBlockColors;
			for (int i = 0; i < getRandomBlockHelper.length; ++i)
			{
				getRandomBlockHelper[i] = true;
			}
			
			//figure out what blocks won't make a chain by clearing
			//check to the left
			if (clearCol > 0)
			{
				if (clearedBlocks[clearRow][clearCol - 1] != null)
				{
					int typeToRemove = clearedBlocks[clearRow][clearCol - 1];
					if (getRandomBlockHelper[typeToRemove])
					{
						getRandomBlockHelper[typeToRemove] = false;
						--numLegalBlocks;
					}
				}
			}
			
			//check to the right
			if (clearCol < clearedBlocks[0].length - 1)
			{
				if (clearedBlocks[clearRow][clearCol + 1] != null)
				{
					int typeToRemove = clearedBlocks[clearRow][clearCol + 1];
					if (getRandomBlockHelper[typeToRemove])
					{
						getRandomBlockHelper[typeToRemove] = false;
						--numLegalBlocks;
					}
				}
			}
			
			//check above (-3 marks a garbage block)
			if (board.board.get(row + clearRow - 1)[col + clearCol].type == -3)
			{
				GarbageBlock gb = board.board.get(row + clearRow - 1)[col + clearCol].gpParent;
				int hisCol = col + clearCol - gb.col;
				int hisRow = row + clearRow - gb.row - 1;
				
				if (gb.clearedBlocks[hisRow][hisCol] != null &&
						gb.clearedBlocks[hisRow][hisCol] >= 0)
				{
					int typeToRemove = gb.clearedBlocks[hisRow][hisCol];
					if (getRandomBlockHelper[typeToRemove])
					{
						getRandomBlockHelper[typeToRemove] = false;
						--numLegalBlocks;
					}
				}
			}
			
			// Picks among the remaining legal types by rank. Example: 5 colors with both left and
			// right set to 2 leave 4 legal types, 0, 1, 3 and 4; a draw of 3 walks past 0, 1 and 3
			// and lands on 4.
			clearIndex = board.getNextRandomInteger(numLegalBlocks);
			
			//translate to a block type
			int legalIndex = 0;
			for (int i = 0; i < board.numBlockColors; ++i)
			{
				if (getRandomBlockHelper[i])
				{
					if (legalIndex == clearIndex)
					{
						newBlockType = i;
						break;
					}
					else
					{
						++legalIndex;
					}
				}
			}
			
		}
		
		// Each reveal raises the garbage-clear sound flag.
		Sound.setSound(Sound.GARBAGE_CLEAR_SOUND);
		
		clearedBlocks[clearRow][clearCol] = newBlockType;
		
		// Moving past the last cell of the last row marks the slab cleared, which stops further
		// reveals.
		++clearCol;
		if (clearCol >= blockWidth)
		{
			clearCol = 0;
			++clearRow;
			if (clearRow >= blockHeight)
			{
				garbageCleared = true;
			}
		}
		
		return true;
		
	}
	
	/**
	 * Called once the slab is cleared. It writes the top row's revealed colors onto the board,
	 * then treats the rest of the slab as a new slab one row shorter that starts a row lower. It
	 * always returns false.
	 */
	public boolean transferBlocks(Board board, Chain chain2)
	{
		lastTransferFrame = board.gameFrame;
		
		//transfer garbage blocks
		for (int r = 0; r < blockHeight; ++r)
		{
			for (int c = 0; c < blockWidth; ++c)
			{
				if (r == 0)
				{
					board.board.get(row + r)[col + c].setType(clearedBlocks[r][c]);
					
					// Each new cell keeps this slab's chain when that chain exists and its
					// multiplier is at least chain2's; otherwise it takes chain2.
					if (chain != null && chain.multiplier >= chain2.multiplier)
					{
						board.board.get(row + r)[col + c].chain = chain;
					}
					else
					{
						board.board.get(row + r)[col + c].chain = chain2;
					}
					
					board.board.get(row + r)[col + c].haveNotFallenSinceCreatedByGarbage = true;
					// Queued so the board checks whether the newly colored cells form a match.
					board.checkTheseBlocksForClear.add(new Cell(row + r, col + c));
					
				}
				
				// Every row is emptied back to null, because the remaining rows will be revealed
				// again from the start.
				clearedBlocks[r][c] = null;
				
			}
		}
		
		// Shrinking by one row and moving down one row keeps the bottom edge in place while the
		// top row leaves the slab; y moves by one cell height to match.
		--blockHeight;
		++row;
		y += DIMENSION;
		hoverCount = 0;
		
		garbageLink = null;
		garbageLinkEnd = null;
		
		garbageClearing = false;
		garbageCleared = false;
		
		// The start delay restarts, so the shorter slab waits its full start delay again before
		// revealing.
		garbageStartClearDelayCounter = 0;
		
		doneClearingPauseCounter = 0;
		
		clearRow = 0;
		clearCol = 0;
		
		chain = null;
		
		return false;
	}
	
	public String toString()
	{
		return	"x: " + x +
				" | y: " + y +
				" | type: " + type +
				" | row: " + row +
				" | col: " + col +
				" | width: " + blockWidth +
				" | height: " + blockHeight +
				" garbageCleard: " + garbageCleared + 
				" garbageClearing: " + garbageClearing;
	}

}
