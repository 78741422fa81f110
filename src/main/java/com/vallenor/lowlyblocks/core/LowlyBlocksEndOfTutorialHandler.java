/*
 * Callback run when a tutorial ends, receiving which tutorial it was.
 */
package com.vallenor.lowlyblocks.core;

public interface LowlyBlocksEndOfTutorialHandler
{
	public void endOfTutorial(int tutorialIndex);
}
