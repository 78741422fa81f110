/*
 * Runs one player's block-swapping board one frame at a time. gameTick gathers input from queued
 * keys, touch requests, the tutorial script or an attached ai object into currentControls, then
 * moves the cursor and swaps cells. It then drops falling blocks and garbage under gravity, finds
 * runs of three, schedules timed clear events, and updates chains, combos, stop time, death and
 * wins. The grid is an ArrayList of rows with row 0 at the bottom, and every Block in it is also
 * held in blocks, so the two must change together. Garbage earned here is queued on enemyBoard
 * with a due frame and spawned by that board's own tick. Most public methods hold renderLock,
 * while fillBackBuffer and swapBuffers exchange render snapshots under a separate lock.
 */
package com.vallenor.lowlyblocks.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

/**
 * Represents a game board.  Contains everything within the area the player
 * can see - falling blocks, swap cursor, etc.
 */
public class Board {
	/**
	 * Every colour choice that changes game state is drawn from gen through getNextRandomInteger.
	 * Both gameHash and gameDebugSummary include gen.numRandomsUsed, so the number of draws is
	 * part of each summary.
	 */
	public MyRandom gen = new MyRandom(false);
	public LinkedList<Particle> particles = new LinkedList<Particle>();
	
	public boolean networked = false;
	public boolean playback = false;
	public long networkStartingSeed = 0;
	
	/**
	 * Cleared at the start of each tick. It is set only on the tick when showWinBoard first turns
	 * true, so callers get a signal that lasts exactly one frame.
	 */
	public boolean wonGameThisFrame = false;
	public boolean showWinBoard = false;
	public boolean requestReset = false;
	
	/**
	 * This is not final. It scales a block's height to lift the combo notice when a chain notice
	 * was also created on the same tick, so the two notices do not overlap.
	 */
	public static float CHAIN_NOTICE_Y_DISPLACEMENT_MULTIPLIER_BLOCK = 0.5f;
	
	public static final int MAX_BLOCKS = 10000;
	/**
	 * Holds every live Block, including empty cells, fall placeholders and garbage blocks. Entries
	 * flagged reapMe are removed at the next tick, and the list is re-sorted by y every tick, so
	 * index order is not stable across ticks.
	 */
	public FixedLengthList<Block> blocks;
	/**
	 * Garbage blocks appear both here and in blocks. This list lets the clearing pass and the
	 * reaping pass scan only the garbage.
	 */
	public FixedLengthList<GarbageBlock> garbageBlocks = new FixedLengthList<GarbageBlock>(GarbageBlock.class, 1000);
	/**
	 * Each matched block queues two events here. Type 1 pops the block (score, effect, hidden),
	 * and type 0 empties its cell and hands its chain to the blocks above.
	 */
	public FixedLengthList<BlockEvent> clearBlockEvents = new FixedLengthList<BlockEvent>(BlockEvent.class, 100);
	
	public int blockWidth;
	public int blockHeight;
	
	/**
	 * Row 0 is the incoming row that the stack raise reveals. Swaps, cursor movement and match
	 * checks all keep to rows 1 and up. Rows above blockHeight - 1 exist only while spawned
	 * garbage needs them, and gameTick removes them once they are empty.
	 */
	public ArrayList<Block[]> board;
	
	/**
	 * Reset from numStartingBlockColors on every reset. Both colour pickers draw types in [0,
	 * numBlockColors), and their flag array has room for 7 types.
	 */
	public int numBlockColors = 5;
	public int numStartingBlockColors = 5;
	
	public LinkedList<Integer> lastRandomIntegers;
	/**
	 * These are only cleared and rewound in this class. rewindRandomIntegers appends last onto
	 * next and then empties last.
	 */
	public LinkedList<Integer> nextRandomIntegers;	
	
	/**
	 * The stop-time cap in puzzle mode and at the easiest difficulty.
	 * getMaxStopFramesFromDifficultyLevel interpolates from this value down toward
	 * MIN_STOP_FRAMES_ALLOWED.
	 */
	public static final int MAX_STOP_FRAMES_ALLOWED = 150;
	/**
	 * addStopTime adds (value - 1) * 50 frames for a chain and (value - 3) * 25 for a combo, so a
	 * 4-block combo adds 25 frames and a 6-block combo adds 75.
	 */
	public static final int PER_CHAIN_STOP_FRAMES = 50;
	public static final int PER_COMBO_STOP_FRAMES = 25;
	/**
	 * Length of the countdown before input is accepted, outside puzzle and tutorial modes. A
	 * countdown sound plays whenever prematchCount is a multiple of 52.
	 */
	public static final int PREMATCH_FRAME_LENGTH = 160;
	/**
	 * Also used by the tutorial as how long, after the last scripted swap, the selected block
	 * stays highlighted.
	 */
	public static final int PRE_MATCH_FADE_IN_FRAME_LENGTH = 25;
	
	public static final int CURSOR_START_ROW = 4;
	/**
	 * cursorLeftCol is the left cell of the two-cell swap cursor, so the cursor covers columns
	 * cursorLeftCol and cursorLeftCol + 1.
	 */
	public static final int CURSOR_START_COL = 2;
	public static final int NUM_SWAP_FRAMES = 5;
	
	public static final int PUZZLE_BOARD_HEIGHT = 11;
	public static final int PUZZLE_BOARD_WIDTH = 7;
	
	/**
	 * Frames from death until playerDeadResetTime for a normal game. A lost puzzle uses
	 * PUZZLE_LOSE_RESET_DELAY instead, and a tutorial never sets a reset time.
	 */
	public static final int NORMAL_GAME_OVER_RESET_DELAY = 1500;
	public static final int PUZZLE_LOSE_RESET_DELAY = 175; 
	/**
	 * On exactly this many frames after frameOfDeath, a pending requestResetIfGameOver is cleared.
	 */
	public static final int ALLOW_RESET_AFTER_GAME_OVER_DELAY = 100;
	public static final int PUZZLE_WIN_RESET_DELAY = 100;
	/**
	 * These score values are mutable statics shared by all boards. Chains score CHAIN_SCORE * (2
	 * << (multiplier - 2)) and combos score COMBO_SCORE * (2 << (blocks - 4)).
	 */
	public static int STACK_RAISED_SCORE = 1;
	public static int COMBO_SCORE = 20;
	public static int CHAIN_SCORE = 50;
	public static int EACH_BLOCK_CLEARED_SCORE = 5;
	public static int SEPARATOR_BLOCK_SCORE = 100;
	
	/**
	 * In time-trial mode, isTimeTrialDead becomes true once roundFrame reaches this. roundFrame
	 * only advances while the board is neither won nor dead.
	 */
	public static final int TIME_TRIAL_FRAMES = 6000;
	
	/**
	 * When set, a raise request goes through even while clear events or chains are pending, and it
	 * also resets stop time. It adds 18 to the score type.
	 */
	private boolean explodingLift = true;
	/**
	 * A percentage of board height. A board that is not ai-driven raises automatically while its
	 * highest non-empty row is below this fraction.
	 */
	private int autoRaisePerc = 0;
	
	public static final int WIN_GARBAGE_BLOCK_FADE_FRAMES = 50;
	
	private LowlyBlocksHighScoreSubmitter highScoreSubmitter = null;
	private LowlyBlocksEndOfTutorialHandler endOfTutorialHandler = null;
	private LowlyBlocksSavedData savedData = null;
	
	private boolean isTutorial = false;
	
	private Level puzzleLevel = null;
	private int puzzleIndex = 0;
	public ArrayList<Level> puzzleLevels = null;
	private int numSwaps = 0;
	/**
	 * Set from puzzleLevel.numMoves on each reset. swapBlocks refuses every swap once it reaches
	 * zero.
	 */
	private int numSwapsLeft = 0;
	
	/**
	 * Starts at startingDifficultLevel, or at 5 in time trial. It rises by one after each stretch
	 * of more than 3000 frames, up to MAX_DIFFICULTY_LEVEL, and feeds every
	 * get...FromDifficultyLevel method.
	 */
	public int difficultyLevel = 1;
	public static final int MIN_DIFFICULTY_LEVEL = 1;
	public static final int MAX_DIFFICULTY_LEVEL = 10;
	
	// Values when difficulty is min and max
	public static final int MIN_NORMAL_GRAVITY = 10;
	/**
	 * Gravity in pixels per tick. It is interpolated between these two values by difficulty, and
	 * puzzle mode uses PUZZLE_GRAVITY instead.
	 */
	public static final int MAX_NORMAL_GRAVITY = 50;
	
	public static final int MIN_STOP_FRAMES_ALLOWED = 50;
	
	public static final int NON_PUZZLE_MIN_FINAL_DEATH_GRACE_TIME = 50;
	/**
	 * The range of the death grace timer outside puzzles. Easy levels get the long end.
	 */
	public static final int NON_PUZZLE_MAX_FINAL_DEATH_GRACE_TIME = 150;
	
	public static final int MIN_GARBAGE_DROP_GRACE_PERIOD = 10;
	public static final int MAX_GARBAGE_DROP_GRACE_PERIOD = 50;
	
	public static final int PUZZLE_FINAL_DEATH_GRACE_TIME = 25;
	
	/**
	 * Accumulates tickRate while the level is below the maximum, including during the countdown
	 * and after death, because it is updated before those early returns.
	 */
	public int levelIncreaseTimeCount = 0;
	
	public int startingDifficultLevel = 1;
	
	/**
	 * gameFrame advances on every tick. roundFrame advances only while the board is playable and
	 * neither won nor dead. tutorialRoundFrame advances by 1 per tick in tutorials, whatever the
	 * tickRate.
	 */
	public int gameFrame = 0;
	public int roundFrame = 0;
	public int tutorialRoundFrame = 0;
	
	public static final int PUZZLE_GRAVITY = 30;
	
	/**
	 * An unsupported block must have hoverCount above this before it is queued to fall. With
	 * tickRate 1 it hovers for 7 ticks.
	 */
	public int FALL_DELAY = 6;
	
	/**
	 * The collapse animation after death starts this many frames after frameOfDeath.
	 */
	public static final int DEATH_DELAY_FRAMES = 50;
	public static final int DEATH_FADE_FRAMES = 100;
	
	// The number of frames it takes for a garbage block to be
	// dropped after it is created
	public static final int GARBAGE_BLOCK_DROP_DELAY_FRAMES = 25;
	
	/**
	 * A static counter shared by all boards. Each constructor takes the current value as its
	 * boardID and then increments it.
	 */
	public static int boardIDs = 0;
	/**
	 * Incremented once per playable tick and zeroed on reset.
	 */
	public long garbageChainID = 0;

	// Pending opponent garbage blocks, kept in a queue so they
	// drop on a later frame
	public FixedLengthList<GarbageBlockSpawnInfo> garbageSpawnQueue = new FixedLengthList<GarbageBlockSpawnInfo>(GarbageBlockSpawnInfo.class, 5);
    
    /**
     * Set when this board's own reset target wins the minimum shared with enemyBoard. The enemy's
     * flag is set to the opposite value.
     */
    public boolean imDeadFirst = false;
    
    public boolean dangerMode = true;
    
    public GameStats gameStats = new GameStats();
	
    /**
     * Whether the stack is currently being raised quickly
     */
	public boolean fastStackRaise = false;

	public FixedLengthList<ChainNotice> chainNotices = new FixedLengthList<ChainNotice>(ChainNotice.class, 5);

	public FixedLengthList<BlockRemovedEffect> blockRemovedEffects = new FixedLengthList<BlockRemovedEffect>(BlockRemovedEffect.class, 10);
	
	/**
	 * A work list for spreading the squish animation down through stacked garbage after a landing.
	 */
	public FixedLengthList<GarbageBlock> utilList = new FixedLengthList<GarbageBlock>(GarbageBlock.class, 5);

	public Board enemyBoard = null;
	
	private boolean enemySide = false;
	
	public boolean timeTrial = false;
	
	/**
	 * Cells to test for matches this tick. It is emptied at the start of the playable part of the
	 * tick, filled by swaps, landings and stack raises, and read by clearBlocks. Afterwards the
	 * chains on these cells are reset.
	 */
	public FixedLengthList<Cell> checkTheseBlocksForClear = new FixedLengthList<Cell>(Cell.class, 1000);
	
	/**
	 * Package-private cursor position. handleUp and handleDown keep cursorRow in [1, blockHeight -
	 * 1], and raiseStack shifts it up one row within board.size() - 2.
	 */
	int cursorRow = CURSOR_START_ROW;
	int cursorLeftCol = CURSOR_START_COL;
	
	public FixedLengthList<Chain> chains = new FixedLengthList<Chain>(Chain.class, 10);
	
	/**
	 * Raw key codes from input. gameTick reads the queue and clears it while holding its monitor.
	 */
	public LinkedList<Integer> keyQueue = new LinkedList<Integer>();
	
	/**
	 * Written by enqueueTouchScreenSwap under touchScreenSwapLock. touchScreenSwap stays set until
	 * stopTouchSwapping, so a held drag keeps swapping on every tick.
	 */
	private int touchScreenSwapRow = 0;
	private int touchScreenSwapLeftCol = 0;
	private boolean touchScreenSwap = false;
	private Object touchScreenSwapLock = new Object();
	
	/**
	 * The block being dragged. Because swaps exchange only types, swapBlocks and the landing code
	 * move this reference so that it follows the dragged colour.
	 */
	public Block touchSelectBlock = null;
	private int touchSelectRow = 0;
	private int touchSelectCol = 0;
	private boolean touchSelected = false;
	
	// Held for the whole frame
	public boolean hasClearingGarbageBlock = false;
	
	/**
	 * Frames during which the stack does not rise. It counts down only while canTickStopTime
	 * holds, and isDead reports false while it is positive.
	 */
	public int stopTime = 0;

	public boolean isAI = false;
	public AI ai = null;
	
	public Sprite cursorSprite = new Sprite( 2, 20 );
	
	// Whether or not this board bit the dust
	public boolean playerDead = false;
	
	// Whether or not to draw the 'you won' board
	public boolean playerWon = false;
	
	public boolean inPrematch = true;
	public int prematchCount = 0;
	
	// Set on the frame a full row was raised
	public boolean stackRaisedCompletely = false;
	
	/**
	 * How much time a player has before they lose, if the
	 * board is full
	 */
	public int deathTimer = NON_PUZZLE_MAX_FINAL_DEATH_GRACE_TIME;
	
	public int numSeparatorsLeft = 3;
	
	// Used for death animation
	public int frameOfDeath = 0;
	// Used for winning animation
	public int frameOfWin = 0;
	
	/**
	 * Integer.MAX_VALUE means no reset is scheduled. In battle mode, both boards end up holding
	 * the smaller of their two reset frames.
	 */
	public int playerDeadResetTime = Integer.MAX_VALUE;
	
	// Backgound animations
	public int[] backgroundAnimations = new int[4];
	/**
	 * Each tick, an idle slot fires with a chance of 1 in backgroundAnimationsChanceToFire[i] and
	 * then stays active for backgroundAnimationsFrameLength[i] ticks. These draws use
	 * nonStateRandom, so they never touch gen.
	 */
	public static final int NUM_BACKGROUND_ANIMATIONS = 4;
	// This refers to how likely these are to happen;
	// Using a high int makes it so less often
	public int[] backgroundAnimationsChanceToFire = new int[]{150, 150, 400, 300};
	public int[] backgroundAnimationsFrameLength = new int[]{25, 25, 150, 300};
	
	// Board bounce effect, used on death and when garbage lands
    public int bounceOffset = 0; 
    /**
     * bounceDir is +1 while the offset rises and -1 while it falls. tickBounceEffect halves
     * bounceHeight at each peak until the bounce dies out.
     */
    public int bounceDir = 1;
    public boolean bouncing = false;
    public int bounceTick = 0;
    public static final int BOUNCE_SPEED = 6;
    public static final int BOUNCE_DELAY = 0;
    
    public static final int MAX_BOUNCE_HEIGHT = 40;
    public int bounceHeight = 40;
    public int bounceReduce = 10;
    public static final int END_BOUNCE_HEIGHT = 1;
    public static final int BOUNCE_REDUCE_START = 10;
    
    public boolean requestResetIfGameOver = false;
    
    public LinkedList<Integer> randomIntegerHistory = new LinkedList<Integer>();
    public boolean useIntegerHistoryForRandom = false;
    
    /**
     * Counts calls to getNextRandomInteger.
     */
    public int randomsUsed = 0;
    
    // Whether a swap clears the pressed time of the swap key
    public boolean swapResetsSwapPressedTimer = false;
    
	/**
	 * A ring buffer of the last 150 frames of input. controlHistoryIndex points at the newest
	 * entry, and pushControlHistory advances the index before copying currentControls into that
	 * slot.
	 */
	public ControlInput[] controlHistory = new ControlInput[150];
	public int controlHistoryIndex = 0;
	public ControlInput currentControls = new ControlInput();

	public int score = 0;
	/**
	 * round is incremented on every reset, and queued garbage from another round is discarded at
	 * spawn. points counts battle wins and is not cleared by resetBoard.
	 */
	public int round = 0;
	public int points = 0;
	
	/**
	 * Pixels the stack has risen into the current row. When it reaches Block.DIMENSION it returns
	 * to 0 and a new row 0 is inserted. Notice positions add it to block y.
	 */
	public int stackRaiseCount = 0;

	/**
	 * Ticks between raise steps. Level 1 gives 36, level 9 gives 4, and level 10 gives 0, which
	 * raises on every tick.
	 */
	public int stackRaiseInterval = 50;
	public int stackRaiseIntervalCount = 0;
	
	public int boardID;
	
	public Object renderLock = new Object();
	
	// Keystates for controlling
	public int left = 65;	// A
	public int up = 87;		// W
	public int right = 68;	// D
	public int down = 83;	// S
	public int swap = 76;	// L
	public int raise = 59;	// ;
	
	// Randomness that doesn't affect game state
	public Random nonStateRandom = new Random();
	
	/**
	 * Both values are recomputed from difficulty at every tick and handed to each new GarbageBlock
	 * when it spawns.
	 */
	public int garbageClearDelay = 6;
	public int garbageStartClearDelay = 60;
	
