/*
 * Plays looping music and one-shot sounds by id, with global pause, resume and stop, and separate
 * enable switches for sounds and music.
 */
package com.vallenor.lowlyblocks.core;

public interface LowlyBlocksSoundPlayer
{
	
	public void loopMusic(int soundID);
	public void stopMusic(int soundID);
	public void playSound(int soundID);
	
	public void pauseSounds();
	public void resumeSounds();
	public void stopSounds();
	
	public void enableSounds(boolean enable);
	public void enableMusic(boolean enable);
	
}
