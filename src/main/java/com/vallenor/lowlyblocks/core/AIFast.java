/*
 * Chooses moves for a computer-controlled player on a Board of colored blocks, acting only through
 * touch swaps of two adjacent cells in a row and through stack raises. On each AI move frame,
 * setNextMove first rebuilds board statistics with resetStats. The most important of these is
 * blocksThatCanMoveHere, a per-cell, per-color count of normal blocks that can be slid into that
 * cell along its row. If targets are already set, progressToTarget issues one swap toward the
 * first unmet target; otherwise a ladder of searchers (garbage drop chains, garbage clears, skill
 * chains, raises, leveling, horizontal and vertical clears) fills targetRows, targetCols and
 * targetColors. The caller reads the chosen action through shouldTouchSwap, getTouchSwapRow,
 * getTouchSwapLeftCol and shouldRaise.
 */
package com.vallenor.lowlyblocks.core;

import java.util.Random;

/**
 * Keeps its search state in arrays sized from the board in the constructor and refilled in place
 * on each move frame; every DIFFICULTY_TO_ table is indexed with the zero-based difficultyLevel,
 * which setDifficulty keeps between 0 and 6.
 */
public class AIFast extends AI {

	// Constants relating to difficulty of the AI
	private static final int MAX_DIFFICULTY = 7;
	// This is really just a cap for the array sizes
	private static final int MAX_NUM_SETUP_CHAINS = 5;
	/**
	 * Game frames between AI move frames: setNextMove acts only when board.gameFrame is a multiple
	 * of this value, so at index 2 it acts every 14th frame and at index 6 every 4th. The same
	 * value is subtracted from framesToMakeTargets and waitTillAllGarbageClearedExtra on each move
	 * frame.
	 */
	private static final int [] DIFFICULTY_TO_MOVE_DELAY = {40, 25, 14, 10, 8, 6, 4, 2};
	// A number that represents the row at which the stack raising will get prioritized
	// (in effect this is the minimum height that an AI will stack to prior to restabilizing and making combos)
	// (This number is multiplied by the board's height to determine a row -- left as a float to allow for fractional rows)
	private static final float [] DIFFICULTY_TO_RAISE_LEVEL = {.50f, .55f, .60f, .65f, .70f, .75f, .80f, .85f};
	// The tallest vertical clear the AI tries to make (3 = matches of three only)
	private static final int [] DIFFICULTY_TO_MAX_VERTICAL_CLEAR = {3, 4, 4, 5, 3, 3, 3};

	// Skill chains can be chosen (level 5 is the lowest level)
	private static final boolean [] DIFFICULTY_TO_USE_SKILL_CHAIN = 
													{false, false, false, false, true,  true,  true};
	// Setup chains (2 target clear chains) can be chosen (level 3 is the lowest level)
	private static final boolean [] DIFFICULTY_TO_USE_SETUP_CHAIN =                       
													{false, false, true,  true,  true,  true,  true};
	// Garbage drop chains can be chosen (and cleared in chains)
	private static final boolean [] DIFFICULTY_TO_USE_GARBAGE_CHAIN =
													{false, false, false, false, false, true,  true};
	// The level at which the AI should try to clear garbage
	private static final boolean [] DIFFICULTY_TO_CLEAR_GARBAGE =              
													{false, true,  true,  true,  true,  true,  true};
	// Probability that a vertical clear taller than three is attempted
	private static final float [] DIFFICULTY_TO_COMBO_PROB =
											       new float []{0.25f, 0.30f, 0.35f, 0.40f, 1.0f,  1.0f,  1.0f};
	// The min rows of blocks to keep before making clears
	// (this number is multiplied to the board's width to determine a number of blocks)
	private static final int [] DIFFICULTY_TO_MIN_ROWS_OF_BLOCKS =     
                                                    {   0,     0,     0,     0,    2,     3,     3};

    // ************************************************************************
    // ************************************************************************
    // *** AI state ***********************************************************
    // ************************************************************************
	private Board board = null;
	
	// Whenever the board is parsed, all of the below are recalculated/created
	// (these variables are essentially "stats" on the board)
	private int [][] rowToColorCounts = null;
	
	/**
	 * For each row and color, how many consecutive rows ending at this one contain a normal block
	 * of that color, counted up from row 1; row 0 is always 0. A color present in rows 1, 2 and 3
	 * but not 4 gives 1, 2, 3, 0.
	 */
	private int [][] rowToColorContiguousCounts = null;
	
	// What's the number of non empty blocks per row?
	// If empty, then index rowToNonEmptyBlockCounts[i] == 0
	// If not empty, then rowToNonEmptyBlockCounts[i] > 0
    private int [] rowToNonEmptyBlockCounts = null;
    /**
     * Per-row count of blocks in normal state; levelStack only works on rows where this is
     * nonzero, and the balance sum stops at the first row where it is zero.
     */
    private int [] rowToNormalBlockCounts = null;
    /**
     * Per-row count of blocks whose type is -3; the balance calculation takes these cells out of
     * the row's width.
     */
    private int [] rowToGarbageBlockCounts = null;
    
    // Needed for targeting
    private boolean [][] isTargetSatisfied = null;
    /**
     * Scratch grid for addChainToTargets: the wanted color of each targeted cell, -1 for
     * untargeted cells, rebuilt on every call.
     */
    private int [][] targetColorMatrix = null;
    
    // The row of the highest non-empty row
    private int highestNonEmptyRow = -1;
    /**
     * Normal blocks in rows 1 and up; compared against minBlocksToKeep to decide whether clearing
     * is allowed yet.
     */
    private int totalNormalBlocks = 0;
    // The higher the balance factor, the more saturated the stack is
    // (how many blocks high fills up vs. how many blocks high empty)
    private float balanceFactor = 1;

    // Keep track of how many frames to wait before trying a move
    // (if the AI moves multiple times true to a given frame, then the blocks won't have
    // a chance to fall/animate into the correct positions)
    private int waitFrames = 0;

    // Track if a chain is being built
    private boolean targetIsChain = false;
    /**
     * Rows the last block of a chain is expected to fall; progressToTarget turns it into
     * chainTargetDropCount * Block.DIMENSION / 10 frames (integer division) of extra wait plus
     * board.FALL_DELAY.
     */
    private int chainTargetDropCount = 0;
    /**
     * Garbage block whose cleared pieces the current drop-chain targets were built from;
     * setNextMove sets it back to null on each move frame that gets past the waits.
     */
    private GarbageBlock garbageBlockChainBlock = null;
    /**
     * How many of that garbage block's columns createGarbageDropChain examined; setNextMove
     * rebuilds the targets once the block's clearCol passes this value or its clearRow leaves 0.
     */
    private int garbageBlockChainColsChecked = 0;
    /**
     * The block's lastTransferFrame when the targets were made; setNextMove waits until the
     * block's current value differs from this snapshot.
     */
    private int garbageBlockChainBlockLastTransferFrame;

    // Track if we should wait for a garbage block to be cleared
    private boolean waitTillAllGarbageCleared = false;
    /**
     * Game frames still to wait after that transfer, reduced by the move delay on each move frame
     * until it is no longer positive.
     */
    private int waitTillAllGarbageClearedExtra = 0;

    // Controls the difficulty of the AI (stored zero-based; levels 1 to 7)
	private int difficultyLevel = 3;

	// Track how many frames should be taken to make targets
	private int framesToMakeTargets = Integer.MAX_VALUE;
	
	// Create data structures for exploring targeting a block
	private int [][][] blocksThatCanMoveHere = null;
	/**
	 * Per-color counts of normal blocks in the row segment resetStats is currently scanning, one
	 * entry per color index 0 to 6.
	 */
	int [] blocksThatCanMoveHereUtil = new int[7];
	
	// Create data structures for exploring rows/cols of board in a random order
	private int [] columnSearchOrder = null;
	/**
	 * Rows 1 to blockHeight - 1 in shuffled order; leaving out row 0 means row - 1 is always a
	 * valid index for the searches.
	 */
	private int [] rowSearchOrder = null;
	/**
	 * Per column, how many cleared blocks resetStats has passed since the last block that resets
	 * the count; each swappable block takes this value as its dropCount.
	 */
	private int [] columnDropCount = null;

	/**
	 * Largest tick among the board's clear events of type 0, recomputed by resetStats; used as the
	 * skill-chain deadline and as part of the wait after a finished chain.
	 */
	private int numFramesTillAllClearsOver;
	
	/**
	 * Used only by the two shuffles; combo rolls use Math.random instead.
	 */
	private Random random = new Random();
 
	// Variables for storing targets
	private boolean isTouchSwap;
	/**
	 * Row and left column of the adjacent pair to swap, as set by setTouchSwap; callers pass
	 * bestCol or bestCol - 1, so the pair always includes the block being moved.
	 */
	private int touchSwapRow;
	private int touchSwapLeftCol;
	
	/**
	 * True while the target arrays hold a plan; progressToTarget runs only while this is set.
	 */
	private boolean hasTargetsSet = false;
    /**
     * Number of leading entries in the three target arrays that are in use.
     */
    private int numTargets = 0;
    /**
     * Room for 15 targets, enough for a 5-block vertical clear plus the 3 entries
     * addChainToTargets appends.
     */
    private int [] targetRows = new int [3 * MAX_NUM_SETUP_CHAINS];
    private int [] targetCols = new int [3 * MAX_NUM_SETUP_CHAINS];
	private int [] targetColors = new int [3 * MAX_NUM_SETUP_CHAINS];
    
