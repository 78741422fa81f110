/*
 * Stand-in for the high-score service's client, which can't be had here (see the README).
 */
package com.scoreloop.client.android.ui;

import android.content.Context;

/**
 * Holds the one manager between init and destroy; get() returns null outside them.
 */
public class ScoreloopManagerSingleton {
	private static ScoreloopManager manager = null;
	
	/**
	 * Ignores both arguments; Scoreloop identifies the game by this secret.
	 */
	public static void init(Context context, String gameSecret) {
		manager = new ScoreloopManager();
	}
	
	public static void destroy() {
		manager = null;
	}
	
	public static ScoreloopManager get() {
		return manager;
	}
}
