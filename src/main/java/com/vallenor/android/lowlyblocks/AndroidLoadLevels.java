/*
 * Reads a raw Android resource as text and passes it, with the puzzle name prefix, to LevelLoader
 * to build the list of levels.
 */
package com.vallenor.android.lowlyblocks;

import android.content.Context;

import com.vallenor.lowlyblocks.core.Level;
import com.vallenor.lowlyblocks.core.LevelLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class AndroidLoadLevels {
	public static ArrayList<Level> loadLevels(Context context, int resourceID,
			String puzzleNamePrefix) {
		ArrayList<Level> levels = null;
		try {
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(context.getResources()
							.openRawResource(resourceID)));		
			
			levels = LevelLoader.loadLevels(bufferedReader, puzzleNamePrefix);
		} catch (IOException e) {
		}
		// Stays null when LevelLoader throws IOException, so callers get null instead of an
		// exception.
		return levels;
	}

}