	/**
	 * Raise request for this frame, cleared by resetControls at the start of each setNextMove.
	 */
	private boolean shouldRaise = false;
	
	/**
	 * Indexed by column offset within a garbage block: the row a dropped piece would come to rest
	 * on top of, and the offset it came from; sorted as a pair so landRows descend.
	 */
	private int [] landRows;
	private int [] landCols; 
    // ************************************************************************
    // ************************************************************************
    // *** End of AI state ****************************************************
    // ************************************************************************

	public AIFast(Board board) {
		
		super(board);
		
		this.board = board;
		
		// Per-row arrays get blockHeight entries and per-column arrays get blockWidth entries, so
		// later loops use the board's dimensions as their bounds.
		columnDropCount = new int[board.blockWidth];
		
		rowToColorContiguousCounts = new int[board.blockHeight][];
		rowToNonEmptyBlockCounts = new int[board.blockHeight];
		rowToNormalBlockCounts = new int[board.blockHeight];
		rowToGarbageBlockCounts = new int [board.blockHeight];
		
		landRows = new int[board.blockWidth];
		landCols = new int[board.blockWidth];
		
		isTargetSatisfied = new boolean[board.blockHeight][];
		targetColorMatrix = new int[board.blockHeight][];
		for(int i = 0; i < board.blockHeight; i++) {
			isTargetSatisfied[i] = new boolean[board.blockWidth];
			targetColorMatrix[i] = new int[board.blockWidth];
		}
		
		// Create frequency arrays for each row
		this.rowToColorCounts = new int[board.blockHeight][];
		// One counter per color index 0 to 6 for each row.
		for(int r = 0; r < rowToColorCounts.length; r++){
			rowToColorCounts[r] = new int[7];
			rowToColorContiguousCounts[r] = new int[7];
		}
		
		// Create the move table
		blocksThatCanMoveHere = new int [board.blockHeight][][];
		for(int r = 0; r < board.blockHeight; r++) {
			blocksThatCanMoveHere[r] = new int[board.blockWidth][];
			for(int c = 0; c < board.blockWidth; c++) {
				// Indexed [row][col][color] and filled by resetStats.
				blocksThatCanMoveHere[r][c] = new int[7];
			}
		}
		
		// Create the randomized column/row search
		columnSearchOrder = new int[board.blockWidth];
		for(int c = 0; c < board.blockWidth; c++)
			columnSearchOrder[c] = c;
		// Shuffled here so the first search already starts in a random order.
		shuffleColumnSearch();
		
		rowSearchOrder = new int[board.blockHeight - 1];
		for(int r = 0; r < rowSearchOrder.length; r++)
			rowSearchOrder[r] = r + 1;
		shuffleRowSearch();
		
	}
	
	/**
	 * Swaps each position with a randomly chosen one, giving a different order on each call; the
	 * searches shuffle before scanning, so equally good targets are picked differently each time.
	 */
	private void shuffleColumnSearch() {
		
		for(int c = 0; c < board.blockWidth; c++) {
			int c2 = random.nextInt(board.blockWidth);
	        int temp = columnSearchOrder[c];
	        columnSearchOrder[c] = columnSearchOrder[c2];
	        columnSearchOrder[c2] = temp;
		}

	}
	
	private void shuffleRowSearch() {
		
		for(int r = 0; r < rowSearchOrder.length; r++) {
			int r2 = random.nextInt(rowSearchOrder.length);
	        int temp = rowSearchOrder[r];
	        rowSearchOrder[r] = rowSearchOrder[r2];
	        rowSearchOrder[r2] = temp;
		}

	}
	
	/**
	 * Drops the current plan; garbageBlockChainBlock and the garbage wait flags are left as they
	 * are, so callers reset those themselves.
	 */
	private void clearTargets() {

		this.hasTargetsSet = false;
		this.targetIsChain = false;
		this.framesToMakeTargets = Integer.MAX_VALUE;
		this.garbageBlockChainColsChecked = 0;
		
	}
	
	/**
	 * Runs once per game frame and decides at most one action. On move frames it checks, in order:
	 * garbage-chain retargeting, pending waits, progress on existing targets, then the ladder of
	 * new-target searches. Every branch that picks something returns at once, so earlier steps
	 * take priority.
	 */
	@Override
	public void setNextMove() {
		
		// Store delay once (there is no reason for this to
		// change mid move)
		int aiMoveDelay = DIFFICULTY_TO_MOVE_DELAY[difficultyLevel];
		
		// Reset controls
		this.resetControls();

		// Exits if it's not a move frame
		if(board.gameFrame % aiMoveDelay != 0) {
			// Skipped frames still drain waitFrames, so waits set in game frames elapse at one per
			// frame.
			if(waitFrames > 0)
				waitFrames--;
			return;
		}
		
		// If the garbage block being chained has cleared more columns than were
		// checked, rebuild the garbage drop chain targets
		if(hasTargetsSet && 
			garbageBlockChainBlock != null && 
			garbageBlockChainColsChecked < garbageBlockChainBlock.blockWidth &&
			(garbageBlockChainBlock.clearCol > garbageBlockChainColsChecked ||
			garbageBlockChainBlock.clearRow > 0)) {
			// Create a new targets
			clearTargets();
			// Statistics must be current before createGarbageDropChain reads blocksThatCanMoveHere
			// and the landing rows.
			resetStats();
			this.garbageBlockChainBlock = null;
			this.waitTillAllGarbageCleared = false;
			this.waitTillAllGarbageClearedExtra = 0;
			// If no new drop chain is found, no targets are set and the search resumes on a later
			// move frame.
			if(createGarbageDropChain()) {
				this.framesToMakeTargets = garbageBlockChainBlock.framesLeftUntilBlockFalls();
			}
			return;
		}
		
		// Wait a few move frames so all blocks can fall/animate into position
		if(waitFrames > 0) {
			waitFrames--;
			return;
		}
		
		// Relies on garbageBlockChainBlock being non-null whenever this flag is set;
		// progressToTarget sets the flag only inside its non-null branch. After the transfer, the
		// extra wait runs down by aiMoveDelay per move frame: 30 frames with a delay of 14 goes
		// 16, then 2, and proceeds on the third move frame at -12.
		if (waitTillAllGarbageCleared) {
			// Wait until the garbage block has transferred its blocks
			if (garbageBlockChainBlock.lastTransferFrame == garbageBlockChainBlockLastTransferFrame) {
				return;
			}
			waitTillAllGarbageClearedExtra -= aiMoveDelay;
			if (waitTillAllGarbageClearedExtra > 0) {
				return;
			}
		}
		// Reset garbage block chain targeting
		garbageBlockChainBlock = null;
		waitTillAllGarbageClearedExtra = 0;
		waitTillAllGarbageCleared = false;
		
		// Every target check and search below reads these freshly rebuilt statistics.
		resetStats();

		// Stack raised completely, so shift the targets up one row
		if(hasTargetsSet && board.stackRaisedCompletely) {
			// After a complete raise the target rows are moved up one to follow the stack.
			for(int i = 0; i < numTargets; i++) {
				targetRows[i]++;
			}
		}
		
		// If targets have been set, check if we have arrived at
		// the point when the targets should have been satisfied
		if(hasTargetsSet) {
			// framesToMakeTargets is a deadline counted in game frames, so each move frame takes
			// aiMoveDelay off it; Integer.MAX_VALUE means there is none.
			if(framesToMakeTargets > 0 && progressToTarget()) {
				// progressToTarget returns true only when it set a swap. On false (targets met,
				// unreachable or placeholder) or when the deadline has passed, the plan is
				// dropped. This call returns in either case, so new targets are searched for on a
				// later move frame.
				framesToMakeTargets -= aiMoveDelay;
			} else {
				this.hasTargetsSet = false;
				this.targetIsChain = false;
				this.framesToMakeTargets = Integer.MAX_VALUE;
				this.garbageBlockChainColsChecked = 0;
			}
			return;
		}

		// If no targets have been set, choose a new one...
		boolean canRaiseStack = board.isBoardNotFull();
		
		// See if we need to reach mininum row of blocks
		int minBlocksToKeep = DIFFICULTY_TO_MIN_ROWS_OF_BLOCKS[difficultyLevel] * board.blockWidth;

		// Garbage clearing needs to get done...
		if(DIFFICULTY_TO_CLEAR_GARBAGE[difficultyLevel] &&
			board.garbageBlocks.size() > 0)
		{
			// With garbage chains enabled, the drop-chain search runs first. Otherwise, or if it
			// finds nothing, targets are placed to clear blocks next to grounded garbage, with no
			// deadline.
			if(DIFFICULTY_TO_USE_GARBAGE_CHAIN[difficultyLevel] && createGarbageDropChain()) {
				this.framesToMakeTargets = garbageBlockChainBlock.framesLeftUntilBlockFalls();
				return;
			} else if(setTargetsForGarbageBlockClear()) {
				this.framesToMakeTargets = Integer.MAX_VALUE;
				return;
			}
		}
		
		// See if high level skills can be activated
		if(totalNormalBlocks > minBlocksToKeep &&
		   DIFFICULTY_TO_USE_SKILL_CHAIN[difficultyLevel] && createSkillChainTargets())
		{
			// The deadline is the frame count until the clears already running end, since these
			// targets are built around blocks that fall when those clears finish.
			this.framesToMakeTargets = numFramesTillAllClearsOver;
			return;
		}
		
		//Raise scenario
		if(highestNonEmptyRow != -1 && highestNonEmptyRow < DIFFICULTY_TO_RAISE_LEVEL[difficultyLevel] * board.blockHeight - 1 && canRaiseStack) {
			shouldRaise = true;
			return;
		}
		
		//Reduce balance factor
		if(balanceFactor < 0.85 && levelStack()) {
			return;
		}
		
		// Search for reasonably suitable targets for a horizontal clear (setup chains accounted for 
		// if they are enabled for the current skill level)
		boolean horizontalChecked = false;
		// horizontalChecked keeps the same horizontal search from running again after the
		// verticals.
		if(totalNormalBlocks > minBlocksToKeep && DIFFICULTY_TO_MAX_VERTICAL_CLEAR[difficultyLevel] <= 3) {
			horizontalChecked = true;
			if(setTargetsForHorizontalClear()) {
				// With setup chains enabled, three more targets are appended and the first three
				// entries are swapped with the last three. progressToTarget works on the first
				// unmet target in list order, so the appended pieces are built first.
				if(DIFFICULTY_TO_USE_SETUP_CHAIN[difficultyLevel] && addChainToTargets()) {
					turnSkillChainToSetupChain();
				}
				this.framesToMakeTargets = Integer.MAX_VALUE;
				return;
			}
		}
		
		// Search for reasonably suitable targets for a vertical clear (setup chains accounted for
		// if they are enabled for the current skill level)
		if(totalNormalBlocks > minBlocksToKeep) {
			// Example at index 3 (max 5, probability 0.40): height 5 is tried with chance 0.40,
			// then 4 with chance 0.40, then 3 unconditionally; the first height that yields
			// targets wins.
			for(int v = DIFFICULTY_TO_MAX_VERTICAL_CLEAR[difficultyLevel]; v >= 3; v--) {

				if(v == 3 || DIFFICULTY_TO_COMBO_PROB[difficultyLevel] > Math.random()) {
					if(setTargetsForVerticalClear(v)) {
						if(DIFFICULTY_TO_USE_SETUP_CHAIN[difficultyLevel] && addChainToTargets()) {
							turnSkillChainToSetupChain();
						}
						this.framesToMakeTargets = Integer.MAX_VALUE;
						return;
					}
				}
			}
		}
		
		// Search for reasonably suitable targets for a "safe" horizontal clear which will destabilize the stack
		if(totalNormalBlocks > minBlocksToKeep && !horizontalChecked) {
			if(setTargetsForHorizontalClear()) {
				if(DIFFICULTY_TO_USE_SETUP_CHAIN[difficultyLevel] && addChainToTargets()) {
					turnSkillChainToSetupChain();
				}
				this.framesToMakeTargets = Integer.MAX_VALUE;
				return;
			}
		}
		
		// Stack stable scenario
		//Level stack scenario
		if(levelStack()) {
			return;
		}
		
		// If stack can be raised, raise
		if(canRaiseStack) {
			// Raising is chosen here over the clears below, which ignore minBlocksToKeep.
			shouldRaise = true;
			return;
		}

		// The stack can't be raised, so make a safe horizontal move
		if(setTargetsForHorizontalClear()) {
			// These last two searches skip the minBlocksToKeep check because the stack cannot be
			// raised; if both fail, no control is set this move frame.
			this.framesToMakeTargets = Integer.MAX_VALUE;
			return;
		}

		// Take the easy route...
		if(setTargetsForVerticalClear(3)) {
			this.framesToMakeTargets = Integer.MAX_VALUE;
			return;
		}
	}
	
