package com.vallenor.android.lowlyblocks;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallenor.lowlyblocks.core.LowlyBlocksSavedData;

/**
 * Keeps completion flags in a private SharedPreferences file, one boolean per level ID.
 */
public class AndroidLowlyBlocksSavedData implements LowlyBlocksSavedData {
	public static final String FIRST_LEVEL_ID = "FIRST_LEVEL";

	private static final String SHARED_PREFERENCES_PUZZLES_COMPLETED = "PuzzlesCompleted";
	private SharedPreferences puzzlesCompletedSharedPreferences = null;

	public static AndroidLowlyBlocksSavedData savedData = null;


//this constructor enables the program to load the shared preferences
	public AndroidLowlyBlocksSavedData(Context context) {
		//loads an Xml file that represents a key value map
		puzzlesCompletedSharedPreferences = context.getSharedPreferences(
				SHARED_PREFERENCES_PUZZLES_COMPLETED, Context.MODE_PRIVATE);
	}

	@Override
	public void setLevelCompleted(String levelID, boolean completed) {
		//save the status of the level given the boolean and the level name
		SharedPreferences.Editor temp = puzzlesCompletedSharedPreferences.edit();
		temp.putBoolean(levelID, completed);
		// commit writes synchronously, so the flag is stored when this returns.
		temp.commit();
	}

	@Override
	public boolean isLevelCompleted(String levelID) {
		//see if the level is completed by reading in and searching for the keyed value
		return puzzlesCompletedSharedPreferences.getBoolean(levelID, false);
	}

	@Override
	public void clearAllData() {
		// Removes every key in this file, so all levels read as not completed afterwards.
		SharedPreferences.Editor temp = puzzlesCompletedSharedPreferences.edit();
		 temp.clear();
		 temp.commit();
	}
}
