/*
 * Describes one garbage slab waiting to spawn: its size, column, separator flag and round, plus
 * the frame it should appear on, which stays -1 until set.
 */
package com.vallenor.lowlyblocks.core;

public class GarbageBlockSpawnInfo
{
	public int frameSpawnTime = -1;
	
	public int garbageWidth;
	public int garbageHeight;
	
	public int col;
	
	public boolean isSeparator;
	
	public int roundSpawned;
	
	public GarbageBlockSpawnInfo(int garbageWidth,
			int garbageHeight,
			int col,
			boolean isSeparator,
			int roundSpawned)
	{
		this.garbageWidth = garbageWidth;
		this.garbageHeight = garbageHeight;
		this.col = col;
		this.isSeparator = isSeparator;
		this.roundSpawned = roundSpawned;
	}
	
	/**
	 * Copies every field, including frameSpawnTime.
	 */
	public GarbageBlockSpawnInfo(GarbageBlockSpawnInfo other)
	{
		garbageWidth = other.garbageWidth;
		garbageHeight = other.garbageHeight;
		col = other.col;
		isSeparator = other.isSeparator;
		frameSpawnTime = other.frameSpawnTime;
		roundSpawned = other.roundSpawned;
	}
}