	// This will turn a skill chain into a setup chain.
	// The first three targets are swapped with the last three, so the chain
	// added last gets built first.
	private void turnSkillChainToSetupChain() {
		
		for(int i = 0; i < 3; i++) {
		
			int tempRow = targetRows[i];
			int tempCol = targetCols[i];
			int tempColor = targetColors[i];
			
			targetRows[i] = targetRows[numTargets - 1 - i];
			targetCols[i] = targetCols[numTargets - 1 - i];
			targetColors[i] = targetColors[numTargets - 1 - i];
			
			targetRows[numTargets - 1 - i] = tempRow;
			targetCols[numTargets - 1 - i] = tempCol;
			targetColors[numTargets - 1 - i] = tempColor;
		
		}
		
	}

	/**
	 * Fills two-deep gaps. Scanning from the top row down to row 2, it takes the first row that
	 * has normal blocks but is not full, and looks for a column where this cell and the one below
	 * are empty. It picks the nearest normal block in that row reachable through an unbroken run
	 * of swappable cells and swaps it one step toward the gap. Example: a gap at column 3 with the
	 * nearest block at column 5 gives setTouchSwap(row, 4), moving the block to column 4. Returns
	 * after the first swap; later move frames repeat the search.
	 */
	private boolean levelStack() {
		
		for(int row = board.blockHeight - 1; row >= 2; row--) {

			if(rowToNormalBlockCounts[row] != 0 &&
			   rowToNonEmptyBlockCounts[row] < board.blockWidth) {

				for(int col = 0; col < board.blockWidth; col++) {
					
					// row - 1 is the cell beneath; stopping the row loop at 2 keeps it at row 1 or
					// above.
					if(board.board.get(row - 1)[col].isEmpty() &&
					   board.board.get(row    )[col].isEmpty())
					{
						int bestCol = -1;
						int bestDist = Integer.MAX_VALUE;
						// The scan stops at the first non-swappable cell, so blocks behind it are
						// never chosen.
						for(int c = col - 1; c >= 0 && board.board.get(row)[c].isSwappable(); c--) {
							if(board.board.get(row)[c].isNormalState()) {
								int dist = Math.abs(c - col);
								if(dist < bestDist) {
									bestDist = dist;
									bestCol = c;
								}
							}
						}
						for(int c = col + 1; c < board.blockWidth && board.board.get(row)[c].isSwappable(); c++) {
							if(board.board.get(row)[c].isNormalState()) {
								int dist = Math.abs(c - col);
								if(dist < bestDist) {
									bestDist = dist;
									bestCol = c;
								}
							}
						}
						
				    	// A block left of the gap uses its own column as the left of the pair and
				    	// moves right; a block to the right uses the column before it and moves
				    	// left.
				    	if(bestCol != -1) {
				    		if(bestCol < col)
				    			setTouchSwap(row, bestCol);
				    		else
				    			setTouchSwap(row, bestCol - 1);
				    		return true;
				    	}
					}

				}
				
			}
			
		}
		
		return false;
		
	}
	