	/**
	 * Scratch values, one per column, used by the win and death animations to stack blocks in each
	 * column.
	 */
	public int[] util;
	
	/**
	 * Scratch collections kept as fields and cleared each tick, so gameTick allocates few objects.
	 * supportedBooleanPool supplies the per-tick cache values for isUnsupported.
	 */
	private FixedLengthList<Block> clearedBlocks = new FixedLengthList<Block>(Block.class, 50);
	private HashSet<Chain> bumpedChains = new HashSet<Chain>();
	private FixedLengthList<Block> triggerFallBlocks = new FixedLengthList<Block>(Block.class, 300);
	private FixedLengthList<GarbageBlock> triggerGarbageFallBlocks = new FixedLengthList<GarbageBlock>(GarbageBlock.class, 10);
	private FixedLengthList<GarbageBlock> garbageBlocksThatLanded = new FixedLengthList<GarbageBlock>(GarbageBlock.class, 10);
	private HashMap<Chain, ChainNotice> chainNoticeHash = new HashMap<Chain, ChainNotice>();
	private FixedLengthList<GarbageBlock> transferMe = new FixedLengthList<GarbageBlock>(GarbageBlock.class, 10);
	private ArrayList<GarbageBlock> garbageChain = new ArrayList<GarbageBlock>();
	private ObjectPool<MutableBoolean> supportedBooleanPool = new ObjectPool<MutableBoolean>(MutableBoolean.class, 1000);
	
	// Orders blocks by y, then by x
	private Comparator<Block> clearedBlocksComparator = new Comparator<Block>() {
		@Override
		public int compare(Block b1, Block b2) {
			return b1.y == b2.y ? b1.x - b2.x : b1.y - b2.y;
		}
	};
	
	/**
	 * Matches found around a single cell. At most six triples, which is 18 entries, are added
	 * before duplicates are removed.
	 */
	private FixedLengthList<Block> clearedBlocksUtil = new FixedLengthList<Block>(Block.class, 20);
	
	/**
	 * Allocates the grid and control history before calling resetBoard, which needs both. Because
	 * reset also increments round, a new board starts in round 1 with a random layout, since no
	 * puzzle or tutorial is set yet.
	 */
	public Board(int blockWidth, int blockHeight) {
		lastRandomIntegers = new LinkedList<Integer>();
		nextRandomIntegers = new LinkedList<Integer>();
		this.blockWidth = blockWidth;
		this.blockHeight = blockHeight;
		this.boardID = boardIDs++;
		this.blocks = new FixedLengthList<Block>(Block.class, MAX_BLOCKS);
		this.board = new ArrayList<Block[]>();
		initControlHistory();
		resetBoard(blockHeight);
	}
	
	public void setAutoRaisePerc(int autoRaisePerc) {
		this.autoRaisePerc = autoRaisePerc;
	}
	
	public int getAutoRaisePerc() {
		return autoRaisePerc;
	}
	
	public void setExplodingLift(boolean explodingLift) {
		this.explodingLift = explodingLift;
	}
	
	public boolean isExplodingLift() {
		return explodingLift;
	}
	
	public void setHighScoreSubmitter(LowlyBlocksHighScoreSubmitter highScoreSubmitter) {
		this.highScoreSubmitter = highScoreSubmitter;
	}
	
	public void setEndOfTutorialHandler(LowlyBlocksEndOfTutorialHandler endOfTutorialHandler) {
		this.endOfTutorialHandler = endOfTutorialHandler;
	}
	
	public void setSavedData(LowlyBlocksSavedData savedData) {
		this.savedData = savedData;
	}
	
	// Set stack raise speed depending on difficulty level
	public void setStackRaiseIntervalFromLevel(int level) {
		// For example, level 3 gives 40 - 12 = 28 ticks between raise steps. Any level above 10
		// raises every tick.
		if ( level > 10 ) 
			stackRaiseInterval = 1;
		else
			stackRaiseInterval = 40 - (level * 4);
	}
	
	/**
	 * Puzzles and tutorials use fixed delays. Otherwise the difficulty is turned into a fraction
	 * and inverted: level 1 gives 6 and 60, level 6 gives 5 and 45, and level 10 gives round(4.2)
	 * = 4 and round(33.0) = 33.
	 */
	public void setGarbageClearDelayFromDifficultyLevel(int difficultyLevel) {
		if ((isPuzzleMode() || isTutorial)) {
			garbageClearDelay = 6;
			garbageStartClearDelay = 60;
			return;
		}
		
		float difficultyFrac = Math.min(1, (difficultyLevel - 1) / (float) (MAX_DIFFICULTY_LEVEL));
		difficultyFrac = 1 - difficultyFrac;
		garbageClearDelay = Math.round(Math.round((4 + difficultyFrac * (6 - 4))));	// Number of frames to clear a block
		
		garbageStartClearDelay = Math.round((30 + difficultyFrac * (60- 30))); 
		
	}
	
	/**
	 * The fraction grows with level. Level 1 gives 10 pixels per tick, and level 10 gives 10 + 0.9
	 * * 40 = 46. Puzzles always use PUZZLE_GRAVITY.
	 */
	public int getGravityFromDifficultyLevel(int difficultyLevel) {
		if (isPuzzleMode()) {
			return PUZZLE_GRAVITY;
		}
		
		float difficultyFrac = Math.min(1, (difficultyLevel - 1) / (float) (MAX_DIFFICULTY_LEVEL));
		
		return Math.round(MIN_NORMAL_GRAVITY + difficultyFrac * (MAX_NORMAL_GRAVITY - MIN_NORMAL_GRAVITY));
	}
	
	/**
	 * The frames before the first matched block pops. Level 1 gives 36, and level 10 gives
	 * round(12 + 0.1 * 24) = 14. Puzzles always get 36.
	 */
	public int getBlockClearTimeFromDifficultyLevel(int difficultyLevel) {
		if (isPuzzleMode()) {
			return 36;
		}
		
		float difficultyFrac = Math.min(1, (difficultyLevel - 1) / (float) (MAX_DIFFICULTY_LEVEL));
		difficultyFrac = 1 - difficultyFrac;
		
		return Math.round((12 + (difficultyFrac * (36 - 12))));
	}
	
	/**
	 * Level 1 gives 150 frames, and level 10 gives round(50 + 0.1 * 100) = 60.
	 */
	public int getFinalDeathGraceTimeFromDifficultyLevel(int difficultyLevel) {
		if (isPuzzleMode()) {
			return PUZZLE_FINAL_DEATH_GRACE_TIME;
		}
		
		float difficultyFrac = Math.min(1, (difficultyLevel - 1) / (float) (MAX_DIFFICULTY_LEVEL));
		difficultyFrac = 1 - difficultyFrac;
		
		return Math.round((NON_PUZZLE_MIN_FINAL_DEATH_GRACE_TIME + (difficultyFrac * (NON_PUZZLE_MAX_FINAL_DEATH_GRACE_TIME - NON_PUZZLE_MIN_FINAL_DEATH_GRACE_TIME))));
	}
	
	/**
	 * Level 1 allows 150 stop frames, and level 10 allows round(50 + 0.1 * 100) = 60.
	 */
	public int getMaxStopFramesFromDifficultyLevel(int difficultyLevel) {
		if (isPuzzleMode()) {
			return MAX_STOP_FRAMES_ALLOWED;
		}
		
		float difficultyFrac = Math.min(1, (difficultyLevel - 1) / (float) (MAX_DIFFICULTY_LEVEL));
		difficultyFrac = 1 - difficultyFrac;
		
		
		return Math.round((MIN_STOP_FRAMES_ALLOWED + (difficultyFrac * (MAX_STOP_FRAMES_ALLOWED - MIN_STOP_FRAMES_ALLOWED))));
	}
	
	/*
	 * Return how many pixels to raise if we can't raise a
	 * whole block's width in one frame.
	 */
	public int getPixelRaiseFromLevel(int level) {
		// Returns 1 up to level 10, then grows by one per level, so level 12 raises 3 pixels per
		// step.
		return level <= 10 ? 1 : level - 10 + 1;
	}
	
	/**
	 * Turning a tutorial on restarts the given section in Tutorial. The board layout is only
	 * rebuilt by the next resetBoard.
	 */
	public void setTutorial(boolean isTutorial, int section) {
		this.isTutorial = isTutorial;
		if (isTutorial) {
			Tutorial.resetTutorial(section);
		}
	}
	
	public boolean isTutorial() {
		return isTutorial;
	}

	/**
	 * A non-null list must be non-empty, because its first level is loaded at once. Passing null
	 * returns the board to non-puzzle mode. numSwapsLeft is only filled by the next resetBoard.
	 */
	public void setPuzzleMode(ArrayList<Level> puzzleLevels) {
		
		if(puzzleLevels != null){
			this.puzzleLevels = puzzleLevels;
			puzzleIndex = 0;
			puzzleLevel = puzzleLevels.get(puzzleIndex);
			numSwaps = 0;
		}
		else {
			puzzleLevel = null;
			this.puzzleLevels = null;
		}
	
	}
	
	/**
	 * Valid only in puzzle mode with an index inside puzzleLevels, because the level is fetched
	 * directly.
	 */
	public void setPuzzleIndex(int puzzleIndex) {
		this.puzzleIndex = puzzleIndex;
		this.puzzleLevel = puzzleLevels.get(puzzleIndex);
	}
	
	public boolean isPuzzleMode() {
		return this.puzzleLevels != null;
	}
	
	/*
	 * Advances the level in the puzzleLevels list.  If it is at the end
	 * it loops back to the beginning.
	 */
	public void advancePuzzle() {
		puzzleIndex++;
		if(puzzleIndex >= puzzleLevels.size()) {
			puzzleIndex = 0;
			if (endOfTutorialHandler != null) {
				endOfTutorialHandler.endOfTutorial(-1);
			}
		}
		puzzleLevel = puzzleLevels.get(puzzleIndex);
	}

    /**
     * Ignored in tutorials, which script their own swaps. The request persists and is merged into
     * currentControls on each tick until stopTouchSwapping.
     */
    public void enqueueTouchScreenSwap(int touchScreenSwapRow, int touchScreenSwapLeftCol) {
    	if (!isTutorial()) {
	    	synchronized(touchScreenSwapLock) {
		    	this.touchScreenSwapRow = touchScreenSwapRow;
		    	this.touchScreenSwapLeftCol = touchScreenSwapLeftCol;
		    	touchScreenSwap = true;
	    	}
    	}
    }
    
    /**
     * Unlike the swap request, this selection is consumed once by the next tick.
     */
    public void enqueueTouchSelectBlock(int touchSelectedRow, int touchSelectedCol) {
    	if (!isTutorial()) {
	    	synchronized (touchScreenSwapLock) {
	    		this.touchSelectRow = touchSelectedRow;
	    		this.touchSelectCol = touchSelectedCol;
	    		touchSelected = true;
	    	}
    	}
    }
	
	/**
	 * Returns a key history of the last k frames of controls -
	 * useful for networking and replays.
	 */
	public String getControlPacket(int k) {
		
        synchronized( renderLock ) {
		
	        String str = "";
	        
	        if (k > controlHistory.length)
	        	k = controlHistory.length;
	        
	        int index = controlHistoryIndex;
	        
	        if (index < 0) index = controlHistory.length - 1;
	        for (int i = 0; i < k; i++) {
	        	
	        	str = controlHistory[index].getFlags() + "|" + str;
	        	index--;
	        	if (index < 0) index = controlHistory.length - 1;
	        }
	        return str;
        
        }
	}
	
	/**
	 * Fills storage[offset] to storage[offset + k - 1] with the oldest entry first and the newest
	 * last. The caller must supply at least offset + k bytes.
	 */
	public void getControlPacketBytes(int k, byte[] storage, int offset) {
		
        synchronized( renderLock ) {
	        
	        if (k > controlHistory.length)
	        	k = controlHistory.length;
	        
	        
	        int index = controlHistoryIndex;
	        
	        if (index < 0) index = controlHistory.length - 1;
	        for (int i = 0; i < k; i++) {
	        	
	        	storage[offset + k - i - 1] = controlHistory[index].getBitFlags();
	        	index--;
	        	if (index < 0) index = controlHistory.length - 1;
	        }
        }
	}
	
	public void initControlHistory() {
		
        synchronized( renderLock ) {
			
			for (int i = 0; i < controlHistory.length; i++) {
				controlHistory[i] = new ControlInput();
			}
        }
	}
	
	/**
	 * Advances first and then copies, so controlHistoryIndex always names the frame just recorded.
	 */
	public void pushControlHistory() {
		
        synchronized( renderLock ) {
		
			controlHistoryIndex++;
			if (controlHistoryIndex >= controlHistory.length) {
				controlHistoryIndex = 0;
			}
			
			controlHistory[controlHistoryIndex].setFrom(currentControls);
			
        }
		
	}
	
	public void clearRandomIntegerHistory() {
		
		synchronized( renderLock ) {
			nextRandomIntegers.clear();
			lastRandomIntegers.clear();
		}
		
	}
	
	/**
	 * The integers consumed since the last clear are moved back in front of the next ones to be
	 * consumed.
	 */
	public void rewindRandomIntegers() {
		
		synchronized( renderLock ) {
			nextRandomIntegers.addAll(lastRandomIntegers);
			lastRandomIntegers.clear();
		}
		
	}
	
	/**
	 * The single path for state-affecting colour draws. It counts them in randomsUsed and asks gen
	 * for a value bounded by range.
	 */
	public int getNextRandomInteger(int range) {
		randomsUsed++;
		
		return gen.nextInt(range);
	}
    
    /**
     * Moves bounceOffset 6 * tickRate per tick. With height 20 and tickRate 1, the offset rises 6,
     * 12, 18, 24, flips at the peak and halves the height to 10, falls back to 0, then rises to a
     * lower peak. Once a fall starts with the height at 1 or less, the bounce stops and the offset
     * and reduce settings reset.
     */
    public void tickBounceEffect(int tickRate) {
    	if (bouncing) {
            bounceOffset += (BOUNCE_SPEED * bounceDir) * tickRate;
            	
            if (bounceDir < 0) {
                if (bounceOffset <= 0) {
                   	bounceOffset = 0;
                   	bounceDir *= -1;
                }
                if (bounceHeight <= END_BOUNCE_HEIGHT) {
                	bounceHeight = 0;
                	bounceReduce = BOUNCE_REDUCE_START;
                	bounceOffset = 0;
                	bouncing = false;	
                	return;
                }
            } 
            
            if (bounceDir > 0) {	
                if (bounceOffset >= bounceHeight) {
                   	bounceDir *= -1;
                   	bounceHeight /= 2;
                }
            } 		
        }
    	
    }
    
    /**
     * Allow the given AI to control the game
     */
    public void setAI(AI ai) {
    	// Stores the ai object and sets isAI. gameTick then copies its should... answers into
    	// currentControls each tick, alongside any queued keys.
    	this.ai = ai;
    	isAI = true;
    }
    
    public void setUsingAI() {
    	isAI = true;
    }
    
    public void unsetAI() {
    	isAI = false;
    }
    
    /**
     * Returns false without changing anything when the puzzle has no moves left, the pair is out
     * of range or in row 0, a cell is not swappable, the move would slide an empty cell under a
     * resting block, a block would be left over an empty cell, or both cells are empty.
     */
    public boolean swapBlocks(int cursorRow, int cursorLeftCol) {
    	
    	synchronized(renderLock) {
    	
		if (this.puzzleLevel != null && numSwapsLeft <= 0)
			return false;
		
	    if (!(cursorRow > 0 && cursorRow < board.size() && cursorLeftCol >= 0 && cursorLeftCol <= (board.get(0).length - 2))){
			return false;
	    }
	    
		if (!board.get(cursorRow)[cursorLeftCol].isSwappable()
				|| !board.get(cursorRow)[(cursorLeftCol + 1)].isSwappable())
			return false;
	
		// Can't move an empty cell under a block that is resting above it
		if (cursorRow < board.size() - 1) {
			if(board.get(cursorRow)[cursorLeftCol].isEmpty() && !board.get(cursorRow + 1)[cursorLeftCol].isEmpty()
					&& board.get(cursorRow + 1)[cursorLeftCol].type != -3
					&& !board.get(cursorRow + 1)[cursorLeftCol].cleared){
				return false;
			}
			
			if(board.get(cursorRow)[cursorLeftCol + 1].isEmpty() && !board.get(cursorRow + 1)[cursorLeftCol + 1].isEmpty()
					&& board.get(cursorRow + 1)[cursorLeftCol + 1].type != -3
					&& !board.get(cursorRow + 1)[cursorLeftCol + 1].cleared){
				return false;
			}
		}
		

		// Check to see if there is an empty cell below the thing we are about to swap
		// In which case, this swap is illegal
		if (cursorRow > 1) {
			if (board.get(cursorRow - 1)[cursorLeftCol].isEmpty() && !board.get(cursorRow)[cursorLeftCol].isEmpty()) {
				return false;
			}
			
			if (board.get(cursorRow - 1)[cursorLeftCol + 1].isEmpty() && !board.get(cursorRow)[(cursorLeftCol + 1)].isEmpty()) {
				return false;
			}

		}

	
		
		if (board.get(cursorRow)[cursorLeftCol].isEmpty()
				&& board.get(cursorRow)[(cursorLeftCol + 1)].isEmpty())
			return false;
		

		    // Only the type fields are exchanged. The Block objects stay in their cells, so blocks
		    // and board keep the same references, and touchSelectBlock is moved to stay on the
		    // dragged colour.
		    int tempType = board.get(cursorRow)[cursorLeftCol].type;
		    board.get(cursorRow)[cursorLeftCol].type = board.get(cursorRow)[(cursorLeftCol + 1)].type;
		    board.get(cursorRow)[(cursorLeftCol + 1)].type = tempType;
		    
		    if (touchSelectBlock == board.get(cursorRow)[cursorLeftCol])
		    	touchSelectBlock = board.get(cursorRow)[(cursorLeftCol + 1)];
		    else if (touchSelectBlock == board.get(cursorRow)[(cursorLeftCol + 1)])
		    	touchSelectBlock = board.get(cursorRow)[cursorLeftCol];
	
		    // If one of these blocks was recovering, reset its animation and start the swap slide
		    if (board.get(cursorRow)[cursorLeftCol].isNormalState()) {
		    	board.get(cursorRow)[cursorLeftCol].setNoAnimation();
		    	board.get(cursorRow)[cursorLeftCol].resetSwapAnim();
		    	board.get(cursorRow)[cursorLeftCol].swapOffset = Block.DIMENSION;
		    	board.get(cursorRow)[cursorLeftCol].swapDir = -1;
		    }
		    if (board.get(cursorRow)[(cursorLeftCol + 1)].isNormalState()) {
		    	board.get(cursorRow)[(cursorLeftCol + 1)].setNoAnimation();
		    	board.get(cursorRow)[(cursorLeftCol + 1)].resetSwapAnim();
		    	board.get(cursorRow)[(cursorLeftCol + 1)].swapOffset = -Block.DIMENSION;
		    	board.get(cursorRow)[(cursorLeftCol + 1)].swapDir = 1;
		    }
		
		    // Both cells are queued so that this tick's clear pass can find any match the swap
		    // made.
		    checkTheseBlocksForClear.add(new Cell(cursorRow, cursorLeftCol));
		    checkTheseBlocksForClear.add(new Cell(cursorRow, cursorLeftCol + 1));
		    
		    if (swapResetsSwapPressedTimer) {
			    // Forget how long the swap key has been held
			    synchronized( ControlInput.KEY_CODE_TO_TIME_PRESSED ) {
			    	ControlInput.KEY_CODE_TO_TIME_PRESSED.remove(Integer.valueOf(this.swap));
			    }
		    }
		    
		    Sound.setSound( 7 );
		    
		    // numSwaps counts every successful swap. A puzzle is lost once numSwaps reaches
		    // numMoves and the board has settled.
		    numSwaps++;
		    if (this.puzzleLevel != null && numSwapsLeft > 0)
		    	numSwapsLeft--;
		    
		    return true;
    	}
    }
    
