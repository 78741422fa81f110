/*
 * Collects sound requests as static per-id flags. setSound marks an id and resetSoundFlags clears
 * every flag, while the id constants 0 to 18 index these arrays.
 */
package com.vallenor.lowlyblocks.core;

public class Sound
{
	
	public static Integer numSounds[] = { 2, 2, 2, 2, 1 , 2, 2, 2, 1, 1, 2 };
	public static Integer soundCycles[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	public static final int BLOCK_CLEARED_SOUND	= 0;
	public static final int CURSOR_SOUND		= 1;
	public static final int BLOCK_LAND_SOUND	= 2;
	public static final int GARBAGE_CLEAR_SOUND	= 3;
	public static final int TITLE_MUSIC			= 4;
	public static final int GARBAGE_LAND_SOUND	= 5;
	public static final int FANFARE_SOUND		= 6;
	public static final int SWAP_SOUND			= 7;
	public static final int FOREST_DANGER_SOUND	= 8;
	public static final int FOREST_NORMAL_SOUND	= 9;
	public static final int FANFARE_SOUND_2		= 10;
	public static final int CHAIN_SOUND			= 11;
	public static final int GAME_OVER_SOUND		= 12;
	public static final int SEA_DANGER_SOUND	= 13;
	public static final int SEA_NORMAL_SOUND	= 14;
	public static final int TICK_SOUND			= 15;
	public static final int TICK_FINAL_SOUND	= 16;
	public static final int DESERT_DANGER_SOUND	= 17;
	public static final int DESERT_NORMAL_SOUND	= 18;
	
	/**
	 * Sizes lastPlayed and soundFlags, so it must stay one more than the highest id.
	 */
	public static final int NUM_SOUNDS			= 19;
	
	public static int[] lastPlayed = new int[NUM_SOUNDS];
	
	public static boolean[] soundFlags = new boolean[NUM_SOUNDS];
	
	/**
	 * Puzzle mode uses the sea track, and every other mode uses the forest track.
	 */
	static int getRegularMusicForBoard(Board board)
	{
		return board.isPuzzleMode() ? SEA_NORMAL_SOUND : FOREST_NORMAL_SOUND;
	}
	
	/**
	 * Puzzle mode keeps the sea normal track even in danger, while other modes switch to the
	 * forest danger track.
	 */
	static int getDangerMusicForBoard(Board board)
	{
		return board.isPuzzleMode() ? SEA_NORMAL_SOUND : FOREST_DANGER_SOUND;
	}
	
	static void resetSoundFlags()
	{
		for (int i = 0; i < soundFlags.length; ++i)
		{
			soundFlags[i] = false;
		}
	}
	
	static void setSound(int soundID)
	{
		soundFlags[soundID] = true;
	}
}