	/**
	 * Returns true only when it has set a touch swap. It marks targets already holding their color
	 * in isTargetSatisfied, so those blocks are not pulled away. It then works on the first unmet
	 * target in list order, looking along that target's row in both directions for the nearest
	 * block of the wanted color, and swaps it one step closer. Returns false when that target
	 * cannot be reached, and also when every target is met, after setting the wait that lets the
	 * resulting clears and falls play out.
	 */
	private boolean progressToTarget() {
		
		boolean [] isTargetSatisfiedRow;
		// Cleared over the whole board because marks from the previous call may sit on cells that
		// are no longer targets.
		for(int row = 0; row < board.blockHeight; row++) {
			isTargetSatisfiedRow = isTargetSatisfied[row];
			for(int col = 0; col < board.blockWidth; col++) {
				isTargetSatisfiedRow[col] = false;
			}
		}
		
		int numSatisfied = 0;
		for (int i = 0; i < numTargets; i++) {
			
			// See if this target is satisfied yet
			int targetRow = targetRows[i];
			int targetCol = targetCols[i];
			
			if (board.board.get(targetRow)[targetCol].type == targetColors[i]) {
				isTargetSatisfied[targetRow][targetCol] = true;
				numSatisfied++;
			}
		}
		
		// Only the first unmet target is handled; each path through the loop body returns on it.
		if (numSatisfied < numTargets) {
			for(int i = 0; i < numTargets; i++) {
				
				int targetRow = targetRows[i];
				int targetCol = targetCols[i];
				
				if (isTargetSatisfied[targetRow][targetCol]) {
					continue;
				}
				
				// A target color of -1 is met only by the cell's type matching; no block is moved
				// for it, so reaching it unmet ends the plan.
				if(targetColors[i] == -1) {
					return false;
				}
				
				// The table count is a quick filter meaning at least one block of the color can
				// slide to this cell along its row; the cell itself must also be swappable.
				if(blocksThatCanMoveHere[targetRow][targetCol][targetColors[i]] >= 1 &&
				   board.board.get(targetRow)[targetCol].isSwappable()) {
			
					boolean found = false;
					int bestCol = -1;
					int bestDist = Integer.MAX_VALUE;
					// Scanning stops at a non-swappable cell or, above row 1, at a cell with an
					// empty cell beneath it, so the path only crosses cells with something below.
					// Blocks already sitting on met targets are passed over as sources.
					for(int moveCol = targetCol - 1; moveCol >= 0; moveCol--) {
						Block b = board.board.get(targetRow)[moveCol];
						if(!b.isSwappable() ||
							(targetRow > 1 && board.board.get(targetRow - 1)[moveCol].isEmpty()) )
						{
							break;
						} else {
							if(!isTargetSatisfied[targetRow][moveCol] && b.type == targetColors[i]) {
								found = true;
								int dist = Math.abs(moveCol - targetCol);
								if(dist < bestDist) {
									bestDist = dist;
									bestCol = moveCol;
								}
							}
						}
					}
					for(int moveCol = targetCol + 1; moveCol < board.blockWidth; moveCol++) {
						Block b = board.board.get(targetRow)[moveCol];
						if(!b.isSwappable() ||
							(targetRow > 1 && board.board.get(targetRow - 1)[moveCol].isEmpty()) )
						{
							break;
						} else {
							if(!isTargetSatisfied[targetRow][moveCol] && b.type == targetColors[i]) {
								found = true;
								int dist = Math.abs(moveCol - targetCol);
								if(dist < bestDist) {
									bestDist = dist;
									bestCol = moveCol;
								}
							}
						}
					}
					if(!found)
						return false;
					
					// Swapping two blocks of the same color changes nothing, so when the neighbour
					// toward the target already has that color, the pair one column nearer is
					// swapped instead. Example with target column 5: a block at 7 whose neighbour
					// at 6 matches gives setTouchSwap(row, 5), swapping 5 and 6; otherwise
					// setTouchSwap(row, 6) moves it from 7 to 6.
					if(bestCol < targetCol) {
						if(board.board.get(targetRow)[bestCol + 1].type == targetColors[i])
							setTouchSwap(targetRow, bestCol + 1); 
						else
							setTouchSwap(targetRow, bestCol);
					} else {
						if(board.board.get(targetRow)[bestCol - 1].type == targetColors[i])
							setTouchSwap(targetRow, bestCol - 2);
						else
							setTouchSwap(targetRow, bestCol - 1);
					}
					
					return true;
				} else {
					return false;
				}
			}
			
			return false;
		} else {
			// All targets are satisfied, so wait for the resulting clears and drops
			if(garbageBlockChainBlock != null)
			{
				if (garbageBlockChainBlock.reapMe)
					waitFrames = 0;
				else
					waitFrames = 0;
				// This wait is counted down in setNextMove only after the garbage block's next
				// transfer; the drop term adds Block.DIMENSION / 10 frames per row, using integer
				// division.
				waitTillAllGarbageClearedExtra = (chainTargetDropCount * Block.DIMENSION) / 10 + board.FALL_DELAY;
				waitTillAllGarbageCleared = true;
			} else if(targetIsChain) {
				// A chain waits for the running clears to finish, then for its block to fall
				// chainTargetDropCount rows, then board.FALL_DELAY. Returning false makes
				// setNextMove drop the completed plan.
				waitFrames = numFramesTillAllClearsOver + (chainTargetDropCount * Block.DIMENSION) / 10 + board.FALL_DELAY;
			} else {
				waitFrames = 0;
			}
			return false;
		}
	}

	/**
	 * Plans around garbage that is clearing or cleared. Each column whose clearedBlocks[0] entry
	 * is 0 or more has a piece of that color index. For each, it finds where the piece would come
	 * to rest and tries to stack two blocks of that color beneath it, so the piece makes a
	 * vertical three when it lands. Failing that for every column, it tries two blocks beside the
	 * landing cell for a horizontal three. On the first plan found it records the garbage block,
	 * its lastTransferFrame, the fall distance and the deadline, then returns true.
	 */
	private boolean createGarbageDropChain() {
		
		int sizeUtil = board.garbageBlocks.size();
		GarbageBlock [] backingGarbageBlockArray = board.garbageBlocks.getBackingArray();
		for(int i = 0; i < sizeUtil; i++) {
		
			GarbageBlock gb = backingGarbageBlockArray[i];
			if(gb.reapMe)
				continue;
			
			// Skip blocks near the floor or above the board
			if(gb.row <= 1 || gb.row >= board.blockHeight) {
				continue;
			}

			if(gb.garbageClearing || gb.garbageCleared)
			{
				int columnEnd = gb.blockWidth;
				// While clearRow is 0 only the first clearCol columns are considered;
				// garbageBlockChainColsChecked records the count so setNextMove can replan when
				// clearCol grows.
				if (gb.clearRow == 0) {
					columnEnd = gb.clearCol;
				}

				garbageBlockChainColsChecked = columnEnd;
				int r,c,color,cIndex;
				for(cIndex = 0; cIndex < columnEnd; cIndex++) {
					if (gb.clearedBlocks[0][cIndex].intValue() >= 0) {
						c = gb.col + cIndex;

						// Walks down from gb.row - 1 to the first non-empty cell; if the column is
						// empty down to row 1, r ends at 0. Example: gb.row 10 with the first
						// block below at row 5 gives a landRows entry of 5.
						for(r = gb.row - 1; r >= 1; r--) {
							if(!board.board.get(r)[c].isEmpty()) {
								break;
							}
						}
						this.landRows[cIndex] = r;
						this.landCols[cIndex] = cIndex;
					}
				}

				// Sort so the highest landRows come first
				for(int x = 0; x < columnEnd; x++) {
					for(int y = 1; y < columnEnd - x; y++) {
						if (this.landRows[y] > this.landRows[y-1])
						{
							int temp = this.landRows[y];
							this.landRows[y] = this.landRows[y-1];
							this.landRows[y-1] = temp;

							temp = this.landCols[y];
							this.landCols[y] = this.landCols[y-1];
							this.landCols[y-1] = temp;
						}
					}
				}

				for(cIndex = 0; cIndex < columnEnd; cIndex++) {
					if (gb.clearedBlocks[0][landCols[cIndex]].intValue() >= 0) {
						c = gb.col + landCols[cIndex];
						color = gb.clearedBlocks[0][landCols[cIndex]];

						int landRow = this.landRows[cIndex];

						// Skip landing spots at the floor or on blocks that can't be swapped
						if(landRow <= 1 || !board.board.get(landRow)[c].isSwappable()) {
							continue;
						}

						// Look for a 1 floor-dropped-double on the board
						if(landRow < gb.row - 1 &&
								blocksThatCanMoveHere[landRow + 1][c][color] > 0 &&
								blocksThatCanMoveHere[landRow    ][c][color] > 0) {

							targetRows[0] = landRow + 1;
							targetCols[0] = c;
							targetColors[0] = color;

							targetRows[1] = landRow;
							targetCols[1] = c;
							targetColors[1] = color;

							this.numTargets = 2;
							this.hasTargetsSet = true;

							this.garbageBlockChainBlock = gb;
							this.garbageBlockChainBlockLastTransferFrame = gb.lastTransferFrame;
							this.framesToMakeTargets = gb.framesLeftUntilBlockFalls();
							this.chainTargetDropCount = (gb.row - landRow - 2);

							return true;
						}

						// Look for a 2 floor-dropped-double on the board
						if(blocksThatCanMoveHere[landRow - 1][c][color] > 0 &&
								blocksThatCanMoveHere[landRow    ][c][color] > 0) {

							targetRows[0] = landRow - 1;
							targetCols[0] = c;
							targetColors[0] = color;

							targetRows[1] = landRow;
							targetCols[1] = c;
							targetColors[1] = color;

							this.numTargets = 2;
							this.hasTargetsSet = true;

							this.garbageBlockChainBlock = gb;
							this.garbageBlockChainBlockLastTransferFrame = gb.lastTransferFrame;
							this.framesToMakeTargets = gb.framesLeftUntilBlockFalls();
							this.chainTargetDropCount = (gb.row - landRow - 1);

							return true;
						}
					}
				}

				// Single drops match
				for(cIndex = 0; cIndex < columnEnd; cIndex++) {
					if (gb.clearedBlocks[0][landCols[cIndex]].intValue() >= 0) {
						c = gb.col + landCols[cIndex];
						color = gb.clearedBlocks[0][landCols[cIndex]];

						int landRow = landRows[cIndex];

						// Only consider spots the dropped block can land on
						if(board.board.get(landRow)[c].isLandable()) {

							// Look for two 1 floor-dropped-doubles to the left of the dropped block
							if(		c > 1 &&
									blocksThatCanMoveHere[landRow + 1][c - 1][color] > 1 &&
									blocksThatCanMoveHere[landRow + 1][c - 2][color] > 1) {

								targetRows[0] = landRow + 1;
								targetCols[0] = c - 1;
								targetColors[0] = color;

								targetRows[1] = landRow + 1;
								targetCols[1] = c - 2;
								targetColors[1] = color;

								targetRows[2] = landRow + 1;
								targetCols[2] = c;
								targetColors[2] = -1;

								this.numTargets = 3;
								this.hasTargetsSet = true;

								this.garbageBlockChainBlock = gb;
								this.garbageBlockChainBlockLastTransferFrame = gb.lastTransferFrame;
								this.framesToMakeTargets = gb.framesLeftUntilBlockFalls();
								this.chainTargetDropCount = (gb.row - landRow - 1);

								return true;
							}

							// Look for 1 floor-dropped-doubles on both sides of the dropped block
							if(		c > 0 &&
									c < board.blockWidth - 1 &&
									blocksThatCanMoveHere[landRow + 1][c - 1][color] > 1 &&
									blocksThatCanMoveHere[landRow + 1][c + 1][color] > 1) {

								targetRows[0] = landRow + 1;
								targetCols[0] = c - 1;
								targetColors[0] = color;

								targetRows[1] = landRow + 1;
								targetCols[1] = c + 1;
								targetColors[1] = color;

								targetRows[2] = landRow + 1;
								targetCols[2] = c;
								targetColors[2] = -1;

								this.numTargets = 3;
								this.hasTargetsSet = true;

								this.garbageBlockChainBlock = gb;
								this.garbageBlockChainBlockLastTransferFrame = gb.lastTransferFrame;
								this.framesToMakeTargets = gb.framesLeftUntilBlockFalls();
								this.chainTargetDropCount = (gb.row - landRow - 1);

								return true;
							}

							// Look for two 1 floor-dropped-doubles to the right of the dropped block
							if(		c < board.blockWidth - 2 &&
									blocksThatCanMoveHere[landRow + 1][c + 1][color] > 1 &&
									blocksThatCanMoveHere[landRow + 1][c + 2][color] > 1) {

								targetRows[0] = landRow + 1;
								targetCols[0] = c + 1;
								targetColors[0] = color;

								targetRows[1] = landRow + 1;
								targetCols[1] = c + 2;
								targetColors[1] = color;

								targetRows[2] = landRow + 1;
								targetCols[2] = c;
								targetColors[2] = -1;

								this.numTargets = 3;
								this.hasTargetsSet = true;

								this.garbageBlockChainBlock = gb;
								this.garbageBlockChainBlockLastTransferFrame = gb.lastTransferFrame;
								this.framesToMakeTargets = gb.framesLeftUntilBlockFalls();
								this.chainTargetDropCount = (gb.row - landRow - 1);

								return true;
							}
						}
					}
				}
			}
		}

		return false;
	
	}
	