    /**
     * Returns true when b would fall. The result is cached in unsupported. An empty or blocked cell
     * counts as no support, row 1 rests on the floor, and a cleared block still gives support.
     */
    private boolean isUnsupported(Block b) {
    	if (b.unsupported != null) {
    		return b.unsupported.value;
    	}
    	
    	if (b.isEmpty() || b.isBlocked())
    		return true;
    	
    	if (b.row == 1 || b.cleared)
    		return false;
    	
    	if (b.type == -3) {
    		boolean result = isUnsupported(b.gpParent);
    		MutableBoolean mb = supportedBooleanPool.get();
    		mb.value = result;
    		b.unsupported =  mb;
    		return result; 
    	} else {
    		boolean result = isUnsupported(board.get(b.row - 1)[b.col]);
    		MutableBoolean mb = supportedBooleanPool.get();
			mb.value = result;
    		b.unsupported = mb;
    		return result;
    	}
    }
    
    /**
     * Scans the cells directly below the garbage footprint. It counts as supported as soon as any
     * one of them is supported, and as unsupported if one of them belongs to itself or none give
     * support. A clearing garbage block always counts as supported.
     */
    private boolean isUnsupported(GarbageBlock b) {
    	
    	// A clearing garbage block never falls
    	if (b.garbageClearing) {
    		return false;
    	}
    	
    	if (b.unsupported != null) {
    		return b.unsupported.value;
    	}
    	
    	if (b.row == 1) {
    		return false;
    	}
    	
    	for (int c = b.col; c < b.col + b.blockWidth; c++) {
    		
    		if (board.get(b.row - 1)[c].gpParent == b) {
    			return true;
    		}
    		
    		if (!isUnsupported(board.get(b.row - 1)[c])) {
    			MutableBoolean mb = supportedBooleanPool.get();
    			mb.value = false;
    			b.unsupported = mb; 
    			return false;
    		}

    	}
    	
    	MutableBoolean mb = supportedBooleanPool.get();
		mb.value = true;
		b.unsupported = mb;
    	
    	return true;
    }
    
    /**
     * Outside puzzles, stop time grows by the chain or combo formula and is capped by difficulty.
     * A board already in its death grace time plays the recover animation on idle normal blocks,
     * and the grace timer is refilled. In puzzles only the sound plays.
     */
    private void addStopTime(int value, int type) {
    	Sound.setSound( 11 );
    	
    	if (puzzleLevel == null) {
    		if (type == 0) {
        		this.stopTime += (value - 1) * PER_CHAIN_STOP_FRAMES;
        	} else {
        		this.stopTime += (value - 3) * PER_COMBO_STOP_FRAMES;
        	}
	    	
	    	int maxStopFrames = getMaxStopFramesFromDifficultyLevel(difficultyLevel);
	    	if (this.stopTime > maxStopFrames) {
	    		this.stopTime = maxStopFrames;
	    	}
	    	
	    	// If the board was near death, show the recovery and restore the grace timer
	    	int finalDeathGraceTime = getFinalDeathGraceTimeFromDifficultyLevel(difficultyLevel);
	    	if(deathTimer < finalDeathGraceTime) {
	    		for(int blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
	    			Block b = blocks.get(blockIndex);

	    			if ( b.isNormalState() && b.animation == 0 ) {
	    				b.setRecoverAnimation();
			         }
	    		}
	    	}
	    	deathTimer = finalDeathGraceTime;
    	}
    	
    }
    
    private void handleLeft() {
    	// Keeps cursorLeftCol at 0 or more.
    	if (this.cursorLeftCol != 0) {
			Sound.setSound( 1 );
			this.cursorLeftCol--;
		}
    }
    
    private void handleRight() {
    	// Keeps cursorLeftCol at blockWidth - 2 or less, so the right cell of the pair always
    	// exists.
    	if (this.cursorLeftCol != this.blockWidth - 2) {
			Sound.setSound( 1 );
			this.cursorLeftCol++;
		}
    }
    
    private void handleUp() {
    	// Keeps cursorRow at blockHeight - 1 or less.
    	if (cursorRow != blockHeight - 1) {
			Sound.setSound(1);
			cursorRow++;
		}
    }
    
    private void handleDown() {
    	// Stops at row 1, because row 0 cannot be swapped.
    	if (cursorRow != 1) {
			Sound.setSound(1);
			cursorRow--;
		}
    }
    
    /**
     * Only acts when the top visible row is clear. fastStackRaise shortens the raise interval to 1
     * and quadruples pixels per step. If no garbage is clearing and either nothing is pending or
     * explodingLift is on, stop time is cancelled and the grace timer refilled.
     */
    private void handleRaise() {
    	if (isBoardNotFull()) {
			fastStackRaise = true;
			if (!hasClearingGarbageBlock && ((clearBlockEvents.size() == 0 && chains.size() == 0) || explodingLift)) {
				stopTime = 0;
				int finalDeathGraceTime = getFinalDeathGraceTimeFromDifficultyLevel(difficultyLevel);
				deathTimer = finalDeathGraceTime;
			}
		}
    }
    
    /**
     * The swap result is discarded, so a refused swap just leaves the board as it is.
     */
    private void handleSwap(int cursorRow, int cursorLeftCol){
    	this.swapBlocks(cursorRow, cursorLeftCol);
    }
    
    /**
     * Concatenates the type, x, y, row and col of every block in current list order, plus the
     * random draw count, and hashes the string. The result depends on the y sort done each tick.
     */
    public int gameHash() {
    	synchronized (this.renderLock) {
	
	    	String hashStr = "";
	    	for (int blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
		    	Block block = blocks.get(blockIndex);
		    	hashStr += (block.type) + "" + (block.x) + "" + block.y + "" + block.row + "" + block.col;		    	
	    	}
	    	
	    	hashStr += gen.numRandomsUsed;  
	    	return hashStr.hashCode();
    	}
    }
    
    /**
     * Sums the block fields and adds 3 for each grounded block and 7 for each other block. It
     * appends ",Dead" once the player has died.
     */
    public String gameDebugSummary() {
    	synchronized( this.renderLock) {
	    	String debug = "";
	    	
	    	debug += "NumBlocks:" + blocks.size() + ",";
	    	debug += "NumRandomsUsed:" + gen.numRandomsUsed + ",";
	    	
	    	int blockNumber = 0;
	    	for (int blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
		    	Block block = blocks.get(blockIndex);
		    	blockNumber = blockNumber + (block.type) + (block.x) + (block.y) + (block.row) + (block.col);		    	
		    	if (block.grounded) {
		    		blockNumber = blockNumber + 3;
		    	} else {
		    		blockNumber = blockNumber + 7;
		    	}
	    	}
	    	debug += "Hash:" + blockNumber;
	    	if (this.playerDead)
	    		debug += ",Dead";
	    	return debug; 
    	}
    }
	
    public void stopTouchSwapping() {
    	synchronized(touchScreenSwapLock) {
    		touchScreenSwap = false;
    	}
    }
    
    /**
     * Ticks each chain notice and each removed-block effect once, and drops those that are no
     * longer alive. The loop index and bound both step back after a removal.
     */
    private void tickChainNoticesAndBlockRemovedEffects(int tickRate) {
    	int sizeUtil = chainNotices.size();
		ChainNotice[] chainNoticesBackingArray = chainNotices.getBackingArray();
				               
    	for (int i = 0; i < sizeUtil; i++) {
			ChainNotice cn = chainNoticesBackingArray[i];
			cn.chainTick(tickRate);
			if(!cn.isAlive()) {
				chainNotices.remove(i);
				i--;
				sizeUtil--;
			}
		}   
		
		sizeUtil = blockRemovedEffects.size();
		BlockRemovedEffect[] blockRemovedEffectsBackingArray = blockRemovedEffects.getBackingArray();
		for (int i = 0; i < sizeUtil; i++) {
			BlockRemovedEffect effect = blockRemovedEffectsBackingArray[i];
			effect.tick(tickRate);
			if(!effect.isAlive()) {
				blockRemovedEffects.remove(i);
				i--;
				sizeUtil--;
			}
		}
    }

