/*
 * A short-lived record. Each tick subtracts the frames passed from life; for example, life 3 at
 * tickRate 2 lasts two calls, going to 1 and then to -1. The no-argument constructor lets
 * ObjectPool build instances.
 */
package com.vallenor.lowlyblocks.core;

/**
 * The short effect left where a cleared block popped.
 */
public class BlockRemovedEffect
{
	public int x;
	public int y;
	public int life;
	public int blockType;
	
	public BlockRemovedEffect()
	{
		
	}
	
	public BlockRemovedEffect(int x, int y, int life, int blockType)
	{
		this.x = x;
		this.y = y;
		this.life = life;
		this.blockType = blockType;
	}
	
	public void tick(int tickRate)
	{
		life -= tickRate;
	}
	
	public boolean isAlive()
	{
		return life > 0;
	}
}
