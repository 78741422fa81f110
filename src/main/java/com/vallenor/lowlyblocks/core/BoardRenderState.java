/*
 * A snapshot of everything drawn for one board, copied out so a renderer can read it while the
 * live board changes. The four static pools are shared by every BoardRenderState. Since ObjectPool
 * wraps around, the gets made for all buffers between resets must stay under a pool's capacity, or
 * objects still listed get handed out again. clearState empties the four lists and drops the touch
 * selection. It leaves the scalar fields, the tutorial and puzzle data, and the pools as they are.
 */
package com.vallenor.lowlyblocks.core;

/**
 * What a renderer draws of one board, copied by Board.fillBackBuffer. The copied blocks,
 * garbage, effects and notices come from static pools shared by every buffer.
 */
public class BoardRenderState
{
	public static final ObjectPool<Block> regularBlockPool = new ObjectPool<Block>(Block.class, 2000);
	public static final ObjectPool<GarbageBlock> garbageBlockPool = new ObjectPool<GarbageBlock>(GarbageBlock.class, 200);
	public static final ObjectPool<ChainNotice> chainNoticePool = new ObjectPool<ChainNotice>(ChainNotice.class, 100);
	public static final ObjectPool<BlockRemovedEffect> blockRemovedEffectsPool = new ObjectPool<BlockRemovedEffect>(BlockRemovedEffect.class, 200);
	
	/**
	 * List capacities are fixed here and separate from the pool sizes, so one buffer can hold at
	 * most 200 blocks, 20 garbage blocks, 20 effects and 10 notices.
	 */
	public FixedLengthList<Block> regularBlocks = new FixedLengthList<Block>(Block.class, 200);
	public FixedLengthList<GarbageBlock> garbageBlocks = new FixedLengthList<GarbageBlock>(GarbageBlock.class, 20);
	public FixedLengthList<BlockRemovedEffect> blockRemovedEffects = new FixedLengthList<BlockRemovedEffect>(BlockRemovedEffect.class, 20);
	public FixedLengthList<ChainNotice> chainNotices = new FixedLengthList<ChainNotice>(ChainNotice.class, 10);
	public Block touchSelectBlock = null;
	
	public int blockWidth;
	public int blockHeight;
	public int stackRaiseCount;
	public int bounceOffset;
	
	public boolean playerDead;
	public boolean playerWon;
	public int gameFrame;
	public int roundFrame;
	public int frameOfDeath;
	public int frameOfWin;
	public int deathTimer;
	public int finalDeathGraceTime;
	public int score;
	public boolean isAI;
	public boolean isTimeTrial;
	public boolean isPuzzleMode;
	public boolean isBattleMode;
	public boolean isPrematch;
	public int prematchCount;
	public GameStats gameStats;
	
	public String[] tutorialText;
	public int numTutorialCharsToShow;
	public Tutorial.PointerMotion tutorialPointerMotion;
	
	public String puzzleName;
	public int numMovesLeft;
	
	public boolean[] backgroundAnimateFrame = new boolean[Board.NUM_BACKGROUND_ANIMATIONS];
	
	public void clearState()
	{
		// The pooled objects are not handed back here; they become free only when their pool is
		// reset.
		regularBlocks.clear();
		garbageBlocks.clear();
		blockRemovedEffects.clear();
		chainNotices.clear();
		touchSelectBlock = null;
	}
}