	/**
	 * Runs one frame under renderLock. The order matters: reset per-tick caches, do cosmetic
	 * updates, run the death or countdown early exits, raise the stack, gather input and apply it,
	 * expire clear events, move blocks and garbage, release garbage, detect matches, then update
	 * chains, send garbage, spawn queued garbage, and check win and death.
	 */
	public void gameTick(int tickRate) {
		
        synchronized( renderLock ) {
        	
	    	gameFrame += tickRate;
	    	stackRaisedCompletely = false;
	    	
	    	// isUnsupported results are cached per frame. The pool and every block's unsupported
	    	// are reset here before anything reads them.
	    	supportedBooleanPool.reset();	    	
	    	
	    	// Clears the per-tick landing guard and the support cache on every block, so stale
	    	// values from the last frame are never read.
	    	int sizeUtil = blocks.size();
			Block[] blocksBackingArray = blocks.getBackingArray();
			for (int index = 0; index < sizeUtil; index++) {
				Block b = blocksBackingArray[index];
				b.forcedThisFrame = false;
				b.unsupported = null;
			}
    	
	    wonGameThisFrame = false;

        // Rebuilt from nothing every tick. Each input source below only sets flags, and
        // pushControlHistory records the result.
        currentControls.reset();
        
        // With tickRate 1, the level rises once every 3001 ticks until it reaches
        // MAX_DIFFICULTY_LEVEL, and the raise interval follows it.
        if (difficultyLevel < MAX_DIFFICULTY_LEVEL) {
	        levelIncreaseTimeCount += tickRate;
	        
	        // Update difficulty
	        if (levelIncreaseTimeCount > 3000) {
	        	levelIncreaseTimeCount = 0;
	        	
				difficultyLevel++;
				setStackRaiseIntervalFromLevel(difficultyLevel);
	        }
        }
        
        tickBounceEffect(tickRate);
        
        
		cursorSprite.advanceFrame(tickRate);
		
		for(int i = 0; i < NUM_BACKGROUND_ANIMATIONS; i++) {
			if(backgroundAnimations[i] > 0)
				backgroundAnimations[i]--;
			 else {
				 if (nonStateRandom.nextInt(backgroundAnimationsChanceToFire[i]) == 0) {
					 backgroundAnimations[i] = backgroundAnimationsFrameLength[i];
				 }
			 }
		}
		
		if (particles.size() > 0) {
			Iterator<Particle> partIt = particles.iterator();
			while(partIt.hasNext()) {
				Particle cur = partIt.next();
				cur.tick();
				if(cur.life <= 0){
					partIt.remove();
				}
			}
		}
	
		if ((playerDead || playerWon) && !isPuzzleMode()) {
			gameStats.tickPosition();
		}
		
    	if(playerWon) {
    		int framesSinceWon = gameFrame - frameOfWin;
    		if(framesSinceWon == PUZZLE_WIN_RESET_DELAY)
	    		if (requestResetIfGameOver) {   				
	    			requestResetIfGameOver = false;
	    		}
    	}
		
    	// Win Animation
        if ((playerWon) && !isPuzzleMode()) {
			int framesSinceWon = gameFrame - frameOfWin - 16;

	    	if(framesSinceWon == PUZZLE_WIN_RESET_DELAY)
	    		if (requestResetIfGameOver) {   				
	    			requestResetIfGameOver = false;
	    		}
    		
	    	if (framesSinceWon == 0) {
		
				util = new int[blockWidth];
		
				sizeUtil = blocks.size();
				blocksBackingArray = blocks.getBackingArray();
				for (int blockIndex = 0; blockIndex < sizeUtil; blockIndex++) {
				    Block b = blocksBackingArray[blockIndex];
				    if (b.isNormalState()) {
						b.util = b.y;
						b.hopVelocity = nonStateRandom.nextInt(b.row + 4) + 6;
				    }
			    }
	    	}
	    	
		    if (framesSinceWon >= 0) {	
		    	for (int c = 0; c < util.length; c++)
					util[c] = Integer.MAX_VALUE;
				sizeUtil = blocks.size();
				blocksBackingArray = blocks.getBackingArray();
				for (int blockIndex = sizeUtil - 1; blockIndex >= 0; blockIndex--) {
				    Block b = blocksBackingArray[blockIndex];
				    // Skip the bottom row
				    if (b.row == 0) {
				    	continue;
				    }
			
				    if (b.isNormalState()) {		
						b.y += b.hopVelocity;
						if (b.y + Block.DIMENSION > util[b.col]) {
						    b.y = util[b.col] - Block.DIMENSION;
						    b.hopVelocity = 0;
						}
						util[b.col] = b.y;
						b.hopVelocity--;
						
						if (b.y < b.util) {
						    b.y = b.util;
						    b.hopVelocity = nonStateRandom.nextInt(b.row + 4) + 6;
						}	
				    }
				}
			
		    }
    	}
    	
        if (isTutorial()) {
        	
        	// Ticks the tutorial and its text. The handler is called with the current section once
        	// the section reports it is over.
        	Tutorial.advanceTutorial(tutorialRoundFrame);
        	
        	Tutorial.TutorialText tutorialText = Tutorial.getCurrentTutorialText();
        	if (tutorialText != null ) {
        		tutorialText.tickText();
        	}
        	
        	if (Tutorial.isTutorialOver(tutorialRoundFrame) && endOfTutorialHandler != null) {
        		endOfTutorialHandler.endOfTutorial(Tutorial.currentSection);
        	}
        	
        	tutorialRoundFrame++;
        } 
    	
    	if(playerDead) {
    		int framesSinceDeath = gameFrame - frameOfDeath;
	    	
	    	if(framesSinceDeath == ALLOW_RESET_AFTER_GAME_OVER_DELAY)
	    		if(requestResetIfGameOver)
	    			requestResetIfGameOver = false;
    	}
		
	    // The collapse starts DEATH_DELAY_FRAMES after death. Each block begins sinking once
	    // framesSinceDeath > (row + 1) * 7, so row 2 starts 22 frames in. b.util holds its speed,
	    // with -1 meaning not yet started. Blocks are walked lowest first, so util[c] stops each
	    // normal block on top of the one below it, while garbage sinks without limit. The method
	    // then returns, so no game logic runs after death.
	    if (playerDead ) {
	    	
			int framesSinceDeath = gameFrame - frameOfDeath - DEATH_DELAY_FRAMES;
			
			if (framesSinceDeath == 0) {
				util = new int[blockWidth];
			}
		
			if (framesSinceDeath >= 0 ) {	
			    for (int c = 0; c < util.length; c++)
			    	util[c] = Integer.MIN_VALUE;
			}
		    for (int blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
				Block b = blocks.get(blockIndex);
				if (framesSinceDeath >= 0) {
				    int blockHeight = 1;
				    boolean isGarbageBlock = false;
				    if (b instanceof GarbageBlock) {
				    	blockHeight = ((GarbageBlock)b).blockHeight;
				    	isGarbageBlock = true;
				    }
				    
				    if(framesSinceDeath > (b.row + 1) * 7) {
				    	if (b.util == -1) {
				    		if (isGarbageBlock)
				    			b.util = 5;
				    		else
				    			b.util = nonStateRandom.nextInt(3) + 5;
				    	}
				    	
				    	b.y -= b.util;
				    	if (!isGarbageBlock) {
				    		if (b.y < util[b.col])
				    			b.y = util[b.col];
				    		util[b.col] = Math.max(util[b.col], b.y + Block.DIMENSION * blockHeight);
				    	}
				    } else {
				    	b.util = -1;
				    }
				}
				
				if (b.isNormalState()) {
					b.tickExpressionAnimation(tickRate);
				} 
	    	}
		
		    pushControlHistory();
		
		    return;
		}
	    
	    // The countdown runs only outside puzzles and tutorials. With tickRate 1, sounds play at
	    // counts 0, 52 and 104, and a different sound plays at 156 because 156 + 53 reaches 160.
	    // All input is thrown away until the countdown ends.
	    if (puzzleLevel == null && !isTutorial && prematchCount < PREMATCH_FRAME_LENGTH) {
	    	if (prematchCount % 52 == 0) {
	    		if (prematchCount + 53 >= PREMATCH_FRAME_LENGTH) {
	    			Sound.setSound(16);
	    		} else {
	    			Sound.setSound(15);
	    		}
	    	}
	    	prematchCount += tickRate;
		    inPrematch = true;
		    
		    synchronized( keyQueue ) {
				keyQueue.clear();
				synchronized(touchScreenSwapLock) {
					touchScreenSwap = false;
					touchSelected = false;
				}
			}
			pushControlHistory();
			return;
	    } else {
		    inPrematch = false;
		    checkTheseBlocksForClear.clear();
		    
		    // During a fast raise the interval drops to 1 tick, so a step happens on every tick.
		    int trueStackRaiseInterval = stackRaiseInterval;
		    if (fastStackRaise && trueStackRaiseInterval > 1)
		    	trueStackRaiseInterval = 1;
		    // Puzzles never raise. The count carries its remainder over, so with an interval of 36
		    // and tickRate 1, raiseStack runs once per 36 ticks. When raising is blocked, stop
		    // time drains only while the board is settled, and any fast raise is cancelled.
		    if (puzzleLevel == null) {
		    	boolean boardNotFull = isBoardNotFull();
		    	boolean stackWantsToRaise = !this.hasClearingGarbageBlock && this.stopTime <= 0 && (clearBlockEvents.size() == 0 && chains.size() == 0);
		    	boolean explodingLiftCanRaise = explodingLift && !this.hasClearingGarbageBlock && this.fastStackRaise;
		    	       	
			    if (boardNotFull && (stackWantsToRaise || explodingLiftCanRaise)) {
			    	stackRaiseIntervalCount += tickRate;
			    	if (stackRaiseIntervalCount >= trueStackRaiseInterval) {
			    		if (!playerWon) {
			    			raiseStack(tickRate);
			    		}
			    		stackRaiseIntervalCount -= trueStackRaiseInterval;
			    	} 
			    } else {
			    	if (this.stopTime > 0 && canTickStopTime())
			    		this.stopTime -= tickRate;
			    	
					fastStackRaise = false;
			    	
			    }
		    }
	
		    // TickEvents
			tickChainNoticesAndBlockRemovedEffects(tickRate);
		
		    // Copies each movement, swap and raise answer into currentControls. For a touch swap
		    // it selects the right cell of the pair, so the touch-swap step later swaps that cell
		    // one column left, which exchanges exactly the pair at the given left column.
		    if (isAI && !playerWon) {
			
			    Other.slowDown = false;
			    ai.setNextMove();
			    if (ai.shouldMoveLeft()) currentControls.left = true;
			    if (ai.shouldMoveRight()) currentControls.right = true;
			    if (ai.shouldMoveUp()) currentControls.up = true;
			    if (ai.shouldMoveDown()) currentControls.down = true;
			    if (ai.shouldSwap()) {
			    	currentControls.swap = true;
			    }
			    if (ai.shouldRaise()) currentControls.raise = true;
			    if (ai.shouldTouchSwap()) {
			    	currentControls.touchSwap = true;
			    	currentControls.touchSwapRow = ai.getTouchSwapRow();
			    	currentControls.touchSwapLeftCol = ai.getTouchSwapLeftCol();
			    	
			    	touchSelectRow = currentControls.touchSwapRow;
			    	touchSelectCol = currentControls.touchSwapLeftCol;
			    	touchSelectBlock = board.get(touchSelectRow)[touchSelectCol + 1];
			    }
		    }
		    
		    // Do automated swaps for tutorial
		    if (isTutorial()) {
		    	Tutorial.TutorialSwap tutorialSwap = Tutorial.getNextSwap();
		    	if (tutorialSwap != null && roundFrame >= tutorialSwap.roundFrame) {
		    		currentControls.touchSwap = true;
		    		currentControls.touchSwapRow = tutorialSwap.row;
		    		currentControls.touchSwapLeftCol = tutorialSwap.leftCol;
		    		currentControls.swap = true;
		    		
		    		cursorRow = tutorialSwap.row;
		    		cursorLeftCol = tutorialSwap.leftCol;
		    		
		    		touchSelectRow = cursorRow;
		    		touchSelectCol = tutorialSwap.leftCol + 1;
		    		
		    		touchSelectBlock = board.get(touchSelectRow)[touchSelectCol];
		    		Tutorial.usedSwap(roundFrame);
		    	}
		    	
		    	// Do automated level raising for tutorial
		    	long nextRaiseFrame = Tutorial.getNextRaiseFrame();
		    	if (roundFrame == nextRaiseFrame) {
		    		currentControls.raise = true;
		    	}
		    }
 
		
		    // Touch requests are merged first. The selection is consumed here, but the touch swap
		    // persists. Then every queued key code is compared with each binding, so several
		    // actions can be set on one tick, and the queue is emptied.
		    synchronized( keyQueue ) {
		    	
		    	// Add on touch screen swap and selection
		    	synchronized(touchScreenSwapLock) {
		    		if (touchScreenSwap) {
		    			currentControls.touchSwap = true;
		    			currentControls.touchSwapRow = touchScreenSwapRow;
		    			currentControls.touchSwapLeftCol = touchScreenSwapLeftCol;
		    		}
		    		
		    		if (touchSelected) {
		    			currentControls.touchSelectBlock = true;
		    			currentControls.touchSelectBlockCol = touchSelectCol;
		    			currentControls.touchSelectBlockRow = touchSelectRow;
		    			touchSelected = false;
		    		}
		    		
		    	}
		    	
			    if (keyQueue.size() > 0) {
			    	
					for (Integer i : keyQueue) {
		
					    if (i == up) {
					    	currentControls.up = true;
					    }
					    if (i == down) {
					    	currentControls.down = true;
					    }
					    
					    if (i == left) {
					    	currentControls.left = true;
					    }
					    if (i == right) {
					    	currentControls.right = true;
					    }
					    
					
					    if (i == swap) {
					    	currentControls.swap = true;
					    }
					    
					    if (i == raise) {
					    	currentControls.raise = true;
					    }
					    
					    // Enter
					    if (i == 10 && isAI) {
					    	asciiBoard();
					    }
					}

			    }
		
			    keyQueue.clear();
			}
		
	
			// No input applies once the board has won. Cursor moves are handled before the swap,
			// so a move and a swap on the same tick swap at the new cursor position.
			if (!playerWon) {
				boolean hadSwap = false;
				if (currentControls.left) {
					handleLeft();
				}
				if (currentControls.right) {
					handleRight();
				}
				if (currentControls.up) {
					handleUp();
				}
				if (currentControls.down) {
					handleDown();
				}
				
				// For example, with blockHeight 12 and the highest non-empty row at 4, fracRaised
				// is 4 / 11, about 0.36, so an autoRaisePerc of 50 triggers a raise.
				boolean autoRaise = false;
				
				if (!isAI && autoRaisePerc > 0) {
					int highestNonEmptyRow = this.getHighestNonEmptyRow();
					float fracRaised = highestNonEmptyRow / (float)(this.blockHeight - 1);
					if(fracRaised < (this.autoRaisePerc / 100f)) {
						autoRaise = true;
					}
				}
				if (currentControls.raise || autoRaise) {
					handleRaise();
				}
				
			    if (currentControls.swap) {
			    	hadSwap = true;
			    	handleSwap(cursorRow, cursorLeftCol);
			    }
			    
			    // The selection is cleared and then set again only for an in-range, normal-state
			    // cell above row 0.
			    if (currentControls.touchSelectBlock) {
			  
			    	touchSelectBlock = null;
			    	if (currentControls.touchSelectBlockRow > 0 
			    			&& currentControls.touchSelectBlockCol >= 0 
			    			&& currentControls.touchSelectBlockRow < board.size()
			    			&& currentControls.touchSelectBlockCol < blockWidth
			    			&& board.get(currentControls.touchSelectBlockRow)[currentControls.touchSelectBlockCol].isNormalState()) {
			    		touchSelectBlock = board.get(currentControls.touchSelectBlockRow)[currentControls.touchSelectBlockCol];
			    	}
			    }
			    
			    // If we selected a block and swapped it toward the touched column
			    if (currentControls.touchSwap && touchSelectBlock != null && touchSelectBlock.col != currentControls.touchSwapLeftCol) {
			    	if (currentControls.touchSwapLeftCol < touchSelectBlock.col) {
			    		handleSwap(touchSelectBlock.row, touchSelectBlock.col - 1);				    		
			    	} else {
			    		handleSwap(touchSelectBlock.row, touchSelectBlock.col);
			    	}
			    }
			    
			    // In tutorials the highlight stays on the block just moved until the fade-in time
			    // after the last scripted swap has passed.
			    if (isTutorial) {
			    	if (hadSwap) {
			    		boolean clearTouchSelected = !Tutorial.showSelectedBlock() && (Tutorial.getLastSwapFrame() + PRE_MATCH_FADE_IN_FRAME_LENGTH <= roundFrame);
			    		if (clearTouchSelected) {
			    			touchSelectBlock = null;
			    		} else {
			    			touchSelectBlock = board.get(cursorRow)[(Tutorial.lastSwapDir()) ? cursorLeftCol : cursorLeftCol + 1];
			    		}
			    	} else if (Tutorial.getLastSwapFrame() + PRE_MATCH_FADE_IN_FRAME_LENGTH <= roundFrame){
			    		touchSelectBlock = null;
			    	}
			    }
			}
		
		    if (!playerWon && !playerDead) {
		    	roundFrame += tickRate;
		    	
		    }
		
		    // Recorded after all input sources are merged and applied, so the history holds
		    // exactly what this frame acted on.
		    pushControlHistory();
		    
			// Each event counts down. The first event to expire on a tick creates one new Chain,
			// which is shared by every expiring type 0 event that carries none. A type 0 event
			// hands its chain to each normal block above in the column that has no chain or a
			// weaker one, then empties its own cell, so those blocks fall as part of the chain.
			if (clearBlockEvents.size() > 0) {
				
				Chain newChain = null; // Keeps track of whether we need to create a new chain object
				for (int clearBlockEventsIndex = 0; clearBlockEventsIndex < clearBlockEvents.size(); clearBlockEventsIndex++) {
					BlockEvent be = clearBlockEvents.get(clearBlockEventsIndex);
					
					be.tick -= tickRate;
					
					if (be.tick <= 0) {
						if (newChain == null) {
						   	newChain = new Chain();
						   	chains.add(newChain);
						}
						
						if (be.type == 1) {
							score += EACH_BLOCK_CLEARED_SCORE;

							blockRemovedEffects.add(new BlockRemovedEffect(be.block.x, be.block.y, 10, be.block.type));
							
							Sound.setSound( 0 );
							be.block.visible = false;
							
						}
						
						if (be.type == 0) {
							Chain chain = (be.util == null) ? newChain : be.util;
							for (int r = be.block.row + 1; r < board.size(); r++) {
								if (board.get(r)[be.block.col].isNormalState() && (board.get(r)[be.block.col].chain == null || board.get(r)[be.block.col].chain.multiplier < chain.multiplier)) {
									board.get(r)[be.block.col].chain = chain;
								}
							}
							
							board.get(be.block.row)[be.block.col].setEmpty();

							board.get(be.block.row)[be.block.col].chain = null;	
							
						}
						clearBlockEvents.remove( clearBlockEventsIndex );
						clearBlockEventsIndex--;
					}  
				}
			}
		
			triggerFallBlocks.clear();
		    triggerGarbageFallBlocks.clear();
		
		    garbageBlocksThatLanded.clear();
			boolean garbageBlockLanded = false;
			int garbageLandedHeightTotal = 0;
						
			// Remove reaped blocks
			for(int blockIndex = 0; blockIndex < blocks.size(); blockIndex++){
				Block b = blocks.get(blockIndex);
				
				if (b.reapMe){
					blocks.remove(blockIndex);
					blockIndex--;
				}
			}
			
			// Sort blocks by y, lowest first
			Block[] blockArray = blocks.getBackingArray();
			int numBlocks = blocks.size();
		    for (int i = 1; i < numBlocks; i++) {
		        Block insertMe = blockArray[i];
		        int j;
		        for (j = i - 1; j >= 0 && blockArray[j].y > insertMe.y; j--) {
		        	blockArray[j + 1] = blockArray[j];
		        }
		        blockArray[j + 1] = insertMe;
	        }
		    
		    // Delays and gravity are recomputed here so that a mid-game level rise affects this
		    // tick's movement and new garbage.
		    setGarbageClearDelayFromDifficultyLevel(difficultyLevel);
		    
		    int gravity = getGravityFromDifficultyLevel(difficultyLevel);
		    
		    sizeUtil = blocks.size();
			blocksBackingArray = blocks.getBackingArray();
			for(int blockIndex = 0; blockIndex < sizeUtil; blockIndex++){
				
				Block b = blocksBackingArray[blockIndex];
		
			    if ( b.cleared )
					b.clearedFrame++;
			    
			    // Don't move the garbage chain blocks cause the parent kinda handles that
			    if (b.type == -3) {
			    	if (b.gpParent == null) {
			    		GarbageBlock gb = (GarbageBlock)b;
			    		// Frees the old footprint and searches down from the row below for the
			    		// first row where any covered column is landable. If no row from 1 up
			    		// qualifies, the search stops at row 0. For example, with gravity 10 and
			    		// 25 pixels to fall, the garbage moves 10, then 10, and the remaining 5
			    		// lets it snap into place.
			    		if ( !b.grounded ) {
						    unBlockBoard( gb );
						
							int currentRow = gb.y / Block.DIMENSION;
							
							int stopRow = currentRow - 1;
							
							for(; stopRow >= 1; stopRow--){
								boolean break2 = false;
								for (int c = gb.col; c < gb.col + gb.blockWidth; c++) {
								    if ( board.get(stopRow)[c].isLandable() ) {
								    	break2 = true;
								    	break;
								    }
								}
								if (break2)
									break;
								
							}
							
							if(gb.y - ((board.get(stopRow)[gb.col].y) + Block.DIMENSION) <= gravity){
								gb.y = board.get(stopRow)[gb.col].y + Block.DIMENSION;
								// For each covered column, this fills the rows from stopRow + 1
								// upward with the garbage type and parent, and queues the bottom
								// cell for matching. garbageLandedHeightTotal grows by blockHeight
								// for each covered column, so a 6-wide, 1-high block adds 6.
								for (int c = gb.col; c < gb.col + gb.blockWidth; c++) {
									// Mark every cell the garbage block covers
									int goalRow = stopRow + 1 + gb.blockHeight;									
									for (int r = stopRow + 1; r < goalRow; r++) {
										board.get(r)[c].setType(gb.type);
										board.get(r)[c].gpParent = gb;
									}	

									gb.row = stopRow + 1;
									gb.hoverCount = 0;
									gb.grounded = true;
									garbageBlockLanded = true;
									garbageBlocksThatLanded.add(gb);
									garbageLandedHeightTotal += gb.blockHeight;
									
							    	checkTheseBlocksForClear.add(new Cell(stopRow + 1, c));
	
								}								
							}
							
							else{
								gb.y -= gravity;
								blockBoard( gb );
							}
							
						} else {
							// A grounded garbage block with nothing under it counts hover ticks
							// and is released after FALL_DELAY. Any support found resets the
							// count.
							if (isUnsupported(gb)) {
								
								gb.hoverCount += tickRate;
								if(gb.hoverCount > FALL_DELAY){						
									triggerGarbageFallBlocks.add( gb );
								}
							} else {
								gb.hoverCount = 0;
							}
				    	}
			        }
	    		} else {
	    			// Normal cells. An empty cell keeps no hover count.
	    			if (b.isEmpty() && b.hoverCount > 0) {
	    				b.hoverCount = 0;
	    			}
			
	    			b.tickSwapAnim(tickRate);
	    			b.tickExpressionAnimation(tickRate);
	
					// A falling block frees the cells it covered, finds the first landable cell
					// below it in its column, and either snaps onto it or moves down by gravity
					// and marks its new cells.
					if (!b.grounded) {
					    b.fallTime += tickRate;
					
					    unBlockBoard( b );
			
						int currentRow = b.y / Block.DIMENSION;
						
						int stopRow = currentRow - 1;
						for(; stopRow >= 1; stopRow--){
							if ( board.get(stopRow)[b.col].isLandable() ) {
								break;
							}
						}
						
						if(b.y - ((board.get(stopRow)[b.col].y) + Block.DIMENSION) <= gravity){
							b.y = board.get(stopRow)[b.col].y + Block.DIMENSION;
							
							// A cell above a support that was just released this tick is flagged
							// forcedThisFrame. Any block reaching it keeps falling and tries again
							// next tick.
							if (board.get(stopRow)[b.col].forcedThisFrame) {
								blockBoard( b );
								continue;
							}

							// If the support is a normal block over an empty cell, the faller
							// stays in the air, the cell it would take is flagged, and the support
							// is queued to fall.
							if (stopRow > 1) {
								// We shouldn't be able to land on a thing that is unsupported
								if (board.get(stopRow)[b.col].isNormalState() && board.get(stopRow - 1)[b.col].isEmpty()) {
									blockBoard( b );
									board.get(stopRow + 1)[b.col].forcedThisFrame = true;
									triggerFallBlocks.add(board.get(stopRow)[b.col]);
									continue;
								}
							}
							
							// Landing copies the type and chain into the grid cell, starts the
							// land animation, moves the touch selection onto that cell and queues
							// it for matching. The falling object is then reaped.
							board.get(stopRow + 1)[b.col].setType( b.type );
						    board.get(stopRow + 1)[b.col].chain = b.chain;
						    
						    board.get(stopRow + 1)[b.col].setLandAnimation();
						    
						    if (b == touchSelectBlock) {
						    	touchSelectBlock = board.get(stopRow + 1)[b.col];
						    }
						    
						    checkTheseBlocksForClear.add(new Cell(stopRow + 1, b.col));
					
						    Sound.setSound( 2 );
						    b.fallTime = 0;
						    b.reapMe = true;
						}
						
						else{
							b.y -= gravity;
							blockBoard( b );
						}
						
					} else { // If this block is grounded
						// Row 1 rests on the floor, so only higher rows are checked. An
						// unsupported block counts hover ticks toward falling. A supported block
						// drops any chain it carried, because it settled without matching.
						if (b.isNormalState() && b.row > 1) {
							if (isUnsupported(b)) {
								
								b.hoverCount += tickRate;
								
								if ( b.isEmpty() ) {
									throw new IllegalStateException("Block: " + b + " is empty, unsupported, and falling.  This likely indicates a bug.");
								}	
								if(b.hoverCount > FALL_DELAY){
									triggerFallBlocks.add( b );
								}
							} else {
								b.chain = null;
								b.hoverCount = 0;
							}
						}
						
						// Idle animations play only while the grace timer is full. Each idle
						// normal block has a chance of 1 in 200 / tickRate per tick, using
						// nonStateRandom.
						int finalDeathGraceTime = getFinalDeathGraceTimeFromDifficultyLevel(difficultyLevel);

						if (deathTimer >= finalDeathGraceTime && b.isNormalState() && b.animation == 0) {
							 
					    	  if (nonStateRandom.nextInt(200 / tickRate) == 0) {
					    		  int whichIdle = nonStateRandom.nextInt(4);
					    		  if ( whichIdle == 0)
					    			  b.setIdleAnimation();
					    		  if ( whichIdle == 1)
					    			  b.setIdleAnimation2();
					    		  if ( whichIdle == 2)
					    			  b.setIdleAnimation3();
					    		  if ( whichIdle == 3)
					    			  b.setIdleAnimation4();  
					    	  }
					    }
				    }
			}
			}
		
			// Garbage that is fully cleared waits until the last garbage in its linked group has
			// also cleared, then runs its pause and is queued for transfer. Garbage still clearing
			// advances one step, and it keeps hasClearingGarbageBlock set for this tick. Reaped
			// garbage is then dropped from garbageBlocks.
			transferMe.clear(); 
			hasClearingGarbageBlock = false;
			if (!playerWon) {
				for (int garbageBlockIndex = 0; garbageBlockIndex < garbageBlocks.size(); garbageBlockIndex++) {
					 GarbageBlock gb = garbageBlocks.get(garbageBlockIndex);
					 if (gb.reapMe) continue;
					 if (gb.garbageCleared) {
						 if (gb.garbageLinkEnd.garbageCleared) {
							if (gb.isDoneClearingPause()) {
								transferMe.add(gb);
							} else {
								gb.advanceClearingPause();
							 }   
						 }
					 } else if (gb.garbageClearing) {
						 hasClearingGarbageBlock = true;
						 gb.clearNextBlock(this);
					 }
				 }
				
				 for (int garbageBlockIndex = 0; garbageBlockIndex < garbageBlocks.size(); garbageBlockIndex++) {
					 GarbageBlock gb = garbageBlocks.get(garbageBlockIndex);
					 if (gb.reapMe) {
						 garbageBlocks.remove(garbageBlockIndex);
						 garbageBlockIndex--;
					 }
				 }
			 }
			
		    // If a garbage block has fully burnt out
		    if (transferMe.size() > 0) {
		    	// Blocks transferred out of garbage all join one new chain with multiplier 1.
		    	// Garbage left with no height is reaped.
		    	Chain garbageTransferChain = new Chain();
		    	garbageTransferChain.multiplier = 1;
		    	chains.add(garbageTransferChain);

		    	for (int garbageBlockIndex = 0; garbageBlockIndex < transferMe.size(); garbageBlockIndex++) {
					GarbageBlock gb = transferMe.get(garbageBlockIndex);
					gb.transferBlocks(this, garbageTransferChain);
		    		if (gb.blockHeight == 0) {
		    			gb.reapMe = true;
		    		}
		    	}
		    }
		
			// Detaches each queued block that is still grounded, so a block queued twice is
			// detached only once. Its grid cell gets a type -2 placeholder whose blockedBy is the
			// block. The block itself stays in blocks and starts falling next tick.
			if (!playerWon) {
	    		for (int i = 0; i < triggerFallBlocks.size(); i++) {
				    Block b = triggerFallBlocks.get(i);
				    if (b.grounded) {
				    	b.grounded = false;
					    b.fallTime = 0;
					    
					    Block newBlock = new Block( b.row, b.col, -2 );
					    newBlock.blockedBy = b;
					    
					    blocks.add(newBlock);
					    board.get(b.row)[b.col] = newBlock;
					    
				    }
			    }
	    	}
		
			// The land effects apply only if some landed garbage sits at or below the top visible
			// row.
			boolean doGarbageBlockLandAnimation = false;
			sizeUtil = garbageBlocksThatLanded.size();
			if (sizeUtil > 0) {
				for (int garbageBlocksThatLandedIndex = 0; garbageBlocksThatLandedIndex < sizeUtil; garbageBlocksThatLandedIndex++) {
				    GarbageBlock gb = garbageBlocksThatLanded.get(garbageBlocksThatLandedIndex);
					int row = gb.row;
					// Only do the garbage block land animation block if some of the garbage block is visible
					if (row <= blockHeight - 1) {
						doGarbageBlockLandAnimation = true;
						break;
					}
				}
			}
			
			if (!playerWon && garbageBlockLanded) {
				Sound.setSound( 5 );
			}
			
			// Unless garbage is clearing, a landing adds 10 stop frames up to 50, within the
			// difficulty cap. It also bounces by (total << 2) * 3, capped at 40, so a 6-wide
			// block's total of 6 gives 72, which becomes 40.
			if (garbageBlockLanded && doGarbageBlockLandAnimation) {
			    if (!hasClearingGarbageBlock) { 	  
			    	int stopTimeAdd = 10;
			    	if (this.stopTime < 50) {
			    		this.stopTime += stopTimeAdd;
			    		
			    		if (this.stopTime > 50 ) {
			    			this.stopTime = 50;
			    		}
			    	}
			    	
			    	int maxStopFrames = getMaxStopFramesFromDifficultyLevel(difficultyLevel);
			    	if (this.stopTime > maxStopFrames) {
			    		this.stopTime = maxStopFrames;
			    	}
			    	bouncing = true;
	    			bounceHeight = Math.max(bounceHeight, (garbageLandedHeightTotal << 2) * 3);
	    			
	    			if (bounceHeight > MAX_BOUNCE_HEIGHT)
	    				bounceHeight = MAX_BOUNCE_HEIGHT;
			    }
			    
			    // Each landed garbage block is stamped with gameFrame in util, which marks it as
			    // already visited, and seeds the squish work list.
			    sizeUtil = garbageBlocksThatLanded.size();
				for (int garbageBlocksThatLandedIndex = 0; garbageBlocksThatLandedIndex < sizeUtil; garbageBlocksThatLandedIndex++) {
				    GarbageBlock gb = garbageBlocksThatLanded.get(garbageBlocksThatLandedIndex);
					gb.util = gameFrame;
				    utilList.add(gb);
			    }
				
				// Squish every block under a landed garbage block, following
				// any garbage blocks resting further down
				int utilListSize = utilList.size();
			   
				// Each pass takes the head of utilList. For each covered column it walks down
				// toward row 1, squishing normal blocks until it hits a cell that is not normal.
				// Garbage found on the way that is not clearing and not yet visited this frame is
				// appended, so the squish spreads through stacked garbage. The do-while repeats
				// until the list is empty.
				do {
					int gbIndex = 0;
					while (utilListSize > 0) {
						GarbageBlock gb = utilList.get(gbIndex);
						int row = gb.row;
						for (int col = gb.col; col < gb.col + gb.blockWidth; col++) {
							row = gb.row;
							
							while(--row != 0) {
								// Cases when we should add to the garbage block list
								if ( board.get(row)[col].type == -3
										&& !board.get(row)[col].gpParent.garbageCleared 
										&& !board.get(row)[col].gpParent.garbageClearing
										&& board.get(row)[col].gpParent.util != gameFrame) {
									
									utilList.add(board.get(row)[col].gpParent);
									board.get(row)[col].gpParent.util = gameFrame;
								}
								
								if (!board.get(row)[col].isNormalState()) {
									break;
								}
								
								board.get(row)[col].setSquishAnimation();
							}
				
						}
						
						utilList.remove(gbIndex);
						gbIndex--;
						utilListSize--;
						gbIndex++;
					}
					utilListSize = utilList.size();
				} while(utilListSize > 0);

			}
			
			// Garbage blocks that have been resting upon blocks that fell
	    	if (triggerGarbageFallBlocks.size() > 0) {
				final int triggerGarbageFallBlocksSize = triggerGarbageFallBlocks.size();
				     
			    for (int triggerGarbageFallBlocksIndex = 0; triggerGarbageFallBlocksIndex < triggerGarbageFallBlocksSize; triggerGarbageFallBlocksIndex++) {
		    		GarbageBlock b = triggerGarbageFallBlocks.get(triggerGarbageFallBlocksIndex);
				    fastStackRaise = false;
				    b.grounded = false;				
				    blockBoard( b );
			    }
	    	}
	    
			// Runs the match test on every queued cell. Matched blocks go into clearedBlocks, and
			// garbage set off by them goes into garbageChain.
			clearedBlocks.clear();
			garbageChain.clear();
			
			for (int i = 0; i < checkTheseBlocksForClear.size(); i++) {
				Cell c = checkTheseBlocksForClear.get(i);
		    	clearBlocks(c.row, c.col, garbageChain, clearedBlocks);
		    }
				
			int numSeparatorBlocks = 0;
			// Two cells can both report the same block. The first copy marks it cleared and starts
			// its animation, and later copies see cleared and are removed. Blocks cleared on
			// earlier ticks never reach this list, because cp rejects them.
			for(int clearedBlocksIndex = 0; clearedBlocksIndex < clearedBlocks.size(); clearedBlocksIndex++){
				Block b = clearedBlocks.get(clearedBlocksIndex);
				if(!b.cleared){
					b.cleared = true;
					b.setClearedAnimation();
				} else{
				    clearedBlocks.remove(clearedBlocksIndex);
				    clearedBlocksIndex--;
				}
		    }
			
		    // Set up garbage blocks in a garbage chain so they pass their destruction
		    // to the opposing player
			if (garbageChain.size() > 0) {
				Collections.sort(garbageChain, new Comparator<GarbageBlock>() {
					@Override
					public int compare(GarbageBlock one, GarbageBlock two) {
						return one.y - two.y;
					}
				});		
				
				// Sorted by y, lowest first. Every member's garbageLinkEnd is the highest garbage,
				// and each one links to the one below it, so no member transfers until the top one
				// has finished clearing.
				garbageChain.get(0).garbageLinkEnd = garbageChain.get(garbageChain.size() - 1);
				
				for (int i = 1; i < garbageChain.size(); i++) {
					garbageChain.get(i).garbageLink = garbageChain.get(i - 1);
					garbageChain.get(i).garbageLinkEnd = garbageChain.get(garbageChain.size() - 1);
				}
			}

			bumpedChains.clear();
			int noticeX = -1;
			int noticeY = -1;
			
			chainNoticeHash.clear();
			
			// Blocks pop 8 frames apart and all cells empty together after the last pop. With
			// clearTime 36 and 3 blocks, pops come at 36, 44 and 52, and the cells empty at 60.
			int clearTime = getBlockClearTimeFromDifficultyLevel(difficultyLevel);					
			int clearedTime = clearTime + 8 * clearedBlocks.size();	
			int blockPoppedTime = clearTime;
			
			clearedBlocks.quickSort(clearedBlocksComparator);
			
			for(int clearedBlocksIndex = 0; clearedBlocksIndex < clearedBlocks.size(); clearedBlocksIndex++){
				Block b = clearedBlocks.get(clearedBlocksIndex);
				
				// Keeps the position of the highest cleared block for the combo notice.
				if (b.y > noticeY) {
					noticeX = b.x;
					noticeY = b.y;
				}
		
				// If it was a chain block
				if ( b.chain != null ) {
				    bumpedChains.add( b.chain );
				    ChainNotice cn = chainNoticeHash.get(b.chain);
				    // If this is the first block of its chain
				    if ( cn == null ) {
				    	ChainNotice cn1 = new ChainNotice(b.x, b.y + this.stackRaiseCount, 0, b.chain.multiplier + 1);
				    	chainNoticeHash.put(b.chain, cn1);				    	
				    }			    
				    // Otherwise, just alter its position
				    else if ( b.y + this.stackRaiseCount > cn.y) {
				    	cn.x = b.x;
				    	cn.y = b.y + this.stackRaiseCount;
						cn.yF = cn.y;
				    } 
				} 	
				clearBlockEvents.add(new BlockEvent(b, 0, clearedTime, b.chain));
				clearBlockEvents.add(new BlockEvent(b, 1, blockPoppedTime, null));
				blockPoppedTime += 8;
			}	
				
			if (chainNoticeHash.size() > 0) {
				for(ChainNotice cn : chainNoticeHash.values()) {
					chainNotices.add(cn);
				}
			}
					 
			// Each chain is bumped once per tick however many of its blocks cleared. After the
			// bump, multiplier 2 scores 50 * 2 = 100 and multiplier 3 scores 200. Each bumped
			// chain also adds 50 stop frames before the cap.
			if (bumpedChains.size() > 0) {		
				for (Chain c : bumpedChains) {
				    c.multiplier++;
				    score += CHAIN_SCORE * (2 << (c.multiplier - 2));
				    addStopTime(2, 0);
				    c.stillAlive = true;
				}
			}

			// Chains still held by a block stay alive
			for(int blockIndex = 0; blockIndex < blocks.size(); blockIndex++){
				Block b = blocks.get(blockIndex);
				if (b.chain != null) {
					b.chain.stillAlive = true;   
				}
			} 	
			
			// Chains of pending clear events stay alive too
			if (clearBlockEvents.size() > 0) {
				for (int clearBlockEventsIndex = 0; clearBlockEventsIndex < clearBlockEvents.size(); clearBlockEventsIndex++) {
					BlockEvent be = clearBlockEvents.get(clearBlockEventsIndex);
					
					if (be.type == 0 && be.util != null) {
						be.util.stillAlive = true;	
					}
					
				}	
			}
			
			// A chain that nothing marked alive this tick ends. If it reached a multiplier above
			// 1, it is recorded and sends the enemy a full-width garbage of height multiplier - 1,
			// so a 3-chain sends 2 rows. Survivors have their flag cleared for the next tick.
			sizeUtil = chains.size();
			Chain[] chainBackingArray = chains.getBackingArray();
			for (int chainIndex = 0; chainIndex < sizeUtil; chainIndex++) {
			    Chain c = chainBackingArray[chainIndex];
			    
			    if (!c.stillAlive) {
					if (c.multiplier > 1) {
						if (c.multiplier > 5) {
							Sound.setSound( 10 );
						}		
						else if ( c.multiplier > 3) {
							Sound.setSound( 6 );
						}
						
						gameStats.addChain(c.multiplier);
						
						if ( enemyBoard != null ) {
						    enemyBoard.dropGarbageBlock( enemyBoard.blockWidth, c.multiplier - 1, 0, false, gameFrame + GARBAGE_BLOCK_DROP_DELAY_FRAMES, round );
						}
				    }
		
				    chains.remove(chainIndex);
				    sizeUtil--;
				    chainIndex--;
			    } else {
				    c.stillAlive = false;
			    }
			}            
			
			// Now reset chains on the checked cells
			for (int i = 0; i < checkTheseBlocksForClear.size(); i++) {
				Cell c1 = checkTheseBlocksForClear.get(i);
				if(!board.get(c1.row)[c1.col].haveNotFallenSinceCreatedByGarbage) {
					board.get(c1.row)[c1.col].chain = null;
				} else {	
					board.get(c1.row)[c1.col].haveNotFallenSinceCreatedByGarbage = false;			    
				}
			}
			
			if ( numSeparatorBlocks > 0 && enemyBoard != null) {					    		
	   			int numBlocksToSend = numSeparatorBlocks - 2;
	    			for (int k = 0; k < numBlocksToSend; k++) {
	        			score += SEPARATOR_BLOCK_SCORE * numSeparatorBlocks;
	        			enemyBoard.dropGarbageBlock(blockWidth, 1, 0, true, gameFrame + GARBAGE_BLOCK_DROP_DELAY_FRAMES, round);
	        		}       		
			}
			
			// A combo of 4 scores 20 * 2 = 40, and a combo of 5 scores 80. Its notice is lifted
			// when a chain notice was also placed this tick.
			if ( clearedBlocks.size() > 3 ) {
				score += COMBO_SCORE * (2 << (clearedBlocks.size() - 4));
				gameStats.addCombo(clearedBlocks.size());
			    
			    if (chainNoticeHash.size() == 0) {
					chainNotices.add(new ChainNotice(noticeX, this.stackRaiseCount + noticeY, 1, clearedBlocks.size()));
			    } else {
					chainNotices.add(new ChainNotice(noticeX, this.stackRaiseCount + noticeY + (int)(Block.DIMENSION * CHAIN_NOTICE_Y_DISPLACEMENT_MULTIPLIER_BLOCK), 1, clearedBlocks.size()));
			    }
			    
			    addStopTime(clearedBlocks.size(), 1);

			    // Sends combo size minus one in garbage width. For a 6-wide enemy, a 4-combo sends
			    // one 3-wide block, alternating between the left edge and the right edge. An
			    // 8-combo (7 = width + 1) sends widths 5 and 2. A 14-combo sends a full row, then
			    // 5, then 2. The pieces are separators when a chain also cleared this tick.
			    if (enemyBoard != null) {
		    		
		    		int remaining = clearedBlocks.size() - 1;

		    		while(true) {
		    			boolean isSeparator = chainNoticeHash.size() > 0;
		    			
		    			if (remaining == enemyBoard.blockWidth + 1) {
		    				// Exactly full width + 1: drop a block one short of full width, then a 2 wide one
		    				enemyBoard.dropGarbageBlock(enemyBoard.blockWidth - 1, 1, 0, isSeparator, gameFrame + GARBAGE_BLOCK_DROP_DELAY_FRAMES, round);
		    				remaining = 2;
		    			}
		    			else if (remaining <= enemyBoard.blockWidth) {
		    				if (!enemySide) {
		    					enemyBoard.dropGarbageBlock(remaining, 1, 0, isSeparator, gameFrame + GARBAGE_BLOCK_DROP_DELAY_FRAMES, round);
			    			} else {
			    				
			    				enemyBoard.dropGarbageBlock(remaining, 1, enemyBoard.blockWidth - remaining, isSeparator, gameFrame + GARBAGE_BLOCK_DROP_DELAY_FRAMES, round);
			    			}
			    			enemySide = !enemySide;
			    			break;
			    		} else {
			    			remaining -= enemyBoard.blockWidth;
			    			enemyBoard.dropGarbageBlock(enemyBoard.blockWidth, 1, 0, isSeparator, gameFrame + GARBAGE_BLOCK_DROP_DELAY_FRAMES, round);
				    		enemySide = !enemySide;
			    			
			    		}
		    		}
		    		
			    }
			}
		
			// Due entries spawn in queue order and are removed. Entries not yet due stay for a
			// later tick.
			if (garbageSpawnQueue.size() > 0) {
				int size = garbageSpawnQueue.size();
				for (int garbageSpawnIterator = 0; garbageSpawnIterator < size; garbageSpawnIterator++) {
					
					GarbageBlockSpawnInfo gbsp = garbageSpawnQueue.get(garbageSpawnIterator);
					
					if (gbsp.frameSpawnTime <= gameFrame) {
						// spawnGarbageBlock discards entries queued in an earlier round.
						spawnGarbageBlock(gbsp.garbageWidth, gbsp.garbageHeight, gbsp.col, gbsp.isSeparator, gbsp.roundSpawned);
						garbageSpawnQueue.remove(garbageSpawnIterator);
						garbageSpawnIterator--;
						size--;
					}
				}		
			}
				
			// Remove empty rows above the board height
			while(true) {
				// Removes fully empty rows above blockHeight from the top down. Their blocks are
				// flagged for reaping at the next tick's purge. It stops at the first row that is
				// occupied or at the normal height.
				int r = board.size() - 1;
				if (r < this.blockHeight || !isRowEmpty(r)){
					break;
				}
				
				for (int c = 0; c < board.get(r).length; c++) {
					board.get(r)[c].reapMe = true;
				}
				
				board.remove(r);
			}
			
			garbageChainID++;
			
			// A puzzle is won when every row above 0 is empty. The level index advances straight
			// away, so puzzleLevel already names the next level while the won board is still
			// shown.
			if (isPuzzleWin() && !playerWon) {
				playerWon = true;
				this.frameOfWin = gameFrame;
				
				if (savedData != null)
					savedData.setLevelCompleted(puzzleLevel.name, true);
				
				advancePuzzle();
				playerDeadResetTime = gameFrame + PUZZLE_WIN_RESET_DELAY;
			}
				
			// Death is considered when the stack is settled and full with no stop time left, or
			// when puzzle moves are spent, or when time-trial time is up. Except in time trial,
			// the grace timer must run out first.
			if (( isDead() || isTimeTrialDead()) && !playerWon) {
				
				if (deathTimer <= 0 || isTimeTrialDead()) {
					// The user may not reset right away once the game is over
			    	this.requestResetIfGameOver = false;
					playerDead = true;
					frameOfDeath = gameFrame;
					
					if(!isPuzzleMode() && !isTutorial()) {
						gameStats.createStatDisplay(score, enemyBoard == null ? null : Integer.valueOf(points), false, enemyBoard == null);
					}
					if(!isPuzzleMode() && !isTutorial && enemyBoard == null && highScoreSubmitter != null) {
						highScoreSubmitter.submitScore(score, getScoreTypeFromBoard(this));
					}
					
					// Each board targets gameFrame plus its delay, but both boards keep the
					// smaller of their reset frames. If this board dies at 1000 with target 2500
					// and the enemy holds MAX_VALUE, both get 2500 and this board is first. An
					// enemy dying later keeps 2500 and marks this board first again.
					int resetTargetTime = gameFrame + NORMAL_GAME_OVER_RESET_DELAY;
					if(this.isTutorial()) {
						resetTargetTime = Integer.MAX_VALUE;
					} else if(puzzleLevel != null) {
						resetTargetTime = gameFrame + PUZZLE_LOSE_RESET_DELAY;
					}
					
					int minResetTime = Math.min(resetTargetTime, playerDeadResetTime);
					if(enemyBoard != null) {
						minResetTime = Math.min(minResetTime, enemyBoard.playerDeadResetTime);
						enemyBoard.playerDeadResetTime = minResetTime;
					}
					playerDeadResetTime = minResetTime;
					if(playerDeadResetTime == resetTargetTime) {
						imDeadFirst = true;
						if(enemyBoard != null) {
							enemyBoard.imDeadFirst = false;
						}
					} else {
						imDeadFirst = false;
						if(enemyBoard != null) {
							enemyBoard.imDeadFirst = true;
						}
					}
				
					// The death bounce starts at height 20. Every normal block switches to the
					// dead animation.
					bouncing = true;
					bounceHeight = 20;
					
					Sound.setSound( 12 );
					
					for(int blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
						Block b = blocks.get( blockIndex );
				
						if (b.isNormalState()) {
							b.setDeadAnimation();
						}
					}
				} else {
					
					// The grace timer just started to run down
					int finalDeathGraceTime = getFinalDeathGraceTimeFromDifficultyLevel(difficultyLevel);
					// The about-to-die animation starts only on the first tick of the countdown,
					// while the timer still equals the full grace time.
					if(deathTimer == finalDeathGraceTime) {
						for(int blockIndex = 0; blockIndex < blocks.size(); blockIndex++){
							Block b = blocks.get(blockIndex);
							if (b.isNormalState() && b.animation == 0 && b.expression == Block.NORMAL_EXPRESSION) {
								b.setAboutToDieAnimation();
							}
						}
					}
					deathTimer -= tickRate;
				}
		    }
		
		    // This board wins once the enemy died on an earlier frame while it is alive. points
		    // and the stat display update only the first time, and wonGameThisFrame fires only
		    // when the win board first appears.
		    if (enemyBoard != null && !playerDead && enemyBoard.playerDead && enemyBoard.frameOfDeath < gameFrame) {
		    	if (!showWinBoard)
		    		wonGameThisFrame = true;
		    	showWinBoard = true;
		    	if(!playerWon){
			    	playerWon = true;
			    	points++;
			    	frameOfWin = gameFrame;
					if(!isPuzzleMode()) {
						gameStats.createStatDisplay(score, points, true, enemyBoard == null);
					}
			        for(int blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
				        Block b = blocks.get(blockIndex);
				        if (b.isNormalState() && b.animation != 8) {
				        	b.setWinAnimation();
				        }
			        }
		    	}
		    }
		    
		    // If we are recovering from being near the top,
		    // show the recovering animation and restore the grace timer
		    if(puzzleLevel == null && isBoardNotFull()) {		    	
		    	int finalDeathGraceTime = getFinalDeathGraceTimeFromDifficultyLevel(difficultyLevel);
		    	if(deathTimer < finalDeathGraceTime) {
		    		for(int blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
		    			Block b = blocks.get(blockIndex);

		    			if ( b.isNormalState() && b.animation == 0 ) {
		    				b.setRecoverAnimation();
				         }
		    		}
		    	}
		    	deathTimer = finalDeathGraceTime;
		    }
		    
        }
        
        }
    }
    
