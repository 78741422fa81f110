/*
 * Holds one cell's state and its per-frame timers. Every type change goes through setType, which
 * clears the clearing, garbage link, hover count, swap slide and expression, so a reused Block
 * carries nothing over. Two timers, both scaled by tickRate, run each frame: tickSwapAnim for the
 * sideways slide after a swap and tickExpressionAnimation for the face that is drawn. The
 * animation rows come from static arrays, so every block plays the same sequence.
 */
package com.vallenor.lowlyblocks.core;

/**
 * One cell of the board, or a block falling between cells. Types: 0 to 6 are colours, -1 is an
 * empty cell, -2 a cell blocked by a falling block (blockedBy) and -3 a cell covered by landed
 * garbage (gpParent). x and y are in game units, DIMENSION to a cell, with y counting up from
 * row 0.
 */
public class Block
{
	/**
	 * DIMENSION also converts row and col to x and y: the block at row 2, col 3 starts at x 135, y
	 * 90.
	 */
	public static final int DIMENSION = 45;
	
	/**
	 * Expressions are sprite-sheet rows 0 to 8.
	 */
	public static final int NORMAL_EXPRESSION = 0;
	
	/**
	 * Game frames each animation frame is shown for.
	 */
	public static final int ANIMATION_FRAME_LENGTH = 4;
	
	/**
	 * Animation ids; tickExpressionAnimation treats any value other than NO_ANIMATION as an
	 * animation that is playing.
	 */
	public static final int NO_ANIMATION = 0;
	public static final int LAND_ANIMATION = 1;
	public static final int SQUISH_ANIMATION = 2;
	public static final int CLEARED_ANIMATION = 3;
	public static final int ABOUT_TO_DIE_ANIMATION = 4;
	public static final int DEAD_ANIMATION = 5;
	public static final int RECOVER_ANIMATION = 6;
	public static final int IDLE_ANIMATION = 7;
	public static final int WIN_ANIMATION = 8;
	public static final int IDLE_ANIMATION_2 = 9;
	public static final int IDLE_ANIMATION_3 = 10;
	public static final int IDLE_ANIMATION_4 = 11;
	
	/**
	 * Expression rows played one after another, filled by LoadAnimations. Until then each shows
	 * the normal expression.
	 */
	public static int[] landAnimationOffsets = { NORMAL_EXPRESSION };
	/**
	 * Every array needs at least one entry, because startAnimation reads element 0 at once.
	 */
	public static int[] squishAnimationOffsets = { NORMAL_EXPRESSION };
	public static int[] clearedAnimationOffsets = { NORMAL_EXPRESSION };
	public static int[] aboutToDieAnimationOffsets = { NORMAL_EXPRESSION };
	public static int[] deadAnimationOffsets = { NORMAL_EXPRESSION };
	public static int[] recoverAnimationOffsets = { NORMAL_EXPRESSION };
	public static int[] winAnimationOffsets = { NORMAL_EXPRESSION };
	public static int[] idleAnimationOffsets = { NORMAL_EXPRESSION };
	public static int[] idle2AnimationOffsets = { NORMAL_EXPRESSION };
	public static int[] idle3AnimationOffsets = { NORMAL_EXPRESSION };
	public static int[] idle4AnimationOffsets = { NORMAL_EXPRESSION };
	
	public int x;
	public int y;
	public int row;
	public int col;
	public int type;
	
	public boolean grounded = true;
	public int hoverCount = 0;
	public int fallTime = 0;
	/**
	 * This frame's cached isUnsupported answer, null until worked out.
	 */
	public MutableBoolean unsupported = null;
	public boolean forcedThisFrame = false;
	
	public Block blockedBy = null;
	public GarbageBlock gpParent = null;
	
	// AI bookkeeping
	public int dropCount = 0;
	public Block whoLandsHere = null;
	
	public boolean cleared = false;
	public int clearedFrame = 0;
	public Chain chain = null;
	public boolean haveNotFallenSinceCreatedByGarbage = false;
	public boolean reapMe = false;
	public boolean visible = true;
	
	public int animation = NO_ANIMATION;
	public int expression = NORMAL_EXPRESSION;
	/**
	 * Null whenever animation is NO_ANIMATION; tickExpressionAnimation returns before reading it
	 * in that case.
	 */
	private int[] animationOffsets = null;
	private int animationFrame = 0;
	private int animationTick = 0;
	
	/**
	 * swapOffset is the remaining shift in game units, and swapDir is the direction it moves
	 * toward 0; a swapDir of 0 means no slide.
	 */
	public int swapOffset = 0;
	public int swapDir = 0;
	
	public int util = 0;
	public int hopVelocity = 0;
	
	public Block()
	{
		
	}
	
	public Block(int row, int col, int type)
	{
		this.row = row;
		this.col = col;
		this.type = type;
		this.x = col * DIMENSION;
		this.y = row * DIMENSION;
	}
	
