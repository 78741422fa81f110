package com.vallenor.lowlyblocks.core;

//struct to hold some miscellaneous booleans
public class Other
{
	
	//flags
	public static boolean slowDown		= false;
	/**
	 * Global flags read as static state. Both start false.
	 */
	public static boolean fastForward	= false;
	
}