    /**
     * Skips blocks whose animation is 8, as the battle-win step in gameTick does.
     */
    public void setWinAnimations() {
    	synchronized(this.renderLock) {
	    	for(int blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
	    		Block b = blocks.get(blockIndex);
	
	    		if (b.isNormalState() && b.animation != 8) {
	    			b.setWinAnimation();
	    		}
	    	}
    	}
    }
    
    private boolean isRowEmpty(int row) {
    	for (int c = 0; c < board.get(row).length; c++) {
			if (!board.get(row)[c].isEmpty()) {
				return false;
			}
		}
    	
    	return true;
    }
	
	/**
	 * Marks the cell at row y / DIMENSION, plus the cell above it when y is not a whole row. A
	 * block at y = 2 * DIMENSION + 5 covers rows 2 and 3.
	 */
	private void blockBoard(Block block){
	
		int r1 = block.y / Block.DIMENSION;
	
		board.get(r1)[block.col].setBlocked(block);
	
		if(( block.y % Block.DIMENSION) != 0){
			board.get(r1+1)[block.col].setBlocked(block);
		}
	    }
	
	    /**
	     * Must see the same y as the matching blockBoard call, which is why gameTick calls it
	     * before changing y.
	     */
	    private void unBlockBoard(Block block){
	
		int r1 = block.y / Block.DIMENSION;
		
		board.get(r1)[block.col].setEmpty();
	
		if(( block.y % Block.DIMENSION) != 0){
			board.get(r1+1)[block.col].setEmpty();
		}
	    }
	    
