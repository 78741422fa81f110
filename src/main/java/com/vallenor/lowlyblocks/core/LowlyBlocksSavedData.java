/*
 * Stores completion per level name and can erase all stored data.
 */
package com.vallenor.lowlyblocks.core;

public interface LowlyBlocksSavedData
{
	public boolean isLevelCompleted(String levelName);
	public void setLevelCompleted(String levelName, boolean isCompleted);
	public void clearAllData();
}