	/*
		Walks the board and creates "chain targets": a set of blocks that should be moved into place so that,
		once all blocks are in their proper place, the cascading drops clear them.
	*/
	private boolean createSkillChainTargets() {
		
		// Relies on whoLandsHere from resetStats: for a cell, the lowest swappable block that will
		// fall into it once the cleared blocks beneath vanish. Each pattern places blocks of one
		// color around that landing cell so the faller completes a three when it arrives. The
		// faller's own color comes from a target at dropRow, which is its current row or an empty
		// cell above it. Patterns are tried per cell in the order written, and the first match
		// returns.
		for(int row = 0; row < board.blockHeight; row++) {
		
			for(int col = 0; col < board.blockWidth; col++) {
				
				Block block = board.board.get(row)[col];
				// Cells nothing will fall into are skipped, as are those whose faller row is past
				// the board.
				if(block.whoLandsHere == null || block.whoLandsHere.row >= board.blockHeight)
					continue;
				
				
				if(row > 2) {
					// (a) (b) (1) (2(3))
					for(int color = 0; color < 7; color++) {
						
						// The lower block at row - 2 must have dropCount 0, so it is not itself
						// falling.
						if(blocksThatCanMoveHere[row - 1][col][color] > 0 &&
						   blocksThatCanMoveHere[row - 2][col][color] > 0 &&
						   board.board.get(row - 2)[col].dropCount == 0) {
							
							int dropRow = block.whoLandsHere.row;
							
							boolean chain = false;
							if(blocksThatCanMoveHere[dropRow][col][color] > 0) {
								chain = true;
							}
							// If the faller's row cannot take the color but is empty, the search
							// climbs through empty cells above for a row that can, and dropRow
							// stays at that row for the third target.
							if(!chain && board.board.get(dropRow)[col].isEmpty()) {
								for(dropRow++; dropRow < board.blockHeight && board.board.get(dropRow)[col].isEmpty(); dropRow++) {
									if(blocksThatCanMoveHere[dropRow][col][color] > 0) {
										chain = true; break;
									}
								}
							}
							
							if(chain) {
							
								targetRows[0] = row - 1;
								targetCols[0] = col;
								targetColors[0] = color;
	
								targetRows[1] = row - 2;
								targetCols[1] = col;
								targetColors[1] = color;

								targetRows[2] = dropRow;
								targetCols[2] = col;
								targetColors[2] = color;
								
								numTargets = 3;
								hasTargetsSet = true;
								targetIsChain = true;
								// Only used to size the wait once the targets are met.
								this.chainTargetDropCount = board.board.get(dropRow)[col].dropCount;
								
								return true;
							}
						}
					}
				}
				
				// Horizontal variant: two blocks of the color in this row at col - 1 and col - 2,
				// neither falling, each cell needing more than one candidate.
				if(col > 1) {
					// (2(3)) (1) (a) (b)
					for(int color = 0; color < 7; color++) {
						
						if(blocksThatCanMoveHere[row][col - 1][color] > 1 &&
						   blocksThatCanMoveHere[row][col - 2][color] > 1 &&
						   board.board.get(row)[col - 1].dropCount == 0 &&
						   board.board.get(row)[col - 2].dropCount == 0) {
							
							int dropRow = block.whoLandsHere.row;
							
							boolean chain = false;
							if(blocksThatCanMoveHere[dropRow][col][color] > 0) {
								chain = true;
							}
							if(!chain && board.board.get(dropRow)[col].isEmpty()) {
								for(dropRow++; dropRow < board.blockHeight && board.board.get(dropRow)[col].isEmpty(); dropRow++) {
									if(blocksThatCanMoveHere[dropRow][col][color] > 0) {
										chain = true; break;
									}
								}
							}
							
							if(chain) {
							
								targetRows[0] = row;
								targetCols[0] = col - 1;
								targetColors[0] = color;
								
								targetRows[1] = row;
								targetCols[1] = col - 2;
								targetColors[1] = color;

								targetRows[2] = dropRow;
								targetCols[2] = col;
								targetColors[2] = color;
								
								numTargets = 3;
								hasTargetsSet = true;
								targetIsChain = true;
								this.chainTargetDropCount = board.board.get(dropRow)[col].dropCount;
								
								return true;
							}
							
						}
						
					}
				}
				
				// One block of the color at row - 1, and two more at the faller's row and the row
				// above it, all in this column.
				if(row > 1 && block.whoLandsHere.row < board.blockHeight - 1) {
					// (a) (b) (1) (2(3))
					//     (b)
					
					for(int color = 0; color < 7; color++) {

						if(blocksThatCanMoveHere[row - 1][col][color] > 0 &&
						   blocksThatCanMoveHere[block.whoLandsHere.row][col][color] > 0 &&
						   board.board.get(row - 1)[col].dropCount == 0 &&
						   blocksThatCanMoveHere[block.whoLandsHere.row + 1][col][color] > 0) {
							
							targetRows[0] = row - 1;
							targetCols[0] = col;
							targetColors[0] = color;

							targetRows[1] = block.whoLandsHere.row + 1;
							targetCols[1] = col;
							targetColors[1] = color;
							
							targetRows[2] = block.whoLandsHere.row;
							targetCols[2] = col;
							targetColors[2] = color;
							
							numTargets = 3;
							hasTargetsSet = true;
							targetIsChain = true;
							this.chainTargetDropCount = block.whoLandsHere.dropCount;
							
							return true;
						}
					}
				}
				
				// Two fallers side by side, this cell's and the one landing in col - 1, both take
				// the color, and a still block of that color at col + 1 in this row completes the
				// line.
				if(col > 0 && col < board.blockWidth - 1) {
					// (a) (b) (2) (1 3) (4) (5)
					
					Block block2 = board.board.get(row)[col - 1];
					
					for(int color = 0; color < 7; color++) {
 
						if(block2.whoLandsHere != null &&
						   blocksThatCanMoveHere[block2.whoLandsHere.row][col - 1][color] > 1 &&
						   blocksThatCanMoveHere[block.whoLandsHere.row ][col    ][color] > 1 &&
						   board.board.get(row)[col + 1].dropCount == 0 &&
						   blocksThatCanMoveHere[row][col + 1][color] > 0) {
							
							targetRows[0] = row;
							targetCols[0] = col + 1;
							targetColors[0] = color;
	
							targetRows[1] = block.whoLandsHere.row;
							targetCols[1] = col;
							targetColors[1] = color;
							
							targetRows[2] = block2.whoLandsHere.row;
							targetCols[2] = col - 1;
							targetColors[2] = color;
							
							numTargets = 3;
							hasTargetsSet = true;
							targetIsChain = true;
							this.chainTargetDropCount = Math.max(block.whoLandsHere.dropCount, block2.whoLandsHere.dropCount);
							
							return true;
						}
					}
				}
				
				// Same idea with the still block at col - 2.
				if(col > 1) {
					// (a) (b) (2) (1 3) (5) (4)
					
					Block block2 = board.board.get(row)[col - 1];
					
					for(int color = 0; color < 7; color++) {
 
						if(block2.whoLandsHere != null &&
						   blocksThatCanMoveHere[block2.whoLandsHere.row][col - 1][color] > 1 &&
						   blocksThatCanMoveHere[block.whoLandsHere.row ][col    ][color] > 1 &&
						   board.board.get(row)[col - 2].dropCount == 0 &&
						   blocksThatCanMoveHere[row][col - 2][color] > 0) {
							
							targetRows[0] = row;
							targetCols[0] = col - 2;
							targetColors[0] = color;
	
							targetRows[2] = block.whoLandsHere.row;
							targetCols[2] = col;
							targetColors[1] = color;
							
							targetRows[1] = block2.whoLandsHere.row;
							targetCols[1] = col - 1;
							targetColors[2] = color;
							
							numTargets = 3;
							hasTargetsSet = true;
							targetIsChain = true;
							this.chainTargetDropCount = Math.max(block.whoLandsHere.dropCount, block2.whoLandsHere.dropCount);
							
							return true;
						}
					}
				}
				
				// Mirror of the col - 1, col - 2 variant, using col + 1 and col + 2.
				if(col < board.blockWidth - 2) {
					// (2(3)) (1) (a) (b)
					for(int color = 0; color < 7; color++) {
						
						if(blocksThatCanMoveHere[row][col + 1][color] > 1 &&
						   blocksThatCanMoveHere[row][col + 2][color] > 1 &&
						   board.board.get(row)[col + 1].dropCount == 0 &&
						   board.board.get(row)[col + 2].dropCount == 0) {
							
							int dropRow = block.whoLandsHere.row;
							
							boolean chain = false;
							if(blocksThatCanMoveHere[dropRow][col][color] > 0) {
								chain = true;
							}
							if(!chain && board.board.get(dropRow)[col].isEmpty()) {
								for(dropRow++; dropRow < board.blockHeight && board.board.get(dropRow)[col].isEmpty(); dropRow++) {
									if(blocksThatCanMoveHere[dropRow][col][color] > 0) {
										chain = true; break;
									}
								}
							}
							
							if(chain) {
							
								targetRows[0] = row;
								targetCols[0] = col + 1;
								targetColors[0] = color;
								
								targetRows[1] = row;
								targetCols[1] = col + 2;
								targetColors[1] = color;

								targetRows[2] = dropRow;
								targetCols[2] = col;
								targetColors[2] = color;
								
								numTargets = 3;
								hasTargetsSet = true;
								targetIsChain = true;
								this.chainTargetDropCount = board.board.get(dropRow)[col].dropCount;
								
								return true;
							}
							
						}
						
					}
				}

				// Blocks of the color on both sides of the landing cell, at col - 1 and col + 1,
				// neither falling.
				if(col > 1 && col < board.blockWidth - 1) {
					// (a) (b) (1) (2 (3)) (4) (5)
					for(int color = 0; color < 7; color++) {
						
						if(blocksThatCanMoveHere[row][col - 1][color] > 0 &&
						   blocksThatCanMoveHere[row][col + 1][color] > 0 &&
						   board.board.get(row)[col - 1].dropCount == 0 &&
						   board.board.get(row)[col + 1].dropCount == 0) {
							
							int dropRow = block.whoLandsHere.row;
							
							boolean chain = false;
							if(blocksThatCanMoveHere[dropRow][col][color] > 0) {
								chain = true;
							}
							if(!chain && board.board.get(dropRow)[col].isEmpty()) {
								for(dropRow++; dropRow < board.blockHeight && board.board.get(dropRow)[col].isEmpty(); dropRow++) {
									if(blocksThatCanMoveHere[dropRow][col][color] > 0) {
										chain = true; break;
									}
								}
							}
							
							if(chain) {
							
								targetRows[0] = row;
								targetCols[0] = col - 1;
								targetColors[0] = color;
								
								targetRows[1] = row;
								targetCols[1] = col + 1;
								targetColors[1] = color;

								targetRows[2] = dropRow;
								targetCols[2] = col;
								targetColors[2] = color;
								
								numTargets = 3;
								hasTargetsSet = true;
								targetIsChain = true;
								this.chainTargetDropCount = board.board.get(dropRow)[col].dropCount;
								
								return true;
							}
							
						}
						
					}
				}
				
			}
		}
		
		return false;
	
	}
	
