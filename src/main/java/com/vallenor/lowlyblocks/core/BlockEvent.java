/*
 * A plain record of public fields. Nothing here counts tick down or checks type, so whatever owns
 * the event list drives it.
 */
package com.vallenor.lowlyblocks.core;

/**
 * A timed event on a cleared block: type 1 pops it, type 0 empties its cell. tick counts down to
 * the frame it fires; util is the chain handed to the blocks above when the cell empties.
 */
public class BlockEvent
{
	public Block block;
	public int type;
	public int tick;
	public Chain util;
	
	public BlockEvent(Block block, int type, int tick, Chain util)
	{
		this.block = block;
		this.type = type;
		this.tick = tick;
		this.util = util;
	}
}
