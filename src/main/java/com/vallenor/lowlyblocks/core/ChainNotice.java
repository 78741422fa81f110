/*
 * Floats a value label upward. Each chainTick moves yF by RISE_PER_FRAME times the frames passed,
 * keeping the fraction in yF while y takes the whole part, and uses up life until isAlive turns
 * false.
 */
package com.vallenor.lowlyblocks.core;

/**
 * The notice that floats up from a chain (type 0) or a combo (type 1) showing its value.
 * animationIndex cycles through the NUM_FRAMES frames of its sprite.
 */
public class ChainNotice
{
	public static final int LIFE = 80;
	public static final float RISE_PER_FRAME = 0.5f;
	public static final int NUM_FRAMES = 5;
	public static final int FRAME_LENGTH = 6;
	
	public int x;
	public int y;
	public float yF;
	public int life = LIFE;
	public int type;
	public int value;
	public int animationIndex = 0;
	
	public ChainNotice()
	{
		
	}
	
	public ChainNotice(int x, int y, int type, int value)
	{
		this.x = x;
		this.y = y;
		this.yF = y;
		this.type = type;
		this.value = value;
	}
	
	public void chainTick(int tickRate)
	{
		yF += RISE_PER_FRAME * tickRate;
		y = (int) yF;
		life -= tickRate;
		// For example, after 13 frames life is 67, and (80 - 67) / 6 = 2 gives sprite frame 2; the
		// cycle repeats every 30 frames.
		animationIndex = ((LIFE - life) / FRAME_LENGTH) % NUM_FRAMES;
	}
	
	public boolean isAlive()
	{
		return life > 0;
	}
}
