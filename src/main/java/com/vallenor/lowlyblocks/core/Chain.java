/*
 * Blocks in one chain hold the same Chain by reference, so a change to multiplier or stillAlive
 * reaches them all.
 */
package com.vallenor.lowlyblocks.core;

/**
 * A chain in progress. Each match made by blocks carrying it raises the multiplier; it ends on
 * the first frame nothing marks it still alive.
 */
public class Chain
{
	public int multiplier = 1;
	public boolean stillAlive = false;
}