	    /**
	     * True if any garbage has not yet started clearing.
	     */
	    public boolean hasUnclearedGarbageBlock() {
	    	
	    	synchronized( renderLock ) {
		    	 for (int garbageBlockIndex = 0; garbageBlockIndex < garbageBlocks.size(); garbageBlockIndex++) {
					 GarbageBlock gb = garbageBlocks.get(garbageBlockIndex);
					 if (!gb.garbageClearing && !gb.garbageCleared) {
						 return true;
					 }
				 }
				 
				 return false;
	    	}
	    }
    
    /**
     * Enqueue a garbage block to drop on the given frame.
     */
    private void dropGarbageBlock(int garbageWidth, int garbageHeight, int col, boolean isSeparator, int gameFrameToDrop, int roundSpawned) {
    	GarbageBlockSpawnInfo gbspi = new GarbageBlockSpawnInfo(garbageWidth, garbageHeight, col, isSeparator, roundSpawned);
    	gbspi.frameSpawnTime = gameFrameToDrop;
    	
    	garbageSpawnQueue.add(gbspi);
    	
    }
    
    /**
     * Adds rows so the garbage can sit above the visible rows. There are at least blockHeight +
     * height - size extra rows. Scanning the top height rows, the first row with an occupied cell
     * in the garbage's span needs height - z more. Example: blockHeight 12, size 14, height 2,
     * with row 12 occupied, adds 1 row, so the garbage covers rows 13 and 14.
     */
    private void spawnGarbageBlock( int width, int height, int col, boolean isSeparator, int roundSpawned){
	
	    if (round != roundSpawned) return;
	
		int numRowsToAdd = 0;
		if (board.size() < blockHeight + height) {
			numRowsToAdd = blockHeight + height - board.size();
		}
			
		for (int z = 0; z < height; z++) {
		    // Make sure the top rows are clear, else add rows
		    int r = board.size() - z - 1;
		    boolean blockFits = true;
		    for (int c = col; c < col + width; c++) {
		    	if(!board.get(r)[c].isEmpty()) {
		    		blockFits = false;
		    		break;
		    	}
		    }
		    
		    if (!blockFits) {
				numRowsToAdd = Math.max(numRowsToAdd, height - z);
				break;
		    }
		}
		
		for (int x = 0; x < numRowsToAdd; x++) {
			Block[] row = new Block[blockWidth];
		
			board.add(board.size(), row);
			for (int i = 0; i < blockWidth; i++) {
				// Now create a brand new block for the top row
				Block newBlock = new Block(board.size() - 1, i, -1);
				board.get(board.size() - 1)[i] = newBlock;
				blocks.add(newBlock);
			}
		}
		
   		GarbageBlock gb = new GarbageBlock(board.size() - height, col, width, height, garbageClearDelay, garbageStartClearDelay);
   		gb.isSeparator = isSeparator;

	    garbageBlocks.add( gb );
	    blocks.add(gb);
	
	    blockBoard(gb);
    }
    
    /**
     * Covers blockHeight rows from y / DIMENSION, plus one more when y is not a whole row. Cells
     * outside rows 1 and up or outside the columns are skipped.
     */
    private void blockBoard(GarbageBlock block){
	
		int r1 = block.y / Block.DIMENSION;
		int rowMax = r1 + block.blockHeight;
		if(( block.y % Block.DIMENSION) != 0)
			rowMax++;
	
		for(int r = r1; r < rowMax; r++){
			for (int c = block.col; c < block.col + block.blockWidth; c++) {
				if(r > 0 && r < board.size() && c >= 0 && c < blockWidth){
					board.get(r)[c].setBlocked(block);
				}
			}
		}
	    }
	
	    private void unBlockBoard(GarbageBlock block){
	
	    	int r1 = block.y / Block.DIMENSION;
	    	int rowMax = r1 + block.blockHeight;
	    	if(( block.y % Block.DIMENSION) != 0) {
	    		rowMax++;
	    	}
	    	
	    	for(int r = r1; r < rowMax; r++){
	    		for (int c = block.col; c < block.col + block.blockWidth; c++) {
	    			if(r > 0 && r < board.size() && c >= 0 && c < blockWidth){	
	    				board.get(r)[c].setEmpty();
	    			}
				}
			}
	    }
    
	    /**
	     * Tutorials raise only on request. Each step moves tickRate pixels, four times that in a
	     * fast raise, more at levels above the maximum, and never past a full row. On finishing a
	     * row, a new row 0 goes in at the bottom, all blocks and effects shift up one row, the new
	     * row is coloured, the cursor follows, the fast raise ends and row 1 is queued for
	     * matching.
	     */
	    private void raiseStack(int tickRate){
	    	if (isTutorial && !fastStackRaise) {
	    		return;
	    	}
	    	int numPixelsToRaise = tickRate;
	    	if (fastStackRaise)
	    		numPixelsToRaise = tickRate * 4;
	    	
	    	if (difficultyLevel > MAX_DIFFICULTY_LEVEL) {	    		
	    		int newRaise = this.getPixelRaiseFromLevel(difficultyLevel) * tickRate;
	    		if ( newRaise > numPixelsToRaise) {
	    			numPixelsToRaise = newRaise;
	    		}
	    	}
	    	
	    	// Don't raise past a full block
	    	if (stackRaiseCount + numPixelsToRaise > Block.DIMENSION)
	    		numPixelsToRaise = Block.DIMENSION - stackRaiseCount; 
	
			stackRaiseCount+=numPixelsToRaise;
			
			if (stackRaiseCount >= Block.DIMENSION) {
			    stackRaisedCompletely = true;
			    score += STACK_RAISED_SCORE;
			    stackRaiseCount = 0;
			
			    Block[] row = new Block[blockWidth];
			    board.add(0, row);
			
			    // Shift all blocks up a row
			    for(int blockIndex = 0; blockIndex < blocks.size(); blockIndex++){
			        Block b  = blocks.get(blockIndex);
			        b.row++;
			        b.y += Block.DIMENSION;
			    }
			    
			    for (int i = 0; i < blockRemovedEffects.size(); i++) {
			    	blockRemovedEffects.get(i).y += Block.DIMENSION;
			    }
			
			    for (int i = 0; i < blockWidth; i++) {
					// Now create a brand new block for the bottom row
					Block newBlock = new Block(0, i, -1);
					board.get(0)[i] = newBlock;
					blocks.add(newBlock);
			    }
			
			    // A tutorial takes the scripted row. Otherwise each empty cell gets a colour
			    // chosen so it forms no vertical pair and no horizontal triple.
			    if (isTutorial()) {
			    	int[] newRow = Tutorial.getCurrentSection().getNextRaiseRow();
				    for(int i = 0; i < newRow.length; i++) {
				    	board.get(0)[i].setType(newRow[i]);
				    }
			    } else {
				    for (int i = 0; i < blockWidth; i++) {
						if (board.get(0)[i].isEmpty()) {
							int type = this.getNoVerticalTwoNoHorizontalThree(0, i);
							board.get(0)[i].setType(type);
						}
				    }
			    }
			
			    // Moves the cursor up with the stack but keeps it at or below board.size() - 2.
			    if (cursorRow < board.size() - 2) {
			    	cursorRow++;
			    } else {
			    	cursorRow = board.size() - 2;
			    }
			
			    fastStackRaise = false;
			    
			    for (int i = 0; i < blockWidth; i++) {
			    	checkTheseBlocksForClear.add(new Cell(1, i));
			    }
			}
	    }
    
    
/* Whether the cell at row r, col c holds a settled colored block that can match */
private boolean cp(int r, int c){
	if(c < 0 || c >= blockWidth || r < 0 || r >= board.size()){
	    return false;
	}
	
	if (board.get(r)[c].type < 0) {
		return false;
	}
	
	if (board.get(r)[c].hoverCount > 0) {
		return false;
	}
	
	return !board.get(r)[c].cleared;
}
    
/* Whether row r, col c lies on the board */
public boolean vp(int r, int c){
	synchronized( renderLock ) {
		return !(c < 0 || c >= blockWidth || r < 0 || r >= board.size());
	}
}

/**
 * Flags indexed by colour type, shared by both pickers. true means the colour is still allowed.
 */
private boolean[] getRandomBlockHelper = new boolean[7];
  
/**
 * Rules out the colours above and below, a colour the two side neighbours share, and any colour
 * matching a same-coloured pair on either side. It then picks the n-th remaining colour. Example
 * with 5 colours, 2 above and 4,4 to the left: the allowed colours are {0, 1, 3}, and a draw of 2
 * gives colour 3.
 */
private int getNoVerticalTwoNoHorizontalThree(int row, int col) {
    int numLegalBlocks = numBlockColors;
    for(int i=0;i<getRandomBlockHelper.length;i++){
		getRandomBlockHelper[i] = true;
    }

	if (cp(row - 1, col)) {
		int typeToRemove = board.get(row - 1)[col].type;
		if (getRandomBlockHelper[typeToRemove]) {
		    getRandomBlockHelper[typeToRemove] = false;
		    numLegalBlocks--;
		}
    }
    

	if (cp(row + 1, col)) {
		int typeToRemove = board.get(row + 1)[col].type;
		if (getRandomBlockHelper[typeToRemove]) {
		    getRandomBlockHelper[typeToRemove] = false;
		    numLegalBlocks--;
		}
    }

	if (cp(row, col - 1) && cp(row, col + 1) && board.get(row)[col - 1].type == board.get(row)[col + 1].type) {
		int typeToRemove = board.get(row)[col - 1].type;
		if (getRandomBlockHelper[typeToRemove]) {
		    getRandomBlockHelper[typeToRemove] = false;
		    numLegalBlocks--;
		}
    }

    if (cp(row, col - 1) && cp(row, col - 2) && board.get(row)[col - 1].type == board.get(row)[col - 2].type) {
		int typeToRemove = board.get(row)[col - 1].type;
		if (getRandomBlockHelper[typeToRemove]) {
		    getRandomBlockHelper[typeToRemove] = false;
		    numLegalBlocks--;
		}
    }

    if (cp(row, col + 1) && cp(row, col + 2) && board.get(row)[col + 1].type == board.get(row)[col + 2].type) {
		int typeToRemove = board.get(row)[col + 1].type;
		if (getRandomBlockHelper[typeToRemove]) {
		    getRandomBlockHelper[typeToRemove] = false;
		    numLegalBlocks--;
		}
    }

    int index = getNextRandomInteger(numLegalBlocks);
    
    int legalIndex = 0;
    for(int i=0;i<numBlockColors;i++){
		if(getRandomBlockHelper[i]){
		    if(legalIndex == index){
		    	return i;
		    }
		    legalIndex++;
		}
    }
    
    throw new IllegalStateException("Should never get here!");
}
    