	public boolean isEmpty()
	{
		return type == -1;
	}
	
	public boolean isBlocked()
	{
		return type == -2;
	}
	
	public boolean isNormalState()
	{
		// Empty (-1), blocked (-2) and garbage-covered (-3) cells fail this test, and so does a
		// coloured block that has already cleared.
		return type >= 0 && !cleared;
	}
	
	public boolean isSwappable()
	{
		// Empty cells count, so a block may swap into a gap.
		return isEmpty() || isNormalState();
	}
	
	public boolean isLandable()
	{
		// Colours, cleared blocks and garbage-covered cells all pass, so a falling block can land
		// on any of them.
		return !isEmpty() && !isBlocked();
	}
	
	public void setType(int type)
	{
		this.type = type;
		blockedBy = null;
		gpParent = null;
		cleared = false;
		clearedFrame = 0;
		visible = true;
		hoverCount = 0;
		resetSwapAnim();
		setNoAnimation();
	}
	
	public void setEmpty()
	{
		setType(-1);
	}
	
	public void setBlocked(Block block)
	{
		setType(-2);
		blockedBy = block;
	}
	
	public void setBlocked(GarbageBlock block)
	{
		// This call must come before gpParent is set, because it goes through setType, which
		// clears gpParent.
		setBlocked((Block) block);
		gpParent = block;
	}
	
	public void resetSwapAnim()
	{
		swapOffset = 0;
		swapDir = 0;
	}
	
	/**
	 * Slides swapOffset back to 0 over Board.NUM_SWAP_FRAMES frames.
	 */
	public void tickSwapAnim(int tickRate)
	{
		if (swapDir == 0)
		{
			return;
		}
		// Starting at swapOffset -45 with swapDir 1, each call adds 45 * tickRate /
		// NUM_SWAP_FRAMES, divided as integers.
		swapOffset += swapDir * tickRate * DIMENSION / Board.NUM_SWAP_FRAMES;
		// The slide is done once the offset reaches or passes 0 in its direction of travel, and
		// any overshoot snaps back to 0.
		if (swapOffset * swapDir >= 0)
		{
			resetSwapAnim();
		}
	}
	
	private void startAnimation(int animation, int[] offsets)
	{
		this.animation = animation;
		animationOffsets = offsets;
		animationFrame = 0;
		animationTick = 0;
		// The first row shows on the same frame the animation starts.
		expression = offsets[0];
	}
	
	/**
	 * Steps the playing animation; when its last frame is over the block returns to no animation
	 * and the normal expression.
	 */
	public void tickExpressionAnimation(int tickRate)
	{
		if (animation == NO_ANIMATION)
		{
			return;
		}
		animationTick += tickRate;
		// A loop rather than an if, so a tickRate above ANIMATION_FRAME_LENGTH can step several
		// frames. For example, tickRate 2 from tick 3 gives 5: one frame passes and the tick
		// becomes 1.
		while (animationTick >= ANIMATION_FRAME_LENGTH)
		{
			animationTick -= ANIMATION_FRAME_LENGTH;
			// With offsets {3, 4, 3, 4} at tickRate 1, each row shows for 4 frames and the block
			// is back to normal after 16.
			if (++animationFrame >= animationOffsets.length)
			{
				setNoAnimation();
				return;
			}
			expression = animationOffsets[animationFrame];
		}
	}
	
	public void setNoAnimation()
	{
		animation = NO_ANIMATION;
		animationOffsets = null;
		expression = NORMAL_EXPRESSION;
	}
	
	public void setLandAnimation() { startAnimation(LAND_ANIMATION, landAnimationOffsets); }
	public void setSquishAnimation() { startAnimation(SQUISH_ANIMATION, squishAnimationOffsets); }
	public void setClearedAnimation() { startAnimation(CLEARED_ANIMATION, clearedAnimationOffsets); }
	public void setAboutToDieAnimation() { startAnimation(ABOUT_TO_DIE_ANIMATION, aboutToDieAnimationOffsets); }
	public void setDeadAnimation() { startAnimation(DEAD_ANIMATION, deadAnimationOffsets); }
	public void setRecoverAnimation() { startAnimation(RECOVER_ANIMATION, recoverAnimationOffsets); }
	public void setWinAnimation() { startAnimation(WIN_ANIMATION, winAnimationOffsets); }
	public void setIdleAnimation() { startAnimation(IDLE_ANIMATION, idleAnimationOffsets); }
	public void setIdleAnimation2() { startAnimation(IDLE_ANIMATION_2, idle2AnimationOffsets); }
	public void setIdleAnimation3() { startAnimation(IDLE_ANIMATION_3, idle3AnimationOffsets); }
	public void setIdleAnimation4() { startAnimation(IDLE_ANIMATION_4, idle4AnimationOffsets); }
	
	public String toString()
	{
		return "type: " + type + " | row: " + row + " | col: " + col + " | x: " + x + " | y: " + y;
	}
}