	// Takes whatever target is currently set and finds the next logical step along the skill path
	private boolean addChainToTargets() {
		
		// Every cell starts at -1 so that only cells named in the target list read as targeted.
		for(int row = 0; row < board.blockHeight; row++) {
			for(int col = 0; col < board.blockWidth; col++) {
				targetColorMatrix[row][col] = -1;
			}
		}
		
		for(int i = 0; i < numTargets; i++) {
			targetColorMatrix[targetRows[i]][targetCols[i]] = targetColors[i];
		}

		for(int i = 0; i < numTargets; i++) {

			int botR,topR,c,color;
			
			topR = targetRows[i];
			c = targetCols[i];
			// topR ends at the first row above the target whose cell is not targeted; the check
			// below skips columns targeted up to the top of the board.
			for(; topR < board.blockHeight && targetColorMatrix[topR][c] >= 0; topR++) {}
			
			if(topR >= board.blockHeight || targetColorMatrix[topR][c] >= 0)
				continue;
			
			for(botR = targetRows[i]; topR > 1 && targetColorMatrix[botR][c] >= 0; botR--) {}
			
			if(botR > 1 && targetColorMatrix[botR][c] >= 0) {
				
				// (a) (b) (1) (2(3))
				for(color = 0; color < 7; color++) {

					// The color must differ from the targeted colors at topR - 1 and botR + 1 and
					// must be movable into topR, botR and botR - 1.
					if(targetColorMatrix[topR - 1][c] != color &&
					   targetColorMatrix[botR + 1][c] != color &&
					   blocksThatCanMoveHere[topR    ][c][color] > 0 &&
					   blocksThatCanMoveHere[botR    ][c][color] > 0 &&
					   blocksThatCanMoveHere[botR - 1][c][color] > 0)
					{
						
						targetRows[numTargets] = botR;
						targetCols[numTargets] = c;
						targetColors[numTargets] = color;
						numTargets++;
						
						targetRows[numTargets] = botR - 1;
						targetCols[numTargets] = c;
						targetColors[numTargets] = color;
						numTargets++;
						
						targetRows[numTargets] = topR;
						targetCols[numTargets] = c;
						targetColors[numTargets] = color;
						numTargets++;
						
						this.targetIsChain = true;
						
						// Taken from topR's block, which the wait uses once the targets are met.
						this.chainTargetDropCount = board.board.get(topR)[c].dropCount;
						return true;
						
					}
					
				}
			}
			
			// Second shape uses topR + 1 instead of botR - 1, so it needs topR below the last row.
			if(botR > 0 && topR < board.blockHeight - 1) {
			
				// (a) (b) (1) (2(3))
				for(color = 0; color < 7; color++) {

					if(targetColorMatrix[topR - 1][c] != color &&
					   targetColorMatrix[botR + 1][c] != color &&
					   blocksThatCanMoveHere[topR    ][c][color] > 0 &&
					   blocksThatCanMoveHere[botR    ][c][color] > 0 &&
					   blocksThatCanMoveHere[topR + 1][c][color] > 0)
					{
						
						targetRows[numTargets] = botR;
						targetCols[numTargets] = c;
						targetColors[numTargets] = color;
						numTargets++;
						
						targetRows[numTargets] = topR + 1;
						targetCols[numTargets] = c;
						targetColors[numTargets] = color;
						numTargets++;
						
						targetRows[numTargets] = topR;
						targetCols[numTargets] = c;
						targetColors[numTargets] = color;
						numTargets++;
						
						this.targetIsChain = true;
						
						this.chainTargetDropCount = board.board.get(topR)[c].dropCount;
						return true;
						
					}
					
				}
			}
			
		}
		
		return false;
		
	}
	
	/**
	 * Looks for numClearBlocks consecutive rows in column col that include row, where each row has
	 * at least one block of color able to slide into that column. It tries the highest window
	 * first. Example with row 4, 3 blocks and 12 rows: windows 4-6, then 3-5, then 2-4. The search
	 * stops once a window would reach below row 1.
	 */
	private boolean setTargetsForVerticalClearTouching(int row, int col, int color, int numClearBlocks) {
		
		for(int topRowOfClear = Math.min(row + numClearBlocks - 1, board.blockHeight - 1); topRowOfClear >= row; topRowOfClear--) {
			
			int botRowOfClear = topRowOfClear - numClearBlocks + 1;
			if(botRowOfClear < 1) {
				break;
			}
		
			// Check for a vertical clear
			boolean clear = true;
			// Every row of the window needs its own source, because a touch swap moves blocks only
			// within a row.
			for(int r2 = topRowOfClear; r2 >= botRowOfClear; r2--) {
				if(blocksThatCanMoveHere[r2][col][color] <= 0) {
					clear = false;
					break;
				}
			}
			
			if(clear) {
				this.hasTargetsSet = true;
				
				targetRows[0] = topRowOfClear;
				targetCols[0] = col;
				targetRows[1] = topRowOfClear - 1;
				targetCols[1] = col;
				// Target order is top, top - 1, then the rest from the bottom up: 4 gives top, top
				// - 1, top - 3, top - 2. Any count other than 3 or 4 is laid out as 5.
				if (numClearBlocks == 3) {
					targetRows[2] = topRowOfClear - 2;
					targetCols[2] = col;
				} else if (numClearBlocks == 4) {
					targetRows[2] = topRowOfClear - 3;
					targetCols[2] = col;
					targetRows[3] = topRowOfClear - 2;
					targetCols[3] = col;
				} else {
					targetRows[2] = topRowOfClear - 4;
					targetCols[2] = col;
					targetRows[3] = topRowOfClear - 3;
					targetCols[3] = col;
					targetRows[4] = topRowOfClear - 2;
					targetCols[4] = col;
				}
				numTargets = numClearBlocks;
				hasTargetsSet = true;
				
				for(int t = 0; t < numClearBlocks; t++)
					targetColors[t] = color;
				
				return true;
			}
		
		}
		
		return false;
		
	}
	