    /**
     * Rules out the colours of all four orthogonal neighbours. For example, with 5 colours and
     * neighbours 0, 1, 1, 3, colours 2 and 4 remain, and a draw of 1 gives 4.
     */
    private int getNoTwoSame(int row, int col) {
    	
        int numLegalBlocks = numBlockColors;
        for (int i = 0; i < getRandomBlockHelper.length; i++) {
    		getRandomBlockHelper[i] = true;
        }

    	if (cp(row - 1, col)) {
    		int typeToRemove = board.get(row - 1)[col].type;
    		if (getRandomBlockHelper[typeToRemove]) {
    		    getRandomBlockHelper[typeToRemove] = false;
    		    numLegalBlocks--;
    		}
        }
	    
    	if (cp(row + 1, col)) {
    		int typeToRemove = board.get(row + 1)[col].type;
    		if (getRandomBlockHelper[typeToRemove]) {
    		    getRandomBlockHelper[typeToRemove] = false;
    		    numLegalBlocks--;
    		}
        }

    	if (cp(row, col + 1)) {
    		int typeToRemove = board.get(row)[col + 1].type;
    		if (getRandomBlockHelper[typeToRemove]) {
    		    getRandomBlockHelper[typeToRemove] = false;
    		    numLegalBlocks--;
    		}
        }

    	if (cp(row, col - 1)) {
    		int typeToRemove = board.get(row)[col - 1].type;
    		if (getRandomBlockHelper[typeToRemove]) {
    		    getRandomBlockHelper[typeToRemove] = false;
    		    numLegalBlocks--;
    		}
        }

    	int index = getNextRandomInteger(numLegalBlocks);
    	int legalIndex = 0;
        for (int i = 0; i < numBlockColors; i++) {
    		if (getRandomBlockHelper[i]) {
    		    if (legalIndex == index) {
    		    	return i;
    		    }
    		    legalIndex++;
    		}
        }
        
        throw new IllegalStateException("Should never get here!");

    }
  
    /**
     * All three blocks take the chain with the highest multiplier. On a tie the earlier argument's
     * chain is kept, and the result is null only if all three had none.
     */
    private void setMaxChain(Block b1, Block b2, Block b3) {
    	Chain max = null;
    	
    	if (b1.chain != null) max = b1.chain;
    	if (b2.chain != null) {
    		if (max == null) {
    			max = b2.chain;
    		} else if ( max.multiplier < b2.chain.multiplier ) {
    			max = b2.chain;
    		}
    	}
    	
    	if (b3.chain != null) {
    		if (max == null) {
    			max = b3.chain;
    		} else if (max.multiplier < b3.chain.multiplier) {
    			max = b3.chain;
    		}
    	}
    	
    	b1.chain = max;
    	b2.chain = max;
    	b3.chain = max;
    }

    /**
     * Tests the six triples containing the cell: centred, upward and downward in the column, and
     * centred, leftward and rightward in the row. The row guards keep row 0 out. Matched blocks
     * share the strongest chain, duplicates are removed, and any garbage touching a matched block
     * starts clearing before each block is appended to the store.
     */
    private boolean clearBlocks(int row, int col, ArrayList<GarbageBlock> garbageChain, FixedLengthList<Block> clearedBlocksStore) {
    	boolean chainTriggered = false;
    	
    	if (cp(row, col)) {
    		clearedBlocksUtil.clear();

		    if (row > 1 &&
		    		cp(row - 1, col) && cp(row + 1, col) &&
		    		(board.get(row - 1)[col].type == board.get(row + 1)[col].type) &&
		    		(board.get(row - 1)[col].type == board.get(row)[col].type)) {

				clearedBlocksUtil.add(board.get(row - 1)[col]);
				clearedBlocksUtil.add(board.get(row)[col]);  
				clearedBlocksUtil.add(board.get(row + 1)[col]);

				setMaxChain(board.get(row - 1)[col], board.get(row)[col], board.get(row + 1)[col]);
		    }

		    
		    if (cp(row + 1, col) && cp(row + 2, col) 
		    		&& (board.get(row + 1)[col].type == board.get(row + 2)[col].type) 
		    		&& (board.get(row + 1)[col].type == board.get(row)[col].type)) {
		    	
				clearedBlocksUtil.add(board.get(row + 1)[col]);
				clearedBlocksUtil.add(board.get(row)[col]);
				clearedBlocksUtil.add(board.get(row + 2)[col]);
				
				setMaxChain(board.get(row + 1)[col], board.get(row)[col], board.get(row + 2)[col]);
		    }
		
		    if ((row > 2) && cp(row - 1, col) && cp(row - 2, col) &&
		    		(board.get(row - 1)[col].type == board.get(row - 2)[col].type) &&
		    		(board.get(row - 1)[col].type == board.get(row)[col].type)) {
				
				clearedBlocksUtil.add(board.get(row - 1)[col]);
				clearedBlocksUtil.add(board.get(row)[col]);  
				clearedBlocksUtil.add(board.get(row - 2)[col]);
				
			    setMaxChain(board.get(row - 1)[col], board.get(row)[col], board.get(row - 2)[col]);
		    }
		
		    if (cp(row, col - 1) && cp(row, col + 1) && (board.get(row)[col - 1].type == board.get(row)[col + 1].type) &&
		    		(board.get(row)[col - 1].type == board.get(row)[col].type)) {
		    	clearedBlocksUtil.add(board.get(row)[col - 1]);
		    	clearedBlocksUtil.add(board.get(row)[col]);  
		    	clearedBlocksUtil.add(board.get(row)[col + 1]);

				setMaxChain(board.get(row )[col - 1], board.get(row)[col], board.get(row)[col + 1]);
		    }
		
		
		    if (cp(row, col - 1) && cp(row, col - 2) && (board.get(row)[col - 1].type == board.get(row)[col - 2].type) &&
		    		(board.get(row)[col - 1].type == board.get(row)[col].type)) {
		    	
				clearedBlocksUtil.add(board.get(row)[col - 1]);
				clearedBlocksUtil.add(board.get(row)[col]);  
				clearedBlocksUtil.add(board.get(row)[col - 2]);

				setMaxChain(board.get(row )[col - 1], board.get(row)[col], board.get(row)[col - 2]);
		    }
		
		    if ((cp(row, col + 1) && cp(row, col + 2) && (board.get(row)[col + 1].type == board.get(row)[col + 2].type) &&
		    		(board.get(row )[col + 1].type == board.get(row)[col].type))) {

				clearedBlocksUtil.add(board.get(row)[col + 1]);
				clearedBlocksUtil.add(board.get(row)[col]);  
				clearedBlocksUtil.add(board.get(row)[col + 2]);

				setMaxChain(board.get(row )[col + 1], board.get(row)[col], board.get(row)[col + 2]);
		    }
		    
		    int size = clearedBlocksUtil.size();
		    
		    // Reset util
		    for(int i = 0; i < size; i++) {
				clearedBlocksUtil.get(i).util = 0;
		    }
		    
		    // Drop blocks that were added more than once
		    for(int i=0;i<size;i++){
		    	Block b = clearedBlocksUtil.get(i);

				if (b.util == 0) {
			    	b.util = 1;
				} else {
					clearedBlocksUtil.remove(i);
					i--;
					size--;
				}						
		    }
    	
		    // Now see if any of these cleared blocks were adjacent to garbage
		    size = clearedBlocksUtil.size();
		    
		    for(int i=0;i<size;i++){
		    	Block b = clearedBlocksUtil.get(i);
		    	
		    	int adjacentRow;
		    	int adjacentCol;
		    	
		    	adjacentRow = b.row - 1;
		    	adjacentCol = b.col;
		    	// Each side of a matched block is checked for a type -3 cell. Its parent garbage
		    	// starts clearing and spreads through the garbage it touches, carrying the matched
		    	// block's chain.
		    	if ((vp(adjacentRow, adjacentCol) && (board.get(adjacentRow)[adjacentCol].type == -3))){
		    		GarbageBlock gb = board.get(adjacentRow)[adjacentCol].gpParent;
		    		if (!gb.garbageClearing) {
		    			gb.garbageClearing = true;
				    	garbageClearRecursion(gb, garbageChain, board.get(b.row)[b.col].chain);
				    }
		    	}
		    	adjacentRow = b.row + 1;
		    	adjacentCol = b.col;
		    	if ( (vp(adjacentRow, adjacentCol) && (board.get(adjacentRow)[adjacentCol].type == -3))){
		    		GarbageBlock gb = board.get(adjacentRow)[adjacentCol].gpParent;
		    		if (!gb.garbageClearing) {
		    			gb.garbageClearing = true;
				    	garbageClearRecursion(gb, garbageChain, board.get(b.row)[b.col].chain);			    	
				    }
		    	}
		    	
		    	adjacentRow = b.row;
		    	adjacentCol = b.col - 1;
		    	if (( vp(adjacentRow, adjacentCol) && (board.get(adjacentRow)[adjacentCol].type == -3))){
		    		GarbageBlock gb = board.get(adjacentRow)[adjacentCol].gpParent;
		    		if (!gb.garbageClearing) {
		    			gb.garbageClearing = true;
				    	garbageClearRecursion(gb, garbageChain, board.get(b.row)[b.col].chain);			    	
				    }
		    	}
		    	
		    	adjacentRow = b.row;
		    	adjacentCol = b.col + 1;
		    	if (( vp(adjacentRow, adjacentCol) && (board.get(adjacentRow)[adjacentCol].type == -3))){
		    		GarbageBlock gb = board.get(adjacentRow)[adjacentCol].gpParent;
		    		if (!gb.garbageClearing) {
		    			gb.garbageClearing = true;
				    	garbageClearRecursion(gb, garbageChain, board.get(b.row)[b.col].chain);			    	
				    }
		    	}
		    	
    		    clearedBlocksStore.add(b);		    
    		}
    	}
		
    	return chainTriggered;
    }

    /**
     * Adds the garbage to the group, marks it clearing and keeps the stronger of its current chain
     * and the passed one. Separators stop here. Others recurse depth first into touching garbage
     * on all four sides that is neither clearing nor a separator. Marking before recursing stops
     * any garbage being visited twice.
     */
    private void garbageClearRecursion(GarbageBlock gb, ArrayList<GarbageBlock> garbageChain, Chain chain) {	
		
    	garbageChain.add(gb);
    	
    	gb.garbageClearing = true;
    	
    	if (gb.chain == null) {
    		gb.chain = chain;
    	} else {
    		if (chain != null && chain.multiplier > gb.chain.multiplier) {
    			gb.chain = chain;
    		}
    	}
    	
    	if (gb.isSeparator)
    		return;
	    
    	for (int c = gb.col; c < gb.col + gb.blockWidth; c++) {
			int r = gb.row - 1;
			if ((vp(r, c) && (board.get(r)[c].type == -3) && !board.get(r)[c].gpParent.garbageClearing && !board.get(r)[c].gpParent.isSeparator))
				garbageClearRecursion(board.get(r)[c].gpParent, garbageChain, gb.chain);
			
			r = gb.row + gb.blockHeight;
			if ((vp(r, c) && (board.get(r)[c].type == -3) && !board.get(r)[c].gpParent.garbageClearing && !board.get(r)[c].gpParent.isSeparator))
				garbageClearRecursion(board.get(r)[c].gpParent, garbageChain, gb.chain);
		}
    	
		for (int r = gb.row; r < gb.row + gb.blockHeight; r++) {
			int c = gb.col - 1;
			if ((vp(r, c) && (board.get(r)[c].type == -3) && !board.get(r)[c].gpParent.garbageClearing && !board.get(r)[c].gpParent.isSeparator))
				garbageClearRecursion(board.get(r)[c].gpParent, garbageChain, gb.chain);
			c = gb.col + gb.blockWidth;
			if ((vp(r, c) && (board.get(r)[c].type == -3) && !board.get(r)[c].gpParent.garbageClearing && !board.get(r)[c].gpParent.isSeparator))
				garbageClearRecursion(board.get(r)[c].gpParent, garbageChain, gb.chain);
		}
    }
    

	/**
	 * Finds the highest row with a normal block and adds the total height of all garbage. The
	 * result is true at 70% of blockHeight or more, so with blockHeight 12 the limit is 8.4 and
	 * row 6 plus 3 rows of garbage gives true.
	 */
	public boolean isDangerMode() {
    	
        synchronized( renderLock ) {
	    	int totalGarbageSize = 0;
	    	 for (int garbageBlockIndex = 0; garbageBlockIndex < garbageBlocks.size(); garbageBlockIndex++) {
				 GarbageBlock gb = garbageBlocks.get(garbageBlockIndex);
				 totalGarbageSize += gb.blockHeight;
			 }
	    	 
	    	 int stacked = 0;
	    	 int highest = 0;
	    	 
	    	 
	    	 for (int j = board.size() - 1; j >= 1; j--) {
		 
	    		 boolean shouldBreak = false;
		    	 for (int i = 0; i < blockWidth; i++) {
		    		if (board.get(j)[i].isNormalState()) {
		    			stacked++;
		    			highest = j;
		    			shouldBreak = true;
		    			break;
		    		} 
		    	 }
		    	 
		    	 if (shouldBreak)
		    		 break;
	    	 }
	    	 
	    	 return (highest + totalGarbageSize >= blockHeight * 0.7);
	    	
        }
     }
    
    /*
     * Start the game state over
     */
    public void resetBoard() {
    	resetBoard(blockHeight);
    }

    /**
     * Clears per-round state, keeping points, and increments round. Tutorials reseed gen with a
     * fixed seed. Then it builds height empty rows, prepending each so that the list index equals
     * the row, and fills them from the puzzle, the tutorial section or random colours.
     */
    private void resetBoard(int height) {
    	
        synchronized( renderLock ) {

	        gameStats.resetStats();
	        if (timeTrial)
	    		difficultyLevel = 5;
	        else
	        	difficultyLevel = this.startingDifficultLevel;
	        requestReset = false;
	        requestResetIfGameOver = false;
	        touchSelectBlock = null;
	        wonGameThisFrame = false;
	        showWinBoard = false;
	        dangerMode = true;
	        cursorRow = CURSOR_START_ROW;
			cursorLeftCol = CURSOR_START_COL;
			stackRaiseCount = 0;
		    stackRaiseIntervalCount = 0;
		    blocks.clear();
		    garbageBlocks.clear();
		    clearBlockEvents.clear();
		    garbageSpawnQueue.clear();
		    blockRemovedEffects.clear();
		    score = 0;
		    
		    round++;
		    
		    particles.clear();
	        
	        if (isTutorial) {
	        	gen.setSeed(234934L);
	        }
	
		    synchronized(keyQueue) {
			    keyQueue.clear();
	    	}

		    checkTheseBlocksForClear.clear();
			
			chainNotices.clear();
	        
	        garbageChainID = 0;
	        fastStackRaise = false;
	        hasClearingGarbageBlock = false;
	        
	        board.clear();
	        
			stopTime = 0;
			playerDead = false;
			playerWon = false;
			roundFrame = 0;
			tutorialRoundFrame = 0;
			bounceOffset = 0;
			deathTimer = getFinalDeathGraceTimeFromDifficultyLevel(startingDifficultLevel);
			inPrematch = true;
			prematchCount = 0;
			frameOfDeath = Integer.MAX_VALUE;
			playerDeadResetTime = Integer.MAX_VALUE;
			levelIncreaseTimeCount = 0;
	        
		    enemySide = false;
		    numBlockColors = numStartingBlockColors;
		    numSwaps = 0;
		    
		    if (puzzleLevel != null) {
		    	numSwapsLeft = puzzleLevel.numMoves;
		    }
	
		    setStackRaiseIntervalFromLevel(difficultyLevel);
		        
		    lastRandomIntegers.clear();
	
		    chains.clear();
	
		    bounceOffset = 0; 
			bounceDir = 1;
			bouncing = false;
			bounceTick = 0;
			bounceHeight = 40;
			bounceReduce = BOUNCE_REDUCE_START;
			
			numSeparatorsLeft = 3;
			
			for (int j = 0; j < height; j++) {
				Block[] row = new Block[blockWidth];
					
				for (int i = 0; i < blockWidth; i++) {
					Block newBlock = new Block(height - j - 1, i, -1);
					row[i] = newBlock;
					blocks.add(newBlock);
			    	}
			    	board.add(0, row);
			}
				
			ArrayList<int[]> resetBoard = null;
	
			if (this.puzzleLevel != null) {
				resetBoard = puzzleLevel.board;  
			} else if (isTutorial && Tutorial.getCurrentSection() != null) {
				resetBoard = Tutorial.getCurrentSection().board;
			} 
			
	        if(resetBoard != null) {
	        	if (isTutorial()) {
	        		int[] bottom = Tutorial.getCurrentSection().raiseRows.get(0);
	        		for(int i = 0; i < bottom.length; i++){
	        			board.get(0)[i].setType(bottom[i]);
	        		}
				} else {
			        // A puzzle's bottom row gets type 6 in every column. Otherwise each cell gets
			        // a random colour unlike its neighbours. Level rows are then copied in from
			        // row 1 up.
			        for (int i = 0; i < blockWidth; i++) {
						if (puzzleLevel != null) {
							board.get(0)[i].setType(6);
						} else {
							int type = this.getNoTwoSame(0, i);
							board.get(0)[i].setType(type);
						}
					}
	        	}
	               
		        for(int r=0;r<resetBoard.size();r++){
		        	int[] row = resetBoard.get(r);
		            for(int c=0;c<row.length;c++){
		            	board.get(r + 1)[c].setType(row[c]);
		            }
		        }
	        } else {
	        	// Without a layout, the lower half of each column is filled column by column,
	        	// bottom up, so each pick sees the filled cells to its left and below. Height 12
	        	// fills rows 0 to 5.
	        	for (int i = 0; i < blockWidth; i++) {
				    	for (int j = 0; j < height / 2; j++) {
			    			int type = getNoTwoSame(j, i);
			    			board.get(j)[i].setType( type );
				    	}
				}
	        }
        }
    }
    
