/*
 * Starts the app to its title screen and prints the app's name and the menu then shown.
 */
package com.vallenor.android.lowlyblocks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: the README's start command runs this.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		TitleScreen title = App.startToTitle();
		System.out.println("Title screen of " + title.getString(R.string.app_name) + ": " + App.shownMenu(title));
	}
}