	/**
	 * Plans a horizontal three through (row, col) when at least three blocks of color can reach
	 * that cell's row segment. The three columns depend on how far the run of swappable cells with
	 * landable cells beneath extends on each side. Reads row - 1, so row must be 1 or above.
	 */
	private boolean setTargetsForHorizontalClearTouching(int row, int col, int color) {
		
		if(blocksThatCanMoveHere[row][col][color] >= 3) {
			
			targetRows[0] = row;
			targetRows[1] = row;
			targetRows[2] = row;
			
			targetCols[0] = col;
			
			int leftExplore = col - 1;
			int leftColors = 0;
			for(; leftExplore >= 0 &&
				  board.board.get(row    )[leftExplore].isSwappable() &&
				  board.board.get(row - 1)[leftExplore].isLandable();
				  leftExplore--)
			{
				if(board.board.get(row)[leftExplore].type == color)
					leftColors++;
			}
			// Undoes the loop's last step so leftExplore is the leftmost reachable column; it
			// equals col when nothing left of col is reachable.
			leftExplore++;
			
			int rightExplore = col + 1;
			int rightColors = 0;
			for(; rightExplore < board.blockWidth &&
				  board.board.get(row    )[rightExplore].isSwappable() &&
				  board.board.get(row - 1)[rightExplore].isLandable();
				  rightExplore++)
			{
				if(board.board.get(row)[rightExplore].type == color)
					rightColors++;
			}
			rightExplore--;
			
			// Examples: nothing reachable on the left gives col, col + 1, col + 2; the color on
			// both sides gives col, col + 1, col - 1; the color only on the left gives col, col -
			// 1, col - 2.
			if(leftExplore >= col) {
				targetCols[1] = col + 1;
				targetCols[2] = col + 2;
			} else {
				if(leftColors > 0) {
					if(rightColors > 0) {
						targetCols[1] = col + 1;
						targetCols[2] = col - 1;
					} else {
						targetCols[1] = col - 1;
						targetCols[2] = col - 2;
					}
				} else {
					targetCols[1] = col + 1;
					targetCols[2] = col + 2;
				}
			}
			
			boolean abandon = false;
			for(int i = 0; i < 3; i++) {
				if(targetCols[i] < 0 || targetCols[i] >= board.blockWidth) {
					abandon = true; break;
				}
			}
			// Any chosen column off either edge abandons the plan without setting hasTargetsSet.
			if(abandon)
				return false;
			
			numTargets = 3;
			hasTargetsSet = true;
			
			for(int t = 0; t < 3; t++)
				targetColors[t] = color;
			
			return true;
		}
		
		return false;
		
	}

	/**
	 * Tries every normal block, with rows and columns in freshly shuffled order, for a horizontal
	 * three in that block's own color; the first success wins.
	 */
	private boolean setTargetsForHorizontalClear() {
		
		// Randomize
		shuffleColumnSearch();
		shuffleRowSearch();
		
		for(int row = 0; row < rowSearchOrder.length; row++) {
		
			int realRow = rowSearchOrder[row];

			for(int col = 0; col < board.blockWidth; col++) {
				
				int realCol = columnSearchOrder[col];
				if(board.board.get(realRow)[realCol].isNormalState() &&
				   setTargetsForHorizontalClearTouching(realRow, realCol, board.board.get(realRow)[realCol].type))
				{
					return true;
				}
			}
		}

		return false;
		
	}
	
	/**
	 * Plans a three-block clear next to each grounded, not-yet-clearing garbage block, in the
	 * order of the board's list. For each block it checks four edges in turn: row gb.row - 1 and
	 * row gb.row + gb.blockHeight across the block's columns, then columns gb.col - 1 and gb.col +
	 * gb.blockWidth across its rows. On each edge it first tries existing normal blocks in their
	 * own color, horizontal then vertical, and only then all seven colors at every edge cell.
	 */
	private boolean setTargetsForGarbageBlockClear() {
		
		int sizeUtil = board.garbageBlocks.size();
		GarbageBlock [] backingGarbageBlockArray = board.garbageBlocks.getBackingArray();
		for(int i = 0; i < sizeUtil; i++) {

			GarbageBlock gb = backingGarbageBlockArray[i];
			if(gb.reapMe || gb.garbageCleared || gb.garbageClearing || !gb.grounded)
				continue;

			// row > 0 keeps row - 1 valid for the horizontal search.
			int row = gb.row - 1;
			int col;
			
			// TOP ***************************************************************
			if(row > 0 && row < board.blockHeight) {
			
				// Clamps a garbage block that extends past the board's right edge.
				int colEnd = Math.min(board.blockWidth - 1, gb.col + gb.blockWidth - 1);
	
				// Look for blocks that clear quickly
				for(col = gb.col; col <= colEnd; col++) {
					if(board.board.get(row)[col].isNormalState()) {
						if(setTargetsForHorizontalClearTouching(row, col, board.board.get(row)[col].type))
							return true;
						if(setTargetsForVerticalClearTouching(row, col, board.board.get(row)[col].type, 3))
							return true;
					}
				}
	
				// Look for blocks that don't clear immediately
				for(col = gb.col; col <= colEnd; col++) {
					for(int color = 0; color < 7; color++) {
						if(setTargetsForHorizontalClearTouching(row, col, color))
							return true;
						if(setTargetsForVerticalClearTouching(row, col, color, 3))
							return true;
					}
				}
			
			}
			
			// BOTTOM ************************************************************
			row = gb.row + gb.blockHeight;
			if(row < board.blockHeight) {
			
				int colEnd = Math.min(board.blockWidth - 1, gb.col + gb.blockWidth - 1);
	
				// Look for blocks that clear quickly
				for(col = gb.col; col <= colEnd; col++) {
					if(board.board.get(row)[col].isNormalState()) {
						if(setTargetsForHorizontalClearTouching(row, col, board.board.get(row)[col].type))
							return true;
						if(setTargetsForVerticalClearTouching(row, col, board.board.get(row)[col].type, 3))
							return true;
					}
				}
	
				// Look for blocks that don't clear immediately
				for(col = gb.col; col <= colEnd; col++) {
					for(int color = 0; color < 7; color++) {
						if(setTargetsForHorizontalClearTouching(row, col, color))
							return true;
						if(setTargetsForVerticalClearTouching(row, col, color, 3))
							return true;
					}
				}
			
			}

			// LEFT ***************************************************************
			col = gb.col - 1;
			if(col >= 0 && gb.row < board.blockHeight) {
			
				// Clamps the scan to the board's last row.
				int highestRow = Math.min(gb.row + gb.blockHeight, board.blockHeight);
	
				// Look for blocks that clear quickly
				for(row = gb.row; row < highestRow; row++) {
					if(board.board.get(row)[col].isNormalState()) {
						if(setTargetsForHorizontalClearTouching(row, col, board.board.get(row)[col].type))
							return true;
						if(setTargetsForVerticalClearTouching(row, col, board.board.get(row)[col].type, 3))
							return true;
					}
				}
	
				// Look for blocks that don't clear immediately
				for(row = gb.row; row < highestRow; row++) {
					for(int color = 0; color < 7; color++) {
						if(setTargetsForHorizontalClearTouching(row, col, color))
							return true;
						if(setTargetsForVerticalClearTouching(row, col, color, 3))
							return true;
					}
				}
			
			}
			
			// RIGHT *************************************************************
			col = gb.col + gb.blockWidth;
			if(col < board.blockWidth && gb.row < board.blockHeight) {
			
				int highestRow = Math.min(gb.row + gb.blockHeight, board.blockHeight);
	
				// Look for blocks that clear quickly
				for(row = gb.row; row < highestRow; row++) {
					if(board.board.get(row)[col].isNormalState()) {
						if(setTargetsForHorizontalClearTouching(row, col, board.board.get(row)[col].type))
							return true;
						if(setTargetsForVerticalClearTouching(row, col, board.board.get(row)[col].type, 3))
							return true;
					}
				}
	
				// Look for blocks that don't clear immediately
				for(row = gb.row; row < highestRow; row++) {
					for(int color = 0; color < 7; color++) {
						if(setTargetsForHorizontalClearTouching(row, col, color))
							return true;
						if(setTargetsForVerticalClearTouching(row, col, color, 3))
							return true;
					}
				}
			
			}

		}
		
		return false;
		
	}
	
	/**
	 * Two passes over shuffled rows and columns, both only at cells holding a normal block: first
	 * that block's own color, then each of the seven colors. The first window found wins.
	 */
	private boolean setTargetsForVerticalClear(int numClearBlocks) {
		// Randomize
		shuffleColumnSearch();
		shuffleRowSearch();
		
		for(int row = 0; row < rowSearchOrder.length; row++) {
			
			int realRow = rowSearchOrder[row];

			for(int col = 0; col < board.blockWidth; col++) {
				
				int realCol = columnSearchOrder[col];
				if(board.board.get(realRow)[realCol].isNormalState() &&
				   setTargetsForVerticalClearTouching(realRow, realCol, board.board.get(realRow)[realCol].type, numClearBlocks))
				{
					return true;
				}
			}
		}

		for(int row = 0; row < rowSearchOrder.length; row++) {
			
			int realRow = rowSearchOrder[row];

			for(int col = 0; col < board.blockWidth; col++) {
				
				int realCol = columnSearchOrder[col];
				
				if(board.board.get(realRow)[realCol].isNormalState()) {
					
					for(int color = 0; color < 7; color++) {
							
						// Move setting happens inside of this call if true is returned
						// Search for a viable vertical match
						if(setTargetsForVerticalClearTouching(realRow, realCol, color, numClearBlocks)) {
							return true;
						}
					}
				}
			}
		}
		
		return false;
		
	}
	
