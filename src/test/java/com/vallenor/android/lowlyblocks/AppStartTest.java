/*
 * Starts the app at the first splash screen, goes to the title, and checks that startup loaded
 * what later screens need: the top-level menu, four non-empty level categories, the sounds and the
 * font.
 */
package com.vallenor.android.lowlyblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void splashScreensLeadToTheTitleWithResourcesLoaded() {
		TitleScreen title = App.startToTitle();
		assertEquals("Tutorial, 1 Player, 2 Player, Settings, High Scores", App.shownMenu(title));
		assertTrue(Game.resourcesLoaded);
		assertEquals(4, Game.levelCategories.size());
		for (int i = 0; i < 4; i++) {
			// The category name is the failure message, so a report on an empty category names it.
			assertTrue(Game.levelCategoryNames.get(i), Game.levelCategories.get(i).size() > 0);
		}
		assertTrue(((AndroidSoundPlayer) Game.gameLoop.getSoundPlayer()).soundsLoaded);
		assertNotNull(TitleScreen.LOWLY_BLOCKS_FONT);
	}
}