    /*
     * Used for the AI to tell if it can't go any higher
     */
    public int getHighestNonEmptyRow() {
    	int r =  board.size() - 1;
    	for(; r >= 1 && isRowEmpty(r); r--) {
    	}
    	
    	return r;
    }
    
    /**
     * Full means any cell at row blockHeight - 1 or above is not empty, including garbage and fall
     * placeholders.
     */
    public boolean isBoardNotFull() {
    	
        synchronized( renderLock ) {
	
		for (int r = board.size() - 1; r >= blockHeight - 1; r--) {
	
			for (int c = 0; c < board.get(0).length; c++) {
	
			    if (!board.get(r)[c].isEmpty()) {
				return false;
			    }
			}
	
		}
	
		return true;
    }
		
	}
	 
    // Returns whether or not stop time can be ticked
	private boolean canTickStopTime() {
		int sizeUtil = garbageBlocks.size();
		GarbageBlock[] backingArray = garbageBlocks.getBackingArray();
	    for (int garbageBlockIndex = 0; garbageBlockIndex < sizeUtil; garbageBlockIndex++) {
	             GarbageBlock b = backingArray[garbageBlockIndex];

	             if (!b.grounded || b.garbageClearing || b.hoverCount > 0) return false;	             
	    }

	    sizeUtil = blocks.size();
		Block[] blocksBackingArray = blocks.getBackingArray();
		for(int blockIndex = 0; blockIndex < sizeUtil; blockIndex++){
	        Block b = blocksBackingArray[blockIndex];
		    if (!b.grounded || b.hoverCount > 0 || b.cleared || b.type == -2) return false;
                if ( b.row > 0 && b.isNormalState() && board.get(b.row - 1)[b.col].isEmpty())
	    		return false;
        }

		return true;
	}
	
	/**
	 * On a settled board a puzzle is lost once its moves are spent. In other modes the board is
	 * dead when a settled normal block, or grounded idle garbage, sits in the top visible row or
	 * above.
	 */
	public boolean isDeadAfterStopTime() {
		
		synchronized( renderLock ) {
			
			if (!canTickStopTime()) {
				return false;
			} 
			
			if (this.puzzleLevel != null && numSwaps >= puzzleLevel.numMoves) {
				return true;
			}
			
			if (puzzleLevel == null) {
			    for (int r = board.size() - 1; r >= blockHeight - 1; r--) {
				
					for (int c = 0; c < board.get(0).length; c++) {
				    	if ((board.get(r)[c].isNormalState() && board.get(r)[c].hoverCount <= 0) || 
				    			(board.get(r)[c].type == -3
				    			&& board.get(r)[c].gpParent.hoverCount <= 0 
				    			&& !board.get(r)[c].gpParent.garbageCleared
				    			&& !board.get(r)[c].gpParent.garbageClearing
				    			&& board.get(r)[c].gpParent.grounded)) return true;
				    }
				
			    }
	
			}
			
			return false;
		}
		
    }
    
    public boolean isTimeTrialDead() {
    	return timeTrial && this.roundFrame >= TIME_TRIAL_FRAMES;
    }
    
    /**
     * Positive stop time always keeps the board alive.
     */
    public boolean isDead() {
    	if (stopTime > 0) {
    		return false;
    	}
	    		
    	return isDeadAfterStopTime();
    }
    
    /**
     * Row 0 is ignored, so a puzzle is won when every row above it is empty.
     */
    public boolean isPuzzleWin() {   	
		 if (puzzleLevel != null) {
		
		    for (int r = 1; r < board.size(); r++) {
				for (int c = 0; c < blockWidth; c++) {
				    if (!board.get(r)[c].isEmpty()) 
				    	return false;
				}
		    }
		
		    return true;
		}
		
		else return false;
	}
	
	/**
	 * Prints the top row first. Colours print as their type, empty cells as '.', garbage cells as
	 * 'G' and fall placeholders as 'X'.
	 */
	public void asciiBoard(){
        synchronized( renderLock ) {
		for (int r = board.size() - 1; r >= 0; r--) {
	
		    for (int c = 0; c < board.get(0).length; c++) {
		    	if (board.get(r)[c].type >= 0) {
		    		System.out.print((board.get(r)[c].type) + " | ");
		    	} else if (board.get(r)[c].isEmpty()) {
		    		System.out.print(". | ");
		    	} else if (board.get(r)[c].type == -3) {
		    		System.out.print("G | ");
		    	} else if (board.get(r)[c].type == -2) {
		    		System.out.print("X | ");
		    	}
		    }
	
		    System.out.println();
		}
        }
		
	}


	/**
	 * Builds a 7 by 12 board, where the second reset loads the puzzle layout, and puzzles skip the
	 * countdown. Each solution step selects (row + 1, col) and drags it to col + 1, which swaps it
	 * right one column. The +1 maps solution row 0 onto grid row 1. Two ticks run, then the loop
	 * ticks until the board settles.
	 */
	public static boolean verifyPuzzleSolution(Level puzzleLevel) {
		
		Board board = new Board(7, 12);
		ArrayList<Level> puzzleLevels = new ArrayList<Level>();
		
		puzzleLevels.add(puzzleLevel);
		board.setPuzzleMode(puzzleLevels);
		board.setPuzzleIndex(0);
		board.resetBoard();
		for (int i = 0; i < puzzleLevel.solution.size(); i++) {
    		Cell swapCell = puzzleLevel.solution.get(i);
    		board.enqueueTouchSelectBlock(swapCell.row + 1, swapCell.col);
    		board.enqueueTouchScreenSwap(swapCell.row + 1, swapCell.col + 1);
    		board.gameTick(1);
    		board.gameTick(1);
    		while(!board.canTickStopTime()){
    			board.gameTick(1);
    		}
    	}
		
		return board.isPuzzleWin();
	}
	
	/**
	 * Ticks one frame at a time and builds a text picture of the visible rows: '.' for empty, 'x'
	 * for busy and not cleared, otherwise the type. The next swap waits until the picture equals
	 * its boardHashForSwap, and a null value means at once. The loop ends when the board settles
	 * with no swap made. The board is then settled and checked for a win.
	 */
	public static boolean verifyRealTimePuzzleSolution(Level puzzleLevel, boolean testForLamePuzzle) {
		
		Board board = new Board(7, 12);
		ArrayList<Level> puzzleLevels = new ArrayList<Level>();
		puzzleLevels.add(puzzleLevel);
		board.setPuzzleMode(puzzleLevels);
		board.setPuzzleIndex(0);
		board.resetBoard();
		
		ArrayList<PuzzleSolutionSwap> solutionSwaps = new ArrayList<PuzzleSolutionSwap>();
		solutionSwaps.addAll(puzzleLevel.solution);
		int frame = 0;
		String lastHash = null;
		while(!solutionSwaps.isEmpty()) {
			frame++;
			board.gameTick(1);
			
			// Text picture of the visible board, used to match the board a swap waits for
			StringBuilder sb = new StringBuilder();
			for (int r = board.blockHeight - 1; r >= 1; r--) {
				for (int c = 0; c < board.blockWidth; c++) {
					String hashChar;
					if (board.board.get(r)[c].isEmpty()) {
						hashChar = ".";
					} else if (!board.board.get(r)[c].isSwappable() && !board.board.get(r)[c].cleared) {
						hashChar = "x";
					} else {
						hashChar = "" + board.board.get(r)[c].type;
					}
					
					sb.append(hashChar);
				}
				
				sb.append("\n");
			}
			
			String currHash = sb.toString().trim();
			
			PuzzleSolutionSwap swapCell = solutionSwaps.get(0);
			boolean makeSwap = false;
			if (swapCell.boardHashForSwap == null) {
				makeSwap = true;
			} else if (swapCell.boardHashForSwap.equals(currHash)) {
				makeSwap = true;
			}
			
			if (makeSwap) {
    			board.enqueueTouchSelectBlock(swapCell.row + 1, swapCell.col);
    			board.enqueueTouchScreenSwap(swapCell.row + 1, swapCell.col + 1);
    			solutionSwaps.remove(0);
			} else {
				currHash.equals(lastHash);
			}
			
			if (board.canTickStopTime() && !makeSwap) {
				break;
			}
			
			// After each swap, 2000 more ticks run, so each later swap is matched against a board
			// that has had time to finish moving.
			if (makeSwap && testForLamePuzzle) {
				for (int i = 0; i < 2000; i++) {
					board.gameTick(1);
				}
			}
			
			board.gameTick(1);
			lastHash = currHash;
		}
		
		while(!board.canTickStopTime()){
			board.gameTick(1);
		}
		
		solutionSwaps.size();
		return board.isPuzzleWin();
	}

		/**
		 * Copies everything a renderer needs into backBuffer under renderStateLock. It skips
		 * blocks above the visible top, which includes stackRaiseCount and bounceOffset, as well
		 * as reaped, hidden or negative-type entries. Garbage is copied separately with its
		 * cleared-cell grid.
		 */
		public void fillBackBuffer() {
			
			synchronized(renderStateLock) {
	
				int yTopOfBoard = Block.DIMENSION * (blockHeight) + this.stackRaiseCount + bounceOffset;
				
				backBuffer.clearState();
				    
				backBuffer.blockWidth = blockWidth;
				backBuffer.blockHeight = blockHeight;
				
				backBuffer.stackRaiseCount = stackRaiseCount;
				backBuffer.bounceOffset = bounceOffset;
			
				backBuffer.playerDead = playerDead;
				backBuffer.gameFrame = gameFrame;
				backBuffer.roundFrame = this.roundFrame;
				backBuffer.frameOfDeath = frameOfDeath;
				backBuffer.playerWon = playerWon;
				backBuffer.isTimeTrial = this.timeTrial;
				
				backBuffer.frameOfWin = frameOfWin;
				backBuffer.deathTimer = deathTimer;
				backBuffer.score = score;
				backBuffer.isAI = isAI;
				backBuffer.finalDeathGraceTime = getFinalDeathGraceTimeFromDifficultyLevel(difficultyLevel);
				
				backBuffer.isPuzzleMode = this.puzzleLevel != null;
				backBuffer.isBattleMode = this.enemyBoard != null;
				
				
				backBuffer.isPrematch = puzzleLevel == null && !isTutorial && prematchCount < PREMATCH_FRAME_LENGTH;
				backBuffer.prematchCount = prematchCount;
				backBuffer.gameStats = gameStats;
				
				if (isTutorial) {
					Tutorial.TutorialText tutorialText = Tutorial.getCurrentTutorialText();
					if (tutorialText != null){
						backBuffer.tutorialText = tutorialText.words;
						backBuffer.numTutorialCharsToShow = tutorialText.numCharsToShow;
					} else {
						backBuffer.tutorialText = null;
						backBuffer.numTutorialCharsToShow = 0;
					}
					
					backBuffer.tutorialPointerMotion = Tutorial.getCurrentPointerMotion();
					
				} else {
					backBuffer.tutorialText = null;
					backBuffer.numTutorialCharsToShow = 0;
					backBuffer.tutorialPointerMotion = null;
				}
				
				if (backBuffer.isPuzzleMode) {
					backBuffer.puzzleName = puzzleLevel.name;
					if (!playerWon) {
						backBuffer.numMovesLeft = this.numSwapsLeft;
					}
				} else {
					backBuffer.puzzleName = null;
				}
				
				for(int i = 0; i < NUM_BACKGROUND_ANIMATIONS; i++) {
					backBuffer.backgroundAnimateFrame[i] = backgroundAnimations[i] > 0;
				}
				
			    int sizeUtil = blocks.size();
				Block[] backingBlockArray = blocks.getBackingArray();
				for (int i = 0; i < sizeUtil; i++) {
				    Block block = backingBlockArray[i];
				    if ( block.y > yTopOfBoard ) continue;
				    if ( block.reapMe || !block.visible || block.type < 0) continue;
				    	
					Block newBlock = BoardRenderState.regularBlockPool.get();
					copyRegularBlockRenderState(newBlock, block);
					if (block == touchSelectBlock)
						backBuffer.touchSelectBlock = newBlock;
					
					backBuffer.regularBlocks.add(newBlock);
				}
				
				sizeUtil = garbageBlocks.size();
				GarbageBlock[] backingGarbageBlockArray = garbageBlocks.getBackingArray();
				for (int i = 0; i < sizeUtil; i++) {
					GarbageBlock block = backingGarbageBlockArray[i];
					if ( block.y > yTopOfBoard ) continue;
					if ( block.reapMe || !block.visible) continue;
					
					GarbageBlock  newBlock = BoardRenderState.garbageBlockPool.get();
					copyRegularBlockRenderState(newBlock, block);
					
					newBlock.blockWidth = block.blockWidth;
					newBlock.blockHeight = block.blockHeight;
					
					// The grid is reallocated only when the pooled one is missing or too small, so
					// one larger than needed is reused as it is.
					if (newBlock.clearedBlocks == null || newBlock.clearedBlocks.length < block.blockHeight || newBlock.clearedBlocks[0].length < block.blockWidth) {
						newBlock.clearedBlocks = new Integer[block.blockHeight][block.blockWidth];
					}
					
					for (int r = 0; r < block.blockHeight; r++) {
						for (int c = 0; c < block.blockWidth; c++) {
							newBlock.clearedBlocks[r][c] = block.clearedBlocks[r][c];
						}
					}
					
					newBlock.clearRow = block.clearRow;
					newBlock.clearCol = block.clearCol;
					newBlock.garbageClearing = block.garbageClearing;
					newBlock.garbageCleared = block.garbageCleared;
					newBlock.garbageStartClearDelayCounter = block.garbageStartClearDelayCounter;
					newBlock.isSeparator = block.isSeparator;
					
					newBlock.garbageStartClearDelay = block.garbageStartClearDelay;
					newBlock.garbageClearDelay = block.garbageClearDelay;
					
					backBuffer.garbageBlocks.add(newBlock);
				}
				
				sizeUtil = blockRemovedEffects.size();	
				BlockRemovedEffect[] blockRemovedEffectsBackingArray = blockRemovedEffects.getBackingArray();
				for(int i = 0; i < sizeUtil; i++){	
					BlockRemovedEffect effect = blockRemovedEffectsBackingArray[i];
					BlockRemovedEffect newEffect = BoardRenderState.blockRemovedEffectsPool.get();
					
					newEffect.x = effect.x;
					newEffect.y = effect.y;
					newEffect.life = effect.life;
					newEffect.blockType = effect.blockType;
					
					backBuffer.blockRemovedEffects.add(newEffect);
				}
				
				sizeUtil = chainNotices.size();
				ChainNotice[] chainNoticesBackingArray = chainNotices.getBackingArray();
				for(int i = 0; i < sizeUtil; i++){
					ChainNotice cn = chainNoticesBackingArray[i];
					
					ChainNotice newCn = BoardRenderState.chainNoticePool.get();
					
					newCn.x = cn.x;
					newCn.yF = cn.yF;
					newCn.y = cn.y;
					newCn.life = cn.life;
					newCn.type = cn.type;
					newCn.value = cn.value;
					newCn.animationIndex = cn.animationIndex;
					
					backBuffer.chainNotices.add(newCn);
				}
				
				backBufferFilled = true;
			}
		}
		
		/**
		 * Exchanges the buffers only if a new back buffer was filled since the last call.
		 * Otherwise the same front buffer is returned again.
		 */
		public BoardRenderState swapBuffers() {
			synchronized(renderStateLock) {
				if (backBufferFilled) {
					backBufferFilled = false;
					BoardRenderState temp = backBuffer;
				
					backBuffer = frontBuffer;
					frontBuffer = temp;
				}
				
				return frontBuffer;
			}
		}
		
		private void copyRegularBlockRenderState(Block newBlock, Block block) {
			newBlock.x = block.x;
			newBlock.y = block.y;
			newBlock.row = block.row;
			newBlock.col = block.col;
			newBlock.type = block.type;
			newBlock.animation = block.animation;
			newBlock.grounded = block.grounded;
			newBlock.cleared = block.cleared;
			newBlock.expression = block.expression;
			newBlock.swapOffset = block.swapOffset;
			newBlock.clearedFrame = block.clearedFrame;
		}
		
		private boolean backBufferFilled = false;
		
		private Object renderStateLock = new Object();
		private BoardRenderState backBuffer = new BoardRenderState();
		private BoardRenderState frontBuffer = new BoardRenderState();
		
		/**
		 * Battle boards throw. The type adds 3 per starting colour above 5, 9 for time trial, a
		 * size code (1 for 60 or fewer cells, 0 up to 120, 2 above), and 18 for exploding lift.
		 * For example, 5 colours, not time trial, 6 by 12 (66 cells) with exploding lift gives 18.
		 */
		public static int getScoreTypeFromBoard(Board board) {
			if (board.enemyBoard != null) {
				throw new IllegalArgumentException("Battle mode scores not supported!");
			}
			
			// 3 per starting block color above 5
			int colorOffset = (board.numStartingBlockColors - 5) * 3;
			
			// 9 if it is time trial mode
			int gameTypeOffset = (board.timeTrial ? 1 : 0) * 9;
			
			int numBlocks = board.blockWidth * (board.blockHeight - 1);
			
			int cellSizeOffset;
			if(numBlocks <= 60) { 
				cellSizeOffset = 1;
			} else if (numBlocks <= 120) {
				cellSizeOffset = 0;
			} else {
				cellSizeOffset = 2;
			}
			
			int explodingLiftOffset = 0;
			if(board.isExplodingLift()) {
				explodingLiftOffset = (3 * 6);
			}
			
			return colorOffset
					+ gameTypeOffset
					+ cellSizeOffset 
					+ explodingLiftOffset;
		}
}
