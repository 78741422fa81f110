package com.vallenor.android.lowlyblocks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives the app as a user would, with Robolectric as its host.
 */
public class App {
	
	/** The host's part: every media file plays for a second. */
	public static void provideMedia() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}
	
	/** Runs the main looper until check holds or ten seconds pass, letting other threads work. */
	public static void waitFor(java.util.function.BooleanSupplier check) {
		long end = System.currentTimeMillis() + 10000;
		while (!check.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** Waits for the activity to start another and starts it as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		if (!started[0].getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("started " + started[0].getComponent());
		}
		return Robolectric.buildActivity(expected, started[0]).setup().get();
	}
	
	public static void touch(Activity activity, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
	
	/** From the launcher through both splash screens, each skipped by a touch, to the title. */
	public static TitleScreen startToTitle() {
		provideMedia();
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		touch(splash, MotionEvent.ACTION_DOWN, 10, 10);
		SplashScreenActivity2 splash2 = next(splash, SplashScreenActivity2.class);
		touch(splash2, MotionEvent.ACTION_DOWN, 10, 10);
		return next(splash2, TitleScreen.class);
	}
	
	/** The words on the buttons of the title menu now shown. */
	public static String shownMenu(TitleScreen title) {
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.menuButtonsLayout, R.id.player1Layout, R.id.player2Layout, R.id.tutorialLayout }) {
			LinearLayout menu = (LinearLayout) title.findViewById(id);
			if (menu.getVisibility() == View.VISIBLE && ((android.widget.RelativeLayout.LayoutParams) menu.getLayoutParams()).topMargin >= 0
					&& ((android.widget.RelativeLayout.LayoutParams) menu.getLayoutParams()).topMargin < title.getResources().getDisplayMetrics().heightPixels) {
				for (int i = 0; i < menu.getChildCount(); i++) {
					sb.append(sb.length() > 0 ? ", " : "").append(((Button) menu.getChildAt(i)).getText());
				}
			}
		}
		return sb.toString();
	}
}
