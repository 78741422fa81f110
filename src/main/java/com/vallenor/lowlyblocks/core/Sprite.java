/*
 * Steps an animation frame index in a loop, moving on one frame each time the accumulated tick
 * count reaches frameSkip.
 */
package com.vallenor.lowlyblocks.core;

public class Sprite
{
	public int frame = 0;
	public int skipCounter = 0;
	public int numFrames;
	public int frameSkip;
	
	public Sprite(int numFrames, int frameSkip)
	{
		this.numFrames = numFrames;
		this.frameSkip = frameSkip;
		frame = 0;
		skipCounter = 0;
	}
	
	public Sprite(Sprite otherSprite)
	{
		this.numFrames = otherSprite.numFrames;
		this.frameSkip = otherSprite.frameSkip;
		this.frame = otherSprite.frame;
		this.skipCounter = otherSprite.skipCounter;
	}
	
	public void reset()
	{
		skipCounter = 0;
		frame = 0;
	}
	
	public void advanceFrame(int tickRate)
	{
		skipCounter += tickRate;
		
		// Any excess over frameSkip is dropped: with frameSkip 3 and tickRate 2 the frame advances
		// every second call, and frame wraps to 0 after numFrames - 1.
		if (skipCounter >= frameSkip)
		{
			++frame;
			skipCounter = 0;
			if (frame >= numFrames)
			{
				frame = 0;
			}
		}
	}
	
}