	/**
	 * Rebuilds every derived table from the board; setNextMove calls it before reading any of
	 * them. The first pass walks each column upward to compute fall distances and whoLandsHere,
	 * and the second fills blocksThatCanMoveHere row by row. It then computes per-row counts,
	 * highestNonEmptyRow, totalNormalBlocks, balanceFactor and numFramesTillAllClearsOver.
	 */
	private void resetStats() {
		
		int row,col;
		
		// Look for any blocks that are moving that will fall
		
		for(col = 0; col < board.blockWidth; col++) {
			columnDropCount[col] = 0;
		}
		
		// Rows are walked upward and each cell's whoLandsHere is reset before higher rows write
		// into lower ones, so a pointer set in this pass is never wiped; only the lowest block
		// falling into a cell is recorded. Example: cleared blocks at rows 2 and 3 under normal
		// blocks at rows 4 and 5 give both dropCount 2, with row 4's block landing in row 2 and
		// row 5's in row 3.
		for(row = 1; row < board.blockHeight; row++) {
			for(col = 0; col < board.blockWidth; col++) {

				Block block = board.board.get(row)[col];
				
				board.board.get(row)[col].whoLandsHere = null;
				board.board.get(row)[col].dropCount = 0;
				if(block.isSwappable()) {
					block.dropCount = columnDropCount[col];
					if(block.dropCount > 0 && board.board.get(row - block.dropCount)[col].whoLandsHere == null) {
						board.board.get(row - block.dropCount)[col].whoLandsHere = block;
					}
				}
				
				// Cleared blocks add one to the count. A block of type -3, a blocked block or any
				// other non-normal block that is not cleared resets it to 0.
				if(block.type == -3) {
					columnDropCount[col] = 0;
				} else if(block.cleared) {
					columnDropCount[col]++;
				} else if(block.isBlocked()) {
					columnDropCount[col] = 0;
				} else if(!block.isNormalState()) {
					columnDropCount[col] = 0;
				}
				
				for(int color = 0; color < 7; color++)
					blocksThatCanMoveHere[row][col][color] = 0;
			}
		}
		
		// A row is cut into segments at cells that are not normal and are either not swappable or
		// above a non-landable cell. Every cell of a segment gets the segment's per-color counts.
		// Example: red at columns 0 and 1, a breaking cell at 2 and blue at 3 gives columns 0 and
		// 1 red 2, and column 3 blue 1.
		for(row = 1; row < board.blockHeight; row++) {
			
			int color;
			
			for(color = 0; color < 7; color++)
				blocksThatCanMoveHereUtil[color] = 0;
			
			int segment = 0;
			for(col = 0; col < board.blockWidth; col++) {
				
				Block b = board.board.get(row)[col];
				
				if(b.isNormalState()) {
					
					blocksThatCanMoveHereUtil[b.type]++;
					
				} else if(!b.isSwappable() || !board.board.get(row - 1)[col].isLandable()) {
						
					int k;
					for(int col2 = segment; col2 < col; col2++)
						for(k = 0; k < 7; k++)
							blocksThatCanMoveHere[row][col2][k] += blocksThatCanMoveHereUtil[k];
					
					// The breaking cell just left of a segment, if swappable, also receives that
					// segment's counts.
					if(segment > 0 && board.board.get(row)[segment - 1].isSwappable())
						for(k = 0; k < 7; k++)
							blocksThatCanMoveHere[row][segment - 1][k] += blocksThatCanMoveHereUtil[k];
					
					segment = col + 1;
					
					for(color = 0; color < 7; color++)
						blocksThatCanMoveHereUtil[color] = 0;
					
				}
			}
			
			// The last segment runs to the end of the row, where col equals blockWidth.
			int k;
			for(int col2 = segment; col2 < col; col2++)
				for(k = 0; k < 7; k++)
					blocksThatCanMoveHere[row][col2][k] += blocksThatCanMoveHereUtil[k];
			
			if(segment > 0 && board.board.get(row)[segment - 1].isSwappable())
				for(k = 0; k < 7; k++)
					blocksThatCanMoveHere[row][segment - 1][k] += blocksThatCanMoveHereUtil[k];
		}
		
		// Reset the frequency arrays
		highestNonEmptyRow = -1;
		int totalNonEmptyBlocks = 0;
		totalNormalBlocks = 0;
		for(row = 0; row < rowToColorCounts.length; row++){
			
			rowToNonEmptyBlockCounts[row] = 0;
			rowToNormalBlockCounts[row] = 0;
			rowToGarbageBlockCounts[row] = 0;
			
			int [] colorCountsForRow = rowToColorCounts[row];
			for(int color = 0; color < 7; color++)
				colorCountsForRow[color] = 0;
			
			for(col = 0; col < board.blockWidth; col++) {
				
				Block b = board.board.get(row)[col];
				
				if(!b.isEmpty())
					rowToNonEmptyBlockCounts[row]++;
				
				if(b.isNormalState()) {
					colorCountsForRow[b.type]++;
					rowToNormalBlockCounts[row]++;
				} else if (b.type == -3) {
					rowToGarbageBlockCounts[row]++;
				}
			}
			
			if (row == 0) {
				for(int color = 0; color < 7; color++) {
					rowToColorContiguousCounts[row][color] = 0;
				}
			} else {
				for(int color = 0; color < 7; color++) {
					rowToColorContiguousCounts[row][color] = colorCountsForRow[color] > 0 ? rowToColorContiguousCounts[row - 1][color] + 1 : 0;
				}
			}
			
			// highestNonEmptyRow ends at the top occupied row, row 0 included, or -1 on an empty
			// board.
			if(rowToNonEmptyBlockCounts[row] > 0) {
				highestNonEmptyRow = row;
				totalNonEmptyBlocks += rowToNonEmptyBlockCounts[row];
			}
			
			// Row 0 is not counted towards the normal blocks
			if(row > 0)
				totalNormalBlocks += rowToNormalBlockCounts[row];
		}
		
		int totalBalanceBlocks = 0;
		int totalBalanceNormalBlocks = 0;
		// Example on a 6-wide board: row 1 with 1 garbage cell and 5 normal blocks, row 2 with 3
		// normal, gives 8 / (5 + 6) ≈ 0.73; the first row without normal blocks ends the sum.
		for(row = 1; row < rowToColorCounts.length; row++) {
			
			// Stop at the first row without normal blocks
			if(rowToNormalBlockCounts[row] == 0)
				break;
			
			totalBalanceNormalBlocks += rowToNormalBlockCounts[row];
			totalBalanceBlocks += board.blockWidth - rowToGarbageBlockCounts[row];
		}
		
		// With no normal blocks in rows 1 and up the factor is 1, so the balance-driven leveling
		// step is skipped.
		if(totalNormalBlocks > 0) {
			balanceFactor = ((float)totalBalanceNormalBlocks) / totalBalanceBlocks;
		} else
			balanceFactor = 1.0f;
		
		int sizeUtil = board.clearBlockEvents.size();
		numFramesTillAllClearsOver = 0;
		for(int i = 0; i < sizeUtil; i++) {
			BlockEvent be = board.clearBlockEvents.get(i);
			// Only events of type 0 count toward the wait.
			if(be.type == 0) {
				numFramesTillAllClearsOver = Math.max(numFramesTillAllClearsOver, be.tick);
			}
		}
	}

	/**
	 * Records the swap reported for this frame; a later call in the same frame overwrites it.
	 */
	private void setTouchSwap(int row, int leftCol) {
		isTouchSwap = true;
		touchSwapRow = row;
		touchSwapLeftCol = leftCol;
	}
	
	/**
	 * Called at the start of every setNextMove, so a swap or raise is reported for one call only.
	 */
	private void resetControls() {
		isTouchSwap = false;
		shouldRaise = false;
	}
	
	@Override
	public boolean shouldTouchSwap() {
		return isTouchSwap;
	}

	@Override
	public int getTouchSwapRow() {
		return touchSwapRow;
	}

	@Override
	public int getTouchSwapLeftCol() {
		return touchSwapLeftCol;
	}

	/**
	 * Cursor controls always return false, since every move goes through touch swaps or raises.
	 */
	@Override
	public boolean shouldMoveLeft() { return false; }

	@Override
	public boolean shouldMoveRight() { return false; }

	@Override
	public boolean shouldMoveUp() {
		return false;
	}

	@Override
	public boolean shouldMoveDown() {
		return false;
	}

	@Override
	public boolean shouldSwap() {
		return false;
	}

	@Override
	public boolean shouldRaise() {
		return shouldRaise;
	}

	/**
	 * Maps levels 1 to 7 onto indices 0 to 6: 0 or below gives 0, 5 gives 4, and 9 is clamped to 7
	 * and gives 6.
	 */
	@Override
	public void setDifficulty(int difficulty) {
		
		if(difficulty > MAX_DIFFICULTY)
			difficulty = MAX_DIFFICULTY;
		
		difficultyLevel = difficulty < 1 ? 0 : difficulty - 1;
	}
}
